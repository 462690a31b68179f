/*
 * Shows a static about screen. initView lifts the toolbar below the status bar, wires the back
 * button, makes two text views open AgreementWebView with different page names in the "type"
 * extra, and prints the app version. The back button and the hardware Back key both close the
 * screen with the same anim_no/slide_right animation pair.
 */
package com.daltatro.xiami.view.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.PackageUtil;
import com.daltatro.xiami.view.jiukuai.AgreementWebView;
import com.daltatro.xiami.widget.MyBaseActivity;

public class AboutUs extends MyBaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // 自适应状态栏
        ViewGroup toolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        // setStatusBarColor returns a view, and its background is then replaced by the
        // shape_liner_color3 drawable, so that drawable rather than plain white shows behind the
        // status bar.
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        TextView xieyi = findViewById(R.id.xieyi);
        xieyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutUs.this, AgreementWebView.class);
                // AgreementWebView gets the page to show from the "type" extra; the two links
                // differ only in this value.
                intent.putExtra("type", "user_agreement.html");
                startActivity(intent);
            }
        });
        TextView yinsi = findViewById(R.id.yinsi);
        yinsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutUs.this, AgreementWebView.class);
                intent.putExtra("type", "yinsi.html");
                startActivity(intent);
            }
        });

        TextView version = findViewById(R.id.version);
        // Shows the installed package's versionName with a "V" prefix, e.g. 2.3.1 shows as V2.3.1.
        version.setText("V" + PackageUtil.getPackageInfo(this).versionName);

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
        // false is returned for every key, Back included, even though the Back case has already
        // finished the activity with its own animation.
        return false;
    }
}
