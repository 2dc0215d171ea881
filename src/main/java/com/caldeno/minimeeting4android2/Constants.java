/*
 * App-wide constants: test-account switches, custom meeting command codes, timing values in
 * milliseconds, Tencent app identifiers, intent keys, request and result codes, and test video
 * addresses. Service base addresses are read from system properties each time they are requested,
 * falling back to built-in defaults.
 */
package com.caldeno.minimeeting4android2;

public class Constants {
    // 是否使用极简会议自己的测试账号
    public static final boolean  useTestAccount = false;
    // 我们的测试账号
    public  static final int testMid  = 123456789;
    public  static final int testRoomId    = 123456789;

    public  static final int testOrderNumber    = 987654321;

    public  static final boolean useOKHttp = true;

    public  static final boolean  testAV     = false;
    public  static final boolean  testUI     = false;

    /**
     * Custom command codes sit between begin 0x800 (2048) and end 2304 (0x900); the defined
     * commands run from 0x801 to 0x807.
     */
    public static final int  k_CRC20MeetingCmdMsg_begin          = 0x800;

    public static final int  k_CRC20MeetingCmdMsg_pb_alive = 0x801;
    public static final int  k_CRC20MeetingCmdMsg_pb_exit    = 0x802;
    public static final int  k_CRC20MeetingCmdMsg_av_alive     = 0x803;
    public static final int  k_CRC20MeetingCmdMsg_av_exit     = 0x804;
    public static final int  k_CRC20MeetingCmdMsg_echo        = 0x805;

    public static final int  k_CRC20MeetingCmdMsg_new_picture = 0x806;
    public static final int  k_CRC20MeetingCmdMsg_req_picture = 0x807;

    public static final int  k_CRC20MeetingCmdMsg_end         = 2304;

    // 到平板的通道检测请求间隔
    public final static int k_av_check_pb_alive_duration = 20 * 1000;
    /**
     * Ten seconds.
     */
    public final static int k_meeting_time_check_milliSeconds = 10 * 1000;
    public final static String k_pairing_magic_str = "CRDPairInfo";
    /**
     * Suffix appended by CRCUtils.getPbUserOf.
     */
    public final static String k_pad_account_postfix = "_pad";
    public final static int k_tencent_appid = 1400022891;
    public final static int k_tencent_account_type = 9864;
    public final static String const_str_meetingDataIdx_key = "meetingDataIdx";
    public final static String k_str_recording_data_idx_key = "k_str_recording_data_idx_key";
    /**
     * Sentinel for an unset number.
     */
    public final static int INVALID_NUMBER     = -1;

    public final static int VERY_BIG_NUMBER     = 0xfffffff;
    /**
     * 60 × 60 × 1000, used by CRCUtils to turn a time zone offset into hours.
     */
    public final static int MS_PER_HOUR         = 3600000;
    public final static String k_test_vod_url_1             = "http://vod.media.example/test_video_1.f20.mp4";

    public final static String k_test_vod_url_2             = "http://vod.media.example/test_video_2.f20.mp4";
    /**
     * Request code for starting an activity for a result; the result codes below tell the caller
     * why it exited.
     */
    public final static int REQUEST_CODE_CRC_START_ACTIVITY         = 999;
    public final static int RESULT_CODE_EXIT_FORCE_LOGOFF      = 888;
    public final static int RESULT_CODE_EXIT_FOR_OTHER         = 998;

    // Service addresses; a system property of the same name points each one elsewhere.
    public static String serverUrl() { return System.getProperty("minimeeting.server", "http://203.0.113.10:8080"); }
    public static String vodUrl() { return System.getProperty("minimeeting.vod", "http://vod.media.example"); }
    public static String cosUrl() { return System.getProperty("minimeeting.cos", "http://cos.media.example"); }


}
