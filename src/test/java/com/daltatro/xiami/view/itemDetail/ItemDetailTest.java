/*
 * Exercises the item page reached from a list, against a getTaobaoItemData stub that the setup
 * method installs before each test. open starts the page with an item_id and waits until the item
 * JSON has loaded or the page is closing. Every test therefore begins from one of those two
 * states. Later steps stub further functions and seed records (shop goods, coupons) through
 * Backend.server() before the tap that needs them. They then follow the started activity with
 * App.next or the shadow's next intent. The compare list lives in the shared Tools singleton and
 * is cleared before use.
 */
package com.daltatro.xiami.view.itemDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.FavouriteDao;
import com.daltatro.xiami.dao.HistoryDao;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.fulishe.XmCouponBuyActivity;
import com.daltatro.xiami.view.me.FavouriteActivity;
import com.daltatro.xiami.view.me.HistoryActivity;
import com.daltatro.xiami.view.me.ShareActivity;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.leancloud.LCUser;

/** The Taobao item page as reached from a list, with its share, shop, compare and coupon pages and buying. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {

    @Before
    public void items() throws Exception {
        Backend.start().function("getTaobaoItemData", p -> {
            // Only ids starting with tb- are known; any other id gets code 2 with a message, which
            // the page is expected to toast before closing.
            if (!p.getString("item_id").startsWith("tb-")) {
                return "{\"code\":2,\"msg\":\"商品已下架\"}";
            }
            // Every loaded item has price 100, discount price 80, coupon 20 and rebate 5, and the
            // assertions below read their displayed forms.
            JSONObject d = new JSONObject();
            d.put("item_id", p.getString("item_id"));
            d.put("taobao_title", "测试鞋,新款");
            d.put("image", "http://127.0.0.1/1.jpg");
            d.put("taobao_pics", "http://127.0.0.1/1.jpg,http://127.0.0.1/2.jpg");
            d.put("sell_num", 12345);
            d.put("price", 100);
            d.put("discount_price", 80);
            d.put("quan_price", 20);
            d.put("fanli", 5);
            d.put("shop_id", "shop-h12");
            d.put("shop_name", "测试店");
            d.put("item_url", "https://item.taobao.com/x");
            d.put("taobao_cid", "7");
            d.put("activity_id", "act-h12-0001");
            // The item is placed under itemData beside code 0.
            return JSONObject.toJSONString(JSONObject.parseObject("{\"code\":0}").fluentPut("itemData", d));
        });
    }

    static ItemDetailActivity open(String itemId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("item_id", itemId);
        ItemDetailActivity page = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        // Either condition ends the wait, so an unknown item returns a closing page instead of
        // timing out.
        Backend.await(() -> page.itemJson != null || page.isFinishing());
        return page;
    }

    @Test
    public void showsTheItemAndKeepsItInHistoryAndFavourites() throws Exception {
        ItemDetailActivity page = open("tb-1001");
        // Only the part of taobao_title before the comma is expected as the title.
        assertEquals("测试鞋", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // 75.00 is 100 less the 20 coupon and the 5 rebate.
        assertEquals("¥ 75.00", ((TextView) page.findViewById(R.id.price)).getText().toString());
        assertEquals("¥ 20", ((TextView) page.findViewById(R.id.quan_price)).getText().toString());
        // 12345 sold is expected as 1.2万, counted in ten-thousands to one decimal.
        assertEquals("已售 1.2万", ((TextView) page.findViewById(R.id.item_info)).getText().toString());
        // 25.0% is the 25 saved out of the 100 price.
        assertEquals("比直接买省25.0%", ((TextView) page.findViewById(R.id.commission_desc)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.buy_immediately_bt)).getText().toString().contains("约返5"));

        // The first tap stores the item as a favourite; once it is stored, a second tap opens the
        // favourites list instead.
        page.findViewById(R.id.fav_btn).performClick();
        assertTrue(new FavouriteDao(page).isHasHistory(page.itemJson));
        page.findViewById(R.id.fav_btn).performClick();
        assertEquals(FavouriteActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Opening the page also wrote it to history, and tapping that history entry should reopen
        // the item with its activity_id passed as quan_id.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.can_content_view);
        Backend.await(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent again = shadowOf(history).getNextStartedActivity();
        assertEquals("tb-1001", again.getStringExtra("item_id"));
        assertEquals("act-h12-0001", again.getStringExtra("quan_id"));
    }

    @Test
    public void aLargerCouponWithoutItsIdKeepsTheServersCoupon() throws Exception {
        // The list hands over a larger coupon of 30 without an activity id; the page is expected
        // to keep the server's activity and its coupon of 20.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("item_id", "tb-1007")
                .putExtra("quan_price", 30).putExtra("discount_price", 70.0).putExtra("price", 100.0);
        ItemDetailActivity page = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        Backend.await(() -> page.itemJson != null || page.isFinishing());
        assertEquals("act-h12-0001", page.itemJson.getString("activity_id"));
        assertEquals("¥ 20", ((TextView) page.findViewById(R.id.quan_price)).getText().toString());
    }

    @Test
    public void anItemTheServerNoLongerHasClosesThePage() throws Exception {
        ItemDetailActivity page = open("gone-1");
        assertTrue(page.isFinishing());
        assertEquals("商品已下架", ShadowToast.getTextOfLatestToast());
        // An item that closed the page must not be left in history.
        assertTrue(new HistoryDao(page).getRecordsList(0).stream().noneMatch(s -> s.contains("gone-1")));
    }

    @Test
    public void buyingWithoutTheShopAppFallsBack() throws Exception {
        // A logged-in user with relation_id_and_pid saved on the server is set up before buying.
        LCUser user = App.login("13900001201");
        user.put("relation_id_and_pid", "rel_h12_1");
        Backend.result(user.saveInBackground());
        // set_user_info answers ok only for the is_lingqu type, and the buy tap is expected to
        // have set is_lingqu in the mission_data store before the confirm dialog appears.
        Backend.server().function("set_user_info", p -> "is_lingqu".equals(p.getString("type")) ? "ok" : "error");
        // After confirming, the page tries to open the returned coupon link in the store app named
        // by the toast; the test environment has no such app, so the install toast is expected.
        Backend.server().function("gaoyong_json_v2", p -> JSONObject.parseObject("{\"quan_url\":\"https://uland.taobao.com/x\",\"user_type\":\"1\"}").fluentPut("item_id", p.getString("item_id")));
        ItemDetailActivity page = open("tb-1002");
        page.findViewById(R.id.buy_immediately_bt).performClick();
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn) != null);
        assertTrue(MMKV.mmkvWithID("mission_data").decodeBool("is_lingqu", false));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn).performClick();
        Backend.await(() -> "请先安装淘宝".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharePagesAndTheShopCompareAndCouponPages() throws Exception {
        LCUser user = App.login("13900001202");
        user.put("relation_id_and_pid", "rel_h12_2");
        user.put("is_tb_auth", 2);
        Backend.result(user.saveInBackground());
        ItemDetailActivity page = open("tb-1003");

        // The coupon link ends with the act_id sent, and get_taokouling answers with the code only
        // for a link ending in this item's activity_id, so the copied code proves that id was
        // passed along.
        Backend.server().function("gaoyong_json_v2", p -> new JSONObject().fluentPut("quan_url", "https://uland.taobao.com/" + p.getString("act_id")).fluentPut("user_type", "1").fluentPut("tpwd", "￥h12tpwd￥"));
        Backend.server().function("get_taokouling", p -> p.getString("quan_url").endsWith("act-h12-0001") ? "￥h12code￥" : "no");
        page.findViewById(R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // The wait ends once anything is on the clipboard, because the code comes back from a
        // cloud call.
        Backend.await(clipboard::hasPrimaryClip);
        assertEquals("￥h12code￥", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        page.findViewById(R.id.share_btn).performClick();
        Activity share = App.next(page);
        assertTrue(share instanceof ShareActivity);
        String text = ((TextView) share.findViewById(R.id.share_txt)).getText().toString();
        // The share text keeps the full title, including the part after the comma, together with
        // the prices 100 and 80.
        assertTrue(text, text.contains("测试鞋,新款") && text.contains("【原价】100元") && text.contains("【券后价】80元"));
        // The expected earning shown is the rebate of 5.
        assertEquals("预计赚 ¥ 5.00", ((TextView) share.findViewById(R.id.share_title)).getText().toString());
        // Two pictures are expected, one per comma-separated URL in taobao_pics.
        assertEquals(2, ((RecyclerView) share.findViewById(R.id.share_pics)).getAdapter().getItemCount());
        share.findViewById(R.id.copy_content_vp).performClick();
        // The copied share text is expected to begin with 0测试鞋 and end with the tpwd from
        // gaoyong_json_v2.
        Backend.await(() -> clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("0测试鞋"));
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("￥h12tpwd￥"));

        for (String id : new String[]{"tb-1004", "tb-1005", "tb-1006"}) {
            // Three goods with the item's shop_id are seeded in the item class for the shop page.
            Backend.server().put("item", JSONObject.parseObject("{\"shop_id\":\"shop-h12\",\"title\":\"同店测试袜\",\"price\":9,\"discount_price\":9}").fluentPut("item_id", id));
        }
        page.findViewById(R.id.get_all_shop_item).performClick();
        Activity shop = App.next(page);
        RecyclerView shopList = shop.findViewById(R.id.can_content_view);
        Backend.await(() -> shopList.getAdapter().getItemCount() == 3);
        // Scrolling and idling lay out position 2 so that findViewHolderForAdapterPosition does
        // not return null.
        shopList.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        View alone = shopList.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("同店测试袜", ((TextView) alone.findViewById(R.id.left_cell).findViewById(R.id.title)).getText().toString());
        // The good at position 2 sits alone, so its right cell is expected invisible.
        assertEquals(View.INVISIBLE, alone.findViewById(R.id.right_cell).getVisibility());

        Tools.getInstance().mCompareItems.clear();
        page.findViewById(R.id.addCompare).performClick();
        page.findViewById(R.id.addCompare).performClick();
        // Two taps on add-to-compare leave one entry, so the same item is not added twice.
        assertEquals(1, Tools.getInstance().mCompareItems.size());
        page.findViewById(R.id.openCompare).performClick();
        Activity compare = App.next(page);
        assertEquals(1, ((RecyclerView) compare.findViewById(R.id.can_content_view)).getAdapter().getItemCount());

        for (int usePrice : new int[]{50, 200}) {
            // Two coupons for this user with thresholds 50 and 200 are seeded; only the 50 one is
            // expected to be offered, because the item's prices of 100 and 80 stay below 200.
            Backend.server().put("xiami_coupon", JSONObject.parseObject("{\"state\":0,\"prize\":3,\"quan_end_time\":{\"__type\":\"Date\",\"iso\":\"2030-01-01T00:00:00.000Z\"}}")
                    .fluentPut("user_id", user.getObjectId()).fluentPut("use_price", usePrice));
        }
        page.findViewById(R.id.xm_coupon_vp).performClick();
        Activity coupon = App.next(page);
        assertTrue(coupon instanceof XmCouponBuyActivity);
        RecyclerView coupons = coupon.findViewById(R.id.can_content_view);
        Backend.await(() -> coupons.getAdapter().getItemCount() > 0);
        assertEquals(1, coupons.getAdapter().getItemCount());
        // The coupon reads as an order of at least 50 earning the prize of 3.0.
        assertEquals("下单金额满50元奖3.0元", ((TextView) coupons.getChildAt(0).findViewById(R.id.quan_price)).getText().toString());
        // Opening the coupon page leaves the item page's coupon background shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.couponView_bg).getVisibility());
    }
}
