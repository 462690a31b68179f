/*
 * Checks the category screens SuperClassActivity, ClassFragment and TequanActivity, tapping their
 * entries and checking the Intent each one starts. configAndUser edits the first app_config record
 * to carry five extra privilege entries and a two-category classify JSON, runs App.main and logs
 * in a WeChat-bound user whose object id then shows up in rebate links. tap picks a row of the
 * left menu, waits for a named cell in the right-hand list, clicks it and returns the intent it
 * started. opened checks the target class and returns the websiteUrl extra.
 */
package com.daltatro.xiami.view.superclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.jiukuai.FanliWebView;
import com.daltatro.xiami.view.jiukuai.JdWebView;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.jiukuai.StoreWebView;
import com.daltatro.xiami.view.me.Invite2Activity;
import com.daltatro.xiami.view.me.MissionTest;
import com.daltatro.xiami.view.moments.MomentsActivity;
import com.daltatro.xiami.view.search.SearchWordActivity;
import com.daltatro.xiami.view.tuanyou.TuanYouActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.leancloud.LCUser;

/** The category screens over the assets and the remote app config: each kind of entry opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class SuperClassTest {
    /**
     * The user's object id is read as euid in the rebate link and as user_id in the
     * get_meituan_url2 request.
     */
    LCUser me;

    /** The app config the start fetches carries the categories and the extra privilege entries; a WeChat-bound user. */
    @Before
    public void configAndUser() throws Exception {
        JSONArray extra = new JSONArray();
        // Each entry is a name and a url code; its prefix (tbweb, fanliweb, tuanyou, invite,
        // meituan_ds) decides what a tap opens, as classPagesOpenEachKindOfEntry checks entry by
        // entry.
        for (String[] e : new String[][] {{"店铺h18", "tbweb?tbweb=http://127.0.0.1/store"}, {"唯品h18", "fanliweb?fanliweb=https://m.vip.com/x"},
                {"加油h18", "tuanyou"}, {"邀请h18", "invite"}, {"美团h18", "meituan_ds:h18"}}) {
            extra.add(new JSONObject().fluentPut("son_name", e[0]).fluentPut("url", e[1]).fluentPut("imgurl", "http://127.0.0.1:1/i.png"));
        }
        // The first app_config record is edited in place before App.main, so the start sees both
        // extra entries and the two main categories.
        Backend.start().all("app_config").get(0).fluentPut("mTequanJson", extra)
                .fluentPut("mSuperClass", "{\"general_classify\":[{\"main_name\":\"女装\"},{\"main_name\":\"美食\"}]}");
        App.main();
        me = MissionTest.wxUser("13900018101");
    }

    /** Picks menu entry {@code menu} (if any) of the two-pane screen under {@code root}, taps the cell named {@code name} (if any) and returns what it started. */
    static Intent tap(View root, int menu, String name) throws Exception {
        // lv_menu is the left pane of menu rows and lv_home the right pane of cells.
        ListView menus = root.findViewById(R.id.lv_menu), home = root.findViewById(R.id.lv_home);
        // A negative menu skips picking a menu row, as the privileges screen does.
        if (menu >= 0) {
            // Waits until the menu has at least menu + 1 child views, since getChildAt returns
            // only rows that exist as views.
            Backend.await(() -> menus.getChildCount() > menu);
            menus.performItemClick(menus.getChildAt(menu), menu, menu);
        }
        if (name != null) {
            // The click goes to the parent of what MissionTest.find returned, the cell that holds
            // the name.
            Backend.await(() -> MissionTest.find(home, name) != null);
            ((View) MissionTest.find(home, name).getParent()).performClick();
        }
        // peek waits without taking the intent, and get then takes it, so the next tap waits for a
        // new one.
        Backend.await(() -> shadowOf((Activity) root.getContext()).peekNextStartedActivity() != null);
        return shadowOf((Activity) root.getContext()).getNextStartedActivity();
    }

    static String opened(Intent i, Class<?> page) {
        assertEquals(page.getName(), i.getComponent().getClassName());
        // Pages started without a websiteUrl, such as SearchWordActivity, give null here.
        return i.getStringExtra("websiteUrl");
    }

    @Test
    public void mallScreenOpensRebateMallsAndSearches() throws Exception {
        SuperClassActivity a = Robolectric.buildActivity(SuperClassActivity.class, new Intent()).setup().get();
        View root = a.findViewById(android.R.id.content);
        assertEquals("商城返现", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals(4, ((ListView) a.findViewById(R.id.lv_menu)).getCount());
        // The mall link carries the user's object id as euid and the mall address URL-encoded as
        // t.
        assertEquals("https://c.duomai.com/track.php?site_id=YOUR_SITE_ID&euid=" + me.getObjectId() + "&t=" + Uri.encode("https://shop.example/mall/1") + "&dm_fid=16079",
                opened(tap(root, 0, "综合商城"), FanliWebView.class));
        // Menu row 1 leads to a search carrying cid 1301 and a keyword made of the cell name, a
        // space and a category word.
        Intent search = tap(root, 1, "优品生活");
        opened(search, SearchWordActivity.class);
        assertEquals("1301", search.getStringExtra("cid"));
        assertEquals("优品生活 品牌精选", search.getStringExtra("keyword"));
        search = tap(root, 3, "鲜味零食铺");
        opened(search, SearchWordActivity.class);
        assertEquals("鲜味零食铺 美食", search.getStringExtra("keyword"));
    }

    @Test
    public void classPagesOpenEachKindOfEntry() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ClassFragment classes = new ClassFragment();
        // commitNow adds the fragment at once, so its child fragments can be awaited straight
        // after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, classes).commitNow();
        // ClassFragment holds two child pages; the wait ends when both exist.
        Backend.await(() -> classes.getChildFragmentManager().getFragments().size() == 2);
        View life = null, brands = null;
        // The SuperClassFragment is the life page, and the other child is the brands page.
        for (Fragment f : classes.getChildFragmentManager().getFragments()) {
            if (f instanceof SuperClassFragment) life = f.getView();
            else brands = f.getView();
        }
        assertEquals("http://127.0.0.1/store", opened(tap(life, 0, "店铺h18"), StoreWebView.class));
        assertEquals("https://m.vip.com/index.html", opened(tap(life, 0, "唯品h18"), JdWebView.class));
        opened(tap(life, 0, "加油h18"), TuanYouActivity.class);
        opened(tap(life, 0, "邀请h18"), Invite2Activity.class);
        // get_meituan_url2 answers only when actid is the text after "meituan_ds:" and user_id is
        // this user's; anything else gets "error".
        Backend.server().function("get_meituan_url2", p -> "h18".equals(p.getString("actid")) && me.getObjectId().equals(p.getString("user_id"))
                ? "{\"deeplink_url\":\"imeituan://www.meituan.com/h18\",\"h5_url\":\"https://i.meituan.example/h18\"}" : "error");
        // The h5_url of the reply is what opens, not the deeplink_url.
        assertEquals("https://i.meituan.example/h18", opened(tap(life, 0, "美团h18"), FanliWebView.class));
        assertEquals("https://app.example/life/1.html", opened(tap(life, 0, "外卖红包"), SelItemWeb.class));
        // The book mall in menu row 1 uses the same rebate link format, so only its tail is
        // compared.
        assertTrue(opened(tap(life, 1, "图书商城"), FanliWebView.class).endsWith(Uri.encode("https://shop.example/mall/2") + "&dm_fid=16079"));
        // Menu row 2 starts MomentsActivity on its own, with no cell tapped.
        opened(tap(life, 2, null), MomentsActivity.class);
        // On the brands page the keyword is the name plus " 热卖品牌", unlike the " 品牌精选" of the mall
        // screen.
        assertEquals("优品生活 热卖品牌", tap(brands, 0, "优品生活").getStringExtra("keyword"));
    }

    @Test
    public void privilegesScreenOpensItsPagesInTheStoreView() throws Exception {
        TequanActivity a = Robolectric.buildActivity(TequanActivity.class, new Intent()).setup().get();
        Intent page = tap(a.findViewById(android.R.id.content), -1, "电影票");
        assertEquals("https://app.example/life/2.html", opened(page, StoreWebView.class));
        assertEquals("电影票", page.getStringExtra("title"));
    }
}
