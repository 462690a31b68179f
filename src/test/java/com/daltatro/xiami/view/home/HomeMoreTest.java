/*
 * Tests for the home's secondary pages: the article list and reader, the material list, the
 * cashback and helper guides, and the category tabs of the JD, PDD, Vipshop and moments pages.
 * tab() selects a TabLayout tab and polls the fragment manager until the visible page's list holds
 * enough rows. Each test makes one category answer with goods and another with an error. It then
 * checks the rows shown, the toast text (NET or "没有了"), and that the failed list stays empty.
 */
package com.daltatro.xiami.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.article.ArticleActivity;
import com.daltatro.xiami.view.gwc.ZbGuide;
import com.daltatro.xiami.view.jd.JdActivity;
import com.daltatro.xiami.view.jiukuai.ArticleWebView;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.me.FLActivity;
import com.daltatro.xiami.view.me.LockActivity;
import com.daltatro.xiami.view.me.WxFlActivity;
import com.daltatro.xiami.view.me.XMHelper;
import com.daltatro.xiami.view.moments.JdCircleFragment;
import com.daltatro.xiami.view.moments.MomentsActivity;
import com.daltatro.xiami.view.pdd.PddActivity;
import com.daltatro.xiami.view.taobaotopic.BcjActivity;
import com.daltatro.xiami.view.vip.VipActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.leancloud.LCUser;

