/*
 * Builds and drives the "me" tab. Its view is inflated once and cached in mView, wired with click
 * handlers by initView, then filled from the current LeanCloud user by refresh. Most entry points
 * go through LoginUtils.setIlogin, so the target screen opens only from its onlogin callback. The
 * badge handlers share counters held on Tools.getInstance().getMainActivity(): each one subtracts
 * its own count from totalBadgeCount and then zeroes it. The avatar change runs picker, cloud
 * token, Qiniu upload and user save in that order, and the invite-share path chains a short-URL
 * call, a background download and bitmap composition before the share menu opens.
 */
package com.daltatro.xiami.view.me;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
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
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.agent.AgentReportActivity;
import com.daltatro.xiami.view.agent.agentOrder.AgentOrderActivity;
import com.daltatro.xiami.view.agent.agentUser.MyFriendsActivity;
import com.daltatro.xiami.view.fulishe.ShareMissionActivity;
import com.daltatro.xiami.view.fulishe.XmCouponActivity;
import com.daltatro.xiami.view.jfb.AwardRecordActivity;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.login.GetCash;
import com.daltatro.xiami.widget.GlideEngine;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.InviteConfig;
import com.daltatro.xiami.widget.MyBaseFragment;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.util.BannerUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import q.rorbin.badgeview.QBadgeView;

/**
 * Tab fragment whose cached views, bitmaps and short link live as long as the instance.
 * onCreateView stores the instance in Tools.getInstance().meFragment and onDestroy clears it.
 */
public class MeFragment extends MyBaseFragment {

    /**
     * Text views that refresh, onResume and the cloud callbacks write to directly. getECash checks
     * e_cash_num for null before using it.
     */
    private TextView user_name, user_lv, state, e_cash_num, agent_cash_num, get_agent_cash, copy;
    private ImageView avatar, invite_icon;
    private ViewGroup me_vp, user_info, invite_vp, agent_user, agent_order, notify;
    private TextView login;
    /**
     * Ad carousel fed from Tools.getInstance().mMeAdPics. initView stops it first and starts it
     * only when there is at least one picture.
     */
    Banner mMZBanner;
    /**
     * Root view, inflated once and reused each time onCreateView runs again. fragmentVisible
     * checks it for null to decide whether the guide can be shown at once or must be delayed.
     */
    private View mView;
    /**
     * Cached share card. inviteFriend2 treats null as "build the card first" and non-null as "go
     * straight to the share menu", so a failed build leaves it null and the next tap retries.
     */
    private Bitmap shareBitmap;  //推给好友的图
    /**
     * Downloaded avatar. After the first successful build it holds the 120x120 round version, so
     * later builds skip the download and draw the cached copy.
     */
    private Bitmap avatarBitmap;
    /**
     * Group-guide dialog created in showNewbieGiftGuide2. Its click handlers dismiss it through
     * this field.
     */
    private Dialog dia;
    /**
     * Short invite link returned by the cloud function. It stays null until the first success;
     * after that invite() skips the cloud call and reuses it.
     */
    private String invite_url;
    /**
     * File Uri of the re-saved picked image. updateInfo uploads only when this is non-null.
     */
    private Uri outputUri = null;
    /**
     * Badge views created lazily by refresh the first time their count is positive. Until then
     * they are null, which is why every handler and logout null-checks them first.
     */
    private QBadgeView friendBadgeView;
    private QBadgeView notifyBadgeView;
    private QBadgeView agentOrderBadgeView;

    /**
     * Set just before the cash-out screen opens, so that the next onResume refetches the user once
     * and redraws agent_cash_num. onResume clears it before fetching, so returning again does not
     * refetch.
     */
    private Boolean needFresh = false;

