/*
 * Shows one promotional mission, lets the user share a QR-code poster to WeChat chat or Moments,
 * upload a proof image for review, and claim a prize once approved. onCreate picks a loader from
 * the activity_code extra: codes above 10 look up the mission definition (xmzk_code) by code, with
 * the user's order when logged in or as a guest, and otherwise the user's newest mission_order and
 * its definition are restored. The LeanCloud objects missionActivity and missionOrder are the
 * shared state: loaders fill them, creating a mission_order when none exists, and click handlers
 * check them before acting. The order's integer state drives the label and button: 0 not done, 1
 * in review, 2 approved, any other value rejected. Sharing needs a login, then a short invite link
 * and a poster bitmap, both kept in fields once obtained.
 */
package com.daltatro.xiami.view.fulishe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.language.LanguageConfig;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShareMissionActivity extends AppCompatActivity {

    /**
     * File URI of the picked proof image after it is rewritten to a gallery file; set in the
     * picker callback just before uploadImage reads its path.
     */
    private Uri imageUri = null;
    ViewGroup shareToWxView;
    private TextView titleView, shareTitleView;
    private TextView actionButton;
    /**
     * Short invite link from the get_normal_short_url cloud function; shareTo treats anything
     * under three characters as not yet fetched, and PosterBuildTask encodes it in the QR code.
     */
    String inviteUrl = "";
    private String shareDesc = "";

    private TextView stateView = null;
    private ImageView uploadImageView = null;
    /**
     * Numeric mission code from the activity_code extra; it stays 0 when the extra is absent or
     * too short, and only values above 10 select the code-based loaders.
     */
    private int activityCode = 0;
    /**
     * share_type from the mission JSON; 2 hides the WeChat chat entry, leaving only Moments.
     */
    private int shareType = 1;
    String shareImageUrl = null;
    /**
     * Finished poster; null means it still has to be built, and shareImage shares it directly once
     * it is set.
     */
    Bitmap shareBitmap;
    /**
     * The current user's mission_order row for missionActivity; null until a loader finds or
     * creates it, and its state gates both upload and prize claim.
     */
    private LCObject missionOrder = null;
    /**
     * Mission definition row from the xmzk_code class; its mission_json string holds share texts,
     * button text, prize URL and QR placement, and most actions refuse to run while it is null.
     */
    LCObject missionActivity = null;

    /**
     * Finds the current user's order for missionActivity, or creates one, and refreshes the label,
     * proof thumbnail and button background. It is the login callback registered by the guest
     * loader and the share and upload handlers, so missionActivity must already be loaded; share
     * texts and button text are left as the definition loader set them.
     */
    private void loadMissionOrder(){
        if (this.missionActivity == null){
            Tools.getInstance().ShowToast(ShareMissionActivity.this, "未获取任务详情，请重进");
            return;
        }
        Tools.getInstance().ShowHud(this);
        LCObject user = LCUser.getCurrentUser();
        LCQuery query =new LCQuery<>("mission_order");
        // Orders are matched on the definition's objectId and the user's objectId, the same two
        // values written when an order is created below.
        query.whereEqualTo("activity_id", this.missionActivity.getObjectId());
        query.whereEqualTo("user_id", user.getObjectId());
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
            @Override
            public void done(LCObject object, LCException e) {
                // Three outcomes: a found order is displayed; an error other than OBJECT_NOT_FOUND
                // is shown and nothing is created; otherwise, a not-found error included, a fresh
                // order is saved.
                if (object != null){
                    Tools.getInstance().HideHud();
                    missionOrder = object;
                    titleView.setText(missionOrder.getString("title"));
                    //解析活动json
                    JSONObject activityJson = JSON.parseObject(missionActivity.getString("mission_json"));
                    // State to label: 0 not done, 1 in review, 2 approved with prize_time_desc
                    // appended, any other value rejected, with errmsg as the reason when the JSON
                    // has one.
                    int state = missionOrder.getInt("state");
                    if (state == 0){
                        stateView.setText("活动状态：未完成");
                    }else if (state == 1){
                        stateView.setText("活动状态：审核中");
                    }else if (state == 2){
                        String info = String.format(Locale.CHINESE, "活动状态：审核通过 %s", activityJson.getString("prize_time_desc"));
                        stateView.setText(info);
                    }else{
                        if (activityJson.getString("errmsg") != null){
                            String info = String.format(Locale.CHINESE, "活动状态：审核不通过，原因：%s", activityJson.getString("errmsg"));
                            stateView.setText(info);
                        }else{
                            stateView.setText("活动状态：审核不通过");
                        }
                    }

                    // Thumbnail is a square of half the screen width, e.g. 540 px on a 1080 px
                    // wide screen.
                    int width = (int) (Tools.getInstance().screenWidth * 0.5);
                    String image = missionOrder.getString("image");
                    // Only an image string longer than one character is loaded; otherwise the view
                    // is left as it is.
                    if (image != null && image.length() > 1) {
                        GlideApp.with(ShareMissionActivity.this)
                                .load(image)
                                .override(width, width)
                                .into(uploadImageView);

                    }

                    // Only an approved order gets button_bg5, matching the state 2 check the prize
                    // button makes before opening prize_url.
                    if (state == 2){
                        actionButton.setBackground(ContextCompat.getDrawable(ShareMissionActivity.this, R.drawable.button_bg5));
                    }else{
                        actionButton.setBackground(ContextCompat.getDrawable(ShareMissionActivity.this, R.drawable.shape_cornor_radius_10));
                    }

                }else if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND){
                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowError(ShareMissionActivity.this, e);
                }else{
                    //创建任务
                    LCObject user = LCUser.getCurrentUser();
                    // The new order gets a user pointer, the two ids the lookup above matches on
                    // and the mission title; no state is written here.
                    LCObject order = new LCObject("mission_order");
                    order.put("user", user);
                    order.put("user_id", user.getObjectId());
                    order.put("activity_id", missionActivity.getObjectId());
                    order.put("title", missionActivity.getString("title"));
                    order.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                        @Override
                        public void done(LCException e) {
                            Tools.getInstance().HideHud();
                            if (e != null){
                                Tools.getInstance().ShowError(ShareMissionActivity.this, e);
                                return;
                            }
                            // missionOrder is assigned only after a successful save, so a failed
                            // save leaves it null and the next upload tap repeats the lookup.
                            missionOrder = order;
                            stateView.setText("活动状态：未完成");
                            actionButton.setBackground(ContextCompat.getDrawable(ShareMissionActivity.this, R.drawable.shape_cornor_radius_10));
                            titleView.setText(missionOrder.getString("title"));
                            // The user row is flagged with is_in_mission = 1; refreshMeView runs
                            // whatever that save returns, since its error is not checked.
                            user.put("is_in_mission", 1);
                            user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                @Override
                                public void done(LCException e) {
                                    Tools.getInstance().refreshMeView();
                                }
                            }));
                        }
                    }));
                }
            }
        }));
    }

    /**
     * Restores the page from the user's newest mission_order, then fetches its definition by
     * objectId and fills every view, share texts included. It runs on start when no usable code
     * was passed and again after a proof upload to show the new state. With no logged-in user it
     * returns before showing the HUD and leaves the page empty.
     */
    private void loadLatestMission(){
        LCObject user = LCUser.getCurrentUser();
        if(user == null) return;
        Tools.getInstance().ShowHud(this);
        LCQuery query =new LCQuery<>("mission_order");
        query.whereEqualTo("user_id", user.getObjectId());
        // Newest by createdAt, so with several orders only the most recent mission is shown.
        query.orderByDescending("createdAt");
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
            @Override
            public void done(LCObject object, LCException e) {
                if (object != null){
                    missionOrder = object;
                    titleView.setText(missionOrder.getString("title"));

                    String activityId = missionOrder.getString("activity_id");
                    // activity_id must be longer than five characters to be used as an objectId;
                    // otherwise, or when either lookup fails, the same network-error toast is
                    // shown.
                    if (activityId != null && activityId.length() > 5){
                        LCQuery activityQuery =new LCQuery<>("xmzk_code");
                        // getInBackground looks up by objectId, which is what
                        // mission_order.activity_id holds, whereas loadMissionByCode matches the
                        // numeric code in the definition's own activity_id column.
                        activityQuery.getInBackground(activityId).subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                            @Override
                            public void done(LCObject theObject, LCException error) {
                                if (theObject != null){
                                    // The HUD stays up across both queries and is hidden only in
                                    // each final branch.
                                    Tools.getInstance().HideHud();
                                    missionActivity = theObject;
                                    //解析活动json
                                    JSONObject activityJson = JSON.parseObject(missionActivity.getString("mission_json"));
                                    // getIntValue yields 0 when share_type is missing, so the
                                    // WeChat chat entry stays visible.
                                    shareType = activityJson.getIntValue("share_type");
                                    if (shareType == 2){
                                        shareToWxView.setVisibility(View.GONE);
                                    }
                                    shareTitleView.setText(activityJson.getString("share_title"));
                                    shareImageUrl = activityJson.getString("share_image");
                                    int width = (int) (Tools.getInstance().screenWidth * 0.5);

                                    shareDesc = activityJson.getString("share_desc");

                                    // Same state-to-label mapping as in loadMissionOrder.
                                    int state = missionOrder.getInt("state");
                                    if (state == 0){
                                        stateView.setText("活动状态：未完成");
                                    }else if (state == 1){
                                        stateView.setText("活动状态：审核中");
                                    }else if (state == 2){
                                        String info = String.format(Locale.CHINESE, "活动状态：审核通过 %s", activityJson.getString("prize_time_desc"));
                                        stateView.setText(info);
                                    }else{
                                        if (activityJson.getString("errmsg") != null){
                                            String info = String.format(Locale.CHINESE, "活动状态：审核不通过，原因：%s", activityJson.getString("errmsg"));
                                            stateView.setText(info);
                                        }else{
                                            stateView.setText("活动状态：审核不通过");
                                        }
                                    }


                                    String image = missionOrder.getString("image");
                                    if (image != null && image.length() > 1) {
                                        GlideApp.with(ShareMissionActivity.this)
                                                .load(image)
                                                .override(width, width)
                                                .into(uploadImageView);

                                    }

                                    // Button text comes from prize_btn; the background depends on
                                    // whether the order is approved.
                                    actionButton.setText(activityJson.getString("prize_btn"));
                                    if (state == 2){
                                        actionButton.setBackground(ContextCompat.getDrawable(ShareMissionActivity.this, R.drawable.button_bg5));
                                    }else{
                                        actionButton.setBackground(ContextCompat.getDrawable(ShareMissionActivity.this, R.drawable.shape_cornor_radius_10));
                                    }

                                }else{
                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowToast(ShareMissionActivity.this, "网络错误，请重试 或 联系客服");
                                }
                            }
                        }));
                    }else{
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(ShareMissionActivity.this, "网络错误，请重试 或 联系客服");
                    }

                }else{
                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowToast(ShareMissionActivity.this, "网络错误，请重试 或 联系客服");
                }
            }
        }));
    }


    /**
     * Loads the definition whose activity_id column equals the numeric activityCode, applies its
     * share settings, then finds or creates the user's order the same way loadMissionOrder does.
     * onCreate calls it only with a logged-in user, since the nested query reads the current
     * user's objectId.
     */
    private void loadMissionByCode(){
        Tools.getInstance().ShowHud(this);
        LCQuery query =new LCQuery<>("xmzk_code");
        query.whereEqualTo("activity_id", this.activityCode);
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
            @Override
            public void done(LCObject object, LCException e) {
                if (object != null){
                    // missionActivity is set before the order query so the create branch and later
                    // taps can use its objectId and title.
                    missionActivity = object;
                    //解析活动json
                    JSONObject activityJson = JSON.parseObject(missionActivity.getString("mission_json"));
                    shareType = activityJson.getIntValue("share_type");
                    if (shareType == 2){
                        shareToWxView.setVisibility(View.GONE);
                    }
                    shareTitleView.setText(activityJson.getString("share_title"));
                    shareImageUrl = activityJson.getString("share_image");
                    // Computed here and captured by the nested callback for the thumbnail size.
                    int width = (int) (Tools.getInstance().screenWidth * 0.5);


                    shareDesc = activityJson.getString("share_desc");


                    // The prize button text is set at once; its background waits for the order's
                    // state.
                    actionButton.setText(activityJson.getString("prize_btn"));

                    LCObject user = LCUser.getCurrentUser();
                    LCQuery query =new LCQuery<>("mission_order");
                    query.whereEqualTo("activity_id", missionActivity.getObjectId());
                    query.whereEqualTo("user_id", user.getObjectId());
                    // activityJson from the outer callback is reused by the nested one for the
                    // label texts, so mission_json is parsed once per load.
                    query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                        @Override
                        public void done(LCObject object, LCException e) {
                            // Same three outcomes and state mapping as in loadMissionOrder.
                            if (object != null){
                                Tools.getInstance().HideHud();
                                missionOrder = object;
                                titleView.setText(missionOrder.getString("title"));

                                int state = missionOrder.getInt("state");
                                if (state == 0){
                                    stateView.setText("活动状态：未完成");
                                }else if (state == 1){
                                    stateView.setText("活动状态：审核中");
                                }else if (state == 2){
                                    String info = String.format(Locale.CHINESE, "活动状态：审核通过 %s", activityJson.getString("prize_time_desc"));
                                    stateView.setText(info);
                                }else{
                                    if (activityJson.getString("errmsg") != null){
                                        String info = String.format(Locale.CHINESE, "活动状态：审核不通过，原因：%s", activityJson.getString("errmsg"));
                                        stateView.setText(info);
                                    }else{
                                        stateView.setText("活动状态：审核不通过");
                                    }
                                }

                                if (state == 2){
                                    actionButton.setBackground(ContextCompat.getDrawable(ShareMissionActivity.this, R.drawable.button_bg5));
                                }else{
                                    actionButton.setBackground(ContextCompat.getDrawable(ShareMissionActivity.this, R.drawable.shape_cornor_radius_10));
                                }

                                String image = missionOrder.getString("image");
                                if (image != null && image.length() > 1) {
                                    GlideApp.with(ShareMissionActivity.this)
                                            .load(image)
                                            .override(width, width)
                                            .into(uploadImageView);
                                }

                            }else if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND){
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowError(ShareMissionActivity.this, e);
                            }else{
                                //创建任务
                                LCObject user = LCUser.getCurrentUser();
                                // Creation mirrors loadMissionOrder: same fields, same label reset
                                // and same is_in_mission flag on the user.
                                LCObject order = new LCObject("mission_order");
                                order.put("user", user);
                                order.put("user_id", user.getObjectId());
                                order.put("activity_id", missionActivity.getObjectId());
                                order.put("title", missionActivity.getString("title"));
                                order.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                    @Override
                                    public void done(LCException e) {
                                        Tools.getInstance().HideHud();
                                        if (e != null){
                                            Tools.getInstance().ShowError(ShareMissionActivity.this, e);
                                            return;
                                        }
                                        missionOrder = order;
                                        stateView.setText("活动状态：未完成");
                                        actionButton.setBackground(ContextCompat.getDrawable(ShareMissionActivity.this, R.drawable.shape_cornor_radius_10));
                                        titleView.setText(missionOrder.getString("title"));
                                        user.put("is_in_mission", 1);
                                        user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                            @Override
                                            public void done(LCException e) {
                                                Tools.getInstance().refreshMeView();
                                            }
                                        }));
                                    }
                                }));
                            }
                        }
                    }));

                }else{
                    // A missing definition and a query error both end in the generic network-error
                    // toast.
                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowToast(ShareMissionActivity.this, "网络错误，请重试 或 联系客服");
                }
            }
        }));
    }

    //游客身份时使用
    private void loadMissionForGuest(){
        // Shows a mission by code without any order: share settings and title come from the
        // definition, the label is fixed to not done, and loadMissionOrder is handed to LoginUtils
        // as the login callback.
        Tools.getInstance().ShowHud(this);
        LCQuery query =new LCQuery<>("xmzk_code");
        query.whereEqualTo("activity_id", this.activityCode);
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
            @Override
            public void done(LCObject object, LCException e) {
                if (object != null){
                    // The HUD is hidden as soon as the definition arrives, since no second query
                    // follows here.
                    Tools.getInstance().HideHud();
                    missionActivity = object;
                    //解析活动json
                    JSONObject activityJson = JSON.parseObject(missionActivity.getString("mission_json"));
                    shareType = activityJson.getIntValue("share_type");
                    if (shareType == 2){
                        shareToWxView.setVisibility(View.GONE);
                    }
                    shareTitleView.setText(activityJson.getString("share_title"));
                    shareImageUrl = activityJson.getString("share_image");



                    shareDesc = activityJson.getString("share_desc");



                    actionButton.setText(activityJson.getString("prize_btn"));
                    stateView.setText("活动状态：未完成");
                    actionButton.setBackground(ContextCompat.getDrawable(ShareMissionActivity.this, R.drawable.shape_cornor_radius_10));
                    // The title comes from the definition here, whereas the other loaders show the
                    // order's copy of it.
                    titleView.setText(missionActivity.getString("title"));

                    //登录的话将会获取任务
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            loadMissionOrder();
                        }
                    }, ShareMissionActivity.this);

                }else{
                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowToast(ShareMissionActivity.this, "网络错误，请重试 或 联系客服");
                }
            }
        }));
    }

    /**
     * Looks up the views and wires every click handler; the loaders write to titleView, stateView,
     * actionButton and the rest, so onCreate must call this before starting any of them.
     */
    private void initViews(){

        ViewGroup v = findViewById(R.id.toolbar);
        // Adds a top margin equal to the status bar height so the toolbar content starts below the
        // status bar.
        BarUtils.addMarginTopEqualStatusBarHeight(v);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Closing uses the same anim_no / slide_right transition as the home item and the
                // back key.
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        titleView = findViewById(R.id.app_name);
        shareTitleView = findViewById(R.id.share_title);
        actionButton = findViewById(R.id.landBtn);
        actionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // A prize can be claimed only for an approved order (state 2); prize_url is then
                // opened through handleAdClick.
                if (missionActivity == null){
                    Tools.getInstance().ShowToast(ShareMissionActivity.this, "未获取到任务详情，请退出重进");
                    return;
                }

                if (missionOrder == null || missionOrder.getInt("state") != 2){
                    Tools.getInstance().ShowToast(ShareMissionActivity.this, "完成任务后，才能领取哦~");
                    return;
                }
                //解析活动json
                JSONObject activityJson = JSON.parseObject(missionActivity.getString("mission_json"));
                String target = activityJson.getString("prize_url");
                Tools.getInstance().handleAdClick(ShareMissionActivity.this, target);

            }
        });

        shareToWxView = findViewById(R.id.share_to_wx);
        shareToWxView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Both share entries go through shareTo; the ShareSDK platform name selects WeChat
                // chat or Moments.
                shareTo(Wechat.NAME);
            }
        });

        ViewGroup wx_circleView = findViewById(R.id.wx_circle);
        wx_circleView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                shareTo(WechatMoments.NAME);
            }
        });

        TextView uploadView = findViewById(R.id.upload);
        uploadView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Each check returns early, so the picker opens only when the definition is
                // loaded, the user is logged in, an order exists and the label does not show in
                // review.
                if (missionActivity == null){
                    Tools.getInstance().ShowToast(ShareMissionActivity.this, "未获取到任务详情，请退出重进");
                    return;
                }

                // When not logged in, the callback loads or creates the order after login, and the
                // user has to tap again to upload.
                if (!Tools.getInstance().isLogin2()){
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            loadMissionOrder();
                        }
                    }, ShareMissionActivity.this);
                    return;
                }

                // A missing order is fetched or created now; this tap ends there.
                if (missionOrder == null){
                    loadMissionOrder();
                    return;
                }

                // The review check reads the label text shown for state 1 rather than
                // missionOrder's state field, so it follows whatever the last loader displayed.
                if(stateView.getText().toString().contains("审核中")){
                    Tools.getInstance().ShowToast(ShareMissionActivity.this, "上一次提交还在审核中，请等待");
                    return;
                }

                // Single-image gallery picker with a Chinese UI; only the first result is used.
                PictureSelector.create(ShareMissionActivity.this)
                        .openGallery(SelectMimeType.ofImage())
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .setSelectionMode(SelectModeConfig.SINGLE)
                        .setLanguage(LanguageConfig.CHINESE)
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(ArrayList<LocalMedia> result) {

                                if (result != null && result.size() > 0){

                                    LocalMedia localMedia = result.get(0);
                                    // A result without a real path is rejected with a toast before
                                    // any upload starts.
                                    if (localMedia == null || localMedia.getRealPath() == null){
                                        Tools.getInstance().ShowToast(ShareMissionActivity.this, "未获取图片");
                                        return;
                                    }

                                    // The path becomes a content URI, is decoded to a bitmap and
                                    // written to a gallery file; imageUri points at that file,
                                    // whose path uploadImage sends.
                                    Uri imageContentUri = QiniuImageUtil.getImageContentUri(ShareMissionActivity.this, localMedia.getRealPath());

                                    Bitmap bitmap = QiniuImageUtil.getBitmapFromUri(ShareMissionActivity.this, imageContentUri);

                                    File imageFile = QiniuImageUtil.getImageGalleryFile(ShareMissionActivity.this, bitmap);
                                    imageUri = Uri.fromFile(imageFile);

                                    uploadImage();

                                }else{
                                    Tools.getInstance().ShowToast(ShareMissionActivity.this, "未获取图片");
                                }
                            }

                            // Cancelling the picker leaves everything unchanged.
                            @Override
                            public void onCancel() {

                            }
                        });

            }
        });

        // These two are looked up after the click handlers but still before onCreate starts a
        // loader, which writes to both.
        stateView = findViewById(R.id.state);
        uploadImageView = findViewById(R.id.upload_img);

    }

    /**
     * Uploads the picked proof to Qiniu and puts the order in review. A cloud function returns an
     * upload token and a public domain for the chosen key; the file at imageUri is uploaded under
     * that key and the order is saved with state 1 and the public URL. imageUri and missionOrder
     * must both be set, which the upload click handler ensures.
     */
    private void uploadImage(){
        LCObject user = LCUser.getCurrentUser();
        // Key is the user's objectId followed by the current milliseconds, e.g. objectId "u1" at
        // 42 ms gives "u142.jpg", so each upload time gets its own key.
        String resName = String.format(Locale.CHINESE, "%s%d.jpg", user.getObjectId(), System.currentTimeMillis());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("resName", resName);
        // This HUD stays up through token, upload and save; each failure branch hides it, and on
        // success the reload in loadLatestMission does.
        Tools.getInstance().ShowHud(ShareMissionActivity.this, "图片上传中...");
        LCCloud.<Map<String, String>>callFunctionInBackground("getQiniuPicUptoken", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Map<String, String>>() {
            @Override
            public void done(Map<String, String> result, LCException e) {
                if (e == null){
                    String token = result.get("token");
                    String domain = result.get("domain");

                    UploadManager uploadManager = new UploadManager();
                    // resName is both the name sent to the token function and the upload key, and
                    // it is reused below to build the public URL.
                    uploadManager.put(imageUri.getPath(), resName, token, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                            if (info.isOK()) {
                                // Domain and key are joined with nothing inserted between them.
                                String url = String.format("%s%s", domain, resName);
                                int width = (int) (Tools.getInstance().screenWidth * 0.5);

                                // The thumbnail switches to the uploaded image before the order
                                // save finishes.
                                GlideApp.with(ShareMissionActivity.this)
                                        .load(url)
                                        .override(width, width)
                                        .into(uploadImageView);

                                // State 1 shows as in review, which makes the upload handler
                                // refuse another upload.
                                missionOrder.put("state", 1);
                                missionOrder.put("image", url);
                                missionOrder.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                    @Override
                                    public void done(LCException e) {
                                        if (e != null){
                                            Tools.getInstance().HideHud();
                                            Tools.getInstance().ShowError(ShareMissionActivity.this, e);
                                            return;
                                        }
                                        Tools.getInstance().ShowToast(ShareMissionActivity.this, "客服将会在24小时内审核");
                                        // Reloading the newest order refreshes the label to in
                                        // review and hides the HUD.
                                        loadLatestMission();
                                    }
                                }));

                            } else {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(ShareMissionActivity.this, "图片上传失败!");
                            }
                        }
                    }, new UploadOptions(null, null, false, new UpProgressHandler() {
                        // Progress is ignored; the HUD text stays the same during the upload.
                        @Override
                        public void progress(String key, double percent) {

                        }
                    }, null));
                }else{
                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowError(ShareMissionActivity.this, e);
                }
            }
        }));

    }

    /**
     * Shares the poster if it exists; otherwise shows the HUD and starts a thread running
     * ShareMissionImageTask for this target. PosterBuildTask sets shareBitmap before calling back
     * into this method, so that second call takes the direct branch.
     */
    public void shareImage(String to){
        //判断当前分享图片
        if(shareBitmap == null){
            Tools.getInstance().ShowHud(ShareMissionActivity.this);
            new Thread(new ShareMissionImageTask(ShareMissionActivity.this, to)).start();
        }else{
            // Wechat.NAME maps to "wechat" and any other target, WechatMoments.NAME included, to
            // "wechat_circle"; shareDesc is sent as the text.
            ShareUtil.shareImage(ShareMissionActivity.this, to.equals(Wechat.NAME)?"wechat":"wechat_circle", shareBitmap, null, shareDesc);
        }

    }

    /**
     * Handler for both share buttons: checks the definition and login, fetches the short invite
     * link on first use, then calls shareImage. When not logged in it only registers
     * loadMissionOrder for after login, so the share has to be tapped again.
     */
    public void shareTo(String to){
        if (missionActivity == null){
            Tools.getInstance().ShowToast(ShareMissionActivity.this, "未获取到任务详情，请退出重进");
            return;
        }

        if (!Tools.getInstance().isLogin2()){
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    loadMissionOrder();
                }
            }, ShareMissionActivity.this);
            return;
        }

        //判断是否有了邀请链接
        if (inviteUrl == null || inviteUrl.length() < 3){
            Tools.getInstance().ShowHud(ShareMissionActivity.this);
            //准备邀请链接
            String normal_url = "https://share.example/invite3?userId=" + LCUser.getCurrentUser().getObjectId();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("normal_url", normal_url);
            LCCloud.<String>callFunctionInBackground("get_normal_short_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    // The HUD is hidden before shareImage may show it again for the poster build.
                    Tools.getInstance().HideHud();
                    if (e != null){
                        Tools.getInstance().ShowError(ShareMissionActivity.this, e);
                    }else{
                        inviteUrl = result;
                        shareImage(to);
                    }

                }
            }));
        }else{
            shareImage(to);
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through DisplayUtil with 1.0f, the same argument getResources
        // passes.
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1.0f));
    }

    @Override
    public Resources getResources() {
        // Every getResources call in this activity, the colour lookup in initViews included, goes
        // through DisplayUtil with the same argument as attachBaseContext.
        return DisplayUtil.getResources(this, super.getResources(), 1.0f);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks portrait, builds the views, then picks a loader from the activity_code extra.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_share_mission);

        initViews();

        Intent intent = getIntent();
        String iCode = intent.getStringExtra("activity_code");
        // Only strings longer than three characters are parsed, and they must parse as an int,
        // since Integer.parseInt throws otherwise; e.g. "1024" gives 1024, while "12" or a missing
        // extra leaves 0.
        if (iCode != null && iCode.length() > 3){
            activityCode = Integer.parseInt(iCode);
        }

        // Above 10 the mission comes from the code, with the order for a logged-in user or as a
        // guest; "0005" parses to 5 and, like 0, falls back to the newest order.
        if (activityCode > 10){
            if (LCUser.getCurrentUser() != null){
                loadMissionByCode();
            }else{
                loadMissionForGuest();
            }

        }else{
            loadLatestMission();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home item closes with the same slide transition as the back button; other
        // items get the default handling.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the slide transition; the method returns false for every key, back
        // included.
        if (keyCode == event.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }
}
