/*
 * Runs a login screen with two routes. The WeChat route is gated by a privacy checkbox and dialog,
 * checks the signed-in user's ban flag, stores the push registration ID and closes the page. The
 * one-key phone route opens the SecVerify carrier page and sends its tokens to the cloud function
 * "authUserPhone2". It decrypts the returned phone number and hands it to CodeLoginView. initView
 * wires the buttons and starts pre-verification. navigatedToCodeLogin, set just before each jump
 * to CodeLoginView, tells onDestroy whether to run its login-state cleanup.
 */
package com.daltatro.xiami.view.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.mob.MobSDK;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCallback;
import com.mob.secverify.OAuthPageEventCallback;
import com.mob.secverify.PreVerifyCallback;
import com.mob.secverify.SecVerify;
import com.mob.secverify.VerifyCallback;
import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.UiSettings;
import com.mob.secverify.datatype.VerifyResult;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.AgreementWebView;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.PrivacyDialog2;

import io.reactivex.annotations.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LoginView2 extends MyBaseActivity {
    private CheckBox privacyCheck;
    private String privacySpKey = "sp_privacy";
    private String submitMobPrivacySpKey = "sp_submit_mob_privacy_2";
    /**
     * Set to true only right before starting CodeLoginView and finishing; while it stays false,
     * onDestroy calls LoginUtils based on whether a user is signed in.
     */
    private boolean navigatedToCodeLogin = false;

    /**
     * Both flags are written only by startPreVerify's callbacks: done becomes true on either
     * outcome, succeeded only on success, so done && !succeeded means pre-verification failed.
     */
    private boolean preVerifyDone = false;
    private boolean preVerifySucceeded = false;

    /**
     * Returns the checkbox state; when unticked it also opens the privacy dialog, whose confirm
     * button ticks the box and starts WeChat login on its own, so callers must stop when this
     * returns false.
     */
    private boolean check() {
        if (!privacyCheck.isChecked()) {
            showPrivacy2();
            return false;
        }
        return true;
    }

    /**
     * Builds the look of the SecVerify authorization page (nav bar, logo, login button, agreement
     * checkbox and texts, animations); startOneKeyLogin installs it right before calling
     * SecVerify.verify.
     */
    private UiSettings buildSecVerifyUiSettings() {
        return new UiSettings.Builder()
                .setAgreementUncheckHintType(0)
                /* 设置导航栏*/
                .setNavColorId(R.color.colorPrimary)
                .setNavTransparent(false)
                .setNavHidden(false)
                .setNavCloseImgHidden(false)

                /* 设置logo图标属性*/
                .setLogoImgId(R.drawable.app_icon)
                .setLogoHidden(false)
                .setSwitchAccHidden(true)
                .setSwitchAccOffsetBottomY(50)

                /* 设置一键登录按钮属性*/
                .setLoginBtnImgId(R.drawable.sec_verify_demo_shape_rectangle)
                .setLoginBtnTextId(R.string.sec_verify_demo_one_key_login)
                .setLoginBtnTextColorId(R.color.sec_verify_demo_text_color_common_white)
                .setLoginBtnTextSize(R.dimen.sec_verify_demo_text_size_s)
                .setLoginBtnWidth(250)
                .setLoginBtnHeight(45)

                /* 设置checkBox*/
                .setCheckboxHidden(false)
                .setCheckboxImgId(R.drawable.sec_verify_demo_customized_checkbox_selector)

                /* 设置协议内容*/
                .setAgreementHidden(false)
                .setCusAgreementNameId1(R.string.sec_verify_demo_mob_service)
                .setCusAgreementUrl1("https://www.app.example/yinsi.html")
                .setAgreementGravityLeft(true)
                .setAgreementOffsetX(R.dimen.sec_verify_demo_common_50)
                .setAgreementOffsetRightX(R.dimen.sec_verify_demo_common_50)

                /* 设置slogan*/
                .setSloganTextSize(R.dimen.sec_verify_demo_text_size_xs)
                .setSloganOffsetY(180)
                .setSloganTextColor(R.color.sec_verify_demo_text_color_common_gray)

                /* 设置沉浸式主题*/
                .setImmersiveTheme(true)
                .setImmersiveStatusTextColorBlack(true)

                /* 设置授权页面的进入、退出动画*/
                .setStartActivityTransitionAnim(R.anim.translate_in, R.anim.translate_out)
                .setFinishActivityTransitionAnim(R.anim.translate_in, R.anim.translate_out)

                // 中文简体
                .setAgreementUncheckHintText("请阅读并勾选隐私协议")
                .setAgreementTextStart("同意")
                .setAgreementTextEnd("并授权乐淘获取本机号码")
                .setAgreementCmccText("《移动统一认证服务条款》")
                .setAgreementCuccText("《联通统一认证服务条款》")
                .setAgreementCtccText("《电信统一认证服务条款》")

                .setAgreementOffsetX(80)
                .setAgreementOffsetRightX(80)
                .build();
    }

    /**
     * Starts WeChat login through Tools and handles its result string s once Tools calls
     * loginWxCallback; bindWxCallback is left empty because this page only logs in.
     */
    private void loginByWechat() {
        Tools.getInstance().loginWithWx(LoginView2.this, new Tools.Callback() {
            @Override
            public void bindWxCallback(String op,String nickName, String avatarUrl) {
            }

            @Override
            public void loginWxCallback(String s) {
                // The signed-in user is read after the WeChat login; null means the login did not
                // produce a session, and is_white == -1 marks a banned account, which is logged
                // out again before the toast.
                LCUser user = LCUser.getCurrentUser();
                if (user == null) {
                    String msg = "登录失败，请重新登录";
                    Tools.getInstance().ShowToast(LoginView2.this, msg);
                }else if (user.getInt("is_white") == -1) {
                    LCUser.logOut();//退出登录
                    String msg = "您的账号已经被封禁，有问题请联系客服";
                    Tools.getInstance().ShowToast(LoginView2.this, msg);
                }else {
                    // 获取设备的registrationID，有变化时保存到用户
                    MobPush.getRegistrationId(new MobPushCallback<String>() {
                        @Override
                        public void onCallback(String newRegistrationID) {
                            LCObject newUser = LCUser.getCurrentUser();
                            if (newUser != null) {
                                String oldToken = newUser.getString("gt_token");
                                String newToken = "mob:" + newRegistrationID;
                                if (oldToken == null || !oldToken.equals(newToken)) {
                                    newUser.put("gt_token", newToken);
                                    newUser.saveInBackground().subscribe(
                            ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                            @Override
                                            public void done(LCException e) { }
                                        }));
                                }
                            }
                        }
                    });

                    // Both branches post EventBusMessage 2 and finish; for "ok_new" with
                    // zero_tuan_num 0 the first test fails but the second still matches, so any s
                    // starting with "ok" closes the page, and any other s leaves it open with no
                    // message.
                    int zero_tuan_num = user.getInt("zero_tuan_num");
                    if (s.equals("ok_new") && zero_tuan_num >= 1) {
                        EventBus.getDefault().post(new EventBusMessage(2, ""));//首次授权成功
                        finish();
                    }else if(s.startsWith("ok")){//通知关闭页面
                        EventBus.getDefault().post(new EventBusMessage(2, ""));
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Warms up carrier number verification as the page opens; the timeout is set first so it is in
     * place when preVerify runs.
     */
    private void startPreVerify() {
        SecVerify.setTimeOut(5000);
        SecVerify.preVerify(new PreVerifyCallback() {
            @Override
            public void onComplete(Void data) {
                preVerifyDone = true;
                preVerifySucceeded = true;
            }

            @Override
            public void onFailure(VerifyException e) {
                // Failure marks pre-verification as done but leaves preVerifySucceeded false.
                preVerifyDone = true;
            }
        });
    }

    /**
     * Sends the three SecVerify tokens to "authUserPhone2" and acts on its string reply. An error
     * or null reply shows a network toast. A reply not starting with "ok" is shown to the user as
     * is. An "ok" reply carries an encrypted payload holding the phone number. Every branch except
     * the CodeLoginView jump hides the HUD that startOneKeyLogin showed.
     */
    private void verifyPhoneWithCloud(Context activity, VerifyResult result) {
        Map<String, Object> docMap = new HashMap<String, Object>();
        docMap.put("opToken", result.getOpToken());
        docMap.put("operator", result.getOperator());
        docMap.put("token", result.getToken());
        LCCloud.<String>callFunctionInBackground("authUserPhone2", docMap)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if(e == null && object != null) {
                    if(object.startsWith("ok")){
                        //解密返回的用户数据
                        if (Tools.getInstance().entryData != null) {
                            // Drops the first three characters, "ok" plus one more, before base64
                            // decoding, so the reply must be at least three characters long for
                            // substring(3) not to throw.
                            String encodedString = object.substring(3);
                            // The key comes from Tools' entryData map under "Decode_Key" and is
                            // base64 text like the payload; decryption uses DES in CBC mode with
                            // PKCS5 padding.
                            String DecodeKey = Tools.getInstance().entryData.get("Decode_Key");
                            byte[] en_data = EncodeUtils.base64Decode(encodedString);
                            byte[] en_key = EncodeUtils.base64Decode(DecodeKey);
                            byte[] iv = EncodeUtils.base64Decode("00000000");
                            byte[] decryptedBytes = EncryptUtils
                                    .decryptDES(en_data, en_key, "DES/CBC/PKCS5Padding", iv);
                            // A null result means decryption failed, e.g. the key does not match
                            // the payload; the user is asked to restart the app instead of moving
                            // on.
                            if (decryptedBytes == null) {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(LoginView2.this, "请重启app，再次进行尝试");
                                return;
                            }
                            // The decrypted bytes are parsed as a JSON object, and its "phone"
                            // field is passed to CodeLoginView as the "phone" extra.
                            JSONObject jsonResult = JSON
                                    .parseObject(new String(decryptedBytes));
                            String phone = jsonResult.getString("phone");
                            Tools.getInstance().HideHud();
                            // Set before startActivity and finish so that onDestroy, which runs
                            // after finish, skips its login-state cleanup.
                            navigatedToCodeLogin = true;
                            Intent intent = new Intent();
                            intent.putExtra("phone", phone);
                            intent.setClass(LoginView2.this, CodeLoginView.class);
                            startActivity(intent);
                            finish();
                        }else{
                            Tools.getInstance().HideHud();
                            String toast_str = "请重启app，再次进行尝试";
                            Tools.getInstance().ShowToast(LoginView2.this, toast_str);
                        }
                    }else {
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(activity, object);
                    }
                }else {
                    Tools.getInstance().HideHud();
                    String toast_str = "网络错误，请重试 或 联系客服";
                    Tools.getInstance().ShowToast(activity, toast_str);
                }
            }
        }));
    }

    /**
     * Shows the HUD, installs the page event handlers and UI settings, and then starts
     * SecVerify.verify. A successful verification goes to verifyPhoneWithCloud. On failure, the
     * user either falls back to CodeLoginView or sees a toast.
     */
    private void startOneKeyLogin(final Context context) {
        Tools.getInstance().ShowHud(context);
        // All page event handlers are empty, so the auth page's open, click, checkbox and close
        // events trigger nothing here.
        SecVerify.OtherOAuthPageCallBack(new OAuthPageEventCallback() {
            @Override
            public void initCallback(OAuthPageEventResultCallback oAuthPageEventResultCallback) {
                oAuthPageEventResultCallback.pageOpenCallback(new PageOpenedCallback() {
                    @Override
                    public void handle() {
                    }
                });
                oAuthPageEventResultCallback.loginBtnClickedCallback(new LoginBtnClickedCallback() {
                    @Override
                    public void handle() {

                    }
                });
                oAuthPageEventResultCallback.agreementPageClosedCallback(new AgreementPageClosedCallback() {
                    @Override
                    public void handle() {
                    }
                });
                oAuthPageEventResultCallback.agreementPageOpenedCallback(new AgreementClickedCallback() {
                    @Override
                    public void handle() {
                    }
                });
                oAuthPageEventResultCallback.cusAgreement1ClickedCallback(new CusAgreement1ClickedCallback() {
                    @Override
                    public void handle() {
                    }
                });
                oAuthPageEventResultCallback.cusAgreement2ClickedCallback(new CusAgreement2ClickedCallback() {
                    @Override
                    public void handle() {

                    }
                });
                oAuthPageEventResultCallback.checkboxStatusChangedCallback(new CheckboxStatusChangedCallback() {
                    @Override
                    public void handle(boolean checked) {
                    }
                });
                oAuthPageEventResultCallback.pageCloseCallback(new PageClosedCallback() {
                    @Override
                    public void handle() {
                    }
                });
            }
        });
        // The settings must be installed before verify so that the auth page opened by verify uses
        // them.
        SecVerify.setUiSettings(buildSecVerifyUiSettings());
        SecVerify.verify(new VerifyCallback() {
            @Override
            public void onComplete(VerifyResult verifyResult) {
                verifyPhoneWithCloud(context, verifyResult);
            }
            @Override
            public void onFailure(VerifyException e) {
                // When Tools.showPhone is true, a failed carrier check falls back to CodeLoginView
                // without a "phone" extra, and the user types the number there; otherwise the HUD
                // is hidden and only a toast is shown.
                if (Tools.getInstance().showPhone) {
                    navigatedToCodeLogin = true;
                    Intent intent = new Intent();
                    intent.setClass(LoginView2.this, CodeLoginView.class);
                    startActivity(intent);
                    finish();
                }else{
                    Tools.getInstance().HideHud();
                    String msg = "您的手机不支持手机号登录";
                    Tools.getInstance().ShowToast(LoginView2.this, msg);
                }
            }

            @Override
            public void onOtherLogin() {
                // Choosing another login method or cancelling only hides the HUD and leaves this
                // page open.
                Tools.getInstance().HideHud();
            }

            @Override
            public void onUserCanceled() {
                Tools.getInstance().HideHud();
            }
        });
    }

    /**
     * Opens a non-cancelable dialog whose text has two tappable agreement titles; confirming ticks
     * the checkbox, submits the Mob policy grant and starts WeChat login after a short delay.
     */
    @SuppressLint("ResourceAsColor")
    private void showPrivacy2() {
        String s = "请阅读并同意《服务协议》和《隐私政策》。";
        SpannableStringBuilder spannableNoLogin = new SpannableStringBuilder(s);
        // Span ranges are character indices into s: 6 to 12 covers 《服务协议》 (positions 6 to 11) and
        // 13 to 19 covers 《隐私政策》 (positions 13 to 18), so any change to the wording must move
        // these numbers.
        spannableNoLogin.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")), 6, 12,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableNoLogin.setSpan(new UserAgreementSpan(), 6, 12,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableNoLogin.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")), 13, 19,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableNoLogin.setSpan(new PrivacyPolicySpan(), 13, 19,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableStringBuilder spanText = new SpannableStringBuilder("不同意");
        spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")), 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        PrivacyDialog2 dialog = new PrivacyDialog2(this, "用户协议和隐私条款提示", spannableNoLogin, "同意", spanText);
        dialog.show();
        dialog.setCancelable(false); // 防止点击返回键和空白区域
        dialog.setClickListener(new PrivacyDialog2.ClickInterface() {
            @Override
            public void doCancel() {
                // Declining only closes the dialog; the checkbox stays unticked, so the next login
                // tap opens it again.
                dialog.dismiss();
            }

            @Override
            public void doCofirm() {
                privacyCheck.setChecked(true);
                MobSDK.submitPolicyGrantResult(true);

                // The 500 delay on the main looper follows the policy grant submission; the HUD
                // covers the wait and is hidden just before loginByWechat. Unlike the login
                // button, this path does not check whether WeChat is installed.
                Tools.getInstance().ShowHud(LoginView2.this);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Tools.getInstance().HideHud();
                        loginByWechat();
                    }
                }, 500);

                dialog.dismiss();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login2;
    }

    @Override
    protected void initData() {
        super.initData();

    }

    /**
     * Wires the toolbar and status bar, then the login, one-key login, two agreement and back
     * buttons, and finally starts pre-verification.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)) // 主题颜色
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        privacyCheck = (CheckBox) findViewById(R.id.privacy_check);
        TextView loginTxt = findViewById(R.id.login_txt);
        loginTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeChat login runs only with the privacy box ticked and WeChat installed;
                // otherwise the privacy dialog or an install toast is shown.
                if (check()) {
                    if (Tools.getInstance().isWechatExist(LoginView2.this)) {
                        // If ShareSDK returns no WeChat platform, the Mob policy grant is
                        // submitted first and login waits 500 on the main looper; if the platform
                        // exists, login starts at once.
                        if (ShareSDK.getPlatform(Wechat.NAME)  == null) {
                            MobSDK.submitPolicyGrantResult(true);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loginByWechat();
                                }
                            }, 500);
                        } else {
                            loginByWechat();
                        }
                    }else{
                        String msg = "请先安装微信";
                        Tools.getInstance().ShowToast(LoginView2.this, msg);
                    }
                }
            }
        });

        TextView title = findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One-key login is not gated by check(); the SecVerify page shows its own
                // agreement checkbox instead.
                startOneKeyLogin(LoginView2.this);
            }
        });

        TextView subTitle = findViewById(R.id.agree_btn);
        subTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both agreement buttons open AgreementWebView, differing only in the "type" page
                // name they pass.
                Intent intent = new Intent(LoginView2.this, AgreementWebView.class);
                intent.putExtra("type", "yinsi.html");
                startActivity(intent);
            }
        });

        subTitle = findViewById(R.id.agree_btn2);
        subTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginView2.this, AgreementWebView.class);
                intent.putExtra("type", "user_agreement.html");
                startActivity(intent);
            }
        });

        //顶部返回
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transition is overridden right after finish so the page leaves with the
                // slide_right animation.
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        startPreVerify();//预处理
    }
    /**
     * Unless this page handed off to CodeLoginView, closing it calls LoginUtils.clear() when no
     * user is signed in and LoginUtils.isLogin() when one is.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!navigatedToCodeLogin) {
            LCUser user = LCUser.getCurrentUser();
            if (user == null) {
                LoginUtils.clear();
            }else{
                LoginUtils.isLogin();
            }
        }
    }

    /****************登录需要的隐私协议********************/
    private class PrivacyPolicySpan extends ClickableSpan {

        /**
         * Tapping the privacy-policy title in the dialog opens the same "yinsi.html" page as the
         * agree_btn button.
         */
        @Override
        public void onClick(@NonNull View widget) {
            Intent intent = new Intent(LoginView2.this, AgreementWebView.class);
            intent.putExtra("type", "yinsi.html");
            startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setUnderlineText(false);//去掉默认的下划线
            ds.setColor(Color.parseColor("#62839A"));
        }
    }

    /**
     * Clickable span for the service agreement title (characters 6 to 12 of the dialog text); it
     * opens "user_agreement.html".
     */
    private class UserAgreementSpan extends ClickableSpan {

        @Override
        public void onClick(@NonNull View widget) {
            Intent intent = new Intent(LoginView2.this, AgreementWebView.class);
            intent.putExtra("type", "user_agreement.html");
            startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setUnderlineText(false);//去掉默认的下划线
            ds.setColor(Color.parseColor("#62839A"));
        }
    }
}
