/*
 * Help screen with a back control and a link that opens WechatHelpActivity. The back button and
 * the hardware back key both finish the activity with the slide-right exit animation, which
 * mirrors the slide-left entry used when screens open.
 */
package com.daltatro.xiami.view.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseActivity;

public class MovieHelpActivity extends MyBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_movie_help;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);


            }
        });

        TextView openBtn = (TextView) findViewById(R.id.open2);
        openBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MovieHelpActivity.this, WechatHelpActivity.class);
                MovieHelpActivity.this.startActivity(intent);
                // Sliding in from the left pairs with the slide-right exit used when the next
                // screen closes.
                MovieHelpActivity.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

}
