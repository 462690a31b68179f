/*
 * Shows a static layout as an activity, giving it to the shared base activity through getLayoutId
 * and extending the base initView. The toolbar is pushed down by the status bar height, and the
 * status bar is painted with a drawable. The on-screen back button and the hardware back key both
 * close the page with the same slide-right exit animation.
 */
package com.daltatro.xiami.view.gwc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseActivity;

public class ZbGuide extends MyBaseActivity {


    @Override
    protected void initView(Bundle savedInstanceState) {

        super.initView(savedInstanceState);

        ViewGroup viewGroup= findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight( viewGroup );
        // setStatusBarColor returns the view it colored; the next line replaces that view's white
        // background with a drawable.
        View statusBar = BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white));

        statusBar.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton backBtn=findViewById( R.id.back_btn );
        backBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZbGuide.this.finish();
                // anim_no is for the screen being revealed and slide_right is for this one;
                // onKeyDown repeats the same pair so both exits look alike.
                ZbGuide.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        } );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_zb_guide;
    }
}
