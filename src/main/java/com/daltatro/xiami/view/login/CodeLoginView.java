/*
 * Drives a phone-number login screen: the user passes an image captcha, requests an SMS code, then
 * logs in or signs up with that code. A get-code click verifies the captcha into captchaResult,
 * checks the phone format and privacy consent, and hands a user query to PhoneCheckCallback. That
 * chain of callbacks reads captchaResult and getCodeButton, sends the SMS, then calls back
 * refreshCaptcha and startCountdown, which records phoneNumber. Login uses that recorded
 * phoneNumber rather than the input field, and a first-time account is filled in, saved, given a
 * push token and a newbie gift, then checkInviteAndFinish credits a stored invite id before the
 * screen closes. A java.util.Timer drives a 60-second resend countdown that pauses with the
 * activity.
 */
package com.daltatro.xiami.view.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.callback.LogInCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.leancloud.sms.LCCaptcha;
import cn.leancloud.sms.LCCaptchaDigest;
import cn.leancloud.sms.LCCaptchaOption;
import cn.leancloud.sms.LCCaptchaValidateResult;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.mob.MobSDK;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCallback;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BadgeUtils;
import com.daltatro.xiami.utils.InitUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.PackageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.AgreementWebView;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.PrivacyDialog2;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Activity that is also the click listener for the two clear buttons, the get-code button and the
 * login button, all dispatched in onClick by view id.
 */
public class CodeLoginView extends MyBaseActivity implements View.OnClickListener {
    private Button userNameClearButton, codeClearButton, loginButton;
    private EditText userNameInput, codeInput, captchaInput;
    private CheckBox privacyCheck;
    private TextWatcher userNameWatcher, codeWatcher;
    private ImageView captchaImage;
    /**
     * Phone number the last SMS code was requested for; written by startCountdown and by the SMS
     * callbacks on a non-601 failure, read by onLoginClick and loginWithPhone. It stays empty
     * until then, which blocks login.
     */
    String phoneNumber = "";
    /**
     * Seconds left before another code may be requested; set to 60 on a successful send,
     * decremented once per tick, and kept across pause so onResume can carry the countdown on.
     */
    private int countdownSeconds = 0;
    /**
     * Package-private so the SMS callbacks can disable it while a request runs and re-enable it on
     * failure.
     */
    Button getCodeButton;
    /**
     * Background timer that calls tickCountdown every second; null whenever no countdown is
     * running.
     */
    private Timer countdownTimer = null;
    /**
     * Main-thread handler created in initViews; stopCountdown uses it to reset the button from the
     * timer thread.
     */
    private Handler handler = null;
    /**
     * Result of a successful image captcha check; the callbacks put its validate token into every
     * SMS request. Null means the next get-code click must verify the captcha first.
     */
    LCCaptchaValidateResult captchaResult = null;
    /**
     * Captcha challenge from the last refreshCaptcha; verifyCaptcha needs it and refuses to run
     * while it is null.
     */
    private LCCaptchaDigest captchaDigest  = null;

    protected void initData() {
        super.initData();
    }

