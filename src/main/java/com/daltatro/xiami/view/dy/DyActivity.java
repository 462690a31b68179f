/*
 * Builds a screen with five image tiles and one text button. Each one gives LoginUtils.setIlogin a
 * callback whose onlogin passes a fixed key string to Tools.handleAdClick. initView is run through
 * MyBaseActivity. It first sets up the toolbar and status bar, then loads each tile's picture from
 * a remote URL with GlideApp and attaches a click listener. The back key closes the screen with a
 * slide-out animation.
 */
package com.daltatro.xiami.view.dy;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MyBaseActivity;

public class DyActivity extends MyBaseActivity {

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
        // Pushes the toolbar down by the status bar height so its content does not sit under the
        // status bar.
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        // setStatusBarColor returns the status bar view, and that view's background is then set to
        // the shape_liner_color3 drawable, which covers the white colour set first.
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        TextView gotb = (TextView) findViewById(R.id.go_tb);
        gotb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click opens nothing directly: the key is used only when LoginUtils calls
                // back onlogin, with this activity passed as the context.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Tools.getInstance().handleAdClick(DyActivity.this, "open_douyin_act:7208154716478685497");
                    }
                },DyActivity.this);
            }
        });

        ImageView csvp = (ImageView) findViewById(R.id.cs_vp);
        // Glide loads the remote picture asynchronously, so the click listener below works before
        // the image has arrived.
        GlideApp.with(this).load("https://sf3-ttcdn-tos.pstatp.com/obj/cmp-ecom-alliance/ab_39437d329a8495727430fa3df264662a").into(csvp);
        csvp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Tools.getInstance().handleAdClick(DyActivity.this, "open_douyin_act:7218134412955746618");
                    }
                },DyActivity.this);
            }
        });
        ImageView czgvp = (ImageView) findViewById(R.id.czg_vp);
        GlideApp.with(this).load("https://sf6-ttcdn-tos.pstatp.com/obj/cmp-ecom-alliance/ab_c13416a1043601b4cc662d93f3a2de9a").into(czgvp);
        // This tile passes the same key string as the cs_vp tile above, so both lead to the same
        // handleAdClick target.
        czgvp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Tools.getInstance().handleAdClick(DyActivity.this, "open_douyin_act:7218134412955746618");
                    }
                },DyActivity.this);
            }
        });
        ImageView msvp = (ImageView) findViewById(R.id.ms_vp);
        GlideApp.with(this).load("https://sf6-ttcdn-tos.pstatp.com/obj/cmp-ecom-alliance/ab_65f50d01c1efad1f1f8ac911ad92cbab").into(msvp);
        msvp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Tools.getInstance().handleAdClick(DyActivity.this, "open_douyin_act:7208154716478636345");
                    }
                },DyActivity.this);
            }
        });
        ImageView dpsyvp = (ImageView) findViewById(R.id.dpsy_vp);
        GlideApp.with(this).load("https://sf3-ttcdn-tos.pstatp.com/obj/cmp-ecom-alliance/ab_93d842b98eeba23dace7203af920ab10").into(dpsyvp);
        dpsyvp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Tools.getInstance().handleAdClick(DyActivity.this, "open_douyin_act:7209938254907310391");
                    }
                },DyActivity.this);
            }
        });
        ImageView scmsvp = (ImageView) findViewById(R.id.scms_vp);
        GlideApp.with(this).load("https://sf3-ttcdn-tos.pstatp.com/obj/cmp-ecom-alliance/ab_a1df29d87c27a679371874ab474b2b37").into(scmsvp);
        scmsvp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Tools.getInstance().handleAdClick(DyActivity.this, "open_douyin_act:7367578482986975498");
                    }
                },DyActivity.this);
            }
        });
    }

    /**
     * onDestroy, onPause and onResume only forward to the superclass and add no behaviour of their
     * own.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        // Layout id returned to MyBaseActivity for this screen.
        return R.layout.activity_dy;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // overridePendingTransition is called right after finish, so anim_no and slide_right
            // replace the default exit animation for this close.
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        // Returns false for every key, including back after finishing, so no key event is reported
        // as consumed here.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
