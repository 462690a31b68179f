package com.daltatro.xiami.view.superclass;

import static com.daltatro.xiami.view.me.OldMeScreensTest.left;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SubClassActivity searches its word through getHdkSuperSearch, lists the goods and opens one. */
@RunWith(RobolectricTestRunner.class)
public class SubClassTest {

    @Test
    public void subClassListsTheSearchedGoodsAndOpensOne() throws Exception {
        Backend.start().function("getHdkSuperSearch", p -> {
            JSONArray a = new JSONArray();
            for (int i = 0; i < 2; i++) {
                a.add(new JSONObject().fluentPut("itemid", "h19as" + i).fluentPut("itemtitle", p.getString("keyword") + i).fluentPut("itemshorttitle", p.getString("keyword") + i)
                        .fluentPut("itempic", "http://127.0.0.1:1/p.jpg").fluentPut("itemprice", 30).fluentPut("itemendprice", 20).fluentPut("couponmoney", 10).fluentPut("itemsale", "500")
                        .fluentPut("shoptype", "C").fluentPut("tkrates", 20).fluentPut("couponurl", "https://uland.taobao.com/quan?activityId=h19aq").fluentPut("couponendtime", "1900000000"));
            }
            return new JSONObject().fluentPut("code", 1).fluentPut("min_id", 2).fluentPut("tb_p", 2).fluentPut("data", a).toJSONString();
        });
        SubClassActivity s = Robolectric.buildActivity(SubClassActivity.class, new Intent().putExtra("searchword", "h19a鞋 红")).setup().get();
        assertEquals("h19a鞋", ((TextView) s.findViewById(R.id.app_name)).getText().toString());
        RecyclerView list = s.findViewById(R.id.can_content_view);
        assertTrue(left(list, 0, R.id.title).contains("h19a鞋 红0"));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.left_cell).performClick();
        Intent detail = shadowOf(s).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
    }
}
