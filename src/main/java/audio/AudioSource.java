/*
 * Contract the audio sources implement: open a path, hand out left and right PCM buffers, report
 * sample rate and channel count, and release, plus constants they share.
 */
package audio;

import java.nio.ByteBuffer;

public interface AudioSource {
    int TIMEOUT_MS = 3 * 1000;
    int QUEUE_SIZE = 6;
    String ASSETS_PREFIX = "/assets/";

    interface Logger {
        void log(int priority, String msg);
    }

    boolean canHandle(String path);

    void open2(String path, int loop, boolean free);

    ByteBuffer getLeftBuffer();

    ByteBuffer getRightBuffer();

    void release();

    int getSampleRate();

    int getChannelCount();
}
