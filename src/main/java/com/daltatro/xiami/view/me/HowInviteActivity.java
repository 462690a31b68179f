/*
 * Shows a static explainer screen built directly on AppCompatActivity rather than MyBaseActivity.
 * It locks the screen to portrait, sets its layout and wires a back button. That button and the
 * hardware back key both finish with the anim_no and slide_right pair.
 */
package com.daltatro.xiami.view.me;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.daltatro.xiami.R;

public class HowInviteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The layout must be set before initBackButton, because findViewById searches the current
        // content view.
        setContentView(R.layout.activity_how_invite);

        initBackButton();
    }

    /**
     * Kept protected, so a subclass can override how the back button is wired.
     */
    protected void initBackButton() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;

    }
}