    /**
     * Runs when the tab becomes visible. The guide is considered only while join_wx_group is on
     * and the "show_group_guide" flag in the "share_data" MMKV store is still false. That flag is
     * written by showNewbieGiftGuide or once the guide image loads, after which this branch stops
     * firing. The status-bar styling is reapplied on every visit because other tabs can change it.
     */
    @Override
    public void fragmentVisible() {
        super.fragmentVisible();
        if(Tools.getInstance().join_wx_group  && !MMKV.mmkvWithID("share_data").decodeBool("show_group_guide",false)){
            // With mView inflated, the guide can use getActivity straight away. Otherwise the call
            // is posted 800 ms later on the main looper, which gives onCreateView time to run
            // first.
            if(mView!=null){
                showNewbieGiftGuide();
            }else{
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        showNewbieGiftGuide();
                    }
                }, 800);
            }
        }
        // getActivity is null when the fragment is detached, so the window styling is skipped
        // then. BarUtils.setStatusBarColor returns the view it colours, so replacing that view's
        // background with shape_liner_color3 shows the gradient instead of plain white.
        if(getActivity() != null){
            BarUtils.setStatusBarLightMode(getActivity().getWindow(),false);
            BarUtils.setStatusBarColor(getActivity(),this.getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.shape_liner_color3));
        }
    }

    /**
     * Binds every view and click handler. It is called only from onCreateView, the first time
     * mView is inflated. The visibility choices made here (banner, share mission row, group row)
     * read the current user at that moment, and refresh does not revisit them, so they hold for
     * the life of the cached view.
     */
    protected void initView() {
        login = mView.findViewById(R.id.login);
        invite_icon = mView.findViewById(R.id.invite_icon);
        user_info = mView.findViewById(R.id.user_info);
        state = mView.findViewById(R.id.state);
        copy = mView.findViewById(R.id.copy);
        // setFlags replaces all paint flags with UNDERLINE_TEXT_FLAG, which drops anti-aliasing;
        // the next line turns it back on.
        copy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        copy.getPaint().setAntiAlias(true);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the user's invite_id as plain text. The empty-string prefix turns the
                // long into a String, so 123456 is copied as "123456". Nothing happens when no
                // user is logged in.
                LCObject user = LCUser.getCurrentUser();
                if(user!=null){
                    ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("邀请码","" + user.getLong("invite_id"));
                    cmb.setPrimaryClip(clipData);
                    Tools.getInstance().ShowToast(getContext(),"邀请码已经复制");
                }
            }
        });
        // Read once for the rest of initView and null when logged out. Every per-user choice below
        // falls back to a default in that case.
        LCObject user = LCUser.getCurrentUser();
        user_name = mView.findViewById(R.id.user_name);
        user_lv = mView.findViewById(R.id.user_lv);
        avatar = mView.findViewById(R.id.avatar);
        me_vp = mView.findViewById(R.id.me_vp);
        // Passes a null callback, so a tap only triggers LoginUtils' login handling and opens no
        // screen afterwards.
        me_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(null, getActivity());
            }
        });

        mMZBanner = mView.findViewById(R.id.banner_1);
        mMZBanner.stop();

        // 0 for a logged-out user. Later, -1 or 2 hides the group row.
        int is_white = 0;
        if(user!=null) {
            is_white = user.getInt("is_white");
        }


        if(Tools.getInstance().mMeAdPics.size()>0){
            //根据比例设置高度
            ViewGroup.LayoutParams layoutParams = mMZBanner.getLayoutParams();
            // Height is a quarter of the usable width, giving a 4:1 box. Example: a 1080 px screen
            // at density 3 has 8 dp = 24 px margins, so (1080 − 48) × 0.25 = 258 px.
            layoutParams.height = (int) ((Tools.getInstance().screenWidth - QiandaoUtil.dip2px(getContext(),8)*2) * 0.25);
            mMZBanner.setLayoutParams(layoutParams);

            // The URLs are copied into a new list, so the adapter does not hold the Tools list
            // itself.
            List<String> bannerUrls = new ArrayList<>();
            bannerUrls.addAll(Tools.getInstance().mMeAdPics);
            //设置图片资源
            GlideImageAdapter adapter = new GlideImageAdapter(bannerUrls);
            // FIT_XY stretches each picture to fill the 4:1 box, whatever the picture's own ratio.
            adapter.scaleType = ImageView.ScaleType.FIT_XY;
            mMZBanner.setAdapter(adapter)
                    .setBannerRound(BannerUtils.dp2px(8))
                    .setIndicator(new CircleIndicator(getContext()))
                    .start();

            mMZBanner.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(Object data, int position) {
                    // Pictures and target URLs are separate lists. The index is bounded by
                    // mMeAdUrl, so a picture without a matching URL ignores the click instead of
                    // throwing IndexOutOfBoundsException.
                    if(position < Tools.getInstance().mMeAdUrl.size()){
                        final String adUrl = Tools.getInstance().mMeAdUrl.get(position);
                        Tools.getInstance().handleAdClick(getContext(),adUrl);
                    }
                }
            });
        }else{
            mMZBanner.setVisibility(View.GONE);
        }

        ViewGroup cash_record = mView.findViewById(R.id.cash_record);
        // Most handlers below follow this shape: LoginUtils.setIlogin gets an ILogin whose onlogin
        // starts the screen, so the activity opens only once a login is in place.
        cash_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //贡献币
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(getActivity(), AwardRecordActivity.class);
                        getActivity().startActivity(intent);
                        // overridePendingTransition must follow startActivity to apply to that
                        // transition; before the call it would have nothing to animate.
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());
            }
        });

        ViewGroup md_vp = mView.findViewById(R.id.md_vp);
        md_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        // The user is read again inside onlogin because the login may have just
                        // completed there. Its objectId becomes the user_id query parameter of the
                        // web page.
                        LCObject user = LCUser.getCurrentUser();
                        Intent intent = new Intent(getActivity(), SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://shop.example/mdbuy?user_id=" + user.getObjectId());
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());
            }
        });

        ViewGroup hbq_vp = mView.findViewById(R.id.hbq_vp);
        hbq_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(getActivity(), XmCouponActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());
            }
        });



        // asGif makes Glide decode the red_pack resource as an animated GIF instead of a still
        // bitmap.
        Glide.with(getActivity()).asGif().load(R.drawable.red_pack).into(invite_icon);
        notify = mView.findViewById(R.id.notify_btn);

        notify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        // Clearing order: hide the badge, subtract this category's count from
                        // totalBadgeCount, zero the category, then push the new total to the main
                        // activity's tab badge. The subtraction must come before the zeroing, or
                        // it would subtract 0 and leave the tab total too high. Example: a total
                        // of 7 with notifyCount 3 becomes 4.
                        if(notifyBadgeView!=null){
                            notifyBadgeView.hide(true);
                        }
                        Tools.getInstance().getMainActivity().totalBadgeCount -= Tools.getInstance().getMainActivity().notifyCount;
                        Tools.getInstance().getMainActivity().notifyCount = 0;
                        Tools.getInstance().getMainActivity().updateBadge(Tools.getInstance().getMainActivity().totalBadgeCount);


                        Intent intent = new Intent(getActivity(), NotifyActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());
            }
        });

        ViewGroup sys_btn = mView.findViewById(R.id.sys_btn);
        sys_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings opens without going through the login check.
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        invite_vp = mView.findViewById(R.id.invite_btn);
        invite_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        // The friend badge is hidden only while wxInviteCount is positive. The
                        // subtract-then-zero steps that follow match the notify handler.
                        if (friendBadgeView != null && Tools.getInstance().getMainActivity().wxInviteCount > 0) {
                            friendBadgeView.hide(true);
                        }
                        Tools.getInstance().getMainActivity().totalBadgeCount -= Tools.getInstance().getMainActivity().wxInviteCount;
                        Tools.getInstance().getMainActivity().wxInviteCount = 0;
                        Tools.getInstance().getMainActivity().updateBadge(Tools.getInstance().getMainActivity().totalBadgeCount);

                        Intent intent = new Intent(getActivity(), Invite2Activity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());
            }
        });

        agent_cash_num = mView.findViewById(R.id.agent_cash_num);
        agent_cash_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(getActivity(), AwardRecordActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());
            }
        });

        ViewGroup report_btn = mView.findViewById(R.id.report_btn);
        report_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(getActivity(), AgentReportActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());
            }
        });

        // The id spelling get_agnet_cash matches the layout resource name.
        get_agent_cash = mView.findViewById(R.id.get_agnet_cash);
        get_agent_cash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginUtils.setIlogin(new LoginUtils.ILogin() {
                            @Override
                            public void onlogin() {
                                // Set before the cash-out screen opens so onResume can show the
                                // new agent_cash balance once the user returns.
                                needFresh = true;
                                Intent intent = new Intent(getActivity(), GetCash.class);
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }, getActivity());
                    }
                });

        ViewGroup get_cash_vp = mView.findViewById(R.id.get_cash_vp);
        // Fixed label badge on the cash-out row. The third argument of setGravityOffset marks the
        // offsets as dp values.
        QBadgeView getCashBadgeView = new QBadgeView(getActivity());
        getCashBadgeView.bindTarget(get_cash_vp).setGravityOffset(0, 10, true).setBadgeText("0手续费");

        agent_order = mView.findViewById(R.id.agent_order);
        agent_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        // Same clearing order as the notify handler, applied to agentOrderCount.
                        if (agentOrderBadgeView != null) {
                            agentOrderBadgeView.hide(true);
                        }

                        Tools.getInstance().getMainActivity().totalBadgeCount -= Tools.getInstance().getMainActivity().agentOrderCount;
                        Tools.getInstance().getMainActivity().agentOrderCount = 0;

                        Tools.getInstance().getMainActivity().updateBadge(Tools.getInstance().getMainActivity().totalBadgeCount);
                        Intent intent = new Intent(getActivity(), AgentOrderActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());
            }
        });

        agent_user = mView.findViewById(R.id.agent_user);
        agent_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(getActivity(), MyFriendsActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());
            }
        });


        // Stays 0 when logged out, so the share-mission row is hidden for guests.
        int is_in_mission = 0;
        if(user != null){
            is_in_mission = user.getInt("is_in_mission");
        }

        ViewGroup share_mission_vp = mView.findViewById(R.id.share_mission_vp);
        if(is_in_mission == 0){
            share_mission_vp.setVisibility(View.GONE);
        }else{
            // Loads the user's newest mission_order row: filter on user_id, sort by createdAt
            // descending, take the first. user is non-null here because is_in_mission can only be
            // non-zero when a user was read.
            LCQuery<LCObject> query = new LCQuery<>("mission_order");
            query.whereEqualTo("user_id",user.getObjectId());
            query.orderByDescending("createdAt");
            query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject missionOrder, LCException e) {
                    // The callback writes into mView directly. When no row came back, including on
                    // error, the title shows the load-failed text.
                    TextView share_mission_title = mView.findViewById(R.id.share_mission_title);
                    if(missionOrder!=null){
                        share_mission_title.setText(missionOrder.getString("title"));
                        TextView share_mission_state = mView.findViewById(R.id.share_mission_state);
                        // Maps state to a label: 0 not finished, 1 under review, 2 approved, 3
                        // rejected (please check). Any other value shows the row's errmsg string
                        // instead.
                        int state = missionOrder.getInt("state");
                        if(state==0){
                            share_mission_state.setText("未完成");
                        }else if(state==1){
                            share_mission_state.setText("审核中");
                        }else if(state==2){
                            share_mission_state.setText("审核通过");
                        }else if(state==3){
                            share_mission_state.setText("未通过，请查看");
                        }else {
                            share_mission_state.setText(missionOrder.getString("errmsg"));
                        }
                    }else{
                        share_mission_title.setText("加载失败");
                    }
                }
            }));
        }

        // The listener is attached in both branches; while the row is GONE it receives no taps.
        share_mission_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(getActivity(), ShareMissionActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());
            }
        });

        String wechat_group_id = "";
        if(user != null){
            wechat_group_id = user.getString("wechat_group_id");
        }
        ViewGroup wechat_group_vp = mView.findViewById(R.id.wechat_group_vp);
        // true when is_white is -1 or 2. Those users never see the group row.
        boolean whiteRemove = (is_white == -1 || is_white == 2) ? true:false;
        // The group row stays visible only for a logged-in user, with join_wx_group on, no usable
        // group id and not whiteRemove. An id of length 0 or 1 counts as missing, so "a" still
        // shows the row.
        if(user != null && (Tools.getInstance().join_wx_group) && (wechat_group_id == null || wechat_group_id.length() < 2) && !whiteRemove){
            wechat_group_vp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the WeChat-binding check first; only its onbind callback opens the
                    // support chat with the "app_group" entry.
                    BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                        @Override
                        public void onbind() {
                            Tools.getInstance().openKefu(getActivity(),"app_group");
                        }
                    }, getActivity());
                }
            });
        }else  {
            wechat_group_vp.setVisibility(View.GONE);
        }

        ViewGroup mini = mView.findViewById(R.id.mini);
        mini.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginUtils.setIlogin(new LoginUtils.ILogin() {
                            @Override
                            public void onlogin() {
                                Intent intent = new Intent(getActivity(), OneKeyTransActivity.class);
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }, getActivity());
                    }
                });

        ViewGroup kefu_btn = mView.findViewById(R.id.kefu_btn);
        kefu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The support chat opens with the "app_kefu" entry and no login check.
                Tools.getInstance().openKefu(getActivity(),"app_kefu");
            }
        });

        ViewGroup btns_vp = mView.findViewById(R.id.btns_vp);
        QBadgeView newBadgeView = new QBadgeView(getActivity());
        // Fixed label badge at the top-start corner of the button grid. Text size and offsets are
        // given in dp because of the true arguments.
        newBadgeView.bindTarget(btns_vp).setBadgeTextSize(8,true).setBadgeGravity( Gravity.START |Gravity.TOP ).setGravityOffset(40, -3, true).setBadgeText("有问必答");


        ViewGroup fulijin = mView.findViewById(R.id.fulijin);
        fulijin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favourites, help and history open without a login check. These handlers call the
                // fragment's own startActivity, while the transition is still set on the activity.
                Intent intent = new Intent(getActivity(), FavouriteActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup help_btn = mView.findViewById(R.id.help_btn);
        help_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelItemWeb.class);
                // The title extra labels the web screen; websiteUrl is the page SelItemWeb loads.
                intent.putExtra("title", "使用指南");
                intent.putExtra("websiteUrl", "https://app.shop.example/newbie_guide.html");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup history_btn = mView.findViewById(R.id.history_btn);
        history_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HistoryActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }




    /**
     * Hides every badge and zeroes all counters, including nextAgentOrderCount, which no badge in this
     * fragment shows. The total is set to 0 directly instead of being subtracted.
     */
    public void logout(){
        // Only badges and shared counters change here. The name, avatar and cash views keep their
        // text until refresh runs again.
        if(notifyBadgeView!=null){
            notifyBadgeView.hide(true);
        }
        if(agentOrderBadgeView!=null){
            agentOrderBadgeView.hide(true);
        }

        if(friendBadgeView!=null){
            friendBadgeView.hide(true);
        }

        Tools.getInstance().getMainActivity().agentOrderCount = 0;
        Tools.getInstance().getMainActivity().nextAgentOrderCount = 0;
        Tools.getInstance().getMainActivity().wxInviteCount = 0;
        Tools.getInstance().getMainActivity().notifyCount = 0;
        Tools.getInstance().getMainActivity().totalBadgeCount = 0;
        Tools.getInstance().getMainActivity().updateBadge(0);
    }

    /**
     * The layout is inflated and initView then refresh run only when mView is null. On later calls
     * the cached view is returned after being detached from its old parent, because adding a view
     * that still has a parent throws IllegalStateException. The fragment registers itself in Tools
     * on every call.
     */
    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (mView == null) {
                mView = inflater.inflate(R.layout.fragment_me_new, container, false);
                if(getActivity() != null){
                    // The toolbar gets a top margin equal to the status-bar height so its content
                    // is not drawn under the status bar.
                    BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) mView.findViewById(R.id.toolbar));
                    BarUtils.setStatusBarColor(getActivity(),this.getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.shape_liner_color3));
                }
                // initView must run before refresh, because refresh writes into views that
                // initView looks up.
                initView();
                refresh();
            }
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
            Tools.getInstance().meFragment = this;
            return mView;
        }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference held by Tools so it no longer points at a destroyed fragment.
        Tools.getInstance().meFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches at most once per cash-out visit. The flag is cleared before the async fetch,
        // so a quick second resume does not start another fetch.
        if(needFresh){
            needFresh = false;
            LCObject user = LCUser.getCurrentUser();
            // agent_cash_num is null until initView runs, so the fetch is skipped if onResume
            // comes first.
            if(user!=null && agent_cash_num!=null) {
                user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                    @Override
                    public void done(LCObject user, LCException e) {
                        // This user is the fetched object (it hides the outer variable). On
                        // failure it is null and the old balance text stays.
                        if (user != null) {
                            agent_cash_num.setText(Tools.getInstance().getShowNumStr(user.getDouble("agent_cash")));
                        }
                    }
                }));
            }
        }
    }

    /**
     * Redraws avatar, name, invite code, cash, total returned and badge numbers from the current
     * user. It can run repeatedly: badge views are created once and re-bound with fresh numbers on
     * each pass.
     */
    public void refresh(){
        LCObject user = LCUser.getCurrentUser();
        if (user == null) {
            // Guests get the default logo with 20 px rounded corners, the login prompt instead of
            // the user block, and a zero balance.
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
            Glide.with(getContext()).load("https://static.shop.example/logo2025.png").apply(options).into(avatar);
            login.setVisibility(View.VISIBLE);
            user_info.setVisibility(View.GONE);
            agent_cash_num.setText("0.0");
        } else {
            Integer is_vip = user.getInt("is_vip");
            if (is_vip == 1) {
                Date endDate = user.getDate("vip_end_time");
                if(endDate == null){
                    endDate = new Date();
                }
                // 格式化为用户想要的样式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE);
                String time = sdf.format(endDate);
                // Shows the invite code, so invite_id 123456 reads 邀请码：123456.
                state.setText(String.format(Locale.CHINESE,"邀请码：%d",   user.getInt("invite_id")));
            } else {
                state.setText(String.format(Locale.CHINESE,"邀请码：%d",   user.getInt("invite_id")));
            }
            user_info.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
            String image_url = user.getString("image");
            // A missing avatar, or one of the two older default logos, is replaced by the current
            // default and written back to the user. The save has an empty callback, so the avatar
            // loads from the new URL whether or not the save succeeds.
            if (image_url == null || image_url.equals("https://static.shop.example/logo.jpg") || image_url.equals("https://static.shop.example/logo2023.png")) {
                image_url = "https://static.shop.example/logo2025.png";
                user.put("image", image_url);
                user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                    @Override
                    public void done(LCException e) {

                    }
                }));
            }
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
            Glide.with(getContext()).load(image_url).apply(options).into(avatar);

            String nick_name = user.getString("nickname");
            // Fallback display name used when the user has no nickname.
            String nick_name2 = "悦享";
            if(nick_name != null){
                nick_name2 = nick_name;
            }
            user_name.setText(nick_name2);
            agent_cash_num.setText(Tools.getInstance().getShowNumStr(user.getDouble("agent_cash")));
        }



        // Each badge is created or updated only while its count is positive. A zero count leaves
        // an existing badge as it was; the click handlers and logout are what hide it.
        if(Tools.getInstance().getMainActivity().wxInviteCount>0){
            if(friendBadgeView==null){
                friendBadgeView = new QBadgeView(getContext());
                friendBadgeView.setBadgeTextColor(Color.BLACK);
                // The friend and notify badges use black text on yellow; the agent-order badge
                // keeps the library's default colours.
                friendBadgeView.setBadgeBackgroundColor(Color.parseColor("#ffd947"));
            }
            friendBadgeView.bindTarget(invite_vp).setBadgeNumber(Tools.getInstance().getMainActivity().wxInviteCount);
        }

        if(Tools.getInstance().getMainActivity().agentOrderCount>0){
            if (agentOrderBadgeView==null){
                agentOrderBadgeView = new QBadgeView(getContext());
            }
            agentOrderBadgeView.bindTarget(agent_order).setBadgeNumber(Tools.getInstance().getMainActivity().agentOrderCount);
        }

        if(Tools.getInstance().getMainActivity().notifyCount>0){
            if(notifyBadgeView==null){
                notifyBadgeView = new QBadgeView(getContext());
                notifyBadgeView.setBadgeTextColor(Color.BLACK);
                notifyBadgeView.setBadgeBackgroundColor(Color.parseColor("#ffd947"));
            }
            notifyBadgeView.bindTarget(notify).setBadgeNumber(Tools.getInstance().getMainActivity().notifyCount);
        }

        if(user!=null){
            // getShowNumStr2 formats the lifetime total shown after 累计已返 (total returned),
            // followed by 元.
            double agent_total_cash = user.getDouble("agent_total_cash");
            String agent_total_cash_str = Tools.getInstance().getShowNumStr2(agent_total_cash);
            user_lv.setText("累计已返：" + agent_total_cash_str + " 元");
        }else {
            // Repeats the guest balance reset and shows a zero total.
            agent_cash_num.setText("0.0");
            user_lv.setText("累计已返：0.0 元");
        }
    }

    //*****************************头像设置******************************//
    void setUserImage() {
        // Opens a single-image gallery picker. The chosen image is re-saved to a file through
        // QiniuImageUtil, previewed in the avatar and then uploaded through updateInfo. A
        // destroyed activity, an empty result or a missing real path shows the no-image toast
        // instead, and cancelling does nothing.
        PictureSelector.create(getActivity())
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setLanguage(LanguageConfig.CHINESE)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                               @Override
                                    public void onResult(ArrayList<LocalMedia> result) {
                                        if (result != null && result.size() > 0) {
                                            LocalMedia photo_change = result.get(0);
                                            if (photo_change != null && photo_change.getRealPath() != null
                                                    && !Tools.getInstance().isActivityDestory(getActivity())) {
                                                // Conversion chain: real path, then content Uri,
                                                // then Bitmap, then a new file. outputUri points at
                                                // that file, so the upload sends the re-saved copy
                                                // rather than the picked original.
                                                Uri photoUri = QiniuImageUtil.getImageContentUri(getActivity(), photo_change.getRealPath());
                                                Bitmap tmpImage = QiniuImageUtil.getBitmapFromUri(getActivity(), photoUri);
                                                File tmpFile = QiniuImageUtil.getImageGalleryFile(getActivity(), tmpImage);

                                                outputUri = Uri.fromFile(tmpFile);
                                                // The preview is set before the upload starts, so it
                                                // stays on screen even if the upload later fails.
                                                avatar.setImageURI(outputUri);
                                                updateInfo();
                                            } else {
                                                Tools.getInstance().ShowToast(getActivity(), "未获取图片");
                                            }
                                        }else{
                                            Tools.getInstance().ShowToast(getActivity(), "未获取图片");
                                        }
                                }
                               @Override
                               public void onCancel() {

                               }
                           });
    }

    /**
     * Needs a logged-in user, because the upload key starts with its objectId. The key is objectId
     * + current milliseconds + ".jpg", so objectId "abc" at 1234 ms gives "abc1234.jpg", and each
     * upload gets a new key.
     */
    private void updateInfo(){
        if (outputUri != null) {
            LCObject user = LCUser.getCurrentUser();
            String resName = String.format(Locale.CHINESE, "%s%d.jpg",user.getObjectId(),System.currentTimeMillis());
            Map<String, Object> aparam = new HashMap<>();
            aparam.put("resName", resName);
            Tools.getInstance().ShowHud(getActivity(), "头像上传中...");
            // The cloud function receives the key and returns a map: "token" authorises the Qiniu
            // upload and "domain" is the prefix for the public URL.
            LCCloud.<Map<String, String>>callFunctionInBackground("getQiniuPicUptoken", aparam).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Map<String, String>>() {
                @Override
                public void done(Map<String, String> result, LCException e) {
                    if (e == null) {
                        String token = result.get("token");
                        String domain = result.get("domain");
                        UploadManager uploadManager = new UploadManager();
                        // Uploads the local file under the same key that was signed. The progress
                        // handler is empty and the other upload options are left null or false.
                        uploadManager.put(outputUri.getPath(), resName, token, new UpCompletionHandler() {
                                    @Override
                                    public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                                        if(responseInfo.isOK()) {
                                            // The URL is domain and key joined directly, so any
                                            // separator must already be part of domain: "D/" plus
                                            // "k.jpg" gives "D/k.jpg".
                                            String userImageAddress = String.format("%s%s", domain, resName);
                                            final LCObject user = LCUser.getCurrentUser();
                                            user.put("image", userImageAddress);
                                            user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                @Override
                                                public void done(LCException e) {
                                                    // 如果 e 为空，说明保存成功
                                                    // The toast appears only after the user save
                                                    // succeeds.
                                                    if (e == null) {
                                                        Tools.getInstance().ShowToast(getActivity(), "头像已更新");
                                                    } else {
                                                        Tools.getInstance().ShowError(getActivity(), e);
                                                    }
                                                }
                                            }));
                                        }else{
                                            // A failed upload leaves the user's image field
                                            // unchanged.
                                            Tools.getInstance().ShowToast(getActivity(), "头像上传失败!");
                                        }
                                    }
                                },new UploadOptions(null, null, false, new UpProgressHandler() {
                                    @Override
                                    public void progress(String key, double percent) {

                                    }
                                }, null));
                    }else{
                        // A token error stops the flow before any upload starts.
                        Tools.getInstance().ShowError(getActivity(),e);
                    }
                }
            }));
        }
    }

    /**
     * Binds the current user to the inviter whose invite code is num. Checks run in order: own
     * code, length, already invited; only then is the server queried. num must be all digits,
     * since Integer.valueOf throws NumberFormatException on other text; at most 9 digits always
     * fits in an int.
     */
    private void invite(String num){
        final LCObject user = LCUser.getCurrentUser();
        String parent_user_id = user.getString("parent_user_id");
        // Compared as text, so a code equal to the user's own invite_id is rejected before any
        // length check.
        if(num.equals(String.valueOf(user.getInt("invite_id")))){
            Tools.getInstance().ShowToast(getActivity(), "不能填写自己的邀请码");
        } else if(num.length() < 5 || num.length() >= 10){
            Tools.getInstance().ShowToast(getActivity(), "邀请码不正确");
        } else {
            // A parent_user_id longer than 6 characters counts as already invited.
            if (parent_user_id != null && parent_user_id.length() > 6) {
                Tools.getInstance().ShowToast(getActivity(), "您已经是被邀请的");
            } else {
                Tools.getInstance().ShowHud(getActivity());
                LCQuery<LCUser> query = new LCQuery<>("_User");
                query.whereEqualTo("invite_id", Integer.valueOf(num));
                // 执行查询
                query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCUser>() {
                    @Override
                    public void done(LCUser invite_user, LCException e) {
                        if (invite_user != null) {
                            final LCObject user = LCUser.getCurrentUser();
                            String parent_user_id = invite_user.getString("parent_user_id");
                            // Refuses the code of someone this user invited, to stop two users
                            // from inviting each other.
                            if(parent_user_id!=null && parent_user_id.equals(user.getObjectId())){
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(getActivity(), "不能填[被你邀请的好友]的邀请码");
                            }else{
                                // Records the invite relation with state 1 first. The cloud call
                                // below runs inside the save callback whatever the save's error.
                                LCObject wx_invite_user = new LCObject("wx_invite_user");
                                wx_invite_user.put("wx_union_id",user.getString("wx_union_id"));
                                wx_invite_user.put("invite_user_id",invite_user.getObjectId());
                                wx_invite_user.put("name",user.getString("nickname"));
                                wx_invite_user.put("image",user.getString("image"));
                                wx_invite_user.put("user_id",user.getObjectId());
                                wx_invite_user.put("state",1);
                                wx_invite_user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                    @Override
                                    public void done(LCException e) {
                                        Map<String, Object> param = new HashMap<>();
                                        param.put("unionid",user.getString("wx_union_id"));
                                        param.put("user_id",user.getObjectId());
                                        param.put("friend_id",invite_user.getObjectId());
                                        param.put("code","1");
                                        // Result codes: 1 means rewarded (the user is refetched,
                                        // then a toast and a view refresh follow); -1 network
                                        // error; -2 already invited; -3 the code belongs to
                                        // someone the user invited; anything else is an unknown
                                        // error. The HUD is hidden before any branch runs.
                                        LCCloud.<Number>callFunctionInBackground("invite_friend_suc_new", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {
                                            @Override
                                            public void done(Number result, LCException e) {
                                                Tools.getInstance().HideHud();
                                                if(e==null){
                                                    int mResult = result.intValue();
                                                    if(mResult==1){
                                                        user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                                            @Override
                                                            public void done(LCObject user, LCException e) {
                                                                // The reward toast and the view refresh run whether
                                                                // or not the refetch succeeded.
                                                                Tools.getInstance().ShowToast(getActivity(), "已奖励1元");
                                                                Tools.getInstance().refreshMeView();
                                                            }
                                                        }));
                                                    }else if(mResult==-1) {
                                                        Tools.getInstance().ShowToast(getActivity(), "网络错误");
                                                    }else if(mResult==-2) {
                                                        Tools.getInstance().ShowToast(getActivity(), "已经是被邀请的");
                                                    }else if(mResult==-3) {
                                                        Tools.getInstance().ShowToast(getActivity(), "不能被邀请的好友的邀请");
                                                    }else {
                                                        Tools.getInstance().ShowToast(getActivity(), "未知错误");
                                                    }
                                                }else {
                                                    Tools.getInstance().ShowError(getActivity(), e);
                                                }
                                            }
                                        }));
                                    }
                                }));
                            }
                        }else{
                            // No user has that invite_id.
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(getActivity(), "不存在该邀请码");
                        }
                    }
                }));
            }
        }
    }

    /**
     * Shows the user's e_cash. The stored value is the fallback, and the cloud result replaces it
     * only when there is no error, the result is non-null and it is not "error". A negative amount
     * shows as "0.0", so -2.5 displays "0.0".
     */
    private void getECash(){
        LCObject user = LCUser.getCurrentUser();
        if(user!=null && e_cash_num != null){
            Map<String, Object> aparam = new HashMap<>();
            LCCloud.<String>callFunctionInBackground("getUserECash", aparam).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    final LCObject user = LCUser.getCurrentUser();
                    if(user!=null){
                        double amount = user.getDouble("e_cash");
                        if(e==null && result!=null && !result.equals("error")){
                            // The cloud function returns JSON text, and the amount is read from
                            // its e_cash key with fastjson.
                            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(result);
                            amount = jsonObject.getDoubleValue("e_cash");
                        }
                        if(amount >= 0) {
                            e_cash_num.setText(Tools.getInstance().getShowNumStr(amount));
                        }else{
                            e_cash_num.setText("0.0");
                        }
                    }
                }
            }));
        }else {
            if(e_cash_num!=null){
                e_cash_num.setText("0.0");
            }
        }
    }

    /**
     * Needs a logged-in user. The first call shortens a link carrying the user's objectId and
     * caches it in invite_url; later calls go straight to inviteFriend2. On error only the HUD is
     * hidden, so the user can simply tap again.
     */
    private void invite(){
        final LCObject user = LCUser.getCurrentUser();

        if(invite_url == null) {
            Tools.getInstance().ShowHud(getContext());

            String download_url4 = "https://invite.partner.example/invite3?userId=" + user.getObjectId();
            Map<String, Object> aparam = new HashMap<>();
            aparam.put("normal_url", download_url4);
            LCCloud.<String>callFunctionInBackground("get_normal_short_url", aparam).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    Tools.getInstance().HideHud();
                    if (e == null) {
                        invite_url = result;
                        inviteFriend2();
                    }
                }
            }));
        }else{
            inviteFriend2();
        }
    }


    /**
     * Works in two phases. With no cached card it downloads images on a worker thread, composes
     * the card on the UI thread, then calls itself again; shareBitmap is now set, so that second
     * call opens the share menu.
     */
    private void inviteFriend2() {
        if(shareBitmap == null) {
            Tools.getInstance().ShowHud(getContext());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Network downloads cannot run on the main thread, hence the worker thread.
                    // The card is downloaded on every build, the avatar only when it is not
                    // cached.
                    final Bitmap cardBitmap = ShareUtil.downloadImg2("https://static.shop.example/share_card.jpg");
                        if (avatarBitmap == null) {
                            final LCObject user = LCUser.getCurrentUser();
                            avatarBitmap = ShareUtil.downloadImg2(user.getString("image"));
                        }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cardBitmap != null && avatarBitmap != null) {
                                InviteConfig config = new InviteConfig();
                                config.url = Tools.getInstance().download_url;
                                config.code_color = Color.RED;
                                config.code_center = true;
                                // The QR box spans 400..600 by 1146..1346, so a 200 by 200 code is
                                // generated from invite_url and drawn with its top-left corner at
                                // (400, 1146) on the card.
                                config.qr_size = new Rect(400, 1146, 600, 1346);
                                config.code_size = new Rect(0, 905, 750, 1030);
                                Bitmap tcodebmp = QRCodeUtil.createQRCodeBitmap(invite_url, config.qr_size.width(), config.qr_size.width());

                                if (tcodebmp != null) {
                                    shareBitmap = ImageUtil.createWaterMaskImage(cardBitmap, tcodebmp, config.qr_size.left, config.qr_size.top);
                                    // The avatar is scaled to 120x120, cropped round and drawn at
                                    // (130, 530). The rounded version replaces the cached
                                    // avatarBitmap.
                                    avatarBitmap = ImageUtil.scaleImage(avatarBitmap,120,120);
                                    avatarBitmap = ImageUtil.toRoundBitmap(avatarBitmap);
                                    shareBitmap = ImageUtil.createWaterMaskImage(shareBitmap, avatarBitmap, 130, 530);
                                    //绘制文字
                                    final LCObject user = LCUser.getCurrentUser();
                                    String inviteText = String.format(Locale.CHINESE, "我的邀请码：%d", user.getInt("invite_id"));
                                    // Draws the white invite-code line onto the card, for example
                                    // 我的邀请码：123456.
                                    shareBitmap = ImageUtil.drawTextToBitmap(shareBitmap, inviteText, 300   , 560, 40, Color.WHITE, 800, false, false);
                                    Tools.getInstance().HideHud();
                                    // Recursion ends here: shareBitmap is now non-null, so this
                                    // call takes the share branch.
                                    inviteFriend2();
                                } else {
                                    Tools.getInstance().HideHud();
                                    // A failed QR build leaves shareBitmap null so the next tap
                                    // rebuilds; the failed-download branch below does the same.
                                    Tools.getInstance().ShowToast(getContext(), "生成推广图出错，请重试 或 联系客服");
                                }
                            } else {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(getContext(), "生成推广图出错，请重试 或 联系客服");
                            }
                        }
                    });
                }
            }).start();
        }else{
            final LCObject user = LCUser.getCurrentUser();
            // Share text ends with the short link. The composed card is passed alongside it to the
            // share menu.
            String shareText = String.format(Locale.CHINESE,"送你一张副卡，我只有5张～\n------\n立即领取👉:%s",invite_url);
            ShareUtil.showShareMenuWithBitmap(getActivity(),shareBitmap,shareText);
        }
    }

    /**
     * True only when the whole string is digits, since matches() must consume all of it. "12a"
     * gives false, and "" gives true because * allows zero digits.
     */
    private boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    /**
     * For a logged-in user who already has a group id or has is_white -1, it only stores the flag
     * so the guide never returns. Everyone else, including guests, gets the guide. && binds
     * tighter than ||, so the test is (id non-null and non-empty) or is_white == -1.
     */
    private void showNewbieGiftGuide(){
        if(Tools.getInstance().join_wx_group){
            final LCObject user = LCUser.getCurrentUser();
            if (user != null) {
                String wechat_group_id = user.getString("wechat_group_id");
                int is_white = user.getInt("is_white");
                if(wechat_group_id != null && wechat_group_id.length() >= 1 || is_white == -1){
                    MMKV mkv = MMKV.mmkvWithID("share_data");
                    mkv.encode("show_group_guide",true);
                }else {
                    showNewbieGiftGuide2();
                }
            }else{
                showNewbieGiftGuide2();
            }
        }
    }

    /**
     * Loads the guide picture as a bitmap and shows it in a dialog. The flag is stored only once
     * the picture is ready, so a failed load leaves the guide to be tried on the next visit.
     */
    private void showNewbieGiftGuide2(){
        if(!Tools.getInstance().isActivityDestory(getActivity())) {
            Glide.with(getActivity()).asBitmap().load("https://static.shop.example/wx_group_guide.png").into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // Nothing else happens on failure: no dialog is shown and no flag is stored.
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                    // The activity is checked again because the download can finish after it has
                    // been destroyed.
                    if (!Tools.getInstance().isActivityDestory(getActivity())) {
                        MMKV mkv = MMKV.mmkvWithID("share_data");
                        mkv.encode("show_group_guide",true);

                        dia = new Dialog(getActivity(), R.style.edit_AlertDialog_style);
                        dia.setContentView(R.layout.fragment_ad2);

                        ImageView imageView = dia.findViewById(R.id.ad_image);
                        imageView.setImageBitmap(bitmap);

                        double dia_ratio = 1.8;
                        // The dialog image is 90% of screen width with height 1.8 times that. On a
                        // 1080 px screen: 972 wide, and 972 × 1.8 = 1749.6 truncated to 1749 tall.
                        int dis_width = Tools.getInstance().screenWidth * 9 / 10;
                        int dia_height = (int) (dis_width * dia_ratio);
                        //设置view的宽高
                        ViewGroup.LayoutParams linearParams = imageView.getLayoutParams();//获得控件当前的布局信息
                        linearParams.height = dia_height;
                        linearParams.width = dis_width;
                        imageView.setLayoutParams(linearParams);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap first passes the WeChat-binding check. Users with is_white
                                // -1 or 2 get the cannot-join-for-now toast instead of the group
                                // chat, and the dialog closes in both cases.
                                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                                    @Override
                                    public void onbind() {
                                        final LCObject user = LCUser.getCurrentUser();
                                        int is_white = user.getInt("is_white");
                                        if(is_white != -1 && is_white !=2){
                                            Tools.getInstance().openKefu(getActivity(),"app_group");
                                        }else{
                                            Tools.getInstance().ShowToast(getActivity(),"暂时无法进群");
                                        }
                                        dia.dismiss();
                                    }
                                }, getActivity());
                            }
                        });

                        // Tapping the surrounding layout closes the dialog.
                        ViewGroup vp = dia.findViewById(R.id.ad_layout);
                        vp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dia.dismiss();
                            }
                        });
                        dia.show();//显示对话框
                        dia.setCanceledOnTouchOutside(true);

                        // The window attributes are read after show, when the dialog's window is
                        // set up. lp.y of 40 moves the dialog down from its gravity position, and
                        // onWindowAttributesChanged applies the change.
                        android.view.WindowManager.LayoutParams lp = dia.getWindow().getAttributes();
                        lp.x = 0; // 新位置X坐标
                        lp.y = 40; // 新位置Y坐标
                        dia.onWindowAttributesChanged(lp);
                        dia.setCancelable(true);
                    }
                }
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) { }
            });
        }
    }
}
