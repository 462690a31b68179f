/*
 * Handles the reply of a cloud function that returns JSON with code and url. If code is 0, it
 * stores the url on the adapter held by the given JdUrlLoginCallback and copies the share link for
 * that callback's goods. A null reply, an error or any other code shows a network-error toast
 * instead.
 */
package com.daltatro.xiami.view.home;

import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.Tools;

class JdUrlCallback extends FunctionCallback<String> {
 final JdUrlLoginCallback loginCallback;

 JdUrlCallback(JdUrlLoginCallback loginCallback) {
  this.loginCallback = loginCallback;
 }

 @Override
 public void done(String s, LCException e) {
  // The progress indicator is hidden first, so it is dismissed on every outcome.
  Tools.getInstance().HideHud();
  if (e == null && s != null) {
   JSONObject data = JSON.parseObject(s);
   int code = data.getIntValue("code");
   String url = data.getString("url");
   // Success here is code 0, not 1. jdUrl is set before copyShareLink so the adapter can read
   // it.
   if (code == 0) {
    this.loginCallback.adapter.jdUrl = url;
    this.loginCallback.adapter.copyShareLink(this.loginCallback.goods);
   } else {
    Tools.getInstance().ShowToast(this.loginCallback.adapter.context, "网络错误，请重试");
   }
  } else {
   Tools.getInstance().ShowToast(this.loginCallback.adapter.context, "网络错误，请重试");
  }

 }
}
