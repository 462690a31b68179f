package com.daltatro.xiami;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.leancloud.LCUser;
import cn.leancloud.sms.LCSMS;
import cn.leancloud.sms.LCSMSOption;

/** Test support: the app as a user reaches it, from the launcher on. */
public class App {

    /** Builds the activity that {@code from} started, as the system would. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
    }

    /** The dialog showing once LoadActivity's start-up delay has passed. */
    public static Dialog consent() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ShadowDialog.getLatestDialog();
    }

    /** Runs LoadActivity to its end and returns the MainActivity it opens. */
    public static MainActivity startToMain(Activity load) throws Exception {
        Backend.await(() -> shadowOf(load).peekNextStartedActivity() != null);
        return (MainActivity) next(load);
    }

    /** A later start (consent given before) of a new process, up to MainActivity with its tabs. */
    public static MainActivity main() throws Exception {
        Backend.start(); // what YmjApplication.onCreate initialises once the consent is stored
        RuntimeEnvironment.getApplication().getSharedPreferences("hwsq", Context.MODE_PRIVATE).edit().putBoolean("sp_privacy", true).commit();
        Tools.getInstance().isStart = false;
        return startToMain(Robolectric.buildActivity(LoadActivity.class).setup().get());
    }

    /** Logs in (signing up if new) the phone user with the SMS code the stand-in server issued. */
    public static LCUser login(String phone) throws Exception {
        Backend.start();
        Backend.result(LCSMS.requestSMSCodeInBackground(phone, new LCSMSOption()));
        return Backend.result(LCUser.signUpOrLoginByMobilePhoneInBackground(phone, Backend.server().smsCode(phone)));
    }

    /** The loading overlay (Tools' ProgressDialog) was shown, and is gone again. */
    public static void hudGone() {
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressDialog);
        assertFalse(hud.isShowing());
    }
}
