/*
 * Worker-thread step of resolveLinks for douyin.com links. It requests the link and takes the
 * final URL after OkHttp has followed redirects. It then posts RedirectSuccess, RedirectFailure
 * for a non-2xx response, or RedirectException when the call throws to the main looper, and each
 * of these continues resolution at index + 1.
 */
package com.daltatro.xiami.view.me;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class DouyinRedirectTask implements Runnable {
    final OneKeyTransActivity activity;
    final String url;
    /**
     * Position of this link in linkUrls; the follow-up runnable resumes at the next one.
     */
    final int index;
    final OneKeyTransActivity.UrlCallback callback;
    DouyinRedirectTask(OneKeyTransActivity activity, String url, int index, OneKeyTransActivity.UrlCallback callback) {
        this.activity = activity;
        this.url = url;
        this.index = index;
        this.callback = callback;
    }
    @Override
    public void run() {

        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // response.request() is the last request of the redirect chain, so this is the
                // landing URL rather than the short link.
                final String resultUrl = response.request().url().url().toString();
                new Handler(Looper.getMainLooper()).post(new RedirectSuccess(this, resultUrl));
            } else {
                new Handler(Looper.getMainLooper()).post(new RedirectFailure(this));
            }
            response.body().close();
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(new RedirectException(this));
        }
    }
}
