/*
 * Runs the login screen, where a phone number and password sign in through AVUser and a QQ button
 * can sign in with ShareSDK third-party auth data. The login button reaches login() through
 * onClick, and login() checks both fields with Tools before calling AVUser.logInInBackground. The
 * social path either reuses a still-valid platform authorization directly or asks the platform for
 * the user with showUser. The reply then arrives in mPlatformActionListener, and both social
 * routes end in LoginSuc. The click handler sets snsType and mPlatform, and the callbacks read
 * them later, so a social click must come first; success paths set result LOGIN, refresh the main
 * activity's me fragment and finish.
 */
package com.daltatro.xiami.view.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the click listener for the clear, login, register and forgot-password buttons wired in
 * setupUI; the two social buttons use mOnClickListener instead.
 */
public class LoginView extends AppCompatActivity implements View.OnClickListener {

    private EditText et_name;
    private EditText et_pass;
    private Button bt_username_clear;
    private Button bt_pwd_clear;

    /**
     * Button with id login_error; onClick opens FindPasswordView with plain startActivity, so no
     * result comes back here.
     */
    private Button mLoginError;

    /**
     * Both social buttons are hidden in onCreate; sinaBtn only sets snsType and gets no platform,
     * so its click goes no further.
     */
    private ImageButton qqBtn;
    private ImageButton sinaBtn;
    private Button mLoginButton;
    private Button mRegister;

    private static final String TAG = "LoginView";
    /**
     * REGISTER is the request code used to start RegisterView; LOGIN is the result code passed to
     * setResult after a successful sign-in.
     */
    private static final int REGISTER = 200;
    private static final int LOGIN = 200;

    /**
     * Provider name, "qq" or "weibo", set by the social click handler; it is sent as the platform
     * string of the third-party auth and LoginSuc reads it to choose the avatar form.
     */
    private String snsType = null;

    private View.OnClickListener mOnClickListener = null;
    private PlatformActionListener mPlatformActionListener = null;
    /**
     * ShareSDK platform chosen by the last social click; onComplete replaces it with the platform
     * that reported back, and LoginSuc reads its stored user name and icon.
     */
    private Platform mPlatform = null;

    private TextWatcher username_watcher;
    private TextWatcher password_watcher;

    /**
     * Checks the trimmed phone, then the trimmed password, stopping with a toast at the first
     * failure, then signs in in the background with the hud shown. The hud is hidden in both
     * outcomes; a failed sign-in leaves the screen open with a toast.
     */
    protected void login() {
        String mobile = et_name.getText().toString().trim();
        if (!Tools.getInstance().isMobileNum(mobile)) {
            Tools.getInstance().ShowToast(LoginView.this, "手机号格式不正确哦！");
            return;
        }
        String pwd = et_pass.getText().toString().trim();
        if (!Tools.getInstance().isPassword(pwd)) {
            Tools.getInstance().ShowToast(LoginView.this, "密码格式不正确哦！");
            return;
        }
        Tools.getInstance().ShowHud(LoginView.this);
        // The fields are read and trimmed again here, giving the same values as mobile and pwd
        // above.
        AVUser.logInInBackground(et_name.getText().toString().trim(),
                et_pass.getText().toString().trim(), new LogInCallback<AVUser>() {
                    public void done(AVUser user, AVException e) {
                        if (e == null) {
                            Tools.getInstance().HideHud();
                            Intent result = new Intent();
                            setResult(LOGIN, result);
                            // Relies on Tools.getInstance().mMainActivity being non-null when the
                            // callback runs.
                            Tools.getInstance().mMainActivity.refreshMeFragment();
                            LoginView.this.finish();
                        } else {
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(LoginView.this, "手机号或密码错误!");
                        }
                    }
                });
    }

