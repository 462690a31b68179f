/*
 * Shows two static images under a toolbar with a back button. Each image URL is first passed
 * through QiniuImageUtil.setWidth with the screen width, and Glide then loads the result into its
 * ImageView. The back button and the back key both finish the screen with a slide-out animation.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

public class LockActivity extends MyBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lock;
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState){
        ViewGroup container_headerbar = findViewById(R.id.toolbar);

        BarUtils.addMarginTopEqualStatusBarHeight(container_headerbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        ImageView image1 = findViewById(R.id.image1);
        // The URL is rewritten by setWidth using the screen width before loading; unlike
        // LingQuanActivity, the ImageView's layout params are left unchanged here.
        Glide.with(this)
                .load(QiniuImageUtil.setWidth("https://static.shop.example/lock3.jpg", Tools.getInstance().screenWidth))
                .into(image1);

        // Same load as image1, applied to the second image.
        ImageView image2 = findViewById(R.id.image2);
        Glide.with(this)
                .load(QiniuImageUtil.setWidth("https://static.shop.example/lock4.jpg", Tools.getInstance().screenWidth))
                .into(image2);
    }

    /**
     * Back key closes the screen with the same slide-out animation as the back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }

    /**
     * Only delegates to the superclass; nothing screen-specific happens on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
