/*
 * Holds one value of any type, null until set. Every get and set locks the same private object, so
 * each read sees the latest reference stored.
 */
package com.caldeno.minimeeting4android2;

public class SafeDataCache <T>{
    private T data;
    private final Object dataLock;

    public SafeDataCache() {
        this.data = null;
        dataLock = new Object();
    }

    public T getCache() {
        synchronized (dataLock) {
            return data;
        }
    }

    public void setCache(T data) {
        synchronized (dataLock) {
            this.data = data;
        }
    }
}
