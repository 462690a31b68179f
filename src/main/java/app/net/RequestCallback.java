/*
 * Contract for a request's caller: it supplies extra headers and receives the finished ApiResult.
 */
package app.net;

import java.util.Map;

public interface RequestCallback {
    Map<String, String> extraHeaders();

    void onResult(ApiResult result);
}
