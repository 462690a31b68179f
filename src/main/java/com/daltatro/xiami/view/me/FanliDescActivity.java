/*
 * Shows a description and a top rate that the caller passes in the "desc" and "rate" Intent
 * extras. The screen offers three ways out: the back button, the bottom view and the hardware Back
 * key, each closing with the same slide-out animation.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.Locale;

public class FanliDescActivity extends MyBaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_fanli_desc;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // 自适应状态栏
        ViewGroup toolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        TextView desc = findViewById(R.id.desc);
        // Shows whatever text the caller put in the "desc" extra.
        desc.setText(getIntent().getStringExtra("desc"));
        TextView rate = findViewById(R.id.rate);
        // %% prints a literal percent sign, so a rate extra of "12.5" becomes 最高返 12.5%; the rate
        // is inserted as text, not parsed as a number.
        rate.setText(String.format(Locale.CHINESE, "最高返 %s%%", getIntent().getStringExtra("rate")));
        View botView = findViewById(R.id.bot_view);
        // The bottom view acts as a second close control with the same animation as the back
        // button.
        botView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听手机物理按键Back keyEvent
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                break;
            default:
                break;
        }
        // false is returned even after the Back case has finished the activity.
        return false;
    }
}
