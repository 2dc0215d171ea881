package com.caldeno.minimeeting4android2;

/**
 * Gson bean carried by the pairing QR code.
 */
public class CRDPairInfo {
    private String account;
    private String password;
    private int mid;
    private String on;
    private String magicnumber;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public String getOn() {
        return on;
    }

    public void setOn(String on) {
        this.on = on;
    }

    public String getMagicnumber() {
        return magicnumber;
    }

    public void setMagicnumber(String magicnumber) {
        this.magicnumber = magicnumber;
    }
}
