/*
 * Handles the jd_api reply. It first hides the HUD in every case. It then either stores the
 * returned url on the adapter and copies the share link for the goods, or shows a network-error
 * toast.
 */
package com.daltatro.xiami.view.home;

import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.Tools;

class JdUrlResultCallback extends FunctionCallback<String> {
    final JdUrlLoginCallback callback;
    JdUrlResultCallback(JdUrlLoginCallback t){
        callback=t;
    }
    @Override
    public void done(String s, LCException e) {
        Tools.getInstance().HideHud();
        // An LCException or a null result leads to the same toast as a nonzero code.
        if(e==null&&s!=null){
            JSONObject param = JSON.parseObject(s);
            int code = param.getIntValue("code");
            String url = param.getString("url");
            // Only code 0 counts as success. The url is stored on the adapter before copyShareLink
            // runs.
            if(code==0){
                callback.adapter.jdUrl=url;
                callback.adapter.copyShareLink(callback.goods);
            }else{
                Tools.getInstance().ShowToast(callback.adapter.context, "网络错误，请重试");
            }
        }else{
            Tools.getInstance().ShowToast(callback.adapter.context, "网络错误，请重试");
        }
    }
}
