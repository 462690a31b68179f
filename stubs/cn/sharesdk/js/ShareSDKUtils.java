// Stand-in for ShareSDK's js ShareSDKUtils (not served): no JS share bridge here; the page keeps the
// app's WebViewClient.
package cn.sharesdk.js;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class ShareSDKUtils {
    public static void prepare(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }
}
