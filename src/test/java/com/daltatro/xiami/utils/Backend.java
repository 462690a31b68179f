package com.daltatro.xiami.utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cn.leancloud.LCQuery;
import io.reactivex.Observable;
import standin.leancloud.LeanCloudServer;

/** Test support: one LeanCloud stand-in server for the test JVM, the app's InitUtil pointed at it. */
public class Backend {

    private static LeanCloudServer server;

    /** The server, with the app's setting pointed at it (the app initialises the SDK itself). */
    public static synchronized LeanCloudServer server() throws Exception {
        if (server == null) {
            server = LeanCloudServer.start();
            System.setProperty("leancloud.server", server.url());
        }
        return server;
    }

    /** The server, with the SDK and MMKV initialised as the app does after the privacy consent. */
    public static LeanCloudServer start() throws Exception {
        server();
        InitUtil.initMMKV(RuntimeEnvironment.getApplication());
        InitUtil.applicationInitSdk(RuntimeEnvironment.getApplication());
        LCQuery.clearAllCachedResults(); // the SDK keeps cached query results across tests
        return server;
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds (callbacks come there from the SDK's threads). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The first item of an SDK call, waited for on the main looper where the app's callbacks run. */
    public static <T> T result(Observable<T> call) throws InterruptedException {
        AtomicReference<T> item = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        call.subscribe(item::set, error::set);
        await(() -> item.get() != null || error.get() != null);
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return item.get();
    }
}
