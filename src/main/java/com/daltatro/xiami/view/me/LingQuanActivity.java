/*
 * Shows a static image page with a back button. The toolbar is pushed below the status bar, and a
 * single image from a fixed URL is loaded by Glide into an ImageView that is as wide as the screen
 * and 3.438 times as tall.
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
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

public class LingQuanActivity extends MyBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lingquan;
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState){
        // The toolbar gets a top margin equal to the status bar height so it is not drawn under
        // the status bar.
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
        ViewGroup.LayoutParams layoutParams = image1.getLayoutParams();
        // Height scales with the screen width: a 1080 px width gives 1080 × 3.438 = 3713.04,
        // truncated by the cast to 3713 px.
        layoutParams.height = (int) (Tools.getInstance().screenWidth * 3.438);
        layoutParams.width = Tools.getInstance().screenWidth;
        image1.setLayoutParams(layoutParams);

        Glide.with(this)
                .load("https://static.shop.example/jiaocheng2.jpg")
                .into(image1);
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


}
