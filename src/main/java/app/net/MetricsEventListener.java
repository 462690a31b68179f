package app.net;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Milliseconds from its creation to each call phase, keyed by the phase name.
 */
public class MetricsEventListener {
    public final long startTime = SystemClock.elapsedRealtime();
    public final Map<String, Long> events = new LinkedHashMap<>();

    public synchronized void onEvent(String name) {
        events.put(name, SystemClock.elapsedRealtime() - startTime);
    }
}
