/*
 * Opens the item for purchase with the activity id and coupon held by its RewardCallback, reading
 * item_id from the activity's itemJson; it is the first listener given to Tools.showAd.
 */
package com.daltatro.xiami.view.itemDetail;

import android.view.View;

import com.daltatro.xiami.utils.BuyUtil;

class OpenBuyListener implements View.OnClickListener {
    final RewardCallback callback;

    OpenBuyListener(RewardCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        ItemDetailActivity activity = callback.activity;
        String itemid = activity.itemJson.getString("item_id");
        BuyUtil.openTaobaoByItem(activity, itemid, callback.activityId, callback.quanPrice, "normal_buy");
    }
}
