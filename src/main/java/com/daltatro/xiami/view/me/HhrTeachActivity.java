/*
 * Shows a tutorial menu of five rows, each of which opens SelItemWeb with a fixed web address
 * passed under the "websiteUrl" extra. Every row launches in the same way: startActivity followed
 * by the slide_left enter transition and anim_no for this screen. The back button and the hardware
 * back key both close this screen with the anim_no and slide_right pair. Layout and wiring come
 * from the MyBaseActivity hooks getLayoutId and initView.
 */
package com.daltatro.xiami.view.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.daltatro.xiami.R;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.widget.MyBaseActivity;

public class HhrTeachActivity extends MyBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_teach;
    }

    @Override
    protected void initView(final Bundle savedInstanceState) {
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // overridePendingTransition must follow finish directly so the custom closing
                // animation replaces the default one.
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // Each row builds its own intent in its own handler, so changing one destination means
        // editing only the string in that row's handler.
        ViewGroup teachOne = (ViewGroup) findViewById(R.id.teach_one);
        teachOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address travels under the "websiteUrl" key; the receiving screen must read
                // the same key for the page to load.
                Intent intent = new Intent(HhrTeachActivity.this,SelItemWeb.class);
                intent.putExtra("websiteUrl", "http://www.shop-app.example/wechat/getmoney");
                startActivity(intent);
                // Called right after startActivity so the custom transition applies to this launch
                // rather than the default one.
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup teachTwo = (ViewGroup) findViewById(R.id.teach_two);
        teachTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HhrTeachActivity.this,SelItemWeb.class);
                intent.putExtra("websiteUrl", "https://mp.weixin.qq.com/s?__biz=MzI4NDg5MTE1MQ==&mid=2247483685&idx=1&sn=e8a2976d1c81ad3f30f0cee193a87d05&chksm=ebf5c045dc824953451e2457f1af7c50445df901f88060405203ce88536eef38aff4a8b6ce3c#rd");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup teachThree = (ViewGroup) findViewById(R.id.teach_three);
        teachThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HhrTeachActivity.this,SelItemWeb.class);
                intent.putExtra("websiteUrl", "https://mp.weixin.qq.com/s?__biz=MzI4NDg5MTE1MQ==&mid=2247483659&idx=1&sn=4791123ea0583ac601ec4b5d260ff765&chksm=ebf5c06bdc82497d5a1fb3a434bc5537715ce51c3fbfea18afa8123e24d1a9f54ca4b0dc36b6#rd");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup teachFour = (ViewGroup) findViewById(R.id.teach_four);
        teachFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HhrTeachActivity.this,SelItemWeb.class);
                intent.putExtra("websiteUrl", "http://www.shop-app.example/wechat/aq");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup teachFive = (ViewGroup) findViewById(R.id.teach_five);
        teachFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HhrTeachActivity.this, SelItemWeb.class);
                intent.putExtra("websiteUrl", "http://www.shop-app.example/wechat/out");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key finishes with the same transition as the on-screen back button, so
        // both exits look alike.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

}
