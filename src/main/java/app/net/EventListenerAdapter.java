/*
 * Passes six of OkHttp's call events to a MetricsEventListener as phase names: call start, DNS
 * end, connect end, response headers end, call end and call failed. That listener then records the
 * elapsed time to each one. The other events keep EventListener's empty defaults.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Response;

/**
 * Hands OkHttp's call phases on to a MetricsEventListener.
 */
public class EventListenerAdapter extends EventListener {
    private final MetricsEventListener listener;

    public EventListenerAdapter(MetricsEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void callStart(Call call) {
        listener.onEvent("callStart");
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        listener.onEvent("dnsEnd");
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        // Only a successful connect is recorded. If a second route also connects, its time
        // replaces the first one, because the events map is keyed by name.
        listener.onEvent("connectEnd");
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        listener.onEvent("responseHeadersEnd");
    }

    @Override
    public void callEnd(Call call) {
        listener.onEvent("callEnd");
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        // Failure is stored under its own key, so a finished call's map shows either callEnd or
        // callFailed as its last phase.
        listener.onEvent("callFailed");
    }
}
