/*
 * Binds a list of LCUser records to rows inflated from agent_user_cell. Each row shows a rounded
 * avatar, the nickname, a level label, the friend count and this month's order count.
 * onCreateViewHolder inflates the row, and onBindViewHolder looks up the user by position and
 * passes it to bindUserCell. bindUserCell fills every view and attaches a click handler that opens
 * UserAgentReportActivity for that user. The users list is held by reference, so the owner changes
 * it and must then notify the adapter itself.
 */
package com.daltatro.xiami.view.agent.agentUser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCParcelableObject;
import cn.leancloud.LCUser;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.view.agent.UserAgentReportActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyAgentUserRecyclerViewAdapter extends RecyclerView.Adapter<MyAgentUserRecyclerViewAdapter.ViewHolder> {
    private Context context;
    /**
     * Shared with the caller's list, and read directly by getItemCount and onBindViewHolder, so
     * the owner's changes appear only after a notify call.
     */
    public List<LCUser> users;
    /**
     * The Fragment argument is not stored. The context is used for Glide and the Intent, and is
     * cast to Activity in the click handler, so it must be an Activity.
     */
    public MyAgentUserRecyclerViewAdapter(Context context, Fragment fragment, List<LCUser> items) {
        this.context = context;
        users = items;
    }
    /**
     * Caches no view references, so bindUserCell looks each view up from itemView on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(final View itemView){
            super(itemView);
        }
    }

    /**
     * The click listener captures this user, so a recycled holder gets a new listener on every
     * rebind and never opens a stale user.
     */
    private void bindUserCell(final LCUser user, ViewHolder holder) {
        ViewGroup vp = ((ViewGroup)holder.itemView.findViewById(R.id.vp));
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserAgentReportActivity.class);
                // Wrapping the user in LCParcelableObject lets it travel in the Intent under the
                // "user" key.
                intent.putExtra("user", new LCParcelableObject(user));
                ((Activity)context).startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ImageView avatar = (ImageView)holder.itemView.findViewById(R.id.avatar);
        // RoundedCorners takes its radius in pixels, here 20.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
        Glide.with(context).load(user.getString("image")).apply(options).into(avatar);
        TextView text = ((TextView)holder.itemView.findViewById(R.id.userName));
        text.setText(user.getString("nickname"));
        TextView levelText = ((TextView)holder.itemView.findViewById(R.id.level));
        // The default label stays unless a branch replaces it. Level 1 changes it only when
        // is_elite is 1, levels 2 and 3 each pick their own label, and any other level keeps the
        // default.
        String levelstr = "合伙人";
        int level = user.getInt("agent_lv");
        if (level == 1) {
            if (user.getInt("is_elite") == 1){
                levelstr = "精英合伙人";
            }
        } else if (level == 2) {
            levelstr = "高级合伙人";
        } else if (level == 3) {
            levelstr = "超级合伙人";
        }
        levelText.setText(levelstr);
        // The stored monthly count is shown only when agent_time falls in the current month of the
        // current year. For example, agent_time in month 3 viewed in month 4 shows 0, and so does
        // the same month of an earlier year. With no agent_time, the stored count is shown as is.
        int this_month_order_num = user.getInt("agent_this_month_order_num");
        Date agent_time = user.getDate("agent_time");
        if (agent_time != null) {
            Calendar c0 = Calendar.getInstance();
            c0.setTime(agent_time);
            Date d1 = new Date();
            Calendar c1 = Calendar.getInstance();
            c1.setTime(d1);
            int year0 = c0.get(Calendar.YEAR);
            int year1 = c1.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1. Both sides get it, so the comparison is
            // unchanged.
            int month0 = c0.get(Calendar.MONTH) + 1;
            int month1 = c1.get(Calendar.MONTH) + 1;
            if (month0 != month1 || year0 != year1){
                this_month_order_num = 0;
            }
        }
        ((TextView)holder.itemView.findViewById(R.id.invite_num)).setText(String.format(Locale.CHINESE, "好友数：%d",user.getInt("invite_num")));
        ((TextView)holder.itemView.findViewById(R.id.order_num)).setText(String.format(Locale.CHINESE, "本月出单数：%d", this_month_order_num));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder ( final ViewHolder holder,  final int position) {
        LCUser user = users.get(position);
        bindUserCell(user, holder);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.agent_user_cell, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        // Counts the shared list, so new rows appear only after the owner adds them and notifies.
        return this.users.size();
    }
}
