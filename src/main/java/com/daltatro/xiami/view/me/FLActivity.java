/*
 * Shows a fixed tutorial page: six images loaded with Glide at screen width, a pulsing button that
 * opens SelItemWeb on a guide page, and a back button. The pulse scales the button between 93% and
 * 98% around its centre, reversing every 360 ms without end. The showLogin flag read from the
 * launch Intent changes only the hardware Back path, which then posts an EventBusMessage before
 * closing; the on-screen back button closes without posting.
 */
package com.daltatro.xiami.view.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.MyBaseActivity;

import org.greenrobot.eventbus.EventBus;

public class FLActivity extends MyBaseActivity {
    private boolean showLogin = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pingtuan_study;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // 自适应状态栏
        ViewGroup toolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        // Defaults to false when the caller did not set the extra.
        this.showLogin = getIntent().getBooleanExtra("showLogin", false);
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        ViewGroup inviteBtn = findViewById(R.id.invite_btn);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // SelItemWeb receives the page title and address through the "title" and
                // "websiteUrl" extras.
                Intent intent = new Intent(FLActivity.this, SelItemWeb.class);
                intent.putExtra("title", "10秒学会");
                intent.putExtra("websiteUrl", "https://shop.example/app_guide/video.html");
                startActivity(intent);
                // Opens with slide_left, while closing this screen uses slide_right.
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

            }
        });
        // 创建动画对象
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                0.93f, // 开始时 X 轴放大倍数
                0.98f, // 结束时 X 轴放大倍数
                0.93f, // 开始时 Y 轴放大倍数
                0.98f, // 结束时 Y 轴放大倍数
                Animation.RELATIVE_TO_SELF, // 伸缩的基准点类型
                0.5f, // X 轴伸缩基准点位置（相对于控件）
                Animation.RELATIVE_TO_SELF, // Y 轴伸缩基准点类型
                0.5f // Y 轴伸缩基准点位置（相对于控件）
        );

        // 设置动画时长（毫秒）
        scaleAnimation.setDuration(360);

        // 设置动画结束后是否保持状态
        scaleAnimation.setFillAfter(true);

        // 设置重复次数
        scaleAnimation.setRepeatCount(Animation.INFINITE);

        // 设置重复模式
        scaleAnimation.setRepeatMode(Animation.REVERSE);

        // 启动动画
        inviteBtn.startAnimation(scaleAnimation);

        ImageView image1 = findViewById(R.id.image1);
        // Each image address goes through QiniuImageUtil.setWidth with the screen width held by
        // Tools before Glide loads it into its view; the five below follow the same pattern.
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.shop.example/fljc1.jpg", Tools.getInstance().screenWidth)).into(image1);

        ImageView image2 = findViewById(R.id.image2);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.shop.example/fljc21.jpg", Tools.getInstance().screenWidth)).into(image2);

        ImageView image3 = findViewById(R.id.image3);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.shop.example/fljc3.jpg", Tools.getInstance().screenWidth)).into(image3);

        ImageView image4 = findViewById(R.id.image4);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.shop.example/fljc4.jpg", Tools.getInstance().screenWidth)).into(image4);

        ImageView image5 = findViewById(R.id.image5);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.shop.example/fljc5.jpg", Tools.getInstance().screenWidth)).into(image5);

        ImageView image6 = findViewById(R.id.image6);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.shop.example/fljc6.jpg", Tools.getInstance().screenWidth)).into(image6);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听手机物理按键Back keyEvent
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only when launched with showLogin set to true is an EventBusMessage with code 6
                // and empty text posted to the default EventBus, and this happens before finish().
                if (this.showLogin) {
                    EventBus.getDefault().post(new EventBusMessage(6, ""));
                }
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                break;
            default:
                break;
        }
        // false is returned for every key, Back included, after the Back case has already closed
        // the screen.
        return false;
    }

    @Override
    protected void onResume() {
        // Only calls the base class; nothing else happens on resume.
        super.onResume();
    }
}
