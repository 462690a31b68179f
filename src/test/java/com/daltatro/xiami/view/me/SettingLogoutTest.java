/*
 * Logs a user in, opens the Me tab and the settings screen from it, and taps logout. It then
 * checks that the LeanCloud session is gone, that the Me tab swaps the user panel for the login
 * view, and that the main pager is back on page 0. The fragment's view is taken from the Tools
 * singleton before logout and checked again afterwards, so the change must reach that same live
 * view.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.login.LoginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.leancloud.LCUser;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;

/** Logging out from the settings screen reached from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingLogoutTest {

    @Test
    public void logoutEndsTheSessionAndTheMeTabAsksToLogIn() throws Exception {
        Backend.start();
        // Clears the start flag on the shared Tools singleton and any current LCUser, so the login
        // below begins from a logged-out state.
        Tools.getInstance().isStart = false;
        LCUser.logOut();
        App.login("13801300031");
        MainActivity main = App.main();
        ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View me = Tools.getInstance().meFragment.getView();
        me.findViewById(R.id.me_vp).performClick();
        // While logged in, the user info panel must be showing before the logout.
        assertEquals(View.VISIBLE, me.findViewById(R.id.user_info).getVisibility());

        me.findViewById(R.id.sys_btn).performClick();
        // sys_btn starts the settings activity from main; the LoginTest helpers drive its
        // lifecycle around the logout click.
        ActivityController<SettingActivity> setting = LoginTest.open(main, SettingActivity.class);
        setting.get().findViewById(R.id.logout).performClick();
        LoginTest.close(setting);
        assertNull(LCUser.getCurrentUser());
        assertEquals(View.GONE, me.findViewById(R.id.user_info).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.login).getVisibility());
        // After logout the main pager is also moved back to its first page.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