    /**
     * Delegates all view wiring to initViews after the base setup.
     */
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initViews();
    }

    /**
     * Routes clicks by view id. The get-code button goes through the image captcha check first
     * unless a verified result is still held, for example after a verify succeeded but the phone
     * number was then rejected; refreshCaptcha clears that result after each SMS attempt.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_username_clear:
                userNameInput.setText("");
                break;
            case R.id.bt_code_clear:
                codeInput.setText("");
                break;
            case R.id.get_code:
                if(captchaResult == null){
                    verifyCaptcha();
                } else {
                    requestSmsCode();
                }
                break;
            case R.id.login:
                onLoginClick();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the countdown timer so its thread stops ticking, then branches on whether a logged-in
     * user exists, calling LoginUtils.clear when none does and LoginUtils.isLogin otherwise.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }

        LCUser currentUser = LCUser.getCurrentUser();

        if (currentUser == null){
            LoginUtils.clear();
        } else {
            LoginUtils.isLogin();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item closes the screen the same way the back button does: timer
        // cancelled, then a slide-right exit animation.
        if (item.getItemId() == android.R.id.home) {
            cancelCountdownTimer();
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Stops ticking while the screen is hidden but leaves countdownSeconds as it is, so the
     * remaining time is frozen rather than lost.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the ticker only when a countdown was interrupted; e.g. paused at 42 seconds, it
        // resumes from 42 with the first tick one second after resuming.
        if(countdownSeconds > 0){
            countdownTimer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    tickCountdown();
                }
            };
            countdownTimer.schedule(timerTask, 1000, 1000);
        }
    }

    /**
     * Called by the SMS callbacks after a code was sent: records the phone the code belongs to,
     * disables the button and starts a 60-second countdown ticking every 1000 ms, the first tick
     * one second after scheduling.
     */
    final void startCountdown(String phone) {
        Tools.getInstance().ShowToast(this, "验证码发送成功!");
        getCodeButton.setEnabled(false);
        phoneNumber = phone;
        countdownSeconds = 60;
        countdownTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                tickCountdown();
            }
        };
        countdownTimer.schedule(timerTask, 1000, 1000);
    }

    /**
     * Loads a new 85 by 30 image captcha into captchaImage. Both captcha fields are cleared first,
     * so the old verified token can't be reused and a get-code click made before the new digest
     * arrives only shows a toast; if the request fails the digest stays null and verifyCaptcha
     * asks the user to reopen the screen.
     */
    final void refreshCaptcha() {
        captchaResult = null;
        captchaDigest = null;

        LCCaptchaOption option = new LCCaptchaOption();
        option.setWidth(85);
        option.setHeight(30);
        LCCaptcha.requestCaptchaInBackground(option).subscribe(new Observer<LCCaptchaDigest>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(LCCaptchaDigest lcCaptchaDigest) {
                captchaDigest = lcCaptchaDigest;
                GlideApp.with(CodeLoginView.this).load(lcCaptchaDigest.getCaptchaUrl()).into(captchaImage);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Signs up or logs in with the recorded phoneNumber and the typed code. A missing user without
     * an error is logged to an err_msg object and reported; an account with agent_lv 0 is filled
     * in and saved before the newbie gift and invite steps; any other account just closes the
     * screen after notifying listeners.
     */
    void loginWithPhone(String code) {
        Tools.getInstance().ShowHud(CodeLoginView.this);


        LCUser.signUpOrLoginByMobilePhoneInBackground(this.phoneNumber, code).subscribe(ObserverBuilder.buildSingleObserver(new LogInCallback<LCUser>() {
            @Override
            public void done(LCUser user, LCException e) {

                if (e == null){

                    if (user == null){
                        // Records the case in the err_msg class; the result of this save is not
                        // checked.
                        LCObject err_msg = new LCObject("err_msg");
                        err_msg.put("code",23223);
                        err_msg.put("desc","没有 user");
                        err_msg.put("msg","没有 user");
                        err_msg.put("sys","Android");
                        err_msg.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                            @Override
                            public void done(LCException e) {
                            }
                        }));

                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(CodeLoginView.this,"网络错误，请重试 或 联系客服");

                        return;
                    }

                    // agent_lv 0 means the account was just created by this login
                    if (user.getInt("agent_lv") == 0){
                        // The device id is stored only when longer than 5 characters, so a null or
                        // short id leaves deviceid unset; PhoneCheckCallback later matches users
                        // by this deviceid.
                        String utdid = InitUtil.getUTDID(CodeLoginView.this);

                        if (utdid != null && utdid.length() > 5){
                            user.put("deviceid", utdid);
                        }

                        user.put("agent_lv", 1);
                        user.put("is_app", 1);
                        // Phone-based accounts get a wx_union_id of "phone_" followed by the
                        // number; checkInviteAndFinish copies it into the invite record and the
                        // invite server call.
                        user.put("wx_union_id", "phone_" + phoneNumber);

                        String sysName = DeviceUtils.getManufacturer();

                        String sysVersion = DeviceUtils.getModel();

                        String sysAr = DeviceUtils.getSDKVersionName();

                        int ai = DeviceUtils.getSDKVersionCode();

                        // Builds a device description from manufacturer, model, SDK name and SDK
                        // code; with "M", "X1", "13" and 33 it gives Android:M:X1:android_13:33.
                        String sysString = String.format(Locale.CHINESE, "Android:%s:%s:android_%s:%d", sysName, sysVersion, sysAr, ai);

                        user.put("sys",sysString);
                        user.put("channel",Tools.getAppMetaData(CodeLoginView.this,"leancloud"));
                        user.put("version", PackageUtil.getPackageInfo(CodeLoginView.this).versionName);

                        String userName = Tools.getInstance().createNewUserName();

                        user.put("nickname", userName);
                        user.put("image","https://static.example/logo204.png");

                        // Makes the save return the stored fields so the local user object
                        // reflects the server after saving.
                        user.setFetchWhenSave(true);

                        // The callback does not check the save error and always continues: it sets
                        // the badge count to 1, writes the device and account fields again and
                        // saves them, registers the push token, then calls create_newbie_gift.
                        user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                    @Override
                                    public void done(LCException e) {
                                        BadgeUtils.setCount(1,CodeLoginView.this);

                                        String sysName = DeviceUtils.getManufacturer();

                                        String sysVersion = DeviceUtils.getModel();

                                        String sysAr = DeviceUtils.getSDKVersionName();
                                        int ai = DeviceUtils.getSDKVersionCode();
                                        String sysString = String.format(Locale.CHINESE, "Android:%s:%s:android_%s:%d", sysName, sysVersion, sysAr, ai);

                                        String utdid = InitUtil.getUTDID(CodeLoginView.this);

                                        if (utdid != null && utdid.length() > 5){
                                            user.put("deviceid", utdid);
                                        }
                                        user.put("sys", sysString);
                                        user.put("channel",Tools.getAppMetaData(CodeLoginView.this,"leancloud"));
                                        user.put("version", PackageUtil.getPackageInfo(CodeLoginView.this).versionName);

                                        user.put("agent_lv", 1);
                                        user.put("is_app", 1);
                                        user.put("wx_union_id", "phone_" + phoneNumber);
                                        user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                            @Override
                                            public void done(LCException e) {
                                            }
                                        }));

                                        // Stores the push registration id with a "mob:" prefix as
                                        // gt_token on the current user, saving only when it
                                        // differs from the stored value.
                                        MobPush.getRegistrationId(new MobPushCallback<String>() {
                                            @Override
                                            public void onCallback(String data) {

                                                LCObject currUser = LCUser.getCurrentUser();
                                                if (currUser != null) {
                                                    String oldToken = currUser.getString("gt_token");
                                                    String newToken = "mob:" + data;
                                                    if (oldToken == null || !oldToken.equals(newToken)) {
                                                        currUser.put("gt_token", newToken);
                                                        currUser.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                            @Override
                                                            public void done(LCException e) {

                                                            }
                                                        }));
                                                    }
                                                }

                                            }
                                        });




                                        HashMap<String, Object> dictionary = new HashMap<String, Object>();
                                        // Runs the server function with an empty parameter map;
                                        // whatever it returns or fails with, the callback marks
                                        // the gift as opened in the xmzk store, posts an
                                        // EventBusMessage of type 2 and goes on to the invite
                                        // step, which hides the HUD and closes the screen.
                                        LCCloud.<String>callFunctionInBackground("create_newbie_gift", dictionary).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String object, LCException cloudFeedBackError) {
                                                MMKV.mmkvWithID("xmzk").edit().putBoolean("has_open_newbie_gift", true);
                                                EventBusMessage messageBean = new  EventBusMessage(2,"");
                                                EventBus.getDefault().post(messageBean);

                                                checkInviteAndFinish();
                                            }
                                        }));
                                    }
                                }
                        ));

                    } else {
                        // Existing account: no profile setup, just stop the countdown, call
                        // refreshMeView, post the same type-2 event as a new signup and close.
                        Tools.getInstance().HideHud();
                        cancelCountdownTimer();
                        Tools.getInstance().refreshMeView();
                        EventBusMessage messageBean = new  EventBusMessage(2,"");
                        EventBus.getDefault().post(messageBean);
                        finish();
                    }

                } else {
                    // A login error keeps the screen open so the user can retry with another code.
                    Tools.getInstance().ShowError(CodeLoginView.this,e);
                }

            }
        }));


    }


    /**
     * Credits an invite for a newly created account when the xmzk store holds an invite id, then
     * closes the screen. Every path, including each invite result code, hides the HUD, cancels the
     * timer, calls refreshMeView and finishes; an id that is not 4 to 9 characters long, equals
     * the user's own invite_id, is not numeric or matches no user is skipped without a message.
     */
    void checkInviteAndFinish() {
        LCUser currentUser = LCUser.getCurrentUser();
        String inviteId = MMKV.mmkvWithID("xmzk").getString("xmzk_invite_id", "");
        if (inviteId == null) {
            Tools.getInstance().HideHud();
            cancelCountdownTimer();
            Tools.getInstance().refreshMeView();
            finish();
            return;
        }

        // Accepts ids of 4 to 9 characters: "12345" passes, while "123" or "1234567890" closes the
        // screen without crediting anyone.
        if (inviteId.length() > 3 && inviteId.length() < 10) {
            // a user cannot be invited by their own invite id
            final String friend_id = String.valueOf(currentUser.getInt("invite_id"));
            if (!inviteId.equals(friend_id)) {
                if (Tools.getInstance().isNumber(inviteId)) {
                    // Finds the inviting user by the numeric invite_id; when no user comes back
                    // the plain close branch runs.
                    LCQuery<LCUser> query = new LCQuery<>("_User");
                    query.whereEqualTo("invite_id",Integer.valueOf(inviteId));
                    query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCUser>() {
                        @Override
                        public void done(LCUser object, LCException e) {
                            if (object != null){

                                LCObject inviteRecord = new LCObject("wx_invite_user");
                                inviteRecord.put("wx_union_id",currentUser.getString("wx_union_id"));
                                inviteRecord.put("invite_user_id",object.getObjectId());
                                inviteRecord.put("name",currentUser.getString("nickname"));
                                inviteRecord.put("image",currentUser.getString("image"));
                                inviteRecord.put("user_id",currentUser.getObjectId());

                                // The invite record's save result is not checked;
                                // invite_friend_suc_new runs either way with the new user's union
                                // id and object id and the inviter's object id.
                                inviteRecord.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                    @Override
                                    public void done(LCException e) {
                                        Map<String, Object> dictionary = new HashMap<String, Object>();
                                        dictionary.put("unionid",currentUser.getString("wx_union_id"));
                                        dictionary.put("user_id",currentUser.getObjectId());
                                        dictionary.put("friend_id",object.getObjectId());

                                        LCCloud.<Number>callFunctionInBackground("invite_friend_suc_new",dictionary).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {
                                            @Override
                                            public void done(Number object, LCException cloudFeedBackError) {

                                                Tools.getInstance().HideHud();
                                                // Result codes: -3, -2 and -1 each show their own
                                                // toast, 1 refetches the current user in the
                                                // background without waiting for it, and any other
                                                // value shows an unknown-error toast; every one of
                                                // them then closes the screen.
                                                if (cloudFeedBackError == null) {
                                                    Number feedback = object;
                                                    int resultCode = feedback.intValue();
                                                    if (resultCode == -3){
                                                        Tools.getInstance().ShowToast(CodeLoginView.this,"不能被邀请的好友的邀请");
                                                        cancelCountdownTimer();
                                                        Tools.getInstance().refreshMeView();
                                                        finish();
                                                    } else if (resultCode == -2) {
                                                        Tools.getInstance().ShowToast(CodeLoginView.this,"已经是被邀请的");
                                                        cancelCountdownTimer();
                                                        Tools.getInstance().refreshMeView();
                                                        finish();
                                                    } else if (resultCode == -1) {
                                                        Tools.getInstance().ShowToast(CodeLoginView.this,"网络错误");
                                                        cancelCountdownTimer();
                                                        Tools.getInstance().refreshMeView();
                                                        finish();
                                                    } else if (resultCode == 1) {
                                                        currentUser.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                                            @Override
                                                            public void done(LCObject object, LCException e) {
                                                            }
                                                        }));

                                                        cancelCountdownTimer();
                                                        Tools.getInstance().refreshMeView();
                                                        finish();
                                                    } else {
                                                        Tools.getInstance().ShowToast(CodeLoginView.this,"未知错误");
                                                        cancelCountdownTimer();
                                                        Tools.getInstance().refreshMeView();
                                                        finish();
                                                    }
                                                } else {

                                                    Tools.getInstance().ShowError(CodeLoginView.this,cloudFeedBackError);
                                                    cancelCountdownTimer();
                                                    Tools.getInstance().refreshMeView();
                                                    finish();
                                                }
                                            }
                                        }));
                                    }
                                }));

                            } else {
                                Tools.getInstance().HideHud();
                                cancelCountdownTimer();
                                Tools.getInstance().refreshMeView();
                                finish();
                            }
                        }
                    }));
                } else {
                    Tools.getInstance().HideHud();
                    cancelCountdownTimer();
                    Tools.getInstance().refreshMeView();
                    finish();
                }
            } else {
                Tools.getInstance().HideHud();
                cancelCountdownTimer();
                Tools.getInstance().refreshMeView();
                finish();
            }
        } else {
            Tools.getInstance().HideHud();
            cancelCountdownTimer();
            Tools.getInstance().refreshMeView();
            finish();
        }
    }

    /**
     * Wires the toolbar, status bar, agreement links, inputs and buttons, then loads the first
     * image captcha.
     */
    protected void initViews() {
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));

        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        // Must exist before any countdown ends, since stopCountdown posts its button reset through
        // it.
        handler = new Handler(Looper.getMainLooper());

        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancelCountdownTimer();
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        privacyCheck = findViewById(R.id.privacy_check);

        TextView agreeBtn = findViewById(R.id.agree_btn);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CodeLoginView.this, AgreementWebView.class);

                intent.putExtra("type","yinsi.html");
                CodeLoginView.this.startActivity(intent);
            }
        });

        TextView agreeBtn2 = findViewById(R.id.agree_btn2);
        agreeBtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CodeLoginView.this, AgreementWebView.class);

                intent.putExtra("type","user_agreement.html");
                CodeLoginView.this.startActivity(intent);
            }
        });

        userNameInput = findViewById(R.id.userName);
        userNameInput.setInputType(InputType.TYPE_CLASS_PHONE);

        // A phone passed in the launch intent that is longer than 3 characters is prefilled and
        // locked, so a code can only be requested for that number.
        final String phone = getIntent().getStringExtra("phone");
        if (phone != null && phone.length() > 3){
            userNameInput.setText(phone);
            userNameInput.setEnabled(false);
        }

        codeInput = findViewById(R.id.code);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        captchaInput = findViewById(R.id.captcha);

        userNameClearButton = findViewById(R.id.bt_username_clear);
        codeClearButton = findViewById(R.id.bt_code_clear);
        userNameClearButton.setOnClickListener(this);
        codeClearButton.setOnClickListener(this);
        // Fills the two watcher fields that the next two lines attach.
        initTextWatchers();
        userNameInput.addTextChangedListener(userNameWatcher);
        codeInput.addTextChangedListener(codeWatcher);

        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        getCodeButton = findViewById(R.id.get_code);
        getCodeButton.setOnClickListener(this);

        captchaImage = findViewById(R.id.captcha_image);
        // Tapping the image requests a fresh captcha and drops any verified result.
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshCaptcha();
            }
        });

        // First captcha load; until it finishes captchaDigest is null and get-code clicks only
        // show a toast.
        refreshCaptcha();
    }

    protected int getLayoutId() {
        return R.layout.activity_code_login;
    }


    /**
     * Checks the typed captcha text against the current digest. On success the result is kept in
     * captchaResult and the SMS request starts straight away; on failure captchaResult stays null,
     * so the next click verifies again.
     */
    protected void verifyCaptcha() {
        if (captchaDigest == null){
            Tools.getInstance().ShowToast(CodeLoginView.this, "图形验证码获取错误，请退出重进");
            return;
        }

        String captchaStr = captchaInput.getText().toString();
        if (captchaStr.isEmpty()){
            Tools.getInstance().ShowToast(CodeLoginView.this, "请先输入图形验证码");
            return;
        }

        LCCaptcha.verifyCaptchaCodeInBackground(captchaStr, captchaDigest).subscribe(new Observer<LCCaptchaValidateResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(LCCaptchaValidateResult lcCaptchaValidateResult) {
                captchaResult = lcCaptchaValidateResult;
                requestSmsCode();
            }

            @Override
            public void onError(Throwable e) {
                Tools.getInstance().ShowToast(CodeLoginView.this, "图形验证码错误，请输入正确的图形验证码");
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Validates the trimmed phone input with RegexUtils.isMobileExact, passing the list ["195"] as
     * its extra number segments, then either asks for privacy consent or goes straight to the
     * account check. A rejected number leaves captchaResult set, so the next click skips the
     * captcha check.
     */
    protected void requestSmsCode(){
        String username = userNameInput.getText().toString().trim();
        if (!RegexUtils.isMobileExact(username, Collections.singletonList("195"))) {
            Tools.getInstance().ShowToast(CodeLoginView.this, "不是正确的手机号码，请检查");
            return;
        }


        if (!privacyCheck.isChecked()){
            showPrivacyDialog(username);
        } else {
            checkPhoneRegistered(username);
        }
    }
    /**
     * Shows a consent dialog that back presses can't dismiss. Agreeing records the grant with
     * MobSDK, ticks the checkbox so later requests skip the dialog, and continues the account
     * check for the same username; declining only dismisses it.
     */
    @SuppressLint("ResourceAsColor")
    private void showPrivacyDialog(String username){
        SpannableStringBuilder spann = new SpannableStringBuilder("请阅读并同意《服务协议》和《隐私政策》。");
        // Span ranges are character offsets in the message: 6 to 12 covers the first bracketed
        // title, 《 at 6 through 》 at 11, and 13 to 19 the second, 13 through 18; each range gets a
        // color and a clickable span.
        spann.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")),6,12, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spann.setSpan(new UserAgreementSpan(),6,12, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        spann.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")),13,19, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spann.setSpan(new PrivacyPolicySpan(),13,19, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableStringBuilder spann2 = new SpannableStringBuilder("不同意");
        spann2.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")),0,3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        PrivacyDialog2 privacyDialog = new PrivacyDialog2(this,"用户协议和隐私条款提示",spann, "同意",spann2);
        privacyDialog.show();
        privacyDialog.setCancelable(false);
        privacyDialog.setClickListener(new PrivacyDialog2.ClickInterface() {
            @Override
            public void doCancel() {
                privacyDialog.dismiss();
            }

            @Override
            public void doCofirm() {
                MobSDK.submitPolicyGrantResult(true);
                privacyCheck.setChecked(true);

                privacyDialog.dismiss();
                checkPhoneRegistered(username);
            }

        });
    }


    /**
     * Shows the HUD and looks up a user whose mobilePhoneNumber equals the phone;
     * PhoneCheckCallback hides the HUD and decides whether and how an SMS code is sent.
     */
    void checkPhoneRegistered(String phone) {
        Tools.getInstance().ShowHud(CodeLoginView.this);

        LCQuery<LCUser> query = new LCQuery<>("_User");
        query.whereEqualTo("mobilePhoneNumber", phone);
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new PhoneCheckCallback(this, phone)));
    }



    /**
     * Runs on the Timer's thread, not the UI thread, so the text update and the button reset are
     * posted to the main thread. E.g. counting from 60, the 60th tick shows 0 seconds and then
     * stops the timer; the reset is queued after the text update, so the button ends up showing
     * its request label.
     */
    private void tickCountdown() {
        countdownSeconds--;
        updateCountdownText();
        if (countdownSeconds <= 0) {
            stopCountdown();
        }
    }

    /**
     * The posted runnable reads countdownSeconds when it runs, not when it was posted.
     */
    private void updateCountdownText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCodeButton.setText("等待" + countdownSeconds + "秒");
            }
        });
    }

    /**
     * Cancels and drops the timer; calling cancel from inside the timer's own task is allowed and
     * prevents further runs.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                getCodeButton.setEnabled(true);
                getCodeButton.setText("请求验证码");
            }
        });
    }

    /**
     * Stops the timer without resetting countdownSeconds or the button; each call in this class
     * comes just before the screen closes.
     */
    private void cancelCountdownTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
    }

    /**
     * Each watcher shows its clear button only while its field has text.
     */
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
                if (!s.toString().isEmpty()) {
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
                if (!s.toString().isEmpty()) {
                    codeClearButton.setVisibility(View.VISIBLE);
                } else {
                    codeClearButton.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    /**
     * Checks that the typed code is non-empty and numeric, then that a code was requested, since
     * only the SMS flow sets phoneNumber. The number checked and sent is phoneNumber, not the
     * current text of the phone field.
     */
    protected void onLoginClick() {
        String code = codeInput.getText().toString().trim();
        if (StringUtils.isEmpty(code)) {
            Tools.getInstance().ShowToast(CodeLoginView.this,"请填写验证码");
            return;
        }

        // StringUtils.isNumeric accepts only digits, so "12a4" or "12 4" is rejected.
        if(!StringUtils.isNumeric(code)){
            Tools.getInstance().ShowToast(CodeLoginView.this,"验证码错误");
            return;
        }

        if(phoneNumber == null || phoneNumber.isEmpty()){
            Tools.getInstance().ShowToast(CodeLoginView.this,"请点击【获取验证码】");
            return;
        }

        // Re-checks the recorded number with the same rule requestSmsCode uses.
        if (!RegexUtils.isMobileExact(phoneNumber, Collections.singletonList("195"))) {
            Tools.getInstance().ShowToast(CodeLoginView.this,"手机号码不正确哦！");
            return;
        }

        loginWithPhone(code);
    }

    /**
     * Clickable span in the consent dialog that opens the user agreement page in AgreementWebView;
     * updateDrawState drops the underline and uses the link color.
     */
    private class UserAgreementSpan extends ClickableSpan {
        @Override
        public void onClick(@NonNull View view) {
            Intent intent = new Intent(CodeLoginView.this, AgreementWebView.class);

            intent.putExtra("type","user_agreement.html");
            CodeLoginView.this.startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#62839A"));
        }
    }

    /**
     * Same as UserAgreementSpan, but it opens the same privacy page as the agree_btn link.
     */
    private class PrivacyPolicySpan extends ClickableSpan {
        @Override
        public void onClick(@NonNull View view) {
            Intent intent = new Intent(CodeLoginView.this, AgreementWebView.class);

            intent.putExtra("type","yinsi.html");
            CodeLoginView.this.startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#62839A"));
        }
    }
}
