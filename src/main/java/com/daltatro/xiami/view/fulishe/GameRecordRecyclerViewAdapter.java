/*
 * Shows a user's game participation records, one row per AVObject in the list. Each row has a
 * square prize image and a title that starts with a period number built from the prize's creation
 * time. When the record's state is 1, the row shows a countdown in place of the info block. Any
 * other state shows the share count, up to ten entry numbers, a state message and the record's
 * time. The adapter only reads the public list; whoever changes it must notify the adapter.
 */
package com.daltatro.xiami.view.fulishe;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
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

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GameRecordRecyclerViewAdapter extends RecyclerView.Adapter<GameRecordRecyclerViewAdapter.ViewHolder> {

        
        /**
         * Read on every bind and by getItemCount; the adapter never copies or changes it, so
         * callers that change it must call the RecyclerView notify methods themselves.
         */
        public List<AVObject> data;
        private Context mContext;
        /**
         * When non-null, image loads are tied to this fragment's lifecycle through
         * Glide.with(fragment); when null, they fall back to the context.
         */
        private Fragment mFragment;
        
        public GameRecordRecyclerViewAdapter(Context context,Fragment fragment,List<AVObject> data) {
            this.mContext =context;
            this.mFragment = fragment;
            this.data = data;
        }
        
        
    
        /**
         * Requests the prize image at a quarter of the screen width and makes the ImageView a
         * square of that same size. For a 1080-pixel screen, 1080 * 6 / 24 = 270, so the URL asks
         * for 270 px and the view becomes 270 x 270.
         */
        protected void SetPostImageView(AVObject obj,ViewHolder holder,int position){
                    
                    
                    
                    ImageView img = (ImageView) holder.itemView.findViewById(R.id.postImage);
                    
                    String path = obj.getString("prize_image");
        
                    String url = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(path, (Tools.getInstance().screenWidth * 6 / 24)));
                    if(mFragment != null){
                    Glide.with(mFragment).load(url).centerCrop().into(img);
                    }else{
                        Glide.with(mContext).load(url).centerCrop().into(img);
                    }

                    // Uses the same integer arithmetic as the URL width above, so the view size
                    // always matches the requested image width.
                    int width = (Tools.getInstance().screenWidth * 6 / 24);
                    ViewGroup.LayoutParams para = img.getLayoutParams();
                    para.height = width;
                    para.width = width;
                    img.setLayoutParams(para);
        
        }
        
        /**
         * Fills the info block. onBindViewHolder calls this only when state is not 1; in that case
         * the info group is visible and the countdown is hidden.
         */
        protected void SetPostInfo(AVObject obj,ViewHolder holder){
      
            Number num = obj.getNumber("ids_num");
            TextView record = (TextView) holder.itemView.findViewById(R.id.num);
            record.setText("参与份数: "+num+"份");
            

            // "ids" is a comma-separated list, and at most its first ten entries are shown, each
            // offset by 10000000 and followed by a space. For example, "3,17" becomes "10000003
            // 10000017 ". Each shown entry must parse as an int, otherwise Integer.valueOf throws
            // NumberFormatException.
            String ids = obj.getString("ids");
            String[] idsArray = ids.split(",");
            String showIds ="";
            for(int i=0;i<10;i++){
                if(i < idsArray.length){
                int id = Integer.valueOf(idsArray[i]);
                id = id+10000000;
                showIds += String.valueOf(id)+" ";
                }
            }
            TextView tv = (TextView) holder.itemView.findViewById(R.id.prize_ids);
            tv.setText(showIds);
            
            
            // The state codes handled here are 0, 2, 3, 98 and 99; only 98 and 99 switch the text
            // to red.
            int state = obj.getNumber("state").intValue();
            TextView state_tv = (TextView) holder.itemView.findViewById(R.id.state);
            // The colour is reset to gray before the state is tested because a recycled row may
            // still carry the red from a 98 or 99 record.
            state_tv.setTextColor(ContextCompat.getColor(mContext, R.color.uvv_gray));
            if(state == 0){
                 //没结束
                state_tv.setText("状态: 未开始");
            }
            else if(state == 2){
                 state_tv.setText("状态: 很遗憾,未中奖。");
            }
            else if(state ==3){
                
                state_tv.setText("奖品已发放，请查收");
            }
            else if(state ==98){
                state_tv.setTextColor(Color.RED);
                state_tv.setText("兑换成功！ 24小时内客服将会发放奖品！");
            }
            else if(state ==99){
                state_tv.setTextColor(Color.RED);
                state_tv.setText("恭喜你，中奖了！ 24小时内客服将会发放奖品！");
            }

            
            // Shows the record's own creation time, formatted by TimeUtil, not the prize time used
            // in the title.
            TextView time = (TextView) holder.itemView.findViewById(R.id.time);
            time.setText(TimeUtil.getDisplayTime(obj.getCreatedAt()));
            
        }

        @Override
        public int getItemCount() {
            // One row per record, with no header rows.
            return data.size();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Binding order: image first, then the period-number title, then either the info block
            // or the countdown, depending on state.
            AVObject game_record = data.get(position);
            SetPostImageView(game_record,holder,position);

  
            String title = game_record.getString("prize_title");
            // "prize_createdAt" must be set, because Calendar.setTime is given this Date directly
            // to build the period number.
            Date createdAt = game_record.getDate("prize_createdAt");
            Calendar cal = Calendar.getInstance();
            cal.setTime(createdAt);
            // Joins two-digit year, month (Calendar months start at 0, hence +1), day, hour,
            // minute and second with no zero padding, so the length varies. For example, month 3
            // and day 5 give "35", while month 11 and day 5 give "115".
            String no = "第"+(cal.get(Calendar.YEAR)%100)+(cal.get(Calendar.MONTH)+1)+cal.get(Calendar.DAY_OF_MONTH)+cal.get(Calendar.HOUR_OF_DAY)+cal.get(Calendar.MINUTE)+cal.get(Calendar.SECOND)+"期 ";
            title = no+title;
            
            TextView prizeTitle = (TextView) holder.itemView.findViewById(R.id.postTitle);
            prizeTitle.setText(title);
            
            ViewGroup infoGroup = (ViewGroup) holder.itemView.findViewById(R.id.prizeInfo);
            CountdownView cv = (CountdownView) holder.itemView.findViewById(R.id.cv_countdownView);
            // State 1 is the only state that shows the countdown; every other value shows the info
            // block.
            int state = game_record.getNumber("state").intValue();
            if(state!=1){

                infoGroup.setVisibility(View.VISIBLE);
                cv.setVisibility(View.GONE);

                SetPostInfo(game_record,holder);
            }
            else{

                infoGroup.setVisibility(View.GONE);
                cv.setVisibility(View.VISIBLE);
               
                // The remaining time is computed from the device clock at bind time, so the
                // countdown restarts from a fresh value each time the row is rebound.
                Date open_time =  game_record.getDate("open_time");
                Date now =  new Date();
                long time = now.getTime();

                // count down to 16 hours after open_time
                cv.start(open_time.getTime()+24*3600*1000*2/3-time);

            }

        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
            // Inflated with attachToRoot false, because the RecyclerView attaches the row view
            // itself.
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.game_record_cell, viewGroup, false);
           
            return new ViewHolder(view);
            
        }


        /**
         * Holds only the row root; child views are looked up with findViewById on every bind.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
     
            
            public ViewHolder(View view) {
                super(view);
                mView = view;
      
            }

        }
    }
