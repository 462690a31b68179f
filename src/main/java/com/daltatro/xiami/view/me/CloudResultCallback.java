/*
 * Handles the oneKeyTranUrl reply on the path that first went through Taobao authorization,
 * reaching the activity and search record through TbAuthCallback and its BuildResultCallback. It
 * hides the HUD, writes an outcome text into the search record, saves it in the background without
 * checking the save, and shows a toast. A zero code puts the converted content into the text box
 * and switches the button to share mode. A non-zero code, a JSON parse error or a failed call each
 * store and show an error text instead.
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

class CloudResultCallback extends FunctionCallback<String> {
    final TbAuthCallback tbAuth;
    CloudResultCallback(TbAuthCallback tbAuth) { this.tbAuth = tbAuth; }
    @Override
    public void done(String string, LCException e) {

        Tools.getInstance().HideHud();
        if (e == null && string != null) {
            try {
                JSONObject result_json = JSON.parseObject(string);
                // With getIntValue, a missing "code" reads as 0 and is taken as success.
                int code = result_json.getIntValue("code");
                if (code == 0) {
                    String content = result_json.getString("content");
                    tbAuth.build.search.item.put("result", content);
                    tbAuth.build.search.item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                        @Override
                        public void done(LCException e) {

                        }
                    }));

                    Tools.getInstance().ShowToast(tbAuth.build.search.activity, "转链完成");
                    // From here the text box holds the converted content, so copy and share act on
                    // it, and the "分享" label makes the next tap of the button share rather than
                    // convert.
                    tbAuth.build.search.activity.searchText.setText(content);
                    tbAuth.build.search.activity.searchBtn.setText("分享");
                    tbAuth.build.search.activity.copyBtn.setVisibility(View.VISIBLE);
                } else {
                    tbAuth.build.search.item.put("result", result_json.getString("msg"));
                    tbAuth.build.search.item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                        @Override
                        public void done(LCException e) {

                        }
                    }));
                    Tools.getInstance().ShowToast(tbAuth.build.search.activity, result_json.getString("msg"));
                }
            } catch (JSONException ex) {
                // The stored result keeps the parse exception text, while the toast shows only the
                // generic message.
                tbAuth.build.search.item.put("result", "json error" + ex.toString());
                tbAuth.build.search.item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                    @Override
                    public void done(LCException e) {

                    }
                }));
                Tools.getInstance().ShowToast(tbAuth.build.search.activity, "网络错误，请重试 或 联系客服");
                ex.printStackTrace();
            }
        } else {
            tbAuth.build.search.item.put("result", "网络错误，请重试 或 联系客服");
            tbAuth.build.search.item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                @Override
                public void done(LCException e) {

                }
            }));
            Tools.getInstance().ShowToast(tbAuth.build.search.activity, "网络错误，请重试 或 联系客服");
        }

    }
}
