/*
 * Stores three goods under the first category of the app's category data, priced 9.9, 19.9 and 20,
 * with creation dates far ahead of other stored goods, then checks that JiukuaiActivity and a
 * JiuKuaiHomeFragment hosted in a plain activity both show the 19.9 goods in their visible page.
 * shown() finds that page through a fragment manager, while item() and left() come from
 * OldMeScreensTest. Clicking the goods in the activity must open ItemDetailActivity.
 */
package com.daltatro.xiami.view.jiukuai;

import static com.daltatro.xiami.view.me.OldMeScreensTest.item;
import static com.daltatro.xiami.view.me.OldMeScreensTest.left;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 9.9 screens (JiukuaiActivity, JiuKuaiHomeFragment) list the first category's goods under 20 yuan. */
@RunWith(RobolectricTestRunner.class)
public class JiukuaiScreensTest {

    /**
     * Idles the main looper so pending fragment transactions and loads run, then returns the list
     * of the first JiukuaiDetailFragment whose user-visible hint is set, or fails the test if none
     * has it.
     */
    static RecyclerView shown(FragmentManager fm) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof JiukuaiDetailFragment && f.getUserVisibleHint()) return f.getView().findViewById(R.id.can_content_view);
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void jiukuaiListsCheapGoodsOfTheFirstCategoryAndOpensOne() throws Exception {
        // The category comes from the first entry of the Tools singleton's category list, the one
        // the screens show first.
        int cid = Tools.getInstance().catData.categoryList.get(0).categoryId;
        item("h19a九0", "my_parent_cid_2", cid, "discount_price", 9.9, "createdAt", "2098-01-01T00:00:00.000Z");
        item("h19a九1", "my_parent_cid_2", cid, "discount_price", 19.9, "createdAt", "2098-01-02T00:00:00.000Z");
        // This goods costs exactly 20 and shares the category with the two cheaper ones.
        item("h19a贵", "my_parent_cid_2", cid, "discount_price", 20, "createdAt", "2098-01-03T00:00:00.000Z");
        JiukuaiActivity a = Robolectric.buildActivity(JiukuaiActivity.class).setup().get();
        RecyclerView list = shown(a.getSupportFragmentManager());
        // left() reads the title of row 3's left cell, which must hold the 19.9 goods.
        assertTrue(left(list, 3, R.id.title).contains("h19a九1"));
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.left_cell).performClick();
        // The click on that cell must start ItemDetailActivity.
        assertEquals(ItemDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        JiuKuaiHomeFragment home = new JiuKuaiHomeFragment();
        // The home fragment holds its pages in its child fragment manager, so shown() is given
        // that manager.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        assertTrue(left(shown(home.getChildFragmentManager()), 3, R.id.title).contains("h19a九1"));
    }
}
