/*
 * Sends OkHttp requests asynchronously and reports each outcome as an ApiResult. sendRequest
 * builds a request tagged with a soft reference to a fresh ApiResult. It then derives a
 * per-request client that carries a metrics listener and enqueues the call through enqueue2. A
 * failed call is retried once, and then either path fills in the ApiResult, notifies it and hands
 * it to the callback. The static userAgent and useGzip settings shape every request's headers.
 */
package app.net;

import android.text.TextUtils;

import com.union.common.utils.ExceptionUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.SocketTimeoutException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class HttpClientHelper {
 
    public static boolean useGzip ;
 
    public static String userAgent ;
 
    public OkHttpClient client = HttpUtils.createClient(null);
 
 
    public static ApiResult getResult(Request request) {
        return HttpClientHelper.findResult(request);
    }
 
    /**
     * A non-empty userAgent is sent as User-Agent; if it is empty, "gzip" is sent only when
     * useGzip is set; otherwise no User-Agent is added here.
     */
    public static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        HttpUtils.applyHeaders(builder, headers);
        if(!TextUtils.isEmpty(userAgent)) {
            builder.addHeader("User-Agent",userAgent);
        } else if(TextUtils.isEmpty(userAgent) && useGzip) {
            builder.addHeader("User-Agent","gzip");
        }
    }
 
    /**
     * 添加监听事件
     */
    public static void addEventListener(Request request, OkHttpClient.Builder builder) {
        // The listener is attached only while the request's tagged ApiResult is still reachable,
        // and the same instance is stored on that result.
        ApiResult result = HttpClientHelper.findResult(request);
        if(result != null) {
            MetricsEventListener eventListener = new MetricsEventListener();
            result.setMetricsListener(eventListener);
            EventListenerAdapter adapter = new EventListenerAdapter(eventListener);
            builder.eventListener(adapter);
        }
    }
 
    /**
     * 已请求标记为参数查找结果
     */
    public static ApiResult findResult(Request request) {
        // Returns null when there is no tag, when the tag is another type, or when the garbage
        // collector has cleared the referent. Callers then build a new ApiResult from the URL.
        Object tag = request == null ? null : request.tag();
        return tag instanceof SoftReference ? ((SoftReference<ApiResult>) tag).get() : null;
    }
 
    public static void enqueueRetry(HttpClientHelper helper, final OkHttpClient client, final Request req, final RequestCallback task,final int retryCount ) {
         helper.enqueue2(client,req,task,retryCount);
    }
 
     /**
      * The task's extra headers are merged into the caller's map, which is modified and overridden
      * key by key; when the caller passes null, the extra map itself is used.
      */
     public final Request buildRequest(String url, Map<String, String> headers, Map<String, ?> params, RequestCallback task) {
         Request.Builder builder = new Request.Builder().url(url).tag(newResultRef(url));
          if(task !=null){
              Map<String, String> extiaHeaders = task.extraHeaders();
              if(extiaHeaders!=null) {
                  if (headers != null) {
                      headers.putAll(extiaHeaders);
                  } else {
                      headers = extiaHeaders;
                  }
              }
          }
         HttpClientHelper.addHeaders(builder, headers);
         HttpUtils.applyParams(builder, params);
         return builder.build();
     }
     
 
     /**
      * 以异步迭带的方式添加重试
      */
     public final void  enqueue2(final OkHttpClient callClient, final Request request, final RequestCallback task ,final int retryCount) {
           
            // OkHttp runs both callbacks on its own dispatcher threads, not the main thread.
            callClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                 
                    // From sendRequest, the count starts at 0, so the first failure gives 1 and
                    // retries once; a second failure gives 2 and reports the error. That makes at
                    // most two attempts.
                    int retried = retryCount+1;
                    if(retried<=1) {
                         enqueueRetry(HttpClientHelper.this, callClient, request, task,retried);
                    } else {
                        String msg = String.valueOf(ExceptionUtils.describe(e));
                        int code = -101;
                        IOException exception = null;
                        String err = "网络异常！";
                        // A timeout reports -1001 with no exception attached; any other
                        // IOException reports -101 and keeps the exception.
                        if (e instanceof SocketTimeoutException) {
                            code = -1001;
                            err = "网络超时！";
                        } else {
                            exception = e;
                        }
                        ApiResult result = getResult(call.request());
                        if(result != null) {
                            result.setCode(code);
                            result.setException(exception);
                        } else {
                            result = new ApiResult(call.request().url().toString(),  code, exception);
                        }
                        result.setMessage(msg);
                        // This stores the count the failing attempt was made with, so it is 1 when
                        // reached through sendRequest.
                        result.setRetryCount(retryCount);
                        result.setErrorMessage(err);
                        // The result is notified before the task callback runs.
                        result.notifyResult();
                        if (task != null) {
                            task.onResult(result);
                        }
                    }
                }
 
                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) {
                    // Every HTTP response lands here whatever its status, and none is retried.
                    ApiResult result = getResult(call.request());
                    if(result != null) {
                        result.setResponse(response);
                    } else {
                        result = new ApiResult(call.request().url().toString(), response);
                    }
                    result.notifyResult();
                    if (task != null) {
                        task.onResult(result);
                    }
                }
            });
     }
 
     /**
      * A soft reference lets the result be reclaimed under memory pressure, which is why every
      * reader checks for null.
      */
     public final SoftReference<ApiResult> newResultRef(String url) {
        ApiResult result = new ApiResult(url);
        return  new SoftReference<>(result);
     }
 
     public OkHttpClient buildClient(Request request) {
         OkHttpClient.Builder clientBuilder = client.newBuilder();
         boolean onlyHttp = HttpUtils.configure(clientBuilder);
         HttpClientHelper.addEventListener(request, clientBuilder);
         // If HttpUtils.configure returns false, the configured builder, including the listener,
         // is dropped and a plain copy of client is used.
         return onlyHttp ?clientBuilder.build() : client.newBuilder().build();
     }
 
    /**
     * @param url 请求地址
     * @param headers 请求头
     * @param params 请求的格式，键值对
     * @param task 回调方法
     */
     public void  sendRequest(String url,Map<String,String> headers,Map<String,?> params,RequestCallback task) {
         Request request = buildRequest(url, headers,  params,task);
         OkHttpClient callClient = buildClient(request);
         enqueue2(callClient, request, task,0);
    }
 
 
}
