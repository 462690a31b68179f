/*
 * Same check as TaokoulingCallback, but a usable command opens the share popup with the view and
 * the two strings kept by QuanShareCallback.
 */
package com.daltatro.xiami.view.home;

import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;

import com.daltatro.xiami.utils.Tools;

class TaokoulingShareCallback extends FunctionCallback<String> {
    final QuanShareCallback share;

    TaokoulingShareCallback(QuanShareCallback d){
        share=d;
    }
    @Override
    public void done(String s, LCException e) {
        // A null result and "no" both lead to the failure toast; e is not consulted.
        if(s!=null&&(!s.equals("no"))){
            share.adapter.taokouling=s;
            share.adapter.showSharePopup(share.view,share.goods,share.extra1,share.extra2);
        }else {
            Tools.getInstance().ShowToast(share.adapter.context, "生成淘口令失败");
        }
    }
}
