// Stand-in for the Tencent IM SDK class TIMGroupSystemElemType, written for this project; it does only what the app needs here.
package com.tencent;

public enum TIMGroupSystemElemType {
    INVALID,
    TIM_GROUP_SYSTEM_DELETE_GROUP_TYPE
}
