// Stand-in for the Tencent IM SDK class TIMGroupSystemElem, written for this project; it does only what the app needs here.
package com.tencent;

public class TIMGroupSystemElem extends TIMElem {
    private TIMGroupSystemElemType subtype = TIMGroupSystemElemType.INVALID;

    public TIMGroupSystemElemType getSubtype() {
        return subtype;
    }

}
