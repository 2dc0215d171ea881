/*
 * Static helpers for the meeting app: account naming, command descriptions, version lookup, time
 * zone text, URL encoding, HMAC-SHA1 signing, MD5 hex digests, error message formatting and stream
 * reading. It also builds a looping fade animation chained through two listeners and a
 * Handler-based repeating timer driven by posted messages. Several helpers catch exceptions and
 * return a fallback such as null or an empty string, while the HMAC helpers and readStream let
 * them propagate.
 */
package com.caldeno.minimeeting4android2;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class CRCUtils {

    private static final String TAG="CRCUtils";

    public static String getPbUserOf(String commonUser) {
        // Example: "user1" becomes "user1_pad".
        return commonUser + Constants.k_pad_account_postfix;
    }

    /**
     * Example: 0x805 gives "echo 2053"; an unknown code 5 gives "Invalid cmd 5".
     */
    public static String getCustomCmdDesp(int cmd) {
        String cmdDesp = "Invalid cmd ";

        switch (cmd) {
            case Constants.k_CRC20MeetingCmdMsg_av_alive:
                cmdDesp = "av_alive ";
                break;

            case Constants.k_CRC20MeetingCmdMsg_av_exit:
                cmdDesp = "av_exit ";
                break;

            case Constants.k_CRC20MeetingCmdMsg_pb_alive:
                cmdDesp = "pb_alive ";
                break;

            case Constants.k_CRC20MeetingCmdMsg_pb_exit:
                cmdDesp = "pb_exit ";
                break;

            case Constants.k_CRC20MeetingCmdMsg_echo:
                cmdDesp = "echo ";
                break;

            case Constants.k_CRC20MeetingCmdMsg_new_picture:
                cmdDesp = "new_picture ";
                break;

            case Constants.k_CRC20MeetingCmdMsg_req_picture:
                cmdDesp = "req_picture ";
                break;
        }

        return cmdDesp + cmd;
    }

    public static String getVersionName(ContextWrapper ctx) {
        try {
            String pkgName = ctx.getPackageName();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkgName, 0);
            return  pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the raw offset, so daylight saving is ignored, and integer division truncates: +5:30 is
     * 19800000 ms, giving "(GMT5)"; positive offsets carry no plus sign, while -8 h gives
     * "(GMT-8)".
     */
    public static String abbreviationOfDefaultTimeZone(){
        TimeZone tz = TimeZone.getDefault();
        return "(GMT"+ tz.getRawOffset()/Constants.MS_PER_HOUR+")";
    }

    /**
     * Form-style encoding in UTF-8, where a space becomes "+"; any exception yields an empty
     * string.
     */
    public static String getPercentageEncoded(String str) {
        String exStr = "";

        try {
            exStr = URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "" + e);
        }
        return exStr;
    }
    /**
     * Characters outside US-ASCII turn into '?' before signing; the 20-byte MAC is Base64-encoded
     * without line breaks into 28 characters.
     */
    public static String calcHmacSha1(String encryptText, String encryptKey)
            throws Exception {

        byte[] data = encryptText.getBytes("US-ASCII");
        byte[] key = encryptKey.getBytes("US-ASCII");

        SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(data);

        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }

    /**
     * Outputs the MAC followed by the plain text bytes, so a receiver can split off the first 20
     * bytes; for a 5-byte text that is 25 bytes, encoded as 36 characters.
     */
    public static String calcCascadedHmacSha1(String encryptText, String encryptKey)
            throws Exception {

        byte[] data = encryptText.getBytes("US-ASCII");
        byte[] key = encryptKey.getBytes("US-ASCII");

        SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(data);

        byte[] rawDataToOutput = new byte[rawHmac.length + data.length];
        System.arraycopy(rawHmac, 0, rawDataToOutput, 0, rawHmac.length);
        System.arraycopy(data, 0, rawDataToOutput, rawHmac.length, data.length);

        return Base64.encodeToString(rawDataToOutput, Base64.NO_WRAP);
    }

    public static Animation getAlphaAnimationIn() {
        // Despite the name, this fades from fully opaque to transparent over one second.
        Animation alphaAnimationIn = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimationIn.setInterpolator(new DecelerateInterpolator());
        alphaAnimationIn.setDuration(1000);
        return alphaAnimationIn;
    }

    public static Animation getAlphaAnimationOut() {
        // Fades from transparent to fully opaque over one second.
        Animation alphaAnimationOut = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimationOut.setInterpolator(new DecelerateInterpolator());
        alphaAnimationOut.setDuration(1000);
        return alphaAnimationOut;
    }

    /**
     * The two fades restart each other from their end callbacks, so the view blinks until the
     * switch reports off. The view keeps only the animation set last, alphaAnimationOut.
     */
    public static void addFlickerAnimationOn(final View view, final ICRCSwitch animationSwitch) {
        final Animation alphaAnimationIn = getAlphaAnimationIn();
        final Animation alphaAnimationOut = getAlphaAnimationOut();

        view.setAnimation(alphaAnimationIn);
        view.setAnimation(alphaAnimationOut);

        alphaAnimationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The switch is checked only when a fade ends, so turning it off lets the current
                // one-second fade finish.
                if (animationSwitch.isOn() == false) {
                    return;
                }

                view.startAnimation(alphaAnimationIn);
            }
        });

        alphaAnimationIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animationSwitch.isOn() == false) {
                    return;
                }

                view.startAnimation(alphaAnimationOut);
            }
        });

    }

    public interface ICRCSwitch {
        boolean isOn();
    }

    // give a timer with repeated setup, not very precise
    public static class CRCTimer {
        /**
         * Log tag for timer messages.
         */
        private static final String TAG="CRCTimer";

        /**
         * Message codes handled by the timer's handler.
         */
        private static final int TIMER_STOP = 0;
        private static final int TIMER_START = 1;
        private static final int TIMER_TIMEOUT = 2;

        private CRCTimeoutListener listener;
        private int timeout;
        private Handler handler;
        /**
         * Read and written only inside handleMessage, so it is touched only on the handler's
         * thread.
         */
        private boolean stopped;

        /**
         * The no-argument Handler binds to the calling thread's Looper and throws on a thread
         * without one. The duration is in milliseconds, as passed to sendEmptyMessageDelayed.
         */
        CRCTimer(int timeoutDuration, CRCTimeoutListener timeoutListener) {

            Log.d(TAG, "New timer: " + this);
            stopped = true;
            this.timeout = timeoutDuration;
            this.listener = timeoutListener;

            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case TIMER_START:
                            // Inside the anonymous Handler, this refers to the Handler, not the
                            // timer.
                            Log.d(TAG, "Timer start: " + this);

                            stopped = false;
                            // The first callback comes one full duration after start, not
                            // immediately.
                            setupNextTimeout();
                            break;

                        case TIMER_STOP:
                            // A pending timeout message stays queued and is ignored when it
                            // arrives, because stopped is now true.
                            stopped = true;
                            Log.d(TAG, "Timer stopped: " + this);
                            break;

                        case TIMER_TIMEOUT:
                            Log.d(TAG, "Timer timeout: " + this
                                    + ", stopped: " + stopped);

                            // The listener runs before the next timeout is queued, so each period
                            // is the duration plus listener and queue time: 1000 ms with a 50 ms
                            // listener gives roughly 1050 ms between calls.
                            if (false == stopped) {
                                timeout();
                                setupNextTimeout();
                            }
                            break;
                    }

                    super.handleMessage(msg);
                }
            };

        }

        /**
         * Start is posted, not run inline; calling fire on a running timer restarts its countdown,
         * because the pending timeout is removed.
         */
        public void fire(){

            Log.d(TAG, "Timer fire: " + this);
            handler.sendEmptyMessage(TIMER_START);
        }

        private void setupNextTimeout(){
            Log.d(TAG, "Timer setupNextTimeout: " + this + ", duration: " + timeout);
            // Removing first keeps at most one timeout queued.
            handler.removeMessages(TIMER_TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMER_TIMEOUT, timeout);
        }

        public void stop(){

            Log.d(TAG, "Timer stop: " + this);
            handler.sendEmptyMessage(TIMER_STOP);
        }

        private void timeout(){
            if (listener == null) {
                return;
            }

            Log.d(TAG, "time calling listener...: " + this);

            listener.onTimeout();
        }

    }

    public interface CRCTimeoutListener {
        void onTimeout();
    }

    public static TimeZone getUserTimezoneFromHaibinData(String haibinData)
    {
        int nData=0;
        try {
            nData = Integer.parseInt(haibinData);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        String strTimezoneId="GMT+"+haibinData;
        if (nData < 0)
        {
            strTimezoneId="GMT"+haibinData;
        }
        return TimeZone.getTimeZone(strTimezoneId);
    }

    /**
     * Returns 32 lowercase hex characters, or an empty string if MD5 is unavailable; the text is
     * encoded with the platform default charset.
     */
    public static String getMD532Of(String password){
        String md5Pwd="";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(password.getBytes());
            StringBuffer sb = new StringBuffer();
            byte[] hashedBytes = md5.digest();
            int b;
            for (int i = 0; i < hashedBytes.length; i ++) {
                b = hashedBytes[i];
                // Maps signed bytes to 0..255 and pads single digits: -1 becomes 255, giving "ff",
                // and 5 becomes "05".
                if (b < 0) b += 0x100;
                if (b < 0x10) sb.append('0');
                sb.append(Integer.toHexString(b));
            }
            md5Pwd = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5Pwd;
    }

    public static String formatErrorDescription(String module, int errCode, String errMsg) {
        return "Tencent Error Module:" + module + ", ErrCode:" + errCode + ", ErrorMessage:" + errMsg;
    }

    public static String formatHttpErrorDescription(int responseCode, String errMsg) {
        return "Http Request Response Code:" + responseCode + ", ErrorMessage:" + errMsg;
    }

    public static String formatAppErrorDescription(int retCode, String errMsg) {
        return "Acme Application Response Code:" + retCode + ", ErrorMessage:" + errMsg;
    }

    /**
     * Copies in 4 KB chunks until end of stream, then closes both streams, so the caller gives up
     * the input stream; an exception from read propagates before either close.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024*4];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }
};
