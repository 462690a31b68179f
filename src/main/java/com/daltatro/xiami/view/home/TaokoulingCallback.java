/*
 * Handles the get_taokouling reply. Any non-null result other than "no" is stored as the adapter's
 * taokouling and copied for the goods.
 */
package com.daltatro.xiami.view.home;

import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;

import com.daltatro.xiami.utils.Tools;

class TaokoulingCallback extends FunctionCallback<String> {
    final QuanCallback outer;
    TaokoulingCallback(QuanCallback d){
        outer=d;
    }
    @Override
    public void done(String s, LCException e) {
        // e is never checked; only the string decides between success and the failure toast.
        if(s!=null&&(!s.equals("no"))){
            outer.adapter.taokouling=s;
            outer.adapter.copyShareCommand(outer.goods);
        }else {
            Tools.getInstance().ShowToast(outer.adapter.context, "生成淘口令失败");
        }
    }
}
