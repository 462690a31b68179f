/*
 * Drives the game screen list: three fixed header rows (an image row, a menu row and a tab strip)
 * followed by rows that each show two items from data side by side. Header listeners and tabs are
 * installed only on the first bind, guarded by the menuGrid and mTabLayout fields. The menu's
 * sign-in button checks the server date against the user's stored "qiandao" date before calling a
 * cloud function of the same name. Tapping an item cell opens GameItemDetailActivity with that
 * AVObject as the "data" extra. mContext must be an Activity, because several handlers cast it to
 * one.
 */
package com.daltatro.xiami.view.fulishe;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import com.google.android.material.tabs.TabLayout;
import android.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.callback.AVServerDateCallback;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.login.LoginView;
import com.daltatro.xiami.view.me.InviteActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameRecyclerViewAdapter extends RecyclerView.Adapter<GameRecyclerViewAdapter.ViewHolder> {

        /**
         * Serves two roles: it owns Glide loads, and it is installed as the TabLayout's
         * tab-selection listener, so tab changes are handled by the fragment.
         */
        private GameFragment mFragment;
        /**
         * Item rows read this list two entries at a time; getItemCount derives the row count from
         * its size.
         */
        public List<AVObject> data;
        private Context mContext;
        /**
         * Only checked against null: once the menu row has been bound, its button listeners are
         * not installed again.
         */
        private GridLayout menuGrid = null;
        /**
         * Checked against null the same way, so the tabs are added only once even if the tab row
         * is rebound.
         */
        private TabLayout mTabLayout;
        public GameRecyclerViewAdapter(Context context, GameFragment fragment,List<AVObject> data) {
            mContext =context;
            mFragment = fragment;
            
            this.data = data;
            
        }
        
        
          
          /**
           * Fills one item cell: the title, the total score, a progress bar of score already
           * reached, and the remaining score.
           */
          protected void SetDiscountInfo(AVObject obj,View view){
                String title = obj.getString("title");
                TextView titleView = (TextView) view.findViewById(R.id.itemTitle);
                titleView.setText(title);
                String total = String.valueOf(obj.getInt("score"));
                String str_total= "总需:"+total;
                SpannableString ss_total = new SpannableString(str_total);
                // Offset 3 is the length of the prefix "总需:", so the orange style covers just the
                // number. For example, score 500 gives "总需:500" with the span over characters 3 to
                // 6.
                ss_total.setSpan(new TextAppearanceSpan(mContext, R.style.orangetext), 3 , total.length()+3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView total_tv= (TextView) view.findViewById(R.id.total);
                total_tv.setText(ss_total);
                
                RoundCornerProgressBar p = (RoundCornerProgressBar) view.findViewById(R.id.progress_1);
               

                // Max and secondary progress are both the full score, so the secondary bar always
                // fills the track; the primary bar shows now_score against it.
                p.setMax(obj.getInt("score"));
                p.setSecondaryProgress(obj.getInt("score"));
                p.setProgress(obj.getInt("now_score"));
                // Remaining = score - now_score. For example, 500 and 120 give "剩余:380", with the
                // span again starting after the three-character prefix.
                String now = String.valueOf(obj.getInt("score")-obj.getInt("now_score"));
                str_total= "剩余:"+now;
                 ss_total = new SpannableString(str_total);
                ss_total.setSpan(new TextAppearanceSpan(mContext, R.style.orangetext), 3 , now.length()+3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView now_tv= (TextView) view.findViewById(R.id.now);
                now_tv.setText(ss_total);
                
            
          }
          
        
        protected void SetPlayNum(AVObject obj,ViewHolder holder){
            
            Date createdTime = obj.getCreatedAt();
                    TextView timeText=  (TextView) holder.itemView.findViewById(R.id.postTime);
                    String time = TimeUtil.getDisplayTime(createdTime);
                    timeText.setText(time);
    
                    
                    Number num = obj.getNumber("sell_num");
                    TextView sell_num_tv = (TextView) holder.itemView.findViewById(R.id.playNum);
                    sell_num_tv.setText("销量"+num);
        }
        
        
        /**
         * Loads the item image at half the screen width and sizes the ImageView to a square of
         * that width. For a 1080-pixel screen, that is 540 x 540.
         */
        protected void SetPostImageView(AVObject obj,View view){
            
            
            
            ImageView img = (ImageView) view.findViewById(R.id.itemImage);
            
            String path = obj.getString("image");

            String url = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(path, (Tools.getInstance().screenWidth / 2)));
            if(mFragment != null){
            Glide.with(mFragment).load(url).centerCrop().into(img);
            }else{
                Glide.with(mContext).load(url).centerCrop().into(img);
            }

            int width = (Tools.getInstance().screenWidth / 2);
            ViewGroup.LayoutParams para = img.getLayoutParams();
            para.height = width;
            para.width = width;
            img.setLayoutParams(para);
        }

        protected void SetPostImageView(AVObject obj,ViewHolder holder,int position){
                    
                    
                    
                    ImageView img = (ImageView) holder.itemView.findViewById(R.id.postImage);
                    
                    String path = obj.getString("image");
        
                    String url = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(path, (Tools.getInstance().screenWidth * 7 / 24)));
                    if(mFragment != null){
                    Glide.with(mFragment).load(url).centerCrop().into(img);
                    }else{
                        Glide.with(mContext).load(url).centerCrop().into(img);
                    }

                    int width = (Tools.getInstance().screenWidth * 7 / 24);
                    ViewGroup.LayoutParams para = img.getLayoutParams();
                    para.height = width;
                    para.width = width;
                    img.setLayoutParams(para);
                    
                    img = (ImageView) holder.itemView.findViewById(R.id.shopImage);
                    int shop_ran = obj.getNumber("store_rank").intValue();
                    String shopIconUrl = "http://static.shop-assets.example/26c8c6d6.jpg";
                    if(shop_ran != 99){
                    if (shop_ran>15){
                        shop_ran =shop_ran- 15;
                        shopIconUrl = "https://img.alicdn.com/newrank/s_crown_"+String.valueOf(shop_ran)+".gif";
                    }else{
                        shop_ran =shop_ran- 10;
                        shopIconUrl = "https://img.alicdn.com/newrank/s_cap_"+String.valueOf(shop_ran)+".gif";
                        
                    }
                 }
                
        
                if(mFragment != null){
                Glide.with(mFragment).load(shopIconUrl).centerCrop().into(img);
                }else{
                    Glide.with(mContext).load(shopIconUrl).centerCrop().into(img);
                }

                    
        }
        
        protected void SetPostInfo(AVObject obj,ViewHolder holder){
            String postTitle = obj.getString("title");
            String post_discount_price = Tools.getInstance().formatDouble2( obj.getDouble("discount_price"));
            String post_price = obj.getNumber("price").toString();
            String post_quan_price = obj.getNumber("quan_price").toString();
            post_discount_price = post_discount_price +"元包邮("+post_price+"-"+post_quan_price+"券)";
            TextView titleView = (TextView) holder.itemView.findViewById(R.id.postTitle);
            titleView.setText(postTitle);
            TextView titleView2 = (TextView) holder.itemView.findViewById(R.id.postTitle2);
            titleView2.setText(post_discount_price);
        }

        @Override
        public int getItemCount() {
            // Three header rows, then one row per pair of items. For example, 7 items give 7 / 2 +
            // 3 = 6 rows, so an odd last item gets no row. An empty list still gives the 3 header
            // rows.
            return data.size()/2 +3;
        }
        
        @Override
        public int getItemViewType(int position) {
            // Position doubles as view type for the three header rows; every later position is
            // type 3, the two-item row.
            if(position == 0)
            return 0;
            if(position == 1)
            return 1;
            if(position == 2)
            return 2;
            return 3;
            }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Each header position is handled by its own branch; positions from 3 on map to item
            // pairs.
            if (position == 0) {
            //banner
            
            }else if(position == 1){
            //menuView
            
                    
                    if(menuGrid == null){
                        // Lookups and listeners run only inside this null check, so a rebind of
                        // the menu row reuses the listeners set the first time.
                        menuGrid = (GridLayout) holder.itemView.findViewById(R.id.GridLayout);
                        ImageButton btn = (ImageButton) holder.itemView.findViewById(R.id.qiandao);
                        btn.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // With no logged-in user, the tap opens the login screen instead
                                // of signing in.
                                final AVUser cur = AVUser.getCurrentUser();
                                if(cur == null){
                                    Intent i = new Intent(mContext,LoginView.class);
                                  
                                    mContext.startActivity(i);
                                    ((Activity)mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }else{
                                    // A stored "qiandao" date means the user has signed in before,
                                    // so the server date is fetched to decide whether that was
                                    // today. With no stored date, the cloud call is made directly.
                                    Date curDate =  cur.getDate("qiandao");
                                    if(curDate!=null){
                                       //fetch server time
                                        Tools.getInstance().ShowHud(mContext);
                                        // The server's date is used, not the device clock, so the
                                        // same-day test does not depend on the phone's time
                                        // setting.
                                        AVOSCloud.getServerDateInBackground(new AVServerDateCallback() {
                                            @Override
                                            public void done(Date date, AVException exception) {
                                                if (exception == null) {
                                                    Tools.getInstance().HideHud();
                                                    AVUser cur = AVUser.getCurrentUser();
                                                    Calendar now = Calendar.getInstance();
                                                    now.setTime(date);
                                                    Calendar last = Calendar.getInstance();
                                                    Date curDate = cur.getDate("qiandao");
                                                    last.setTime(curDate);
                                                    
                                                    
                                                    // Both Calendars use the device's default time zone,
                                                    // and "same day" means equal day of month, month and
                                                    // year.
                                                    if(now.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH) && now.get(Calendar.MONTH) == last.get(Calendar.MONTH) && now.get(Calendar.YEAR) == last.get(Calendar.YEAR)){
                                                        Tools.getInstance().ShowToast(mContext, "今天已经签到过了哦～");
                                                    }else{
                                                        Tools.getInstance().ShowHud(mContext);
                                                         Map<String, Object> params = new HashMap<String, Object>();
                                                         params.put("user", cur);
                                                         // The current user is sent as "user". The result
                                                         // must be a Number: -1 means failure, and any other
                                                         // value is the amount shown in the success toast.
                                                         AVCloud.callFunctionInBackground("qiandao", params, new FunctionCallback() {
                                                             @Override
                                                             public void done(Object object, AVException e) {
                                                                Tools.getInstance().HideHud();
                                                                if (e == null) {
                                                                    final Number count = (Number)object;
                                                                    if(count.intValue() == -1){
                                                                        //failed
                                                                        Tools.getInstance().ShowToast(mContext, "签到失败，重试");
                                                                        
                                                                          
                                                                    }else{
                                                                    //success
                                                                        AVUser.getCurrentUser().fetchInBackground(new GetCallback<AVObject>() {
                                                                            public void done(AVObject avObject, AVException e) {
                                                                              // This runs after the current user has been
                                                                              // refetched from the server. The toast is shown
                                                                              // whether or not that fetch failed, using the count
                                                                              // from the sign-in call. For example, 5 gives
                                                                              // "获得5枚虾币".
                                                                              Tools.getInstance().ShowToast(mContext, "获得"+String.valueOf(count)+"枚虾币");

                                                                              
                                                                           }
                                                                            });
                                                                    
                                                                    }
                                                                    }
                                                                else {
                                                                    //请求签到错误
                                                                    Tools.getInstance().ShowError((Activity) mContext,e.getCode());
                                                                }
                                                            }
                                                        });
                                                 
                                                    }
                                                   
                                                   
                                                } else {
                                                    // The HUD is hidden on the error path too, before
                                                    // the error code is shown.
                                                    Tools.getInstance().HideHud();
                                                    Tools.getInstance().ShowError((Activity) mContext,exception.getCode());
                                                }
                                            }
                                        });
                                    }else{
                                                                        
                                         // First-ever sign-in path: the same cloud call and result
                                         // handling as the same-day-check path, with no server
                                         // date lookup.
                                         Tools.getInstance().ShowHud(mContext);
                                         Map<String, Object> params = new HashMap<String, Object>();
                                         params.put("user", cur);
                                         AVCloud.callFunctionInBackground("qiandao", params, new FunctionCallback() {
                                             @Override
                                             public void done(Object object, AVException e) {
                                                Tools.getInstance().HideHud();
                                                if (e == null) {
                                                    final Number count = (Number)object;
                                                    if(count.intValue() == -1){
                                                        //failed
                                                        Tools.getInstance().ShowToast(mContext, "签到失败，重试");
                                                            
                                                    }else{
                                                    //success
                                                        AVUser.getCurrentUser().fetchInBackground(new GetCallback<AVObject>() {
                                                            public void done(AVObject avObject, AVException e) {
                                                              Tools.getInstance().ShowToast(mContext, "获得"+String.valueOf(count)+"枚虾币");

                                                              
                                                           }
                                                            });
                                                    
                                                    }
                                                    }
                                                else {
                                                    //请求签到错误
                                                    Tools.getInstance().ShowError((Activity) mContext,e.getCode());
                                                }
                                            }
                                        });
                        
                        
                                }
                                }
                            }
                        });
                        
                         // Opens the invite screen with the same slide transition as the login
                         // screen.
                         btn = (ImageButton) holder.itemView.findViewById(R.id.yaoqing);
                        btn.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(mContext,InviteActivity.class);
                                
                                mContext.startActivity(i);
                                ((Activity)mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }});
                        
                        
                         // Opens GamePrizeActivity with the default transition.
                         btn = (ImageButton) holder.itemView.findViewById(R.id.kaijiang);
                        btn.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(mContext,GamePrizeActivity.class);
                                
                                mContext.startActivity(i);
                        }});
                        
                         // Opens GameRecordActivity, the screen listing the user's game records.
                         btn = (ImageButton) holder.itemView.findViewById(R.id.wode);
                        btn.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(mContext,GameRecordActivity.class);
                                
                                mContext.startActivity(i);
                        }});
                        
                        
                          
                    }

            }else if(position == 2){
            //tabView
          
            
                    
                    if(mTabLayout == null){
           
                        
                        // The tab row is set up once: fixed mode, and three tabs whose tags 0, 1
                        // and 2 match their order in tabTitleList.
                        mTabLayout = (TabLayout) holder.itemView.findViewById(R.id.tab_FindFragment_title);
                        // Passing the fragment here means the fragment's tab-selection callbacks
                        // handle tab changes.
                        mTabLayout.setOnTabSelectedListener(mFragment);
                        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
                        List<String> tabTitleList = new ArrayList<>();
                        tabTitleList.add("最热");
                        tabTitleList.add("最新");
                        tabTitleList.add("最快");

                        for (int i = 0; i < tabTitleList.size(); i++) {
                            TabLayout.Tab tab = mTabLayout.newTab();
                            // The tag holds the tab's index, so a listener can identify the tab
                            // without comparing its text.
                            tab.setTag(Integer.valueOf(i));
                            tab.setText(tabTitleList.get(i));
                            mTabLayout.addTab(tab);
                        }
                            }

            }else{
            
            
            // Row positions from 3 on map to item pairs: the left cell shows item (position - 3) *
            // 2 and the right cell shows the next one. For example, position 4 shows items 2 and
            // 3.
            View view = holder.mView;
            //这里加载数据
            final int current_position=  (position - 3)*2 ;
            //left
            AVObject obj = data.get(current_position);
            // Both cells are set up the same way: image, discount info, half-screen width, then
            // the item stored as the tag for the click handler.
            View leftCell = view.findViewById(R.id.left_cell);
          
            SetPostImageView(obj,leftCell);
            SetDiscountInfo(obj,leftCell);
            
            int width = (Tools.getInstance().screenWidth / 2);
            ViewGroup.LayoutParams para = leftCell.getLayoutParams();
            para.width = width;
            leftCell.setLayoutParams(para);
            
            // The item is kept on the view so the shared click handler reads the current item even
            // after the row is recycled and rebound.
            leftCell.setTag(obj);
            leftCell.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Reads the item back from the tapped view's tag instead of capturing it, then
                    // passes it to the detail screen as the "data" extra.
                    AVObject obj = (AVObject) v.getTag();
                    Intent i = new Intent(mContext, GameItemDetailActivity.class);
                    i.putExtra("data", obj);
                    mContext.startActivity(i);
                }
            });
            
            //right
            AVObject obj2 = data.get(current_position+1);
            // The right cell needs index current_position + 1 < data.size(). getItemCount only
            // creates rows for complete pairs, which guarantees this.
            View rightCell = view.findViewById(R.id.right_cell);
            SetPostImageView(obj2,rightCell);
            SetDiscountInfo(obj2,rightCell);
            
            width = (Tools.getInstance().screenWidth / 2);
            para = rightCell.getLayoutParams();
            para.width = width;
            rightCell.setLayoutParams(para);
            
            rightCell.setTag(obj2);
            rightCell.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    AVObject obj = (AVObject) v.getTag();
                    Intent i = new Intent(mContext, GameItemDetailActivity.class);
                    i.putExtra("data", obj);
                    mContext.startActivity(i);
                    
                }
            });
           
            }
            
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
            // Chooses the layout from the view type returned by getItemViewType, whose values are
            // 0 to 3.
            View view = null;  
            if(viewType == 0)
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.game_image_cell, viewGroup, false);
            else if(viewType == 1){
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.game_menu_cell, viewGroup, false);
            }else if(viewType == 2){
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.game_tab_cell, viewGroup, false);
            }
            else if(viewType == 3){
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.game_two_cell, viewGroup, false);
            }
            return new ViewHolder(view);
            
        }


        /**
         * Holds only the row root; children are looked up with findViewById on each bind.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
     
            
            public ViewHolder(View view) {
                super(view);
                mView = view;
      
            }

        }
    }
