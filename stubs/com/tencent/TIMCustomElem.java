// Stand-in for the Tencent IM SDK class TIMCustomElem, written for this project; it does only what the app needs here.
package com.tencent;

public class TIMCustomElem extends TIMElem {
    private String desc = "";
    private byte[] data = new byte[0];
    private byte[] ext = new byte[0];
    private byte[] sound = new byte[0];

    public String getDesc() {
        return desc;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getExt() {
        return ext;
    }

    public byte[] getSound() {
        return sound;
    }
}
