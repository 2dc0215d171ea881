/*
 * Reads object metadata and whole images from the object storage server at Constants.cosUrl(),
 * identifying each object by a percent-encoded objectId. queryFileInfo goes through the HTTP
 * request helper and maps its four outcomes onto a single onCompleted call. downloadImage runs
 * OkHttp on a new thread, buffers the whole body, decodes it into a Bitmap, and hands both its
 * progress and its result to the main looper through the shared static mainHandler. The class is
 * static-only; appContext is also static state.
 */
package com.caldeno.minimeeting4android2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.cos.model.GetObjectMetadataResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads object metadata and images from the object storage. Every listener call runs on the main
 * thread (queryFileInfo must be called there, as HaibinHttpRequestHelper answers on its caller's
 * looper).
 */
public class TencentCOSHelper {
    private static final String TAG = "TencentCOSHelper";

    /**
     * Set once by InitBusinessHelper.
     */
    public static Context appContext;

    /**
     * Built on the main looper when the class loads, so anything posted from a download thread
     * runs on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private TencentCOSHelper() {
    }

    public interface IQueryCompleteListener {
        /**
         * info is null on failure, and desp then tells why.
         */
        void onCompleted(GetObjectMetadataResult info, String desp);
    }

    public interface IDownloadCompleteListener {
        void onProgress(int progress);

        void onDownloadCompleted(boolean succ, int length, String desp, Bitmap bitmap);
    }

    /**
     * The answer carries ctime in seconds.
     */
    public static void queryFileInfo(String objectId, final IQueryCompleteListener listener) {
        // The objectId is percent-encoded so characters such as & or spaces cannot break the query
        // string.
        String url = Constants.cosUrl() + "/cos/meta?objectId=" + CRCUtils.getPercentageEncoded(objectId);
        HaibinHttpRequestHelper httpReq = new HaibinHttpRequestHelper(url, CosMetaResult.class,
                new IHttpResponseCallback() {
                    @Override
                    public void onHttpRequestSucc(Object data) {
                        CosMetaResult meta = (CosMetaResult) data;
                        // Only ctime is copied into the storage library's metadata type; its other
                        // fields keep their default values.
                        GetObjectMetadataResult info = new GetObjectMetadataResult();
                        info.ctime = meta.ctime;
                        listener.onCompleted(info, "");
                    }

                    @Override
                    public void onAppError(int errCode, String errDesc) {
                        // Every failure path passes null info with a formatted description,
                        // matching the listener's contract.
                        listener.onCompleted(null, CRCUtils.formatAppErrorDescription(errCode, errDesc));
                    }

                    @Override
                    public void onHttpRequestFailed(int code, String des) {
                        listener.onCompleted(null, CRCUtils.formatHttpErrorDescription(code, des));
                    }

                    @Override
                    public void onHttpRequestWithException(Exception e) {
                        listener.onCompleted(null, "" + e);
                    }
                }, HaibinHttpRequestHelper.METHOD_GET);
        httpReq.go();
    }

    /**
     * Progress is a percentage of Content-Length, reported only when the length is known.
     */
    public static void downloadImage(String objectId, final IDownloadCompleteListener listener) {
        final String url = Constants.cosUrl() + "/cos/object?objectId=" + CRCUtils.getPercentageEncoded(objectId);

        // The blocking execute call needs a thread of its own; each download creates both a new
        // thread and a new OkHttpClient.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    ResponseBody body = response.body();
                    // A non-200 status or a missing body is reported as a failure with length 0,
                    // using the HTTP code and message.
                    if (200 != response.code() || null == body) {
                        response.close();
                        onDownloadCompleted(listener, false, 0,
                                CRCUtils.formatHttpErrorDescription(response.code(), response.message()), null);
                        return;
                    }

                    // contentLength is -1 when the length is unknown, and the total > 0 check
                    // below then skips progress reports.
                    long total = body.contentLength();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream in = body.byteStream();
                    byte[] buffer = new byte[1024 * 4];
                    // Starting at -1 ensures the first computed percentage is reported, even when
                    // it is 0.
                    int lastProgress = -1;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        if (total > 0) {
                            // With a total of 10000 bytes, reads of 4096, 8192 and 10000 bytes
                            // give 40, 81 and 100. The 100L keeps the product in long arithmetic,
                            // and min caps the value when more bytes arrive than were declared.
                            int progress = (int) Math.min(100, out.size() * 100L / total);
                            // Only changed percentages are posted, so at most 101 progress posts
                            // reach the main thread.
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                onProgress(listener, progress);
                            }
                        }
                    }
                    response.close();

                    byte[] bytes = out.toByteArray();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // decodeByteArray returns null for bytes that are not a decodable image; the
                    // byte count is still reported with the failure.
                    if (null == bitmap) {
                        onDownloadCompleted(listener, false, bytes.length, "decode image failed", null);
                        return;
                    }
                    onDownloadCompleted(listener, true, bytes.length, "", bitmap);
                } catch (Exception e) {
                    Log.w(TAG, "downloadImage " + url + " failed: " + e);
                    onDownloadCompleted(listener, false, 0, "" + e, null);
                }
            }
        }).start();
    }

    /**
     * The values are captured as finals and delivered later on the main thread, never on the
     * download thread.
     */
    private static void onProgress(final IDownloadCompleteListener listener, final int progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(progress);
            }
        });
    }

    private static void onDownloadCompleted(final IDownloadCompleteListener listener, final boolean succ,
                                            final int length, final String desp, final Bitmap bitmap) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadCompleted(succ, length, desp, bitmap);
            }
        });
    }

    /**
     * Gson bean of /cos/meta.
     */
    static class CosMetaResult {
        /**
         * Gson fills this field by name from the metadata answer.
         */
        long ctime;
    }
}
