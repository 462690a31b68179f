/*
 * Screen where an agent withdraws balance to a bound WeChat or Alipay account. onCreate restores
 * the last payout method from MMKV and wires both radio buttons and their rows, so picking an
 * unbound method starts a binding flow: Alipay authorization, or WeChat login through ShareSDK. It
 * then refetches the user, and only afterwards does initViews fill the balance and wire the submit
 * button. The submit chain, from SubmitCashListener to AgentOrderCallback and its follow-ups,
 * reads and updates cashType, cashNumText and cashEdit. checkAndSubmitCash is where that chain
 * enters the final dispute check.
 */
package com.daltatro.xiami.view.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.AuthTask;
import com.blankj.utilcode.util.BarUtils;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.InitUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jfb.CashRecordActivity;
import com.daltatro.xiami.widget.AuthResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GetCash extends AppCompatActivity {
    /**
     * The balance line. It is assigned in initViews and rewritten by CashSuccessCallback and
     * CashFailureCallback after a withdrawal.
     */
    TextView cashNumText;
    /**
     * The amount entry. It is assigned in initViews, and SubmitCashListener, which is attached
     * only there, reads it, so it is always set before any read.
     */
    EditText cashEdit;
    /**
     * The value is persisted under get_cash_type in the MMKV store xmzk. SubmitCashListener
     * refuses to submit while it is -1, and AgentOrderCallback sends it to the server as the type.
     */
    int cashType = -1; //0 代表支付宝，1代表微信
    private RadioButton wechatCheck;
    private RadioButton alipayCheck;
    private TextView alipayAccountText;
    private TextView wechatAccountText;
    private TextView allCashText;

    /**
     * This handler runs on the main looper, so the Alipay result produced on a worker thread is
     * processed where views may be changed. Only what == 2 is acted on, and other messages fall
     * through the switch.
     */
    @SuppressLint("HandlerLeak")
    private Handler authHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // The worker thread puts the raw authV2 result map into msg.obj, and
                    // AuthResult wraps it to read the status, result code and auth code.
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // The auth code goes to the get_alipay_userid cloud function. Its reply is
                        // a JSON string: code 0 means success, and any other code shows its msg.
                        String authCode = authResult.getAuthCode();
                        Tools.getInstance().ShowHud(GetCash.this);
                        Map<String, Object> dicParam = new HashMap<>();
                        dicParam.put("code", authCode);
                        LCCloud.<String>callFunctionInBackground("get_alipay_userid", dicParam).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String result, LCException e) {
                                Tools.getInstance().HideHud();
                                if (e != null) {
                                    Tools.getInstance().ShowError(GetCash.this, e);
                                } else {
                                    // A null or empty reply is reported as a network error instead
                                    // of being parsed.
                                    if (result != null && result.length() >= 1) {
                                        JSONObject jsonObject = JSON.parseObject(result);
                                        if (jsonObject.getIntValue("code") == 0) {

                                            //绑定支付宝消息 更新
                                            Handler handler2 = new Handler(Looper.getMainLooper());
                                            // One second after success, the current user is
                                            // refetched on the main looper, so the account field
                                            // that the Alipay listeners check comes from the
                                            // server's copy.
                                            handler2.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            LCUser.getCurrentUser().fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                                                @Override
                                                                public void done(LCObject avObject, LCException exception) {
                                                                    // The Alipay option is selected only if the
                                                                    // fetch succeeds.
                                                                    if (exception != null) {
                                                                        Tools.getInstance().ShowError(GetCash.this, exception);
                                                                        return;
                                                                    }
                                                                    Tools.getInstance().ShowToast(GetCash.this, "已设置，请提现");

                                                                    // setChecked(true) also fires the Alipay check
                                                                    // listener, which rereads account from the refetched
                                                                    // user. The lines after it then set cashType to 0
                                                                    // and uncheck WeChat directly.
                                                                    alipayCheck.setChecked(true);
                                                                    alipayAccountText.setText("绑定的支付宝");
                                                                    cashType = 0;
                                                                    wechatCheck.setChecked(false);
                                                                    // The choice is written under get_cash_type so that
                                                                    // onCreate restores it next time.
                                                                    MMKV kv = MMKV.mmkvWithID("xmzk");
                                                                    kv.edit().putInt("get_cash_type", cashType);
                                                                }
                                                            }));
                                                        }
                                                    });

                                                }
                                            }, 1000);
                                        } else {
                                            Tools.getInstance().ShowToast(GetCash.this, jsonObject.getString("msg"));
                                        }
                                    } else {
                                        Tools.getInstance().ShowToast(GetCash.this, "网络错误，请重试");
                                    }
                                }
                            }
                        }));
                    } else {
                        // 其他状态值则为授权失败
                        Tools.getInstance().ShowToast(GetCash.this, "授权失败 " + authResult + "，请联系客服");
                    }
                    break;
            }
        }
    };

    /**
     * Starts Alipay binding by asking the get_alipay_login_authInfo cloud function for an auth
     * string and handing it to the Alipay SDK's authV2. The outcome comes back through
     * authHandler.
     */
    private void startAlipayAuth() {

        // The Alipay package must be installed before any server call is made; without it, only a
        // toast appears.
        if (Tools.getInstance().isAppExist(this, "com.eg.android.AlipayGphone")) {
            Tools.getInstance().ShowHud(GetCash.this);
            Map<String, Object> dicParam = new HashMap<>();
            LCCloud.<String>callFunctionInBackground("get_alipay_login_authInfo", dicParam).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    Tools.getInstance().HideHud();
                    if (e != null) {
                        Tools.getInstance().ShowError(GetCash.this, e);
                    } else {
                        if (s != null && s.length() >= 1) {
                            JSONObject jsonObject = JSON.parseObject(s);
                            if (jsonObject.getIntValue("code") == 0) {
                                String authInfo = jsonObject.getString("authInfo");
                                // authV2 waits for the user to finish in the Alipay app, so it
                                // runs on its own thread. It posts its map to authHandler with
                                // what = 2, the one code the handler acts on.
                                Runnable authRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // 构造AuthTask 对象
                                        AuthTask authTask = new AuthTask(GetCash.this);
                                        // 调用授权接口，获取授权结果
                                        Map<String, String> result = authTask.authV2(authInfo, true);

                                        Message msg = new Message();
                                        msg.what = 2;
                                        msg.obj = result;
                                        authHandler.sendMessage(msg);
                                    }
                                };

                                // 必须异步调用
                                Thread authThread = new Thread(authRunnable);
                                authThread.start();
                            } else {
                                Tools.getInstance().ShowToast(GetCash.this, jsonObject.getString("msg"));
                            }
                        } else {
                            Tools.getInstance().ShowToast(GetCash.this, "网络错误，请重试");
                        }
                    }
                }
            }));
        } else {
            Tools.getInstance().ShowToast(this, "您未安装支付宝");
        }
    }

    /**
     * Binds WeChat to the current account. After a fresh ShareSDK authorization and profile
     * request, it checks that no user already holds the same unionid. It then links the WeChat
     * auth data to the current user, copies profile fields onto it and saves. WeChat becomes the
     * selected method only when that final save succeeds.
     */
    private void bindWechat(Context context) {
        boolean install = Tools.getInstance().isAppExist(this, "com.tencent.mm");
        if (install) {
            Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
            // getPlatform can return null, which is reported as a failure to open WeChat.
            if (wechat != null) {
                Tools.getInstance().ShowHud(context);


                PlatformActionListener wechatListener = new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        // Only the profile result is acted on. Completions of other actions return
                        // early, leaving the HUD up until the profile arrives or onError or
                        // onCancel hides it.
                        if (i != Platform.ACTION_USER_INFOR) {
                            return;
                        }

                        String unionId = platform.getDb().get("unionid");
                        // A user already carrying this wx_union_id means the WeChat account is
                        // taken. OBJECT_NOT_FOUND is the expected outcome and lets binding
                        // proceed.
                        LCQuery<LCUser> query = LCUser.getQuery();
                        query.whereEqualTo("wx_union_id", unionId);
                        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCUser>() {
                            @Override
                            public void done(LCUser lcUser, LCException e) {
                                if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowError((Activity) context, e);
                                    return;
                                }
                                if (lcUser == null) {
                                    HashMap<String, Object> dicUser = new HashMap<>();
                                    dicUser.put("access_token", platform.getDb().getToken());
                                    dicUser.put("expires_in", platform.getDb().getExpiresIn());
                                    dicUser.put("openid", platform.getDb().getUserId());
                                    // 跟当前用户关联
                                    LCUser currentUser = LCUser.getCurrentUser();
                                    // Links the token, expiry and openid from ShareSDK's store to
                                    // the current user, passing the unionid with the weixinapp1
                                    // and weixin names. The profile save below runs only if this
                                    // link succeeds.
                                    currentUser.associateWithAuthData(dicUser, "weixinapp1", platform.getDb().get("unionid"), "weixin", true).subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCUser>() {
                                        @Override
                                        public void done(LCException e) {
                                            if (e == null) {
                                                // weixin auth success.
                                                LCObject user = LCUser.getCurrentUser();
                                                String deviceId = InitUtil.getUTDID(context);
                                                // The device id is stored only when it is longer
                                                // than 5 characters.
                                                if (deviceId != null && deviceId.length() > 5) {
                                                    user.put("deviceid", deviceId);
                                                }
                                                user.put("app_wx_openid", platform.getDb().getUserId());
                                                user.put("wx_union_id", platform.getDb().get("unionid"));
                                                // nickname and headimgurl come from the profile map
                                                // that ShareSDK passed to onComplete.
                                                user.put("nickname", hashMap.get("nickname").toString());
                                                user.put("image", hashMap.get("headimgurl").toString());
                                                user.put("loginWx", 1);
                                                user.put("is_app", 1);
                                                // setFetchWhenSave(true) asks LeanCloud to return
                                                // the object's values along with the save response.
                                                user.setFetchWhenSave(true);
                                                // The WeChat option is selected only if the save
                                                // succeeds.
                                                user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                    @Override
                                                    public void done(LCException e) {
                                                        Tools.getInstance().HideHud();
                                                        if (e != null) {
                                                            Tools.getInstance().ShowError(GetCash.this, e);
                                                            return;
                                                        }
                                                        Tools.getInstance().refreshMeView();
                                                        Tools.getInstance().ShowToast(GetCash.this, "已设置，请提现");
                                                        wechatCheck.setChecked(true);
                                                        wechatAccountText.setText("绑定的微信");
                                                        cashType = 1;
                                                        alipayCheck.setChecked(false);
                                                        MMKV kv = MMKV.mmkvWithID("xmzk");
                                                        kv.edit().putInt("get_cash_type", cashType);
                                                    }
                                                }));
                                                // This query starts right after the save is issued,
                                                // without waiting for it. If a wechat_user row with
                                                // the same union_id exists, the user gets is_gzh = 1
                                                // in a separate save.
                                                LCQuery<LCObject> query = new LCQuery<>("wechat_user");
                                                query.whereEqualTo("union_id", platform.getDb().get("unionid"));
                                                query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                                    @Override
                                                    public void done(LCObject lcObject, LCException e) {
                                                        if (lcObject != null) {
                                                            //找到公众号用户
                                                            LCObject user = LCUser.getCurrentUser();
                                                            user.put("is_gzh", 1);
                                                            user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                                @Override
                                                                public void done(LCException e) {

                                                                }
                                                            }));
                                                        }
                                                    }
                                                }));
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else {
                                    // Another user already owns this WeChat account, so nothing is
                                    // linked.
                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowToast(context, "该微信号已经和其他账号绑定过了");
                                }
                            }
                        }));
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(context, "绑定失败");
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(context, "绑定失败");
                    }
                };
                // Clears any cached authorization, so the user must authorize again and the token
                // and profile belong to the account chosen now.
                if (wechat.isAuthValid()) {
                    wechat.removeAccount(true);
                }
                // The listener is set before authorize and showUser so that it receives their
                // results. showUser(null) requests the authorized user's own profile, which
                // arrives as ACTION_USER_INFOR.
                wechat.setPlatformActionListener(wechatListener);
                wechat.authorize();
                wechat.SSOSetting(false);
                wechat.showUser(null);
            } else {
                Tools.getInstance().ShowToast(context, "打开微信失败");
            }
        } else {
            Tools.getInstance().ShowToast(this, "您未安装微信");
        }
    }

    /**
     * Wires the toolbar buttons, balance line, amount entry and submit button. onCreate calls it
     * only after the user refetch finishes, whether that fetch failed or not.
     */
    private void initViews() {
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        //提现记录按钮
        TextView cashRecord = findViewById(R.id.cash_record);
        cashRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GetCash.this, CashRecordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        LCObject user = LCUser.getCurrentUser();
        // Without a logged-in user, only the back and record buttons are wired. cashNumText and
        // cashEdit stay null, and no submit listener is set.
        if (user == null) return;
        cashNumText = findViewById(R.id.cash_num);
        // agent_cash is shown with one decimal, so 12.86 becomes 12.9.
        cashNumText.setText(String.format(Locale.CHINESE, "可提现(元)：%.1f元", user.getDouble("agent_cash")));

        cashEdit = findViewById(R.id.cash);
        allCashText = findViewById(R.id.get_all_cash);
        allCashText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LCObject lcObject = LCUser.getCurrentUser();
                // The cast truncates, so a balance of 12.86 fills in 12. The filled amount never
                // exceeds the balance and so passes SubmitCashListener's balance check.
                int maxCashNum = (int) (lcObject.getDouble("agent_cash"));
                cashEdit.setText(String.valueOf(maxCashNum));
            }
        });
        Button button = findViewById(R.id.get_cash);
        // Submission goes through SubmitCashListener, which starts the validation and server-check
        // chain.
        button.setOnClickListener(new SubmitCashListener(this));

        TextView desc = findViewById(R.id.desc);
        user.getInt("is_white");
        // The rules text is fixed. Its 5-yuan minimum, 200 cap and once-a-day rule are the limits
        // enforced by SubmitCashListener and LastCashOrderCallback.
        desc.setText("最低提现金额：5元\n提现到账时间：一般1分钟内就会到账，最迟不超过24小时\n提现日期：每天\n提现次数：每天一次\n提现手续费：无\n提现路径：到账您绑定的微信或支付宝账号\n如有疑问，请及时联系客服，定会给您解决！");

    }

    /**
     * The base context here and getResources below both go through DisplayUtil with the same
     * argument 1, so the activity and its views get the same DisplayUtil treatment.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(base, 1));
    }

    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(this, super.getResources(), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //竖屏幕，不会自动转换
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_get_cash);

        LCObject user = LCUser.getCurrentUser();
        // Without a logged-in user, the layout is shown but no listener or check state is set, and
        // initViews never runs.
        if (user == null) return;

        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        // Restores the last chosen method; -1 means none was saved.
        MMKV kv = MMKV.mmkvWithID("xmzk");
        cashType = kv.getInt("get_cash_type", -1);
        wechatCheck = findViewById(R.id.wx_check);
        // Checking WeChat without a usable openid (null, or 5 characters or fewer) unchecks it
        // again and starts bindWechat. That unchecking re-fires this listener with b false, which
        // does nothing. With a usable openid, it selects WeChat, clears Alipay and persists the
        // choice.
        wechatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    String wxOpenid = LCUser.getCurrentUser().getString("app_wx_openid");
                    if (wxOpenid == null || wxOpenid.length() <= 5) {
                        wechatCheck.setChecked(false);
                        bindWechat(GetCash.this);
                    } else {
                        //绑定过微信，可以提现
                        cashType = 1;
                        alipayCheck.setChecked(false);
                        kv.edit().putInt("get_cash_type", cashType);
                    }
                }
            }
        });
        ViewGroup wxVp = findViewById(R.id.wx_vp);
        // The row acts only while WeChat is unchecked. Its explicit setChecked(true) also fires
        // the listener above, which applies the same selection again.
        wxVp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!wechatCheck.isChecked()) {
                    String wxOpenid = LCUser.getCurrentUser().getString("app_wx_openid");
                    if (wxOpenid == null || wxOpenid.length() <= 5) {
                        wechatCheck.setChecked(false);
                        bindWechat(GetCash.this);
                    } else {
                        //绑定过微信，可以提现
                        cashType = 1;
                        alipayCheck.setChecked(false);
                        wechatCheck.setChecked(true);
                        kv.edit().putInt("get_cash_type", cashType);
                    }
                }
            }
        });
        alipayCheck = findViewById(R.id.zfb_check);
        alipayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // An account that is null, shorter than 12 characters or contains "@" counts
                    // as no Alipay binding. For example, a 13-character value containing "@" still
                    // starts startAlipayAuth.
                    String method = LCUser.getCurrentUser().getString("account");
                    if (method == null || method.length() < 12 || method.contains("@")) {
                        alipayCheck.setChecked(false);
                        startAlipayAuth();
                    } else {
                        //绑定过支付宝，可以提现
                        cashType = 0;
                        wechatCheck.setChecked(false);
                        kv.edit().putInt("get_cash_type", cashType);
                    }
                }
            }
        });
        ViewGroup zfbVp = findViewById(R.id.zfb_vp);
        // Works like the WeChat row, but for Alipay, using the same account rule.
        zfbVp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alipayCheck.isChecked()) {
                    String method = LCUser.getCurrentUser().getString("account");
                    if (method == null || method.length() < 12 || method.contains("@")) {
                        alipayCheck.setChecked(false);
                        startAlipayAuth();
                    } else {
                        //绑定过支付宝，可以提现
                        cashType = 0;
                        wechatCheck.setChecked(false);
                        alipayCheck.setChecked(true);
                        kv.edit().putInt("get_cash_type", cashType);
                    }
                }
            }
        });
        alipayAccountText = findViewById(R.id.zfb_account);
        wechatAccountText = findViewById(R.id.wx_account);


        // Sets the initial check states. The listeners are already attached, so each
        // setChecked(true) below also runs them and may set and persist cashType.
        String wxOpenid = user.getString("app_wx_openid");
        if (wxOpenid == null || wxOpenid.length() <= 5) {
            wechatCheck.setChecked(false);
            wechatAccountText.setText("未设置");
        } else {
            //绑定过微信，可以提现
            if (cashType == 1 || cashType == -1) {
                // In this branch the openid is over 5 characters, so the fired listener sets
                // cashType to 1, unchecks Alipay and persists the value. A stored -1 therefore
                // becomes 1 even before the explicit assignment.
                wechatCheck.setChecked(true);
                if (cashType == -1) {
                    cashType = 1;
                    kv.edit().putInt("get_cash_type", cashType);
                }
            } else {
                wechatCheck.setChecked(false);
            }
        }
        String method = user.getString("account");
        if (method == null || method.length() < 12 || method.contains("@")) {
            alipayCheck.setChecked(false);
            alipayAccountText.setText("未设置");
        } else {
            //绑定过支付宝，可以提现
            if (wxOpenid == null || wxOpenid.length() < 5) {
                // With no usable WeChat openid, Alipay is checked whatever the stored type. When
                // both are bound, the WeChat block has already turned a stored -1 into 1, so
                // Alipay stays unchecked; Alipay is checked only if 0 was stored.
                alipayCheck.setChecked(true);
                if (cashType == -1) {
                    cashType = 0;
                    kv.edit().putInt("get_cash_type", cashType);
                }
            } else {
                if (cashType == 0) {
                    alipayCheck.setChecked(true);
                } else {
                    alipayCheck.setChecked(false);
                }
            }
            alipayAccountText.setText("绑定的支付宝");
        }

        // Refetches the user and only then builds the rest of the screen, whether or not the fetch
        // failed.
        user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
            @Override
            public void done(LCObject avObject, LCException avException) {
                initViews();
            }
        }));

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * This is the last step before the server call, reached from PermissionAdCallback after the
     * daily and permission checks pass. With the HUD showing, it looks up the user's newest
     * agent_order with is_weiquan 1. AgentOrderCallback submits only when none exists.
     */
    protected void checkAndSubmitCash(int cashNum) {
        LCUser currentUser = LCUser.getCurrentUser();
        Tools.getInstance().ShowHud(GetCash.this);
        LCQuery<LCObject> query = new LCQuery<>("agent_order");
        query.whereEqualTo("user_id", currentUser.getObjectId());
        query.whereEqualTo("is_weiquan", 1);
        query.orderByDescending("createdAt");
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new AgentOrderCallback(GetCash.this, cashNum, currentUser)));
    }


}
