/*
 * Checks that tapping the copy button on a post in the moments screen's second tab copies the post
 * text and a generated link to the clipboard. A user is logged in and a jd_api handler is set up
 * first. Then the activity is built and the tab selected. The test waits for the fragment's view
 * and for the list's one row, lays the list out by hand and clicks the button in that row.
 */
package com.daltatro.xiami.view.moments;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A JD circle post's copy button asks jd_api for the user's link (JdUrlLoginCallback, JdUrlResultCallback) and copies the post text with it. */
@RunWith(RobolectricTestRunner.class)
public class JdCircleLinkTest {

    @Test
    public void copyButtonCopiesThePostWithTheUsersLink() throws Exception {
        App.login("13900020301");
        // The handler returns one post only for page 1 of GET_CIRCLE and a non-JSON body for any
        // other page. Every other call gets code 0 only when it is GENERATE_URL_5 for goods jd20,
        // and code 1 otherwise, always with the same url.
        Backend.server().function("jd_api", p -> "GET_CIRCLE".equals(p.getString("api_type"))
                ? "1".equals(p.getString("pageindex")) ? "{\"return\":0,\"result\":{\"data\":[{\"goods_id\":\"jd20\",\"circle_content\":[\"h20圈\"],\"goods_info\":{\"short_name\":\"h20短名\"}}]}}" : "error"
                : new JSONObject().fluentPut("code", "GENERATE_URL_5".equals(p.getString("api_type")) && "jd20".equals(p.getString("goods_id")) ? 0 : 1)
                .fluentPut("url", "https://u.jd.com/h20").toJSONString());
        MomentsActivity page = Robolectric.buildActivity(MomentsActivity.class).setup().get();
        ((TabLayout) page.findViewById(R.id.tab_FindFragment_title)).getTabAt(1).select();
        // Selecting the tab attaches the fragment later, so the test polls until the fragment
        // exists and has a view before it looks up the list.
        Backend.await(() -> page.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof JdCircleFragment && f.getView() != null));
        Fragment jd = page.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof JdCircleFragment).findFirst().get();
        RecyclerView list = jd.getView().findViewById(R.id.can_content_view);
        Backend.await(() -> list.getAdapter().getItemCount() == 1);
        // Without this explicit measure and layout the list has no child views, and getChildAt(0)
        // below would find nothing to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(0).findViewById(R.id.tkl).performClick();
        ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        Backend.await(clip::hasPrimaryClip);
        // The expected clip is the goods short_name, a dashed separator line, then a label and the
        // returned url. The circle_content text is not part of it.
        assertEquals("h20短名\n---------------\n限时秒杀:https://u.jd.com/h20", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
