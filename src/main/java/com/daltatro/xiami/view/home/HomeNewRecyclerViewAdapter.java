/*
 * Feeds the home screen's RecyclerView with three fixed header rows (an image banner, a menu row
 * with a scrolling ticker, and a text strip), followed by the AVObject items in data. Items appear
 * one per row, or two per row when isTwo is set. getItemCount and getItemViewType agree on this
 * layout: positions 0 to 2 get types 0 to 2, and each later position gets 3 or 4, which
 * onCreateViewHolder turns into a layout and onBindViewHolder fills. Header rows are built once,
 * guarded by null checks on cached view fields, while item rows are refilled on every bind by the
 * Set helper methods. The menu row also runs a daily sign-in flow that checks the server date and
 * calls a cloud function.
 */
package com.daltatro.xiami.view.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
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

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.callback.AVServerDateCallback;
import com.bumptech.glide.Glide;
import com.sunfusheng.marqueeview.MarqueeView;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jiukuai.JiukuaiActivity;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.login.LoginView;
import com.daltatro.xiami.view.me.InviteActivity;
import com.daltatro.xiami.view.me.LastQuanHotActivity;
import com.daltatro.xiami.view.me.RankActivity;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HomeNewRecyclerViewAdapter extends RecyclerView.Adapter<HomeNewRecyclerViewAdapter.ViewHolder>  {
    /**
     * Used to inflate resources, load images and start activities; click handlers cast it to
     * Activity, so anything else fails with ClassCastException when clicked.
     */
    private Context mContext;
    /**
     * When non-null, Glide loads are tied to this fragment's lifecycle; otherwise they go through
     * mContext.
     */
    private Fragment mFragment;
    /**
     * Items shown after the three header rows; read directly on every count and bind, so changes
     * only appear after the adapter is notified.
     */
    public List<AVObject> data;

    /**
     * Cached banner view; its being null is what tells onBindViewHolder to build the banner, so
     * setup runs only on the first bind of position 0.
     */
    private Banner mBannerNet = null;
    /**
     * Index-aligned with bannerUrl: a click on image i opens link i.
     */
    private List<String> imgesUrl = new ArrayList<>();
    private List<String> bannerUrl = new ArrayList<>();
    private GridLayout menuGrid = null;
    private TextView updateNum = null;
    /**
     * Ticker lines, filled once; while the list is non-empty the ticker is not rebuilt, even if
     * data changes.
     */
    private List<String> info = new ArrayList<>();
    private MarqueeView marqueeView;

    /**
     * Switches item rows to pairs; it changes both getItemCount and getItemViewType, so the whole
     * list needs a refresh after it is set.
     */
    public boolean isTwo = false;

    public HomeNewRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items) {
        mContext = context;
        mFragment = fragment;
        data = items;
    }

    @Override
    public int getItemCount() {
        // Three header rows plus one row per item, or per pair in isTwo mode; integer division
        // drops an odd last item, e.g. 7 items give 3 + 3 = 6 rows.
        if (isTwo){
            return data.size() / 2 + 3;
        }
        else{
            return data.size() + 3;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // These numbers must match the branches in onCreateViewHolder: 0 banner, 1 menu, 2 text
        // strip, 3 single item, 4 item pair.
        if (position == 0) {
            return 0;
        }
        else if (position == 1) {
            return 1;
        }
        else if (position == 2) {
            return 2;
        }
        else if (isTwo) {
            return 4;
        }
        else{
            return 3;
        }
    }

    @Override
    @TargetApi(21)
    public void onBindViewHolder(HomeNewRecyclerViewAdapter.ViewHolder holder, int position) {
        // Positions 0 to 2 are headers; item indexes further down subtract 3 to skip them.
        if(position == 0) {
            // The URL lists are filled inside this guard, so repeated binds of position 0 don't
            // append duplicate entries.
            if(mBannerNet == null) {
                imgesUrl.add("http://static.shop-cdn.example/gameAd2.jpg");
                imgesUrl.add("http://static.shop-cdn.example/miaosha3.jpg");
                imgesUrl.add("http://static.shop-cdn.example/pianyi.jpg");
                imgesUrl.add("http://static.shop-cdn.example/muying.jpg");

                bannerUrl.add("https://s.click.taobao.com/HBafxKx");
                bannerUrl.add("https://s.click.taobao.com/Qf8ERqw");
                bannerUrl.add("https://s.click.taobao.com/I8aERqw");
                bannerUrl.add("https://s.click.taobao.com/osAFRqw");

                // Views come from the first holder bound at position 0 and are kept in fields from
                // then on.
                mBannerNet = (Banner) holder.itemView.findViewById(R.id.banner_1);
                mBannerNet.setIndicator(new CircleIndicator(mContext));
                mBannerNet.setAdapter(new GlideImageAdapter(imgesUrl));
                mBannerNet.isAutoLoop(true);
                mBannerNet.setLoopTime(1500);
                mBannerNet.setIndicatorGravity(1);
                ViewGroup.LayoutParams para = mBannerNet.getLayoutParams();
                // Banner height is 40% of screen width, e.g. a 1080 px wide screen gives 432 px.
                para.height = (int) (Tools.getInstance().screenWidth * 0.4);
                mBannerNet.setLayoutParams(para);
                mBannerNet.setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(Object data, int position) {
                        // The first banner switches the main activity to its page 2 instead of
                        // opening a link; the others open the bannerUrl entry at the same index in
                        // SelItemWeb.
                        if(position == 0) {
                            Tools.getInstance().mMainActivity.switchPage(2);
                        }
                        else{
                            Tools.getInstance().ShowHud(mContext);
                            Intent toWeb = new Intent(mContext, SelItemWeb.class);
                            toWeb.putExtra("websiteUrl", bannerUrl.get(position));
                            mContext.startActivity(toWeb);
                        }
                    }
                });
                mBannerNet.start();
            }
        }
        else if (position == 1){
            // Menu row setup (title image width, five buttons and the ticker view) runs once,
            // guarded by menuGrid.
            if(menuGrid == null) {
                menuGrid = (GridLayout) holder.itemView.findViewById(R.id.GridLayout);
                ImageView btitle = (ImageView) holder.itemView.findViewById(R.id.buytitle);
                // A quarter of the screen width, e.g. 1080 / 4 = 270 px.
                int width = Tools.getInstance().screenWidth / 4;
                ViewGroup.LayoutParams layoutParams = btitle.getLayoutParams();
                layoutParams.width = width; // 修改宽
                btitle.setLayoutParams(layoutParams);

                marqueeView = (MarqueeView) holder.itemView.findViewById(R.id.marqueeView);
                ImageButton jiukuai = (ImageButton) holder.itemView.findViewById(R.id.jiukuai);
                // Each menu button opens its screen and replaces the transition with the slide-in
                // animation, which needs mContext to be an Activity.
                jiukuai.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, JiukuaiActivity.class);
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                    }
                });
                ImageButton taoquan = (ImageButton) holder.itemView.findViewById(R.id.taoquan);
                taoquan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, LastQuanHotActivity.class);
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                    }
                });
                ImageButton rank = (ImageButton) holder.itemView.findViewById(R.id.rank);
                rank.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(mContext, RankActivity.class);
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                    }
                });
                ImageButton cat = (ImageButton) holder.itemView.findViewById(R.id.cat);
                cat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext,InviteActivity.class);
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
                ImageButton cat2 = (ImageButton) holder.itemView.findViewById(R.id.cat2);
                cat2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sign-in button: with no logged-in user it opens LoginView; otherwise the
                        // user's stored qiandao date decides whether the server date is checked
                        // first.
                        AVUser currentUser = AVUser.getCurrentUser();
                        if (currentUser == null) {
                            Intent login = new Intent(mContext, LoginView.class);
                            mContext.startActivity(login);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                        else {
                            // A user with an earlier qiandao date is compared against the server's
                            // date, not the device clock, so changing the local clock doesn't
                            // change the outcome.
                            if(currentUser.getDate("qiandao") != null) {
                                Tools.getInstance().ShowHud(mContext);
                                // The server date arrives in a callback; the comparison and any
                                // sign-in call happen only inside it.
                                AVOSCloud.getServerDateInBackground(new AVServerDateCallback() {
                                    @Override
                                    public void done(Date date, AVException e) {
                                        if(e == null) {
                                            Tools.getInstance().HideHud();
                                            AVUser user = AVUser.getCurrentUser();
                                            // Both calendars use the device's default time zone,
                                            // so day boundaries follow the local zone; e.g. a last
                                            // sign-in on day 5 and a server date on day 6 of the
                                            // same month and year lead to a new call.
                                            Calendar nowCal = Calendar.getInstance();
                                            nowCal.setTime(date);
                                            Calendar lastCal = Calendar.getInstance();
                                            lastCal.setTime(user.getDate("qiandao"));
                                            // Same day of month, same month and same year counts as
                                            // already signed in today.
                                            if (nowCal.get(Calendar.DAY_OF_MONTH) == lastCal.get(Calendar.DAY_OF_MONTH) && nowCal.get(Calendar.MONTH) == lastCal.get(Calendar.MONTH) && nowCal.get(Calendar.YEAR) == lastCal.get(Calendar.YEAR)) {
                                                // 今天已经签到过了
                                                Tools.getInstance().ShowToast(mContext, "今天已经签到过了哦～");
                                            }
                                            else{
                                                Tools.getInstance().ShowHud(mContext);
                                                Map<String, Object> params = new HashMap<String, Object>();
                                                params.put("user",user);
                                                // The cloud function qiandao receives the user and
                                                // returns a number: -1 means the sign-in failed, and
                                                // any other value is shown as the amount gained.
                                                AVCloud.callFunctionInBackground("qiandao", params, new FunctionCallback() {
                                                    @Override
                                                    public void done(final Object object, AVException e) {
                                                        if(e == null){
                                                            final Number num = (Number) object;
                                                            if(num.intValue() == -1) {
                                                                Tools.getInstance().ShowToast(mContext, "签到失败，重试");
                                                            }
                                                            else{
                                                                //刷新数据
                                                                AVUser.getCurrentUser().fetchInBackground(new GetCallback<AVObject>() {
                                                                    @Override
                                                                    public void done(AVObject object, AVException e) {
                                                                        // The toast waits for the current user to be
                                                                        // refetched, so the cached user fields are updated
                                                                        // by the time it appears.
                                                                        Tools.getInstance().ShowToast(mContext, "获得"+ String.valueOf(num) + "枚虾币");
                                                                    }
                                                                });
                                                            }
                                                        }
                                                        else{
                                                            // Cloud function errors are passed by code to
                                                            // Tools.ShowError, which takes the Activity.
                                                            Tools.getInstance().ShowError((Activity)mContext,e.getCode());
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                        else{
                                            Tools.getInstance().ShowError((Activity)mContext,e.getCode());
                                        }
                                    }
                                });
                            }
                            else{
                                // A user with no qiandao date at all skips the server date check
                                // and calls the same cloud function directly.
                                Tools.getInstance().ShowHud(mContext);
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("user",currentUser);
                                AVCloud.callFunctionInBackground("qiandao", params, new FunctionCallback() {
                                    @Override
                                    public void done(final Object object, AVException e) {
                                        if(e == null){
                                            final Number num = (Number) object;
                                            if(num.intValue() == -1) {
                                                Tools.getInstance().ShowToast(mContext,"签到失败，重试");
                                            }
                                            else{
                                                //刷新数据
                                                AVUser.getCurrentUser().fetchInBackground(new GetCallback<AVObject>() {
                                                    @Override
                                                    public void done(AVObject object, AVException e) {
                                                        Tools.getInstance().ShowToast(mContext,"获得"+ String.valueOf(num) + "枚虾币");
                                                    }
                                                });
                                            }
                                        }
                                        else{
                                            Tools.getInstance().ShowError((Activity)mContext,e.getCode());
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
            // Fills the ticker once data has arrived: 30 lines, each a random phone number from
            // Tools joined to the title of a randomly picked item; the size check keeps nextInt
            // from getting zero, which would throw.
            if(data.size() > 0 && info.size() < 1) {
                Random random = new Random();
                for (int i = 0; i < 30; i++) {
                    String randomPhone = Tools.getInstance().getRandomPhoneNumber();
                    String buyText = randomPhone + "抢了" + data.get(random.nextInt(data.size())).getString("title");
                    info.add(buyText);
                }
                // Runs only with this first batch; later binds skip it because info is no longer
                // empty.
                marqueeView.startWithList(info);
            }
        }
        else if(position == 2){
            // Text strip set up once; the clock icon is tinted with colorPrimary through
            // Tools.tintDrawable.
            if(updateNum == null) {
                updateNum = (TextView) holder.itemView.findViewById(R.id.update_num);
                updateNum.setText("每日9点起不间断上新");

                ImageView timeIcon = (ImageView) holder.itemView.findViewById(R.id.timeIcon);
                Drawable mDrawable = ContextCompat.getDrawable(mContext, R.drawable.clock);
                Drawable newDrawable = Tools.getInstance().tintDrawable(mDrawable,ColorStateList.valueOf(ContextCompat.getColor(mContext,R.color.colorPrimary)));
                timeIcon.setImageDrawable(newDrawable);
            }
        }
        else if (isTwo) {
            View mView = holder.mView;

            // Row r = position - 3 shows items 2r and 2r + 1, e.g. position 5 shows items 4 and 5;
            // the size / 2 in getItemCount keeps 2r + 1 inside data.
            AVObject item1 = data.get((position - 3) * 2);
            View item1View = mView.findViewById(R.id.left_cell);
            SetPostImageView(item1,item1View);
            SetDiscountInfo(item1,item1View);
            // Each cell takes half the screen width, e.g. 540 px on a 1080 px screen.
            int cellWidth = Tools.getInstance().screenWidth / 2;
            ViewGroup.LayoutParams layoutParams1 = item1View.getLayoutParams();
            layoutParams1.width = cellWidth; // 修改宽
            item1View.setLayoutParams(layoutParams1);
            // The item is stored as the view's tag and read back on click, so a recycled view
            // opens whichever item it was last bound to.
            item1View.setTag(item1);
            item1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AVObject data = (AVObject)v.getTag();
                    Intent intent = new Intent(mContext, ItemDetailActivity.class);
                    intent.putExtra("data",data);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                }
            });

            AVObject item2 = data.get((position - 3) * 2 + 1);
            View item2View = mView.findViewById(R.id.right_cell);
            SetPostImageView(item2,item2View);
            SetDiscountInfo(item2,item2View);
            ViewGroup.LayoutParams layoutParams2 = item2View.getLayoutParams();
            layoutParams2.width = cellWidth; // 修改宽
            item2View.setLayoutParams(layoutParams2);
            item2View.setTag(item2);
            item2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AVObject data = (AVObject)v.getTag();
                    Intent intent = new Intent(mContext, ItemDetailActivity.class);
                    intent.putExtra("data",data);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                }
            });
        }
        else{
            // Single-item mode: one item per row at index position - 3, filled by the three helper
            // methods.
            AVObject mItem = data.get(position - 3);
            SetPostImageView(mItem,holder,position);
            SetPlayNum(mItem,holder);
            SetPostInfo(mItem, holder);

            final View mView = holder.mView;
            // Same tag pattern as the paired cells: the click reads the item back from the view.
            mView.setTag(mItem);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AVObject data = (AVObject)v.getTag();
                    Intent intent = new Intent(mContext, ItemDetailActivity.class);
                    intent.putExtra("data",data);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View mView = null;
        // viewType comes from getItemViewType; each inflated layout must contain the view IDs that
        // onBindViewHolder looks up for that position.
        if(viewType == 0) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_banner_cell, parent, false);
        }
        else if(viewType == 1) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_menu_cell, parent, false);
        }
        else if(viewType == 2) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_text_cell, parent, false);
        }
        else if(viewType == 3) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_normal_cell, parent, false);
        }
        else if(viewType == 4) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_two_cell, parent, false);
        }
        return new ViewHolder(mView);
    }


    /**
     * Holds only the row view; binding code finds child views by ID on each bind instead of
     * caching them here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * Used for paired cells: loads the item's image sized to half the screen width through
     * QiniuImageUtil with interlacing added, shows it square, and sets the flagship label.
     */
    protected void SetPostImageView(AVObject item,View view) {

        ImageView postImageView = (ImageView) view.findViewById(R.id.itemImage);
        String imageUrl = QiniuImageUtil.setWidth(item.getString("image"),Tools.getInstance().screenWidth / 2);
        imageUrl = QiniuImageUtil.setInterlace(imageUrl);
        // Loading through the fragment ties the request to its lifecycle; without a fragment the
        // context is used.
        if(mFragment != null) {
            Glide.with(mFragment).load(imageUrl).centerCrop().into(postImageView);
        }
        else{
            Glide.with(mContext).load(imageUrl).centerCrop().into(postImageView);
        }

        // Square image, half the screen width per side, e.g. 540 x 540 on a 1080 px screen.
        int width = Tools.getInstance().screenWidth / 2;
        int height = width;

        ViewGroup.LayoutParams layoutParams = postImageView.getLayoutParams();
        layoutParams.width = width; // 修改宽
        layoutParams.height = height;
        postImageView.setLayoutParams(layoutParams);
        // 旗舰店标记
        TextView isYunfane = (TextView) view.findViewById(R.id.store_is_good);
        String shopName = item.getString("shop_name");

        // The label shows only when shop_name contains 旗舰; INVISIBLE, unlike GONE, keeps the
        // label's space in the layout.
        if (shopName.contains("旗舰")){
            isYunfane.setVisibility(View.VISIBLE);
            isYunfane.setText("旗舰店");
        }
        else{
            isYunfane.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used for single-item rows: image at one third of the screen width, plus a shop rank badge
     * and the flagship label.
     */
    protected void SetPostImageView(AVObject item,final ViewHolder holder,int position) {

        ImageView postImageView = (ImageView) holder.itemView.findViewById(R.id.postImage);
        // 8 / 24 of the width is one third, multiplied before dividing so little is lost to
        // rounding: 1080 * 8 / 24 = 360 px.
        String imageUrl = QiniuImageUtil.setWidth(item.getString("image"),Tools.getInstance().screenWidth * 8 / 24);
        imageUrl = QiniuImageUtil.setInterlace(imageUrl);
        if(mFragment != null) {
            Glide.with(mFragment).load(imageUrl).centerCrop().into(postImageView);
        }
        else{
            Glide.with(mContext).load(imageUrl).centerCrop().into(postImageView);
        }

        int width = Tools.getInstance().screenWidth  * 8 / 24;
        int height = width;

        ViewGroup.LayoutParams layoutParams = postImageView.getLayoutParams();
        layoutParams.width = width; // 修改宽
        layoutParams.height = height;
        postImageView.setLayoutParams(layoutParams);

        ImageView shopImageView = (ImageView) holder.itemView.findViewById(R.id.shopImage);
        // store_rank picks the badge: 99 keeps the default image, a value above 15 gives a crown
        // image numbered rank - 15, and anything else gives a cap image numbered rank - 10; e.g.
        // 18 gives crown 3 and 12 gives cap 2.
        int shopRank = item.getNumber("store_rank").intValue();
        String shopImageUrl = "http://static.shop-cdn.example/26c8c6d6.jpg";
        if(shopRank != 99) {
            if (shopRank>15){
                shopRank = shopRank - 15;
                shopImageUrl = "https://img.alicdn.com/newrank/s_crown_" + String.valueOf(shopRank) + ".gif";
            }
            else{
                shopRank = shopRank - 10;
                shopImageUrl = "https://img.alicdn.com/newrank/s_cap_" + String.valueOf(shopRank) + ".gif";
            }
        }
        if(mFragment != null) {
            // circleCrop after centerCrop makes the badge round.
            Glide.with(mFragment).load(shopImageUrl).centerCrop().circleCrop().into(shopImageView);
        }
        else{
            Glide.with(mContext).load(shopImageUrl).centerCrop().circleCrop().into(shopImageView);
        }
        TextView isYunfane = (TextView) holder.itemView.findViewById(R.id.store_is_good);
        String shopName = item.getString("shop_name");
        if (shopName.contains("旗舰")){
            isYunfane.setVisibility(View.VISIBLE);
            isYunfane.setText("旗舰店");
        }
        else{
            isYunfane.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Second line is the formatted discount price with its suffix, then price and quan_price
     * joined by a dash in brackets; e.g. price 30 and quan_price 10 give "(30-10券)" after the pay
     * price.
     */
    protected void SetPostInfo(AVObject item, ViewHolder holder) {

        String title = item.getString("title");
        String payPrice = String.valueOf(Tools.getInstance().formatDouble2(item.getDouble("discount_price"))) + "元包邮";
        String price = item.getNumber("price").toString() + "-" + item.getNumber("quan_price").toString();
        String price2 = payPrice + "  (" + price + "券)";
        TextView postTitle = (TextView) holder.itemView.findViewById(R.id.postTitle);
        TextView postTitle2 = (TextView) holder.itemView.findViewById(R.id.postTitle2);
        postTitle.setText(title);
        postTitle2.setText(price2);
    }

    /**
     * Fills a paired cell's text: title, discount price with a styled number, struck-through
     * original price, quan_price label, and either sales or a new-item tip.
     */
    protected void SetDiscountInfo(AVObject item,View view){
        String title = item.getString("title");
        ((TextView) view.findViewById(R.id.itemTitle)).setText(title);
        String discountPrice = String.valueOf(Tools.getInstance().formatDouble2(item.getDouble("discount_price")));
        String oneMore = "￥" + discountPrice;
        SpannableString spString = new SpannableString(oneMore);
        TextAppearanceSpan textSpan = new TextAppearanceSpan(mContext, R.style.priceTextStyle);
        // The span runs from index 1, just after the currency sign, to discountPrice.length() + 1,
        // so it covers only the number; e.g. "￥19.9" styles indices 1 to 5.
        spString.setSpan(textSpan, 1, discountPrice.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view.findViewById(R.id.discount_price)).setText(spString);
        TextView origText = (TextView) view.findViewById(R.id.orginal_price);
        String orignPrice = "￥" + item.getNumber("price").toString();
        // setFlags replaces the paint flags, so strike-through and anti-aliasing are the only ones
        // left on this text.
        origText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
        origText.setText(orignPrice);

        TextView quanText = (TextView) view.findViewById(R.id.quanPrice);
        String quanPrice = item.getNumber("quan_price").toString() + "元券";
        quanText.setText(quanPrice);

        TextView newTipText = (TextView) view.findViewById(R.id.newTip);
        Number sellNum = item.getNumber("sell_num");
        // Sales above 100 are shown as a count; 100 or fewer show the new_tip string instead.
        if(sellNum.intValue() > 100) {
            String sellNumText = "销量" + sellNum.toString();
            newTipText.setText(sellNumText);
        }
        else {
            newTipText.setText(R.string.new_tip);
        }
    }

    /**
     * Single-item rows show the creation time formatted by TimeUtil and the raw sell_num.
     */
    protected void SetPlayNum(AVObject item, HomeNewRecyclerViewAdapter.ViewHolder holder) {
        // 发布时间与销量
        Date timestamp = item.getCreatedAt();
        final TextView playText = (TextView) holder.itemView.findViewById(R.id.postTime);
        playText.setText(TimeUtil.getDisplayTime(timestamp));

        Number number = item.getNumber("sell_num");
        // Concatenation uses the Number's toString, so a Double shows a decimal part such as 12.0
        // and a null shows "null".
        String numberText = "销量" + number;
        ((TextView) holder.itemView.findViewById(R.id.playNum)).setText(numberText);

    }
}
