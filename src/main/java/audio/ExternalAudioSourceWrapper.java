/*
 * Picks and drives the current audio source from requests set through static methods. setSource,
 * stop and reset only record a path, loops, free and pending flags, from any thread; the instance
 * applies them in getBuffer. A pending start releases the current source, picks the first of
 * WavSource and DecoderSource whose canHandle accepts the path, and opens it; a pending stop
 * releases it.
 */
package audio;

import android.util.Log;

import java.nio.ByteBuffer;

import androidx.annotation.NonNull;

public class ExternalAudioSourceWrapper {
    public static final String TAG = "ExternalAudioSource";
    public static final int DEFAULT_DELAY_MS = 50;
    public static String path;
    public static int loops;
    public static volatile boolean free;
    public static volatile boolean pendingStop;
    public static volatile boolean pendingStart;
    /**
     * Only stored and returned by getDelay here; reset restores 50.
     */
    public static int delayMs = DEFAULT_DELAY_MS;
    public AudioSource[] sources = new AudioSource[2];
    public AudioSource current;

    public static int setSource(@NonNull String pathUrl, int loop, boolean free) {
        path = pathUrl;
        loops = loop;
        pendingStop = false;
        // path and loops are written before the volatile pendingStart, so a thread that reads it
        // as true also sees them.
        pendingStart = true;
        ExternalAudioSourceWrapper.free = free;
        return 0;
    }

    public static void setLogger(AudioSource.Logger log) {
        WavSource.setLogger(log);
        DecoderSource.setLogger(log);
    }

    public static int setDelay(int delay) {
        delayMs = delay;
        return 0;
    }

    /**
     * Start is handled before stop, so with both set the new source is opened and released in one
     * call.
     */
    private void initCurrentDecoder() {
        if (pendingStart) {
            Log.i(TAG, "initCurrentDecoder: need start.");
            pendingStart = false;
            current.release();
            for (AudioSource source : sources) {
                if (source.canHandle(path)) {
                    current = source;
                    break;
                }
            }
            current.open2(path, loops, free);
        }
        if (pendingStop) {
            Log.i(TAG, "initCurrentDecoder: need stop.");
            pendingStop = false;
            current.release();
        }
    }

    public ExternalAudioSourceWrapper() {
        Log.i(TAG, "ExternalAudioSourceWrapper: ");
        sources[0] = new WavSource();
        sources[1] = new DecoderSource();
        current = sources[0];
    }

    public static void reset() {
        Log.i(TAG, "reset: ");
        path = null;
        loops = 0;
        pendingStart = false;
        pendingStop = true;
        free = false;
        delayMs = DEFAULT_DELAY_MS;
    }

    public static int stop() {
        // A start not yet applied is cancelled, so that source is never opened.
        if (pendingStart) {
            pendingStart = false;
        } else {
            pendingStop = true;
        }
        return 0;
    }

    public int getChannelCount() {
        return current.getChannelCount();
    }

    public ByteBuffer getBuffer(int index) {
        // Pending requests run on the caller's thread, so opening a URL here can block up to the
        // connect and read timeouts.
        initCurrentDecoder();
        if (index == 0) {
            return current.getLeftBuffer();
        } else if (index == 1) {
            return current.getRightBuffer();
        }
        return null;
    }

    public int getSampleRate() {
        return current.getSampleRate();
    }

    public int getDelay() {
        return delayMs;
    }
}
