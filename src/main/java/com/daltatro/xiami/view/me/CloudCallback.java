/*
 * Handles the oneKeyTranUrl reply on the path without Taobao authorization. It hides the progress
 * HUD shown by parseInput, writes an outcome text into the search record, saves it in the
 * background without checking the save, and shows a toast. On success it also puts the converted
 * text into the box and flips the main button to share mode.
 */
package com.daltatro.xiami.view.me;

import android.view.View;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.Tools;

// FunctionCallback for oneKeyTranUrl
class CloudCallback extends FunctionCallback<String> {
    /**
     * Gives access to the search record and the activity's views.
     */
    final BuildResultCallback build;
    CloudCallback(BuildResultCallback build) { this.build = build; }
    @Override public void done(String string, LCException e) {

        Tools.getInstance().HideHud();
        // Only a non-null reply without an error is parsed; otherwise the generic network-error
        // text is both stored and shown.
        if (e == null && string != null) {
            try {
                JSONObject result_json = JSON.parseObject(string);
                // getIntValue yields 0 when "code" is absent, so a reply with no code counts as
                // success.
                int code = result_json.getIntValue("code");
                if (code == 0) {
                    String content = result_json.getString("content");
                    build.search.item.put("result", content);
                    build.search.item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                        @Override
                        public void done(LCException e) {

                        }
                    }));

                    Tools.getInstance().ShowToast(build.search.activity, "转链完成");
                    build.search.activity.searchText.setText(content);
                    // The button text doubles as the mode flag: onlogin in OneKeyTransActivity
                    // shares instead of converting when it reads this label.
                    build.search.activity.searchBtn.setText("分享");
                    build.search.activity.copyBtn.setVisibility(View.VISIBLE);
                } else {
                    // A non-zero code carries a server message, which is used both as the stored
                    // result and as the toast.
                    build.search.item.put("result", result_json.getString("msg"));
                    build.search.item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                        @Override
                        public void done(LCException e) {

                        }
                    }));
                    Tools.getInstance().ShowToast(build.search.activity, result_json.getString("msg"));
                }
            } catch (JSONException ex) {
                // A reply that is not valid JSON stores the parse error text, but the user sees
                // only the network-error message.
                build.search.item.put("result", "json error" + ex.toString());
                build.search.item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                    @Override
                    public void done(LCException e) {

                    }
                }));
                Tools.getInstance().ShowToast(build.search.activity, "网络错误，请重试 或 联系客服");
                ex.printStackTrace();
            }
        } else {
            build.search.item.put("result", "网络错误，请重试 或 联系客服");
            build.search.item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                @Override
                public void done(LCException e) {

                }
            }));
            Tools.getInstance().ShowToast(build.search.activity, "网络错误，请重试 或 联系客服");
        }
    }
}
