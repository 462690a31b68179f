/*
 * Share popup inflated from popupwindow_share, with five share targets and a cancel text, shown at
 * full width while the host Activity is dimmed. Each target carries a string tag. A tap first
 * dismisses the popup and restores the Activity alpha, and only then hands the tapped view to the
 * caller's listener, which reads getTag() to know the target. Dimming starts in the constructor
 * and is undone by the dismiss listener. The visibility helpers edit the inflated mView in place
 * to drop targets.
 */
package com.daltatro.xiami.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltatro.xiami.R;

public class RewritePopwindow extends PopupWindow{
    /**
     * Root of popupwindow_share, kept so the helper methods can hide rows after construction.
     */
    private View mView;

    // 构造函数，在构造函数中实例化控件
    public RewritePopwindow(final Activity context,
                            OnClickListener itemsOnClick) {
        super(context);
        this.initView(context, itemsOnClick);
    }

    // 初始化控件
    @SuppressLint("InflateParams")
    private void initView(final Activity context, final OnClickListener itemsOnClick) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent drops the XML root's layout params; setWidth/setHeight below decide the
        // size.
        mView = mInflater.inflate(R.layout.popupwindow_share, null);

        LinearLayout weixinhyLayout = mView.findViewById(R.id.weixinghaoyou);
        LinearLayout pengyouquanLayout = mView.findViewById(R.id.pengyouquan);
        LinearLayout qqLayout = mView.findViewById(R.id.qqhaoyou);
        LinearLayout qzoneLayout = mView.findViewById(R.id.qqkongjian);
        LinearLayout weibo = mView.findViewById(R.id.weibo);
        TextView cancel = mView.findViewById(R.id.share_cancle);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                backgroundAlpha(context, 1f);
            }
        });
        // Tag strings are the contract with the caller: its listener receives this view and tells
        // targets apart by the getTag() values wechat, wechat_circle, qq, qqzone and weibo.
        weixinhyLayout.setTag("wechat");
        weixinhyLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismiss and the alpha reset happen before forwarding, so the popup is already
                // closed when the caller starts its share action and the caller need not dismiss
                // it.
                dismiss();
                backgroundAlpha(context, 1f);
                itemsOnClick.onClick(v);
            }
        });
        pengyouquanLayout.setTag("wechat_circle");
        pengyouquanLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                backgroundAlpha(context, 1f);
                itemsOnClick.onClick(v);
            }
        });
        qqLayout.setTag("qq");
        qqLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                backgroundAlpha(context, 1f);
                itemsOnClick.onClick(v);
            }
        });
        qzoneLayout.setTag("qqzone");
        qzoneLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                backgroundAlpha(context, 1f);
                itemsOnClick.onClick(v);
            }
        });
        weibo.setTag("weibo");
        weibo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                backgroundAlpha(context, 1f);
                itemsOnClick.onClick(v);
            }
        });
        // 设置弹出窗体的View
        this.setContentView(mView);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        this.setTouchable(true);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x00);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        // Dims the Activity as soon as the popup is built, before show is called; the dismiss
        // listener below is the matching reset.
        backgroundAlpha(context, 0.5f);
        //添加pop窗口关闭事件
        this.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Runs on every dismissal, whether from cancel, a share target or any other call
                // to dismiss(), so alpha returns to 1.
                backgroundAlpha(context, 1f);

            }

        });

    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        // Sets the alpha of the whole Activity window, so 0.5 makes its content half transparent.
        // FLAG_DIM_BEHIND is added on each call and never cleared, and setAttributes applies the
        // change.
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }

    /**
     * 隐藏朋友圈
     * */
    public void hideWechatCircle(){
        ((LinearLayout)mView.findViewById(R.id.pengyouquan)).setVisibility(View.GONE);
        ((TextView)mView.findViewById(R.id.circle_tip)).setVisibility(View.GONE);
    }

    /**
     * 去掉微信朋友圈提示
     * */
    public void hideWechatCircleTip(){
        ((TextView)mView.findViewById(R.id.circle_tip)).setVisibility(View.GONE);
    }

    /**
     * 只展示微信，去掉qq、qq空间和微博
     * */
    public void setOnlyShowWechat(){
        ((LinearLayout)mView.findViewById(R.id.qqhaoyou)).setVisibility(View.GONE);
        ((LinearLayout)mView.findViewById(R.id.qqkongjian)).setVisibility(View.GONE);
        ((LinearLayout)mView.findViewById(R.id.weibo)).setVisibility(View.GONE);
    }

    /**
     * Removes the qqhaoyou row from the layout with GONE and leaves the other targets in place.
     */
    public void hideQQTip(){
        ((LinearLayout)mView.findViewById(R.id.qqhaoyou)).setVisibility(View.GONE);
    }
}
