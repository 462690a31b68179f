/*
 * download saves the file inside saveDir under the URL's last path segment and reports percent
 * progress while it copies. On a read, write or HTTP failure it deletes the partial file and then
 * reports the failure. get hands out one lazily made instance, whose single OkHttpClient serves
 * every download.
 */
package com.daltatro.xiami.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file into a folder of the app's external files, on OkHttp's own thread; the listener
 * is called there too.
 */
public class DownloadUtil {

    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public static DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    public void download(Context context, String url, String saveDir, final OnDownloadListener listener) {
        File dir = new File(context.getExternalFilesDir(null), saveDir);
        // The mkdirs result is ignored. If the folder can't be made, opening the FileOutputStream
        // fails later, and the listener hears onDownloadFailed.
        dir.mkdirs();
        final File file = new File(dir, Uri.parse(url).getLastPathSegment());
        okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the output, the input and the response in reverse
                // order even when the code below throws. The output file already exists at this
                // point, so on a bad status it is left for the catch to delete.
                try (Response r = response; InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    // Any status outside 200–299 counts as a failure, so an error page's body is
                    // never kept as the download.
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    // contentLength is -1 when the server sends no length, and in that case no
                    // progress is reported at all.
                    long total = r.body().contentLength(), sum = 0;
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        sum += n;
                        if (total > 0) {
                            // The product is computed in long, so large files don't overflow:
                            // 5,000,000 of 10,000,000 bytes gives 50.
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                } catch (IOException e) {
                    file.delete();
                    listener.onDownloadFailed();
                    return;
                }
                // Reached only after the streams are closed, so the file is complete when the
                // listener gets its path.
                listener.onDownloadSuccess(file.getPath());
            }
        });
    }
}
