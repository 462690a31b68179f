/*
 * Works like TaokoulingQuanCallback, but it also keeps a view and two extra strings for the share
 * popup. It stores quan_url and pid on the adapter and requests "get_taokouling" with the coupon
 * URL, title and image. It then passes itself to TaokoulingViewCallback, which on success sets
 * adapter.taokouling and calls showSharePopup with the stored view, goods and extras.
 */
package com.daltatro.xiami.view.home;

import android.view.View;

import cn.leancloud.LCCloud;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.BuyUtil;

import java.util.HashMap;
import java.util.Map;

class TaokoulingQuanViewCallback implements BuyUtil.OnGaoyongBackListener {
 final HomeNewAdapter adapter;
 final JSONObject goods;
 final View view;
 final String extra1;
 final String extra2;

 TaokoulingQuanViewCallback(HomeNewAdapter homeNewAdapter, JSONObject goods, View view, String extra1, String extra2) {
  adapter = homeNewAdapter;
  this.goods = goods;
  this.view = view;
  this.extra1 = extra1;
  this.extra2 = extra2;
 }

 @Override
 public void onCallBack(JSONObject json) {
  adapter.quanUrl = json.getString("quan_url");
  adapter.pid = json.getString("pid");
  Map<String, Object> params = new HashMap<String, Object>();
  params.put("quan_url", adapter.quanUrl);
  params.put("title", goods.getString("title"));
  params.put("image", goods.getString("image"));
  LCCloud.<String>callFunctionInBackground("get_taokouling", params).subscribe(ObserverBuilder.buildSingleObserver(new TaokoulingViewCallback(this)));
 }
}
