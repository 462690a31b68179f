/*
 * Handles the set_user_info reply that buyItem requests, and first hides the HUD. On "ok" it
 * stores is_lingqu as true in the mission_data store so buyItem skips this step later, then plays
 * a coin sound, refreshes the mission view and shows a dialog whose two listeners both open the
 * item with the stored activity id and coupon. Any other reply or an error shows a toast and opens
 * nothing.
 */
package com.daltatro.xiami.view.itemDetail;

import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;

import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;

class RewardCallback extends FunctionCallback<String> {
    final ItemDetailActivity activity;
    final String activityId;
    final int quanPrice;

    RewardCallback(ItemDetailActivity activity, String activityId, int quanPrice) {
        this.activity = activity;
        this.activityId = activityId;
        this.quanPrice = quanPrice;
    }

    @Override
    public void done(String result, LCException e) {
        Tools.getInstance().HideHud();
        if (e == null && result != null && result.equals("ok")) {
            MMKV mmkv = MMKV.mmkvWithID("mission_data");
            mmkv.putBoolean("is_lingqu", true);
            Tools.getInstance().playSound(R.raw.coin);
            Tools.getInstance().refreshMissionView();
            Tools.getInstance().showAd(activity, "领取优惠券 奖励200金币", "领券后记得回来查看返现哦～", "好的", "知道了", new OpenBuyListener(this), new OpenBuyAltListener(this));
        } else {
            Tools.getInstance().ShowToast(activity, "网络错误，请重试 或 联系客服！");
        }
    }
}
