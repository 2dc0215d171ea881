/*
 * Receives one of four outcomes of a HaibinHttpRequestHelper request.
 */
package com.caldeno.minimeeting4android2;

public interface IHttpResponseCallback {
    void onHttpRequestSucc(Object retObj);

    void onHttpRequestFailed(int httpCode, String desp);

    void onAppError(int retCode, String desp);

    void onHttpRequestWithException(Exception e);
}
