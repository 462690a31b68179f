package com.daltatro.xiami.view.home;

import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;

import com.daltatro.xiami.utils.Tools;

class TaokoulingViewCallback extends FunctionCallback<String> {
 final TaokoulingQuanViewCallback callback;

 TaokoulingViewCallback(TaokoulingQuanViewCallback callback) {
  this.callback = callback;
 }

 @Override
 public void done(String s, LCException e) {
  // Works like TaokoulingCallback, but also passes the view and both extras to
  // showSharePopup. Null or "no" counts as failure.
  if (s != null && !s.equals("no")){
   callback.adapter.taokouling = s;
   callback.adapter.showSharePopup(callback.view, callback.goods, callback.extra1, callback.extra2);
  }else{
   Tools.getInstance().ShowToast(callback.adapter.context, "生成淘口令失败");
  }
 }
}
