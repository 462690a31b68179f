/*
 * When onlogin is called, it builds a link-generation request for the goods kept with the adapter,
 * shows a progress HUD and sends the request to the jd_api cloud function. JdUrlResultCallback
 * handles the reply.
 */
package com.daltatro.xiami.view.home;

import cn.leancloud.LCCloud;
import cn.leancloud.LCUser;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.Tools;

import java.util.HashMap;
import java.util.Map;

class JdUrlLoginCallback implements LoginUtils.ILogin {
    final HomeNewAdapter adapter;
    final JSONObject goods;

    JdUrlLoginCallback(HomeNewAdapter t, JSONObject j){
        adapter=t;
        goods=j;
    }

    @Override
    public void onlogin() {
        // pid is "111" followed by the current user's invite_id, so invite_id 42 gives "11142". A
        // current user must exist here.
        String appId="111"+LCUser.getCurrentUser().getInt("invite_id");
        Tools.getInstance().ShowHud(adapter.context);
        Map<String,Object> param= new HashMap<>();
        param.put("api_type","GENERATE_URL_5");
        param.put("pid",appId);
        param.put("goods_id",goods.getString("goods_id"));
        final String couponUrl= goods.getString("discount_link");
        // discount_link is sent only when it is longer than 5 characters, so null or very short
        // values are left out.
        if(couponUrl!=null&&couponUrl.length()>5){
            param.put("couponUrl",couponUrl);
        }
        LCCloud.<String>callFunctionInBackground("jd_api", param).subscribe(ObserverBuilder.buildSingleObserver(new JdUrlResultCallback(this)));
    }
}
