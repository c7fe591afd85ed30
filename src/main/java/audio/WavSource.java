/*
 * Streams a WAV file from an asset, an HTTP(S) URL or a file path as 10 ms PCM chunks per channel,
 * read through WavReader without decoding. open2 reads the header, sizes the chunk, makes one
 * queue per channel in use and fills indexQueue with BUFFER_COUNT tokens before starting a read
 * thread. That thread runs decodeFrame once per token, copying each chunk into every channel
 * queue, and at the end of the data rewinds while loops allows or releases the source.
 * getLeftBuffer and getRightBuffer hand out whole queued chunks through takeFreeBuffer, which
 * offers a token back so another chunk is read.
 */
package audio;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingDeque;

import core.vcrypt;

import wav.WavHeader;
import wav.WavReader;

public class WavSource implements AudioSource {
    public static final String TAG = "WavSource";
    /**
     * Writes every message with Log.i, whatever priority it is given.
     */
    public static Logger logger =
            (priority, msg) -> Log.i(TAG, msg);
    public static final int BUFFER_COUNT = QUEUE_SIZE;
    public Thread decodeThread;
    public HttpURLConnection connection;
    /**
     * path, loops and free are kept so rewindSource can reopen the same input with the same
     * settings.
     */
    public String path;
    /**
     * decodeFrame rewinds while the value before decrementing is nonzero, so 1 plays the data
     * twice.
     */
    public int loops;
    public boolean free;
    public WavReader wavReader;
    public int channels;
    public int sampleRate;
    /**
     * Read buffer of bufferSize bytes, reused for every read, so decodeFrame copies it out before
     * the next read.
     */
    public byte[] chunk;
    public int bufferSize = 0;
    public final ByteBuffer[] outputBuffers = new ByteBuffer[2];
    /**
     * Slot 1 is set only when open2 gets free true; every loop skips a null slot.
     */
    public final ArrayDeque<ByteBuffer>[] bufferQueues = new ArrayDeque[2];
    /**
     * Each token taken runs decodeFrame once and its value is unused; offers beyond BUFFER_COUNT
     * are dropped. Also the lock that decodeFrame and release share around queueing.
     */
    public final LinkedBlockingDeque<Integer> indexQueue = new LinkedBlockingDeque<>(BUFFER_COUNT);
    /**
     * Used only for asset paths; open2 returns early for those when it is null.
     */
    public Context context =
            vcrypt.getAppContext();

    /**
     * Hands out the oldest queued chunk for the channel, or null when none is queued or the
     * channel has no queue. It offers a read token unless another channel holds BUFFER_COUNT
     * chunks: with free true and only the left channel read, reading stops once the right queue
     * holds six.
     */
    private synchronized ByteBuffer takeFreeBuffer(int channel_index) {
        if (bufferQueues[channel_index] == null) {
            return null;
        }
        boolean need_try = true;
        ByteBuffer buffer;
        synchronized (bufferQueues[channel_index]) {
            buffer = bufferQueues[channel_index].pollFirst();
        }
        // wake the read thread unless another channel's queue is already full
        for (int i = 0; i < bufferQueues.length; i++) {
            if (i == channel_index) {
                continue;
            }
            if (bufferQueues[i] == null) {
                continue;
            }
            synchronized (bufferQueues[i]) {
                if (bufferQueues[i].size() < BUFFER_COUNT) {
                    continue;
                }
            }
            need_try = false;
            break;
        }
        if (need_try) {
            indexQueue.offerLast(0);
        }
        return buffer;
    }

    public static void setLogger(Logger log) {
        if (log != null) {
            WavSource.logger = log;
        }
    }

