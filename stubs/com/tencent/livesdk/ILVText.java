// Stand-in for the Tencent iLive SDK class ILVText, written for this project; it does only what the app needs here.
package com.tencent.livesdk;

public class ILVText {
    public enum ILVTextType {
        eC2CMsg, eGroupMsg
    }

    private String text = "";

    public String getText() {
        return text;
    }
}
