/*
 * Shows the logged-in user's agent earnings report from fields read off the current LeanCloud
 * user, and opens an explanatory dialog for each of the ten report items. The daily and monthly
 * figures are stored alongside agent_time, which initView treats as the day they refer to. Before
 * display it rolls them forward: when agent_time is on an earlier day, the stored today values
 * become yesterday's, or zero if more than a day has passed, and today is zeroed. Months are
 * shifted the same way. The back button and the back key both finish with the same slide-out
 * animation.
 */
package com.daltatro.xiami.view.agent;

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
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

public class AgentReportActivity extends MyBaseActivity {

    /**
     * Dialog titles, index-aligned with itemDescriptions and with desc_ids in initView; all three
     * must keep ten entries in the same order.
     */
    private String[] itemTitles = {"待到账金额","累计奖励","今日预估返现","今日订单数","昨日预估返现","昨日订单数","本月预估返现","本月订单数","上月预估返现","上月订单数"
    };

    private String[] itemDescriptions = {
            "已经确认收货，但是还没过7天确认期的返现。\n确认收货7天后，会转入可提现金额",
            "账号至今的总返现，未扣除退货",
            "今天的所有预估返现总和(包括自己、一级、二级的所有订单)，未扣除退货",
            "今天的所有订单数总和(包括自己、一级、二级的所有订单)，未扣除退货",
            "昨天的所有预估返现总和(包括自己、一级、二级的所有订单)，未扣除退货",
            "昨天的所有订单数总和(包括自己、一级、二级的所有订单)，未扣除退货",
            "这个月1号到现在的所有预估返现总和(包括自己、一级、二级的所有订单)，未扣除退货",
            "这个月1号到现在的所有订单数总和(包括自己、一级、二级的所有订单)，未扣除退货",
            "上个月的所有预估返现总和(包括自己、一级、二级的所有订单)，未扣除退货",
            "上个月的所有订单数总和(包括自己、一级、二级的所有订单)，未扣除退货"
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_agent_report;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ViewGroup toolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));

        ImageButton button = findViewById(R.id.back_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        LCObject currentUser = LCUser.getCurrentUser();
        if (currentUser != null) {
            TextView agent_e_cash_view = findViewById(R.id.agent_e_cash);
            Double cash = currentUser.getDouble("agent_e_cash");
            // A negative pending amount is shown as 0.00 rather than as a negative value.
            if (cash < 0){
                cash = 0.0;
            }
            // Locale.CHINESE keeps the decimal separator a point whatever the device locale is.
            agent_e_cash_view.setText(String.format(Locale.CHINESE,"%.2f",cash));

            TextView agent_total_cash_view = findViewById(R.id.agent_total_cash);
            agent_total_cash_view.setText(String.format(Locale.CHINESE,"%.2f",currentUser.getDouble("agent_total_cash")));

            Date agent_time = currentUser.getDate("agent_time");
            Date now_time = new Date();
            Double today_e_cash = currentUser.getDouble("agent_today_e_cash");
            Double yes_e_cash = currentUser.getDouble("agent_yesterday_e_cash");
            Double this_month_cash = currentUser.getDouble("agent_this_month_cash");
            Double last_month_cash = currentUser.getDouble("agent_last_month_cash");
            int today_order_num = currentUser.getInt("agent_today_order_num");
            int yes_order_num = currentUser.getInt("agent_yesterday_order_num");
            int this_month_order_num = currentUser.getInt("agent_this_month_order_num");
            int last_month_order_num = currentUser.getInt("agent_last_month_order_num");

            // Example: if agent_time is yesterday at 23:00 and now is 09:00, isYeaterday gives 0,
            // so yesterday shows the stored today values and today shows 0. If agent_time was
            // three days ago, the check is non-zero, so yesterday and today both show 0. On a
            // ParseException the shift is skipped, and yesterday keeps its stored values.
            if(agent_time != null && !DateUtils.isSameDay(agent_time,now_time)){
                try {
                    // a non-zero result means the stored day was not yesterday
                    int yesterday_check = TimeUtil.isYeaterday(agent_time,now_time);
                    if (yesterday_check != 0){
                        today_order_num = 0;
                        today_e_cash = 0.00;
                    }
                    // the stored "today" values become yesterday's
                    yes_e_cash = today_e_cash;
                    yes_order_num = today_order_num;
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Runs after the try in both outcomes, so a stored day other than today shows zero
                // for today.
                today_order_num = 0;
                today_e_cash = 0.00;

            }
            if(agent_time != null) {
                Calendar agent_time_calendar = Calendar.getInstance();
                agent_time_calendar.setTime(agent_time);

                Calendar agent_now_calendar = Calendar.getInstance();
                agent_now_calendar.setTime(now_time);
                int year1 = agent_time_calendar.get(Calendar.YEAR);
                int year2 = agent_now_calendar.get(Calendar.YEAR);
                // Calendar months are zero-based, so adding 1 gives 1 to 12, which matches the
                // month arithmetic below.
                int month1 = agent_time_calendar.get(Calendar.MONTH) + 1;
                int month2 = agent_now_calendar.get(Calendar.MONTH) + 1;

                // Any change of month or year rolls the month figures. The previous calendar month
                // is computed first; January of year Y wraps to month 12 of Y-1. If agent_time
                // falls in that month, its this-month values become last month's; otherwise last
                // month also shows 0. This month is zeroed in either case.
                if (month1 != month2 || (year1 != year2)) {
                    int yesterday_month = 0;
                    int yesterday_year = year2;
                    if (month2 == 1) {
                        yesterday_month = 12;
                        yesterday_year = year2 - 1;
                    }else{
                        yesterday_month = month2 - 1;
                    }
                    if (!(month1 == yesterday_month && year1 == yesterday_year)){
                        this_month_cash = 0.0;
                        this_month_order_num = 0;
                    }
                    last_month_cash = this_month_cash;
                    last_month_order_num = this_month_order_num;
                    this_month_cash = 0.0;
                    this_month_order_num = 0;
                }
            }

            TextView this_month_cash_view = findViewById(R.id.this_month_cash);
            this_month_cash_view.setText(String.format(Locale.CHINESE,"%.2f",this_month_cash));

            TextView last_month_cash_view = findViewById(R.id.last_month_cash);
            last_month_cash_view.setText(String.format(Locale.CHINESE,"%.2f",last_month_cash));

            TextView today_e_cash_view = findViewById(R.id.today_e_cash);
            today_e_cash_view.setText(String.format(Locale.CHINESE,"%.2f",today_e_cash));

            TextView yes_e_cash_view = findViewById(R.id.yes_e_cash);
            yes_e_cash_view.setText(String.format(Locale.CHINESE,"%.2f",yes_e_cash));

            TextView today_order_num_view = findViewById(R.id.today_order_num);
            today_order_num_view.setText(String.format(Locale.CHINESE,"%d",today_order_num));

            TextView yesterday_order_num_view = findViewById(R.id.yesterday_order_num);
            yesterday_order_num_view.setText(String.format(Locale.CHINESE,"%d",yes_order_num));

            TextView this_month_order_num_view = findViewById(R.id.this_month_order_num);
            this_month_order_num_view.setText(String.format(Locale.CHINESE,"%d",this_month_order_num));

            TextView last_month_order_num_view = findViewById(R.id.last_month_order_num);
            last_month_order_num_view.setText(String.format(Locale.CHINESE,"%d",last_month_order_num));

        }

        int[] desc_ids = {R.id.desc1, R.id.desc2, R.id.desc3, R.id.desc4, R.id.desc5,
                R.id.desc6, R.id.desc7, R.id.desc8, R.id.desc9, R.id.desc10};

        // The bound of 10 must match desc_ids and both text arrays. Each row stores its index as
        // its tag, so one listener shape can look up the matching title and description when
        // clicked.
        for (int i = 0; i < 10; i++) {
            ViewGroup desc_view = findViewById(desc_ids[i]);
            desc_view.setTag(i);
            desc_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    Tools.getInstance().ShowDialogOneBtnContentLeft(AgentReportActivity.this, itemTitles[index], itemDescriptions[index]);
                }
            });

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key mirrors the back button: it finishes the activity with the same exit
        // animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }
}