    /**
     * wavReader is null after release, so a token arriving then does nothing.
     */
    private void decodeFrame() {
        if (wavReader == null) {
            return;
        }
        // Reads up to chunk.length bytes into chunk; ret is taken as the count read.
        int ret = wavReader.read(chunk,
                0, chunk.length);
        if (ret == 0) {
            // Example: loops 1 rewinds once and leaves 0, so the next end releases.
            if (loops-- != 0) {
                logger.log(Log.ERROR,
                        "[" + TAG + "] decodeFrame, need to rewind WavSource");
                rewindSource();
            } else {
                logger.log(Log.ERROR,
                        "[" + TAG + "] decodeFrame, need to release WavSource");
                // release runs on this thread and interrupts it, so the next takeFirst ends the
                // loop. Nothing is queued for a read of 0, in either case.
                release();
            }
            return;
        }
        // Not the source's own lock, which the engine's thread takes for every buffer it asks for.
        synchronized (indexQueue) {
            // A release while this chunk was read leaves it to no source: the chunk and the queues
            // may already be the next open2's.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            for (int i = 0; i < bufferQueues.length; i++) {
                if (bufferQueues[i] == null) {
                    continue;
                }
                // Each channel gets its own copy, because chunk is reused on the next read. Only the
                // ret bytes read go in; the rest of a last, shorter chunk stays silent.
                ByteBuffer newBuffer = ByteBuffer.allocateDirect(chunk.length);
                // Position back to 0 with the limit at chunk.length, so every queued chunk is a
                // full 10 ms to the consumer.
                newBuffer.put(chunk, 0, ret);
                newBuffer.position(0);
                synchronized (bufferQueues[i]) {
                    bufferQueues[i].offerLast(newBuffer);
                }
            }
        }
    }

    /**
     * Restarts reading at the start of the data; if rewind throws, the source is released and
     * reopened, and the new open2 starts a fresh read thread while this interrupted one ends.
     */
    private void rewindSource() {
        try {
            wavReader.rewind();
            logger.log(Log.ERROR, "[" + TAG + "] Source restarted by rewind.");
        } catch (Exception e) {
            // Copied first because release nulls path and sets loops to 0.
            String file_path = path;
            int loop = loops;
            boolean free = this.free;
            release();
            open2(file_path, loop, free);
            logger.log(Log.ERROR, "[" + TAG + "] Source restarted by recreate.");
        }
    }

    /**
     * The thread blocks on takeFirst for a token and stops when interrupted; an exception from
     * decodeFrame is logged and it waits for the next token.
     */
    private void startDecodeThread() {
        logger.log(Log.ERROR,
                "[" + TAG + "] Start audio frame decode thread.");
        if (decodeThread != null) {
            logger.log(Log.ERROR,
                    "[" + TAG + "] Audio frame decode thread already started, return.");
            return;
        }
        decodeThread = new Thread(() -> {
            while (true) {
                try {
                    indexQueue.takeFirst();
                } catch (InterruptedException e) {
                    return;
                }
                // A token taken as release interrupted this thread belongs to the next open2.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                try {
                    decodeFrame();
                } catch (Exception e) {
                    logger.log(Log.ERROR,
                            "[" + TAG + "] Error when decoding audio file stream: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, "PcmReadThread");
        decodeThread.start();
    }

    /**
     * Gives null unless open2 got free true; otherwise each call returns a separate copy of the
     * same audio the left channel gets.
     */
    @Override
    public ByteBuffer getRightBuffer() {
        return takeFreeBuffer(1);
    }

    @Override
    public void open2(String path, int loop, boolean free) {
        logger.log(Log.ERROR, "[" + TAG + "] Try to create wav source: " + path + ", loop times: " + loop);
        this.path = path;
        this.loops = loop;
        this.free = free;
        // Paths starting with /assets/ open from the asset manager, a case-insensitive http prefix
        // means a URL, and anything else is a file path.
        boolean isInAssets = path.startsWith(ASSETS_PREFIX);
        boolean isInUrl = path.toLowerCase().startsWith("http");
        InputStream inputStream;
        if (isInAssets) {
            if (context == null) {
                logger.log(Log.ERROR, "[" +
                        TAG + "] mContext is null, return.");
                return;
            }
            // Example: "/assets/a.wav" opens "a.wav".
            String assetsPath = path.substring(ASSETS_PREFIX.length());
            try {
                inputStream = context.getAssets().open(assetsPath);
            } catch (IOException e) {
                logger.log(Log.ERROR,
                        "[" + TAG + "] Error when creating wav file reader from assets: " + e.getMessage());
                e.printStackTrace();
                return;
            }
        } else if (isInUrl) {
            try {
                URL url = new URL(path);
                connection = (HttpURLConnection) url.openConnection();
                // Only this connection follows redirects, whatever the process's setting.
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setDoInput(true);
                connection.connect();
                int response_code = connection.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // The response body is read directly as the WAV stream; the connection is kept
                    // so release can disconnect it.
                    inputStream = connection.getInputStream();
                } else {
                    logger.log(Log.ERROR, "[" + TAG + "] Connect to URL : " +
                            path + " return response " + response_code);
                    return;
                }
            } catch (SocketTimeoutException e) {
                logger.log(Log.ERROR, "[" + TAG + "] Connect timeout on URL : " + path);
                return;
            } catch (IOException e) {
                logger.log(Log.ERROR, "[" + TAG + "] Connect IOException on URL : " + path);
                return;
            }
        } else {
            try {
                inputStream = new FileInputStream(path);
            } catch (IOException e) {
                logger.log(Log.ERROR,
                        "[" + TAG + "] Error when creating wav file reader from sdcard: " + e.getMessage());
                e.printStackTrace();
                return;
            }
        }
        wavReader = new WavReader();
        try {
            wavReader.open(inputStream);
        } catch (IOException e) {
            logger.log(Log.ERROR,
                    "[" + TAG + "] Error when wav reader open input stream: " + e.getMessage());
            e.printStackTrace();
            return;
        }
        WavHeader header = wavReader.getHeader();
        channels = header.numChannels;
        sampleRate = header.sampleRate;
        // Integer division: 16 bits gives 2 bytes.
        int bytesPerSample = header.bitsPerSample / 8;
        // 10 ms for all channels: 44100 Hz 16-bit stereo gives 441 * 2 * 2 = 1764 bytes, and 8000
        // Hz 8-bit mono gives 80.
        bufferSize = sampleRate / 100 * bytesPerSample * channels;
        chunk = new byte[bufferSize];
        int bufferQueueCount = free ? 2 : 1;
        for (int i = 0; i < bufferQueueCount; i++) {
            bufferQueues[i] = new ArrayDeque<>(BUFFER_COUNT);
        }
        // Fills indexQueue to capacity so the read thread queues BUFFER_COUNT chunks before the
        // first request.
        for (int i = 0; i < BUFFER_COUNT; i++) {
            indexQueue.offerLast(0);
        }
        logger.log(Log.ERROR, "[" + TAG + "] WavSource header: " +
                header.toString() + ", 10ms buffer size: " + bufferSize);
        startDecodeThread();
    }

    /**
     * Case-sensitive suffix check, so "a.WAV" or "x.wav?y=1" goes to DecoderSource instead.
     */
    @Override
    public boolean canHandle(String path) {
        return path.endsWith(".wav");
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Stops the read thread by interrupt, closes the input and clears the per-open state; null
     * checks let it run on a source never opened. It shares the source's lock with takeFreeBuffer,
     * so a consumer never polls a queue while it is removed.
     */
    @Override
    public synchronized void release() {
        if (this.decodeThread != null) {
            this.decodeThread.interrupt();
            this.decodeThread = null;
        }
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
        if (wavReader != null) {
            try {
                wavReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            wavReader = null;
        }
        channels = 0;
        sampleRate = 0;
        path = null;
        loops = 0;
        // Waits for a chunk the read thread is queueing; once past this, it sees the interrupt.
        synchronized (indexQueue) {
            indexQueue.clear();
        }
        for (int i = 0; i < this.bufferQueues.length; i++) {
            if (this.bufferQueues[i] != null) {
                this.bufferQueues[i].clear();
                this.bufferQueues[i] = null;
            }
        }
        for (int i = 0; i < this.outputBuffers.length; i++) {
            if (this.outputBuffers[i] != null) {
                this.outputBuffers[i].clear();
                this.outputBuffers[i] = null;
            }
        }
        chunk = null;
        logger.log(Log.ERROR, "[" + TAG + "] WavSource released.");
    }

    @Override
    public int getChannelCount() {
        return channels;
    }

    /**
     * The chunk is removed from the queue, so the source keeps no reference to it.
     */
    @Override
    public ByteBuffer getLeftBuffer() {
        return takeFreeBuffer(0);
    }
}
