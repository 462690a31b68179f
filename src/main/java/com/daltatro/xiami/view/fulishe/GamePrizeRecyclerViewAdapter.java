/*
 * Binds each record from the activity's shared list into a game_prize_cell row. The row shows a
 * square thumbnail one quarter of the screen width wide, and the record's title. If is_open is
 * positive, the row shows owner, share count, winning number and open time. Otherwise it hides
 * that block and runs a countdown computed from open_time.
 */
package com.daltatro.xiami.view.fulishe;

import android.annotation.TargetApi;
import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.avos.avoscloud.AVObject;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;

import java.util.Date;
import java.util.List;

public class GamePrizeRecyclerViewAdapter extends RecyclerView.Adapter<GamePrizeRecyclerViewAdapter.ViewHolder> {


    private Context mContext;
    /**
     * May be null; it then decides whether Glide loads through the fragment or through mContext.
     */
    private Fragment mFragment;
    /**
     * The same list object the activity fills, so getItemCount follows the activity's additions
     * after each notify.
     */
    public List<AVObject> data;



    public GamePrizeRecyclerViewAdapter(Context mContext, Fragment mFragment, List<AVObject> data) {
        this.mContext = mContext;
        this.mFragment = mFragment;
        this.data = data;
    }





    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.game_prize_cell, viewGroup, false);
        return new ViewHolder(view);
    }


    protected void SetPostImageView(AVObject post, ViewHolder holder, int i) {
        ImageView postImage = (ImageView) holder.mView.findViewById(R.id.postImage);
        // Integer arithmetic gives a quarter of the screen width: 1080 × 6 / 24 = 270 px. The same
        // value sizes both the requested image and the view.
        int size = Tools.getInstance().screenWidth * 6 / 24;
        String postPicUrl = QiniuImageUtil.setWidth(post.getString("pics"), size);
        postPicUrl = QiniuImageUtil.setInterlace(postPicUrl);
        // Glide ties the request's lifecycle to the fragment when there is one, and to the context
        // otherwise.
        if (mFragment != null) {
            Glide.with(mFragment).load(postPicUrl).centerCrop().into(postImage);
        } else {
            Glide.with(mContext).load(postPicUrl).centerCrop().into(postImage);
        }
        // The view is forced to a size × size square, so rows keep their height before the image
        // arrives.
        ViewGroup.LayoutParams lp1 = postImage.getLayoutParams();
        lp1.height = size;
        lp1.width = size;
        postImage.setLayoutParams(lp1);
    }

    protected void SetPostInfo(AVObject post, ViewHolder holder) {

        String owner = post.getString("owner_name");
        ((TextView) holder.mView.findViewById(R.id.owner)).setText(owner);


        // The stored number is shown offset by 1000000: a stored 23 is displayed as 1000023.
        Integer prize_number = post.getNumber("prize_number").intValue();
        prize_number = prize_number + 1000000;
        // prize_count is concatenated as a Number, so its text comes from that Number's toString.
        Number prize_count = post.getNumber("prize_count");


        ((TextView) holder.mView.findViewById(R.id.num)).setText("参与份数: " + prize_count + "份 " + "中奖号码: " + prize_number);
        Date date = post.getDate("open_time");
        ((TextView) holder.mView.findViewById(R.id.time)).setText(TimeUtil.getDisplayTime(date));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    @TargetApi(21)
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        // i indexes the shared list directly, so the list must not change without a matching
        // notify.
        AVObject post = data.get(i);

        SetPostImageView(post, viewHolder, i);
        String title = post.getString("title");
        ((TextView) viewHolder.mView.findViewById(R.id.postTitle)).setText(title);

        final ViewGroup prizeInfo = (ViewGroup) viewHolder.mView.findViewById(R.id.prizeInfo);

        CountdownView countdownView = (CountdownView) viewHolder.mView.findViewById(R.id.cv_countdownView);

        // Every bind sets both visibilities, so a recycled row never keeps the layout of its
        // previous item.
        if(post.getNumber("is_open").intValue()>0){
            //已开奖
            prizeInfo.setVisibility(View.VISIBLE);
            countdownView.setVisibility(View.GONE);
            SetPostInfo(post, viewHolder);

        }else{
            prizeInfo.setVisibility(View.GONE);
            countdownView.setVisibility(View.VISIBLE);

            Date time_open = post.getDate("open_time");

            Date timeNow = new Date();

            // Remaining time is open_time minus now plus 16 hours; for example, an open_time two
            // hours in the past gives 14 hours.
            long remainMillis = time_open.getTime() - timeNow.getTime() + 16 * 60 * 60 * 1000L ;

            // Restarted on every bind, so a recycled countdown view shows the current item's
            // remaining time.
            countdownView.start(remainMillis);
        }

    }



    /**
     * Holds only the row's root view; child views are looked up with findViewById on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }
}
