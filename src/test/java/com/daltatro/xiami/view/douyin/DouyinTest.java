/*
 * Runs the video-deal flow under Robolectric against the server from Backend. DyItemsActivity's
 * hot category fetches one page from the hdk_getDouYin cloud function, and a tap on a cell starts
 * DouyinActivity with the cursor that page came from. The player is then checked for its pages,
 * title, like count, play and pause, the hand-off to ItemDetailActivity and the way back to the
 * list. item builds the JSON for each item, and laidOut gives a list a size so its rows exist and
 * can be tapped. Last, the function is swapped for one that answers "error", and a fresh player
 * must show the network error toast.
 */
package com.daltatro.xiami.view.douyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.avos.avoscloud.AVObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.pili.pldroid.player.widget.PLVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

/** Video deals: the category pages list the hdk_getDouYin items in pairs; a tapped one plays full screen from that item on. */
@RunWith(RobolectricTestRunner.class)
public class DouyinTest {

    /**
     * Weaves index i into the ids, picture, titles and video URL; for example item(2) has itemid
     * dy202 and short title 短2, while every item shares 25300 likes and the activityId act20 in
     * its coupon URL.
     */
    static String item(int i) {
        return "{\"itemid\":\"dy20" + i + "\",\"item_id\":\"dy20" + i + "\",\"itempic\":\"http://img.example/" + i + ".jpg\",\"itemshorttitle\":\"短" + i + "\",\"itemtitle\":\"长" + i
                + "\",\"itemdesc\":\"d\",\"itemsale\":\"1200\",\"couponmoney\":\"5\",\"itemprice\":20,\"itemendprice\":15,\"tkrates\":20,\"shoptype\":\"B\","
                + "\"couponurl\":\"https://uland.taobao.com/coupon?activityId=act20\",\"couponendtime\":\"1800000000\",\"dy_video_url\":\"http://video.example/" + i
                + ".mp4\",\"dy_video_like_count\":25300,\"dy_video_share_count\":12}";
    }

    /**
     * A RecyclerView creates no child views until it is measured and laid out, so this fixes it to
     * a 1080×1920 screen before getChildAt is used.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void categoryListOpensThePlayerAtTheTappedItem() throws Exception {
        Backend.start();
        String page = "{\"code\":1,\"min_id\":2,\"data\":[" + item(0) + "," + item(1) + "," + item(2) + "," + item(3) + "]}";
        // the page once: the player's own next-page call (from the same cursor) may come back before the test looks
        AtomicBoolean served = new AtomicBoolean();
        // Only the first call with min_id "1" gets the four items; every later call gets an empty
        // page with min_id 3, so neither the list nor the player ever holds more than these four.
        Backend.server().function("hdk_getDouYin", p -> "1".equals(p.getString("min_id")) && !served.getAndSet(true) ? page : "{\"code\":1,\"min_id\":3,\"data\":[]}");

        DyItemsActivity items = Robolectric.buildActivity(DyItemsActivity.class).setup().get();
        assertEquals(18, ((ViewPager) items.findViewById(R.id.vp_FindFragment_pager)).getAdapter().getCount());
        // Picks the fragment whose catId is "0" out of those the pager has attached.
        DyItemFragment hot = (DyItemFragment) items.getSupportFragmentManager().getFragments().stream().filter(f -> "0".equals(((DyItemFragment) f).catId)).findFirst().get();
        RecyclerView rows = hot.getView().findViewById(R.id.can_content_view);
        // Four items shown two to a row make two rows, and the wait covers the asynchronous fetch.
        Backend.await(() -> rows.getAdapter().getItemCount() == 2);
        // Row 0 holds items 0 and 1, so the left cell of row 1 is item 2.
        laidOut(rows).getChildAt(1).findViewById(R.id.left_cell).performClick();
        Intent open = shadowOf(items).getNextStartedActivity();
        // The player gets the cursor the list page was fetched with (1), so it can fetch that same
        // page itself.
        assertEquals(1, open.getIntExtra("min_id", 0));

        DouyinActivity player = Robolectric.buildActivity(DouyinActivity.class, open).setup().get();
        RecyclerView pages = laidOut(player.findViewById(R.id.recycler));
        // The player fetches the four items again and starts at the tapped item 2, leaving items 2
        // and 3 as its two pages.
        assertEquals(2, pages.getAdapter().getItemCount());
        View shown = pages.getChildAt(0);
        assertEquals("短2", ((TextView) shown.findViewById(R.id.title)).getText().toString().trim());
        // 25300 likes are shown in units of ten thousand with one decimal: 25300 / 10000 = 2.53,
        // shown as 2.5w.
        assertEquals("2.5w", ((TextView) shown.findViewById(R.id.love_num)).getText().toString());
        PLVideoView video = shown.findViewById(R.id.video_view);
        assertTrue(video.isPlaying());
        // A tap on the page toggles playback, so the video that started by itself is now paused.
        shown.findViewById(R.id.root_view).performClick();
        assertFalse(video.isPlaying());

        shown.findViewById(R.id.bottom).performClick();
        Intent detail = shadowOf(player).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        AVObject data = detail.getParcelableExtra("data");
        // The item URL is built from itemid dy202, and activity_id is the activityId parameter
        // taken from the coupon URL.
        assertEquals("https://detail.tmall.com/item.htm?id=dy202", data.getString("item_url"));
        assertEquals("act20", data.getString("activity_id"));
        player.findViewById(R.id.classic).performClick();
        assertEquals(DyItemsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // "error" is not a page the player can read, and this player is started without a min_id
        // extra.
        Backend.server().function("hdk_getDouYin", p -> "error");
        Robolectric.buildActivity(DouyinActivity.class).setup();
        Backend.await(() -> "网络错误，请重试 或 联系客服".equals(ShadowToast.getTextOfLatestToast()));
    }
}