/** The home's other pages: articles, the material list, the guides, and the channel pages' category tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeMoreTest {

    /**
     * The toast text expected when a request fails. Tests compare it with ShadowToast's latest
     * toast.
     */
    static final String NET = "网络错误，请重试 或 联系客服";

    /** Selects tab {@code tab} of {@code page} and returns the shown page's list once it holds {@code rows} rows. */
    static RecyclerView tab(FragmentActivity page, int tab, int rows) throws Exception {
        ((TabLayout) page.findViewById(R.id.tab_FindFragment_title)).getTabAt(tab).select();
        // A one-element array, because the polling lambda can only capture effectively final
        // locals.
        RecyclerView[] list = new RecyclerView[1];
        Backend.await(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                // getUserVisibleHint picks the pager's shown page. The search repeats on each poll
                // because the page's view may not exist yet.
                if (f.getUserVisibleHint() && f.getView() != null) list[0] = f.getView().findViewById(R.id.can_content_view);
            }
            return list[0] != null && list[0].getAdapter().getItemCount() >= rows;
        });
        return list[0];
    }

    static String text(RecyclerView list, int row, int id) {
        // Trimmed because the shown text may carry spaces around it.
        return ((TextView) HomeTabsTest.holder(list, row).itemView.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void articlesListTheirGoodsAndOpen() throws Exception {
        Backend.start().put("hdk_article", new JSONObject().fluentPut("article_id", "h10a1").fluentPut("name", "h10好文").fluentPut("talentcat", "2")
                .fluentPut("createdAt", "2030-01-02T00:00:00.000Z"));
        Backend.server().put("hdk_article", new JSONObject().fluentPut("article_id", "h10a2").fluentPut("name", "h10坏文").fluentPut("talentcat", "3")
                .fluentPut("createdAt", "2030-01-01T00:00:00.000Z"));
        // Contents are returned only for h10a1. Other ids get "error", so the second article's
        // goods never load.
        Backend.server().function("getArticleContentById", p -> !"h10a1".equals(p.getString("articleid")) ? "error" : new JSONObject().fluentPut("name", "h10好文")
                .fluentPut("items", new JSONArray().fluentAdd(new JSONObject().fluentPut("itemid", "h10i1").fluentPut("itempic", "http://127.0.0.1:1/p.jpg")
                        .fluentPut("itemendprice", "9.9"))).toJSONString());
        ArticleActivity page = Robolectric.buildActivity(ArticleActivity.class).setup().get();
        // Four rows: the two articles sit at rows 2 and 3, and h10好文 comes first because its
        // createdAt is later.
        RecyclerView all = tab(page, 0, 4);
        assertEquals("h10好文", text(all, 2, R.id.title));
        // Waits until row 2 shows the loaded goods' price and row 3 hides its item list, since its
        // content call failed.
        Backend.await(() -> "¥ 9.9".equals(text(all, 2, R.id.price1)) && HomeTabsTest.holder(all, 3).itemView.findViewById(R.id.item_list).getVisibility() == View.GONE);

        HomeTabsTest.holder(all, 3).itemView.findViewById(R.id.card).performClick();
        App.next(page);
        // Opening the article whose content call fails ends in the network-error toast.
        Backend.await(() -> NET.equals(ShadowToast.getTextOfLatestToast()));
        HomeTabsTest.holder(all, 2).itemView.findViewById(R.id.card).performClick();
        ArticleWebView web = (ArticleWebView) App.next(page);
        Backend.await(() -> "h10好文".equals(((TextView) web.findViewById(R.id.title)).getText().toString()));

        // Category tab 2 holds exactly one row, the article with talentcat "2", so the other
        // article is filtered out.
        RecyclerView cat = tab(page, 2, 1);
        assertEquals(1, cat.getAdapter().getItemCount());
        assertEquals("h10好文", text(cat, 0, R.id.title));
    }

    @Test
    public void bcjListsTheMaterialsGoods() throws Exception {
        JSONArray goods = new JSONArray();
        for (int i = 0; i < 2; i++) {
            goods.add(new JSONObject().fluentPut("item_id", "h10b" + i).fluentPut("title", "h10白菜" + i).fluentPut("pict_url", "//127.0.0.1:1/p.jpg").fluentPut("quan_end_price", 5));
        }
        // Only this material id gets goods. Any other id gets "error".
        Backend.start().function("getTbMaterial2", p -> "4094".equals(p.getString("material_id")) ? new JSONObject().fluentPut("data", goods).toJSONString() : "error");
        BcjActivity page = Robolectric.buildActivity(BcjActivity.class, new Intent().putExtra("material_id", "4094")).setup().get();
        assertEquals("白菜价好货", ((TextView) page.findViewById(R.id.app_name)).getText().toString());
        RecyclerView list = page.findViewById(R.id.can_content_view);
        // Two goods share one row, left and right, so the count is 1 and the second goods sits in
        // the right cell.
        Backend.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("h10白菜1", ((TextView) HomeTabsTest.holder(list, 0).itemView.findViewById(R.id.right_cell).findViewById(R.id.title)).getText().toString().trim());

        // An unknown material id with a title extra: the page shows that title instead of the
        // default and reports the failed request.
        BcjActivity other = Robolectric.buildActivity(BcjActivity.class, new Intent().putExtra("material_id", "h10none").putExtra("title", "h10专题")).setup().get();
        Backend.await(() -> NET.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("h10专题", ((TextView) other.findViewById(R.id.app_name)).getText().toString());
        assertEquals(0, ((RecyclerView) other.findViewById(R.id.can_content_view)).getAdapter().getItemCount());
    }

    @Test
    public void guideTilesOpenTheGuides() throws Exception {
        App.login("13910100001");
        Backend.server().function("dtk_getRankList", p -> HomeTabsTest.rank(0, 4));
        MainActivity main = App.main();
        // Row 2 of the recommend list holds the guide tiles.
        View bottom = HomeTabsTest.holder(main.findViewById(R.id.can_content_view), 2).itemView;
        bottom.findViewById(R.id.gwfl_vp).performClick();
        FLActivity fl = (FLActivity) App.next(main);
        fl.findViewById(R.id.invite_btn).performClick();
        // The invite button of the cashback guide opens the guide video in SelItemWeb.
        Intent video = shadowOf(fl).getNextStartedActivity();
        assertEquals(SelItemWeb.class.getName(), video.getComponent().getClassName());
        assertEquals("https://shop.example/app_guide/video.html", video.getStringExtra("websiteUrl"));
        bottom.findViewById(R.id.helper_vp).performClick();
        XMHelper helper = (XMHelper) App.next(main);
        helper.findViewById(R.id.go_lock).performClick();
        assertTrue(App.next(helper) instanceof LockActivity);

        // Only type 24 cells (built by the unused HomeNewFragment) open these two: started as the cell does.
        WxFlActivity wx = Robolectric.buildActivity(WxFlActivity.class).setup().get();
        assertEquals("微信返现教程", ((TextView) wx.findViewById(R.id.app_name)).getText().toString());
        assertEquals(View.GONE, wx.findViewById(R.id.invite_btn).getVisibility());
        ZbGuide zb = Robolectric.buildActivity(ZbGuide.class).setup().get();
        zb.findViewById(R.id.back_btn).performClick();
        assertTrue(zb.isFinishing());
    }

    @Test
    public void jdCategoryTabListsItsGoods() throws Exception {
        // Elite id 10 gets four goods, 24 fails, and every other id gets an empty list. Row 1 of
        // tab 1 holds goods 2 and 3.
        Backend.start().function("jd_api_v2", p -> "10".equals(p.getString("eliteId")) ? HomeTabsTest.goods("h10京", 4) : "24".equals(p.getString("eliteId")) ? "error" : "[]");
        JdActivity page = Robolectric.buildActivity(JdActivity.class).setup().get();
        assertEquals("h10京2", text(tab(page, 1, 2), 1, R.id.title));
        RecyclerView failed = tab(page, 2, 0);
        // On the JD page a failed category shows "没有了". The PDD test expects the network-error
        // text for the same case.
        Backend.await(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, failed.getAdapter().getItemCount());
    }

    @Test
    public void pddCategoryTabListsItsGoods() throws Exception {
        LCUser user = App.login("13910100002");
        user.put("pdd_auth", 1);
        Backend.result(user.saveInBackground());
        // Category 21000 gets goods and 20300 fails. pdd_auth is saved first, so the page starts
        // as an authorised user.
        Backend.server().function("pdd_api", p -> "21000".equals(p.getString("cat_id")) ? HomeTabsTest.goods("h10拼", 4) : "20300".equals(p.getString("cat_id")) ? "error" : "[]");
        PddActivity page = Robolectric.buildActivity(PddActivity.class).setup().get();
        assertEquals("h10拼2", text(tab(page, 1, 2), 1, R.id.title));
        RecyclerView failed = tab(page, 2, 0);
        Backend.await(() -> NET.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, failed.getAdapter().getItemCount());
    }

    @Test
    public void vipCategoryTabListsItsGoods() throws Exception {
        // Category codes are matched by jxCode: one gets four goods and one fails, and a failure
        // again ends in "没有了".
        Backend.start().function("vip_api", p -> "otb2yhxb".equals(p.getString("jxCode")) ? HomeTabsTest.goods("h10唯", 4) : "bcv7cxil".equals(p.getString("jxCode")) ? "error" : "[]");
        VipActivity page = Robolectric.buildActivity(VipActivity.class).setup().get();
        assertEquals("h10唯2", text(tab(page, 1, 2), 1, R.id.title));
        RecyclerView failed = tab(page, 2, 0);
        Backend.await(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, failed.getAdapter().getItemCount());
    }

    @Test
    public void momentsJdAndLiveTabsListTheirPosts() throws Exception {
        // Pages after the first are empty: a load-more still on its way adds nothing to the emptied list.
        Backend.start().function("jd_api", p -> new JSONObject().fluentPut("return", 0).fluentPut("result", new JSONObject().fluentPut("data", p.getIntValue("pageindex") > 1 ? new JSONArray() : new JSONArray()
                .fluentAdd(new JSONObject().fluentPut("circle_content", new JSONArray().fluentAdd("h10京圈")).fluentPut("release_date", "2026-12-16").fluentPut("time", "10:00")
                        .fluentPut("goods_info", new JSONObject().fluentPut("short_name", "h10短名"))))).toJSONString());
        // One live post with an empty item_data list, read by the moments page's tab 2.
        Backend.server().put("hdk_hhzc", new JSONObject().fluentPut("copy_text", "h10直播").fluentPut("item_data", "[]"));
        MomentsActivity page = Robolectric.buildActivity(MomentsActivity.class).setup().get();
        RecyclerView jd = tab(page, 1, 1);
        assertEquals("h10京圈", text(jd, 0, R.id.desc));
        // release_date is shown without its year part, followed by the time.
        assertEquals("12-16 10:00", text(jd, 0, R.id.time));
        // From now on every jd_api call answers with return 1. The click on s_v that follows then
        // fails, shows the network error and leaves the JD tab empty.
        Backend.server().function("jd_api", p -> "{\"return\":1}");
        HomeTabsTest.fragment(page, JdCircleFragment.class).getView().findViewById(R.id.s_v).performClick();
        Backend.await(() -> NET.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, jd.getAdapter().getItemCount());
        assertEquals("h10直播", text(tab(page, 2, 1), 0, R.id.desc));
    }
}
