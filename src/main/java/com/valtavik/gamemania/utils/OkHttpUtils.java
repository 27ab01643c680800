/*
 * Wraps one lazily built OkHttp client for GET requests, which run either blocking or queued with
 * a callback, and builds a URL probe and a file download on top of the queued form. Every public
 * entry point reaches init before newCall, so the shared client exists by the time a call is made.
 * The probe and the download report through their own callbacks, which run on OkHttp's worker
 * threads. The client is held in a static field and reused by every call.
 */
package com.valtavik.gamemania.utils;

import android.util.Log;

import com.valtavik.gamemania.interfaces.IDownloadEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import layaair.autoupdateversion.AutoUpdateAPK;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static final String TAG = OkHttpUtils.class.getSimpleName();
    /**
     * Shared by every request; null until the first init call.
     */
    private static OkHttpClient mHttpClient;

    /**
     * Builds the client only on first use, with 100 s to connect or write and 300 s to read.
     */
    private static void init() {
        if (null == mHttpClient) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(100, TimeUnit.SECONDS);
            builder.writeTimeout(100, TimeUnit.SECONDS);
            builder.readTimeout(300, TimeUnit.SECONDS);
            mHttpClient = builder.build();
        }
    }

    /**
     * Blocking GET that runs on the calling thread and returns the open response, which the caller
     * is responsible for closing.
     */
    public static Response getRequest(String url) throws IOException {
        init();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        final Request request = builder.build();
        return getRequest(request);
    }

    /**
     * Queued GET; the callback runs on an OkHttp worker thread rather than the caller's thread.
     */
    public static void getRequest(String url, Callback callback) {
        init();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        final Request request = builder.build();
        Call call = mHttpClient.newCall(request);
        call.enqueue(callback);
    }

    public static Response getRequest(Request request) throws IOException {
        init();
        Call call = mHttpClient.newCall(request);
        return call.execute();
    }

    public static void getRequest(Request request, Callback callback) {
        init();
        Call call = mHttpClient.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Probes a URL with a GET and reduces the outcome to one of the two callback methods. Both
     * calls pass null for every argument, so the callback learns only which method was called.
     */
    public static void checkUrlExist(final String url, final Callback callback) {
        getRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载不成功
                Log.i(TAG, "未找到补丁下载");
                callback.onFailure(null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, response.code() + " | " + response.body().contentLength());
                // The URL counts as valid only with status 200 and a positive length. An unknown
                // length, which OkHttp reports as -1 (for example on a chunked body), counts as
                // invalid.
                if (response.code() == 200 && response.body().contentLength() > 0) {
                    Log.i(AutoUpdateAPK.class.getSimpleName(), "此【" + url + "】有效");
                    callback.onResponse(null, null);
                } else {
                    Log.i(AutoUpdateAPK.class.getSimpleName(), "此【" + url + "】无效");
                    callback.onFailure(null, null);
                }
                // Reached after either branch, so the response is released whatever the outcome.
                response.close();
            }

        });
    }

    /**
     * Saves into the directory FileFormatUtils.getMainDirectory returns, under the name taken from
     * the URL.
     */
    public static void downloadFile(final String url, final IDownloadEntity callback) {
        downloadFile(url, callback, FileFormatUtils.getMainDirectory().getPath());
    }

    /**
     * Names the file after everything that follows the URL's last '/'.
     */
    public static void downloadFile(final String url, final IDownloadEntity callback, final String parentPath) {
        downloadFile(url, callback, parentPath, getNameFromUrl(url));
    }

    /**
     * Writes a successful response's body to parentPath/fileName, replacing any existing file; any
     * other status is reported as a failure. Progress is reported only when the whole percent
     * changes, and success follows once the stream ends. All callbacks run on the OkHttp worker
     * thread.
     */
    public static void downloadFile(final String url, final IDownloadEntity callback, final String parentPath, final String fileName) {
        getRequest(url, new Callback() {
            // Holds the latest whole percent across reads of this one download.
            private int progress = 0;

            @Override
            public void onFailure(Call call, IOException e) {
                callback.failure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[512];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // A non-2xx status becomes an exception, so the catch below reports it as a
                    // failure before any file is opened.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    long total = response.body().contentLength();
                    File file = new File(parentPath, fileName);
                    Log.i(TAG, "save download apk path = " + file.getPath());
                    // Opening the stream truncates any existing file of that name.
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    int lastProgress = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent of contentLength read so far; 51200 of 102400 bytes gives 50.
                        progress = (int) (sum * 1.0f / total * 100);
                        // Skips the callback while the whole percent is unchanged, so a 512-byte
                        // read that crosses no percent boundary reports nothing.
                        if (progress == lastProgress) {
                            continue;
                        } else {
                            lastProgress = progress;
                        }
                        //下载中
                        callback.progress(progress);
                    }
                    fos.flush();
                    // 下载完成
                    callback.success();
                } catch (Exception e) {
                    // Any exception, including write errors and the HTTP status one above, ends in
                    // one failure call carrying its message.
                    e.printStackTrace();
                    callback.failure(e.getMessage());
                } finally {
                    // The two streams are closed in separate blocks, so a failure closing one
                    // still lets the other close; close errors are only logged.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        Log.i(TAG, e.getMessage(), e);
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        Log.i(TAG, e.getMessage(), e);
                    }
                }
            }
        });
    }

    private static String getNameFromUrl(String url) {
        // "a/b/game.apk" yields "game.apk"; a URL ending in '/' yields an empty name.
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
