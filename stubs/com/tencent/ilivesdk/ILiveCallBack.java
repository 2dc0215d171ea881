// Stand-in for the Tencent iLive SDK class ILiveCallBack, written for this project; it does only what the app needs here.
package com.tencent.ilivesdk;

public interface ILiveCallBack<T> {
    void onSuccess(T data);

    void onError(String module, int errCode, String errMsg);
}
