/*
 * Lets the logged-in user bind or change a payout account and the account holder's name. onCreate
 * sets the layout and then calls initViews, which fills both text fields from the current user's
 * "account" and "account_name" fields and wires the bind button. That button checks that the
 * account is an email or mobile number and that the name is Chinese characters. It then asks the
 * "is_account_only" cloud function whether the account is free. If it is, the fields are saved on
 * the current user and the screen closes with a slide-right transition.
 */
package com.daltatro.xiami.view.login;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.Tools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BindCashAccount
        extends AppCompatActivity
{
    /**
     * Holds the typed account. The bind listener reads it when the button is pressed.
     */
    private TextView accountText;
    private TextView accountNameText;

    /**
     * Runs before onCreate. DisplayUtil wraps the base context with a factor of 1.0F, the same
     * factor that getResources passes below.
     */
    @Override
    protected void attachBaseContext(final Context newBase)
    {
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1.0F));
    }

    @Override
    public Resources getResources()
    {
        return DisplayUtil.getResources(this, super.getResources(), 1.0F);
    }

    /**
     * Finds the views, fills them from the current user and installs the click listeners. It needs
     * the layout set by onCreate first, because without it every findViewById here returns null.
     */
    private void initViews()
    {
        ((ImageButton)findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The overridePendingTransition call after finish sets the exit animation to slide
                // right. The same pair is used wherever this screen closes.
                BindCashAccount.this.finish();
                BindCashAccount.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        this.accountText = ((TextView)findViewById(R.id.cash_account));


        LCObject user = LCUser.getCurrentUser();
        // With no logged-in user, setup stops here. The status bar styling, the prefill and the
        // bind listener are all skipped, so the bind button has no listener.
        if (user == null)
        {
            return;
        }
        // Pushes the toolbar down by the status bar height, then covers the white status bar with
        // the shape_liner_color3 drawable.
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup)findViewById(R.id.toolbar));
        View statusBar = BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
        statusBar.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        this.accountText = ((TextView)findViewById(R.id.cash_account));
        // A missing field yields null, which is shown as an empty string instead.
        String stored = user.getString("account");
        String text = "";
        if (stored != null) {
            text = stored;
        }
        this.accountText.setText(text);



        this.accountNameText = ((TextView)findViewById(R.id.cash_account_name));

        stored = user.getString("account_name");
        text = "";
        if (stored != null) {
            text = stored;
        }
        this.accountNameText.setText(text);

        ((Button)findViewById(R.id.bind)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String account = accountText.getText().toString();
                // extra mobile number segment accepted besides the library defaults
                List<String> whiteList = Arrays.asList(new String[] { "195" });

                boolean ok = false;
                if ((account.length() > 5)&&(account.contains("@")&&RegexUtils.isEmail(account))
                        ||(!account.contains("@")&&RegexUtils.isMobileExact(account, whiteList))) {
                    ok = true;
                }else{
                    Tools.getInstance().ShowToast(BindCashAccount.this, "正确的支付宝账号为手机号或邮箱地址");
                }



                if(ok) {

                    String  accountName = accountNameText.getText().toString();
                    // The name must be at least two characters and pass RegexUtils.isZh. An empty
                    // or one-character name falls through to the toast below.
                    if((accountName.length()>1)&&RegexUtils.isZh(accountName)){
                        Tools.getInstance().ShowHud(BindCashAccount.this);


                        // The cloud function receives only the account. Its Number reply picks a
                        // branch: -1 and any unlisted value show a retry toast, -2 means a new
                        // account, and 1 means some user already holds it.
                        Map<String, Object> parameters = new HashMap<>();
                        parameters.put("account", account);
                        LCCloud.<Number>callFunctionInBackground("is_account_only", parameters).
                                subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {
                                    @Override
                                    public void done(Number retValue, LCException e) {
                                        // The first HUD is hidden before branching. The save
                                        // branches open a new HUD, which their save callback
                                        // hides.
                                        Tools.getInstance().HideHud();
                                        if(e==null) {
                                            if(retValue.intValue()==-1){
                                                Tools.getInstance().ShowToast(BindCashAccount.this, "出错，请重试 或 联系客服");
                                            }else if(retValue.intValue()==-2) {
                                                //新的帐号
                                                Tools.getInstance().ShowHud(BindCashAccount.this);
                                                LCObject currentUser = LCUser.getCurrentUser();
                                                // setFetchWhenSave asks the save to return the
                                                // object's updated fields, so the local current user
                                                // reflects them.
                                                currentUser.setFetchWhenSave(true);
                                                // Both fields are written only in this new-account
                                                // branch. The screen closes only after the save
                                                // succeeds; on failure the error is shown and the
                                                // user stays here to retry.
                                                currentUser.put("account", account);
                                                currentUser.put("account_name", accountName);
                                                currentUser.saveInBackground().
                                                        subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                            @Override
                                                            public void done(LCException e) {
                                                                Tools.getInstance().HideHud();
                                                                if (e == null) {

                                                                    BindCashAccount.this.finish();
                                                                    BindCashAccount.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                                                                } else
                                                                    Tools.getInstance().ShowError(BindCashAccount.this, e);
                                                            }
                                                        }));

                                            }else if(retValue.intValue()==1){
                                                //己经绑定过了
                                                LCObject currentUser = LCUser.getCurrentUser();
                                                String oldAccount = currentUser.getString("account");
                                                // An already bound account is accepted only when it
                                                // equals the current user's stored account. In that
                                                // case just the name is updated; any other owner
                                                // gets the taken toast.
                                                if((oldAccount!=null)&&oldAccount.equals(account)) {
                                                    Tools.getInstance().ShowHud(BindCashAccount.this);
                                                    currentUser.setFetchWhenSave(true);
                                                    currentUser.put("account_name", accountName);
                                                    currentUser.saveInBackground().
                                                            subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                                @Override
                                                                public void done(LCException e) {
                                                                    Tools.getInstance().HideHud();
                                                                    if (e == null) {

                                                                        BindCashAccount.this.finish();
                                                                        BindCashAccount.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                                                                    } else
                                                                        Tools.getInstance().ShowError(BindCashAccount.this, e);
                                                                }
                                                            }));
                                                }else{
                                                    Tools.getInstance().ShowToast(BindCashAccount.this, "该支付宝账号已经被别人绑定了，请更换或联系客服。");
                                                }


                                            }else {
                                                Tools.getInstance().ShowToast(BindCashAccount.this, "出错，请重试 或 联系客服");
                                            }
                                        }
                                        else
                                            Tools.getInstance().ShowError(BindCashAccount.this, e);

                                    }
                                }));

                    }else {
                        Tools.getInstance().ShowToast(BindCashAccount.this, "正确的姓名：长度为2到4个的汉字");
                    }
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked before setContentView, and initViews must come after setContentView
        // because it looks up views from that layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_bind_cash_account);
        this.initViews();

    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

}
