/*
 * Tests the settings screen opened from the Me tab. The settings helper selects tab 4, drains the
 * activities started so far and clicks sys_btn, so App.next returns the settings screen. One test
 * runs logged out and checks the hidden logout button, the about page version and clearing the
 * cache directory. The other logs in, stubs del_user, confirms account deletion and checks the
 * session, toast and pager.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.SpecialTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.leancloud.LCUser;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;

/** The settings screen, opened from tab 4: about, clearing the cache, deleting the account (logging out: SettingLogoutTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Returns the activity that sys_btn starts from the Me fragment held by Tools.
     */
    private static Activity settings(MainActivity main) throws Exception {
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        Tools.getInstance().meFragment.getView().findViewById(R.id.sys_btn).performClick();
        return App.next(main);
    }

    @Test
    public void aboutAndClearingTheCache() throws Exception {
        LCUser.logOut();
        Activity settings = settings(App.main());
        // Logged out, the logout row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.logout).getVisibility());
        settings.findViewById(R.id.about).performClick();
        Activity about = App.next(settings);
        assertTrue(about instanceof AboutUs);
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

        // The file sits in an img subfolder of the cache dir; the check after clearing needs the
        // whole folder gone, not just the file.
        File cached = new File(settings.getCacheDir(), "img/a.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        settings.findViewById(R.id.clear).performClick();
        assertFalse(cached.getParentFile().exists());
        assertEquals("清除完成!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingTheAccountAsksThenCallsTheServer() throws Exception {
        LCUser user = App.login("13914039002");
        Backend.server().function("del_user", p -> "ok");
        MainActivity main = App.main();
        Activity settings = settings(main);
        // zhuxiao opens a confirm dialog, and only its confirm button calls del_user.
        settings.findViewById(R.id.zhuxiao).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn).performClick();
        // The settings screen finishing marks the deletion as done; the session, toast and pager
        // are checked after it.
        Backend.await(settings::isFinishing);
        assertNull(LCUser.getCurrentUser());
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
