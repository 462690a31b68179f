/*
 * Shows a location-aware web page: it checks the location permissions, reads the most accurate
 * last known fix, fills latitude, longitude and the current user's id into the URL template from
 * the websiteUrl extra, and loads the result. A LocationJsBridge, exposed to script as dadaInfo,
 * lets the page set one extra request header and start a QR scan. The scan result comes back
 * through onActivityResult and is passed to the page's showCodeResult function.
 * shouldOverrideUrlLoading sends app-scheme links to other apps and reloads ordinary URLs with the
 * bridge's header, while file picks go out as GET_CONTENT intents and come back as file URIs.
 */
package com.daltatro.xiami.view.tuanyou;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cn.leancloud.LCUser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.skateboard.zxinglib.CaptureActivity;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.FileUtil;
import com.daltatro.xiami.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationWebActivity extends FragmentActivity {
    private X5WebView webView;
    private String url = "";
    private ProgressBar progressBar;
    private TextView titleView;
    private ValueCallback<Uri[]> filePathCallback = null; // android高版本文件选择回调
    /**
     * Pending single-file callback for the openFileChooser path; it is answered and cleared in
     * onActivityResult, or answered with null when a newer request replaces it.
     */
    private ValueCallback<Uri> fileCallback = null;
    /**
     * The request codes 0, 1 and 1001 tell onActivityResult which of the three launched activities
     * returned, so they must stay distinct.
     */
    private int fileChooserRequestCode = 0;
    private int fileChooserLegacyRequestCode = 1;
    private int scanRequestCode = 1001;
    /**
     * Created in setupWebView, so it stays null until a location has been found and the URL has
     * been loaded; the URL router checks for this.
     */
    private LocationJsBridge jsBridge;

    /**
     * Asks each enabled provider for its last known fix and keeps the one with the smallest
     * accuracy radius; for example, a fix at 15 m beats one at 60 m. Providers with no fix are
     * skipped, and null means none had one. A SecurityException ends the whole loop and returns
     * whatever was found before it.
     */
    private Location getBestLocation() {
        LocationManager locationManager = (LocationManager) getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        try {
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (bestLocation == null) {
                    bestLocation = l;
                    continue;
                }
                if (l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
        } catch (SecurityException e) {

        }
        return bestLocation;
    }

    /**
     * Runs from onCreate. Both fine and coarse location must be granted; if either is missing, the
     * method only shows a message, and the page stays unloaded.
     */
    private void checkLocationPermissions() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        List<String> needRequest = new ArrayList<>();
        for (String perm : permissions) {
            int state = ContextCompat.checkSelfPermission(this, perm);
            if (PackageManager.PERMISSION_GRANTED != state) {
                needRequest.add(perm);
            }
        }
        if (needRequest.size() == 0) {
            loadLocationUrl();
        }else {
            Tools.getInstance().ShowToast(this, "请先同意定位权限");
        }
    }

    /**
     * Fills the template by plain text replacement of each occurrence of lat_value, lng_value and
     * userid. For example, with 31.2304 and 121.4737, "?lat=lat_value&lng=lng_value&uid=userid"
     * becomes "?lat=31.2304&lng=121.4737&uid=" followed by the user's object id. If there is no
     * websiteUrl extra, nothing is loaded and no message is shown.
     */
    private void loadLocationUrl() {
        Location location = getBestLocation();
        if (location != null) {
            LCUser user = LCUser.getCurrentUser();
            Intent intent = getIntent();
            String urlOrigin = intent.getStringExtra("websiteUrl");
            if (urlOrigin != null) {
                urlOrigin = urlOrigin.replace("lat_value", location.getLatitude() + "").replace("lng_value", location.getLongitude() + "").replace("userid", user.getObjectId());
                setupWebView(urlOrigin);
            }
        }else {
            Tools.getInstance().ShowToast(this, "获取定位失败");
        }
    }

    /**
     * Reached from the bridge's listener. The capture screen opens only after camera permission is
     * granted, and its result returns under scanRequestCode.
     */
    private void startScanQr(){
        Tools.getInstance().requestPermission(this, "扫描二维码需要用到相机权限，请同意", new Tools.PermissionCallback() {
            @Override
            public void permissionCallback(boolean success) {
                if (success) {
                    Intent scanIntent = new Intent(LocationWebActivity.this, CaptureActivity.class);
                    startActivityForResult(scanIntent, scanRequestCode);
                }
            }
        }, Manifest.permission.CAMERA);
    }

    /**
     * Attaches the bridge, the chrome client, the download listener and the URL router first, and
     * loads the URL last, so the first page already sees dadaInfo and these handlers.
     */
    private void setupWebView(String urlFormat){
        jsBridge = new LocationJsBridge(this);
        webView.addJavascriptInterface(jsBridge, "dadaInfo");
        jsBridge.setOnStartScanQrListener(new OnStartScanQrListener() {
            @Override
            public void onStartScan() {
                startScanQr();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                callback.invoke(origin, true, false);  //注意个函数，第二个参数就是是否同意定位权限，第三个是是否希望内核记住
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            //监听网页加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden; any lower value shows it again, so a reload or a new
                // navigation brings it back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            //监听网页标题修改
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title that contains http, such as a bare address, leaves the previous toolbar
                // text in place.
                if (titleView != null && !title.contains("http")){
                    titleView.setText(title);
                }
            }

            //兼容android不同版本进行网页文件选择
            @TargetApi(21)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                // A chooser that is still pending is answered with null first, so only one
                // callback is held at a time.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                if (fileChooserParams != null
                        && fileChooserParams.getAcceptTypes() != null
                        && fileChooserParams.getAcceptTypes().length > 0
                        && !"".equals(fileChooserParams.getAcceptTypes()[0])) {
                    i.setType(fileChooserParams.getAcceptTypes()[0]);
                } else {
                    i.setType("*/*");
                }
                startActivityForResult(Intent.createChooser(i, "File Chooser"), fileChooserRequestCode);
                // Returning true tells the web view that this handler took the request and will
                // answer filePathCallback later.
                return true;
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                startActivityForResult(Intent.createChooser(i, "File Chooser"), fileChooserLegacyRequestCode);
            }
        });

        //监听下载
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not handled in place; the URL is handed to an app that accepts
                // browsable VIEW intents.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String finalUrl) {
                // For payment-app links, the web view steps back off the link and then opens it
                // externally; if no app takes the scheme, startActivity throws and a message is
                // shown instead.
                if(finalUrl.startsWith("weixin://")||finalUrl.contains("alipays://platformapi") ){
                    webView.goBack();
                    try{
                        Intent intent=new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(finalUrl));
                        startActivity(intent);
                    } catch(Exception e){
                        Tools.getInstance().ShowToast(LocationWebActivity.this, "未安装相应的客户端");
                    }
                    return true;
                }else if (finalUrl.contains("toxieyi:")){
                    // Tools.getParam reads the toxieyi parameter from the link, and that value
                    // goes to Tools.handleAdClick; the web view does not load the link.
                    String adId = Tools.getInstance().getParam(finalUrl, "toxieyi");
                    Tools.getInstance().handleAdClick(LocationWebActivity.this, adId);
                    return true;
                } else if (finalUrl.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(finalUrl));
                    startActivity(intent);
                    return true;
                } else if (finalUrl.startsWith("androidamap://route")) {
                    webView.goBack();
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(finalUrl));
                        startActivity(intent);
                    } catch (Exception e) {
                        Tools.getInstance().ShowToast(LocationWebActivity.this, "未安装高德的客户端");
                    }
                    return true;
                } else if (finalUrl.startsWith("http://ditu.amap.com") || finalUrl.startsWith("https://ditu.amap.com")){
                    return true;
                }else{
                    // Other URLs are loaded here so that the header the page set rides along; for
                    // example, key X-Token with value abc sends X-Token: abc with this request.
                    // Only the key is checked, so a null value still goes into the map.
                    if (jsBridge != null && jsBridge.getKey() != null){
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put(jsBridge.getKey(), jsBridge.getValue());
                        view.loadUrl(finalUrl, extraHeaders);
                    }else {
                        view.loadUrl(finalUrl);
                    }
                    return true;
                }
            }
        });

        webView.loadUrl(urlFormat);
    }

    /**
     * attachBaseContext and getResources both pass through DisplayUtil with the factor 1.0f, so
     * change them together.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1.0f));
    }

    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(this, super.getResources(), 1.0f);
    }

    /**
     * Dispatches on the request code. Both file branches answer the stored callback once and clear
     * it. They give null for a cancel, a missing URI, or a URI that FileUtil cannot map to a path,
     * and they return a good pick as a file URI built from that path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == fileChooserRequestCode) {
            // Android 5.0+上传文件回来
            if (null == filePathCallback) {
                return;
            }

            // Only getData is read, so the result holds at most one URI.
            Uri[] result = intent != null && resultCode == Activity.RESULT_OK && intent.getData() != null ? new Uri[]{intent.getData()} : null;
            if (result == null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
                return;
            }
            String path = FileUtil.getFileRealPath(this, result[0]);
            if (TextUtils.isEmpty(path)) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
                return;
            }
            Uri uri = Uri.fromFile(new File(path));
            filePathCallback.onReceiveValue(new Uri[]{uri});
            filePathCallback = null;
        } else if (requestCode == fileChooserLegacyRequestCode) {
            if (null == fileCallback) {
                return;
            }

            Uri result = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
            if (result == null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
                return;
            }
            String path = FileUtil.getFileRealPath(this, result);
            if (TextUtils.isEmpty(path)) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
                return;
            }
            Uri uri = Uri.fromFile(new File(path));
            fileCallback.onReceiveValue(uri);
            fileCallback = null;
        } else if (requestCode == scanRequestCode && resultCode == RESULT_OK){
            String code = intent.getStringExtra(CaptureActivity.KEY_DATA);
            JSONObject obj = null;
            // Codes of 10 characters or fewer count as invalid: a 10-character code shows the
            // message, while an 11-character one is sent. The code is wrapped as {"result": code}
            // so that JSON serialization escapes it before it is spliced into the showCodeResult
            // call.
            if (code != null && code.length() > 10) {
                try {
                    obj = new JSONObject();
                    obj.put("result", code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (obj != null){
                    webView.loadUrl("javascript: showCodeResult(" + obj.toString() + ")");
                } else {
                    Tools.getInstance().ShowToast(this, "无效二维码");
                }

            } else {
                Tools.getInstance().ShowToast(this, "无效二维码");
            }
        }

    }

    /**
     * Binds the toolbar views and then starts the permission check; the web view is configured and
     * loaded later, from loadLocationUrl.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.daltatro.xiami.R.layout.activity_webview);

        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(com.daltatro.xiami.R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(com.daltatro.xiami.R.color.white))
                .setBackground(ContextCompat.getDrawable(this, com.daltatro.xiami.R.drawable.shape_liner_color3));

        webView = (X5WebView) findViewById(com.daltatro.xiami.R.id.x5Webview);
        progressBar = (ProgressBar) findViewById(com.daltatro.xiami.R.id.progress);
        titleView = (TextView) findViewById(com.daltatro.xiami.R.id.title);
        titleView.setText("加载中...");

        ImageButton backButton = (ImageButton) findViewById(com.daltatro.xiami.R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back button steps back one page without the amap skip that the
                // hardware back key uses.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    LocationWebActivity.this.finish();
                    overridePendingTransition(com.daltatro.xiami.R.anim.anim_no, com.daltatro.xiami.R.anim.slide_right);
                }
            }
        });
        ImageButton closeButton = (ImageButton) findViewById(com.daltatro.xiami.R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationWebActivity.this.finish();
                overridePendingTransition(com.daltatro.xiami.R.anim.anim_no, com.daltatro.xiami.R.anim.slide_right);
            }
        });

        ImageButton refreshButton = (ImageButton) findViewById(com.daltatro.xiami.R.id.refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

        checkLocationPermissions();
    }

    @Override
    protected void onDestroy() {
        // Blanks the page and clears history, detaches the view from its parent, and only then
        // destroys it; nulling the field marks it as gone.
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here; leaving the page goes through goBackOrFinish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Steps back through TuanYouActivity.goBackPastMap, which can skip an amap page, and finishes
     * when there is no history left.
     */
    public void goBackOrFinish() {
        if (webView.canGoBack()) {
            TuanYouActivity.goBackPastMap(webView);
        } else {
            this.finish();
        }
    }
}
