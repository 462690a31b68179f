/*
 * Robolectric tests for two web pages. TuanYouActivity gets its address from the get_tuanyou_url
 * cloud function, and LocationWebActivity gets its address from the websiteUrl extra, which holds
 * placeholders. Each test logs a user in through App, stubs the backend function where needed, and
 * starts the page with the WebScreensTest helpers. It then reads back what the WebView loaded or
 * which activity was started. Both pages expose a JavaScript bridge whose setExtraInfoHead makes
 * the next clicked link load with that header, and the last two tests cover a failed lookup and a
 * lookup answered only after the page is destroyed.
 */
package com.daltatro.xiami.view.tuanyou;

import static com.daltatro.xiami.view.jiukuai.WebScreensTest.click;
import static com.daltatro.xiami.view.jiukuai.WebScreensTest.loaded;
import static com.daltatro.xiami.view.jiukuai.WebScreensTest.serve;
import static com.daltatro.xiami.view.jiukuai.WebScreensTest.start;
import static com.daltatro.xiami.view.jiukuai.WebScreensTest.started;
import static com.daltatro.xiami.view.jiukuai.WebScreensTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.daltatro.xiami.App;
import com.daltatro.xiami.utils.Backend;
import com.skateboard.zxinglib.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.leancloud.LCUser;

/** The fuel page and the location page, their pages' bridges setting the header later links are loaded with. */
@RunWith(RobolectricTestRunner.class)
public class TuanYouTest {

    @Test
    public void fuelPageLoadsItsUrlAndSendsTheBridgesHeader() throws Exception {
        // The logged-in phone must reach the cloud function as its phone parameter, and the
        // stubbed function echoes it into the URL so the first assertion can see it.
        App.login("13900018205");
        String url = serve() + "tuanyou";
        Backend.server().function("get_tuanyou_url", p -> url + "?phone=" + p.getString("phone"));
        TuanYouActivity a = start(TuanYouActivity.class, new Intent());
        // The URL comes back from the backend call after start returns, so the test polls until
        // the web view exists and has loaded something.
        Backend.await(() -> web(a) != null && loaded(a) != null);
        assertEquals(url + "?phone=13900018205", loaded(a));

        ((ExtraHeaderBridge) shadowOf(web(a)).getJavascriptInterface("czb")).setExtraInfoHead("h18b-key", "v1");
        // click returning true means the activity took the link over and loaded it itself, which
        // is how the additional header map gets attached to that load.
        assertTrue(click(a, url + "/station"));
        assertEquals(url + "/station", loaded(a));
        assertEquals(Collections.singletonMap("h18b-key", "v1"), shadowOf(web(a)).getLastAdditionalHttpHeaders());
        // A link in a non-web scheme is not loaded in the page but handed on, so it shows up as
        // the started activity instead of the loaded URL.
        assertTrue(click(a, "androidamap://route?h18b"));
        assertEquals("androidamap://route?h18b", started(a));
    }

    @Test
    public void locationPageFillsInWhereTheUserIsAndScansForThePage() throws Exception {
        LCUser me = App.login("13900018206");
        // Both location permissions and the camera are granted so the page can read the position
        // now and open the scanner later without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.5);
        here.setLongitude(114.25);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known GPS fix is what the page is expected to read; 30.5 and 114.25 are the
        // values traced into the URL below.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        String url = serve() + "loc";
        // lat_value, lng_value and userid are placeholders the activity replaces: with this fix
        // the loaded URL becomes ?lat=30.5&lng=114.25&u= followed by the logged-in user's
        // objectId.
        LocationWebActivity a = start(LocationWebActivity.class, new Intent().putExtra("websiteUrl", url + "?lat=lat_value&lng=lng_value&u=userid"));
        assertEquals(url + "?lat=30.5&lng=114.25&u=" + me.getObjectId(), loaded(a));

        LocationJsBridge bridge = (LocationJsBridge) shadowOf(web(a)).getJavascriptInterface("dadaInfo");
        bridge.setExtraInfoHead("h18b-key", "v2");
        assertTrue(click(a, url + "/shop"));
        assertEquals(url + "/shop", loaded(a));
        assertEquals(Collections.singletonMap("h18b-key", "v2"), shadowOf(web(a)).getLastAdditionalHttpHeaders());
        // Asking the bridge to scan, even with an empty argument, is expected to open
        // CaptureActivity.
        bridge.getScancode("");
        assertEquals(CaptureActivity.class.getName(), started(a));
    }

    @Test
    public void aFuelPageLookupThatFailsEndsTheLoadingWithItsToast() throws Exception {
        App.login("13900018207");
        // A reply of error stands for a failed lookup; the test then waits for the network-error
        // toast and calls App.hudGone.
        Backend.server().function("get_tuanyou_url", p -> "error");
        start(TuanYouActivity.class, new Intent());
        Backend.await(() -> ShadowToast.showedToast("网络错误，请重试 或 联系客服！"));
        App.hudGone();
    }

    @Test
    public void theFuelPageClosedBeforeItsUrlArrivesDoesNotCrash() throws Exception {
        App.login("13900018208");
        CompletableFuture<Void> closed = new CompletableFuture<>();
        AtomicBoolean answered = new AtomicBoolean();
        String url = serve() + "tuanyou";
        // The function blocks until the activity has been destroyed, so its URL can only come back
        // after the page is gone.
        Backend.server().function("get_tuanyou_url", p -> {
            closed.join();
            answered.set(true);
            return url;
        });
        // setup through destroy runs the whole lifecycle at once while the lookup is still held
        // open.
        Robolectric.buildActivity(TuanYouActivity.class, new Intent(RuntimeEnvironment.getApplication(), TuanYouActivity.class)).setup().pause().stop().destroy();
        closed.complete(null);
        // Waits until the function has really returned its URL before letting the main looper run.
        Backend.await(answered::get);
        // Thirty rounds of 10 ms give about 300 ms of main-looper time, enough for any callback
        // posted for that late answer to run against the destroyed activity; the test passes if
        // nothing throws.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
