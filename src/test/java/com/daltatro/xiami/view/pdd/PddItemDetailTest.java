/*
 * Drives PDDItemDetailActivity and PDDShareActivity with item JSON built by item and a pdd_api
 * handler installed by open. open starts the backend and answers item-detail calls only for goods
 * ids beginning with pdd-. It then waits until the page either shows a title or is finishing. The
 * tests check the displayed price, the history and favourite records, the share text, the buy
 * link, and how many link requests one copy tap makes.
 */
package com.daltatro.xiami.view.pdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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

import cn.leancloud.LCUser;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The PDD item page as a list opens it: the item, favourite, history, share and buying. */
@RunWith(RobolectricTestRunner.class)
public class PddItemDetailTest {

    static JSONObject item(String sign) {
        // Price 50 minus coupon_discount 10 gives the after-coupon price of 40 in the share text.
        // goods_sign and item_id are both set to the sign, so a lookup by either field matches.
        return JSONObject.parseObject("{\"title\":\"拼多多测试杯\",\"price\":50,\"coupon_discount\":10,\"fanli\":2,\"sell_num\":300,"
                + "\"image\":\"http://127.0.0.1/p.jpg\",\"goods_gallery_urls\":[\"http://127.0.0.1/p.jpg\"],\"promotion_rate\":5,\"mall\":\"pdd\"}")
                .fluentPut("goods_sign", sign).fluentPut("item_id", sign);
    }

    static PDDItemDetailActivity open(String sign) throws Exception {
        Backend.start().function("pdd_api", p -> {
            String type = p.getString("api_type");
            if (type.startsWith("GET_ITEM_DETAIL")) {
                // Any goods id without the pdd- prefix gets a non-JSON body; the last test relies
                // on this to see the page close.
                return p.getString("goods_id").startsWith("pdd-") ? item(p.getString("goods_id")).toJSONString() : "error";
            }
            if (type.equals("GENERATE_URL")) {
                // The answer holds one mobile URL and one short URL; the buy test expects the
                // mobile one.
                return "{\"goods_promotion_url_generate_response\":{\"goods_promotion_url_list\":[{\"mobile_url\":\"https://mobile.yangkeduo.com/h12\",\"short_url\":\"https://p.pinduoduo.com/h12\"}]}}";
            }
            return "error";
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDDItemDetailActivity.class).putExtra("data", item(sign).toJSONString());
        PDDItemDetailActivity page = Robolectric.buildActivity(PDDItemDetailActivity.class, intent).setup().get();
        // Either outcome ends the wait: a filled title when the detail call succeeds, or finishing
        // when it fails.
        Backend.await(() -> page.isFinishing() || ((TextView) page.findViewById(R.id.title)).length() > 0);
        return page;
    }

    @Test
    public void showsTheItemKeepsFavouriteHistoryAndShares() throws Exception {
        LCUser user = App.login("13900001221");
        user.put("pdd_auth", 1);
        // The user's pdd_auth is saved, and the test waits for the save, before the page is built.
        Backend.result(user.saveInBackground());
        PDDItemDetailActivity page = open("pdd-3001");
        assertEquals("拼多多测试杯", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // The expected 38.00 is 50 minus the coupon of 10 minus the fanli of 2, shown with two
        // decimals after "¥ ".
        assertEquals("¥ 38.00", ((TextView) page.findViewById(R.id.price)).getText().toString());
        // Opening the page alone writes the history record; the favourite record appears only
        // after the fav button is tapped.
        assertTrue(new HistoryDao(page).isHasPDDHistory(item("pdd-3001")));
        page.findViewById(R.id.fav_btn).performClick();
        assertTrue(new FavouriteDao(page).isHasPDDHistory(item("pdd-3001")));

        page.findViewById(R.id.share_btn).performClick();
        Activity share = App.next(page);
        String text = ((TextView) share.findViewById(R.id.share_txt)).getText().toString();
        // The message argument prints the whole share text if either part is missing.
        assertTrue(text, text.contains("【原价】50元") && text.contains("【券后价】40元"));

        // The is_lingqu flag in the mission_data store is set before the buy tap, so the tap goes
        // on to the link request this test waits for.
        MMKV.mmkvWithID("mission_data").putBoolean("is_lingqu", true);
        page.findViewById(R.id.buy_immediately_bt).performClick();
        Backend.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        // The started browser page gets mobile_url, not short_url, in its websiteUrl extra.
        assertEquals("https://mobile.yangkeduo.com/h12", shadowOf(page).getNextStartedActivity().getStringExtra("websiteUrl"));
    }

    @Test
    public void theShareTextOfAnItemWithoutDescriptionNamesItAndTakesOffAFractionalCoupon() throws Exception {
        App.login("13900001223");
        // A coupon of 0.5 on a price of 50 gives 49.5, which keeps its fraction. With no
        // description, the share text opens with the title on a line of its own.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDDShareActivity.class).putExtra("item", item("pdd-3002").fluentPut("coupon_discount", 0.5).toJSONString());
        Activity share = Robolectric.buildActivity(PDDShareActivity.class, intent).setup().get();
        String text = ((TextView) share.findViewById(R.id.share_txt)).getText().toString();
        assertTrue(text, text.startsWith("拼多多测试杯\n") && text.contains("【券后价】49.5元"));
    }

    @Test
    public void aShareLinkThatDoesNotComeIsAskedForOncePerTap() throws Exception {
        App.login("13900001224");
        AtomicInteger asked = new AtomicInteger();
        // Counts every call and answers with a URL list whose only entry has no URL fields, so no
        // link ever arrives.
        Backend.server().function("pdd_api", p -> {
            asked.incrementAndGet();
            return "{\"goods_promotion_url_generate_response\":{\"goods_promotion_url_list\":[{}]}}";
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDDShareActivity.class).putExtra("item", item("pdd-3003").toJSONString());
        Activity share = Robolectric.buildActivity(PDDShareActivity.class, intent).setup().get();
        share.findViewById(R.id.copy_code_vp).performClick();
        Backend.await(() -> asked.get() > 0);
        // Thirty rounds of 10 ms on both the looper and the wall clock give any repeated request
        // time to be sent before the count is checked.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // One tap makes exactly one request; a link that never comes is not asked for again
        // without another tap.
        assertEquals(1, asked.get());
    }

    @Test
    public void anItemTheServerNoLongerHasClosesThePage() throws Exception {
        // gone-3 has no pdd- prefix, so the detail call fails and open returns a page that is
        // finishing.
        PDDItemDetailActivity page = open("gone-3");
        assertTrue(page.isFinishing());
        assertEquals("该商品的优惠已经结束", ShadowToast.getTextOfLatestToast());
    }
}
