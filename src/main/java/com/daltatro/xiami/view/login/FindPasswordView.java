/*
 * Resets a forgotten password over SMS in two steps. getcode checks the number and asks LeanCloud
 * to text a reset code. reset then sends the typed code with the new password and closes the
 * screen on success. Both buttons reach these methods through onClick. A progress HUD covers each
 * request until its callback runs. The get-code button is disabled while a request is pending and,
 * after a successful send, for a 60-second countdown held in the timer field.
 */
package com.daltatro.xiami.view.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.LCException;
import cn.leancloud.LCUser;
import cn.leancloud.callback.RequestPasswordResetCallback;
import cn.leancloud.callback.UpdatePasswordCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;

import org.apache.commons.lang3.StringUtils;

/**
 * Password reset by phone: an SMS code is sent to the account's number, then code and new
 * password reset it.
 */
public class FindPasswordView extends AppCompatActivity implements View.OnClickListener {

    private EditText et_mobile;
    private EditText et_code;
    private EditText et_pass;
    private Button mGetCode;
    /**
     * Null until the first successful code request; onDestroy cancels it so no tick writes to the
     * button of a finished screen.
     */
    private CountDownTimer timer = null;

    /**
     * An invalid number returns before the button is touched. Otherwise the button is disabled
     * from the click until the callback. Each failure branch enables it again, while success
     * leaves it off until the countdown's onFinish.
     */
    protected void getcode() {
        final String phoneStr = et_mobile.getText().toString().trim();
        if (!Tools.getInstance().isMobileNum(phoneStr)) {
            Tools.getInstance().ShowToast(this, "非法电话号码，请检查");
            return;
        }
        mGetCode.setEnabled(false);
        Tools.getInstance().ShowHud(this);
        LCUser.requestPasswordResetBySmsCodeInBackground(phoneStr).subscribe(ObserverBuilder.buildSingleObserver(new RequestPasswordResetCallback() {
            @Override
            public void done(LCException e) {
                Tools.getInstance().HideHud();
                if (e == null) {
                    Tools.getInstance().ShowToast(FindPasswordView.this, "验证码发送成功!");
                    startTimer();
                } else if (e.getCode() == 601) {
                    Tools.getInstance().ShowToast(FindPasswordView.this, "每个号码最多一分钟一条，每天每个号码限制10条，请检查操作是否过于频繁。");
                    mGetCode.setEnabled(true);
                } else {
                    mGetCode.setEnabled(true);
                    Tools.getInstance().ShowError(FindPasswordView.this, e);
                }
            }
        }));
    }

    /**
     * Checks locally before any request: an empty code or a password that Tools.isPassword rejects
     * stops with a toast. Only code and password are sent; the phone number is not sent again.
     */
    protected void reset() {
        String code = et_code.getText().toString().trim();
        if (StringUtils.isEmpty(code)) {
            Tools.getInstance().ShowToast(this, "请填写验证码");
            return;
        }
        String pass = et_pass.getText().toString().trim();
        if (!Tools.getInstance().isPassword(pass)) {
            Tools.getInstance().ShowToast(this, "密码格式不正确哦！");
            return;
        }
        Tools.getInstance().ShowHud(this);
        LCUser.resetPasswordBySmsCodeInBackground(code, pass).subscribe(ObserverBuilder.buildSingleObserver(new UpdatePasswordCallback() {
            @Override
            public void done(LCException e) {
                Tools.getInstance().HideHud();
                if (e == null) {
                    Tools.getInstance().ShowToast(FindPasswordView.this, "密码已重置，请用新密码登录");
                    // On success the screen closes with the same slide-out animation as the up
                    // button.
                    finish();
                    overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                } else {
                    Tools.getInstance().ShowError(FindPasswordView.this, e);
                }
            }
        }));
    }

    /**
     * Counts 60 s down in 1 s ticks; integer division shows whole seconds, e.g. 42500 ms left
     * reads as 42.
     */
    private void startTimer() {
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mGetCode.setText("等待" + millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                mGetCode.setEnabled(true);
                mGetCode.setText("请求验证码");
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, registered in onCreate, and are told apart by view id.
        switch (v.getId()) {
            case R.id.get_code:
                getcode();
                break;
            case R.id.reset:
                reset();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        // The action bar can be absent, so it is only set up when present; its up arrow is handled
        // in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("找回密码");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        et_mobile = (EditText) findViewById(R.id.userName);
        et_code = (EditText) findViewById(R.id.code);
        et_pass = (EditText) findViewById(R.id.pass);
        mGetCode = (Button) findViewById(R.id.get_code);
        mGetCode.setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes with the slide-out animation; the result of super is returned in
        // every case, including this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return super.onOptionsItemSelected(item);
    }
}
