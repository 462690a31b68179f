/*
 * Shows a tab bar over a ViewPager whose pages come from PDDFragmentAdapter, under a toolbar with
 * a fixed title, a back button and a status bar styled in initView. A store button registers a
 * callback with PddAuthUtils. When onauth runs, it asks the cloud function pdd_api for a promotion
 * link tagged with the current user's objectId. The reply either launches a WeChat mini program or
 * is handed to Tools.openPdd2. The toolbar back button and the back key both finish the activity
 * with the same slide-out animation.
 */
package com.daltatro.xiami.view.pdd;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.HashMap;
import java.util.Map;

public class PddActivity extends MyBaseActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Built in setupTabs from the support fragment manager; it supplies the pages that
     * setupWithViewPager turns into tabs.
     */
    private PDDFragmentAdapter fragmentAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdd;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // Pushes the toolbar down by the status bar height so its contents are not drawn under the
        // status bar.
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        // setStatusBarColor returns the view that colours the status bar, and that view's
        // background is then replaced with the shape_liner_color3 drawable.
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        viewPager = (ViewPager) this.findViewById(R.id.vp_FindFragment_pager);
        TextView name = (TextView) this.findViewById(R.id.app_name);
        name.setText("拼多多 搜索商品领返现");
        TextView store = (TextView) this.findViewById(R.id.store);
        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is wrapped in an IAuth callback handed to PddAuthUtils together with
                // this activity, so nothing is sent until onauth is called back.
                PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        // Needs a logged-in user, because its objectId is sent as
                        // custom_parameters to tie the generated link to that user.
                        final LCObject user = LCUser.getCurrentUser();
                        // The HUD shown here is hidden first thing in done, whatever the outcome.
                        Tools.getInstance().ShowHud(PddActivity.this);
                        Map<String, Object> params = new HashMap<>();
                        params.put("api_type", "GENERATE_CMS_PROM_URL");
                        params.put("pid", Tools.getInstance().pdd_agent_pid);
                        params.put("generate_mobile", "true");
                        params.put("custom_parameters", user.getObjectId());
                        // Runs pdd_api in the background and delivers its String result or an
                        // LCException to done through a single-observer adapter.
                        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String object, LCException e) {
                                Tools.getInstance().HideHud();
                                // An exception, a null result or the literal string error all
                                // count as failure; ShowError receives e, which is null in the
                                // last two cases.
                                if (e != null || object == null || object.equals("error")) {
                                    Tools.getInstance().ShowError(PddActivity.this, e);
                                } else {
                                    try {
                                        JSONObject json = JSON.parseObject(object);
                                        // Expected shape: cms_promotion_url_generate_response
                                        // holding url_list, whose first entry carries we_app_info
                                        // with user_name and page_path; only that first entry is
                                        // used.
                                        json = json.getJSONObject("cms_promotion_url_generate_response");
                                        if (json != null) {
                                            JSONArray jsonArray = json.getJSONArray("url_list");
                                            json = jsonArray.getJSONObject(0);
                                            // With WeChat present the link opens as a release-type
                                            // mini program from we_app_info; otherwise the whole
                                            // url entry goes to Tools.openPdd2.
                                            if(Tools.getInstance().isWechatExist(PddActivity.this)){
                                                JSONObject jp = json.getJSONObject("we_app_info");
                                                WXLaunchMiniProgram.Req r = new WXLaunchMiniProgram.Req();
                                                r.userName = jp.getString("user_name");
                                                r.path = jp.getString("page_path");
                                                r.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                                                Tools.getInstance().miniprograme_api.sendReq(r);
                                            } else {
                                                Tools.getInstance().openPdd2(PddActivity.this, json);
                                            }
                                            // The same toast follows either route.
                                            Tools.getInstance().ShowToast(PddActivity.this, "直接下单就有返现！");
                                        } else {
                                            Tools.getInstance().ShowToast(PddActivity.this, "网络错误，请重试 或 联系客服");
                                        }
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                        Tools.getInstance().ShowToast(PddActivity.this, "网络错误，请重试 或 联系客服");
                                    }
                                }
                            }
                        }));
                    }
                }, PddActivity.this);
            }
        });
        // Hidden right after its click listener is attached; the listener stays set on the view.
        store.setVisibility(View.GONE);
        ImageButton back = (ImageButton) this.findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so this screen slides out to the right while the one below
                // uses anim_no.
                PddActivity.this.overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });
        setupTabs();
    }

    /**
     * Binds the adapter to the pager, then the tab bar to the pager; scrollable mode lets more
     * tabs than fit be swiped sideways.
     */
    private void setupTabs() {
        tabLayout = (TabLayout) this.findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        fragmentAdapter = new PDDFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(fragmentAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // setupWithViewPager builds tabs from the adapter already set on the pager, so setAdapter
        // must come first.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled, giving the same slide-out exit as the toolbar button;
        // false is returned for every key, so none is reported as consumed.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK: {
                finish();
                PddActivity.this.overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
                break;
            }
        }
        return false;
    }
}
