/*
 * Shows an agent's earnings report from a user record passed in the starting Intent: pending and
 * total rewards, today and yesterday, this month and last month cash estimates and order counts. A
 * row of tappable labels each opens a dialog that explains its figure. initData unpacks the record
 * into agentUser and initView reads it, so the field must be set before the view is built. The
 * stored daily and monthly figures belong to agent_time, the moment they were last written. Before
 * display, initView shifts or clears them in local variables when that moment lies in a different
 * day or month than now, and shows the results without writing them back to the record.
 */
package com.daltatro.xiami.view.agent;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.leancloud.LCParcelableObject;
import cn.leancloud.LCUser;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

public class UserAgentReportActivity extends MyBaseActivity {


    /**
     * Set once in initData from the Intent parcel; initView fills the figure views only when it is
     * non-null.
     */
    private LCUser agentUser;
    @Override
    protected void initData() {
        super.initData();
        // Expects an LCParcelableObject under the "user" extra, and the cast below requires the
        // wrapped object to be an LCUser.
        LCParcelableObject parcelableUser = getIntent().getParcelableExtra("user");
        agentUser = (LCUser) parcelableUser.object();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Pushes the toolbar down by the status bar height so it is not drawn beneath the status
        // bar.
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        // setStatusBarColor returns the status bar view it colored, and that view then gets the
        // gradient drawable, so the bar matches the toolbar rather than staying plain white.
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton myBtn = findViewById(R.id.back_btn);
        // The toolbar button and the hardware back key in onKeyDown both finish with the same
        // slide-right exit animation.
        myBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void
            onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        if( agentUser != null) {
            TextView agent_e_cash = findViewById(R.id.agent_e_cash);
            double aec = agentUser.getDouble("agent_e_cash");
            // Negative pending cash is shown as zero; for example -1.5 displays as 0.00, while
            // 12.3 displays as 12.30 after the two-decimal format.
            if( aec < 0) {
                aec = 0;
            }
            agent_e_cash.setText(String.format(Locale.CHINESE, "%.2f", aec));

            TextView agent_total_cash = findViewById(R.id.agent_total_cash);
            agent_total_cash.setText(String.format(Locale.CHINESE, "%.2f", agentUser.getDouble("agent_total_cash")));


            // agent_time marks when the daily and monthly counters were last written; the two
            // blocks below compare it with nowTime to decide which stored values still apply.
            Date agentTime = agentUser.getDate("agent_time");
            Date nowTime = new Date();

            // Copied into locals so the rollover blocks can reassign them without touching
            // agentUser.
            Double agent_today_e_cash = agentUser.getDouble("agent_today_e_cash");
            Double agent_yesterday_e_cash = agentUser.getDouble("agent_yesterday_e_cash");
            Double agent_this_month_cash =agentUser.getDouble("agent_this_month_cash");
            Double agent_last_month_cash = agentUser.getDouble("agent_last_month_cash");
            int agent_today_order_num = agentUser.getInt("agent_today_order_num");
            int agent_yesterday_order_num = agentUser.getInt("agent_yesterday_order_num");
            int agent_this_month_order_num = agentUser.getInt("agent_this_month_order_num");
            int agent_last_month_order_num = agentUser.getInt("agent_last_month_order_num");


            if(agentTime != null)
            {
                // Daily rollover is needed only when agent_time falls on a different calendar day
                // than now; DateUtils.isSameDay ignores the time of day.
                if(!(DateUtils.isSameDay(agentTime,nowTime)))
                {
                    // Stored "today" values become "yesterday" values when the record is from yesterday
                    try {
                        // A non-zero result clears today's stored figures before they move, so
                        // yesterday shows 0; a zero result carries stored today's cash and count
                        // into yesterday, e.g. stored 8.50 with 3 orders gives yesterday 8.50 and
                        // 3.
                        int YesterDayNum = TimeUtil.isYeaterday(agentTime,nowTime);
                        if(YesterDayNum != 0) {
                            agent_today_e_cash = 0.0;
                            agent_today_order_num = 0;
                        }
                        agent_yesterday_e_cash = agent_today_e_cash;
                        agent_yesterday_order_num = agent_today_order_num;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Runs after the try even when parsing throws, so today always reads 0 once
                    // agent_time is on another day; after a ParseException yesterday keeps its
                    // stored values.
                    agent_today_e_cash = 0.0;
                    agent_today_order_num = 0;

                }
            }


            if(agentTime != null)
            {
                Calendar setCalendar = Calendar.getInstance();
                setCalendar.setTime(agentTime);
                Calendar nowCalendar = Calendar.getInstance();
                nowCalendar.setTime(nowTime);
                int setYear = setCalendar.get(Calendar.YEAR);
                int nowYear = nowCalendar.get(Calendar.YEAR);

                // Calendar.MONTH is zero-based, so adding 1 gives months 1 to 12 for the
                // comparisons below.
                int setmonth = (setCalendar.get(Calendar.MONTH) + 1);
                int nowmonth = (nowCalendar.get(Calendar.MONTH) + 1);

                // Monthly rollover applies when agent_time is in another month or year; the
                // previous month wraps across the year, e.g. now month 1 of year Y compares
                // against month 12 of year Y-1.
                if( setmonth != nowmonth || setYear != nowYear) {
                    int compareMonth = nowmonth;
                    int comparateYear = nowYear;
                    if( nowmonth == 1) {
                        compareMonth = 12;
                        comparateYear = nowYear - 1;
                    } else {
                        compareMonth = nowmonth - 1;
                    }

                    // If agent_time is not exactly in the previous month, both months end up 0;
                    // e.g. stored month 11 with now month 1 clears both. If it is the previous
                    // month, the stored this-month figures move to last month and this month
                    // restarts at 0.
                    if(setmonth != compareMonth || setYear != comparateYear) {
                        agent_this_month_cash = 0.0;
                        agent_this_month_order_num = 0;
                    }
                    agent_last_month_cash = agent_this_month_cash;
                    agent_this_month_cash = 0.0;

                    agent_last_month_order_num = agent_this_month_order_num;
                    agent_this_month_order_num = 0;
                }

            }

            TextView t_agent_this_month_cash = findViewById(R.id.this_month_cash);
            // Cash figures use %.2f and counts %d, all with Locale.CHINESE.
            t_agent_this_month_cash.setText(String.format(Locale.CHINESE, "%.2f", agent_this_month_cash));

            TextView m_agent_last_month_cash = findViewById(R.id.last_month_cash);
            m_agent_last_month_cash.setText(String.format(Locale.CHINESE, "%.2f", agent_last_month_cash));

            TextView today_e_cash = findViewById(R.id.today_e_cash);
            today_e_cash.setText(String.format(Locale.CHINESE, "%.2f", agent_today_e_cash));

            TextView yes_e_cash = findViewById(R.id.yes_e_cash);
            yes_e_cash.setText(String.format(Locale.CHINESE, "%.2f", agent_yesterday_e_cash));

            TextView today_order_num = findViewById(R.id.today_order_num);
            today_order_num.setText(String.format(Locale.CHINESE, "%d", agent_today_order_num));

            TextView yes_order_num = findViewById(R.id.yesterday_order_num);
            yes_order_num.setText(String.format(Locale.CHINESE, "%d", agent_yesterday_order_num));

            TextView tm_order_num = findViewById(R.id.this_month_order_num);
            tm_order_num.setText(String.format(Locale.CHINESE, "%d", agent_this_month_order_num));

            TextView lm_order_num = findViewById(R.id.last_month_order_num);
            lm_order_num.setText(String.format(Locale.CHINESE, "%d", agent_last_month_order_num));
        }


        // The ten row ids line up by index with itemLabels and itemDescriptions; the index saved
        // as each row's tag picks the dialog title and text, so the three arrays must keep the
        // same order and length.
        int [] rowId = {R.id.desc1,R.id.desc2,R.id.desc3,R.id.desc4,R.id.desc5,R.id.desc6,R.id.desc7,R.id.desc8,R.id.desc9,R.id.desc10};
        for( int i=0; i<rowId.length; i++)
        {
            ViewGroup itemView = findViewById(rowId[i]);
            itemView.setTag(i);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag carries the loop index into the listener, since the anonymous class
                    // cannot use the changing loop variable i.
                    int index = (Integer)v.getTag();
                    Tools.getInstance().ShowDialogOneBtnContentLeft(UserAgentReportActivity.this,itemLabels[index],itemDescriptions[index]);
                }
            });
        }



    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }


    /**
     * Field initializers run at construction, before initView, so the click listeners find both
     * arrays filled.
     */
    private String[] itemLabels = {"待到账金额","累计奖励","今日预估返现","今日订单数","昨日预估返现","昨日订单数","本月预估返现","本月订单数","上月预估返现","上月订单数"};
    private String[] itemDescriptions = {"已经确认收货，但是还没过7天确认期的返现。\n确认收货7天后，会转入可提现金额","账号至今的总返现，未扣除退货","今天的所有预估返现总和(包括自己、一级、二级的所有订单)，未扣除退货","今天的所有订单数总和(包括自己、一级、二级的所有订单)，未扣除退货","昨天的所有预估返现总和(包括自己、一级、二级的所有订单)，未扣除退货","昨天的所有订单数总和(包括自己、一级、二级的所有订单)，未扣除退货","这个月1号到现在的所有预估返现总和(包括自己、一级、二级的所有订单)，未扣除退货","这个月1号到现在的所有订单数总和(包括自己、一级、二级的所有订单)，未扣除退货","上个月的所有预估返现总和(包括自己、一级、二级的所有订单)，未扣除退货","上个月的所有订单数总和(包括自己、一级、二级的所有订单)，未扣除退货"};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_agent_report;
    }
}
