/*
 * Holds one key/value header pair that page JavaScript sets through setExtraInfoHead, which is
 * exposed with @JavascriptInterface; other code reads the pair back with getKey and getValue.
 */
package com.daltatro.xiami.view.tuanyou;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class ExtraHeaderBridge {

    private String value;
    private String key;

    /**
     * The activity argument is not stored.
     */
    public ExtraHeaderBridge(Activity activity) {

    }
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @JavascriptInterface
    public void setExtraInfoHead(String head, String value) {
        setKey(head);
        setValue(value);
        Log.e("添加头信息",head+","+value);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
