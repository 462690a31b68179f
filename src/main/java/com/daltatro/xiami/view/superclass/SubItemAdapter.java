/*
 * Holds two bind callbacks that each ask the cloud function get_jutui_url for a destination, keyed
 * by the current user's objectId and an activity id. LocationBindCallback first requests fine and
 * coarse location permission, and only on grant calls the function and opens the returned h5_url
 * in SelItemWeb. WeChatMiniProgramBind calls the function at once and launches a WeChat mini
 * program at the returned page path. Both show a progress HUD before the call and hide it when the
 * reply arrives. The stored context is cast to Activity for permissions, navigation and messages,
 * so it must be one.
 */
package com.daltatro.xiami.view.superclass;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;

import java.util.HashMap;
import java.util.Map;

class SubItemAdapter {

    /**
     * featureName is spliced into the permission rationale text shown to the user.
     */
    static class LocationBindCallback implements BindWxUtils.IBind {

        final Context context;
        final String featureName;
        final String actId;

        LocationBindCallback(SubItemAdapter adapter, Context context, String featureName, String actId) {
            this.context = context;
            this.featureName = featureName;
            this.actId = actId;
        }

        @Override
        public void onbind()
        {
            Tools.getInstance().requestPermission(
                    (Activity) context,
                    featureName +"在线点餐需要用到定位权限，用于获取附近的门店，请同意",
                    new LocationBindCallback.PermissionGrantCallback(this),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            );
        }

        static class PermissionGrantCallback implements Tools.PermissionCallback {

            final LocationBindCallback locationBindCallback;

            PermissionGrantCallback(LocationBindCallback locationBindCallback) {
                this.locationBindCallback = locationBindCallback;
            }

            @Override
            public void permissionCallback(boolean isGranted) {
                // A denial does nothing: no HUD, no cloud call.
                if (isGranted) {
                    // Needs a logged-in user, whose objectId identifies the caller to the cloud
                    // function.
                    LCObject user = LCUser.getCurrentUser();
                    Tools.getInstance().ShowHud(locationBindCallback.context);
                    Map<String, Object> map = new HashMap<>();
                    map.put("user_id", user.getObjectId());
                    map.put("act_id", locationBindCallback.actId);
                    // The call runs in the background; ObserverBuilder wraps JutuiUrlCallback so
                    // its done method receives the string result or the exception.
                    LCCloud.<String>callFunctionInBackground("get_jutui_url", map).subscribe(ObserverBuilder.buildSingleObserver(new LocationBindCallback.PermissionGrantCallback.JutuiUrlCallback(this)));
                }
            }

            static class JutuiUrlCallback extends FunctionCallback<String> {

                final LocationBindCallback.PermissionGrantCallback permissionGrantCallback;

                JutuiUrlCallback(LocationBindCallback.PermissionGrantCallback permissionGrantCallback) {
                    this.permissionGrantCallback = permissionGrantCallback;
                }

                @Override
                public void done(String result, LCException e) {
                    // The HUD is hidden before any branching so it closes on every outcome.
                    Tools.getInstance().HideHud();
                    // The reply must be a JSON string; the literal "error" counts as failure like
                    // an exception. If the result is null or "error", e is null when passed to
                    // ShowError.
                    if (e == null && result != null && !result.equals("error")) {
                        JSONObject jsonObject = JSON.parseObject(result);
                        // Only code 1 continues, e.g. {"code":1,"data":{"h5_url":...}} opens the
                        // page; any other code shows a retry toast.
                        if (jsonObject.getIntValue("code") == 1) {
                            String h5_url = jsonObject.getJSONObject("data").getString("h5_url");
                            // The URL is passed to SelItemWeb under the key websiteUrl, and the
                            // screen opens with the slide_left animation.
                            Intent intent = new Intent(permissionGrantCallback.locationBindCallback.context, SelItemWeb.class);
                            intent.putExtra("websiteUrl", h5_url);
                            ((Activity) permissionGrantCallback.locationBindCallback.context).startActivity(intent);
                            ((Activity) permissionGrantCallback.locationBindCallback.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        } else {
                            Tools.getInstance().ShowToast(
                                    (Activity)permissionGrantCallback.locationBindCallback.context,
                                    "错误，请重试"
                            );
                        }
                    } else {
                        Tools.getInstance().ShowError((Activity)permissionGrantCallback.locationBindCallback.context, e);
                    }
                }
            }
        }
    }

    static class WeChatMiniProgramBind implements BindWxUtils.IBind {

        final Context context;
        final String actId;

        WeChatMiniProgramBind(SubItemAdapter adapter, Context context, String actId) {
            this.context = context;
            this.actId = actId;
        }

        @Override
        public void onbind() {
            LCObject objectCurrentUser = LCUser.getCurrentUser();
            Tools.getInstance().ShowHud(context);
            Map<String, Object> map = new HashMap<>();
            map.put("user_id", objectCurrentUser.getObjectId());
            // Activity ids starting with "dddj" are sent as act_id "53" rather than their own
            // value; e.g. "dddj7" sends "53", while "42" sends "42".
            if (actId.startsWith("dddj")) {
                map.put("act_id", "53");
            } else {
                map.put("act_id", actId);
            }
            // The reply is handled asynchronously by MiniProgramLaunchCallback, which reads actId
            // back through its reference to this bind.
            LCCloud.<String>callFunctionInBackground("get_jutui_url", map).subscribe(ObserverBuilder.buildSingleObserver(new WeChatMiniProgramBind.MiniProgramLaunchCallback(this)));
        }

        static class MiniProgramLaunchCallback extends FunctionCallback<String> {

            final WeChatMiniProgramBind weChatMiniProgramBind;

            MiniProgramLaunchCallback(WeChatMiniProgramBind bind) {
                this.weChatMiniProgramBind = bind;
            }

            @Override
            public void done(String result, LCException e) {
                Tools.getInstance().HideHud();
                // Same failure rule as the location flow: an exception, a null result or the
                // literal "error" goes to ShowError.
                if (e == null && result != null && !result.equals("error")) {
                    JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject.getIntValue("code") == 1) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        String wxMiniproPath = dataObject.getString("wx_miniprogram_path");
                        String path = "";
                        // For "dddj" ids the page path comes from data.we_app_info.page_path;
                        // otherwise it is data.wx_miniprogram_path.
                        if (this.weChatMiniProgramBind.actId.startsWith("dddj")) {
                            JSONObject weAppInfoObject = dataObject.getJSONObject("we_app_info");
                            path = weAppInfoObject.getString("page_path");
                        } else {
                            path = wxMiniproPath;
                        }

                        if (this.weChatMiniProgramBind.actId.startsWith("ddjy")) {
                        }

                        // The request names the mini program, the page to open and the release
                        // build type, and is sent through the WeChat API instance held by Tools.
                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                        req.userName = "YOUR_MINI_PROGRAM_ID"; // 原始ID
                        req.path = path;            // 拉起小程序页面的路径
                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                        Tools.getInstance().miniprograme_api.sendReq(req);
                    } else {
                        Tools.getInstance().ShowToast(
                                (Activity) weChatMiniProgramBind.context,
                                "错误，请重试"
                        );
                    }
                } else {
                    Tools.getInstance().ShowError((Activity) weChatMiniProgramBind.context, e);
                }
            }
        }
    }
}
