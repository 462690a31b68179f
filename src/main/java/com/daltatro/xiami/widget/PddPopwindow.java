/*
 * Builds a full-width popup from popupwindow_pdd with five clickable rows, a text badge on one row
 * and a cancel text. The constructor inflates the layout, wires every row to the caller's single
 * listener and dims the host Activity through backgroundAlpha right away. The dismiss listener and
 * the cancel handler set alpha back to 1. Rows never dismiss the popup themselves, so closing it
 * after a row tap is up to the caller.
 */
package com.daltatro.xiami.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltatro.xiami.R;

import q.rorbin.badgeview.QBadgeView;

public class PddPopwindow extends PopupWindow {
    /**
     * Root of the inflated layout, set in initView; the visibility helpers look up their views in
     * it.
     */
    private View mView;

    // 构造函数，在构造函数中实例化控件
    public PddPopwindow(final Activity context,
                        OnClickListener itemsOnClick) {
        super(context);
        this.initView(context, itemsOnClick);
    }

    // 初始化控件
    @SuppressLint("InflateParams")
    private void initView(final Activity context, OnClickListener itemsOnClick) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent drops the XML root's layout params, so the popup's size comes from
        // setWidth/setHeight below.
        mView = mInflater.inflate(R.layout.popupwindow_pdd, null);

        LinearLayout ysyhq = mView.findViewById(R.id.ycyhq);
        LinearLayout sccq = mView.findViewById(R.id.sccq);
        LinearLayout qcxbLayout = mView.findViewById(R.id.xcxb);

        //顶部居中角标
        QBadgeView badgeView = new QBadgeView(context);
        // The badge is attached to qcxbLayout, the same row that later gets itemsOnClick, and is
        // drawn at its top center.
        badgeView.bindTarget(qcxbLayout)
                .setBadgeGravity(Gravity.TOP | Gravity.CENTER)
                .setBadgeTextSize(8, true)
                .setBadgeText("0元购&砍价免单");

        LinearLayout ttchb = mView.findViewById(R.id.ttchb);
        LinearLayout zpcmd = mView.findViewById(R.id.zpcmd);
        TextView cancel = mView.findViewById(R.id.share_cancle);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss() already fires the dismiss listener that resets alpha to 1; the next
                // line repeats that reset.
                dismiss();
                backgroundAlpha(context, 1f);
            }
        });
        // 设置按钮监听
        ysyhq.setOnClickListener(itemsOnClick);
        // No tags are set on these rows, so the shared listener must tell the five rows apart by
        // view id.
        sccq.setOnClickListener(itemsOnClick);
        qcxbLayout.setOnClickListener(itemsOnClick);
        ttchb.setOnClickListener(itemsOnClick);
        zpcmd.setOnClickListener(itemsOnClick);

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

        // Dimming starts at construction, not at show time, and the dismiss listener below is what
        // undoes it.
        backgroundAlpha(context, 0.5f);
        //添加pop窗口关闭事件
        this.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                backgroundAlpha(context, 1f);

            }

        });

    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha 屏幕透明度0.0-1.0 1表示完全不透明
     * @param context
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        // This changes the alpha of the whole Activity window, so 0.5 makes its content half
        // transparent. setAttributes is what applies the edited lp, and FLAG_DIM_BEHIND is added
        // on each call and never cleared.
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
     * 去掉qq和微博
     * */
    public void setOnlyShowWechat(){
        ((LinearLayout)mView.findViewById(R.id.qqhaoyou)).setVisibility(View.INVISIBLE);
        ((LinearLayout)mView.findViewById(R.id.qqkongjian)).setVisibility(View.INVISIBLE);
        ((LinearLayout)mView.findViewById(R.id.weibo)).setVisibility(View.INVISIBLE);
    }
}
