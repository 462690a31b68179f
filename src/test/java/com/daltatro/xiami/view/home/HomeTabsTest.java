/*
 * Robolectric tests for the first two bottom tabs of MainActivity. The recommend tab reads
 * dtk_getRankList pages, and the life tab shows channel tiles plus a source switch that reloads
 * the recommend list from JD or PDD. rank() and goods() build backend answers that
 * ChannelPagesTest and HomeMoreTest also use. holder() scrolls and idles until a position is laid
 * out, and fragment() finds a hosted fragment by class.
 */
package com.daltatro.xiami.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.article.ArticleActivity;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.pdd.PddActivity;
import com.daltatro.xiami.view.taobao.TaobaoActivity;
import com.daltatro.xiami.view.vip.VipActivity;
import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.view.search.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Tab 0 (HomeNewFragment2) and tab 1 (HomeFanliFragment) as a user meets them after the start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /** A dtk_getRankList answer with {@code n} goods whose ids start at {@code from}. */
    static String rank(int from, int n) {
        JSONArray a = new JSONArray();
        for (int i = from; i < from + n; i++) {
            // monthSales is 500 plus the index, so good 0 shows as 已售500件.
            a.add(new JSONObject().fluentPut("goodsId", "h10g" + i).fluentPut("title", "好物" + i).fluentPut("mainPic", "http://127.0.0.1:1/p.jpg")
                    .fluentPut("originalPrice", 30).fluentPut("actualPrice", 20).fluentPut("couponPrice", 10).fluentPut("monthSales", 500 + i)
                    .fluentPut("shopName", "店" + i).fluentPut("commissionRate", 20));
        }
        return new JSONObject().fluentPut("code", 0).fluentPut("data", a).toJSONString();
    }

    /** The row's holder once the list has laid it out (a frame at a time, at most a second). */
    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Each try scrolls to the position again, because a scroll posted before the list had data
        // does not reach it. The method returns null if the row never appears, which title()
        // relies on.
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < 60 && holder == null; i++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            holder = list.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
        }
        return holder;
    }

    @Test
    public void recommendTabListsRankGoodsAndOpensThem() throws Exception {
        // pageId "1" returns goods with ids from 0. Any other page returns goods from 100, so
        // second-page rows can be told apart.
        Backend.start().function("dtk_getRankList", p -> rank("1".equals(p.getString("pageId")) ? 0 : 100, 20));
        MainActivity main = App.main();
        RecyclerView list = main.findViewById(R.id.can_content_view);
        // 15 items are five header rows (types 1, 38, 35, 29 and 2) plus 20 goods in ten rows of
        // two.
        Backend.await(() -> list.getAdapter().getItemCount() == 15);
        int[] types = {1, 38, 35, 29, 2, 6};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], holder(list, i).getItemViewType());
        }
        View left = holder(list, 5).itemView.findViewById(R.id.left_cell);
        assertEquals("好物0", ((TextView) left.findViewById(R.id.title)).getText().toString());
        assertEquals("已售500件", ((TextView) left.findViewById(R.id.sale)).getText().toString());
        left.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("h10g0", detail.getStringExtra("item_id"));

        // Scrolling to row 14, the last one, starts the next page. 25 items means the second
        // page's ten rows were added.
        holder(list, 14);
        Backend.await(() -> {
            // the page ignores the end of the list while a load still runs: scroll there again
            list.scrollBy(0, -1);
            list.scrollBy(0, 1);
            return list.getAdapter().getItemCount() >= 25;
        });
        // Row 15 is the first row from the second page, so its left goods is 好物100.
        assertEquals("好物100", ((TextView) holder(list, 15).itemView.findViewById(R.id.title)).getText().toString());

        main.findViewById(R.id.search).performClick();
        assertTrue(App.next(main) instanceof SearchActivity);
    }

    @Test
    public void recommendTabKeepsItsHeadersWhenTheSourceFails() throws Exception {
        Backend.start().function("dtk_getRankList", p -> "error");
        MainActivity main = App.main();
        RecyclerView list = main.findViewById(R.id.can_content_view);
        ViewGroup refresh = main.findViewById(R.id.refresh);
        // The spinner is the refresh layout's second-to-last child. When it is gone the failed
        // load has finished.
        View spinner = refresh.getChildAt(refresh.getChildCount() - 2);
        Backend.await(() -> spinner.getVisibility() == View.GONE);
        // Only the five header rows remain, the last of them type 2.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(2, holder(list, 4).getItemViewType());
    }

    /** A jd_api_v2 / pdd_api / vip_api answer: {@code n} goods named {@code name}0… */
    static String goods(String name, int n) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) {
            // Both item_id and goods_sign are set, so one answer serves the JD, PDD and Vipshop
            // functions.
            a.add(new JSONObject().fluentPut("item_id", name + i).fluentPut("goods_sign", name + i).fluentPut("title", name + i).fluentPut("image", "http://127.0.0.1:1/p.jpg")
                    .fluentPut("price", 30).fluentPut("coupon_discount", 5).fluentPut("sell_num", 7).fluentPut("shopname", "店").fluentPut("mall_name", "店"));
        }
        return a.toJSONString();
    }

    @Test
    public void lifeTabOpensChannelsAndItsSwitchPicksTheRecommendSource() throws Exception {
        Backend.start().function("dtk_getRankList", p -> rank(0, 4));
        Backend.server().function("jd_api_v2", p -> goods("京东货", 4));
        Backend.server().function("pdd_api", p -> goods("拼货", 4));
        MainActivity main = App.main();
        ((View) ((ViewGroup) main.findViewById(R.id.tab)).getChildAt(1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView life = fragment(main, HomeFanliFragment.class).getView().findViewById(R.id.can_content_view);
        // Four items: row 0 holds the source tabs, row 1 the channel tiles, and rows 2 and 3 the
        // four rank goods in pairs.
        Backend.await(() -> life.getAdapter().getItemCount() == 4);
        assertEquals("好物2", ((TextView) holder(life, 3).itemView.findViewById(R.id.title)).getText().toString());
        View tiles = holder(life, 1).itemView;
        int[] ids = {R.id.tb_vp, R.id.jd_vp, R.id.pdd_vp, R.id.vip_vp, R.id.pp_vp};
        Class<?>[] pages = {TaobaoActivity.class, JdActivity.class, PddActivity.class, VipActivity.class, ArticleActivity.class};
        for (int i = 0; i < ids.length; i++) {
            tiles.findViewById(ids[i]).performClick();
            // Each tile must start its channel page, checked in the order of the two arrays.
            assertEquals(pages[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        TabLayout sources = holder(life, 0).itemView.findViewById(R.id.tab_FindFragment_title);
        RecyclerView recommend = fragment(main, HomeNewFragment2.class).getView().findViewById(R.id.can_content_view);
        // Source tab 1 reloads HomeNewFragment2's list from jd_api_v2, and tab 2 reloads it from
        // pdd_api. Row 5 is the first goods row.
        sources.getTabAt(1).select();
        Backend.await(() -> "京东货0".equals(title(recommend)));
        holder(recommend, 5).itemView.findViewById(R.id.left_cell).performClick();
        Intent jd = shadowOf(main).getNextStartedActivity();
        assertEquals(JdItemDetailActivity.class.getName(), jd.getComponent().getClassName());
        assertEquals("京东货0", JSONObject.parseObject(jd.getStringExtra("data")).getString("item_id"));
        sources.getTabAt(2).select();
        Backend.await(() -> "拼货0".equals(title(recommend)));
    }

    /**
     * Returns the first hosted fragment of that class, or null if there is none.
     */
    static Fragment fragment(FragmentActivity host, Class<?> cls) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
        }
        return null;
    }

    static String title(RecyclerView list) {
        RecyclerView.ViewHolder h = holder(list, 5);
        // Null while row 5 is not laid out, so callers that poll keep waiting instead of failing.
        return h == null ? null : ((TextView) h.itemView.findViewById(R.id.title)).getText().toString().trim();
    }
}
