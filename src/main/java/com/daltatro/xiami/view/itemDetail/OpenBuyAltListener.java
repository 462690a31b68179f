/*
 * Opens the item for purchase with the activity id and coupon held by its RewardCallback, reading
 * item_id from the activity's itemJson; it is the second listener given to Tools.showAd.
 */
package com.daltatro.xiami.view.itemDetail;

import android.view.View;

import com.daltatro.xiami.utils.BuyUtil;

class OpenBuyAltListener implements View.OnClickListener {
    final RewardCallback callback;

    OpenBuyAltListener(RewardCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        ItemDetailActivity activity = callback.activity;
        String itemid = activity.itemJson.getString("item_id");
        BuyUtil.openTaobaoByItem(activity, itemid, callback.activityId, callback.quanPrice, "normal_buy");
    }
}
