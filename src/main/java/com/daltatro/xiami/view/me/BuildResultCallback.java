/*
 * Final stage of a conversion run, reached once every link and token has been resolved: it turns
 * the activity's parallel types and resultUrls lists into a JSON request and hands it to the
 * oneKeyTranUrl cloud function. When any entry is typed as taobao, the call first waits for
 * TbAuthUtils authorization through TbAuthCallback, whose reply goes to CloudResultCallback;
 * otherwise it calls the function directly, with CloudCallback handling the reply. All state is
 * read through the SearchCallback it wraps.
 */
package com.daltatro.xiami.view.me;

import android.annotation.SuppressLint;
import android.net.Uri;

import cn.leancloud.LCCloud;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.TbAuthUtils;
import com.daltatro.xiami.utils.Tools;

import java.util.HashMap;
import java.util.Map;

// 回调构造结果json
class BuildResultCallback implements OneKeyTransActivity.UrlCallback {
    /**
     * Gives access to the activity, the cleaned input text and the search record that is saved
     * with the outcome.
     */
    final SearchCallback search;
    BuildResultCallback(SearchCallback search) {
        this.search = search;
    }
    @SuppressLint("CheckResult")
    @Override
    public void onResolved() {
        if (search.activity.resultUrls.size() > 0) {
            JSONArray jsonArr = new JSONArray();
            boolean hasTBLink = false;
            for (int j = 0; j < search.activity.resultUrls.size(); j++) {
                String type = search.activity.types.get(j);
                if (type.contains("taobao")) {
                    hasTBLink = true;
                }
                JSONObject item_json = new JSONObject();
                item_json.put("type", search.activity.types.get(j));
                item_json.put("url", search.activity.resultUrls.get(j));
                if (j < search.activity.linkUrls.size()) {
                    item_json.put("ori_url", search.activity.linkUrls.get(j));
                } else {
                    // Entries past the links come from resolveTokens, which adds exactly one per
                    // token after resolveLinks added one per link, so j minus the link count
                    // indexes tokens; with 2 links and 3 tokens, j = 4 reads tokens[2].
                    item_json.put("ori_url", search.activity.tokens.get(j - search.activity.linkUrls.size()));
                }
                jsonArr.add(item_json);
            }
            search.activity.resultJson.put("content", search.text);
            search.activity.resultJson.put("url_arr", jsonArr);
            final String jsonStr = search.activity.resultJson.toJSONString();
            String temp_url = Uri.encode(jsonStr);
            // The JSON text is percent-encoded twice, so a '{' becomes '%7B' and then '%257B'.
            String encodedUrl = Uri.encode(temp_url);
            if (hasTBLink) {
                TbAuthUtils.setIAuth(new TbAuthCallback(this, encodedUrl), true, search.activity);
            } else {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("str", encodedUrl);
                LCCloud.<String>callFunctionInBackground("oneKeyTranUrl", params).subscribe(ObserverBuilder.buildSingleObserver(new CloudCallback(this)));
            }
        } else {
            search.item.put("result", "未检测到任何可转链接2");
            search.item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveDoneCallback(this)));
            Tools.getInstance().ShowToast(search.activity, "未检测到任何可转链接");
        }
    }
}
