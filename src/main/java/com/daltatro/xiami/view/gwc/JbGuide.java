/*
 * Shows a price-protection guide for the mall named by the launching intent's "mall" extra ("jd",
 * "tb" or "vip") and routes the main button to that mall. The extra is read once in initView and
 * kept in a field, which both the button label and the click handler compare against. JD goes
 * through the Kepler web view service, Taobao through BuyUtil, and VIP hands off to VipJbGuide.
 * Three rule links open fixed pages in SelItemWeb. The back button and the back key both finish
 * with the same slide-right exit animation.
 */
package com.daltatro.xiami.view.gwc;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;

import com.blankj.utilcode.util.BarUtils;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;
import com.kepler.jd.sdk.exception.KeplerAttachException;
import com.kepler.jd.sdk.exception.KeplerBufferOverflowException;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.widget.MyBaseActivity;

import org.json.JSONException;

public class JbGuide extends MyBaseActivity {

    /**
     * Holds the mall code that decides the button label and where a click goes; the empty default
     * is overwritten in initView.
     */
    private String mall = "";

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        final Intent intent = getIntent();
        mall = intent.getStringExtra("mall");

        // Pushes the toolbar down by the status bar height so it is not drawn under the status
        // bar, then colours the status bar and gives it the gradient background.
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup)findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        final ImageButton back_btn = (ImageButton)this.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JbGuide.this.finish();
                JbGuide.this.overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        final TextView go_jb = (TextView)this.findViewById(R.id.go_jb);

        // Only "jd" and "vip" change the label; "tb" and any other value keep the text from the
        // layout.
        if(mall.equals("jd")) {
            go_jb.setText("前往京东 一键价保");
        }
        if(mall.equals("vip")) {
            go_jb.setText("前往唯品会 一键价保");
        }

        go_jb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Codes are compared exactly, so a value outside "jd", "tb" and "vip" makes a
                // click do nothing.
                if(mall.equals("jd")) {

                    // The JD page is opened only when the JD app is detected; otherwise the user
                    // just sees an install prompt.
                    if(Tools.getInstance().isJdExist(JbGuide.this)) {

                        OpenAppAction openAppAction = new OpenAppAction() {
                            @Override
                            public void onStatus(final int status) {
                                // Status 3 is the only one acted on: it sets the shared goJD flag
                                // on the Tools singleton, and every other status is ignored.
                                if(status == 3) {

                                    Tools.getInstance().goJD = true;

                                }
                            }
                        };
                        KeplerAttachParameter keplerAttachParameter= new KeplerAttachParameter();
                        // The user id is attached only when a LeanCloud user is logged in. If any
                        // put throws, the rest of this block is skipped and the page still opens
                        // with whatever was attached so far.
                        try {
                            LCObject currentUser = LCUser.getCurrentUser();
                            if(currentUser != null) {
                                keplerAttachParameter.putKeplerAttachParameter("id", currentUser.getObjectId());
                            }
                            keplerAttachParameter.putKeplerAttachParameter("appName", "比价助手");
                            keplerAttachParameter.putKeplerAttachParameter("appSchema", "sdkbackYOUR_KEPLER_APP_KEY");
                            keplerAttachParameter.putKeplerAttachParameter("appBundleId", "com.daltatro.xiami");
                        } catch (KeplerAttachException e) {
                        } catch (KeplerBufferOverflowException e1) {
                        }
                        // A JSONException from opening the page shows the same install prompt as a
                        // missing JD app.
                        try {
                            KeplerApiManager.getWebViewService().openJDUrlPage(
                                    "https://msitepp-fm.jd.com/rest/priceprophone/priceProPhoneMenu",
                                    keplerAttachParameter,JbGuide.this,
                                    openAppAction,
                                    5);
                        } catch (JSONException e) {
                            Tools.getInstance().ShowToast(JbGuide.this,"请先安装京东APP");
                        }

                    }else {

                        Tools.getInstance().ShowToast(JbGuide.this,"请先安装京东APP");

                    }

                } else if(mall.equals("tb")) {

                    // Taobao opens its price-center URL through BuyUtil with no app check here.
                    BuyUtil.ShowTaobaoByUrl(JbGuide.this, "https://pages.tmall.com/wow/z/marketing-tools/mkt/price-center");

                } else if(mall.equals("vip")) {

                        // VIP gets an in-app second guide step instead of opening the mall
                        // directly.
                        Intent intent = new Intent(JbGuide.this,
                                VipJbGuide.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left,R.anim.anim_no);

                }

            }
        });

        // Each rule link opens a fixed rules page in SelItemWeb through the "websiteUrl" extra, no
        // matter which mall was chosen.
        TextView jd_rule = (TextView)this.findViewById(R.id.jd_rule);
        jd_rule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(JbGuide.this, SelItemWeb.class);
                intent.putExtra("websiteUrl","https://msitepp-fm.jd.com/rest/priceprophone/pricerule");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
            }
        });

        TextView tb_rule = (TextView)this.findViewById(R.id.tb_rule);
        tb_rule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(JbGuide.this, SelItemWeb.class);
                intent.putExtra("websiteUrl","https://pages.tmall.com/wow/z/act/22351/priceprotection");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
            }
        });
        TextView vip_rule = (TextView)this.findViewById(R.id.vip_rule);
        vip_rule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(JbGuide.this, SelItemWeb.class);
                intent.putExtra("websiteUrl","https://mst.vip.com/9_23qAPyWSpMHIO6oy_V1A.php?wapid=mst_100018448&_src=mst&extra_banner=0&nova=1&nova_platform=1&mst_page_type=guide");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
            }
        });

    }

    /**
     * Back finishes with the same exit animation as the back button. False is returned for every
     * key, so the event is always reported as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);

        }

        return false;

    }

    @Override
    protected int getLayoutId() {

        return R.layout.activity_jb_guide;

    }

}
