/*
 * Shows a static guide page of four images loaded by Glide, with a back button and the Back key
 * both closing the page using the same slide-right exit animation.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class GetOrder extends MyBaseActivity {
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        //状态栏背景
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));


        ImageButton imageButton = findViewById(R.id.back_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // anim_no is passed as the enter animation and slide_right as the exit animation.
                // Closing through the Back key uses the same pair, so both exits look the same.
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        int screenwidth = Tools.getInstance().screenWidth;
        // The halved screen width goes into each URL's query after "w/". For example, a
        // 1080-pixel-wide screen gives "w/540/q/70".
        screenwidth = screenwidth / 2;
        String aimage_url1 = "https://static.coupon-app.example/getorder1.jpg?imageView2/0/w/" + screenwidth + "/q/70";
        String aimage_url2 = "https://static.coupon-app.example/getorder2.jpg?imageView2/0/w/" + screenwidth + "/q/70";
        String aimage_url3 = "https://static.coupon-app.example/getorder3.jpg?imageView2/0/w/" + screenwidth + "/q/70";
        String aimage_url4 = "https://static.coupon-app.example/getorder4.jpg?imageView2/0/w/" + screenwidth + "/q/70";


        List<String> image_urls = new ArrayList<>();
        image_urls.add(aimage_url1);
        image_urls.add(aimage_url2);
        image_urls.add(aimage_url3);
        image_urls.add(aimage_url4);


        // These IDs are matched by index to image_urls, so both must keep the same order and
        // length. If the ID array grows past the URL list, image_urls.get(i) throws
        // IndexOutOfBoundsException.
        int[] imageViewIds = {R.id.guide_image1, R.id.guide_image2, R.id.guide_image3, R.id.guide_image4};

        //显示新的图片
        for (int i = 0; i < imageViewIds.length; i++) {
            ImageView imageView = findViewById(imageViewIds[i]);
            // Glide loads each URL asynchronously into the view found for the same index.
            GlideApp.with(this).load(image_urls.get(i)).into(imageView);
        }


    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_get_order;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the page with the same slide-right transition as the back button. false is
        // returned for every key, this one included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }

        return false;
    }
}
