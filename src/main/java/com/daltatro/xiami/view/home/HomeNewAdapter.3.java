package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.b_2;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.hjq.permissions.permission.base.IPermission;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.dy.DyActivity;
import com.daltatro.xiami.view.gwc.ZbGuide;
import com.daltatro.xiami.view.jd.JdActivity;
import com.daltatro.xiami.view.jiukuai.FanliWebView;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.me.FLActivity;
import com.daltatro.xiami.view.me.WxFlActivity;
import com.daltatro.xiami.view.pdd.PddActivity;
import com.daltatro.xiami.view.superclass.SuperClassActivity;
import com.daltatro.xiami.view.taobao.TaobaoActivity;
import com.daltatro.xiami.view.vip.VipActivity;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-item home adapter. Every handler casts context to Activity to start screens, so the
 * adapter must be given an Activity context or each click throws ClassCastException.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<HomeItem, BaseViewHolder> {
    Context context;
    private List<LCObject> items;

    /**
     * Attaches one click handler per entry view of the holder. setOnClickListener replaces any
     * earlier handler, so binding the same holder again does not stack listeners.
     */
    private void bindClickListeners(BaseViewHolder holder) {
        ((ImageView) holder.getView(R.id.copy_tip)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Plain entries open their screen directly. overridePendingTransition is called
                // right after startActivity, which is where it takes effect, giving every screen
                // the same slide-in with no exit animation.
                Intent intent = new Intent(HomeNewAdapter.this.context, FLActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.wechat_fanli_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, WxFlActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.zhibo_fanli_group_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, ZbGuide.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.tb_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, TaobaoActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.pdd_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, PddActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.jd_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, JdActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.vip_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, VipActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.douyin_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, DyActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.kdyh)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The permission request runs only from inside the login callback, and the cloud
                // call runs only from the permission callback. That nesting sets the order: login,
                // then permission, then request.
                LoginUtils.setIlogin(() -> Tools.getInstance().requestPermission(
                        (Activity) HomeNewAdapter.this.context, "快递优惠需要用到定位权限，获取当前城市的快递优惠信息，请同意",
                        new Tools.PermissionCallback() {
                            @Override
                            public void permissionCallback(boolean isAll) {
                                // When not every requested permission is granted, nothing happens
                                // and no message is shown.
                                if (isAll) {
                                    // currentUser is dereferenced without a null check, so this
                                    // path requires a logged-in user.
                                    LCObject currentUser = LCUser.getCurrentUser();
                                    // The HUD is shown before the async call and hidden first
                                    // thing in done(), so it is cleared on every outcome.
                                    Tools.getInstance().ShowHud(HomeNewAdapter.this.context);
                                    Map<String, Object> props = new HashMap<>();
                                    props.put("user_id", currentUser.getObjectId());
                                    // act_id is sent as a string. The same get_jutui_url function
                                    // serves several entries and differs only by this value.
                                    props.put("act_id", "122");
                                    LCCloud.callFunctionInBackground("get_jutui_url", props).subscribe(
                                            ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

                                                @Override
                                                public void done(String jutuiInfo, LCException e) {
                                                    Tools.getInstance().HideHud();
                                                    // A null reply or the literal reply "error" takes
                                                    // the same branch as an exception, so ShowError can
                                                    // receive a null e.
                                                    if (e == null && jutuiInfo != null && !jutuiInfo.equals("error")) {
                                                        JSONObject jsonObject = JSON.parseObject(jutuiInfo);
                                                        // getIntValue yields 0 for a missing "code", so a
                                                        // reply without it lands in the toast branch. That
                                                        // toast shows the server's "msg", which may be null.
                                                        if (jsonObject.getIntValue("code") == 1) {
                                                            JSONObject content = jsonObject.getJSONObject("data");
                                                            Intent intent2 = new Intent(HomeNewAdapter.this.context, SelItemWeb.class);
                                                            intent2.putExtra("title", "特价寄快递");
                                                            // The page URL comes from data.long_h5 of a
                                                            // successful reply.
                                                            intent2.putExtra("websiteUrl", content.getString("long_h5"));
                                                            ((Activity) HomeNewAdapter.this.context).startActivity(intent2);
                                                            ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                        } else {
                                                            Tools.getInstance().ShowToast((Activity) HomeNewAdapter.this.context, jsonObject.getString("msg"));
                                                        }
                                                    } else {
                                                        Tools.getInstance().ShowError((Activity) HomeNewAdapter.this.context, e);
                                                    }
                                                }
                                            })
                                    );

                                }
                            }
                        }, Arrays.asList(new IPermission[]{com.hjq.permissions.permission.a_2.b(),
                                com.hjq.permissions.permission.a_2.a()})), (Activity) HomeNewAdapter.this.context);

            }
        });
        ((ViewGroup) holder.getView(R.id.dyp_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(() -> {
                Tools.getInstance().requestPermission(
                        (Activity) HomeNewAdapter.this.context, "电影票在线购买需要用到定位权限，用于获取附近的电影院，请同意",
                        new Tools.PermissionCallback() {
                            @Override
                            public void permissionCallback(boolean isAll) {
                                if (isAll) {
                                    LCObject currentUser = LCUser.getCurrentUser();
                                    Tools.getInstance().ShowHud(HomeNewAdapter.this.context);
                                    Map<String, Object> props = new HashMap<>();
                                    props.put("user_id", currentUser.getObjectId());
                                    // This is the same get_jutui_url flow as the express entry,
                                    // with a different act_id.
                                    props.put("act_id", "76");
                                    LCCloud.callFunctionInBackground("get_jutui_url", props).subscribe(
                                            ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

                                                @Override
                                                public void done(String jutuiInfo, LCException e) {
                                                    Tools.getInstance().HideHud();
                                                    if (e == null && jutuiInfo != null && !jutuiInfo.equals("error")) {
                                                        JSONObject jsonObject = JSON.parseObject(jutuiInfo);
                                                        if (jsonObject.getIntValue("code") == 1) {
                                                            JSONObject content = jsonObject.getJSONObject("data");
                                                            Intent intent2 = new Intent(HomeNewAdapter.this.context, SelItemWeb.class);
                                                            intent2.putExtra("websiteUrl", content.getString("long_h5"));
                                                            ((Activity) HomeNewAdapter.this.context).startActivity(intent2);
                                                            ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                        } else {
                                                            // Unlike the express entry, a non-1 code shows a
                                                            // fixed retry toast instead of the server's msg.
                                                            Tools.getInstance().ShowToast((Activity) HomeNewAdapter.this.context, "错误，请重试");
                                                        }
                                                    } else {
                                                        Tools.getInstance().ShowError((Activity) HomeNewAdapter.this.context, e);
                                                    }
                                                }
                                            })
                                    );

                                }
                            }
                        }, Arrays.asList(new IPermission[]{com.hjq.permissions.permission.a_2.b(),
                                com.hjq.permissions.permission.a_2.a()}));

            }, (Activity) HomeNewAdapter.this.context);

        });
        ((ViewGroup) holder.getView(R.id.tjmp_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    // handleAdClick receives a "jutui:<id>" string, e.g. 153 gives "jutui:153".
                    int id = 153;//聚推的营销位ID
                    String url = "jutui:" + id;
                    Tools.getInstance().handleAdClick(HomeNewAdapter.this.context, url);
                }
            }, (Activity) HomeNewAdapter.this.context);

        });
        ((ViewGroup) holder.getView(R.id.hykq_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    // The same scheme applies here: 98 gives "jutui:98".
                    int id = 98;
                    String url = "jutui:" + id;
                    Tools.getInstance().handleAdClick(HomeNewAdapter.this.context, url);

                }
            }, (Activity) HomeNewAdapter.this.context);

        });
        ((ViewGroup) holder.getView(R.id.tcjd_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    Intent intent = new Intent(HomeNewAdapter.this.context, SelItemWeb.class);
                    intent.putExtra("websiteUrl", "https://app.example/app_tc.html");
                    ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                    ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }, (Activity) HomeNewAdapter.this.context);

        });
        ((ViewGroup) holder.getView(R.id.xclx_vp)).setOnClickListener(v -> {
            // This entry opens without a login check, unlike the neighbouring entries.
            Intent intent = new Intent(HomeNewAdapter.this.context, SuperClassActivity.class);
            ((Activity) HomeNewAdapter.this.context).startActivity(intent);
            ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

        });
        ((ViewGroup) holder.getView(R.id.fz_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    Intent intent = new Intent(HomeNewAdapter.this.context, SelItemWeb.class);
                    intent.putExtra("websiteUrl", "https://app.example/app_fz.html");
                    ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                    ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }, (Activity) HomeNewAdapter.this.context);

        });
        ((ViewGroup) holder.getView(R.id.mtjd_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    // Here the HUD is shown before the current user is read. The user is still
                    // dereferenced unchecked, so login is required.
                    Tools.getInstance().ShowHud(HomeNewAdapter.this.context);
                    LCObject currentUser = LCUser.getCurrentUser();
                    Map<String, Object> props = new HashMap<>();
                    // This function takes the key "actid", not the "act_id" used with
                    // get_jutui_url. Renaming either breaks the server lookup.
                    props.put("actid", "404");
                    props.put("user_id", currentUser.getObjectId());
                    LCCloud.callFunctionInBackground("get_meituan_url2", props).subscribe(
                            ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

                                @Override
                                public void done(String jutuiInfo, LCException e) {
                                    Tools.getInstance().HideHud();
                                    // This reply has no "code" check. Its fields are read straight
                                    // from the parsed object, and a missing field yields null.
                                    if (e == null && jutuiInfo != null && !jutuiInfo.equals("error")) {
                                        JSONObject jsonObject = JSON.parseObject(jutuiInfo);
                                        // There are three fallbacks in order: the isInstall branch
                                        // opens the deep link, otherwise a WeChat mini program is
                                        // launched, otherwise an H5 page opens. Only the last one
                                        // asks for location permission.
                                        boolean isInstall = b_2.a("com.sankuai.meituan");
                                        if (isInstall) {
                                            // The deep link comes from "deeplink_url" of the
                                            // reply.
                                            Uri uri = Uri.parse(jsonObject.getString("deeplink_url"));
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            // NEW_TASK is added for the external deep link. No
                                            // transition override follows, since the target is
                                            // outside this app.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                                        } else {
                                            if (Tools.getInstance().isWechatExist(HomeNewAdapter.this.context)) {
                                                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                req.userName = "MINI_PROGRAM_ID"; // 填小程序原始id
                                                // The mini-program path comes from "mini_path".
                                                // jsonObject is effectively final, so the inner
                                                // callbacks can capture it.
                                                req.path = jsonObject.getString("mini_path");
                                                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;//正式版
                                                // The request goes through the shared
                                                // miniprograme_api on Tools.
                                                Tools.getInstance().miniprograme_api.sendReq(req);
                                            } else {
                                                Tools.getInstance().requestPermission(
                                                        (Activity) HomeNewAdapter.this.context, "美团酒店需要用到定位权限，用于获取当前城市的优惠信息，请同意",
                                                        new Tools.PermissionCallback() {
                                                            @Override
                                                            public void permissionCallback(boolean isAll) {
                                                                if (isAll) {
                                                                    Intent intent2 = new Intent(HomeNewAdapter.this.context, FanliWebView.class);
                                                                    // "h5_url" is read only after permission is granted,
                                                                    // from the reply captured when done() ran.
                                                                    intent2.putExtra("websiteUrl", jsonObject.getString("h5_url"));
                                                                    ((Activity) HomeNewAdapter.this.context).startActivity(intent2);
                                                                    ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                                }
                                                            }
                                                        }, Arrays.asList(new IPermission[]{com.hjq.permissions.permission.a_2.b(),
                                                                com.hjq.permissions.permission.a_2.a()})
                                                );
                                            }

                                        }
                                    } else {
                                        Tools.getInstance().ShowError((Activity) HomeNewAdapter.this.context, e);
                                    }
                                }
                            })
                    );
                }
            }, (Activity) HomeNewAdapter.this.context);
        });
        ((ViewGroup) holder.getView(R.id.dddc_vp)).setOnClickListener(v -> {
            // This entry is gated by the WeChat binding check, not by login, because it only
            // launches a mini program.
            BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                @Override
                public void onbind() {
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    // The target mini program is miniprograme_gc_id from Tools, not the literal id
                    // used by the hotel entry.
                    req.userName = Tools.getInstance().miniprograme_gc_id; // 填小程序原始id
                    // The path and its query are fixed here and are not fetched from the server.
                    req.path = "pages/jdng/jdng?type=didi" ;
                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;//正式版
                    Tools.getInstance().miniprograme_api.sendReq(req);
                }
            }, (Activity) HomeNewAdapter.this.context);

        });
    }

}
