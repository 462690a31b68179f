/*
 * Continuation that TbAuthUtils runs once authorization for taobao entries completes: it sends the
 * request string as "str" to the oneKeyTranUrl cloud function and routes the reply to
 * CloudResultCallback.
 */
package com.daltatro.xiami.view.me;

import android.annotation.SuppressLint;

import cn.leancloud.LCCloud;
import cn.leancloud.convertor.ObserverBuilder;

import com.daltatro.xiami.utils.TbAuthUtils;

import java.util.HashMap;
import java.util.Map;

// TbAuth的回调
class TbAuthCallback implements TbAuthUtils.IAuth {
    final BuildResultCallback build;
    /**
     * The request JSON after BuildResultCallback's double percent-encoding.
     */
    final String encoded;
    TbAuthCallback(BuildResultCallback build, String encoded) {
        this.build = build;
        this.encoded = encoded;
    }
    @SuppressLint("CheckResult")
    @Override
    public void onauth() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("str", encoded);
        LCCloud.<String>callFunctionInBackground("oneKeyTranUrl", params).subscribe(ObserverBuilder.buildSingleObserver(new CloudResultCallback(this)));
    }
}
