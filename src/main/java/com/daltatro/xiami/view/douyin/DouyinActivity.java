/*
 * Shows a vertical, page-at-a-time feed of product videos and loads more pages from the
 * "hdk_getDouYin" cloud function as the user nears the end. The activity and its inner adapter
 * share one items list: the activity fills it from the launching intent or from network pages, and
 * then asks the adapter to refresh. Paging state is minId, requesting and hasMore, and the scroll
 * listener checks it before each request. A pager listener on the custom layout manager pauses the
 * page that leaves and starts the video in the first attached child. Each bound page shows price,
 * sales and commission details, has a share button that downloads the video and opens the system
 * share sheet, and has a bottom area that opens the item detail screen.
 */
package com.daltatro.xiami.view.douyin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.widget.PLVideoView;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DownloadUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import gdut.bsx.share2.FileUtil;
import gdut.bsx.share2.Share2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays one video per screen, with playback driven by the pager callbacks and the activity
 * lifecycle, and tracks the paging cursor for further requests.
 */
public class DouyinActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private MyAdapter adapter;
    /**
     * Custom manager that reports page release and selection through setOnViewPagerListener;
     * setupPagerListener relies on it being created in initViews first.
     */
    MyLayoutManager layoutManager;

    /**
     * Paging cursor sent as min_id; each successful response replaces it with the server's own
     * min_id, so the next request continues from there.
     */
    private int minId = 1;
    /**
     * Category sent as cat_id; stays "0" unless the launching intent supplies itemCat.
     */
    private String catId = "0";
    /**
     * Main-thread handler used by refreshWhenLaidOut to defer adapter notifications.
     */
    private Handler handler = new Handler();
    /**
     * True while a page request is in flight, so scroll events cannot start a second overlapping
     * request.
     */
    private boolean requesting = false;
    /**
     * Cleared once a next page returns fewer than 20 items, which stops all further
     * scroll-triggered loads.
     */
    private boolean hasMore = true;
    /**
     * The same list instance is handed to MyAdapter, so any item added here shows up after the
     * next notifyDataSetChanged.
     */
    private List<JSONObject> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait so the full-screen pages keep one orientation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.dy_activity_main);

        // initViews must run before setupPagerListener, because the listener is installed on the
        // layoutManager that initViews creates.
        initViews();
        setupPagerListener();

        String jsonStr = getIntent().getStringExtra("jsonStr");
        // A caller can pass a ready-made first page as a JSON array string. The length check above
        // 6 skips tiny or empty payloads; when it fails, the first page is fetched from the
        // network instead. In the intent path, min_id defaults to 0 when absent.
        if (jsonStr != null && jsonStr.length() > 6){
            catId = getIntent().getStringExtra("itemCat");
            minId    = getIntent().getIntExtra("min_id",0);
            JSONArray todayGoods;
            todayGoods=  JSON.parseArray(jsonStr);
            for (int i = 0; i < todayGoods.size(); i++){
                items.add(todayGoods.getJSONObject(i));
            }
            adapter.notifyDataSetChanged();
        }else {
            loadFirstPage();
        }
    }

    /**
     * Wires the back and "classic" buttons, and sets up the recycler with the paging layout
     * manager, scroll-based loading and the shared adapter.
     */
    private void initViews(){
        ImageButton cancelBtn = findViewById(R.id.back_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first attached child is treated as the current page, so its video is
                // stopped before the activity finishes.
                View view = recyclerView.getChildAt(0);
                if(view!=null) {
                    PLVideoView videoView = (PLVideoView) view.findViewById(R.id.video_view);
                    ImageView play = (ImageView) view.findViewById(R.id.img_play);

                    if (videoView != null && play != null && videoView.isPlaying()) {
                        videoView.pause();
                        videoView.stopPlayback();
                    }
                }

                finish();
                // Replaces the default exit animation with a slide to the right.
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        TextView classic = findViewById(R.id.classic);
        classic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens DyItemsActivity on top of this screen, with a slide-in from the left.
                Intent intent = new Intent(DouyinActivity.this,DyItemsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        recyclerView = findViewById(R.id.recycler);
        layoutManager = new MyLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        adapter = new MyAdapter(this, items);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));

        recyclerView.setAdapter(adapter);

        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.isAutoMeasureEnabled();
        // Fixed size lets RecyclerView skip re-measuring itself when the item count changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Builds a scroll listener that asks for the next page when the last visible position comes
     * within seven of the end. With 20 items, the threshold is 20 - 7 = 13, so reaching position
     * 13 starts a load.
     */
    RecyclerView.OnScrollListener createScrollListener(final MyLayoutManager layoutManager){
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final int lastPosition = layoutManager.findLastVisibleItemPosition();
                boolean isNearEnd = lastPosition >= adapter.getItemCount() - 7;
                // The items.size() > 0 check keeps scrolling from paging before a first page
                // exists; requesting is set here as well as inside loadNextPage, so a second
                // scroll event in the same frame is blocked.
                if (!requesting && isNearEnd && hasMore && items.size() > 0) {
                    requesting = true;
                    loadNextPage();
                }
            }
        };
    };

    /**
     * Fetches the first page with min_id "1" and back "20", showing a progress HUD. On success it
     * replaces the whole list; otherwise it shows a toast or the AVException.
     */
    protected void loadFirstPage(){
        requesting = true;
        Tools.getInstance().ShowHud(this);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("cat_id", catId);
        parameters.put("min_id", "1");
        parameters.put("back", String.valueOf(20));
        AVCloud.callFunctionInBackground("hdk_getDouYin", parameters, new FunctionCallback() {
            @Override
            public void done(Object object, AVException e) {
                // The cloud function result is cast to String, and handleResponse treats null or
                // the literal "error" as a failure.
                handleResponse((String)object,e);
            }

            public void handleResponse(String object, AVException e){
                Tools.getInstance().HideHud();
                // Cleared before parsing, so a failed or malformed response still lets later
                // scroll events retry.
                requesting = false;

                if(e == null){
                    if (object != null && !object.equals("error")) {
                        try {
                            JSONObject results = JSONObject.parseObject(object);
                            int code = results.getIntValue("code");

                            // Only code 1 counts as success; any other code shows the generic
                            // network-error toast.
                            if (code == 1) {
                                minId = results.getIntValue("min_id");
                                JSONArray todayGoods = results.getJSONArray("data");

                                // An empty data array leaves the current items untouched and only
                                // updates minId.
                                if (todayGoods.size() > 0) {
                                    // 先clear并刷新，再添加数据后刷新
                                    items.clear();
                                    // Both refreshes are posted, not run at once. When they
                                    // execute, the list already holds the new page, so the first
                                    // one already shows the new data.
                                    refreshWhenLaidOut(handler, recyclerView, adapter);

                                    for (int i = 0; i < todayGoods.size(); i++) {
                                        items.add(todayGoods.getJSONObject(i));
                                    }
                                    refreshWhenLaidOut(handler, recyclerView, adapter);
                                }
                            } else {
                                Tools.getInstance().ShowToast(DouyinActivity.this,"网络错误，请重试 或 联系客服");
                            }
                        }catch (JSONException exception){
                            exception.printStackTrace();
                            Tools.getInstance().ShowToast(DouyinActivity.this,"网络错误，请重试 或 联系客服");
                        }
                    } else {
                        Tools.getInstance().ShowToast(DouyinActivity.this,"网络错误，请重试 或 联系客服");
                    }
                }else {
                    Tools.getInstance().ShowError(DouyinActivity.this, e);
                }
            }
        });
    }

    /**
     * Requests the page after minId with back "20" and appends the results. Unlike loadFirstPage
     * it shows no HUD and never clears the list.
     */
    protected void loadNextPage(){
        requesting = true;
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("cat_id", catId);
        parameters.put("min_id", String.valueOf(minId));
        parameters.put("back", String.valueOf(20));
        AVCloud.callFunctionInBackground("hdk_getDouYin", parameters, new FunctionCallback() {
            @Override
            public void done(Object object, AVException e) {
                handleResponse((String)object,e);
            }

            public void handleResponse(String object, AVException e){
                requesting = false;

                if(e == null){
                    if (object != null && !object.equals("error")) {
                        try {
                            JSONObject results = JSONObject.parseObject(object);
                            int code = results.getIntValue("code");

                            if (code == 1) {
                                // Advances the cursor before appending, so the next
                                // scroll-triggered load asks for the page after this one.
                                minId = results.getIntValue("min_id");
                                JSONArray todayGoods = results.getJSONArray("data");

                                if (todayGoods.size() > 0) {
                                    for (int i = 0; i < todayGoods.size(); i++) {
                                        items.add(todayGoods.getJSONObject(i));
                                    }
                                    refreshWhenLaidOut(handler, recyclerView, adapter);
                                }

                                // A short page ends paging. For example, 15 items (fewer than 20)
                                // sets hasMore to false, and the scroll listener stops asking for
                                // pages. A full page of 20 keeps it true.
                                if (todayGoods.size() < 20){
                                    hasMore = false;
                                }
                            } else {
                                Tools.getInstance().ShowToast(DouyinActivity.this,"网络错误，请重试 或 联系客服");
                            }
                        }catch (JSONException exception){
                            exception.printStackTrace();
                            Tools.getInstance().ShowToast(DouyinActivity.this,"网络错误，请重试 或 联系客服");
                        }
                    } else {
                        Tools.getInstance().ShowToast(DouyinActivity.this,"网络错误，请重试 或 联系客服");
                    }
                }else {
                    Tools.getInstance().ShowError(DouyinActivity.this, e);
                }
            }
        });
    }

    // 等RecyclerView不在计算布局时再刷新
    protected void refreshWhenLaidOut(Handler handler, RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        // Posting defers the notification until after the current frame's work. If RecyclerView is
        // still computing layout when the runnable runs, it posts itself again instead of
        // notifying, because RecyclerView rejects notifyDataSetChanged during layout. This repeats
        // until layout is done.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView.isComputingLayout()) {
                    refreshWhenLaidOut(handler, recyclerView, adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Connects page changes to playback: the page that leaves is paused and the newly selected
     * page starts playing.
     */
    private void setupPagerListener() {
        layoutManager.setOnViewPagerListener(new OnViewPagerListener() {

            @Override
            public void onPageRelease(boolean isNext, int position) {
                int index;
                // Chooses which attached child is the outgoing page. When moving forward it is
                // child 0; when moving back it is child 1, counting attached children from the
                // top.
                if (isNext) {
                    index = 0;
                } else {
                    index = 1;
                }
                pauseVideoAt(index);
            }

            @Override
            public void onPageSelected(int position, boolean isBottom) {
                // Always plays child 0 and ignores the position argument, because the selected
                // full-screen page is expected to be the first attached child.
                playVideoAt(0);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only when playing and shows the play icon at 0.85 alpha, without stopping
        // playback, so the user can resume from the same point with the play button.
        View view = recyclerView.getChildAt(0);
        if(view!=null){
            PLVideoView videoView = (PLVideoView) view.findViewById(R.id.video_view);
            ImageView play = (ImageView) view.findViewById(R.id.img_play);

            if (videoView != null && play != null && videoView.isPlaying()) {
                videoView.pause();
                play.animate().alpha(0.85f).start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the current page's player before super.onDestroy, while the view hierarchy is
        // still attached.
        View view = recyclerView.getChildAt(0);
        if(view!=null){
            PLVideoView videoView = (PLVideoView) view.findViewById(R.id.video_view);

            if (videoView != null) {
                videoView.pause();
                videoView.stopPlayback();
            }
        }
        super.onDestroy();
    }

    /**
     * Pauses and stops the video in the child at index, then shows the thumbnail at full opacity
     * and hides the play icon. The page then looks like a still cover until it is played again.
     */
    private void pauseVideoAt(int index) {
        View view = recyclerView.getChildAt(index);

        if(view!=null) {
            PLVideoView videoView = (PLVideoView) view.findViewById(R.id.video_view);
            ImageView firstFrame = (ImageView) view.findViewById(R.id.img_thumb);
            ImageView play = (ImageView) view.findViewById(R.id.img_play);

            videoView.pause();
            videoView.stopPlayback();
            firstFrame.animate().alpha(1f).start();
            play.animate().alpha(0f).start();
        }
    }

    /**
     * The annotation marks this method for API 17 and up.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void playVideoAt(int index) {
        // Assumes a child exists at index; playVideoAt is only called from onPageSelected, after a
        // page has been laid out.
        final View view = recyclerView.getChildAt(index);
        final PLVideoView videoView = (PLVideoView) view.findViewById(R.id.video_view);
       final ImageView play = view.findViewById(R.id.img_play);
       final ImageView firstFrame = view.findViewById(R.id.img_thumb);
        RelativeLayout rootView = view.findViewById(R.id.root_view);

        // Starts playback of the path set in bindItem.
        videoView.start();

        // Installs tap handlers each time a page is selected, replacing any earlier ones. Tapping
        // the page pauses and shows the play icon; tapping the visible icon hides it and resumes.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    play.animate().alpha(0.85f).start();
                    videoView.pause();
                }
            }
        });

        play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!videoView.isPlaying()) {
                    play.animate().alpha(0f).start();
                    videoView.start();
                }
            }
        });
    }

    /**
     * Binds each JSONObject item to a full-screen page holding its video, product info, share and
     * detail actions. The items list is the activity's own instance, not a copy.
     */
    class MyAdapter extends RecyclerView.Adapter {

        private Context context;
        public List<JSONObject> items;

        public MyAdapter(Context context, List<JSONObject> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Inflates one full-height page; the index parameter here receives the view type, not a
         * position.
         */
        public ViewHolder inflateViewHolder(ViewGroup parent, int index) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dy_item_view_pager, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Fills the holder for items[index]; out-of-range indexes leave the holder as it was.
         * Listeners are set again on every bind, because holders are recycled.
         */
        public void bindItem(ViewHolder holder, int index) {
            if (index >= 0 && index < items.size()) {
                JSONObject item = items.get(index);

                String playUrl = item.getString("dy_video_url");
                holder.videoView.setVideoPath(playUrl);

                ImageView imageView=  holder.rootView.findViewById(R.id.postImage);
                String imageUrl=item.getString("itempic");
                // Asks the image service for a width of one fifth of the screen. For example, a
                // 1080px screen gives 216, and Glide's override uses the same size.
                imageUrl= QiniuImageUtil.setWidth(imageUrl,Tools.getInstance().screenWidth/5);
                imageUrl=QiniuImageUtil.setInterlace(imageUrl);
                RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
                    GlideApp.with(context).
                            load(imageUrl).
                            apply(options).
                            override(Tools.getInstance().screenWidth/5, Tools.getInstance().screenWidth/5).
                            into(imageView);

                //商品标题
                String title = item.getString("itemshorttitle");
                TextView titleText = holder.rootView.findViewById(R.id.title);
                SpannableString spannableString;
                String shopt = item.getString("shoptype");
                // For shop types containing "B", two leading spaces are added and the first one is
                // replaced by a 40x40 logo image span placed in front of the title.
                if (shopt != null && shopt.contains("B")) {
                    spannableString = new SpannableString("  "+ title);
                    Drawable drawable = context.getResources().getDrawable(R.drawable.tmalllogo);
                    drawable.setBounds(0,0,40,40);
                    ImageSpan span = new CenterAlignImageSpan(drawable);
                    spannableString.setSpan(span,0,1, 1);
                }else {
                    spannableString = new SpannableString(title);
                }
                titleText.setText(spannableString);

                //商品月售
                TextView sale = holder.rootView.findViewById(R.id.sale);
                // Shows the monthly sales count as a whole number below 10000, and in units of
                // 10000 with one decimal from there up. For example, 12345 becomes 1.2 with the 万
                // suffix.
                String salestr = String.format(Locale.CHINESE,"月销%d件", item.getLongValue("itemsale"));
                if (item.getLongValue("itemsale") >= 10000){
                    salestr = String.format(Locale.CHINESE, "月销%.1f万", item.getLongValue("itemsale")/10000.0);
                }
                sale.setText(salestr);

                //商品价格
                TextView discount_price = holder.rootView.findViewById(R.id.discount_price);
                String price = String.format(Locale.CHINESE,"券后 ¥ %s", Tools.getInstance().getShowNumStr(item.getDouble("itemendprice")));
                SpannableString priceString = new SpannableString(price);

                // Index 5 skips the "券后 ¥ " prefix (券, 后, space, ¥, space), so bold and 1.6x size
                // apply only to the price digits.
                priceString.setSpan(new StyleSpan(Typeface.BOLD){}, 5, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceString.setSpan(new RelativeSizeSpan(1.6f),5, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                discount_price.setText(priceString);

                //优惠券面额
                TextView quan_price = holder.rootView.findViewById(R.id.quan_price);
                String dprice = String.format(Locale.CHINESE,"%d元 券", item.getLongValue("couponmoney"));
                quan_price.setText(dprice);

                //佣金金额
                TextView commissionView = holder.rootView.findViewById(R.id.share_txt);
                double tkRates = item.getDoubleValue("tkrates");
                // Commission comes from the tkrates value and the after-coupon price, with a
                // quantity of 1, via Tools.
                String commission = Tools.getInstance().getTotalCommissionStr(tkRates, item.getDouble("itemendprice"), 1);
                commissionView.setText(String.format(Locale.CHINESE,"预估返¥%s",commission));
                int vipced = 0;
                AVUser currUser = AVUser.getCurrentUser();
                if(currUser != null){
                    // VIP status is the current user's is_vip field; 1 selects the gold style,
                    // while any other value or no signed-in user gets the primary-color style.
                    vipced = currUser.getInt("is_vip");
                }
                if (vipced == 1) {
                    commissionView.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_search_bg10));
                    commissionView.setTextColor(ContextCompat.getColor(context,R.color.gold));
                }else {
                    commissionView.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_liner_color8));
                    commissionView.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
                }

                //新人专享图标
                boolean show_new_user = false;
                // The new-user badge shows when nobody is signed in or the user has fewer than 1
                // settled order, and then only for items whose after-coupon price is at least 3.
                if (currUser == null){
                    show_new_user = true;
                }else if(currUser.getInt("jiesuan_order_num") < 1){
                    show_new_user = true;
                }
                TextView newUserBadge=  holder.rootView.findViewById(R.id.new_tip);
                if(show_new_user && item.getDouble("itemendprice") >= 3){
                    newUserBadge.setVisibility(View.VISIBLE);
                }else{
                    newUserBadge.setVisibility(View.GONE);
                }



                //赞数
                TextView likeCountView = holder.rootView.findViewById(R.id.love_num);
                // Like counts of 10000 or more switch to one decimal with a "w" suffix. For
                // example, 25000 becomes "2.5w".
                String strCount = String.format(Locale.CHINESE,"%d", item.getLongValue("dy_video_like_count"));
                if (item.getLongValue("dy_video_like_count") >= 10000){
                    strCount = String.format(Locale.CHINESE, "%.1fw", item.getLongValue("dy_video_like_count")/10000.0);
                }
                likeCountView.setText(strCount);
                // In testing mode the like count keeps its space but is hidden.
                if (Tools.getInstance().isTesting){
                    likeCountView.setVisibility(View.INVISIBLE);
                }

                //分享数
                TextView shareNumView = holder.rootView.findViewById(R.id.share_num);
                String shareStr = String.format(Locale.CHINESE,"%d", item.getLongValue("dy_video_share_count"));
                if (item.getLongValue("dy_video_share_count") >= 10000){
                    shareStr = String.format(Locale.CHINESE, "%.1fw", item.getLongValue("dy_video_share_count")/10000.0);
                }
                shareNumView.setText(shareStr);
                // The play URL and this page's root view are stored as keyed tags, so the click
                // listener reads them from the clicked view rather than capturing per-bind locals.
                shareNumView.setTag(playUrl);
                shareNumView.setTag(R.id.tag_first,playUrl);
                shareNumView.setTag(R.id.tag_second,holder.rootView);
                shareNumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RelativeLayout rootView = (RelativeLayout)view.getTag(R.id.tag_second);
                        PLVideoView videoView = (PLVideoView) rootView.findViewById(R.id.video_view);
                        ImageView play = (ImageView) rootView.findViewById(R.id.img_play);

                        // Pauses the page before downloading, so playback does not continue behind
                        // the progress dialog.
                        if (videoView != null && play != null && videoView.isPlaying()) {
                            videoView.pause();
                            play.animate().alpha(0.85f).start();
                        }

                        String url = (String)view.getTag(R.id.tag_first);
                        // Shows a determinate dialog from 0 to 100 that onDownloading updates.
                        MaterialDialog dialog = new MaterialDialog.Builder(DouyinActivity.this)
                                .title("视频下载中")
                                .progress(false, 100, true)
                                .show();

                        // Downloads into the "xmzk" folder. Success and failure post their UI work
                        // to the main looper, so the download callbacks can arrive from another
                        // thread.
                        DownloadUtil.get().download(DouyinActivity.this ,url, "xmzk", new DownloadUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess(final String path) {
                                dialog.cancel();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Uri uri;
                                           uri=FileUtil.getFileUri(DouyinActivity.this, null, new File(path));
                                        new Share2.Builder(DouyinActivity.this)
                                                .setContentType("video/*")
                                                .setShareFileUri(uri)
                                                .setTitle("分享到")
                                                .build()
                                                .shareBySystem();
                                    }
                                });
                            }

                            @Override
                            public void onDownloading(int progress) {
                                if (dialog != null){
                                    dialog.setProgress(progress);
                                }
                            }

                            @Override
                            public void onDownloadFailed() {
                                dialog.cancel();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Tools.getInstance().ShowToast(DouyinActivity.this,"下载失败");
                                    }
                                });
                            }
                        });
                    }
                });

                ViewGroup bottom = holder.rootView.findViewById(R.id.bottom);
                // The item itself is the tag, so the bottom-area click builds its detail object
                // from the item bound last, even after recycling.
                bottom.setTag(item);
                bottom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject jsonObject = (JSONObject)v.getTag();
                        // Converts the feed item into a "search_item" AVObject with the field
                        // names that ItemDetailActivity reads from the "data" extra. couponmoney
                        // and itemsale are parsed from strings, so non-numeric values throw here.
                        AVObject avObject = new AVObject("search_item");
                        avObject.put("image",jsonObject.getString("itempic"));
                        avObject.put("quan_price",Integer.valueOf(jsonObject.getString("couponmoney")));
                        avObject.put("price",jsonObject.getDouble("itemprice"));
                        avObject.put("discount_price",jsonObject.getDouble("itemendprice"));
                        avObject.put("sell_num",Integer.valueOf(jsonObject.getString("itemsale")));
                        avObject.put("title",jsonObject.getString("itemtitle"));
                        avObject.put("desc",jsonObject.getString("itemdesc"));
                        String item_url ="https://item.taobao.com/item.htm?id=" + jsonObject.getString("itemid");
                        // Uses an exact match on "B" to pick the Tmall URL, while the title logo
                        // above uses contains("B").
                        if (jsonObject.getString("shoptype").equals("B")) {
                            item_url ="https://detail.tmall.com/item.htm?id=" + jsonObject.getString("itemid");
                        }
                        avObject.put("item_url",item_url);
                        avObject.put("item_id",jsonObject.getString("itemid"));
                        String activity_id;
                        Uri uri = Uri.parse(jsonObject.getString("couponurl"));
                        // The activity id is taken from the activityId query parameter of the
                        // coupon URL, and is null when that parameter is absent.
                        activity_id = uri.getQueryParameter("activityId");
                        avObject.put("activity_id",activity_id);
                        avObject.put("tkRate",jsonObject.getDoubleValue("tkrates"));
                        Calendar calendar = new GregorianCalendar();
                        // couponendtime is read as seconds and multiplied by 1000 to get
                        // milliseconds; the calendar then shifts it forward 8 hours before storing
                        // it as quan_end_time.
                        calendar.setTimeInMillis(Long.valueOf(jsonObject.getString("couponendtime")) * 1000);
                        calendar.add(Calendar.HOUR, 8);
                        avObject.put("quan_end_time",calendar.getTime());

                        Intent intent = new Intent(context, ItemDetailActivity.class);
                        intent.putExtra("data",avObject);
                        context.startActivity(intent);
                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Reads the size of the shared list, so counts added by the activity show up after its
            // next notification.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MyAdapter.ViewHolder) holder, position);
        }

        /**
         * Caches the page's views and sets up its player once per holder, not once per bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbView;
            PLVideoView videoView;
            ImageView playButton ;
            RelativeLayout rootView;

            public ViewHolder(View itemView) {
                super(itemView);

                this.thumbView = (ImageView) itemView.findViewById(R.id.img_thumb);

                this.videoView = (PLVideoView) itemView.findViewById(R.id.video_view);
                // Each page video loops until paused or stopped.
                videoView.setLooping(true);
                AVOptions options = new AVOptions();
                // Player options request fast open and two retries when opening a stream.
                options.setInteger("fast-open", 1);
                options.setInteger("open-retry-times", 2);
                videoView.setAVOptions(options);

                videoView.setOnPreparedListener(new PLOnPreparedListener() {
                    @Override
                    public void onPrepared(int preparedTime) {
                        Log.d("douyin","PREPARED:" + preparedTime);
                    }
                });

                videoView.setOnInfoListener(new PLOnInfoListener() {
                    @Override
                    public void onInfo(int what, int extra, Object obj) {
                    }
                });

                videoView.setOnErrorListener(new PLOnErrorListener() {
                    @Override
                    public boolean onError(int errorCode, Object o) {
                        return false;
                    }
                });

                ProgressBar indicator = (ProgressBar) itemView.findViewById(R.id.loading);

                // Tints the loading spinner white. Before Lollipop the drawable is wrapped with
                // DrawableCompat to tint it; newer versions apply a SRC_IN color filter directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Drawable wrapDrawable = DrawableCompat.wrap(indicator.getIndeterminateDrawable());
                    DrawableCompat.setTint(wrapDrawable, 0xFFFFFFFF);
                    indicator.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
                } else {
                    Drawable drawable = indicator.getIndeterminateDrawable();
                    drawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                }

                // The player shows and hides this spinner itself while buffering.
                this.videoView.setBufferingIndicator(indicator);
                this.videoView.setDisplayAspectRatio(1);
                this.playButton = (ImageView) itemView.findViewById(R.id.img_play);
                // rootView is what bindItem searches for the text views, and what the share
                // button's tag passes to its click listener.
                this.rootView = itemView.findViewById(R.id.root_view);
            }
        }
    }
}
