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

    public void setSender(String sender) {
        this.sender = sender;
    }

    public long getMsgUniqueId() {
        return msgUniqueId;
    }

    public void setMsgUniqueId(long msgUniqueId) {
        this.msgUniqueId = msgUniqueId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /** Returns 0 on success, as the SDK does. */
    public int addElement(TIMElem elem) {
        elements.add(elem);
        return 0;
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
