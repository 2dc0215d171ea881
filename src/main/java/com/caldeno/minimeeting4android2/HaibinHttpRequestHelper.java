/*
 * Sends one HTTP request and reports its outcome to an IHttpResponseCallback on the thread that
 * created the helper. go() builds an OkHttp request and executes it on a new thread. startHttpReq
 * does the same exchange with HttpURLConnection but blocks, so HaibinHttpRequestThread runs it.
 * For a 200 reply, both paths parse the body twice: first as HaibinHttpReqResult to check its
 * code, then, if that code is 0, as the caller's class. Each path posts one Message to the shared
 * handler, whose msg.what picks the callback method.
 */
package com.caldeno.minimeeting4android2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HaibinHttpRequestHelper<T> {
    private static final String TAG = "HaibinHelper";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    /**
     * url, method and needHaibinHttpReqHeader are read only when a request is built, so change
     * them before go() or startHttpReq().
     */
    public  String url;
    public  String method;
    /**
     * Gson parses the whole reply body, including the code and message fields, into this class
     * after the code check passes.
     */
    public  Class<T> succRspClazz;
    public  boolean needHaibinHttpReqHeader = false;

    /**
     * These are msg.what values posted to handler, and each one selects one callback method in
     * handleMessage.
     */
    static final int HTTP_REQ_SUCC = 0;
    static final int HTTP_REQ_FAILED = 1;
    static final int HTTP_REQ_APP_ERROR = 2;
    static final int HTTP_REQ_EXCEPTION = 3;
    static final String PARSE_RESPONSE_FAILED = "Parse http response failed";

    private static final int HAIBIN_API_RET_CODE_SUCC = 0;

    /**
     * Milliseconds. In this class only the HttpURLConnection path uses it, as its connect timeout;
     * the OkHttp path keeps the client's defaults.
     */
    static final int DEFAULT_TIMEOUT = 15000;
    private IHttpResponseCallback rspCallback = null;

    public HaibinHttpRequestHelper(String url, Class<T> succRspClazz,
                                   IHttpResponseCallback rspCallback)
    {
        this.url = url;
        this.method = METHOD_POST;

        // With a null callback the constructor returns before storing succRspClazz as well, and
        // handleMessage then ignores every message.
        if (null == rspCallback) {
            return;
        }

        this.succRspClazz = succRspClazz;
        this.rspCallback = rspCallback;
    }

    /**
     * Same as the constructor above, but uses the caller's method instead of always POST.
     */
    public HaibinHttpRequestHelper(String url, Class<T> succRspClazz,
                                   IHttpResponseCallback rspCallback, String method)
    {
        this.url = url;
        this.method = method;

        if (null == rspCallback) {
            return;
        }

        this.succRspClazz = succRspClazz;
        this.rspCallback = rspCallback;
    }

    /**
     * Returns at once; the outcome arrives later through handler.
     */
    public void go() {
        startHttpReqUsingOkHttp();
    }

    /**
     * Blocks for the whole exchange and sends no request body; Android rejects network calls on
     * the main thread, so run it on a worker.
     */
    final void startHttpReq() {
        try {
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u
                    .openConnection();
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setRequestMethod(method);
            if (needHaibinHttpReqHeader) {
                conn.setRequestProperty("dmaccesstokenheader", GlobalDataStore.selfAccountData.getCache().getData().getToken());
            }
            // Only status 200 is parsed. Any other code, e.g. 404, is posted as HTTP_REQ_FAILED
            // with that code and the reason phrase.
            if (200 == conn.getResponseCode()) {
                InputStream response = conn.getInputStream();
                byte[] buffer = CRCUtils.readStream(response);// 返回字符串
                // Decodes with the platform default charset.
                String body = new String(buffer);
                Gson gson = new Gson();
                HaibinHttpReqResult haibinHttpReqResult = gson.fromJson(body, HaibinHttpReqResult.class);

                // Example: the body {"code":3,"message":"x"} is posted as HTTP_REQ_APP_ERROR and
                // reaches onAppError(3, "x"); parsing into succRspClazz is skipped.
                if (haibinHttpReqResult.getCode() != HAIBIN_API_RET_CODE_SUCC) {
                    Message msg = handler.obtainMessage();
                    msg.what = HTTP_REQ_APP_ERROR;
                    msg.arg1 = haibinHttpReqResult.getCode();
                    msg.obj = haibinHttpReqResult.getMessage();
                    handler.sendMessage(msg);
                    return;
                }
                Log.d(TAG, "http rsp body ==> " + body);
                T ret = gson.fromJson(body, succRspClazz);
                Message msg = handler.obtainMessage();
                msg.what = HTTP_REQ_SUCC;
                msg.obj = ret;
                handler.sendMessage(msg);
            } else {
                Message msg = handler.obtainMessage();
                msg.what = HTTP_REQ_FAILED;
                msg.arg1 = conn.getResponseCode();
                msg.obj = conn.getResponseMessage();
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Any exception, including one Gson throws on a malformed body, is posted with the
            // exception itself as msg.obj.
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = HTTP_REQ_EXCEPTION;
            msg.obj = e;
            handler.sendMessage(msg);
        }
    }

    private void startHttpReqUsingOkHttp() {
        Request.Builder builder = new Request.Builder().url(url);
        // OkHttp rejects a POST without a body and a GET with one, so POST gets an empty body and
        // every other method gets null.
        builder.method(method, METHOD_POST.equals(method) ? RequestBody.create(null, new byte[0]) : null);
        if (needHaibinHttpReqHeader) {
            // The token is read here on the caller's thread, so an exception from this lookup
            // escapes go() instead of reaching the callback.
            builder.addHeader("dmaccesstokenheader", GlobalDataStore.selfAccountData.getCache().getData().getToken());
        }
        final Request request = builder.build();
        // The call is created on the caller's thread; only execute() runs on the worker thread
        // below.
        final Call call = new OkHttpClient().newCall(request);

        //异步请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the response on every exit, including the early
                // returns.
                try (Response response = call.execute()) {
                    if (null == response) {
                        Log.w(TAG, "http request onResponse null, Call: " + call);
                        Message msg = handler.obtainMessage();
                        msg.what = HTTP_REQ_FAILED;
                        msg.arg1 = -1;
                        msg.obj = "response is null.";
                        handler.sendMessage(msg);
                        return;
                    }

                    Log.d(TAG, "http request onResponse, Call: " + call + ", Rsp: " + response);

                    if (200 == response.code()) {
                        // string() reads the whole body into memory and can be called only once
                        // per response.
                        String body = response.body().string();
                        if (null == body) {
                            Message msg = handler.obtainMessage();
                            msg.what = HTTP_REQ_FAILED;
                            msg.arg1 = response.code();
                            msg.obj = PARSE_RESPONSE_FAILED;
                            handler.sendMessage(msg);
                            return;
                        }

                        Log.d(TAG, "http rsp body ==> " + body);
                        Gson gson = new Gson();
                        HaibinHttpReqResult haibinHttpReqResult = gson.fromJson(body, HaibinHttpReqResult.class);

                        // Same envelope check as startHttpReq: a nonzero code goes to onAppError
                        // with the server's message.
                        if (haibinHttpReqResult.getCode() != HAIBIN_API_RET_CODE_SUCC) {
                            Message msg = handler.obtainMessage();
                            msg.what = HTTP_REQ_APP_ERROR;
                            msg.arg1 = haibinHttpReqResult.getCode();
                            msg.obj = haibinHttpReqResult.getMessage();
                            handler.sendMessage(msg);
                            return;
                        }

                        T ret = gson.fromJson(body, succRspClazz);

                        Message msg = handler.obtainMessage();
                        msg.what = HTTP_REQ_SUCC;
                        msg.obj = ret;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = HTTP_REQ_FAILED;
                        msg.arg1 = response.code();
                        msg.obj = response.message();
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Network errors, parse errors and a missing body all end here as
                    // HTTP_REQ_EXCEPTION.
                    e.printStackTrace();
                    Message msg = handler.obtainMessage();
                    msg.what = HTTP_REQ_EXCEPTION;
                    msg.obj = e;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the helper, so that thread needs one, and every callback runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (rspCallback == null) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
                case HTTP_REQ_SUCC:
                    rspCallback.onHttpRequestSucc(msg.obj);
                    break;
                case HTTP_REQ_FAILED:
                    // These casts match what the senders put in msg.obj: a String for the FAILED
                    // and APP_ERROR codes, and the Exception for HTTP_REQ_EXCEPTION.
                    rspCallback.onHttpRequestFailed(msg.arg1, (String)msg.obj);
                    break;
                case HTTP_REQ_APP_ERROR:
                    rspCallback.onAppError(msg.arg1, (String)msg.obj);
                    break;
                case HTTP_REQ_EXCEPTION:
                    rspCallback.onHttpRequestWithException((Exception)msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
