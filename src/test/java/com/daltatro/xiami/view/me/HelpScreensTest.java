/*
 * Builds each help or customer-service activity from an intent carrying its extras, then checks
 * the views it fills and what its buttons start. start points the given intent at the class and
 * runs the activity's full setup, and text reads one TextView by id. The customer-service test
 * puts the contact name and id on the shared Tools instance before any screen starts. It installs
 * com.tencent.mm only near the end, so the earlier open buttons hit the not-installed case.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.youth.banner.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Help and customer-service screens, started with the extras they read. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    static <T extends Activity> T start(Class<T> cls, Intent extras) {
        // setClass keeps the extras the caller already put on the intent and only fills in the
        // component.
        return Robolectric.buildActivity(cls, extras.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void helpPagesShowTheirContent() {
        assertNotNull(start(KaiTuanStudyActivity.class, new Intent()).findViewById(R.id.image4));
        assertNotNull(start(CanTuanStudyActivity.class, new Intent()).findViewById(R.id.image3));
        FanliDescActivity fanli = start(FanliDescActivity.class, new Intent().putExtra("desc", "返利说明").putExtra("rate", "30"));
        assertEquals("返利说明", text(fanli, R.id.desc));
        // The rate extra 30 appears inside a longer label rather than as the bare number.
        assertEquals("最高返 30%", text(fanli, R.id.rate));
        PicViewActivity pics = start(PicViewActivity.class, new Intent().putExtra("pics", "http://img.example/1.jpg,http://img.example/2.jpg"));
        // Two comma-separated addresses in pics give a banner with two real pages.
        assertEquals(2, ((Banner<?, ?>) pics.findViewById(R.id.banner)).getRealCount());

        HhrTeachActivity teach = start(HhrTeachActivity.class, new Intent());
        teach.findViewById(R.id.teach_one).performClick();
        Intent web = shadowOf(teach).getNextStartedActivity();
        assertEquals(SelItemWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.shop-app.example/wechat/getmoney", web.getStringExtra("websiteUrl"));
        MovieHelpActivity movie = start(MovieHelpActivity.class, new Intent());
        movie.findViewById(R.id.open2).performClick();
        assertEquals(WechatHelpActivity.class.getName(), shadowOf(movie).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customerServiceCopiesTheIdAndOpensTheChatApp() throws Exception {
        // Tools is a shared instance, so these values stay set for every later screen in this test
        // and reach both kefu screens.
        Tools.getInstance().mWeChatName = "小虾客服";
        Tools.getInstance().mWeChatId = "xiami_kf20";
        WechatKefu2Activity kefu2 = start(WechatKefu2Activity.class, new Intent());
        assertEquals("微信客服：小虾客服", text(kefu2, R.id.wechat_name));
        kefu2.findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) kefu2.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("xiami_kf20", clip.getPrimaryClip().getItemAt(0).getText().toString());
        kefu2.findViewById(R.id.open).performClick();
        // No package named com.tencent.mm is installed yet, so the open button ends in a toast
        // instead of an activity start.
        assertEquals("本机未安装微信应用", ShadowToast.getTextOfLatestToast());

        // A logged-in user is set up before WechatKefuActivity starts; the id it shows comes from
        // the same Tools field set above.
        App.login("13900020201");
        WechatKefuActivity kefu = start(WechatKefuActivity.class, new Intent());
        assertEquals("微信号：xiami_kf20", text(kefu, R.id.wechat_id));
        kefu.findViewById(R.id.open2).performClick();
        assertEquals("本机未安装微信应用", ShadowToast.getTextOfLatestToast());

        // Once com.tencent.mm is installed, the help screen's button both copies text and starts
        // that app's LauncherUI activity.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        WechatHelpActivity help = start(WechatHelpActivity.class, new Intent());
        help.findViewById(R.id.copy_open).performClick();
        assertEquals("示例公众号", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
