/*
 * Drives the float window end to end under Robolectric. The first test starts KeepServices with
 * overlay permission and the show_hwzs flag set, checks that it hands over to
 * FloatClipboardService, looks up copied text in the window's per-mall tabs, and then turns the
 * window off and on from XMHelper. The second test finds TouchHelperService through the manifest,
 * walks LoadActivity into a backgrounded MainActivity, feeds the service a fake item page, and
 * follows the window's more button into a search. Both tests find the overlay through window and
 * press its button through tap.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Switch;
import android.widget.TextView;

import com.daltatro.xiami.LoadActivity;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.App;
import com.daltatro.xiami.view.login.LoginTest;
import com.daltatro.xiami.view.search.SearchResultActivity;
import com.daltatro.xiami.widget.FloatClipboardService;
import com.daltatro.xiami.widget.KeepServices;
import com.daltatro.xiami.widget.touchhelper.TouchHelperService;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import cn.leancloud.LCUser;
import standin.leancloud.LeanCloudServer;

/** The helper's float window over other apps: switched on in XMHelper, kept by its services, and the older window the accessibility service opens. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    /** The float window's view as the window manager holds it, or null. */
    private static View window() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Any view in the window manager's list that contains check_more counts as the float
        // window; the first match is returned.
        for (View v : wm.getViews()) {
            if (v.findViewById(R.id.check_more) != null) return v;
        }
        return null;
    }

    private static void tap(View v) {
        // Down and up share down time t and arrive 50 ms apart at (1, 1), so the view gets a raw
        // touch sequence that touch listeners see, unlike performClick.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void theHelperWindowLooksUpCopiedTextPerMallInItsTabs() throws Exception {
        LeanCloudServer server = Backend.start();
        server.function("set_user_relation_id", p -> "ok");
        // Returns one hit whose itemtitle is a fixed character followed by the keyword, so copying
        // 保温杯 yields the first title awaited below; jd_api does the same for the second tab.
        server.function("getHdkSuperSearch", p -> "{\"code\":1,\"data\":[{\"itemid\":\"661\",\"shoptype\":\"C\",\"itemshorttitle\":\"淘\",\"itemtitle\":\"淘" + p.getString("keyword")
                + "\",\"itemendprice\":9.9,\"itemprice\":19.9,\"couponmoney\":10,\"itemsale\":50}]}");
        server.function("jd_api", p -> "[{\"item_id\":\"771\",\"title\":\"京" + p.getString("keyword") + "\",\"price\":20}]");
        LCUser user = App.login("13800110031");
        // Overlay permission and the show_hwzs flag in the xmzk MMKV store are both set before any
        // service is created.
        ShadowSettings.setCanDrawOverlays(true);
        MMKV.mmkvWithID("xmzk").putBoolean("show_hwzs", true);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        Robolectric.buildService(KeepServices.class).create().startCommand(0, 1);
        // KeepServices is expected to start FloatClipboardService first and then stop itself.
        assertEquals(FloatClipboardService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(KeepServices.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        FloatClipboardService keep = Robolectric.buildService(FloatClipboardService.class).create().get();
        assertEquals("悬浮助手运行中", shadowOf(keep).getLastForegroundNotification().extras.getString("android.title"));
        // The server's _User record for this user must gain hwzs true once the window service is
        // running.
        Backend.await(() -> server.all("_User").stream().anyMatch(u -> user.getObjectId().equals(u.getString("objectId")) && u.getBooleanValue("hwzs")));

        // The window is fetched first, and the clip is then set before the tap, so the window has
        // text to look up.
        View window = window();
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "保温杯"));
        tap(window.findViewById(R.id.video));
        TextView first = window.findViewById(R.id.title1);
        Backend.await(() -> first.getText().toString().equals("淘保温杯"));
        assertEquals(View.VISIBLE, window.findViewById(R.id.items_panel).getVisibility());
        ((TabLayout) window.findViewById(R.id.tab_FindFragment_title)).getTabAt(1).select();
        // After tab index 1 is selected, the same title view must switch to the jd_api result for
        // the same keyword.
        Backend.await(() -> first.getText().toString().equals("京保温杯"));

        XMHelper helper = Robolectric.buildActivity(XMHelper.class).setup().get();
        TextView desc = helper.findViewById(R.id.window_desc);
        Switch on = helper.findViewById(R.id.window_switch);
        assertEquals("已开启", desc.getText().toString());
        // The window is showing, so the switch starts on and this click turns it off, which must
        // remove the window and stop FloatClipboardService.
        on.performClick();
        assertEquals("未开启", desc.getText().toString());
        assertNull(window());
        assertEquals(FloatClipboardService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        // Installs the com.taobao.taobao package before switching back on; the checked state is
        // then awaited rather than asserted at once.
        LoginTest.installed("com.taobao.taobao");
        on.performClick();
        Backend.await(on::isChecked);
        assertEquals("已开启", desc.getText().toString());
        assertNotNull(window());
        assertTrue(MMKV.mmkvWithID("xmzk").getBoolean("show_hwzs", false));
    }

    @Test
    public void theAccessibilityServiceShowsTheOlderWindowOnAShopsItemPage() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        // The manifest must declare TouchHelperService for the accessibility interface and guard
        // it with BIND_ACCESSIBILITY_SERVICE; found.get(0) takes the first match.
        assertEquals(TouchHelperService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, found.get(0).serviceInfo.permission);
        app.getSharedPreferences("hwsq", Context.MODE_PRIVATE).edit().putBoolean("sp_privacy", true).commit();
        Tools.getInstance().isStart = false;
        ActivityController<LoadActivity> load = Robolectric.buildActivity(LoadActivity.class).setup();
        Backend.await(() -> shadowOf(load.get()).peekNextStartedActivity() != null);
        load.pause().stop().destroy();
        // MainActivity is built from the intent LoadActivity started, then paused and stopped, so
        // that it sits in the background when the window's more button brings it back.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(load.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.pause().stop();

        TouchHelperService service = Robolectric.buildService(TouchHelperService.class).create().get();
        // onServiceConnected is protected on AccessibilityService, so it is called by reflection
        // to run the service's connect setup.
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        // The root has one child whose text and view id resource name mimic an item title;
        // setRootInActiveWindow makes this tree what the service sees as the active window.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(), title = AccessibilityNodeInfo.obtain();
        title.setText("真空保温杯 500ml");
        title.setViewIdResourceName("com.jd.lib.productdetail.feature:id/by");
        shadowOf(root).addChild(title);
        shadowOf(service).setRootInActiveWindow(root);
        // A window state change naming the com.jingdong.app.mall product detail activity stands
        // for an item page coming to the front.
        AccessibilityEvent page = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        page.setPackageName("com.jingdong.app.mall");
        page.setClassName("com.jd.lib.productdetail.ProductDetailActivity");
        service.onAccessibilityEvent(page);

        View window = window();
        tap(window.findViewById(R.id.video));
        TextView msg = window.findViewById(R.id.msg);
        // The window must report that there is nothing to search, yet its more button still
        // carries the node's text into MainActivity.
        Backend.await(() -> "没有可搜索内容".equals(msg.getText().toString()));
        window.findViewById(R.id.check_more).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The keyword reaches SearchResultActivity only after MainActivity is restarted, resumed
        // and its looper idled.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("真空保温杯 500ml", search.getStringExtra("keyword"));

        // Moving to the launcher must remove the window again.
        AccessibilityEvent home = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        home.setPackageName("com.android.launcher");
        home.setClassName("com.android.launcher.Launcher");
        service.onAccessibilityEvent(home);
        assertNull(window());
    }
}
