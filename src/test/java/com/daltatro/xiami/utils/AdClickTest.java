/*
 * Drives Tools.handleAdClick with each link prefix and checks where it leads: a web screen opened
 * with the decoded URL, the invite screen, a deep-link intent, or a toast when the target app is
 * missing. Cloud functions are registered on the shared Backend server and record their parameters
 * into one list, so later assertions read the calls by index. The second test hands a MobLink
 * scene to the listener the app registered and checks that the link opens from the next activity.
 */
package com.daltatro.xiami.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.me.Invite2Activity;
import com.daltatro.xiami.view.me.MissionTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.mob.moblink.MobLink;
import com.mob.moblink.RestoreSceneListener;
import com.mob.moblink.Scene;

/** Tools.handleAdClick over the link forms the app hands it. */
@RunWith(RobolectricTestRunner.class)
public class AdClickTest {

    @Test
    public void eachPrefixLeadsWhereTheCodeSays() throws Exception {
        MainActivity main = App.main();
        MissionTest.user("18800001801");
        Tools t = Tools.getInstance();
        ShadowActivity sa = shadowOf(main);
        // One list collects the calls to both functions in call order: index 0 is jutui, index 1
        // is jdwm until it is removed, and the two douyin_api calls then sit at 1 and 2.
        List<JSONObject> calls = new ArrayList<>();
        Backend.server().function("get_jutui_url", p -> { calls.add(p); return "{\"code\":1,\"data\":{\"h5_url\":\"http://127.0.0.1/jutui\"}}"; });
        Backend.server().function("douyin_api", p -> { calls.add(p); return "{\"code\":200,\"data\":{\"dy_deeplink\":\"snssdk1128://act\"}}"; });
        // Drains any activity that App.main already started, so each later getNextStartedActivity
        // returns only what the ad click started.
        sa.getNextStartedActivity();

        t.handleAdClick(main, "http://127.0.0.1/page");
        assertEquals("http://127.0.0.1/page", web(sa.getNextStartedActivity()));
        // The URL travels encoded after the prefix and must reach the web screen decoded.
        t.handleAdClick(main, "help_double:" + Uri.encode("http://127.0.0.1/help?a=1"));
        assertEquals("http://127.0.0.1/help?a=1", web(sa.getNextStartedActivity()));
        t.handleAdClick(main, "jutui:153");
        // The jutui link is fetched through a cloud function, so the screen starts only after the
        // reply arrives on the main looper.
        Backend.await(() -> sa.peekNextStartedActivity() != null);
        assertEquals("153", calls.get(0).getString("act_id"));
        assertEquals("http://127.0.0.1/jutui", web(sa.getNextStartedActivity()));
        // An empty value after jdwm: still calls get_jutui_url, with act_id set to jdwm.
        t.handleAdClick(main, "jdwm:");
        Backend.await(() -> sa.peekNextStartedActivity() != null);
        // Removing the jdwm call keeps the douyin_api calls at indices 1 and 2 below.
        assertEquals("jdwm", calls.remove(1).getString("act_id"));
        // Discards the screen the jdwm link opened, so the invite check sees only its own intent.
        sa.getNextStartedActivity();
        t.handleAdClick(main, "invite:");
        assertEquals(Invite2Activity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

        // Neither the Taobao nor the JD package is installed yet, so these prefixes end in a
        // toast.
        t.handleAdClick(main, "totaobao:http://127.0.0.1/tb");
        assertEquals("请先安装淘宝", MissionTest.toast());
        t.handleAdClick(main, "jd_activity:http://127.0.0.1/jd");
        assertEquals("请先安装京东或微信", MissionTest.toast());
        t.handleAdClick(main, "open_douyin_act:7208154716478685497");
        // The douyin_api call is still made, and the toast comes because the package is not
        // installed.
        Backend.await(() -> "请先安装抖音".equals(MissionTest.toast()));
        assertEquals("GENERATE_ACTIVITY_URL", calls.get(1).getString("api_type"));
        assertEquals("7208154716478685497", calls.get(1).getString("activity_id"));
        // With the package installed, the dy_deeplink from the dybd reply opens as an ACTION_VIEW
        // intent.
        MissionTest.install("com.ss.android.ugc.aweme");
        t.handleAdClick(main, "dybd:3579246810");
        Backend.await(() -> sa.peekNextStartedActivity() != null);
        assertEquals("GENERATE_BD_URL", calls.get(2).getString("api_type"));
        assertEquals("3579246810", calls.get(2).getString("goods_id"));
        Intent dy = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dy.getAction());
        assertEquals("snssdk1128://act", dy.getDataString());
    }

    @Test
    public void taobaoActivityAndMobLinkSceneLeadWhereTheCodeSays() throws Exception {
        MainActivity main = App.main();
        MissionTest.user("18800001802", "relation_id_and_pid", "rel_18800001802");
        List<JSONObject> calls = new ArrayList<>();
        // The reply is a bare URL string, not a JSON envelope like the other functions.
        Backend.server().function("get_activity_link", p -> { calls.add(p); return "https://s.click.taobao.com/act"; });
        Tools.getInstance().handleAdClick(main, "activitylink2:20150318020022781");
        Backend.await(() -> "请先安装淘宝".equals(MissionTest.toast()));
        assertEquals("20150318020022781", calls.get(0).getString("activity_id"));

        // A MobLink link's scene reaches the app's listener; its link opens over the next screen shown.
        Field listener = MobLink.class.getDeclaredField("listener");
        // The field is static, which is why the read below passes a null receiver.
        listener.setAccessible(true);
        Scene scene = new Scene();
        scene.path = "/";
        scene.params = new HashMap<>();
        // The type and value params carry the same help_double form and encoded URL as a clicked
        // link.
        scene.params.put("type", "help_double");
        scene.params.put("value", Uri.encode("http://127.0.0.1/mob?a=1"));
        ((RestoreSceneListener) listener.get(null)).willRestoreScene(scene);
        Activity next = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertEquals("http://127.0.0.1/mob?a=1", web(shadowOf(next).getNextStartedActivity()));
    }

    /**
     * Asserts that the intent targets SelItemWeb and returns its websiteUrl extra.
     */
    private static String web(Intent i) {
        assertEquals(SelItemWeb.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("websiteUrl");
    }
}
