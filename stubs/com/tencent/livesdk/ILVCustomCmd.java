// Stand-in for the Tencent iLive SDK class ILVCustomCmd, written for this project; it does only what the app needs here.
package com.tencent.livesdk;

import com.tencent.TIMMessagePriority;

public class ILVCustomCmd {
    private ILVText.ILVTextType type = ILVText.ILVTextType.eGroupMsg;
    private int cmd;
    private String destId = "";
    private TIMMessagePriority priority = TIMMessagePriority.Normal;
    private String param = "";

    public void setType(ILVText.ILVTextType type) {
        this.type = type;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public void setPriority(TIMMessagePriority priority) {
        this.priority = priority;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
