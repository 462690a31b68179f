/*
 * Robolectric tests for the cart tab of MainActivity. open() clicks bottom-navigation child 2 and
 * returns the GwcFragment it adds. page() searches that fragment's child pages for the
 * TbGwcFragment of one mall and returns its list. The first test seeds browsing history through
 * QueryDao, then checks paging and the detail intent. The second logs in a user with a WeChat
 * union id, registers WeChat as installed and follows the price-protection guide screens.
 */
package com.daltatro.xiami.view.gwc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.QueryDao;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.SpecialTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.leancloud.LCUser;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;

/** Tab 2, the cart: the Taobao page pages on through QueryDao and opens an item (one page per mall: GwcFragmentTest); the price-protection guides. */
@RunWith(RobolectricTestRunner.class)
public class CartTabTest {

    private static GwcFragment open(MainActivity main) {
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(2)).performClick();
        // The tab click only queues the fragment transaction, so the main looper is drained before
        // the fragment manager is searched. Without this the cart fragment would not be found yet.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GwcFragment) return (GwcFragment) f;
        }
        // Failing here, instead of returning null, makes a missing tab fail at its cause rather
        // than as a NullPointerException later.
        throw new AssertionError("no cart tab");
    }

    private static RecyclerView page(GwcFragment gwc, String mall) {
        for (Fragment f : gwc.getChildFragmentManager().getFragments()) {
            // Every child is cast to TbGwcFragment, so a child page of any other type would throw
            // ClassCastException. The page's view must already exist for findViewById to work.
            if (((TbGwcFragment) f).mall.equals(mall)) return f.getView().findViewById(R.id.can_content_view);
        }
        throw new AssertionError("no page " + mall);
    }

    @Test
    public void theTaobaoPagePagesOnAndOpensAnItem() throws Exception {
        QueryDao dao = new QueryDao(RuntimeEnvironment.getApplication());
        // Adds 25 rows with ids "55000" to "550024". The last one added, "550024", is the id
        // expected later at position 1, so the list shows the newest row first.
        for (int i = 0; i < 25; i++) {
            JSONObject o = new JSONObject();
            o.put("itemid", "5500" + i);
            o.put("itemtitle", "t" + i);
            dao.addHistory(o);
        }
        MainActivity main = App.main();
        GwcFragment gwc = open(main);
        RecyclerView tb = page(gwc, "tb");
        // 21 items is the first page of 20 history rows plus one other item. After scrolling to
        // the end, 26 means all 25 rows plus that item.
        Backend.await(() -> tb.getAdapter().getItemCount() == 21);
        tb.scrollToPosition(20);
        Backend.await(() -> tb.getAdapter().getItemCount() == 26);
        // Builds and binds a view-type-1 holder for position 1 by hand, so the click does not
        // depend on the list having laid that row out.
        RecyclerView.ViewHolder row = tb.getAdapter().createViewHolder(tb, 1);
        tb.getAdapter().bindViewHolder(row, 1);
        row.itemView.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("550024", detail.getStringExtra("item_id"));
    }

    @Test
    public void guidesOpenForAUserWithWechatBound() throws Exception {
        LCUser user = App.login("13914019001");
        user.put("wx_union_id", "wx_union_1");
        // The union id is saved before the main screen is built, so the cart page starts with a
        // user who has WeChat bound.
        Backend.result(user.saveInBackground());
        MainActivity main = App.main();
        GwcFragment gwc = open(main);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Only WeChat's package is registered. The Vipshop app stays uninstalled, which is why the
        // second guide screen shows the install toast below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        gwc.getView().findViewById(R.id.vipjb_vp).performClick();
        Activity guide = App.next(main);
        TextView go = guide.findViewById(R.id.go_jb);
        assertEquals("前往唯品会 一键价保", go.getText().toString());
        go.performClick();
        App.next(guide).findViewById(R.id.go_jb).performClick();
        assertEquals("请先安装唯品会APP", ShadowToast.getTextOfLatestToast());

        // The same cart fragment is reused for the JD guide. App.next(main) returns the next
        // activity started from the main screen.
        gwc.getView().findViewById(R.id.jdjb_vp).performClick();
        assertEquals("前往京东 一键价保", ((TextView) App.next(main).findViewById(R.id.go_jb)).getText().toString());
    }
}
