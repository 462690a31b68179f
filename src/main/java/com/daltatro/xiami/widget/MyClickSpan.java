package com.daltatro.xiami.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.daltatro.xiami.utils.Tools;

/**
 * A link in a text: drawn in the given colour, underlined or not; a tap opens the url through the
 * app's router (a bare item id as that item's detail screen).
 */
public class MyClickSpan extends ClickableSpan {

    private Context context;
    private int color;
    private boolean underline;
    private String url;

    public MyClickSpan(Context context, int color, boolean underline, String url) {
        this.context = context;
        this.color = color;
        this.underline = underline;
        this.url = url;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }

    @Override
    public void onClick(View widget) {
        Tools.getInstance().handleAdClick(context, url.startsWith("http") ? url : "tb_detail:" + url);
    }
}
