package com.daltatro.xiami.view.jiukuai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.jfb.AwardRecordActivity;
import com.daltatro.xiami.view.login.BindCashAccount;
import com.daltatro.xiami.view.me.FanliDescActivity;
import com.daltatro.xiami.view.me.CartFragment;
import com.daltatro.xiami.view.me.GwcFragment;
import com.daltatro.xiami.view.me.JumpTaobao;
import com.daltatro.xiami.view.me.MissionTest;
import com.daltatro.xiami.view.me.NineActivity;
import com.daltatro.xiami.view.me.NineFragment;
import com.daltatro.xiami.view.search.SearchResultActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cn.leancloud.LCUser;

/** The web screens, started as their callers start them, on pages served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Address of the shared server; null until the first serve call, then reused so one server
     * answers every test.
     */
    static String page;

    /** Serves a small page on 127.0.0.1 and returns its address. */
    public static String serve() throws Exception {
        if (page == null) {
            byte[] body = "<html><title>h18b</title><body>ok</body></html>".getBytes(StandardCharsets.UTF_8);
            // Port 0 lets the system choose a free port, which is read back when the address is
            // built.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                // The handler answers every path under "/" with the same page, so suffixes such as
                // "taobao" or "v.mp4" all load it; the declared length matches the body's bytes.
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
                x.close();
            });
            server.start();
            page = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return page;
    }

    /** The platform WebView inside the screen's X5 WebView. */
    public static android.webkit.WebView web(View v) {
        // Depth-first search: the view itself if it is a platform WebView, otherwise the first
        // match among its children in order, or null; the loop condition also stops at views that
        // are not groups.
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    public static android.webkit.WebView web(Activity a) {
        return web(a.getWindow().getDecorView());
    }

    public static String loaded(Activity a) {
        // The shadow records the last URL passed to loadUrl; a screen with no WebView makes this
        // throw, which is why orphanFragmentsLoadTheirPages checks for null first.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /** Follows a link on the screen's page as the WebView would ask its client. */
    public static boolean click(Activity a, String url) {
        // The client's shouldOverrideUrlLoading is called directly; true means the screen handled
        // the link itself, false means the WebView would load it.
        WebViewClient c = shadowOf(web(a)).getWebViewClient();
        return c.shouldOverrideUrlLoading(web(a), url);
    }

    public static <T extends Activity> T start(Class<T> c, Intent i) {
        // Filling in the component lets callers pass an intent that only carries extras.
        return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    public static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Consumes the next started intent and returns its class name, or its data URI when it
        // names no component, as with a scheme link, or null when nothing was started.
        return i == null ? null : i.getComponent() == null ? i.getDataString() : i.getComponent().getClassName();
    }

    @Test
    public void eachScreenLoadsThePageItsCallerGivesAndOpensWhatItsLinksLeadTo() throws Exception {
        Backend.start();
        // The stub copies goods_id into skuId, so the detail screen gets the id taken from the
        // clicked link.
        Backend.server().function("jd_api", p -> "{\"itemData\":{\"title\":\"h18b jd\",\"skuId\":\"" + p.getString("goods_id") + "\"}}");
        Backend.server().function("get_item_info", p -> "{\"code\":0,\"data\":{\"auctionId\":\"1018300\"}}");
        String url = serve();
        // Each row holds the screen, the extra key that carries its address, a link to click or
        // null, and the activity that link must start.
        Object[][] screens = {
                {DtkWebView.class, "url", "https://uland.taobao.com/coupon/edetail?e=h18b", ItemDetailActivity.class},
                {JdWebView.class, "websiteUrl", "https://item.m.jd.com/product/100018301.html", JdItemDetailActivity.class},
                {PddWebView.class, "websiteUrl", url + "goods.html?goods_id=18302", SearchResultActivity.class},
                {StoreWebView.class, "websiteUrl", "https://detail.m.taobao.com/i.htm?id=1018303", ItemDetailActivity.class},
                {FreePrizeWebView.class, "websiteUrl", null, null}, {FanliWebView.class, "websiteUrl", null, null},
                {VideoWebView.class, "videoUrl", null, null}, {TbWebView.class, "websiteUrl", null, null}, {DyKsWeb.class, "websiteUrl", null, null}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity a = start((Class<? extends Activity>) s[0], new Intent().putExtra((String) s[1], url + "taobao").putExtra("title", "h18b title"));
            assertEquals(s[0].toString(), url + "taobao", loaded(a));
            if (s[2] != null) {
                assertTrue(s[2].toString(), click(a, (String) s[2]));
                // Link handling may wait on a backend call, so the test waits until a start is
                // queued, peeking so started() can still consume it.
                Backend.await(() -> shadowOf(a).peekNextStartedActivity() != null);
                assertEquals(((Class<?>) s[3]).getName(), started(a));
            }
        }
    }

    @Test
    public void fanliVideoDyKsAndArticlePagesDoTheirOwnParts() throws Exception {
        Backend.start();
        FanliWebView fanli = start(FanliWebView.class, new Intent().putExtra("websiteUrl", serve() + "f").putExtra("title", "h18b").putExtra("rate", "5%").putExtra("desc", "d"));
        fanli.findViewById(R.id.search_btn).performClick();
        // The search button opens the description screen and passes the rate extra through.
        Intent desc = shadowOf(fanli).getNextStartedActivity();
        assertEquals(FanliDescActivity.class.getName(), desc.getComponent().getClassName());
        assertEquals("5%", desc.getStringExtra("rate"));

        VideoWebView video = start(VideoWebView.class, new Intent().putExtra("videoUrl", serve() + "v.mp4").putExtra("title", "h18b video"));
        assertEquals("h18b video", ((TextView) video.findViewById(R.id.title)).getText().toString());

        DyKsWeb dyks = start(DyKsWeb.class, new Intent().putExtra("websiteUrl", serve() + "d"));
        dyks.findViewById(R.id.nine).performClick();
        // Tapping nine replaces the page with a fixed address instead of the one the intent gave.
        assertEquals("https://app.portal.example/ks_shop.html", loaded(dyks));

        // The stub builds the article name from articleid and returns one item, so the title
        // proves which id the screen asked for.
        Backend.server().function("getArticleContentById", p -> "{\"name\":\"h18b article " + p.getString("articleid") + "\",\"article\":\"text\",\"items\":[{\"itemid\":\"1018304\",\"itempic\":\"p.png\",\"itemendprice\":\"9.9\"}]}");
        ArticleWebView article = start(ArticleWebView.class, new Intent().putExtra("article_id", "a1"));
        TextView title = article.findViewById(R.id.title);
        Backend.await(() -> title.getText().toString().equals("h18b article a1"));
        assertTrue(shadowOf(web(article)).getLastLoadDataWithBaseURL().data.contains("href=\"item://1018304\""));
        assertTrue(click(article, "item://1018304"));
        assertEquals("1018304", shadowOf(article).getNextStartedActivity().getStringExtra("item_id"));
    }

    @Test
    public void ninePageAndTaobaoJumpStart() throws Exception {
        Backend.start();
        assertEquals("https://shop.example/index.php?r=nine/wap", loaded(start(NineActivity.class, new Intent())));

        // put stores a short_url row and returns it with its objectId, which is then passed as
        // itemId.
        JSONObject link = Backend.server().put("short_url", new JSONObject().fluentPut("quan_url", serve() + "quan"));
        start(JumpTaobao.class, new Intent().putExtra("itemId", link.getString("objectId")));
        Backend.await(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
        // An itemId with no stored row must end with the expired-offer toast.
        start(JumpTaobao.class, new Intent().putExtra("itemId", "h18bnone"));
        Backend.await(() -> "需要跳转的商品优惠时间已经到了".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNineItemWithoutMonthlySalesShowsTheErrorInsteadOfCrashing() throws Exception {
        // The stubbed detail has prices and a picture but no monthly sales field; the screen must
        // show the network error toast and start nothing.
        Backend.start().function("dtk_getGoodsDetail", p -> "{\"code\":0,\"data\":{\"goodsId\":\"" + p.getString("item_id") + "\",\"title\":\"h18b nine\",\"mainPic\":\"p.png\",\"originalPrice\":20,\"actualPrice\":10,\"couponPrice\":10}}");
        NineActivity nine = start(NineActivity.class, new Intent());
        // A goods link on the nine page is handled by the screen rather than loaded.
        assertTrue(click(nine, "https://shop.example/index.php?r=p/d&id=18305"));
        Backend.await(() -> "网络错误，请重试 或 联系客服".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started(nine));
    }

    @Test
    public void selItemWebRewardsTheGuideRoutesItsSchemesAndPaysUnpaid() throws Exception {
        LCUser me = App.login("13900018201");
        // Clearing the flag makes the guide page report its reward again.
        MMKV.mmkvWithID("mission_data").putBoolean("check_guide", false);
        AtomicReference<JSONObject> guide = new AtomicReference<>();
        Backend.server().function("set_user_info", p -> {
            guide.set(p);
            return "ok";
        });
        String url = serve() + "newbie_guide.html";
        SelItemWeb a = start(SelItemWeb.class, new Intent().putExtra("websiteUrl", url).putExtra("checkGuide", true));
        assertEquals(url, loaded(a));
        // The flag turns true once the reward is sent, and set_user_info must have received the
        // type check_guide.
        Backend.await(() -> MMKV.mmkvWithID("mission_data").decodeBool("check_guide", false));
        assertEquals("check_guide", guide.get().getString("type"));

        // A plain http link to the same page returns false, so the WebView loads it itself.
        assertFalse(click(a, url + "?next"));
        // A non-http scheme is handed to the system as an implicit intent, so started() returns
        // its data string.
        assertTrue(click(a, "weixin://dl/business"));
        assertEquals("weixin://dl/business", started(a));
        // The toweb parameter's value is loaded in the same WebView instead of the clicked
        // address.
        assertTrue(click(a, "https://x.example/?toweb=" + url + "w"));
        assertEquals(url + "w", loaded(a));

        // A link with fulu_pay_back opens BindCashAccount.
        assertTrue(click(a, "https://x.example/?fulu_pay_back=h18b"));
        assertEquals(BindCashAccount.class.getName(), started(a));

        JSONObject item = Backend.server().put("item", new JSONObject().fluentPut("item_id", "h18b-item"));
        // to_item_detail carries a stored row's objectId; the screen looks the row up and opens
        // the detail with its item_id.
        assertTrue(click(a, "https://x.example/?to_item_detail=" + item.getString("objectId")));
        Backend.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("h18b-item", detail.getStringExtra("item_id"));

        AtomicReference<JSONObject> asked = new AtomicReference<>();
        Backend.server().function("get_pay_sign", p -> {
            asked.set(p);
            // The stub returns a pay string with an empty signature; the payment never completes,
            // so fulu_buy must never be called.
            return "app_id=0&biz_content={}&sign_type=RSA2&sign=";
        });
        AtomicReference<JSONObject> bought = new AtomicReference<>();
        Backend.server().function("fulu_buy", p -> {
            bought.set(p);
            return "ok";
        });
        // toalipay carries JSON with an item id, an index and an account.
        assertTrue(click(a, "https://x.example/?toalipay={\"item_id\":\"7\",\"item_index\":\"1\",\"account\":\"13800018201\"}"));
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("8", asked.get().getString("type"));
        // The phone argument starts with item id, index, user id and account joined by commas;
        // anything after them is not checked.
        assertTrue(asked.get().getString("phone").startsWith("7,1," + me.getObjectId() + ",13800018201,"));
        assertNull(bought.get());
    }

    @Test
    public void freePrizePageClaimsOpensRecordsAndItsOwnPages() throws Exception {
        LCUser me = App.login("13900018207");
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        Backend.server().function("fulu_buy_free", p -> {
            asked.set(p);
            return "ok";
        });
        FreePrizeWebView a = start(FreePrizeWebView.class, new Intent().putExtra("websiteUrl", serve() + "duobao5"));
        // The x:fulupay: prefix is followed by JSON; the claim must reach fulu_buy_free with its
        // record_id and end with the success toast.
        assertTrue(click(a, "x:fulupay:{\"item_id\":\"3\",\"item_index\":\"2\",\"account\":\"13800018207\",\"record_id\":\"r7\"}"));
        Backend.await(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("r7", asked.get().getString("record_id"));
        assertTrue(asked.get().getString("phone").startsWith("3,2," + me.getObjectId() + ",13800018207,"));
        assertTrue(click(a, "x:award_record:"));
        assertEquals(AwardRecordActivity.class.getName(), started(a));
        // The rule page opens in a new FreePrizeWebView instead of loading in place.
        assertTrue(click(a, "https://shopbonus.example/db_rule"));
        assertEquals(FreePrizeWebView.class.getName(), started(a));
    }

    @Test
    public void taobaoAuthPageSavesTheAccountAndCloses() throws Exception {
        App.login("13900018208");
        // The stored account id in the "SP" store is what the screen must send on to save_tb_info.
        MMKV.mmkvWithID("SP").putString("tb_user_id", "h18b-tb");
        AtomicReference<JSONObject> saved = new AtomicReference<>();
        Backend.server().function("save_tb_info", p -> {
            saved.set(p);
            return "ok";
        });
        TbWebView a = start(TbWebView.class, new Intent().putExtra("websiteUrl", serve() + "auth"));
        assertTrue(click(a, "https://x.example/?toRelationId=1"));
        // The screen finishes after saving, so the wait ends on isFinishing.
        Backend.await(a::isFinishing);
        assertEquals("h18b-tb", saved.get().getString("tb_user_id"));
    }

    @Test
    public void vipPurchaseEndsUnpaid() throws Exception {
        LCUser me = App.login("13900018202");
        Backend.server().function("get_pay_sign", p -> "app_id=0&biz_content={}&sign_type=RSA2&sign=");
        AtomicReference<JSONObject> bought = new AtomicReference<>();
        Backend.server().function("vip_buy", p -> {
            bought.set(p);
            return "ok";
        });
        VipWebView a = start(VipWebView.class, new Intent().putExtra("websiteUrl", serve() + "app_vip2?user_id=" + me.getObjectId()));
        // A ten-digit number is rejected at once, with no backend call, so the toast is checked
        // without waiting.
        assertTrue(click(a, "huafei:1380001820"));
        assertEquals("手机号填写错误!", ShadowToast.getTextOfLatestToast());
        AtomicReference<JSONObject> checked = new AtomicReference<>();
        Backend.server().function("check_mobilephone", p -> {
            checked.set(p);
            return "{\"code\":0}";
        });
        assertTrue(click(a, "huafei:13800018202"));
        // A valid number goes through check_mobilephone, and only then is a dialog shown.
        Backend.await(() -> checked.get() != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("13800018202", checked.get().getString("phone"));
        // Clearing toasts lets the later wait see only the toast from the purchase below.
        ShadowToast.reset();
        assertTrue(click(a, "https://x.example/?vip_pay=xmzk_vip"));
        // The first option of the pay dialog is chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(bought.get());
        // An unpaid purchase must leave the current user's is_vip at 0.
        assertEquals(0, LCUser.getCurrentUser().getInt("is_vip"));
    }

    @Test
    public void anInvitedUserClaimsAViceCardWithASuperVipsInviteCode() throws Exception {
        // Two users are stored: one plain and one VIP with a card left, each with its own
        // invite_id.
        Backend.start().put("_User", new JSONObject().fluentPut("username", "h42plain").fluentPut("invite_id", 420001));
        JSONObject vip = Backend.server().put("_User", new JSONObject().fluentPut("username", "h42vip").fluentPut("invite_id", 420002)
                .fluentPut("is_vip", 1).fluentPut("vip_card_count", 1));
        // The current user is created with a parent_user_id, as an invited user would be.
        LCUser me = MissionTest.wxUser("13900042001", "parent_user_id", "h42parent0001");
        AtomicReference<JSONObject> claimed = new AtomicReference<>();
        Backend.server().function("get_super_vip_card", p -> {
            claimed.set(p);
            return 1;
        });
        VipWebView a = start(VipWebView.class, new Intent().putExtra("websiteUrl", serve() + "app_vip2?user_id=" + me.getObjectId()));
        // The plain user's code must be rejected with a toast; the VIP's code is then entered in a
        // new popup.
        for (String code : new String[] {"420001", "420002"}) {
            assertTrue(click(a, "https://x.example/code_or_invite"));
            AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) MissionTest.find(popup.getWindow().getDecorView(), "")).setText(code);
            popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (code.equals("420001")) {
                Backend.await(() -> "该邀请码所属的用户不是超级会员!".equals(ShadowToast.getTextOfLatestToast()));
                // The progress HUD left by the rejected attempt is cleared before the second code
                // is tried.
                App.hudGone();
            }
        }
        Backend.await(() -> claimed.get() != null);
        assertEquals(me.getObjectId(), claimed.get().getString("user_id"));
        // The claim must name the current user and the VIP whose code was entered.
        assertEquals(vip.getString("objectId"), claimed.get().getString("friend_id"));
    }

    @Test
    public void zhiboPageShowsThePictureItsBridgeIsGiven() throws Exception {
        LCUser me = App.login("13900018203");
        ZhiboWebView a = start(ZhiboWebView.class, new Intent());
        // The page address is built from the logged-in user's id.
        assertEquals("https://shop.example/jianlou2?type=2&user_id=" + me.getObjectId(), loaded(a));
        // The bridge registered under "partyMethod" is called directly, as the page's script would
        // call it.
        ZhiboWebView.PicViewBridge bridge = (ZhiboWebView.PicViewBridge) shadowOf(web(a)).getJavascriptInterface("partyMethod");
        bridge.goPicView(serve() + "p.png");
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void orphanFragmentsLoadTheirPages() throws Exception {
        LCUser me = App.login("13900018204");
        // Each row holds a fragment and the URL it must load; CartFragment has no WebView here, so
        // null is expected.
        Object[][] fragments = {{new DtkFragment(), "https://app.deals.example/rank2.html"}, {new DtkFragment2(), "https://app.shop.example/miaosha.html"},
                {new FreePrizeFragment(), "http://shop.example/duobao5?user_id=" + me.getObjectId()}, {new NineFragment(), "http://discount.example/index.php?r=nine/wap"},
                {new GwcFragment(), "https://main.m.taobao.com/cart/index.html"}, {new CartFragment(), null}};
        for (Object[] f : fragments) {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) f[0]).commitNow();
            // A host without a WebView yields null, which matches CartFragment's expected value.
            assertEquals(f[0].toString(), f[1], web(host) == null ? null : loaded(host));
        }
        // The last host built in the loop holds CartFragment.
        FragmentActivity host = (FragmentActivity) ((Fragment) fragments[5][0]).getActivity();
        host.findViewById(R.id.logintaobao).performClick();
        // Tapping logintaobao must start nothing.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void fragmentLinkLookupsEndTheLoadingAndOpenTheItemUnlessThePageIsGone() throws Exception {
        // The latch holds back the get_item_info answer: a zero-count latch lets it answer at
        // once, a one-count latch holds it until counted down, for up to 10 seconds.
        AtomicReference<CountDownLatch> answer = new AtomicReference<>();
        Backend.start().function("get_item_info", p -> {
            try {
                answer.get().await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return "{\"code\":0,\"data\":{\"auctionId\":\"1040001\",\"zkPrice\":9.9}}";
        });
        Object[][] fragments = {{new DtkFragment(), "https://s.click.taobao.com/h40"}, {new DtkFragment2(), "https://s.click.taobao.com/h40"},
                {new GwcFragment(), "https://h5.m.taobao.com/awp/core/detail.htm?id=1040001"}};
        for (Object[] f : fragments) {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) f[0]).commitNow();
            // The first click's lookup answers at once, so the detail screen must open.
            answer.set(new CountDownLatch(0));
            assertTrue(click(host, (String) f[1]));
            Backend.await(() -> shadowOf(host).peekNextStartedActivity() != null);
            // The loading HUD is cleared before the second click.
            App.hudGone();
            assertEquals(ItemDetailActivity.class.getName(), started(host));
            // The second lookup is held so the fragment can be removed while it is still pending.
            answer.set(new CountDownLatch(1));
            click(host, (String) f[1]);
            // Removing the fragment before the answer is released means the late answer must open
            // nothing.
            host.getSupportFragmentManager().beginTransaction().remove((Fragment) f[0]).commitNow();
            answer.get().countDown();
            // The loading dialog must still be hidden once the late answer arrives, even though
            // its page is gone.
            Backend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertNull(f[0].toString(), started(host));
        }
    }
}
