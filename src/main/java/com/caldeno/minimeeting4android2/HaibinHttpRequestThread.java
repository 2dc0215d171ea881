/*
 * Runs a helper's blocking startHttpReq on its own thread, away from the caller.
 */
package com.caldeno.minimeeting4android2;

class HaibinHttpRequestThread extends Thread {
    final HaibinHttpRequestHelper helper;

    HaibinHttpRequestThread(HaibinHttpRequestHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.startHttpReq();
    }
}
