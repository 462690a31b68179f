/*
 * Second guide step for VIP price protection, opened from JbGuide. It loads two remote guide
 * images into the layout with Glide, and its button opens the VIP app at its home page when the
 * app is detected. Otherwise the button shows an install prompt. Back handling matches JbGuide,
 * finishing with the slide-right animation.
 */
package com.daltatro.xiami.view.gwc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MyBaseActivity;

public class VipJbGuide extends MyBaseActivity {

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup)findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        final ImageButton back_btn = (ImageButton)this.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VipJbGuide.this.finish();
                VipJbGuide.this.overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        final TextView go_jb = (TextView)this.findViewById(R.id.go_jb);

        go_jb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Tools checks for the installed app first, so openVip2 is only called when
                    // the app is present; the empty third argument is passed as given.
                    if(Tools.getInstance().isVipExist(VipJbGuide.this)) {

                        Tools.getInstance().openVip2(VipJbGuide.this,"https://m.vip.com/index.html","");

                    }else {

                        Tools.getInstance().ShowToast(VipJbGuide.this,"请先安装唯品会APP");

                    }

            }
        });

        // The two images are fetched asynchronously into image1 and image2 in this order.
        ImageView img = this.findViewById(R.id.image1);
        GlideApp.with(this)
                .load("https://static.demo-shop.example/wecom-temp-666822-337ad3b3bc0cf3.jpg")
                .into(img);

        ImageView img1 = this.findViewById(R.id.image2);
        GlideApp.with(this)
                .load("https://static.demo-shop.example/wecom-temp-576706-8a460e12aa0c58.jpg")
                .into(img1);

    }
    /**
     * Finishes on back with the shared exit animation and returns false for all keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);

        }

        return false;

    }

    @Override
    protected int getLayoutId() {

        return R.layout.activity_vip_jb_guide;

    }

}
