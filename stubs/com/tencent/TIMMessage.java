// Stand-in for the Tencent IM SDK class TIMMessage, written for this project; it does only what the app needs here.
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMElem> elements = new ArrayList<TIMElem>();
    private String sender = "";
    private long msgUniqueId;
    private String msgId = "";

    public TIMMessage() {
    }

    public String getSender() {
        return sender;
    }

    public long getMsgUniqueId() {
        return msgUniqueId;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getElementCount() {
        return elements.size();
    }

    public TIMElem getElement(int i) {
        if (i < 0 || i >= elements.size()) {
            return null;
        }
        return elements.get(i);
    }
}
