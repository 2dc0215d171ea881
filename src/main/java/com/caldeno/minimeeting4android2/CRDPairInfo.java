/*
 * The type is only ever written: setters fill the account, password and the other fields, and Gson
 * reads those fields by reflection when it builds the JSON the pairing QR code carries.
 */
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

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setOn(String on) {
        this.on = on;
    }

    public void setMagicnumber(String magicnumber) {
        this.magicnumber = magicnumber;
    }
}
