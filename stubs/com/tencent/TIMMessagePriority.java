// Stand-in for the Tencent IM SDK class TIMMessagePriority, written for this project; it does only what the app needs here.
package com.tencent;

public enum TIMMessagePriority {
    High, Normal
}
