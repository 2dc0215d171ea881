// Stand-in for the Tencent IM SDK class TIMElem, written for this project; it does only what the app needs here.
package com.tencent;

public class TIMElem {
    protected TIMElemType type = TIMElemType.Invalid;

    public TIMElemType getType() {
        return type;
    }
}
