/*
 * Exercises the screenshot missions of JiZanActivity and PingfenActivity with native graphics.
 * MediaStoreDouble serves one PNG under the "media" authority. pickScreenshot taps a screen's
 * upload button and then hands the picker's result listener that PNG, and uploadServiceNotHere
 * makes the upload-token function answer so that each upload fails. The middle test destroys each
 * screen while its order query is stuck behind a held cloud call. It passes as long as delivering
 * the late answer throws nothing.
 */
package com.daltatro.xiami.view.fulishe;

import static com.daltatro.xiami.view.me.MissionTest.idle;
import static com.daltatro.xiami.view.me.MissionTest.toast;
import static com.daltatro.xiami.view.me.MissionTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.widget.SpecialTab;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.leancloud.LCCloud;
import cn.leancloud.LCUser;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import standin.leancloud.LeanCloudServer;

/** Screenshot missions (JiZan, Pingfen) with a logged-in user: a screenshot picked, its upload refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotMissionTest {

    /** The device's media store, as far as the screens use it: a picked picture can be inserted and read back. */
    public static class MediaStoreDouble extends ContentProvider {
        /**
         * Set by pickScreenshot before the provider is created; openFile reads it.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Any insert succeeds with id 1 appended to the given uri, whatever the values.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every uri opens the same picture read-only.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** Taps the upload button, then picks a screenshot in the gallery the button opened. */
    static void pickScreenshot(Activity screen, int button) throws Exception {
        File png = new File(screen.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40×80 PNG written at quality 100.
            Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaStoreDouble.picture = png;
        // Registers the provider under "media", the authority MediaStore uris use.
        Robolectric.buildContentProvider(MediaStoreDouble.class).create("media");
        // A new process: the picker's double-tap guard starts afresh, and the user taps after the first second.
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(button).performClick();
        // Runs the work the button posted, so the picker's config is in place before its result
        // listener is read below.
        idle();
        ArrayList<LocalMedia> picked = new ArrayList<>();
        LocalMedia shot = LocalMedia.create();
        shot.setRealPath(png.getAbsolutePath());
        picked.add(shot);
        // Calls the picker's result listener directly with one picked item whose real path is the
        // PNG, as if the user had chosen it.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(picked);
    }

    static void uploadServiceNotHere() throws Exception {
        // The token and domain come back, but the upload made with them fails, and the screens
        // report 图片上传失败!.
        Backend.server().function("getQiniuPicUptoken", p -> new JSONObject().fluentPut("token", "not-a-token").fluentPut("domain", "https://img.example/"));
    }

    @Test
    public void jiZanScreenshotIsShownAndItsFailedUploadReported() throws Exception {
        LCUser me = user("13900016201");
        uploadServiceNotHere();
        JiZanActivity screen = Robolectric.buildActivity(JiZanActivity.class).setup().get();
        TextView state = screen.findViewById(R.id.state);
        // With no order for this user, the state reads as not submitted.
        Backend.await(() -> "活动状态：未提交".equals(state.getText().toString()));

        pickScreenshot(screen, R.id.upload);
        Backend.await(() -> "图片上传失败!".equals(toast()));
        // The picked picture is shown even though its upload failed.
        assertNotNull(((ImageView) screen.findViewById(R.id.upload_img)).getDrawable());
        // A failed upload creates no jizan_order for the user.
        assertFalse(Backend.server().all("jizan_order").stream().anyMatch(o -> me.getObjectId().equals(o.getString("user_id"))));
    }

    @Test
    public void anOrderStateArrivingAfterTheScreenIsGoneIsDropped() throws Exception {
        LCUser me = user("13900016203");
        // An order in both tables gives each screen's query a result to deliver once it is
        // released.
        for (String table : new String[]{"jizan_order", "pingfen_order"}) {
            Backend.server().put(table, new JSONObject().fluentPut("user_id", me.getObjectId()).fluentPut("image", "http://127.0.0.1:1/j.jpg").fluentPut("state", 0));
        }
        for (Class<? extends Activity> screen : List.of(JiZanActivity.class, PingfenActivity.class)) {
            // the stand-in server answers one call at a time: a held call keeps the screen's query waiting
            CountDownLatch held = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            // Blocks until release is counted down, or 10 seconds pass.
            Backend.server().function("h40hold", p -> {
                held.countDown();
                try {
                    return release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Starts the held call and ignores its result and any error.
            LCCloud.callFunctionInBackground("h40hold", new HashMap<String, Object>()).subscribe(r -> { }, e -> { });
            // Waits until the server is busy with the held call, so the screen's query that
            // follows must queue behind it.
            held.await(10, TimeUnit.SECONDS);
            // Created, shown and destroyed while its query is still waiting.
            Robolectric.buildActivity(screen).setup().pause().stop().destroy();
            release.countDown();
            // Polls up to 500 × 10 ms = 5 seconds for the released query's answer to be posted to
            // the main looper, then runs it against the destroyed screen.
            for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pingfenShowsTheRejectedOrderAndReportsTheFailedUpload() throws Exception {
        LCUser me = user("13900016202");
        // A rejected order, state 2, with its reason in errmsg, which the state line must show.
        Backend.server().put("pingfen_order", new JSONObject().fluentPut("user_id", me.getObjectId()).fluentPut("state", 2).fluentPut("errmsg", "截图不清楚"));
        uploadServiceNotHere();
        PingfenActivity screen = Robolectric.buildActivity(PingfenActivity.class).setup().get();
        TextView state = screen.findViewById(R.id.state);
        Backend.await(() -> "活动状态：审核不通过，原因：截图不清楚".equals(state.getText().toString()));

        // On this screen the save button opens the picker.
        pickScreenshot(screen, R.id.save);
        Backend.await(() -> "图片上传失败!".equals(toast()));
        // Still exactly one order for the user: the failed upload neither adds nor removes one.
        assertEquals(1, Backend.server().all("pingfen_order").stream().filter(o -> me.getObjectId().equals(o.getString("user_id"))).count());
    }
}
