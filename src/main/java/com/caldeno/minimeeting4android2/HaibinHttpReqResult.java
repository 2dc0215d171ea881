package com.caldeno.minimeeting4android2;

/**
 * The code/message envelope every server answer is first read as. Code 0 means success.
 */
public class HaibinHttpReqResult {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
