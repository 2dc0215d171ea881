// Stand-in for the Tencent IM SDK class TIMElemType, written for this project; it does only what the app needs here.
package com.tencent;

public enum TIMElemType {
    Invalid, Custom, GroupSystem
}
