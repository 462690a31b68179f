/*
 * Tests the Jd item page, which starts either from the JSON a list passes in the data extra or
 * from a bare goodsid, and in both cases asks jd_api for ITEM_DETAIL. The stub in open answers
 * details only for ids starting with jd- and returns a fixed link for every other api_type. A
 * filled title serves as the sign that details have arrived. Favourites, history, compare and the
 * shared Tools list are then checked from that loaded state.
 */
package com.daltatro.xiami.view.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.FavouriteDao;
import com.daltatro.xiami.dao.HistoryDao;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The JD item page as a list opens it: the item, favourite (and back from the favourites list), history, share and buying. */
@RunWith(RobolectricTestRunner.class)
public class JdItemDetailTest {

    /**
     * This good has price 100, coupon 20 and rebate 5, so the shown price is 75.00, and 25000 sold
     * shows as 2.5万.
     */
    static JSONObject item(String id) {
        return JSONObject.parseObject("{\"title\":\"京东测试锅\",\"price\":100,\"coupon_discount\":20,\"fanli\":5,\"sell_num\":25000,"
                + "\"image\":\"http://127.0.0.1/j.jpg\",\"pics\":\"http://127.0.0.1/j.jpg,http://127.0.0.1/k.jpg\",\"coupon_url\":\"https://coupon.m.jd.com/x\","
                + "\"promotion_rate\":5,\"mall\":\"jd\"}").fluentPut("item_id", id);
    }

    static JdItemDetailActivity open(String id) throws Exception {
        Backend.start().function("jd_api", p -> {
            if ("ITEM_DETAIL".equals(p.getString("api_type"))) {
                // Other ids get the plain answer error, which is expected to close the page with a
                // toast.
                return p.getString("goods_id").startsWith("jd-") ? item(p.getString("goods_id")).toJSONString() : "error";
            }
            return "{\"code\":0,\"url\":\"https://u.jd.com/h12\"}";
        });
        // The full item JSON is passed as the list would pass it, yet the page still fetches
        // ITEM_DETAIL, as the closing case below shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JdItemDetailActivity.class).putExtra("data", item(id).toJSONString());
        JdItemDetailActivity page = Robolectric.buildActivity(JdItemDetailActivity.class, intent).setup().get();
        // A filled title marks loaded details, and finishing covers the unknown-item case, so the
        // wait cannot hang on either.
        Backend.await(() -> page.isFinishing() || ((TextView) page.findViewById(R.id.title)).length() > 0);
        return page;
    }

    @Test
    public void showsTheItemKeepsFavouriteHistoryAndShares() throws Exception {
        App.login("13900001211");
        JdItemDetailActivity page = open("jd-2001");
        assertEquals("京东测试锅", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("¥ 75.00", ((TextView) page.findViewById(R.id.price)).getText().toString());
        assertEquals("月销 2.5万", ((TextView) page.findViewById(R.id.item_info)).getText().toString());
        // Opening the page alone records the item in history.
        assertTrue(new HistoryDao(page).isHasJDHistory(item("jd-2001")));
        page.findViewById(R.id.fav_btn).performClick();
        assertTrue(new FavouriteDao(page).isHasJDHistory(item("jd-2001")));
        // The second fav tap opens the favourites list, and tapping its first entry starts a page
        // whose data extra carries jd-2001.
        page.findViewById(R.id.fav_btn).performClick();
        Activity favourites = App.next(page);
        RecyclerView list = favourites.findViewById(R.id.can_content_view);
        Backend.await(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        assertEquals("jd-2001", JSONObject.parseObject(shadowOf(favourites).getNextStartedActivity().getStringExtra("data")).getString("item_id"));

        page.findViewById(R.id.share_btn).performClick();
        Activity share = App.next(page);
        String text = ((TextView) share.findViewById(R.id.share_txt)).getText().toString();
        // 券后价 80 is the price 100 less the 20 coupon.
        assertTrue(text, text.contains("京东测试锅") && text.contains("【原价】100元") && text.contains("【券后价】80元"));

        // is_lingqu is set beforehand, and the buy tap then ends in a toast asking to install one
        // of two apps, neither of which the test environment has.
        MMKV.mmkvWithID("mission_data").putBoolean("is_lingqu", true);
        page.findViewById(R.id.buy_immediately_bt).performClick();
        Backend.await(() -> "请先安装京东或微信".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void compareTappedBeforeTheDetailArrivesWaitsForIt() throws Exception {
        // The latch holds the detail answer back until the tap has happened, which fixes the order
        // as tap first, then detail.
        CountDownLatch tapped = new CountDownLatch(1);
        Backend.start().function("jd_api", p -> {
            try {
                tapped.await(5, TimeUnit.SECONDS); // the detail comes back only after the tap
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return item(p.getString("goods_id")).toJSONString();
        });
        // Only goodsid is passed, so the page has nothing to show until jd_api answers.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JdItemDetailActivity.class).putExtra("goodsid", "jd-2002");
        JdItemDetailActivity page = Robolectric.buildActivity(JdItemDetailActivity.class, intent).setup().get();
        Tools.getInstance().mCompareItems.clear();
        page.findViewById(R.id.addCompare).performClick();
        tapped.countDown();
        Backend.await(() -> ((TextView) page.findViewById(R.id.title)).length() > 0);
        // A tap made before the detail arrived added nothing, and the same tap afterwards adds the
        // item.
        assertEquals(0, Tools.getInstance().mCompareItems.size());
        page.findViewById(R.id.addCompare).performClick();
        assertEquals(1, Tools.getInstance().mCompareItems.size());
    }

    @Test
    public void anItemTheServerNoLongerHasClosesThePage() throws Exception {
        JdItemDetailActivity page = open("gone-2");
        assertTrue(page.isFinishing());
        // The gone-2 id gets error from ITEM_DETAIL, so the page closes with this toast even
        // though the data extra held a full item.
        assertEquals("该商品的优惠已经结束", ShadowToast.getTextOfLatestToast());
    }
}
