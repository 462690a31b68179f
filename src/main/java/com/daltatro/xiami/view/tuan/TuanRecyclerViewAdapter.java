/*
 * Lists the open groups for one item, showing each opener's avatar, nickname and a countdown to
 * the group's end. The field tuan is the item being joined, while each row in items is one opened
 * group. Clicking a row checks login, end time and ownership, then starts TuanBuyActivity for a
 * result with both objects. The context must be an Activity for the login check and a TuanActivity
 * to launch the purchase screen.
 */
package com.daltatro.xiami.view.tuan;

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

import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;

import java.util.Date;
import java.util.List;

public class TuanRecyclerViewAdapter extends RecyclerView.Adapter<TuanRecyclerViewAdapter.ViewHolder> {
    public List<AVObject> items;
    private Context context;
    /**
     * The item shared by every row, passed on to the purchase screen; onBindViewHolder's local
     * tuan shadows it.
     */
    private AVObject tuan;

    public TuanRecyclerViewAdapter(Context context, List<AVObject> list, AVObject tuan) {
        this.context = context;
        this.items = list;
        this.tuan = tuan;
    }

    @Override
    public TuanRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tuan_info_cell, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(TuanRecyclerViewAdapter.ViewHolder holder, int i) {
        final View cell = holder.cellView;
        // Shadows the field: from here tuan means this row's group, and the item is reached
        // through TuanRecyclerViewAdapter.this.
        AVObject tuan = items.get(i);
        bindUserImage(tuan, cell);
        bindUserInfo(tuan, cell);
        cell.setTag(i);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                AVObject tuanInfo = items.get(position);
                AVUser user = AVUser.getCurrentUser();
                // When Tools.isLogin returns false the tap stops here.
                if (!Tools.getInstance().isLogin((Activity) context)) {
                    return;
                }

                Date now = new Date();
                // A group whose end time has passed only shows a toast, so an expired row stays
                // listed but cannot be joined.
                if (tuanInfo.getDate("tuan_end_time").before(now)) {
                    Tools.getInstance().ShowToast(context, "该团已经结束啦~");
                    return;
                }

                // Reached only if isLogin passed but there is no current user, in which case
                // isLogin is called again.
                if (user == null) {
                    Tools.getInstance().isLogin((Activity) context);
                } else if (user.getObjectId().equals(tuanInfo.getString("user_id"))) {
                    Tools.getInstance().ShowToast(context, "数量有限，不能参与自己开的团");
                } else {
                    Intent intent = new Intent(context, TuanBuyActivity.class);
                    // isKaiTuan false marks this as joining an existing group; the row's group
                    // goes in can_order and the item in data, and 1001 is the request code for the
                    // result.
                    intent.putExtra("isKaiTuan", false);
                    intent.putExtra("item_id", TuanRecyclerViewAdapter.this.tuan.getString("item_id"));
                    intent.putExtra("data", TuanRecyclerViewAdapter.this.tuan);
                    intent.putExtra("can_order", tuanInfo);
                    ((TuanActivity) context).startActivityForResult(intent, 1001);
                    ((TuanActivity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
        });
    }

    protected void bindUserImage(AVObject tuan, View cell) {
        ImageView itemImage = (ImageView) cell.findViewById(R.id.userImage);
        String imageUrl = tuan.getString("user_image");
        // A null or empty image string falls back to a fixed default logo URL.
        if (imageUrl == null || imageUrl.length() < 1) {
            imageUrl = "http://static.shopdemo.example/logo2021.png";
        }
        // Only URLs containing that host name are rewritten to a 200-wide, interlaced form; any
        // other URL loads unchanged.
        if (imageUrl.contains("shopdemo")) {
            imageUrl = QiniuImageUtil.setWidth(imageUrl, 200);
            imageUrl = QiniuImageUtil.setInterlace(imageUrl);
        }
        Glide.with(this.context).load(imageUrl).into(itemImage);
    }

    /**
     * 填充拼团信息
     */
    protected void bindUserInfo(AVObject tuan, View cell) {
        String name = tuan.getString("user_nickname");
        TextView titleView = (TextView) cell.findViewById(R.id.userName);
        // A missing nickname is replaced by Tools.createNewUserName's result on each bind.
        if (name == null || name.length() < 1) {
            name = Tools.getInstance().createNewUserName();
        }
        titleView.setText(name);

        Date endTime = tuan.getDate("tuan_end_time");
        Date now = new Date();
        // The countdown gets the remaining milliseconds: an end time 90 seconds ahead starts it at
        // 90000.
        CountdownView countdownView = (CountdownView) cell.findViewById(R.id.cv_countdownView);
        // 拼团剩余时间
        countdownView.start(endTime.getTime() - now.getTime());
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View cellView) {
            super(cellView);
            this.cellView = cellView;
        }
    }
}
