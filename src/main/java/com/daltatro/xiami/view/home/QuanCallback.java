/*
 * Receives the coupon link and pid from BuyUtil and stores both on the adapter. It then asks
 * get_taokouling for a share command built from that link and the goods' title and image.
 * TaokoulingCallback handles the reply.
 */
package com.daltatro.xiami.view.home;

import cn.leancloud.LCCloud;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.BuyUtil;

import java.util.HashMap;
import java.util.Map;

class QuanCallback implements BuyUtil.OnGaoyongBackListener {
    final HomeNewAdapter adapter;
    final JSONObject goods;
    QuanCallback(HomeNewAdapter t, JSONObject g){
        adapter=t;
        goods=g;
    }
    @Override
    public void onCallBack(JSONObject json) {
        adapter.quanUrl=json.getString("quan_url");
        adapter.pid=json.getString("pid");
        Map<String, Object> param = new HashMap<>();
        // Sends the value just stored, so the request and the adapter hold the same coupon link.
        param.put("quan_url",adapter.quanUrl);
        param.put("title", goods.getString("title"));
        param.put("image", goods.getString("image"));
        LCCloud.<String>callFunctionInBackground("get_taokouling", param).subscribe(ObserverBuilder.buildSingleObserver(new TaokoulingCallback(this)));
    }
}
