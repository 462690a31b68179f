/*
 * Helpers for OkHttp clients and requests. They build a client that goes through the given proxy
 * with 15-second connect and read timeouts, add headers to a request builder, and turn a parameter
 * map into a form body. configure switches off OkHttp's retry after a connection failure on a
 * builder and always returns true.
 */
package app.net;

import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtils {

    public static OkHttpClient createClient(Proxy proxy) {
        return new OkHttpClient.Builder().proxy(proxy)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public static void applyHeaders(Request.Builder builder, Map<String, String> headers) {
        // A null map means there are no extra headers; addHeader keeps duplicate names rather than
        // replacing them.
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * With params the request becomes a form POST; without them it stays a GET.
     */
    public static void applyParams(Request.Builder builder, Map<String, ?> params) {
        // A null map leaves the builder's method as it was.
        if (params == null) {
            return;
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // String.valueOf turns each value into text: a null value becomes "null" and {page: 2}
            // posts page=2.
            form.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        builder.post(form.build());
    }

    /**
     * HttpClientHelper retries on its own, so OkHttp's silent retry is turned off.
     */
    public static boolean configure(OkHttpClient.Builder builder) {
        builder.retryOnConnectionFailure(false);
        return true;
    }
}
