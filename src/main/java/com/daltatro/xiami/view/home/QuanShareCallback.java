package com.daltatro.xiami.view.home;

import android.view.View;

import cn.leancloud.LCCloud;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.BuyUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Like QuanCallback, but it also keeps the view and two strings needed for showSharePopup.
 */
class QuanShareCallback implements BuyUtil.OnGaoyongBackListener {
    final HomeNewAdapter adapter;
    final  JSONObject goods;
    final  View view;
    final  String extra1;
    final String extra2;
     /**
      * view, extra1 and extra2 are not used here. They are passed unchanged to showSharePopup once the
      * taokouling arrives.
      */
     QuanShareCallback(HomeNewAdapter t, JSONObject j, View v, String s,String k){
        adapter=t;
        goods=j;
        view=v;
        extra1=s;
        extra2=k;
    }

    @Override
    public void onCallBack(JSONObject json) {
        // These adapter fields are shared and are overwritten on each call.
        adapter.quanUrl=json.getString("quan_url");
        adapter.pid=json.getString("pid");
        Map<String, Object> param = new HashMap<>();
        param.put("quan_url",adapter.quanUrl);
        param.put("title", goods.getString("title"));
        param.put("image", goods.getString("image"));

        LCCloud.<String>callFunctionInBackground("get_taokouling", param).subscribe(ObserverBuilder.buildSingleObserver(new TaokoulingShareCallback(this)));

    }

}
