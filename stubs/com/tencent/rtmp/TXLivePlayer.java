// Stand-in for the Tencent LiteAV SDK class TXLivePlayer, written for this project; it does only what the app needs here.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plays a URL as a player with no picture would: it reads the MP4's movie header ('mvhd') on a
 * background thread to learn the duration, then reports PLAY_EVT_PLAY_BEGIN, a
 * PLAY_EVT_PLAY_PROGRESS every second and PLAY_EVT_PLAY_END, all on the main Looper. A URL that
 * can't be read or has no 'mvhd' gives PLAY_ERR_NET_DISCONNECT.
 */
public class TXLivePlayer {
    private static final int IDLE = 0;
    private static final int LOADING = 1;
    private static final int PLAYING = 2;
    private static final int PAUSED = 3;

    private static final int BOX_MOOV = fourCC("moov");
    private static final int BOX_MVHD = fourCC("mvhd");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    private ITXLivePlayListener listener;
    private int state = IDLE;
    /** Bumped by every start and stop, so late results of an old play are dropped. */
    private int generation;
    private int durationSec;
    private int positionSec;
    private int seekWhileLoading = -1;
    private boolean pauseWhileLoading;
    private boolean begun;

    public TXLivePlayer(Context context) {
    }

    /**
     * The view is ignored and nothing is ever drawn, unlike the LiteAV player, which renders the
     * video frames into it.
     */
    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public boolean enableHardwareDecode(boolean enable) {
        return true;
    }

    /**
     * playType is ignored here, and every URL is read as an MP4 file. The LiteAV player instead
     * uses playType to choose between live RTMP or FLV, HLS and file playback.
     */
    public int startPlay(final String playUrl, int playType) {
        stopInternal();
        state = LOADING;
        final int gen = generation;
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                final long duration = readDurationSeconds(playUrl);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(gen, duration);
                    }
                });
            }
        }, "TXLivePlayer-loader");
        loader.setDaemon(true);
        loader.start();
        return 0;
    }

    public void pause() {
        if (state == PLAYING) {
            state = PAUSED;
            handler.removeCallbacks(tick);
        } else if (state == LOADING) {
            pauseWhileLoading = true;
        }
    }

    public void resume() {
        if (state == PAUSED) {
            state = PLAYING;
            if (begun) {
                scheduleTick();
            } else {
                begin();
            }
        } else if (state == LOADING) {
            pauseWhileLoading = false;
        }
    }

    /** Moves the position to the given second; when playing, PLAY_EVT_PLAY_BEGIN follows again. */
    public int seek(int seconds) {
        if (state == LOADING) {
            seekWhileLoading = seconds;
        } else if (state == PAUSED) {
            positionSec = clamp(seconds);
        } else if (state == PLAYING) {
            positionSec = clamp(seconds);
            handler.removeCallbacks(tick);
            final int gen = generation;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gen == generation && state == PLAYING) {
                        begin();
                    }
                }
            });
        }
        return 0;
    }

    /**
     * clearLastFrame has no effect here, since no frame is ever shown. The LiteAV player uses it
     * to decide whether the view keeps the last picture.
     */
    public int stopPlay(boolean clearLastFrame) {
        stopInternal();
        return 0;
    }

    private void stopInternal() {
        generation++;
        handler.removeCallbacks(tick);
        state = IDLE;
        durationSec = 0;
        positionSec = 0;
        seekWhileLoading = -1;
        pauseWhileLoading = false;
        begun = false;
    }

    private void onLoaded(int gen, long duration) {
        if (gen != generation || state != LOADING) {
            return;
        }
        if (duration < 0) {
            state = IDLE;
            send(TXLiveConstants.PLAY_ERR_NET_DISCONNECT, new Bundle());
            return;
        }
        durationSec = (int) Math.min(duration, Integer.MAX_VALUE);
        positionSec = seekWhileLoading < 0 ? 0 : clamp(seekWhileLoading);
        if (pauseWhileLoading) {
            state = PAUSED;
        } else {
            state = PLAYING;
            begin();
        }
    }

    private void begin() {
        begun = true;
        int gen = generation;
        send(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, new Bundle());
        if (gen == generation && state == PLAYING) {
            scheduleTick();
        }
    }

    private void scheduleTick() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    private void onTick() {
        if (state != PLAYING) {
            return;
        }
        int gen = generation;
        positionSec = Math.min(positionSec + 1, durationSec);
        boolean ended = positionSec >= durationSec;

        Bundle progress = new Bundle();
        progress.putInt(TXLiveConstants.EVT_PLAY_PROGRESS, positionSec);
        progress.putInt(TXLiveConstants.EVT_PLAY_DURATION, durationSec);
        send(TXLiveConstants.PLAY_EVT_PLAY_PROGRESS, progress);
        if (gen != generation || state != PLAYING) {
            return;
        }

        if (ended) {
            state = IDLE;
            send(TXLiveConstants.PLAY_EVT_PLAY_END, new Bundle());
        } else {
            scheduleTick();
        }
    }

    private int clamp(int seconds) {
        return Math.max(0, Math.min(seconds, durationSec));
    }

    private void send(int event, Bundle param) {
        ITXLivePlayListener l = listener;
        if (l != null) {
            l.onPlayEvent(event, param);
        }
    }

    /** Duration in whole seconds from the 'mvhd' box, or -1 when the URL can't be read or has none. */
    private static long readDurationSeconds(String playUrl) {
        URLConnection conn = null;
        try {
            conn = new URL(playUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) conn).getResponseCode();
                if (code < 200 || code >= 300) {
                    return -1;
                }
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
            try {
                return findMvhd(in, Long.MAX_VALUE);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }

    /** Walks the boxes in the next 'limit' bytes, going into 'moov', until 'mvhd'. */
    private static long findMvhd(DataInputStream in, long limit) throws IOException {
        long consumed = 0;
        while (limit - consumed >= 8) {
            long size;
            try {
                size = in.readInt() & 0xFFFFFFFFL;
            } catch (EOFException e) {
                return -1;
            }
            int type = in.readInt();
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = (limit == Long.MAX_VALUE) ? Long.MAX_VALUE : limit - consumed;
            }
            if (size < header) {
                return -1;
            }
            long body = (size == Long.MAX_VALUE) ? Long.MAX_VALUE : size - header;
            if (type == BOX_MOOV) {
                return findMvhd(in, body);
            }
            if (type == BOX_MVHD) {
                return readMvhd(in);
            }
            skipFully(in, body);
            consumed += size;
        }
        return -1;
    }

    /** Reads the body of an 'mvhd' box (right after its 8-byte header). */
    private static long readMvhd(DataInputStream in) throws IOException {
        int version = in.readUnsignedByte();
        skipFully(in, 3); // flags
        long timescale;
        long duration;
        if (version == 1) {
            skipFully(in, 16); // creation and modification times, 64-bit
            timescale = in.readInt() & 0xFFFFFFFFL;
            duration = in.readLong();
        } else {
            skipFully(in, 8); // creation and modification times, 32-bit
            timescale = in.readInt() & 0xFFFFFFFFL;
            duration = in.readInt() & 0xFFFFFFFFL;
        }
        if (timescale == 0 || duration < 0) {
            return -1;
        }
        return duration / timescale;
    }

    private static void skipFully(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    private static int fourCC(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }
}
