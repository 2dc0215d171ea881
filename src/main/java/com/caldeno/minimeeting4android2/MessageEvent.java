package com.caldeno.minimeeting4android2;

/**
 * Holder of the message info type CallActivity's message handlers read.
 */
public class MessageEvent {
    public static class SxbMsgInfo {
        /**
         * The SDK message: an ILVText, an ILVCustomCmd or a TIMMessage.
         */
        public Object data;
    }
}
