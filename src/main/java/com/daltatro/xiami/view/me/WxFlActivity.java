/*
 * Tutorial screen built on the pingtuan study layout: it hides that layout's invite button,
 * replaces the title and loads three remote images into fixed slots. Each image URL is passed
 * through QiniuImageUtil.setWidth with the screen width from Tools before Glide loads it. The back
 * button and the hardware back key both finish with the same slide-out animation pair.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

public class WxFlActivity extends MyBaseActivity  {

    @Override
    protected void initView(Bundle savedInstanceState) {
        ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        // The invite button belongs to the shared layout and is hidden here, because this tutorial
        // has no invite action.
        ViewGroup btn = (ViewGroup)findViewById(R.id.invite_btn);
        btn.setVisibility(View.GONE);
        View statusBarView = BarUtils.setStatusBarColor(WxFlActivity.this, getResources().getColor(R.color.white));
        statusBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });
        // The title is set in code, because the shared layout's app_name text does not name this
        // tutorial.
        TextView title = findViewById(R.id.app_name);
        title.setText("微信返现教程");
        ImageView image = (ImageView)findViewById(R.id.image1);
        // image1, image2 and image3 each receive their own URL in fixed order. Swapping the view
        // ids would reorder the tutorial steps.
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.app.example/wxfl1.jpg", Tools.getInstance().screenWidth))
                .into(image);
        ImageView image2 = (ImageView)findViewById(R.id.image2);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.app.example/wxfl2.jpg", Tools.getInstance().screenWidth))
                .into(image2);
        ImageView image3 = (ImageView)findViewById(R.id.image3);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.app.example/wxfl3.jpg", Tools.getInstance().screenWidth))
                .into(image3);

    }
    @Override
    protected int getLayoutId() {
        // The layout is shared with another screen, so initView must hide and retitle its views as
        // done above.
        return R.layout.activity_pingtuan_study;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //捕捉手机上的返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        // False is returned for every key, back included.
        return false;
    }

    @Override
    protected void onResume() {
        // Only the superclass work runs here.
        super.onResume();
    }
}
