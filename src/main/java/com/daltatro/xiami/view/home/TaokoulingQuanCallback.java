/*
 * Runs after BuyUtil reports the coupon details for one goods item. It stores quan_url and pid on
 * the shared adapter, where a later callback overwrites them. It then calls the "get_taokouling"
 * cloud function with that coupon URL and the goods' title and image, and hands the reply to
 * TaokoulingCallback wrapping a QuanCallback.
 */
package com.daltatro.xiami.view.home;

import cn.leancloud.LCCloud;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.BuyUtil;

import java.util.HashMap;
import java.util.Map;

class TaokoulingQuanCallback implements BuyUtil.OnGaoyongBackListener {
 final HomeNewAdapter adapter;
 final JSONObject goods;

 TaokoulingQuanCallback(HomeNewAdapter homeNewAdapter, JSONObject goods) {
  adapter = homeNewAdapter;
  this.goods = goods;
 }

 @Override
 public void onCallBack(JSONObject json) {
  adapter.quanUrl = json.getString("quan_url");
  adapter.pid = json.getString("pid");
  Map<String, Object> params = new HashMap<String, Object>();
  params.put("quan_url", adapter.quanUrl);
  params.put("title", goods.getString("title"));
  params.put("image", goods.getString("image"));
  LCCloud.<String>callFunctionInBackground("get_taokouling", params).subscribe(ObserverBuilder.buildSingleObserver(new TaokoulingCallback(new QuanCallback(adapter, goods))));
 }
}
