/*
 * Feeds SearchResultActivity keywords that hold a shop link, a share token or share text, and
 * checks where each one lands. It may be a detail screen through jd_api, vip_api, douyin_api or
 * kuaishou_api. For an unreachable short link it is a toast with the loading dialog dismissed, and
 * for getTaobaoItemTitle2 text it is a search by title. open builds the screen the way
 * SearchActivity does. opened waits for the started activity and checks its class and the title in
 * its data extra. The handlers echo the ids they receive into titles, so each assertion shows
 * which id the screen parsed.
 */
package com.daltatro.xiami.view.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.dy.DyItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.ks.KsItemDetailActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import cn.leancloud.LCUser;

import standin.leancloud.LeanCloudServer;

/** A keyword that is a shop link or share text, as the search result screen decides what it is. */
@RunWith(RobolectricTestRunner.class)
public class PastedLinkTest {

    /** The result screen as SearchActivity opens it for {@code keyword}. */
    private static SearchResultActivity open(String keyword) {
        // Only the keyword extra is passed, so the result screen itself decides what kind of
        // keyword it is.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("keyword", keyword);
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    private static Intent opened(String keyword, Class<?> cls, String title) throws Exception {
        SearchResultActivity result = open(keyword);
        // The detail screen starts only after the server round trips, so the test waits for it
        // before taking it.
        Backend.await(() -> shadowOf(result).peekNextStartedActivity() != null);
        Intent intent = shadowOf(result).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The data extra is the item JSON, and its title carries the goods id that the handler
        // received.
        assertEquals(title, JSONObject.parseObject(intent.getStringExtra("data")).getString("title"));
        return intent;
    }

    /** No one logged in: the screen's search reward call would still be on its way when a test ends. */
    @Before
    public void loggedOut() throws Exception {
        Backend.start();
        LCUser.logOut();
    }

    @Test
    public void aLinkOrTokenOpensItsShopsItem() throws Exception {
        LeanCloudServer server = Backend.start();
        // GET_ITEM_ID gives item 100077 for any text, and the detail call puts goods_id into the
        // title.
        server.function("jd_api", p -> "GET_ITEM_ID".equals(p.getString("api_type"))
                ? "{\"code\":0,\"item_id\":\"100077\"}" : "{\"itemData\":{\"title\":\"京东" + p.getString("goods_id") + "\"}}");
        // successMap is keyed by the exact content sent, so the screen must find its entry under
        // its own text. The entry resolves to linkType 1, goodsId 6918 and rid r7.
        server.function("vip_api", p -> "GET_ITEM_ID".equals(p.getString("api_type"))
                ? new JSONObject().fluentPut("status_code", 200).fluentPut("data", new JSONObject().fluentPut("successMap", new JSONObject()
                        .fluentPut(p.getString("content"), new JSONObject().fluentPut("linkType", 1).fluentPut("goodsId", "6918").fluentPut("rid", "r7")))).toJSONString()
                : "{\"title\":\"唯品" + p.getString("goods_id") + "\"}");
        // douyin_api answers every call the same way, so the 3600123 in the expected title is the
        // link's id query parameter passed on as goods_id.
        server.function("douyin_api", p -> "{\"title\":\"抖店" + p.getString("goods_id") + "\"}");
        server.function("kuaishou_api", p -> "GET_ITEM_ID".equals(p.getString("api_type"))
                ? "{\"code\":200,\"data\":{\"product_id\":\"55501\"}}" : "{\"title\":\"快手" + p.getString("goods_id") + "\"}");

        // The link sits between other words, so the screen has to find it inside the text.
        opened("好物 https://item.jd.com/100077.html 快买", JdItemDetailActivity.class, "京东100077");
        // Besides the title, the rid from the lookup travels on as the rId extra.
        assertEquals("r7", opened("https://m.vip.com/product-1-6918.html", VipItemDetailActivity.class, "唯品6918").getStringExtra("rId"));
        opened("https://haohuo.jinritemai.com/views/product/item2?id=3600123", DyItemDetailActivity.class, "抖店3600123");
        // A token between double hashes goes through GET_ITEM_ID, which returns product 55501.
        opened("快手 ##AbCdEfGhIjKlMnO## 看看", KsItemDetailActivity.class, "快手55501");
    }

    @Test
    public void shortLinksWhoseHostCantBeReachedSayTheRequestFailed() throws Exception {
        Backend.start();
        int port;
        // Binding port 0 and closing the socket gives a local port that was free a moment ago, so
        // connections to it are expected to fail.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Two short-link keyword shapes, both pointing at that port, and each must end in the same
        // toast.
        open("淘 https://127.0.0.1:" + port + "/tb.cn/h.x");
        Backend.await(() -> ShadowToast.showedToast("网络请求失败"));
        // Clears the recorded toasts, so the second wait cannot pass on the first toast.
        ShadowToast.reset();
        open("抖 https://127.0.0.1:" + port + "/douyin.com/y");
        Backend.await(() -> ShadowToast.showedToast("网络请求失败"));
    }

    @Test
    public void aShortLinkWhoseHostCantBeReachedTakesTheLoadingOverlayAway() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The same two links in the other order. This time the test also checks that the latest
        // dialog is a ProgressDialog and is no longer showing once the request has failed.
        for (String keyword : new String[] {"抖 https://127.0.0.1:" + port + "/douyin.com/y", "淘 https://127.0.0.1:" + port + "/tb.cn/h.x"}) {
            ShadowToast.reset();
            open(keyword);
            Backend.await(() -> ShadowToast.showedToast("网络请求失败"));
            assertTrue(keyword, ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertFalse(keyword, ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void taobaoShareTextIsSearchedByTheTitleOrItemTheServerFinds() throws Exception {
        LeanCloudServer server = Backend.start();
        // Text containing 66012 resolves as a plain title. Any other text is reported as a tkl
        // whose title field holds the token.
        server.function("getTaobaoItemTitle2", p -> p.getString("content").contains("66012")
                ? "{\"type\":\"title\",\"title\":\"保温杯\"}" : "{\"type\":\"tkl\",\"title\":\"AbC12dEf34G\",\"content\":\"口令好物\"}");
        // getItemInfo answers only for that token, giving auction 66013. Its auctionTitle2 is the
        // longer name the screen is expected to search by.
        server.function("getItemInfo", p -> "AbC12dEf34G".equals(p.getString("itemid"))
                ? "{\"code\":0,\"data\":{\"auctionId\":\"66013\",\"auctionTitle\":\"杯\",\"auctionTitle2\":\"真空保温杯\",\"shoptype\":\"C\",\"zkPrice\":\"20\"}}" : "{\"code\":2}");

        TextView title = open("【淘宝】好物 https://item.taobao.com/item.htm?id=66012 复制打开").findViewById(R.id.app_name);
        // The title bar shows the searched words in quotes before a fixed suffix.
        Backend.await(() -> title.getText().toString().equals("\"保温杯\"搜索结果"));

        TextView title2 = open("￥AbC12dEf34G￥ 真空保温杯 复制这段描述后打开手机淘宝即可查看").findViewById(R.id.app_name);
        Backend.await(() -> title2.getText().toString().equals("\"真空保温杯\"搜索结果"));
        // The looked-up item is also kept on the Tools singleton, with its auctionId under itemid.
        assertEquals("66013", Tools.getInstance().mSearchHdkItem.getString("itemid"));
    }
}
