/*
 * Robolectric tests for VipItemDetailActivity and VipShareActivity, fed from one fixed item JSON.
 * The first test opens the detail page from an intent and lets a stubbed vip_api function answer
 * the detail and link calls. It then checks the title and price, the history and favourite
 * records, the share text on the page the share button opens, and the URL started by buying. The
 * second test starts the share page directly to check a fractional coupon in the after-coupon
 * price.
 */
package com.daltatro.xiami.view.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.FavouriteDao;
import com.daltatro.xiami.dao.HistoryDao;
import com.daltatro.xiami.utils.Backend;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.leancloud.LCUser;

/** The Vip item page as a list opens it: the item, favourite, history, share and buying. */
@RunWith(RobolectricTestRunner.class)
public class VipItemDetailTest {

    /**
     * Builds the item used both as the intent's data and as the detail reply. With price 200,
     * coupon_discount 30 and fanli 10, the shown 160 matches 200 − 30 − 10, and the share text's
     * 170 is 200 − 30.
     */
    static JSONObject item(String id) {
        return JSONObject.parseObject("{\"title\":\"唯品会测试衫\",\"price\":200,\"coupon_discount\":30,\"fanli\":10,\"sell_num\":\"已售99\","
                + "\"image\":\"http://127.0.0.1/v.jpg\",\"pics\":[\"http://127.0.0.1/v.jpg\"],\"promotion_rate\":5,\"mall\":\"vip\"}").fluentPut("item_id", id);
    }

    @Test
    public void showsTheItemKeepsFavouriteHistorySharesAndBuys() throws Exception {
        LCUser user = App.login("13900001231");
        // The user is given a vip_openid and saved before the page opens, so buying runs for a
        // user that has one.
        user.put("vip_openid", "vip-h12");
        Backend.result(user.saveInBackground());
        // One vip_api function answers by api_type: the detail lookup gets item() for the goods_id
        // asked for, link generation gets a single urlInfoList entry, and anything else gets
        // error.
        Backend.server().function("vip_api", p -> "GET_ITEM_DETAIL".equals(p.getString("api_type")) ? item(p.getString("goods_id")).toJSONString()
                : "GENERATE_URL".equals(p.getString("api_type")) ? "{\"status_code\":200,\"data\":{\"urlInfoList\":[{\"url\":\"https://t.vip.com/h12\",\"deeplinkUrl\":\"vipshop://h12\"}]}}" : "error");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipItemDetailActivity.class).putExtra("data", item("vip-4001").toJSONString());
        VipItemDetailActivity page = Robolectric.buildActivity(VipItemDetailActivity.class, intent).setup().get();
        // The title is filled in only after the detail call returns, so the checks wait for it to
        // be non-empty.
        Backend.await(() -> ((TextView) page.findViewById(R.id.title)).length() > 0);
        assertEquals("唯品会测试衫", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("¥ 160.00", ((TextView) page.findViewById(R.id.price)).getText().toString());
        // Opening the page alone records the item in history, while favouriting needs the button
        // click.
        assertTrue(new HistoryDao(page).isHasVipHistory(item("vip-4001")));
        page.findViewById(R.id.fav_btn).performClick();
        assertTrue(new FavouriteDao(page).isHasVipHistory(item("vip-4001")));

        page.findViewById(R.id.share_btn).performClick();
        // App.next gives the activity that the share button started.
        Activity share = App.next(page);
        String text = ((TextView) share.findViewById(R.id.share_txt)).getText().toString();
        assertTrue(text, text.contains("【原价】200元") && text.contains("【券后价】170元"));

        // The buy is clicked with is_lingqu already set in the mission_data store.
        MMKV.mmkvWithID("mission_data").putBoolean("is_lingqu", true);
        page.findViewById(R.id.buy_immediately_bt).performClick();
        Backend.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        // The web url from urlInfoList, not the vipshop deeplink, is what reaches the started
        // activity as websiteUrl.
        assertEquals("https://t.vip.com/h12", shadowOf(page).getNextStartedActivity().getStringExtra("websiteUrl"));
    }

    @Test
    public void aCouponWithAFractionIsTakenOffWholeInTheShareText() throws Exception {
        App.login("13900001232");
        // VipShareActivity is started directly, with the item under the extra key item and a
        // coupon of 30.5.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipShareActivity.class).putExtra("item", item("vip-4002").fluentPut("coupon_discount", 30.5).toJSONString());
        Activity share = Robolectric.buildActivity(VipShareActivity.class, intent).setup().get();
        String text = ((TextView) share.findViewById(R.id.share_txt)).getText().toString();
        // 200 − 30.5 gives 169.5, which the share text keeps with its fraction.
        assertTrue(text, text.contains("【券后价】169.5元"));
    }
}
