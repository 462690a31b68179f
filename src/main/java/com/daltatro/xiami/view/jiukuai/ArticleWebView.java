package com.daltatro.xiami.view.jiukuai;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the article "article_id" from fn getArticleContentById: its name, text and the goods it
 * lists; a tapped good opens its detail screen.
 */
public class ArticleWebView extends MyBaseActivity {
    private WebView webView;
    private TextView titleView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdd_webview;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initWebToolbar();
        titleView = findViewById(R.id.title);
        titleView.setText("加载中...");
        findViewById(R.id.back_btn).setOnClickListener(v -> close());
        ImageButton refreshBtn = findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadArticle();
            }
        });

        // The progress bar is hidden because content arrives as one string; the loading hud covers
        // the wait instead.
        findViewById(R.id.webview_progress).setVisibility(View.GONE);
        ViewGroup webGroup = findViewById(R.id.webGroup);
        webView = new WebView(this);
        webGroup.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("item://")) {
                    Intent intent = new Intent(ArticleWebView.this, ItemDetailActivity.class);
                    intent.putExtra("item_id", url.substring(7));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    return true;
                }
                return false;
            }
        });
        loadArticle();
    }

    private void loadArticle() {
        // The hud is hidden first thing in the callback, on both success and failure.
        Tools.getInstance().ShowHud(this);
        Map<String, Object> params = new HashMap<>();
        // The screen's extra is named article_id, while the function's parameter is named
        // articleid.
        params.put("articleid", getIntent().getStringExtra("article_id"));
        LCCloud.<String>callFunctionInBackground("getArticleContentById", params)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String result, LCException e) {
                        Tools.getInstance().HideHud();
                        // A reply of the literal string "error" counts as a failure, like an
                        // exception or a null result. The toast shows, and any page already loaded
                        // stays.
                        if (e != null || result == null || result.equals("error")) {
                            Tools.getInstance().ShowToast(ArticleWebView.this, "网络错误，请重试 或 联系客服");
                            return;
                        }
                        JSONObject data = JSON.parseObject(result);
                        titleView.setText(data.getString("name"));
                        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head><body><h3>");
                        // If name or article is missing, an empty string goes into the page
                        // instead.
                        html.append(data.getOrDefault("name", "")).append("</h3><div>").append(data.getOrDefault("article", "")).append("</div>");
                        JSONArray items = data.getJSONArray("items");
                        // A missing items array adds no rows; the article still renders with its
                        // heading and text.
                        for (int i = 0; items != null && i < items.size(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            html.append("<p><a href=\"item://").append(item.getString("itemid")).append("\"><img src=\"")
                                    .append(item.getString("itempic")).append("\" style=\"width:100%\"/>")
                                    .append(item.getOrDefault("itemtitle", "")).append(" ¥").append(item.getString("itemendprice")).append("</a></p>");
                        }
                        html.append("</body></html>");
                        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
                    }
                }));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        super.onDestroy();
    }
}
