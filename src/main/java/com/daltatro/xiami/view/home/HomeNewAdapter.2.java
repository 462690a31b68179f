package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.article.ArticleActivity;
import com.daltatro.xiami.view.dy.DyActivity;
import com.daltatro.xiami.view.jd.JdActivity;
import com.daltatro.xiami.view.jiukuai.DtkWebView;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.jiukuai.VipWebView;
import com.daltatro.xiami.view.jiukuai.ZhiboWebView;
import com.daltatro.xiami.view.me.FLActivity;
import com.daltatro.xiami.view.me.XMHelper;
import com.daltatro.xiami.view.pdd.PddActivity;
import com.daltatro.xiami.view.taobao.TaobaoActivity;
import com.daltatro.xiami.view.vip.VipActivity;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.util.BannerUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import q.rorbin.badgeview.QBadgeView;

/**
 * Binds the home header cells: an advertising banner plus grids of entry tiles, each opening a
 * screen or switching the main tab. Every click handler casts context to Activity, so the adapter
 * must be built with an Activity context or the first tap throws ClassCastException.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<FanliCell, BaseViewHolder> {

    /**
     * Reassigned on every bind of the banner cell, so it always points at the banner bound most
     * recently; it is public so code outside the adapter can reach it.
     */
    public Banner secondBanner;

    Context context;

    /**
     * 设置Banner
     *
     * @param helper
     */
    private void setupBanner(BaseViewHolder helper) {
        // Each bind reconfigures the whole cell, so a recycled view gets the banner rebuilt from
        // the current ad lists rather than keeping stale pages.
        ImageView zero1 = (ImageView) helper.getView(R.id.newzero);
        zero1.setVisibility(View.GONE);
        //初始化广告2
        secondBanner = (Banner) helper.getView(R.id.banner_1);
        // Stops the auto-scroll before the adapter is replaced, so a recycled view does not keep
        // cycling over the old pages while being set up again.
        secondBanner.stop();
        ViewGroup.LayoutParams layoutParams = secondBanner.getLayoutParams();

        // The height follows the screen width at a fixed 0.3 ratio, e.g. a 1080px-wide screen
        // gives a 324px banner, so the images keep one aspect ratio across devices.
        layoutParams.height = (int) (Tools.getInstance().screenWidth * 0.3);
        secondBanner.setLayoutParams(layoutParams);

        // Copies the picture list, so the banner adapter holds its own list rather than the shared
        // one in Tools.
        List<String> mAdPics = new ArrayList<>(Tools.getInstance().mAdPics2);
        GlideImageAdapter adapter = new GlideImageAdapter(mAdPics);
        secondBanner.setAdapter(adapter)
                .setBannerRound(BannerUtils.dp2px(8)).setIndicator(new CircleIndicator(context)).start();

        secondBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(Object data, int position) {
                // Pictures and target URLs are two separate lists that may differ in length; a
                // click on a page with no matching URL is ignored instead of throwing
                // IndexOutOfBoundsException.
                if (position < Tools.getInstance().mAdUrl2.size()) {
                    String url = Tools.getInstance().mAdUrl2.get(position);
                    Tools.getInstance().handleAdClick(context, url);
                }
            }
        });
    }

    /**
     * Entry tiles fall into three kinds: some open a screen directly, some wait for a login
     * callback first, and some only call setCurTab to switch the main tab.
     */
    private void bindEntryClicks(BaseViewHolder helper) {
        ViewGroup zero_vp = helper.getView(R.id.zero_vp);
        zero_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen opens only from the onlogin callback, and the user id is read inside
                // it, so the URL carries the account that is current after login.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        LCObject user = LCUser.getCurrentUser();
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://mall.example/mdbuy?user_id=" + user.getObjectId());
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);
            }
        });

        ViewGroup qdhb_vp = helper.getView(R.id.qdhb_vp);
        qdhb_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        LCObject user = LCUser.getCurrentUser();
                        Intent intent = new Intent(context, VipWebView.class);
                        // A fixed locale keeps the formatted URL independent of the device locale.
                        intent.putExtra("websiteUrl", String.format(Locale.CHINESE, "https://mall.example/huafei?user_id=%s&test=0", user.getObjectId()));
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);
            }
        });

        ViewGroup wm_vp = helper.getView(R.id.wm_vp);
        wm_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the main tab in place rather than starting a new screen.
                Tools.getInstance().setCurTab(1);
            }
        });

        ViewGroup xb_vp = helper.getView(R.id.xb_vp);
        xb_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, ZhiboWebView.class);
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);
            }
        });

        ImageView qiandao_icon = helper.getView(R.id.qiandao_icon);
        // The GIF is loaded from the network on every bind, so the icon stays blank until that
        // request finishes.
        Glide.with(context).asGif().load("https://static.mall.example/qiandao.gif").into(qiandao_icon);

        ViewGroup qiandao_vp = helper.getView(R.id.qiandao_vp);
        qiandao_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to the same tab as ttlq_vp in the bottom grid.
                Tools.getInstance().setCurTab(3);
            }
        });


        ViewGroup tb_vp = helper.getView(R.id.tb_vp);
        tb_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TaobaoActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup pdd_vp = helper.getView(R.id.pdd_vp);
        pdd_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PddActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup dy_vp = helper.getView(R.id.dy_vp);
        dy_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gated by BindWxUtils rather than LoginUtils, so the page opens only after that
                // binding callback fires.
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://app.mall.example/tiktok_activity.html");
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);
            }
        });

        ViewGroup jd_vp = helper.getView(R.id.jd_vp);
        jd_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, JdActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup vip_vp = helper.getView(R.id.vip_vp);
        vip_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VipActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup nine_vp = helper.getView(R.id.nine_vp);
        nine_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DtkWebView gets its address under the "url" key, unlike the "websiteUrl" key
                // passed to SelItemWeb and VipWebView; it also gets hasBot set to true.
                Intent intent = new Intent(context, DtkWebView.class);

                String url = "https://app.mall.example/nine2.html";
                intent.putExtra("url", url);
                intent.putExtra("hasBot", true);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup bj_vp = helper.getView(R.id.bj_vp);
        bj_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same link string as mc_vp, but opens without the login step that
                // mc_vp requires.
                Tools.getInstance().handleAdClick(context, "activitylink2:20150318020022781");
            }
        });

        ViewGroup scfx_vp = helper.getView(R.id.scfx_vp);
        scfx_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://app.mall.example/tb_minishop.html");
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);
            }
        });

        ViewGroup pp_vp = helper.getView(R.id.pp_vp);
        pp_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ArticleActivity.class);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup fl_vp = helper.getView(R.id.fl_vp);
        fl_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelItemWeb.class);
                intent.putExtra("websiteUrl", "https://app.mall.example/app_bybt.html");
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

    }

    /**
     * Binds the bottom tile grid. Every startActivity call here is followed by
     * overridePendingTransition, which has to come after startActivity to apply to that launch:
     * the new screen slides in while the current one stays still.
     */
    private void bindBottomClicks(BaseViewHolder helper) {
        ViewGroup gwfl_vp = helper.getView(R.id.gwfl_vp);

        gwfl_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FLActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup helper_vp = helper.getView(R.id.helper_vp);

        helper_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, XMHelper.class);
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);

            }
        });
        ViewGroup yjjb_vp = helper.getView(R.id.yjjb_vp);
        yjjb_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://app.mall.example/app_yjjb.html");
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);

            }
        });
        ViewGroup ymjl_vp = helper.getView(R.id.ymjl_vp);
        ymjl_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        // Opens the same screen as xb_vp in the entry grid, behind the same login
                        // step.
                        Intent intent = new Intent(context, ZhiboWebView.class);
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);

            }
        });

        ViewGroup ttlq_vp = helper.getView(R.id.ttlq_vp);
        ttlq_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().setCurTab(3);
            }
        });
        ImageView scfx_icon = helper.getView(R.id.scfx_icon);
        // Loads a bundled GIF resource through GlideApp, so this icon needs no network access,
        // unlike qiandao_icon.
        GlideApp.with(context).asGif().load(R.drawable.qiandao).into(scfx_icon);

        ViewGroup mt_vp = helper.getView(R.id.mt_vp);
        mt_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://app.mall.example/mtwm.html");
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);

            }
        });

        ViewGroup sg_vp = helper.getView(R.id.sg_vp);
        sg_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://app.mall.example/ele3.html");
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);

            }
        });

        // A new badge is created and attached to sg_vp on every bind. The trailing true flags mark
        // the padding and offset as dp and the text size as sp, so the badge scales with screen
        // density.
        QBadgeView badge = new QBadgeView(context);
        badge.bindTarget(sg_vp)
                .setShowShadow(false)
                .setBadgePadding(2, true)
                .setBadgeBackgroundColor(Color.parseColor("#0192F5"))
                .setGravityOffset(3, -1.5f, true)
                .setBadgeTextSize(7, true)
                .setBadgeText("饿了么");
        ViewGroup dyks_vp = helper.getView(R.id.dyks_vp);
        dyks_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DyActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        // The variable name differs from the view id; the id jdwm_vp decides which tile gets this
        // handler.
        ViewGroup mhlc_vp = helper.getView(R.id.jdwm_vp);
        mhlc_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        // Hands an ad-style link with an empty value after the prefix to
                        // handleAdClick, so routing for this tile rests on the prefix alone.
                        Tools.getInstance().handleAdClick(context, "jdwm:");
                    }
                }, (Activity) context);

            }
        });

        ViewGroup mc_vp = helper.getView(R.id.mc_vp);
        mc_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        // Same link string as bj_vp, but here the click goes through the login
                        // step first.
                        Tools.getInstance().handleAdClick(context, "activitylink2:20150318020022781");
                    }
                }, (Activity) context);
            }
        });
    }

}