    /**
     * Builds the two watchers that setupUI attaches; it must run before the addTextChangedListener
     * calls, or null would be attached.
     */
    private void initWatcher() {
        username_watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the phone number empties the password, so a password is never kept
                // for a different number; this also fires the password watcher, which hides its
                // clear button.
                et_pass.setText("");
                if (s.toString().length() > 0) {
                    bt_username_clear.setVisibility(View.VISIBLE);
                } else {
                    bt_username_clear.setVisibility(View.INVISIBLE);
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
    }

    /**
     * Finishes a third-party login. When the user has no nickname, the platform user name becomes
     * the nickname, or a name derived from it by Tools.createNewUserName if another user already
     * has it, and the platform icon becomes the avatar before the current user is saved. Otherwise
     * the current user is refreshed and the screen closes.
     */
    protected void LoginSuc(AVUser user) {
        if (StringUtils.isEmpty(user.getString("nickname"))) {
            AVQuery<AVUser> q = AVUser.getQuery();
            // Looks for any user whose nickname already equals the platform user name.
            q.whereEqualTo("nickname", this.mPlatform.getDb().getUserName());
            q.getFirstInBackground(new GetCallback<AVUser>() {
                public void done(AVUser object, AVException e) {
                    String nickname = mPlatform.getDb().getUserName();
                    // A returned user means the name is taken, so a new one is derived from it;
                    // when nothing is returned the plain name is kept, and e is not checked.
                    if (object != null) {
                        nickname = Tools.getInstance().createNewUserName(nickname);
                    }
                    // Updates AVUser.getCurrentUser(), not the user passed to LoginSuc.
                    AVUser user = AVUser.getCurrentUser();
                    user.put("nickname", nickname);
                    // For qq the icon URL's last path segment is replaced by 100, so a URL ending
                    // in /abc/40 becomes one ending in /abc/100; other providers store the icon
                    // URL as it is.
                    if (snsType == "qq") {
                        String avatar = mPlatform.getDb().getUserIcon();
                        user.put("avatar", avatar.substring(0, avatar.lastIndexOf('/')) + "/100");
                    } else {
                        user.put("avatar", mPlatform.getDb().getUserIcon());
                    }
                    // Asks the save to send back the stored fields, so the local user matches the
                    // server afterwards.
                    user.setFetchWhenSave(true);
                    user.saveInBackground(new SaveCallback() {
                        public void done(AVException ex) {
                            if (ex == null) {
                                Intent result = new Intent();
                                setResult(LOGIN, result);
                                Tools.getInstance().mMainActivity.refreshMeFragment();
                                LoginView.this.finish();
                            } else {
                                // A failed save leaves the screen open and shows the error by its
                                // code.
                                Tools.getInstance().ShowError(LoginView.this, ex.getCode());
                            }
                        }
                    });
                }
            });
        } else {
            AVUser current = AVUser.getCurrentUser();
            // With no current user nothing happens and the screen stays open.
            if (current != null) {
                // The fetch is tried only when isDataAvailable() is true and runs synchronously; a
                // failure is ignored and the screen still closes.
                if (current.isDataAvailable()) {
                    try {
                        current.fetch();
                    } catch (AVException e) {
                    }
                }
                Intent result = new Intent();
                setResult(LOGIN, result);
                Tools.getInstance().mMainActivity.refreshMeFragment();
                LoginView.this.finish();
            }
        }
    }

    /**
     * Closes the login screen too when the REGISTER request returns RESULT_OK; any other result
     * code leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REGISTER) {
            if (resultCode == RESULT_OK) {
                this.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_username_clear:
                et_name.setText("");
                et_pass.setText("");
                break;
            case R.id.bt_pwd_clear:
                et_pass.setText("");
                break;
            case R.id.login:
                this.login();
                break;
            case R.id.register:
                Intent intent = new Intent();
                intent.setClass(LoginView.this, RegisterView.class);
                // Started for a result so onActivityResult can react to how registration ended.
                startActivityForResult(intent, REGISTER);
                break;
            case R.id.login_error:
                Intent change = new Intent();
                change.setClass(LoginView.this, FindPasswordView.class);
                startActivity(change);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("登录");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Social button handler. It resets mPlatform and snsType first so an earlier click's
        // platform is never reused; only QQ gets a platform, so the weibo branch stops at the null
        // check.
        mOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                mPlatform = null;
                snsType = null;
                if (v == qqBtn) {
                    snsType = "qq";
                    mPlatform = ShareSDK.getPlatform(LoginView.this, QQ.NAME);
                } else if (v == sinaBtn) {
                    snsType = "weibo";
                }
                if (mPlatform != null) {
                    // A still-valid stored authorization with a non-empty user id logs in straight
                    // away, with no hud; otherwise the platform is asked for the user and the
                    // reply goes to mPlatformActionListener.
                    if (mPlatform.isAuthValid() &&
                            !StringUtils.isEmpty(mPlatform.getDb().getUserId())
                            && !StringUtils.isEmpty(snsType)) {
                        // The expiry time is sent as its decimal string.
                        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth(
                                mPlatform.getDb().getToken(),
                                String.valueOf(mPlatform.getDb().getExpiresTime()),
                                snsType, mPlatform.getDb().getUserId()),
                                new LogInCallback<AVUser>() {
                                    @Override
                                    public void done(AVUser user, AVException e) {
                                        if (e == null) {
                                            LoginSuc(user);
                                        } else {
                                            e.printStackTrace();
                                            Tools.getInstance().ShowError(LoginView.this, e.getCode());
                                        }
                                    }
                                });
                    } else {
                        // The hud shown here is hidden in onComplete's login callback, in onError
                        // and in onCancel.
                        Tools.getInstance().ShowHud(LoginView.this);
                        // The listener has to be attached before showUser so that the reply is
                        // delivered to it.
                        mPlatform.setPlatformActionListener(mPlatformActionListener);
                        mPlatform.SSOSetting(false);
                        mPlatform.showUser(null);
                    }
                }
            }
        };
        // Receives the showUser reply; onComplete logs in with the auth data the platform now
        // stores, using the snsType set by the click that started it.
        mPlatformActionListener = new PlatformActionListener() {
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                mPlatform = platform;
                AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth(
                        platform.getDb().getToken(),
                        String.valueOf(platform.getDb().getExpiresTime()),
                        snsType, platform.getDb().getUserId()),
                        new LogInCallback<AVUser>() {
                            @Override
                            public void done(AVUser user, AVException e) {
                                Tools.getInstance().HideHud();
                                if (e == null) {
                                    LoginSuc(user);
                                } else {
                                    e.printStackTrace();
                                    Tools.getInstance().ShowError(LoginView.this, e.getCode());
                                }
                            }
                        });
            }

            public void onError(Platform platform, int action, Throwable t) {
                Tools.getInstance().HideHud();
            }

            public void onCancel(Platform platform, int action) {
                Tools.getInstance().HideHud();
            }
        };

        // Both social buttons get the click handler but are made invisible, so the social paths
        // run only while something shows them.
        qqBtn = (ImageButton) findViewById(R.id.button_qq);
        qqBtn.setOnClickListener(mOnClickListener);
        qqBtn.setVisibility(View.INVISIBLE);
        sinaBtn = (ImageButton) findViewById(R.id.button_sina);
        sinaBtn.setOnClickListener(mOnClickListener);
        sinaBtn.setVisibility(View.INVISIBLE);

        // setupUI has to follow setContentView because it looks the views up by id.
        this.setupUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the screen with a slide-right transition, and the event is still
        // passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Finds the input fields and buttons, makes this activity their click listener and attaches
     * the watchers built by initWatcher.
     */
    protected void setupUI() {
        et_name = (EditText) findViewById(R.id.userName);
        et_pass = (EditText) findViewById(R.id.desc);

        bt_username_clear = (Button) findViewById(R.id.bt_username_clear);
        bt_pwd_clear = (Button) findViewById(R.id.bt_pwd_clear);
        bt_username_clear.setOnClickListener(this);
        bt_pwd_clear.setOnClickListener(this);
        this.initWatcher();
        et_name.addTextChangedListener(username_watcher);
        et_pass.addTextChangedListener(password_watcher);
        mLoginButton = (Button) findViewById(R.id.login);
        mLoginError = (Button) findViewById(R.id.login_error);
        mRegister = (Button) findViewById(R.id.register);
        mLoginButton.setOnClickListener(this);
        mLoginError.setOnClickListener(this);
        mRegister.setOnClickListener(this);
    }

}
