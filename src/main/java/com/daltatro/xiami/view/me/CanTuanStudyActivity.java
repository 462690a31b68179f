/*
 * Shows a static guide screen made of three stacked images. Each image address goes through
 * QiniuImageUtil.setWidth with the device's screen width from the shared Tools instance, and Glide
 * loads the result. The layout comes from getLayoutId and the views are wired in initView, both
 * hooks of MyBaseActivity. The on-screen back button and the hardware back key both close the
 * screen with the same anim_no and slide_right transition pair.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

public class CanTuanStudyActivity extends MyBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cantuan_study;
    }

    @Override
    protected void initView(final Bundle savedInstanceState) {
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // All three requests use the same screen width value. The ids image1 to image3 must exist
        // in activity_cantuan_study, or findViewById returns null and the into call fails.
        ImageView image1 = (ImageView) findViewById(R.id.image1);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.shop-app.example/pintuan/cantuan_1.jpg", Tools
                .getInstance().screenWidth)).into(image1);

        ImageView image2 = (ImageView) findViewById(R.id.image2);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.shop-app.example/pintuan/cantuan_2.jpg", Tools
                .getInstance().screenWidth)).into(image2);

        ImageView image3 = (ImageView) findViewById(R.id.image3);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.shop-app.example/pintuan/cantuan_3.jpg", Tools
                .getInstance().screenWidth)).into(image3);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses the progress indicator held by the shared Tools instance each time this screen
        // returns to the foreground.
        Tools.getInstance().HideHud();
    }
}
