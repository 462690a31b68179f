package com.daltatro.xiami.view.me;

import static com.daltatro.xiami.view.me.MissionTest.install;
import static com.daltatro.xiami.view.me.MissionTest.list;
import static com.daltatro.xiami.view.me.MissionTest.missionTab;
import static com.daltatro.xiami.view.me.MissionTest.tap;
import static com.daltatro.xiami.view.me.MissionTest.toast;
import static com.daltatro.xiami.view.me.MissionTest.wxUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.ShareUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import cn.leancloud.LCUser;

/** Inviting friends and sharing pictures, with a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** Serves a w×h PNG picture on 127.0.0.1 and returns its address. */
    public static String picture(int w, int h) throws Exception {
        // The image is a blank w by h picture; only its size matters, as the 1100-wide poster
        // check shows.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the returned address; each call starts a new server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same PNG, so the /p.png suffix is never checked.
        server.createContext("/", x -> {
            // The length sent equals the bytes written next, so the client receives one complete
            // body.
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
    }

    /** WeChat installed, permissions granted, storage mounted where ShareUtil (maybe loaded by an earlier test) keeps its pictures. */
    public static void canShare() throws Exception {
        install("com.tencent.mm");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The static field is read by reflection with dir.get(null); its grandparent directory
        // becomes the external storage root, so the path ShareUtil already holds lies inside
        // mounted storage.
        Field dir = ShareUtil.class.getDeclaredField("sharePicPath");
        dir.setAccessible(true);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get((String) dir.get(null)).getParent().getParent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void invitePageListsFriendsCopiesTheShortLinkAndSharesThePoster() throws Exception {
        LCUser me = wxUser("13900017001", "invite_id", 170017);
        // One invited friend with state 3, which the page must show as already rewarded.
        Backend.server().put("wx_invite_user", new JSONObject().fluentPut("invite_user_id", me.getObjectId()).fluentPut("name", "h17 friend").fluentPut("state", 3));
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        Backend.server().function("get_normal_short_url", p -> {
            asked.set(p);
            return "https://s.example/h17";
        });
        MainActivity main = App.main();
        MissionFragment f = missionTab(main);
        // The mission is chosen by its title among missionArr, and the screen it opens is taken as
        // an Invite2Activity.
        tap(list(f), f.missionArr, "邀好友 得红包");
        Invite2Activity page = (Invite2Activity) App.next(main);
        LinearLayout friends = page.findViewById(R.id.friend_list);
        Backend.await(() -> friends.getChildCount() == 1);
        assertEquals("h17 friend", ((TextView) friends.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("已奖励", ((TextView) friends.getChildAt(0).findViewById(R.id.state)).getText().toString());
        TextView num = page.findViewById(R.id.friend_num);
        // Only the start of the count line is checked, up to the comma after 1.
        Backend.await(() -> num.getText().toString().startsWith("当前有效好友数: 1,"));
        assertEquals("170017", ((TextView) page.findViewById(R.id.invite_id)).getText().toString());

        page.findViewById(R.id.copy_link).performClick();
        Backend.await(() -> "链接已复制".equals(toast()));
        // The long link sent for shortening must end with the user's object id, and the copied
        // text must end with the short link the function returned.
        assertTrue(asked.get().getString("normal_url").endsWith(me.getObjectId()));
        ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("https://s.example/h17"));
        page.findViewById(R.id.qr_code).performClick();
        assertNotNull(((BitmapDrawable) ((ImageView) page.findViewById(R.id.qr_pic)).getDrawable()).getBitmap());

        canShare();
        // The first poster address is swapped for a local 1100 by 1800 picture, so the width check
        // afterwards shows the poster was built from it.
        page.imageUrls.set(0, picture(1100, 1800));
        page.findViewById(R.id.share_to_wx).performClick();
        // The share intent appears later, so the test peeks until one is queued and then takes it.
        Backend.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1100, page.posterBitmap.getWidth());
    }

    /** Taps WeChat in the share menu that is showing and returns what the share opened. */
    public static Intent shareToWechat(Activity page) throws Exception {
        // Relies on the latest popup window being the share menu and clicks its weixinghaoyou
        // item.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.weixinghaoyou).performClick();
        Backend.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
        return share;
    }

    @Test
    public void officialAccountInviteBuildsThePosterFromTheInviteLink() throws Exception {
        LCUser me = wxUser("13900017002", "is_gzh_tuisong", 1);
        Backend.server().put("wx_invite_user", new JSONObject().fluentPut("invite_user_id", me.getObjectId()).fluentPut("state", 3));
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        Backend.server().function("wechat_invite_url", p -> {
            asked.set(p);
            return "{\"code\":0,\"url\":\"https://s.example/h17wx\"}";
        });
        MainActivity main = App.main();
        MissionFragment f = missionTab(main);
        tap(list(f), f.missionArr, "邀好友关注小鹿公众号");
        InviteWechatActivity page = (InviteWechatActivity) App.next(main);
        TextView num = page.findViewById(R.id.title7);
        // The count here has no space after the colon and no trailing text, unlike
        // Invite2Activity's line.
        Backend.await(() -> "当前有效好友数:1".equals(num.getText().toString()));

        canShare();
        posters(page).set(0, picture(800, 1700));
        page.findViewById(R.id.invite).performClick();
        // Clicking invite copies the share text, sends the user's object id to wechat_invite_url
        // as user_id, and leaves the share menu open for shareToWechat.
        Backend.await(() -> "分享文案已经复制".equals(toast()));
        assertEquals(me.getObjectId(), asked.get().getString("user_id"));
        assertNotNull(shareToWechat(page).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aNewUsersOfficialAccountScreenShowsTheSwitchOn() throws Exception {
        wxUser("13900017006");
        Invite2Activity invite = Robolectric.buildActivity(Invite2Activity.class).setup().get();
        invite.findViewById(R.id.share_to_gzh).performClick();
        Backend.await(() -> shadowOf(invite).peekNextStartedActivity() != null);
        // A user made with no extra fields must see the s_v switch on in the screen that
        // share_to_gzh opens.
        assertTrue(((Switch) App.next(invite).findViewById(R.id.s_v)).isChecked());
    }

    @Test
    public void webSharePictureGetsTheQrCodeAndIsShared() throws Exception {
        wxUser("13900017003");
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        Backend.server().function("get_normal_short_url", p -> {
            asked.set(p);
            return "https://s.example/h17pic";
        });
        canShare();
        // as SelItemWeb opens it for a page's share: link
        SharePicActivity page = Robolectric.buildActivity(SharePicActivity.class, new Intent().putExtra("share_pic_url", picture(750, 1334))
                .putExtra("invite_url", "https://invite.example/h17").putExtra("left", 40).putExtra("top", 900).putExtra("width", 200)).setup().get();
        // The invite_url extra is sent as normal_url to get_normal_short_url, and a popup menu
        // must appear once the picture is ready.
        page.findViewById(R.id.invite).performClick();
        Backend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        assertEquals("https://invite.example/h17", asked.get().getString("normal_url"));
        assertNotNull(shareToWechat(page).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aPictureThatDoesNotLoadIsNotShared() throws Exception {
        wxUser("13900017004");
        SharePicActivity page = Robolectric.buildActivity(SharePicActivity.class, new Intent().putExtra("share_pic_url", "http://127.0.0.1:1/none.png")
                .putExtra("desc", "h17 desc")).setup().get();
        page.findViewById(R.id.invite).performClick();
        Backend.await(() -> "生成推广图出错，请重试 或 联系客服".equals(toast()));
        // Null means the failed load started no share intent.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aPosterThatDoesNotLoadEndsTheLoadingOverlay() throws Exception {
        wxUser("13900017007");
        Backend.server().function("get_normal_short_url", p -> "https://s.example/h17n");
        Invite2Activity page = Robolectric.buildActivity(Invite2Activity.class).setup().get();
        page.imageUrls.set(0, "http://127.0.0.1:1/none.png");
        page.findViewById(R.id.share_to_wx).performClick();
        Backend.await(() -> "生成海报出错，请重试 或 联系客服".equals(toast()));
        // The latest dialog is the loading overlay, which must be dismissed on the error path and
        // not left up behind the toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCirclePosterThatDoesNotLoadEndsTheLoadingOverlay() throws Exception {
        wxUser("13900017008");
        Backend.server().function("get_normal_short_url", p -> "https://s.example/h17c");
        InviteWxCircleActivity circle = Robolectric.buildActivity(InviteWxCircleActivity.class).setup().get();
        // Waiting for the copied text to end with the download link first ensures the short link
        // has arrived before the poster is made to fail.
        Backend.await(() -> copied(circle).endsWith("下载链接:https://s.example/h17c"));
        posters(circle).set(0, "http://127.0.0.1:1/none.png");
        circle.findViewById(R.id.weixin).performClick();
        Backend.await(() -> "生成推广图出错，请重试 或 联系客服".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The screen's fixed poster addresses, for the test to point at its own server. */
    static List<String> posters(Activity page) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so each screen passed in must
        // declare its own imageUrls; the list returned is the screen's own, so set changes what it
        // loads.
        Field urls = page.getClass().getDeclaredField("imageUrls");
        urls.setAccessible(true);
        // The cast is unchecked and assumes the field holds a List of String.
        return (List<String>) urls.get(page);
    }

    static String copied(Activity page) {
        // Clicks copy_code and then reads the clipboard's first item, so the result is what this
        // click just copied.
        page.findViewById(R.id.copy_code).performClick();
        return ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void theOldInviteScreenSharesItsPosterToWechat() throws Exception {
        wxUser("13900017007", "invite_id", 170017);
        Backend.server().function("get_normal_short_url", p -> "https://s.example/h17i");
        canShare();
        InviteActivity page = Robolectric.buildActivity(InviteActivity.class).setup().get();
        posters(page).set(0, picture(600, 1100));
        page.findViewById(R.id.weixin).performClick();
        Backend.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theInviteScreensNothingOpensWorkWhenStarted() throws Exception {
        // The invite_id 170015 is what the QR screen's copied text and the mini-program request
        // are both checked for.
        LCUser me = wxUser("13900017005", "invite_id", 170015);
        Backend.server().function("get_normal_short_url", p -> "https://s.example/h17o");
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // get_mini_qrcode answers with a 140 by 140 PNG encoded as Base64, which the QR screen
        // must show as a BitmapDrawable.
        ImageIO.write(new BufferedImage(140, 140, BufferedImage.TYPE_INT_RGB), "png", png);
        Backend.server().function("get_mini_qrcode", p -> {
            asked.set(p);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        });

        HowInviteActivity how = Robolectric.buildActivity(HowInviteActivity.class).setup().get();
        how.findViewById(R.id.back_btn).performClick();
        // The back button finishes the screen.
        assertTrue(how.isFinishing());

        InviteQrcodeActivity qr = Robolectric.buildActivity(InviteQrcodeActivity.class).setup().get();
        Backend.await(() -> ((ImageView) qr.findViewById(R.id.qr_pic)).getDrawable() instanceof BitmapDrawable);
        // The copied text has the short link, a separator line, and then the invite id 170015
        // between asterisks.
        assertTrue(copied(qr).contains("https://s.example/h17o\n------\n复制这条信息*170015*"));

        InviteActivity old = Robolectric.buildActivity(InviteActivity.class).setup().get();
        Backend.await(() -> copied(old).endsWith("下载链接:https://s.example/h17o"));
        canShare();
        InviteWxCircleActivity circle = Robolectric.buildActivity(InviteWxCircleActivity.class).setup().get();
        Backend.await(() -> copied(circle).endsWith("下载链接:https://s.example/h17o"));
        posters(circle).set(0, picture(900, 1600));
        circle.findViewById(R.id.weixin).performClick();
        Backend.await(() -> shadowOf(circle).peekNextStartedActivity() != null);
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", shadowOf(circle).getNextStartedActivity().getComponent().getClassName());
        // com.tencent.mobileqq is installed only now, after the WeChat share and before the QQ
        // button is tried.
        install("com.tencent.mobileqq");
        circle.findViewById(R.id.qq).performClick();
        Backend.await(() -> shadowOf(circle).peekNextStartedActivity() != null);
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", shadowOf(circle).getNextStartedActivity().getComponent().getClassName());

        InviteMiniActivity mini = Robolectric.buildActivity(InviteMiniActivity.class).setup().get();
        posters(mini).set(0, picture(600, 1100));
        mini.findViewById(R.id.invite).performClick();
        Backend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // The mini-program request's sendDataStr must carry uid=170015, the user's invite id.
        assertTrue(asked.get().getString("sendDataStr").contains("uid=170015"));
        assertNotNull(shareToWechat(mini).getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
