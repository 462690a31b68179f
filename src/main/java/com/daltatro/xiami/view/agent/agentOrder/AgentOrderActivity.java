/*
 * Hosts the agent order screen: a three-tab ViewPager fed by AgentOrderFragmentAdapter, plus two
 * menus that act on an order number the user types in. initView stamps the visit time into the
 * MMKV store "SP", wires the menus and back button, then calls setupTabs, which needs viewPager
 * already looked up. The friends' orders tab carries a count badge taken from the main activity's
 * nextAgentOrderCount, and selecting that tab zeroes the shared count, hides the badge and stamps
 * a second time. The find menu opens FindAgentOrderActivity with the entered number, while the
 * lost menu sends it to the get_lost_order cloud function and turns the returned code into a
 * toast.
 */
package com.daltatro.xiami.view.agent.agentOrder;

import android.content.Intent;
import android.content.SharedPreferences;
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
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.me.GetOrder;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AgentOrderActivity extends MyBaseActivity {
    /**
     * Looked up in initView before setupTabs runs; setupTabs and its page listener both use it.
     */
    private ViewPager viewPager;

    @Override
    protected void initData() {

    }


    /**
     * The titles list both labels the tabs and sets the page count through the adapter, so adding
     * a title adds a page.
     */
    private void setupTabs() {
        TabLayout tab = (TabLayout) findViewById(R.id.tab_FindFragment_title);
        tab.setTabMode(TabLayout.MODE_FIXED);
        List<String> titles = new ArrayList<>();
        titles.add("我的订单");
        titles.add("好友订单");
        titles.add("内部群下单奖励");
        AgentOrderFragmentAdapter viewPagerAdapter = new AgentOrderFragmentAdapter(getSupportFragmentManager(), titles);
        // The adapter must be set before setupWithViewPager below, which builds the tabs from the
        // adapter's page titles.
        viewPager.setAdapter(viewPagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 1 is the friends' orders tab, the only tab that can carry a badge.
                if( position == 1)
                {
                    // orderBadge exists only if setupTabs saw a positive count, and the count
                    // check keeps the reset and timestamp from repeating on later visits to this
                    // tab.
                    if( orderBadge != null) {
                        if( Tools.getInstance().getMainActivity().nextAgentOrderCount > 0) {
                            Tools.getInstance().getMainActivity().nextAgentOrderCount = 0;
                            orderBadge.setVisible(false);
                            MMKV mmkv = MMKV.mmkvWithID("SP");
                            SharedPreferences.Editor editor = mmkv.edit();
                            Date date = new Date();
                            // Records when friends' orders were last viewed, in yyyy-MM-dd
                            // HH:mm:ss form under LAST_NEXT_AGENT_TIME.
                            editor.putString("LAST_NEXT_AGENT_TIME",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINESE).format(date));
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



        // Creates one tab per adapter page and replaces any existing tabs, so the badge below must
        // be attached after this call or it would be lost.
        tab.setupWithViewPager(viewPager);

        // Shows the pending friend-order count on tab 1; e.g. a count of 5 shows a badge of 5 that
        // stays until that tab is selected.
        if( Tools.getInstance().getMainActivity().nextAgentOrderCount > 0) {
            if( tab.getTabCount() > 1) {
                if(tab.getTabAt(1) != null) {
                    orderBadge = tab.getTabAt(1).getOrCreateBadge();
                    orderBadge.setNumber(Tools.getInstance().getMainActivity().nextAgentOrderCount);
                    orderBadge.setVisible(true);
                }
            }
        }


        // Starts on the own-orders tab, so the badge stays visible until the user moves to tab 1.
        viewPager.setCurrentItem(0);
    }
    /**
     * Badge on the friends' orders tab; stays null when setupTabs found no pending count.
     */
    private BadgeDrawable orderBadge;


    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        // Stamps the time the screen was opened under LAST_AGENT_TIME in the "SP" MMKV instance,
        // in yyyy-MM-dd HH:mm:ss form.
        MMKV mmkv = MMKV.mmkvWithID("SP");
        SharedPreferences.Editor editor = mmkv.edit();
        Date date = new Date();
        editor.putString("LAST_AGENT_TIME",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINESE).format(date));

        // The yushou view is made visible only while the showYuShowTip flag in Tools is set;
        // otherwise it keeps its layout visibility.
        if(Tools.getInstance().showYuShowTip) {
            ViewGroup vg = findViewById(R.id.yushou);
            vg.setVisibility(View.VISIBLE);
        }

        viewPager = findViewById(R.id.vp_FindFragment_pager);
        TextView find = (TextView) findViewById(R.id.find);

        find.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                XPopup.Builder dialog = new
                        XPopup.Builder(AgentOrderActivity.this);
                // Item 0 opens the GetOrder tutorial on copying an order number, and item 1 asks
                // for the number itself.
                dialog.asCenterList("查找订单",new String[]{"复制订单号教程","提交订单号"}, new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        if( position == 0) {
                            Intent intent = new Intent(AgentOrderActivity.this, GetOrder.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                        } else {
                            new
                                    XPopup.Builder(AgentOrderActivity.this)
                                    .asInputConfirm("填写订单号", "输入或粘贴订单号", new OnInputConfirmListener() {
                                        @Override
                                        public void onConfirm(String text) {
                                            // Only input longer than 8 characters is accepted;
                                            // e.g. "12345678" is rejected with an invalid-number
                                            // toast, while a 9-character entry opens
                                            // FindAgentOrderActivity with the text as an Intent
                                            // extra.
                                            if( text != null && text.length() > 8) {
                                                //加载订单详情
                                                Intent itent = new Intent(AgentOrderActivity.this, FindAgentOrderActivity.class);
                                                itent.putExtra("taobao_order_id",text);
                                                startActivity(itent);
                                                overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                                            } else {
                                                Tools.getInstance().ShowToast(AgentOrderActivity.this,"不是正确的订单号");
                                            }
                                        }
                                    })
                                    .show();
                        }


                    }
                })
                        .show();
            }
        });

        TextView lost = (TextView) findViewById(R.id.lost);

        lost.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                XPopup.Builder dialog = new
                        XPopup.Builder(AgentOrderActivity.this);
                // Same two-item menu as find, but a submitted number goes to the server so that an
                // order missing from the user's list can be recovered.
                dialog.asCenterList("找回订单",new String[]{"复制订单号教程","提交订单号"}, new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        if( position == 0) {
                            Intent intent = new Intent(AgentOrderActivity.this,GetOrder.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                        } else {
                            new
                                    XPopup.Builder(AgentOrderActivity.this)
                                    .asInputConfirm("填写订单号", "输入或粘贴订单号", new OnInputConfirmListener() {
                                        @Override
                                        public void onConfirm(String text) {
                                            if( text != null && text.length() > 8) {
                                                // Requires a logged-in user: the request sends the
                                                // current user's object id together with the entered
                                                // order id.
                                                LCUser currentUser = LCUser.getCurrentUser();
                                                Map<String, Object> map = new HashMap<>();
                                                map.put("user_id", currentUser.getObjectId());
                                                map.put("order_id",text);

                                                // The HUD stays up until the callback hides it;
                                                // onResume also hides any HUD still showing when the
                                                // activity returns to the front.
                                                Tools.getInstance().ShowHud(AgentOrderActivity.this);

                                                LCCloud.<Number>callFunctionInBackground("get_lost_order", map)
                                                        .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {
                                                            @Override
                                                            public void done(Number code, LCException e) {
                                                                Tools.getInstance().HideHud();
                                                                // Code 1 means the order was recovered and a refresh
                                                                // will show it; -1 invalid number, -2 network error,
                                                                // -3 already the user's order, -4 someone else's
                                                                // order, -5 no such order, -6 group-buy order that
                                                                // cannot be recovered; any other code gets an
                                                                // unknown-error toast. A failed call goes to
                                                                // ShowError instead.
                                                                if (null == e) {
                                                                    if( code.intValue() == -1) {
                                                                        Tools.getInstance().ShowToast(AgentOrderActivity.this,"不是正确的订单号");
                                                                    } else if( code.intValue() == 1) {
                                                                        Tools.getInstance().ShowToast(AgentOrderActivity.this,"已经帮您找回，请刷新");
                                                                    } else if( code.intValue() == -2) {
                                                                        Tools.getInstance().ShowToast(AgentOrderActivity.this,"网络错误，请重试 或 联系客服");
                                                                    } else if( code.intValue() == -3) {
                                                                        Tools.getInstance().ShowToast(AgentOrderActivity.this,"已经是您的订单，不需要找回");
                                                                    } else if( code.intValue() == -4) {
                                                                        Tools.getInstance().ShowToast(AgentOrderActivity.this,"这是别人的订单");
                                                                    } else if( code.intValue() == -5) {
                                                                        Tools.getInstance().ShowToast(AgentOrderActivity.this,"不存在这个订单");
                                                                    } else if( code.intValue() == -6) {
                                                                        Tools.getInstance().ShowToast(AgentOrderActivity.this,"这个订单为团购订单，无法找回");
                                                                    } else{
                                                                        Tools.getInstance().ShowToast(AgentOrderActivity.this,"未知错误");
                                                                    }
                                                                } else {
                                                                    Tools.getInstance().ShowError(AgentOrderActivity.this,e);
                                                                }
                                                            }
                                                        }));
                                            } else {
                                                Tools.getInstance().ShowToast(AgentOrderActivity.this,"不是正确的订单号");
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                        .show();
            }
        });



        ImageButton myBtn = findViewById(R.id.back_btn);
        myBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void
            onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        setupTabs();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes with the same slide-right exit as the toolbar button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        Tools.getInstance().HideHud();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_agent_order;
    }
}
