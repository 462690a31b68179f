/*
 * Runs sign-up by phone: the user requests an SMS code, enters it with a password and an optional
 * invite code, and an AVUser is created once the code verifies. getcode sends the code, and on
 * success sendCodeSucceedWithPhone fixes mobilePhone and starts a 60-second countdown on the
 * get-code button, driven by timerHit, updateButton and cancelTimer. onPause and onResume stop and
 * restart the Timer while timeCount is kept. The invite watcher looks each edit up in the
 * invite_code table and keeps the inviter in friend, which register stores on the new user.
 * register needs a successful getcode first, because it uses mobilePhone rather than the phone
 * field.
 */
package com.daltatro.xiami.view.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SignUpCallback;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the clear, get-code and register clicks for the buttons wired in setupUI.
 */
public class RegisterView extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "RegisterView";

    private EditText et_code;
    private EditText et_pass;
    private TextWatcher password_watcher;
    private Button bt_pwd_clear;
    private EditText et_mobile;
    private Button mRegister;
    private Button mGetCode;
    private TextWatcher username_watcher;
    private TextWatcher code_watcher;
    private Button bt_code_clear;
    private Button bt_mobile_clear;
    private Button bt_invite_clear;
    private TextWatcher invite_watcher;
    private EditText et_invite;

    /**
     * Number the last code was sent to; only sendCodeSucceedWithPhone sets it, and register
     * verifies and signs up with it, so later edits to the phone field have no effect until a new
     * code is sent.
     */
    private String mobilePhone = "";
    /**
     * Result code passed to setResult after a successful sign-up.
     */
    private static final int REGISTER = 200;

    /**
     * Checks mobilePhone, the trimmed password and a non-empty code in that order, stopping with a
     * toast at the first failure, then verifies the SMS code in the background under the hud. The
     * user is built and signed up only after verification succeeds; failures show the error by its
     * code.
     */
    protected void register() {
        if (!Tools.getInstance().isMobileNum(this.mobilePhone)) {
            Tools.getInstance().ShowToast(this, "手机号码不正确哦！");
            return;
        }
        final String pass = et_pass.getText().toString().trim();
        if (!Tools.getInstance().isPassword(pass)) {
            Tools.getInstance().ShowToast(this, "密码格式不正确哦！");
            return;
        }
        String number = et_code.getText().toString().trim();
        if (StringUtils.isEmpty(number)) {
            Tools.getInstance().ShowToast(this, "请填写验证码");
            return;
        }
        Tools.getInstance().ShowHud(this);
        AVOSCloud.verifySMSCodeInBackground(et_code.getText().toString()
                .trim(), this.mobilePhone, new AVMobilePhoneVerifyCallback() {

            @Override
            public void done(AVException error) {
                if (error == null) {
                    // A verified code ends the countdown and re-enables the get-code button.
                    cancelTimer();
                    AVUser user = new AVUser();// 新建 AVUser 对象实例
                    user.setUsername(mobilePhone);// 设置用户名
                    user.setPassword(pass);// 设置登录密码
                    user.setMobilePhoneNumber(mobilePhone);// 设置手机号码
                    // The nickname is generated by Tools from the fixed base xmzk.
                    user.put("nickname", Tools.getInstance().createNewUserName("xmzk"));
                    // friend holds the result of the invite watcher's latest lookup; with no
                    // invite code, or an unmatched one, it is null and the field is not set.
                    if (friend != null) {
                        user.put("friend", friend);
                    }
                    user.setFetchWhenSave(true);
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                // Success hides the hud, refreshes the main activity's me
                                // fragment, opens SetUserInfo and closes this screen with result
                                // REGISTER.
                                Tools.getInstance().HideHud();
                                Tools.getInstance().mMainActivity.refreshMeFragment();
                                final Intent intent = new Intent(RegisterView.this, SetUserInfo.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                Intent i = new Intent();
                                RegisterView.this.setResult(REGISTER, i);
                                RegisterView.this.finish();
                            } else {
                                Tools.getInstance().ShowError(RegisterView.this, e.getCode());
                            }
                        }
                    });
                } else {
                    Tools.getInstance().ShowError(RegisterView.this, error.getCode());
                }
            }
        });
    }

    private void initWatcher() {
        username_watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Editing the phone number empties the password field.
                et_pass.setText("");
                if (s.toString().length() > 0) {
                    bt_mobile_clear.setVisibility(View.VISIBLE);
                } else {
                    bt_mobile_clear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };
        password_watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    bt_pwd_clear.setVisibility(View.VISIBLE);
                } else {
                    bt_pwd_clear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };

        code_watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if (s.toString().length() > 0) {
                    bt_code_clear.setVisibility(View.VISIBLE);
                } else {
                    bt_code_clear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };
        // Every edit to the invite field, including deleting it to empty, shows the hud and looks
        // up the whole text in the invite_code column; friend ends up holding the result of
        // whichever reply is handled last.
        invite_watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if (s.toString().length() > 0) {
                    bt_invite_clear.setVisibility(View.VISIBLE);
                } else {
                    bt_invite_clear.setVisibility(View.INVISIBLE);
                }

                Tools.getInstance().ShowHud(RegisterView.this);
                AVQuery<AVObject> query = new AVQuery<AVObject>("invite_code");
                query.whereEqualTo("invite_code", s.toString());
                // include("user") makes the query bring back the linked user, so getAVUser returns
                // it with its data.
                query.include("user");
                query.getFirstInBackground(new GetCallback<AVObject>() {
                    public void done(AVObject object, AVException e) {
                        // A match stores the inviter in friend; a miss clears any earlier friend.
                        if (object != null) {
                            Tools.getInstance().HideHud();
                            friend = object.getAVUser("user");
                        } else {
                            friend = null;
                            Tools.getInstance().ShowToast(RegisterView.this,
                                    "没有这个暗号哦～");
                        }
                    }
                });

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };

    }

    /**
     * Runs after the SMS request succeeds. It keeps the button disabled, records phone as
     * mobilePhone and starts the countdown at 60, with ticks every second after a one-second
     * delay; each tick runs timerHit on the Timer thread.
     */
    private void sendCodeSucceedWithPhone(String phone) {
        Tools.getInstance().ShowToast(this, "验证码发送成功!");
        this.mGetCode.setEnabled(false);
        mobilePhone = phone;
        timeCount = 60;
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                timerHit();
            }
        };
        timer.schedule(task, 1000, 1000);
    }

    /**
     * Stops the countdown from any thread. Setting timeCount to zero keeps onResume from
     * restarting it, and the button reset is posted through handler, created on the main thread in
     * onCreate, so the view is only touched there.
     */
    private void cancelTimer() {
        timeCount = 0;
        // the countdown may already have ended and cleared the timer
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                mGetCode.setEnabled(true);
                mGetCode.setText("请求验证码");
            }
        });
    }

    /**
     * One countdown tick on the Timer thread. Starting from 60, the first tick shows 59; the tick
     * that reaches 0 shows 0, then calls cancelTimer, which puts back the request label.
     */
    private void timerHit() {
        timeCount--;
        this.updateButton();
        if (timeCount <= 0) {
            this.cancelTimer();
        }
    }


    /**
     * timeCount is read when the posted runnable runs on the UI thread, not when it is posted.
     */
    private void updateButton() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGetCode.setText("等待" + timeCount + "秒");
            }
        });
    }

    /**
     * Validates the trimmed phone field, disables the button and requests an SMS in the background
     * under the hud; the hud is hidden as soon as the reply arrives.
     */
    protected void getcode() {
        final String phoneStr = et_mobile.getText().toString().trim();
        if (!Tools.getInstance().isMobileNum(phoneStr)) {
            Tools.getInstance().ShowToast(this, "非法电话号码，请检查");
            return;
        }
        this.mGetCode.setEnabled(false);
        Tools.getInstance().ShowHud(this);

        AVOSCloud.requestSMSCodeInBackground(phoneStr, "虾米折扣", "注册", 3,
                new RequestMobileCodeCallback() {

                    @Override
                    public void done(AVException e) {
                        Tools.getInstance().HideHud();
                        if (e == null) {
                            sendCodeSucceedWithPhone(phoneStr);
                        } else if (e.getCode() == 601) {
                            Tools.getInstance().ShowToast(
                                    RegisterView.this,
                                    "每个号码最多一分钟一条，每天每个号码限制10条，请检查操作是否过于频繁。");
                            mGetCode.setEnabled(true);
                        } else {
                            mGetCode.setEnabled(true);
                            Tools.getInstance().ShowError(RegisterView.this, e.getCode());
                        }
                    }
                });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_username_clear:
                et_mobile.setText("");
                break;
            case R.id.bt_pwd_clear:
                et_pass.setText("");
                break;
            case R.id.register:
                this.register();
                break;
            case R.id.get_code:
                this.getcode();
                break;
            case R.id.bt_code_clear:
                et_code.setText("");
                break;
            case R.id.bt_invite_code_clear:
                et_invite.setText("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_register);

        // handler is bound to the main thread here; cancelTimer posts to it, so it must exist
        // before any countdown starts.
        handler = new Handler();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("注册");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.setupUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the countdown Timer so no tick runs after the screen is gone.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops ticking while the screen is hidden but keeps timeCount, so onResume can continue the
     * countdown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts ticking only while a countdown is unfinished; time spent paused is not
        // subtracted, so a pause at 30 resumes at 30.
        if (timeCount > 0) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    timerHit();
                }
            };
            timer.schedule(task, 1000, 1000);
        }
    }

    protected void setupUI() {
        et_mobile = (EditText) findViewById(R.id.userName);
        et_code = (EditText) findViewById(R.id.code);
        et_pass = (EditText) findViewById(R.id.pass);
        et_invite = (EditText) findViewById(R.id.invite_code);
        bt_mobile_clear = (Button) findViewById(R.id.bt_username_clear);
        bt_pwd_clear = (Button) findViewById(R.id.bt_pwd_clear);
        bt_code_clear = (Button) findViewById(R.id.bt_code_clear);
        bt_invite_clear = (Button) findViewById(R.id.bt_invite_code_clear);
        bt_mobile_clear.setOnClickListener(this);
        bt_pwd_clear.setOnClickListener(this);
        bt_code_clear.setOnClickListener(this);
        bt_invite_clear.setOnClickListener(this);

        this.initWatcher();
        et_mobile.addTextChangedListener(username_watcher);
        et_pass.addTextChangedListener(password_watcher);
        et_code.addTextChangedListener(code_watcher);
        et_invite.addTextChangedListener(invite_watcher);

        mRegister = (Button) findViewById(R.id.register);
        mRegister.setOnClickListener(this);
        mGetCode = (Button) findViewById(R.id.get_code);
        mGetCode.setOnClickListener(this);
    }

    /**
     * Seconds left on the get-code countdown; above zero means a countdown is unfinished. It is
     * decremented on the Timer thread and read on the UI thread.
     */
    private int timeCount = 0;
    /**
     * Non-null only while the countdown ticks; cancelTimer, onPause and onDestroy set it to null.
     */
    private Timer timer = null;
    private Handler handler = null;

    /**
     * Inviter from the last invite code lookup; null if it found no match or there has been none.
     */
    private AVUser friend = null;
}
