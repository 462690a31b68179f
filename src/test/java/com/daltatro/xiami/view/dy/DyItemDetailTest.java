/*
 * Opens DyItemDetailActivity with an item's JSON in the "data" extra, the way a list would. The
 * douyin_api function answers both the detail request and the buy-link request. The test then
 * checks the title and price, that opening the page records history, that the favourite button
 * stores the item, the share text, and that buying ends in an install prompt.
 */
package com.daltatro.xiami.view.dy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowToast;

/** The Douyin item page as a list opens it: the item, favourite, history, share and buying. */
@RunWith(RobolectricTestRunner.class)
public class DyItemDetailTest {

    /**
     * Only item_id varies, so two calls with the same id give items the DAOs treat as the same
     * item.
     */
    static JSONObject item(String id) {
        return JSONObject.parseObject("{\"title\":\"抖音测试碗\",\"price\":60,\"coupon_discount\":10,\"fanli\":3,\"sell_num\":800,"
                + "\"image\":\"http://127.0.0.1/d.jpg\",\"pics\":[\"http://127.0.0.1/d.jpg\"],\"promotion_rate\":5,\"mall\":\"douyin\"}").fluentPut("item_id", id);
    }

    @Test
    public void showsTheItemKeepsFavouriteHistorySharesAndBuys() throws Exception {
        App.login("13900001241");
        // api_type selects the answer: GET_ITEM_DETAIL returns the item for the requested
        // goods_id, GENERATE_URL returns a deeplink and password, and anything else gets "error".
        Backend.server().function("douyin_api", p -> "GET_ITEM_DETAIL".equals(p.getString("api_type")) ? item(p.getString("goods_id")).toJSONString()
                : "GENERATE_URL".equals(p.getString("api_type")) ? "{\"code\":200,\"data\":{\"dy_deeplink\":\"snssdk1128://h12\",\"dy_password\":\"dy-pass-h12\"}}" : "error");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DyItemDetailActivity.class).putExtra("data", item("dy-5001").toJSONString());
        DyItemDetailActivity page = Robolectric.buildActivity(DyItemDetailActivity.class, intent).setup().get();
        // The title stays empty until the detail request has answered.
        Backend.await(() -> ((TextView) page.findViewById(R.id.title)).length() > 0);
        assertEquals("抖音测试碗", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // Price 60 less the coupon of 10 and the fanli of 3 gives 47, shown with two decimals.
        assertEquals("¥ 47.00", ((TextView) page.findViewById(R.id.price)).getText().toString());
        // History is written when the page opens, before any tap.
        assertTrue(new HistoryDao(page).isHasDouyinHistory(item("dy-5001")));
        page.findViewById(R.id.fav_btn).performClick();
        assertTrue(new FavouriteDao(page).isHasDouyinHistory(item("dy-5001")));

        page.findViewById(R.id.share_btn).performClick();
        Activity share = App.next(page);
        String text = ((TextView) share.findViewById(R.id.share_txt)).getText().toString();
        // The share text uses the price before and after the coupon (60 − 10 = 50) and leaves the
        // fanli out.
        assertTrue(text, text.contains("【原价】60元") && text.contains("【券后价】50元"));

        MMKV.mmkvWithID("mission_data").putBoolean("is_lingqu", true);
        page.findViewById(R.id.buy_immediately_bt).performClick();
        // Robolectric has no Douyin app installed, so the buy tap ends at the install prompt
        // rather than opening the deeplink.
        Backend.await(() -> "请先安装抖音".equals(ShadowToast.getTextOfLatestToast()));
    }
}
