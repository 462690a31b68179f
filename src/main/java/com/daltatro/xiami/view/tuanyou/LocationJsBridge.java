/*
 * Holds one request-header name and value that page script sets through setExtraInfoHead, and
 * passes the page's getScancode call on to a registered OnStartScanQrListener; the hosting
 * activity reads the pair back with getKey and getValue when it loads later URLs.
 */
package com.daltatro.xiami.view.tuanyou;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class LocationJsBridge {
    private String key;
    private String value;
    private OnStartScanQrListener scanListener;

    private void setKey(String key){
        this.key = key;
    }
    private void setValue(String value){
        this.value = value;
    }
    public String getKey(){ return this.key; }
    public String getValue(){ return this.value; }

    public LocationJsBridge(Context context) {
    }

    @JavascriptInterface
    public void setExtraInfoHead(String key, String value){
        setKey(key);
        setValue(value);
    }

    /**
     * 调用扫描二维码
     */
    @JavascriptInterface
    public void getScancode(String intro){
        // If no listener has been registered yet, the call is dropped.
        if (scanListener != null){
            scanListener.onStartScan();
        }
    }

    public void setOnStartScanQrListener(OnStartScanQrListener listener){
        scanListener = listener;
    }
}
