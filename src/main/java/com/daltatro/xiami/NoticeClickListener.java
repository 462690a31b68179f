package com.daltatro.xiami;

import android.app.Activity;
import android.view.View;

import com.daltatro.xiami.utils.Tools;

/**
 * Click on the home notice bar: a link goes through the ad router, plain text opens in a dialog.
 */
class NoticeClickListener implements View.OnClickListener {
    private final Activity context;
    private final String text;
    private final String url;

    NoticeClickListener(Activity context, String text, String url) {
        this.context = context;
        this.text = text;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        if (url.contains(":")) {
            Tools.getInstance().handleAdClick(context, url);
        } else {
            Tools.getInstance().ShowDialogOneBtnContentLeft(context, "公告", text);
        }
    }
}
