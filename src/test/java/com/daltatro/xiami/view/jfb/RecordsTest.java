/*
 * Exercises the paged record screens against the stub backend. records() logs a fresh user in and
 * stores 26 rows of one class: 25 owned by that user with timestamps one second apart, and one
 * owned by another user, so a correct screen shows 20 on its first page, 5 more after scrolling
 * and never the 26th. pages() runs records(), opens the screen and waits for both pages. Other
 * tests cover a refresh with nobody logged in, two overlapping load-more calls with the IO
 * scheduler made synchronous, and empty lists on every screen for a user with no records.
 */
package com.daltatro.xiami.view.jfb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.fulishe.XmCouponActivity;
import com.daltatro.xiami.view.fulishe.XmCouponBuyActivity;
import com.daltatro.xiami.view.me.NotifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;

import cn.leancloud.LCUser;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The record screens (and the notices' empty state; their list: MeTabTest): each lists the current user's records newest first, 20 a page, pages on as the list scrolls, and stays empty for a user without any. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Each login within a run takes the next value, so every test gets a user of its own;
     * String.format pads it to four digits.
     */
    private static int phones;

    private static LCUser login() throws Exception {
        return App.login("1391400" + String.format("%04d", phones++));
    }

    private static RecyclerView open(Class<? extends Activity> screen, Intent intent) {
        // setClass fills in the component, so an intent already carrying extras, such as buy(),
        // can start any of the screens.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        // setup drives the activity through create, start and resume, and the screen's list is
        // found by the shared id can_content_view.
        return Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.can_content_view);
    }

    /** Logs a new user in with 25 records of {@code cls} (and one of another user). */
    private static void records(String cls, String dateKey, Object... fields) throws Exception {
        LCUser user = login();
        // The bound is inclusive, so i runs 0 to 25: rows 0 to 24 belong to the user and row 25 to
        // "someone".
        for (int i = 0; i <= 25; i++) {
            JSONObject o = new JSONObject();
            // fields is read as alternating key and value pairs, so "money", 1.5 becomes money=1.5
            // on every row; an odd count would index past the end.
            for (int k = 0; k < fields.length; k += 2) o.put((String) fields[k], fields[k + 1]);
            o.put("user_id", i < 25 ? user.getObjectId() : "someone");
            o.put("title", "r" + i);
            // Instant.toString drops a zero fraction, so ".000" is inserted before the Z; row i is
            // i seconds after the base time, giving the rows a strict order on dateKey.
            o.put(dateKey, Instant.parse("2024-01-01T00:00:00Z").plusSeconds(i).toString().replace("Z", ".000Z"));
            Backend.server().put(cls, o);
        }
    }

    /** Logs a new user in with 25 records of {@code cls} (and one of another user), opens the screen and scrolls it to its end. */
    private static void pages(Class<? extends Activity> screen, Intent intent, String cls, String dateKey, Object... fields) throws Exception {
        records(cls, dateKey, fields);
        RecyclerView list = open(screen, intent);
        // The first page holds 20 of the user's 25 rows.
        Backend.await(() -> list.getAdapter().getItemCount() == 20);
        // Scrolling to the last row loads the next page; the other user's row must not appear, so
        // the count stops at 25.
        list.scrollToPosition(19);
        Backend.await(() -> list.getAdapter().getItemCount() == 25);
    }

    private static Intent buy() {
        // Extras the coupon-for-a-buy screen is opened with, both here and in the empty-list test.
        return new Intent().putExtra("data", "{\"discount_price\":20}").putExtra("activity_id", "a1").putExtra("quan_price", 5);
    }

    @Test
    public void awardRecords() throws Exception {
        pages(AwardRecordActivity.class, new Intent(), "award_record", "createdAt", "money", 1.5, "total_cash", 3.0);
    }

    @Test
    public void scoreRecords() throws Exception {
        pages(ScoreRecordActivity.class, new Intent(), "score_record", "createdAt", "score", 10, "total_score", 100);
    }

    @Test
    public void aRefreshWithNoUserLoggedInLeavesTheListEmpty() throws Exception {
        Backend.start();
        // The backend runs, but with the current user logged out the screen has no user to query
        // for.
        LCUser.logOut();
        RecyclerView list = open(ScoreRecordActivity.class, new Intent());
        CanRefreshLayout refresh = (CanRefreshLayout) list.getParent();
        refresh.autoRefresh();
        // The test treats the refresh layout's second child going GONE as the end of the load.
        Backend.await(() -> refresh.getChildAt(1).getVisibility() == View.GONE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The layout's pull-up while a load runs adds the page once; after the last page a refresh pages on again. The SDK's queries run on the calling thread here, so each answers in the looper step that sends it and two loads of one page would land together. */
    @Test
    public void aPullUpDuringALoadAddsThePageOnceAndARefreshPagesAgain() throws Exception {
        records("score_record", "createdAt", "score", 10, "total_score", 100);
        // Running IO work on the trampoline lets the two load-more calls below overlap as the
        // method's comment describes.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        try {
            RecyclerView list = open(ScoreRecordActivity.class, new Intent());
            ScoreRecordActivity screen = (ScoreRecordActivity) list.getContext();
            Backend.await(() -> list.getAdapter().getItemCount() == 20);
            screen.onLoadMore();
            // The second call comes before the first page's answer has been applied; the list must
            // still grow by one page only.
            screen.onLoadMore();
            // The wait accepts 25 or more and the assertion then demands exactly 25, so a double
            // append to 30 fails instead of hanging.
            Backend.await(() -> list.getAdapter().getItemCount() >= 25);
            assertEquals(25, list.getAdapter().getItemCount());

            list.scrollToPosition(24); // an empty page follows: paging stops
            // The looper runs for 100 ms so the load that finds the empty page can finish before
            // the refresh.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.scrollToPosition(0);
            ((CanRefreshLayout) list.getParent()).autoRefresh();
            Backend.await(() -> list.getAdapter().getItemCount() == 20);
            list.scrollToPosition(19);
            Backend.await(() -> list.getAdapter().getItemCount() == 25);
        } finally {
            // The IO scheduler handler is reset even on failure, so later tests in the same run do
            // not keep the trampoline.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }

    @Test
    public void cashRecords() throws Exception {
        // Cash rows also carry a state and a cash_date that every row shares.
        pages(CashRecordActivity.class, new Intent(), "cash_order", "createdAt", "num", 1.0, "state", 1, "cash_date", "2024-02-01T00:00:00.000Z");
    }

    @Test
    public void coupons() throws Exception {
        // Coupons are ordered by updatedAt, so that is the date key the rows are spread over.
        pages(XmCouponActivity.class, new Intent(), "xiami_coupon", "updatedAt", "state", 0, "use_price", 10, "prize", 5.0, "quan_end_time", "2030-01-01T00:00:00.000Z");
    }

    @Test
    public void couponsForABuy() throws Exception {
        pages(XmCouponBuyActivity.class, buy(), "xiami_coupon", "updatedAt", "state", 0, "use_price", 10, "prize", 5.0, "quan_end_time", "2030-01-01T00:00:00.000Z");
    }

    @Test
    public void legacyRecords() throws Exception {
        // Each pages call logs a new user in, so the four classes' rows never mix.
        pages(BonusRecordActivity.class, new Intent(), "bonus_record", "createdAt", "bonus", 1.0, "total_bonus", 2.0);
        pages(MdpRecordActivity.class, new Intent(), "md_record", "createdAt", "md", 1.0, "total_md", 2.0);
        pages(SubsidyRecordActivity.class, new Intent(), "subsidy_record", "createdAt", "subsidy", 1.0, "total_subsidy", 2.0);
        pages(VipRecordActivity.class, new Intent(), "vip_point_record", "createdAt", "point", 1, "total_point", 2);
    }

    @Test
    public void aUserWithoutRecordsSeesEmptyLists() throws Exception {
        // One fresh user with nothing stored is used for all ten screens below.
        login();
        Class<?>[] screens = {AwardRecordActivity.class, ScoreRecordActivity.class, CashRecordActivity.class, XmCouponActivity.class, XmCouponBuyActivity.class,
                BonusRecordActivity.class, MdpRecordActivity.class, SubsidyRecordActivity.class, VipRecordActivity.class, NotifyActivity.class};
        for (Class<?> screen : screens) {
            // Only XmCouponBuyActivity is opened with the buy extras; every other screen gets an
            // empty intent.
            RecyclerView list = open(screen.asSubclass(Activity.class), screen == XmCouponBuyActivity.class ? buy() : new Intent());
            Backend.await(() -> ((ViewGroup) list.getParent()).getChildAt(1).getVisibility() == View.GONE);
            // The screen's simple name is the assertion message, so a failure names the screen
            // that showed rows.
            assertEquals(screen.getSimpleName(), 0, list.getAdapter().getItemCount());
        }
    }
}
