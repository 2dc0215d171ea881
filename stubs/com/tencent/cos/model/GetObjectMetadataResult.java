// Stand-in for the Tencent COS SDK class GetObjectMetadataResult, written for this project; it does only what the app needs here.
package com.tencent.cos.model;

/** What the object storage says of an object. */
public class GetObjectMetadataResult {
    /** Creation time, in seconds since the epoch. */
    public long ctime;
}
