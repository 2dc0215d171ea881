// Stand-in for the Tencent iLive SDK class ILVText, written for this project; it does only what the app needs here.
package com.tencent.livesdk;

public class ILVText {
    public enum ILVTextType {
        eC2CMsg, eGroupMsg
    }

    private String text = "";
    private String destId = "";
    private ILVTextType type = ILVTextType.eGroupMsg;

    public ILVText() {
    }

    public ILVText(String text, String destId) {
        this.text = text;
        this.destId = destId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDestId() {
        return destId;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public ILVTextType getType() {
        return type;
    }

    public void setType(ILVTextType type) {
        this.type = type;
    }
}
