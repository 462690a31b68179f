/*
 * Opens settings from the Me tab and taps the update check. Its update address does not resolve in
 * the test, so the check fails, and the test waits for XUpdate to log that failure with an
 * IOException attached.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.SpecialTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

import me.majiajie.pagerbottomtabstrip.PageNavigationView;

/** Settings' update check: the update address doesn't resolve here, so the check fails and, as XUpdate's default does, only logs it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void aFailedCheckIsLogged() throws Exception {
        MainActivity main = App.main();
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        Tools.getInstance().meFragment.getView().findViewById(R.id.sys_btn).performClick();
        Activity settings = App.next(main);
        settings.findViewById(R.id.update).performClick();
        // Polls until XUpdate logs something, since the check runs in the background.
        Backend.await(() -> !ShadowLog.getLogsForTag("XUpdate").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("XUpdate").get(0).throwable instanceof IOException);
    }
}
