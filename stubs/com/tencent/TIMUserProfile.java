// Stand-in for the Tencent IM SDK class TIMUserProfile, written for this project; it does only what the app needs here.
package com.tencent;

public class TIMUserProfile {
    private String identifier = "";

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
