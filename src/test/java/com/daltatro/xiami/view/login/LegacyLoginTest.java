/*
 * Walks the password screens of the old SDK on Robolectric. Each test starts the backend and logs
 * out first. One test signs up by SMS, sees the profile screen, resets the password, and then logs
 * in with only the new one. The others check a failed login and QQ login creating a user from the
 * QQ profile.
 */
package com.daltatro.xiami.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.leancloud.LCUser;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qq.QQ;
import standin.leancloud.LeanCloudServer;

/** The old password screens on the old SDK: sign up, the profile screen after it, password login and reset. */
@RunWith(RobolectricTestRunner.class)
public class LegacyLoginTest {

    static void type(ActivityController<?> screen, int id, String text) {
        ((EditText) screen.get().findViewById(id)).setText(text);
    }

    /**
     * Waits for the code-sent toast, then clears the recorded toasts so the next call must wait
     * for a new one instead of matching this one.
     */
    static void sent() throws Exception {
        Backend.await(() -> ShadowToast.showedToast("验证码发送成功!"));
        ShadowToast.reset();
    }

    @Test
    public void signUpShowsTheProfileThenPasswordLoginAndResetWork() throws Exception {
        LeanCloudServer server = Backend.start();
        Tools.getInstance().isStart = false;
        LCUser.logOut();
        App.main();
        ActivityController<LoginView> login = Robolectric.buildActivity(LoginView.class).setup();
        login.get().findViewById(R.id.register).performClick();
        ActivityController<RegisterView> register = LoginTest.open(login.get(), RegisterView.class);
        type(register, R.id.userName, "13801300021");
        register.get().findViewById(R.id.get_code).performClick();
        sent();
        // The code is read from the server's SMS record for that phone.
        type(register, R.id.code, server.smsCode("13801300021"));
        type(register, R.id.pass, "h13pass1");
        register.get().findViewById(R.id.register).performClick();
        Backend.await(register.get()::isFinishing);
        ActivityController<SetUserInfo> info = LoginTest.open(register.get(), SetUserInfo.class);
        // The nickname is read through the old AVUser SDK and compared with what the profile
        // screen shows.
        String nickname = AVUser.getCurrentUser().getString("nickname");
        assertEquals(nickname, ((TextView) info.get().findViewById(R.id.nickname)).getText().toString());

        LCUser.logOut();
        login.get().findViewById(R.id.login_error).performClick();
        ActivityController<FindPasswordView> find = LoginTest.open(login.get(), FindPasswordView.class);
        type(find, R.id.userName, "13801300021");
        find.get().findViewById(R.id.get_code).performClick();
        sent();
        type(find, R.id.code, server.smsCode("13801300021"));
        type(find, R.id.pass, "h13pass2");
        find.get().findViewById(R.id.reset).performClick();
        Backend.await(find.get()::isFinishing);

        type(login, R.id.userName, "13801300021");
        type(login, R.id.desc, "h13pass1");
        login.get().findViewById(R.id.login).performClick();
        // The old password is now refused, and nobody is logged in.
        Backend.await(() -> ShadowToast.showedToast("手机号或密码错误!"));
        assertNull(LCUser.getCurrentUser());
        type(login, R.id.desc, "h13pass2");
        login.get().findViewById(R.id.login).performClick();
        Backend.await(login.get()::isFinishing);
        // Logging in with the new password restores the user made at sign-up, checked by nickname.
        assertEquals(nickname, LCUser.getCurrentUser().getString("nickname"));
    }

    @Test
    public void aFailedPasswordLoginEndsTheLoading() throws Exception {
        Backend.start();
        Tools.getInstance().isStart = false;
        LCUser.logOut();
        App.main();
        ActivityController<LoginView> login = Robolectric.buildActivity(LoginView.class).setup();
        type(login, R.id.userName, "13801300022");
        type(login, R.id.desc, "h13pass1");
        login.get().findViewById(R.id.login).performClick();
        Backend.await(() -> ShadowToast.showedToast("手机号或密码错误!"));
        // Follows the failure toast, since the test's name says the loading must end.
        App.hudGone();
    }

    @Test
    public void qqLoginCreatesTheUserWithTheQqProfile() throws Exception {
        Backend.start();
        Tools.getInstance().isStart = false;
        LCUser.logOut();
        App.main();
        // The QQ test user has no union id and an avatar address ending in 40.
        Platform.setTestUser(QQ.NAME, "h13-qq-open", null, "h13-qq-token", "QQ用户13", "http://127.0.0.1/qq/40");
        ActivityController<LoginView> login = Robolectric.buildActivity(LoginView.class).setup();
        login.get().findViewById(R.id.button_qq).performClick();
        Backend.await(login.get()::isFinishing);
        // Cleared so other tests see no QQ test user.
        Platform.setTestUser(QQ.NAME, null, null, null, null, null);
        assertEquals("QQ用户13", LCUser.getCurrentUser().getString("nickname"));
        // The stored avatar swaps the trailing 40 of the QQ address for 100, as the expected value
        // shows.
        assertEquals("http://127.0.0.1/qq/100", LCUser.getCurrentUser().getString("avatar"));
        String id = LCUser.getCurrentUser().getObjectId();
        // The QQ openid is kept under authData.qq on the server row.
        assertEquals("h13-qq-open", Backend.server().all("_User").stream().filter(u -> id.equals(u.getString("objectId"))).findFirst().get()
                .getJSONObject("authData").getJSONObject("qq").getString("openid"));
    }
}
