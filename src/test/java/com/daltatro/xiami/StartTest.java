/*
 * Runs the start as four separate scenarios. The first is a first start with the consent dialog,
 * its privacy link, acceptance and a walk over the five tabs. The second is a start with consent
 * already stored. The third is a deep link whose click value cannot be fully percent-decoded. The
 * fourth is declining, which must end the process. The backend is brought up once for the class,
 * and isStart is reset before each test because the Tools singleton lives on across tests.
 */
package com.daltatro.xiami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.AgreementWebView;
import com.daltatro.xiami.widget.PrivacyDialog2;
import com.daltatro.xiami.widget.SpecialTab;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import me.majiajie.pagerbottomtabstrip.PageNavigationView;

/** The start as a user meets it: the privacy consent on the first start, then MainActivity's five tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        Backend.server();
    }

    @Before
    public void newProcess() {
        Tools.getInstance().isStart = false;
    }

    @Test
    public void firstStartAsksConsentThenOpensTheFiveTabs() throws Exception {
        Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        Dialog privacy = App.consent();
        assertTrue(privacy.isShowing());
        TextView content = privacy.findViewById(R.id.privacy_content);
        // The consent text carries ClickableSpans, and the second one opens AgreementWebView with
        // type yinsi.html.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[1].onClick(content);
        Intent page = shadowOf(load).getNextStartedActivity();
        assertEquals(AgreementWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("yinsi.html", page.getStringExtra("type"));

        // Accepting stores sp_privacy as true in the hwsq preferences, and LoadActivity goes on to
        // MainActivity and finishes.
        privacy.findViewById(R.id.privacy_yes).performClick();
        MainActivity main = App.startToMain(load);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("hwsq", Context.MODE_PRIVATE).getBoolean("sp_privacy", false));
        assertTrue(load.isFinishing());

        PageNavigationView tabs = main.findViewById(R.id.tab);
        String[] labels = {"推荐", "生活", "购物车", "任务", "我"};
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Walking from the last tab down means each click moves the pager off its current page,
        // including tab 0, which a fresh ViewPager already shows.
        for (int i = 4; i >= 0; i--) {
            SpecialTab tab = (SpecialTab) tabs.getChildAt(i);
            assertEquals(labels[i], tab.getTitle());
            tab.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
        }
    }

    @Test
    public void laterStartSkipsTheConsent() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("hwsq", Context.MODE_PRIVATE).edit().putBoolean("sp_privacy", true).commit();
        Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        // With consent stored, whatever dialog shows after the start-up delay must not be the
        // privacy dialog.
        assertFalse(App.consent() instanceof PrivacyDialog2);
        assertTrue(App.startToMain(load) instanceof MainActivity);
    }

    @Test
    public void aDeepLinkWithABrokenEscapeKeepsItsClickValueRaw() {
        // xgStr is cleared first, so the assert sees only what this link sets. The query's %25 is
        // an escaped percent sign. After one decoding the value is abc%zzdef, whose %zz is no
        // valid escape, and the test expects exactly that string.
        Tools.getInstance().xgStr = "";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("xiami://open?click=abc%25zzdef"));
        Robolectric.buildActivity(LoadActivity.class, link).setup();
        assertEquals("abc%zzdef", Tools.getInstance().xgStr);
    }

    @Test
    @SuppressWarnings("removal")
    public void decliningEndsTheApp() throws Exception {
        Robolectric.buildActivity(LoadActivity.class).setup();
        Dialog privacy = App.consent();
        SecurityManager before = System.getSecurityManager();
        // The manager turns System.exit into a SecurityException that carries the status, so the
        // test sees exit 0 instead of the JVM stopping. checkPermission is left empty so that
        // installing this manager, and restoring the previous one, are allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            privacy.findViewById(R.id.privacy_no).performClick();
            // Reaching this line means the click returned without exiting.
            throw new AssertionError("the app went on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Declining stores no consent, so the next start asks again.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("hwsq", Context.MODE_PRIVATE).getBoolean("sp_privacy", false));
    }
}
