// Stand-in for the Tencent IM SDK class TIMElemType, written for this project; it does only what the app needs here.
package com.tencent;

public enum TIMElemType {
    Invalid, Text, Image, Sound, Custom, File, GroupTips, Face, Location, GroupSystem, SNSTips, ProfileTips, Video
}
