/*
 * Binds a verified mobile number to the logged-in user using an image captcha and an SMS code.
 * requestCaptcha shows a captcha image. The get-code button verifies the typed captcha once, then
 * checkPhoneAndRequestCode looks the number up in _User and passes the result to
 * PhoneLookupCallback. That callback either finishes the bind for the user's own number or
 * requests an SMS code, whose reply SendCodeCallback handles by refreshing the captcha and
 * starting a 60-second countdown. submitLogin checks the typed code against phoneNumber and saves
 * the number on the user. The timer, seconds and bBind are shared state that the pause, resume and
 * destroy callbacks also read.
 */
package com.daltatro.xiami.view.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.MobilePhoneVerifyCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.leancloud.sms.LCCaptcha;
import cn.leancloud.sms.LCCaptchaDigest;
import cn.leancloud.sms.LCCaptchaOption;
import cn.leancloud.sms.LCCaptchaValidateResult;
import cn.leancloud.sms.LCSMS;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindPhoneUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MyBaseActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class CodeLoginView2 extends MyBaseActivity implements View.OnClickListener {
    private EditText userNameInput;

    private EditText captchaInput;

    private EditText codeInput;

    private Button loginButton;

    private Button userNameClearButton;

    private Button codeClearButton;

    Button getCodeButton;

    private TextWatcher userNameWatcher;

    private TextWatcher codeWatcher;

    private ImageView captchaImage;


    /**
     * The number the SMS code was requested for. Login uses it, not the current text of the phone
     * field, so editing the field afterwards does not change the target. It is package-private so
     * SendCodeCallback can set it.
     */
    String phoneNumber="";

    /**
     * Seconds left on the get-code countdown; 0 means none is running. It is kept across onPause
     * so onResume can restart the timer from it.
     */
    private int seconds = 0;

    /**
     * Timer whose thread calls onCountdownTick once a second. It is null when no countdown runs.
     */
    private Timer timer = null;

    /**
     * Main-looper handler created in initViews. resetGetCodeButton posts through it.
     */
    private Handler handler = null;



    /**
     * Result of verifying the current captcha image. While it is null, the get-code button must
     * verify the captcha first. requestCaptcha resets it, so every new image needs a new answer.
     */
    LCCaptchaValidateResult captchaValidateResult = null;
    /**
     * Set once the phone number is stored on the user. onDestroy uses it to choose which
     * BindPhoneUtils call to make.
     */
    boolean bBind = false;

    /**
     * Digest of the shown captcha. verifyCaptcha stops with a toast while it is null, which stays
     * so after a failed request because onError does nothing.
     */
    private LCCaptchaDigest captchaDigest = null;



    /**
     * Clears both captcha fields before asking for a new one, so an old verification is never
     * reused. The returned image URL is loaded into captchaImage through Glide, at 85 by 30.
     */
    final void requestCaptcha() {
        captchaValidateResult = null;
        captchaDigest = null;
        LCCaptchaOption option = new LCCaptchaOption();
        option.setWidth(85);
        option.setHeight(30);
        LCCaptcha.requestCaptchaInBackground(option)
                .subscribe(new Observer<LCCaptchaDigest>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                    @Override
                    public void onNext(LCCaptchaDigest digest) {
                        captchaDigest = digest;

                        GlideApp.with(CodeLoginView2.this).load(captchaDigest.getCaptchaUrl()).into(captchaImage);
                    }
                    @Override
                    public void onError(Throwable throwable) {
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Runs on the Timer thread once a second: it decrements, shows the new count, and at zero
     * resets the button. Starting from 60, the sixtieth tick shows 0 and then re-enables the
     * button.
     */
    private void onCountdownTick() {
        seconds--;
        refreshCountdownText();
        if (seconds <= 0) {
            resetGetCodeButton();
        }
    }

    /**
     * Ticks run off the main thread, so the text change is posted to the UI thread.
     */
    private void refreshCountdownText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCodeButton.setText("等待" + seconds + "秒");
            }
        });
    }

    /**
     * Called from inside the timer's own task when the count reaches zero. The UI reset is queued
     * on the main looper after the last count text, so the button ends showing the request label.
     */
    private void resetGetCodeButton() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                getCodeButton.setEnabled(true);
                getCodeButton.setText("请求验证码");
            }
        });
    }

    final void cancelTimer(){
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void initTextWatchers() {
        userNameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (!text.isEmpty()) {
                    userNameClearButton.setVisibility(View.VISIBLE);
                } else {
                    userNameClearButton.setVisibility(View.INVISIBLE);
                }
            }
        };
        codeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (!text.isEmpty()) {
                    codeClearButton.setVisibility(View.VISIBLE);
                } else {
                    codeClearButton.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    /**
     * Called only after an SMS request succeeds. It disables the button, records the number, and
     * schedules a tick every 1000 ms after a first 1000 ms delay, so the button returns after
     * about 60 seconds.
     */
    final void startCountdown(String number) {
        Tools .getInstance().ShowToast(this, "验证码发送成功!");

        getCodeButton.setEnabled(false);
        this.phoneNumber = number;
        seconds = 60;
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onCountdownTick();
            }
        };
        timer.schedule(task, 1000, 1000);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_code_login2;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initViews();
    }

    @Override
    protected void initData() {
        super.initData();
    }

    protected void initViews() {

        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup)findViewById(R.id.toolbar));
        View statusBar = BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
        statusBar.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));



        // Must exist before any countdown can end, since resetGetCodeButton posts through it.
        this.handler = new Handler(Looper.getMainLooper());

        ((ImageButton)findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelTimer();
                CodeLoginView2.this.finish();
                CodeLoginView2.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        userNameInput = findViewById(R.id.userName);
        userNameInput.setInputType(InputType.TYPE_CLASS_PHONE);
        codeInput = findViewById(R.id.code);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        captchaInput = findViewById(R.id.captcha);
        userNameClearButton = (Button) findViewById(R.id.bt_username_clear);
        codeClearButton = (Button) findViewById(R.id.bt_code_clear);
        userNameClearButton.setOnClickListener(this);
        codeClearButton.setOnClickListener(this);
        initTextWatchers();
        userNameInput.addTextChangedListener(userNameWatcher);
        codeInput.addTextChangedListener(codeWatcher);
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        getCodeButton = (Button) findViewById(R.id.get_code);
        getCodeButton.setOnClickListener(this);
        captchaImage = (ImageView) findViewById(R.id.captcha_image);
        captchaImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CodeLoginView2.this.requestCaptcha();
            }
        });
        // Loads the first captcha right away. Tapping the image fetches a new one.
        requestCaptcha();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                submitLogin();
                break;
            case R.id.get_code:
                // The first press verifies the captcha, and verifyCaptcha then runs the phone
                // check itself. Later presses, while the result is still set, go straight to the
                // phone check.
                if (captchaValidateResult == null) {
                    verifyCaptcha();
                } else {
                    checkPhoneAndRequestCode();
                }
                break;
            case R.id.bt_username_clear:
                userNameInput.setText("");
                break;
            case R.id.bt_code_clear:
                codeInput.setText("");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // On destroy, a completed bind calls BindPhoneUtils.isBind; any other exit calls
        // BindPhoneUtils.clear.
        if(bBind ){
            BindPhoneUtils.isBind();
        }else
            BindPhoneUtils.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            cancelTimer();
            finish();
            this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        // The home item still returns the superclass result after finishing.
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Only the timer stops; seconds is kept. The countdown therefore pauses while the activity
        // is hidden and resumes from the same value.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts ticking from the remaining seconds if a countdown was paused.
        if (seconds > 0) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    onCountdownTick();
                }
            };
            timer.schedule(task, 1000, 1000);
        }
    }

    /**
     * Checks the code against phoneNumber. On success it writes the number as the user's
     * mobilePhoneNumber and saves. Only after the save succeeds does it set bBind, stop the timer
     * and close the screen.
     */
    void verifySmsCode(final String code) {
        Tools.getInstance().ShowHud(this);
        LCSMS.verifySMSCodeInBackground(code, phoneNumber)
                .subscribe(ObserverBuilder.buildSingleObserver(new MobilePhoneVerifyCallback() {
                    @Override
                    public void done( LCException e) {
                        if (e == null) {
                            Tools.getInstance().HideHud();

                            LCObject currentUser = LCUser.getCurrentUser();
                            currentUser.put("mobilePhoneNumber", phoneNumber);
                            currentUser.setFetchWhenSave(true);
                            currentUser.saveInBackground().
                                    subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                        @Override
                                        public void done(LCException e) {
                                            if (e != null) {
                                                Tools.getInstance().ShowError(CodeLoginView2.this, e);
                                                return;
                                            }
                                            bBind = true;
                                            cancelTimer();
                                            CodeLoginView2.this.finish();
                                        }
                                    }));

                        } else {
                            Tools.getInstance().ShowError(CodeLoginView2.this, e);
                        }
                    }
                }));
    }


    /**
     * Needs a loaded digest and non-empty input. On success the result is stored and the phone
     * check continues. On error a toast asks for the right captcha and captchaValidateResult stays
     * null.
     */
    protected void verifyCaptcha() {
        if (captchaDigest == null) {
            Tools.getInstance().ShowToast(this, "图形验证码获取错误，请退出重进");
            return;
        }
        final String captcha = captchaInput.getText().toString();
        if (captcha.isEmpty()) {
            Tools.getInstance().ShowToast(this, "请先输入图形验证码");
            return;
        }
        LCCaptcha.verifyCaptchaCodeInBackground(captcha, captchaDigest).subscribe(new Observer<LCCaptchaValidateResult>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(LCCaptchaValidateResult captchaValidateResult) {
                CodeLoginView2.this.captchaValidateResult = captchaValidateResult;
                CodeLoginView2.this.checkPhoneAndRequestCode();
            }

            @Override
            public void onError(Throwable throwable) {
                Tools.getInstance().ShowToast(CodeLoginView2.this, "图形验证码错误，请输入正确的图形验证码");
            }

            @Override
            public void onComplete() {
            }

        });
    }

    protected void checkPhoneAndRequestCode() {
        // The trimmed field must be an exact mobile number under the same "195" whitelist that
        // submitLogin uses.
        final String phone = userNameInput.getText().toString().trim();

        List<String> whiteList = Arrays.asList(new String[] { "195" });
        if (RegexUtils.isMobileExact(phone, whiteList) == false) {
            Tools.getInstance().ShowToast(this, "不正确的电话号码，请检查");
            return;
        }

        Tools.getInstance().ShowHud(this);
        // Looks for any user already holding this number. PhoneLookupCallback then decides between
        // finishing the bind and sending a code.
        LCQuery<LCUser> query = new LCQuery<>("_User");
        query.whereEqualTo("mobilePhoneNumber", phone);
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new PhoneLookupCallback(this, phone)));
    }

    /**
     * phoneNumber is set only once an SMS request has returned, so pressing login before that
     * shows the wrong-number toast. The code must be non-empty and all digits.
     */
    protected void submitLogin() {
        List<String> whiteList = Arrays.asList(new String[] { "195" });
        if (RegexUtils.isMobileExact(phoneNumber, whiteList)) {
            String code = codeInput.getText().toString().trim();
            if (StringUtils.isEmpty(code))
            {
                Tools.getInstance().ShowToast(this, "请填写验证码");
                return;
            } else {
                if (!StringUtils.isNumeric(code)) {
                    Tools.getInstance().ShowToast(this, "验证码错误");
                    return;
                } else {
                    verifySmsCode(code);
                    return;
                }
            }
        } else
            Tools.getInstance().ShowToast(this, "手机号码不正确哦！");
    }

}
