/*
 * Seeds one post of the moments screen's third tab and stubs the backend calls its share button
 * makes. It opens MomentsActivity, selects that tab, waits for the HhzcFragment list and clicks
 * share on the first row. The share intent sent to WeChat must carry one picture per item and the
 * post text. The short-URL stub captures its parameters, so the token, pid and commission worked
 * out from the earlier calls can be checked.
 */
package com.daltatro.xiami.view.moments;

import static com.daltatro.xiami.view.me.InviteTest.canShare;
import static com.daltatro.xiami.view.me.InviteTest.picture;
import static com.daltatro.xiami.view.me.InviteTest.shareToWechat;
import static com.daltatro.xiami.view.me.MissionTest.wxUser;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Sharing a post of the moments screen's third tab: its pictures go through ShareManager to the share target. */
@RunWith(RobolectricTestRunner.class)
public class HhzcShareTest {

    @Test
    public void aPostsPicturesAndItemPostersAreSharedToWechat() throws Exception {
        // The user is Taobao-authorised and has a relation id, both of which the share flow reads.
        wxUser("13900017007", "is_tb_auth", 2, "relation_id_and_pid", "rel_h17");
        // The post holds two items: one with only a picture and an empty itemid, and one full
        // coupon item; item_data is stored as a JSON string.
        Backend.server().put("hdk_hhzc", new JSONObject().fluentPut("copy_text", "h17 post").fluentPut("share_times", 3)
                .fluentPut("item_data", new JSONArray().fluentAdd(new JSONObject().fluentPut("itempic", picture(400, 400)).fluentPut("itemid", ""))
                        .fluentAdd(new JSONObject().fluentPut("itempic", picture(500, 500)).fluentPut("itemid", "h17item01").fluentPut("item_id", "h17item01")
                                .fluentPut("couponmoney", "20").fluentPut("itemprice", 100).fluentPut("itemendprice", 80).fluentPut("itemsale", "5")
                                .fluentPut("itemtitle", "h17 item").fluentPut("shoptype", "C").fluentPut("couponurl", "https://c.example/?activityId=h17act")
                                .fluentPut("tkrates", 0.1).fluentPut("couponendtime", "1600000000")).toJSONString()));
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        // The high-commission call supplies the pid, and the token call supplies the taokouling;
        // both are passed on to the short-URL call checked below.
        Backend.server().function("gaoyong_json_v2", p -> new JSONObject().fluentPut("quan_url", "https://q.example/h17").fluentPut("pid", "h17pid"));
        Backend.server().function("get_taokouling", p -> "h17tkl");
        Backend.server().function("get_short_url", p -> {
            asked.set(p);
            return "https://s.example/h17t";
        });
        canShare();
        MomentsActivity page = Robolectric.buildActivity(MomentsActivity.class).setup().get();
        ((TabLayout) page.findViewById(R.id.tab_FindFragment_title)).getTabAt(2).select();
        // The fragment and its list load asynchronously, so the test polls until the fragment has
        // a view and then until row 0 is bound.
        Backend.await(() -> page.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HhzcFragment && f.getView() != null));
        RecyclerView list = page.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HhzcFragment).findFirst().get()
                .getView().findViewById(R.id.can_content_view);
        Backend.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.share).performClick();
        Intent share = shareToWechat(page);
        // Two streams, one picture for each item in the post.
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("h17tkl", asked.get().getString("taokouling"));
        assertEquals("h17pid", asked.get().getString("pid"));
        // The commission is sent as the string 4.4, worked out by the app from the item's fields.
        assertEquals("4.4", asked.get().getString("commission"));
        // The shared text is the post's copy_text followed by a CRLF.
        assertEquals("h17 post\r\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
