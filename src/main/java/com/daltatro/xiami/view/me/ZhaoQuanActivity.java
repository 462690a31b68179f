/*
 * Shows a static screen of two remote images, each sized to the full screen width with its own
 * fixed height ratio, under a toolbar pushed below the status bar. The on-screen back button and
 * the hardware back key both finish the activity with the same exit animation pair.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

public class ZhaoQuanActivity extends MyBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_zhaoquan;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        // The view returned by the status bar call is given the drawable as its background.
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        ImageButton back_btn=findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // anim_no is the enter animation for the screen underneath and slide_right the
                // exit animation for this one.
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        ImageView image1=(ImageView)findViewById(R.id.image1);
        ViewGroup.LayoutParams Params = image1.getLayoutParams();//获取控件布局参数
        // Height is truncated from width times 3.048, so a 1080 px wide screen gives 3291 px.
        Params.height = (int)(Tools.getInstance().screenWidth*3.048);//设置高
        Params.width =  Tools.getInstance().screenWidth;//设置宽
        image1.setLayoutParams(Params);//将设置好的布局参数应用到控件中
        Glide.with(this).load("https://cdn.example/jiaocheng2.png").into(image1);


        ImageView image2=(ImageView)findViewById(R.id.image2);
        ViewGroup.LayoutParams Params2 = image2.getLayoutParams();//获取控件布局参数
        // With the same 1080 px width, 1080 times 1.7916 truncates to 1934 px.
        Params2.height = (int)(Tools.getInstance().screenWidth*1.7916);//设置高
        Params2.width =  Tools.getInstance().screenWidth;//设置宽
        image2.setLayoutParams(Params2);//将设置好的布局参数应用到控件中
        Glide.with(this).load("https://cdn.example/jiaocheng3.png").into(image2);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        // The superclass handler is never called, so default key handling is skipped for every
        // key.
        return false;
    }
}
