/*
 * Checks that LoadActivity2 reads the app_config record, copies its mQQStr into the Tools
 * singleton and then starts MainActivity.
 */
package com.daltatro.xiami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** LoadActivity2, the older splash: it applies the app_config record and opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class OldStartTest {

    @Test
    public void loadActivity2AppliesTheConfigAndOpensMain() throws Exception {
        Backend.start().all("app_config").get(0).put("mQQStr", "h19aqq");
        // Tools is one instance for the whole JVM, so isStart is cleared here as a new process
        // would have it.
        Tools.getInstance().isStart = false;
        LoadActivity2 load = Robolectric.buildActivity(LoadActivity2.class).setup().get();
        Backend.await(() -> shadowOf(load).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
        assertEquals("h19aqq", Tools.getInstance().mQQStr);
    }
}
