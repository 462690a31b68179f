/*
 * Runs the login and sign-up screens on Robolectric against a test server that each test restarts
 * with no user logged in and no WeChat test user. Helpers open the activity another one started,
 * close a finished one, register an installed package, and type the phone, captcha and SMS code.
 * The tests check that an action gated on login or on a bound phone runs once the user gets
 * through. They also check that the one-key screen falls back to SMS when showPhone is off, that
 * SMS codes are checked, and that WeChat login creates a user once and reuses it.
 */
package com.daltatro.xiami.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.BindPhoneUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.me.NotifyActivity;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import cn.leancloud.LCUser;
import cn.leancloud.sms.LCCaptchaDigest;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import standin.leancloud.LeanCloudServer;

/** Login and sign-up: the gate, the one-key screen's fallback to SMS, SMS login, WeChat login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static LeanCloudServer server;

    @Before
    public void loggedOut() throws Exception {
        server = Backend.start();
        Tools.getInstance().isStart = false;
        LCUser.logOut();
        // Clears any WeChat test user an earlier test left, so WeChat login fails unless a test
        // sets one.
        Platform.setTestUser(Wechat.NAME, null, null, null, null, null);
    }

    /** Builds the activity that {@code from} started, as the system would, keeping its controller. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so a later peek on the same
        // activity sees only what was started afterwards.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building from the real intent keeps its extras, and setup drives the screen to resumed.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    public static void close(ActivityController<?> screen) {
        assertTrue(screen.get().isFinishing());
        // Only a screen that finished itself is closed, and the controller then runs it down to
        // destroyed.
        screen.pause().stop().destroy();
    }

    public static void installed(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package with the shadow package manager so the app sees it as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static String toast() {
        // Idles the main looper first so toasts posted from background work are shown before the
        // latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the phone and the captcha the screen shows, asks for the SMS code and waits until it is sent. */
    static void requestCode(Activity screen, String phone) throws Exception {
        String[] captcha = new String[1];
        // Polls the server until it has issued a captcha. The left side keeps the first value, so
        // later polls don't overwrite it.
        Backend.await(() -> captcha[0] != null || (captcha[0] = server.captchaCode()) != null);
        long delivered = System.currentTimeMillis() + 300;
        // Waits at least 300 ms of wall-clock time before typing.
        Backend.await(() -> System.currentTimeMillis() > delivered);
        ((EditText) screen.findViewById(R.id.userName)).setText(phone);
        ((EditText) screen.findViewById(R.id.captcha)).setText(captcha[0]);
        screen.findViewById(R.id.get_code).performClick();
        // showedToast matches any toast since the last reset, not only the latest one.
        Backend.await(() -> ShadowToast.showedToast("验证码发送成功!"));
    }

    static void enterCode(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.code)).setText(code);
        // The code is submitted with the login button on both the SMS screen and the bind screen.
        screen.findViewById(R.id.login).performClick();
    }

    @Test
    public void bindingAPhoneRunsTheWaitingAction() throws Exception {
        // A user with a username and password but no phone, logged in before the main activity
        // opens.
        LCUser wx = new LCUser();
        wx.setUsername("h13-nophone");
        wx.setPassword("h13-pw");
        Backend.result(wx.signUpInBackground());
        Backend.result(LCUser.logIn("h13-nophone", "h13-pw"));
        MainActivity main = App.main();
        server.captchaCode();
        boolean[] bound = {false};
        // setBindPhone gets the action to run after binding, and with no phone on the user it
        // starts CodeLoginView2 from main.
        BindPhoneUtils.setBindPhone(() -> bound[0] = true, main);
        ActivityController<CodeLoginView2> bind = open(main, CodeLoginView2.class);
        requestCode(bind.get(), "13801300003");
        enterCode(bind.get(), server.smsCode("13801300003"));
        Backend.await(bind.get()::isFinishing);
        close(bind);
        // The waiting action ran, and the phone landed on the same server row.
        assertTrue(bound[0]);
        assertEquals("13801300003", server.all("_User").stream().filter(u -> wx.getObjectId().equals(u.getString("objectId"))).findFirst().get().getString("mobilePhoneNumber"));
    }

    /** The user taps the notifications entry on the Me tab: an action for logged-in users. */
    static void openNotifications(MainActivity main) {
        ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While logged out, this tap opens LoginView2 instead of the notifications screen, as the
        // tests below check.
        Tools.getInstance().meFragment.getView().findViewById(R.id.notify_btn).performClick();
    }

    /** The address of the captcha picture the screen shows, once it has one. */
    static String captchaUrl(CodeLoginView screen) {
        try {
            // captchaDigest is a private field read by reflection, and it stays null until the
            // screen has fetched a captcha.
            Field digest = CodeLoginView.class.getDeclaredField("captchaDigest");
            digest.setAccessible(true);
            return digest.get(screen) == null ? null : ((LCCaptchaDigest) digest.get(screen)).getCaptchaUrl();
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test and keeps the cause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void gatedActionRunsAfterSmsSignUpReachedThroughTheOneKeyFallback() throws Exception {
        Tools.getInstance().showPhone = false; // the shipped app_config turns it on
        // The inviter's invite_id 61301 matches the one stored in MMKV below, which sign-up must
        // turn into a wx_invite_user record.
        JSONObject inviter = server.put("_User", new JSONObject().fluentPut("username", "h13-inviter").fluentPut("invite_id", 61301));
        server.function("create_newbie_gift", p -> "ok");
        server.function("invite_friend_suc_new", p -> 1);
        MainActivity main = App.main();
        MMKV.mmkvWithID("xmzk").edit().putString("xmzk_invite_id", "61301");
        server.captchaCode();

        openNotifications(main);
        ActivityController<LoginView2> login = open(main, LoginView2.class);
        // With showPhone off, tapping the title on the one-key screen opens the SMS screen.
        login.get().findViewById(R.id.title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<CodeLoginView> code = open(login.get(), CodeLoginView.class);
        close(login);
        // The gated notifications screen must not start before login.
        assertNull(shadowOf(main).peekNextStartedActivity());

        CodeLoginView screen = code.get();
        Backend.await(() -> captchaUrl(screen) != null);
        HttpURLConnection picture = (HttpURLConnection) new URL(captchaUrl(screen)).openConnection();
        assertEquals("image/png", picture.getContentType());
        // The captcha address serves a real PNG that ImageIO can decode.
        assertNotNull(ImageIO.read(picture.getInputStream()));
        // The privacy box is ticked before the code is requested.
        screen.findViewById(R.id.privacy_check).performClick();
        requestCode(screen, "13801300001");
        enterCode(screen, server.smsCode("13801300001"));
        Backend.await(screen::isFinishing);
        close(code);

        JSONObject user = server.all("_User").stream().filter(u -> "13801300001".equals(u.getString("mobilePhoneNumber"))).findFirst().get();
        assertEquals(1, user.getIntValue("agent_lv"));
        // An SMS sign-up gets a wx_union_id of phone_ plus the number, here phone_13801300001.
        assertEquals("phone_13801300001", user.getString("wx_union_id"));
        assertNotNull(user.getString("nickname"));
        List<JSONObject> invites = server.all("wx_invite_user").stream().filter(i -> user.getString("objectId").equals(i.getString("user_id"))).collect(Collectors.toList());
        assertEquals(inviter.getString("objectId"), invites.get(0).getString("invite_user_id"));
        assertTrue(MMKV.mmkvWithID("xmzk").getBoolean("has_open_newbie_gift", false));
        // After login, main starts the gated notifications screen it held back.
        assertEquals(NotifyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(user.getIntValue("invite_id") > 0);
        // A second sign-up gets a different invite_id.
        assertNotEquals(user.getIntValue("invite_id"), App.login("13801300004").getInt("invite_id"));
    }

    @Test
    public void oneKeyLoginRefusedWithoutTheSmsFallbackEndsTheLoading() throws Exception {
        MainActivity main = App.main();
        Tools.getInstance().showPhone = false;
        openNotifications(main);
        ActivityController<LoginView2> login = open(main, LoginView2.class);
        login.get().findViewById(R.id.title).performClick();
        // Without the SMS fallback, the one-key attempt ends in this toast.
        Backend.await(() -> ShadowToast.showedToast("您的手机不支持手机号登录"));
        App.hudGone();
    }

    @Test
    public void smsLoginChecksThePhoneAndTheCode() throws Exception {
        JSONObject known = server.put("_User", new JSONObject().fluentPut("username", "h13-known").fluentPut("mobilePhoneNumber", "13801300002").fluentPut("agent_lv", 2));
        server.captchaCode();
        ActivityController<CodeLoginView> code = Robolectric.buildActivity(CodeLoginView.class).setup();
        CodeLoginView screen = code.get();
        screen.findViewById(R.id.privacy_check).performClick();
        enterCode(screen, "123456");
        // Entering a code before any was requested is refused, with a hint to tap the get-code
        // button.
        assertEquals("请点击【获取验证码】", toast());
        requestCode(screen, "13801300002");

        String right = server.smsCode("13801300002");
        // Picks a wrong code that cannot equal the real one: 111111 if the real code is 000000,
        // and 000000 otherwise.
        enterCode(screen, right.equals("000000") ? "111111" : "000000");
        Backend.await(() -> ShadowToast.showedToast("验证码错误"));
        assertNull(LCUser.getCurrentUser());
        enterCode(screen, right);
        Backend.await(screen::isFinishing);
        assertEquals(known.getString("objectId"), LCUser.getCurrentUser().getObjectId());
        // The existing user logs in and keeps its stored agent_lv 2.
        assertEquals(2, LCUser.getCurrentUser().getInt("agent_lv"));
    }

    @Test
    public void emptyPhoneGetsNoCode() throws Exception {
        server.captchaCode();
        CodeLoginView screen = Robolectric.buildActivity(CodeLoginView.class).setup().get();
        String[] captcha = new String[1];
        Backend.await(() -> captcha[0] != null || (captcha[0] = server.captchaCode()) != null);
        long delivered = System.currentTimeMillis() + 300;
        Backend.await(() -> System.currentTimeMillis() > delivered);
        ((EditText) screen.findViewById(R.id.captcha)).setText(captcha[0]);
        screen.findViewById(R.id.get_code).performClick();
        Backend.await(() -> ShadowToast.showedToast("不是正确的手机号码，请检查"));
        // With no phone the request is refused, and get_code stays enabled.
        assertTrue(screen.findViewById(R.id.get_code).isEnabled());
    }

    @Test
    public void wechatLoginFailsWithoutTheAppsAnswerThenCreatesTheUserThenLogsItInAgain() throws Exception {
        server.function("create_newbie_gift", p -> "ok");
        MainActivity main = App.main();
        installed("com.tencent.mm");
        openNotifications(main);
        ActivityController<LoginView2> login = open(main, LoginView2.class);
        LoginView2 screen = login.get();
        screen.findViewById(R.id.privacy_check).performClick();
        screen.findViewById(R.id.login_txt).performClick();
        // No WeChat test user is set yet, so the login gets no answer and fails.
        Backend.await(() -> ShadowToast.showedToast("微信登录失败"));
        assertNull(LCUser.getCurrentUser());

        Platform.setTestUser(Wechat.NAME, "h13-openid", "h13-union", "h13-token", "微信用户13", "http://127.0.0.1/a.png");
        screen.findViewById(R.id.login_txt).performClick();
        Backend.await(screen::isFinishing);
        close(login);
        JSONObject user = server.all("_User").stream().filter(u -> "h13-union".equals(u.getString("wx_union_id"))).findFirst().get();
        assertEquals(user.getString("objectId"), LCUser.getCurrentUser().getObjectId());
        assertEquals("微信用户13", user.getString("nickname"));
        // The WeChat openid is stored as app_wx_openid, and the new user starts at agent_lv 1.
        assertEquals("h13-openid", user.getString("app_wx_openid"));
        assertEquals(1, user.getIntValue("agent_lv"));
        assertEquals(NotifyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        LCUser.logOut();
        openNotifications(main);
        login = open(main, LoginView2.class);
        login.get().findViewById(R.id.privacy_check).performClick();
        login.get().findViewById(R.id.login_txt).performClick();
        Backend.await(login.get()::isFinishing);
        close(login);
        assertEquals(user.getString("objectId"), LCUser.getCurrentUser().getObjectId());
        // The second WeChat login reuses the row, so there is still one user with that union id.
        assertEquals(1, server.all("_User").stream().filter(u -> "h13-union".equals(u.getString("wx_union_id"))).count());
        assertEquals(NotifyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
