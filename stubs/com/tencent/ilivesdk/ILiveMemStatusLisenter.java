// Stand-in for the Tencent iLive SDK class ILiveMemStatusLisenter (spelled as in the SDK), written for this project; it does only what the app needs here.
package com.tencent.ilivesdk;

public interface ILiveMemStatusLisenter {
    /** eventid: 3 = video on, 4 = video off (as the app reads it). */
    boolean onEndpointsUpdateInfo(int eventid, String[] updateList);
}
