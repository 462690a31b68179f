/*
 * Shows a centered popup with an icon, a title, an optional description and confirm and cancel
 * buttons, each of which forwards its click to a caller listener and then closes. The description
 * is hidden when it is null or empty, and so is the cancel button when its label is. Listeners are
 * called directly on the main thread and otherwise posted to it through a main-looper Handler.
 */
package com.daltatro.xiami.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;

public class AuthPopup extends CenterPopupView {

    private String titleStr;
    private String contentStr;
    private String cancalStr;
    private String confirmStr;
    private View.OnClickListener confirmClick;
    private View.OnClickListener cancelClick;
    /**
     * A drawable resource id, passed straight to setImageResource for the app_icon view.
     */
    private int iconImage;
    public AuthPopup(@NonNull Context context, int image, String title, String content,
                     String confirm, String cancal,
                     View.OnClickListener confirmClick, View.OnClickListener cancelClick) {
        super(context);
        this.titleStr    = title;
        this.contentStr    = content;
        this.confirmStr = confirm;
        this.cancalStr  = cancal;
        this.confirmClick  = confirmClick;
        this.cancelClick  = cancelClick;
        this.iconImage = image;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.view_auth;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ((TextView) findViewById(R.id.title)).setText(titleStr);
        ((ImageView) findViewById(R.id.app_icon)).setImageResource(iconImage);
        TextView desc = (TextView)findViewById(R.id.desc);
        desc.setText(this.contentStr);
        // Text is set first and the view is hidden after, so a null or empty description takes no
        // space in the layout.
        if (this.contentStr == null || this.contentStr.length() < 1) {
            desc.setVisibility(GONE);
        }
        TextView confirm_btn = (TextView)findViewById(R.id.confirmBtn);
        confirm_btn.setText(confirmStr);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (confirmClick != null) {
                    // Uses the shared Tools check instead of a local one; either way the listener
                    // ends up on the main thread.
                    if (Tools.getInstance().isMainThread()) {
                        confirmClick.onClick(v);
                    }else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                confirmClick.onClick(v);
                            }
                        });
                    }
                }
                // Dismisses right away, so a listener posted from another thread runs after the
                // popup has started closing.
                dismiss();
            }
        });
        TextView cancal_btn = (TextView)findViewById(R.id.cancelBtn);
        // Without a label the cancel button is removed with GONE and gets no click handler.
        if (cancalStr != null && cancalStr.length() > 0) {
            cancal_btn.setText(cancalStr);
            cancal_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (cancelClick != null) {
                        if (Tools.getInstance().isMainThread()) {
                            cancelClick.onClick(v);
                        }else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    cancelClick.onClick(v);
                                }
                            });
                        }
                    }
                    dismiss();
                }
            });
        } else {
            cancal_btn.setVisibility(View.GONE);
        }
    }
}
