/*
 * Holds the outcome of one HTTP request: either a response, whose code and message are copied from
 * it, or an IOException with a code, plus the error text, the retry count and the metrics listener
 * of the attempt. The fields are public and are set through the constructors or the setters.
 * finished and notifyResult let a thread that waits on this object's monitor be woken once another
 * thread declares the result final.
 */
package app.net;

import java.io.IOException;

import okhttp3.Response;

public class ApiResult {
    public String url;
    public int code;
    public IOException exception;
    public Response response;
    public String message;
    public String errorMessage;
    public int retryCount;
    public MetricsEventListener metricsListener;
    /**
     * Becomes true only in notifyResult, which holds this object's lock, so a waiter that tests it
     * while synchronized on the object can't miss the notifyAll.
     */
    public boolean finished;

    public ApiResult(String url) {
        this.url = url;
    }

    public ApiResult(String url, int code, IOException exception) {
        this.url = url;
        this.code = code;
        this.exception = exception;
    }

    public ApiResult(String url, Response response) {
        this.url = url;
        setResponse(response);
    }

    /**
     * Needs a non-null response, because the code and message are read from it at once; the
     * url-and-response constructor relies on this too.
     */
    public void setResponse(Response response) {
        this.response = response;
        this.code = response.code();
        this.message = response.message();
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setException(IOException exception) {
        this.exception = exception;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setMetricsListener(MetricsEventListener metricsListener) {
        this.metricsListener = metricsListener;
    }

    /**
     * Marks the result final and wakes any thread waiting on it.
     */
    public synchronized void notifyResult() {
        finished = true;
        notifyAll();
    }
}
