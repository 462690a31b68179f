/*
 * Logs in a user holding 100 coins and seeds game_prize with two open prizes and one drawn prize.
 * GameFragment is then hosted in a bare FragmentActivity. The test bets on prize 1 and exchanges
 * it in GameItemDetailActivity, then uses buttons in the list's rows to open the user's records
 * and the drawn prizes. Each step waits on the server's tables or on a screen's lastData, because
 * every load is asynchronous.
 */
package com.daltatro.xiami.view.fulishe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.leancloud.LCUser;
import standin.leancloud.LeanCloudServer;

/** Prize games: the open prizes list, betting coins on one and exchanging it, then the user's records and the drawn prizes. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * measure(0, 0) passes UNSPECIFIED specs, and the 8000-pixel-tall layout makes every row,
     * header rows included, bound and reachable by adapter position.
     */
    static RecyclerView list(View root) {
        RecyclerView list = root.findViewById(R.id.can_content_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    @Test
    public void betExchangeAndRecords() throws Exception {
        LCUser me = App.login("13900020101");
        // The user starts with 100 coins; the balances 95 and 45 asserted later count down from
        // here.
        me.put("score", 100);
        me.put("real_name", "张三");
        me.put("user_addr", "某路1号");
        Backend.result(me.saveInBackground());
        LeanCloudServer server = Backend.server();
        // Two open prizes, 奖品0 and 奖品1, each with score 50, now_score 10 and pre_score 5.
        for (int i = 0; i < 2; i++) {
            server.put("game_prize", JSONObject.parseObject("{\"is_full\":0,\"score\":50,\"now_score\":10,\"pre_score\":5,\"sell_num\":" + i
                    + ",\"title\":\"奖品" + i + "\",\"pics\":\"http://img.example/a.jpg\",\"image\":\"http://img.example/a.jpg\",\"desc\":\"http://img.example/d.jpg\"}"));
        }
        // A drawn prize with is_full 1; only the drawn-prizes screen reads it.
        server.put("game_prize", JSONObject.parseObject("{\"is_full\":1,\"is_open\":1,\"title\":\"已开奖\",\"owner_name\":\"幸运者\",\"prize_number\":42,\"prize_count\":3,\"pics\":\"http://img.example/a.jpg\","
                + "\"open_time\":{\"__type\":\"Date\",\"iso\":\"2026-01-01T00:00:00.000Z\"}}"));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GameFragment games = new GameFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, games).commitNow();
        // Only the two prizes with is_full 0 are loaded into the list.
        Backend.await(() -> games.lastData.size() == 2);
        RecyclerView rows = list(games.getView());
        // The cell at adapter position 3 is prize 1, as the title asserted next confirms.
        rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.left_cell).performClick();
        GameItemDetailActivity detail = (GameItemDetailActivity) App.next(host);
        assertEquals("奖品1", ((TextView) detail.findViewById(R.id.title)).getText().toString());

        detail.findViewById(R.id.buy_immediately_bt).performClick();
        Backend.await(() -> "恭喜你，投注成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The bet adds pre_score to the prize's now_score on the server: 10 + 5 = 15.
        assertEquals(15, server.all("game_prize").stream().filter(p -> "奖品1".equals(p.getString("title"))).findFirst().get().getIntValue("now_score"));
        // The bet takes pre_score from the user: 100 − 5 = 95.
        assertEquals("虾币: 95", ((TextView) detail.findViewById(R.id.not_collect_tv)).getText().toString());

        detail.findViewById(R.id.add_shop_car_tv).performClick();
        Backend.await(() -> "兑换成功，我们将在24内发送奖品～".equals(ShadowToast.getTextOfLatestToast()));
        // Exchanging costs the prize's score of 50: 95 − 50 = 45.
        assertEquals("虾币: 45", ((TextView) detail.findViewById(R.id.not_collect_tv)).getText().toString());
        // The exchange also writes a game_record owned by the user.
        Backend.await(() -> server.all("game_record").stream().anyMatch(r -> me.getObjectId().equals(r.getString("owner_id"))));

        // The row at position 1 holds both the wode and kaijiang buttons used below.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.wode).performClick();
        GameRecordActivity records = (GameRecordActivity) App.next(host);
        Backend.await(() -> records.lastData.size() == 1);
        assertEquals("兑换成功！ 24小时内客服将会发放奖品！", ((TextView) list(records.findViewById(android.R.id.content)).getChildAt(0).findViewById(R.id.state)).getText().toString());

        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.kaijiang).performClick();
        GamePrizeActivity prizes = (GamePrizeActivity) App.next(host);
        Backend.await(() -> prizes.lastData.size() == 1);
        // prize_count 3 is shown as 3份, and prize_number 42 as 1000042, which is 1000000 + 42.
        assertEquals("参与份数: 3份 中奖号码: 1000042", ((TextView) list(prizes.findViewById(android.R.id.content)).getChildAt(0).findViewById(R.id.num)).getText().toString());
    }
}
