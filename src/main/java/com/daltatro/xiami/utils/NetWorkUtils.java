/*
 * Finds the device's public (WAN) IP address and reports basic connectivity state.
 * deviceWANIPAddress serves a cached address from the MMKV store "SP" when it was fetched within
 * the last hour. Otherwise it goes through queryDeviceWANIPAddress to getOutNetIP, which asks each
 * lookup URL in platforms in turn on a background thread and moves to the next one on a non-200
 * status or any exception. A successful lookup writes the address and a timestamp back into the
 * same store and delivers the result on the UI thread. When every URL has failed, the Wi-Fi LAN
 * address from getInNetIp is delivered instead, and the context must be an Activity for these
 * UI-thread deliveries.
 */
package com.daltatro.xiami.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.tencent.mmkv.MMKV;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NetWorkUtils  {
    
    /**
     * Lookup endpoints are tried in array order, and getOutNetIP ties each index to its own
     * parser: index 0 expects a JSON object holding "query", and index 1 one holding "ip".
     */
    private static String[] platforms = { "http://ip-api.com/json/?lang=zh-CN"

            ,"https://api.ip138.com/query/?ip=&datatype=jsonp&callback=&token=YOUR_IP138_TOKEN"
            };



    /**
     * Receives the resolved address. getOutNetIP invokes it on the UI thread, while
     * deviceWANIPAddress invokes it directly on the calling thread when the cache is still fresh.
     */
    public interface  OnIpListener{
            void OnListener(String ip);
            }

    public static void deviceWANIPAddress(Context context,OnIpListener onIpListener) {


            MMKV mmkv = MMKV.mmkvWithID("SP");

            String user_wan_ip_address = mmkv.getString("user_wan_ip_address","");

            // A length above 5 is the test for a usable cached address, so anything shorter,
            // including the empty default, triggers a fresh query.
            if(user_wan_ip_address.length()>5)
            {

                //超过1小时重新追探下

                String last_query_ip_time = mmkv.getString("last_query_ip_time","0");

                //创建SimpleDateFormat对象实例并定义好转换格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                Date date1 = null;
                try {
                    // The timestamp default "0" does not match the pattern, so a missing timestamp
                    // throws ParseException and lands in the catch below, which queries again.
                    date1 = sdf.parse(last_query_ip_time);



                    Date date2 = new Date();

                    //得到这两个时间的毫秒数
                    long l1 = date1.getTime();     //date1的毫秒数
                    long l2 = date2.getTime();    //date2的毫秒数
                    //做差得到相差的毫秒数
                    long ms = l2 - l1;
                    // The threshold is 3,600,000 ms. A cache written 61 minutes ago gives ms =
                    // 3,660,000 and queries again, while one written 59 minutes ago reuses the
                    // stored address.
                    if(ms >60 * 60 * 1000 )
                    {
                        //超过1小时重新追探下
                        queryDeviceWANIPAddress(context,onIpListener);
                    }
                    else
                    {
                        if(onIpListener!=null)
                        {
                            onIpListener.OnListener(user_wan_ip_address);
                        }


                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    // An unreadable timestamp is treated the same as an expired cache.
                    queryDeviceWANIPAddress(context,onIpListener);
                }


            }
            else
            {

                queryDeviceWANIPAddress(context,onIpListener);
            }


    }
    
    private static void queryDeviceWANIPAddress(Context context,OnIpListener onIpListener){
        // Starting at 0 means every fresh lookup begins with the first endpoint.
        int platformIndex = 0;

        getOutNetIP(context,platformIndex,onIpListener);

    }
    
    public static String getInNetIp(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        return intToIp(wifiManager.getConnectionInfo().getIpAddress());
    }
    

    /**
     * 判断网络是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means not connected, and a network that is still connecting counts
        // as connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (null != networkInfo) {
            return networkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * These are the values returned by getNetworkType; 0 means no active network, or a type other
     * than Wi-Fi or mobile.
     */
    public static final int NETTYPE_WIFI = 0x01;
    public static final int NETTYPE_CMWAP = 0x02;
    public static final int NETTYPE_CMNET = 0x03;

    /**
     * 获取网络类型
     */
    public static int getNetworkType(Context context) {
        int netType = 0;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            // For mobile networks the extra info decides the subtype. "cmnet" in any letter case
            // maps to NETTYPE_CMNET, any other non-empty value maps to NETTYPE_CMWAP, and a null
            // or empty value leaves 0.
            String extraInfo = networkInfo.getExtraInfo();
            if (!StringUtils.isEmpty(extraInfo)) {
                if (extraInfo.toLowerCase().equals("cmnet")) {
                    netType = NETTYPE_CMNET;
                }
                else {
                    netType = NETTYPE_CMWAP;
                }
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = NETTYPE_WIFI;
        }
        return netType;
    }


    /**
     * 获取外网ip地址
     *
     */
    public static void getOutNetIP(final Context context, final int index,final OnIpListener onIpListener) {

        // Once the index passes the last endpoint, the recursion stops and the LAN fallback is
        // delivered instead.
        if(index<platforms.length)
        {

            // Each attempt runs on its own new thread. A failed attempt starts the next index's
            // thread from inside this one, so attempts run one after another rather than in
            // parallel.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(platforms[index]);
                        // 利用HttpURLConnection对象从网络中获取网页数据
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // 设置连接超时为5秒
                        conn.setRequestMethod("GET");
                        // The connect step and each read give up after 5 seconds, throwing into
                        // the catch below, which moves on to the next endpoint.
                        conn.setReadTimeout(5000);
                        conn.setConnectTimeout(5000);
                        //设置请求属性
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        // 判断请求Url是否成功
                        if (conn.getResponseCode() != 200){
                            // The return stops this attempt from parsing or storing anything after
                            // handing off to the next endpoint.
                            getOutNetIP(context,index+1,onIpListener);
                            return;
                        }
                        InputStream inStream = conn.getInputStream();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                        StringBuilder builder = new StringBuilder();
                        String str = null;

                        // Lines are joined without separators, which is enough for a single JSON
                        // body.
                        while ((str = reader.readLine()) != null) {
                            builder.append(str);
                        }
                        reader.close();
                        conn.disconnect();
                        String ip = "";

                        if(index==0)
                        {
                            String data = builder.substring(builder.indexOf("{"), builder.indexOf("}") + 1);
                            JSONObject obj = new JSONObject(data);
                            ip =  obj.getString("query");
                        }
                        else if(index==1)
                        {
                            // Index 1 parses the whole body as JSON. A body that is not JSON, or
                            // one lacking "ip", throws into the catch and moves on to the next
                            // index.
                            JSONObject obj = new JSONObject(builder.toString());
                            // 返回ip地址
                            ip =  obj.getString("ip");
                        }
                        else if(index==2)
                        {
                            JSONObject obj = new JSONObject(builder.toString());
                            // 返回ip地址
                            ip = obj.getString("ip");
                        }


                        Date date = new Date();
                        SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                        String nowTime = sdf.format(date);

                        // Writes the same two keys that deviceWANIPAddress reads, so the next call
                        // within an hour skips the network.
                        MMKV mmkv = MMKV.mmkvWithID("SP");
                        SharedPreferences.Editor editor = mmkv.edit();
                        editor.putString("user_wan_ip_address", ip);
                        editor.putString("last_query_ip_time", nowTime);

                        // A final copy is needed for the inner Runnable. Delivery goes through the
                        // Activity's UI thread, so listeners may touch views.
                        String finalIp1 = ip;
                        ((Activity) context).runOnUiThread( new Runnable() {
                            @Override
                            public void run() {

                                if(onIpListener!=null)
                                {
                                    onIpListener.OnListener(finalIp1);
                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The caught exceptions include malformed bodies and missing JSON fields,
                        // so a bad response falls through to the next endpoint just like a network
                        // error.
                        getOutNetIP(context,index+1,onIpListener);

                    }

                }
            }).start();

        }
        else
        {

            ((Activity) context).runOnUiThread( new Runnable() {
                @Override
                public void run() {

                    if(onIpListener!=null)
                    {
                        // Here getInNetIp runs on the UI thread as the last-resort answer after
                        // every endpoint has failed.
                        onIpListener.OnListener(getInNetIp(context));
                    }

                }
            });

        }
        
        
    }


    /**
     * Reads the int low byte first; for example, 0x0101A8C0 gives 192.168.1.1. Masking with 0xFF
     * after each shift drops sign-extension bits.
     */
    private static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + (ip >> 24 & 0xFF);
    }
    
    
}
