/*
 * Decodes compressed audio from an asset, an HTTP(S) URL or a file path with MediaExtractor and
 * MediaCodec, and hands it out as 10 ms PCM chunks per channel. open2 opens the input, sizes the
 * buffers and fills indexQueue with BUFFER_COUNT tokens before starting a decode thread. That
 * thread runs decodeFrame once per token, feeding one sample to the codec and copying one decoded
 * output buffer into each channel's queue. getLeftBuffer and getRightBuffer go through fillBuffer,
 * which cuts chunks from the channel's current decoded buffer and takes the next one through
 * takeFreeBuffer, which also posts a token back to the decode thread. At the end of input the
 * source rewinds while loops allows, and otherwise releases itself; release is synchronized with
 * fillBuffer.
 */
package audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;

import core.vcrypt;

public class DecoderSource implements AudioSource {
    public static final String TAG = "DecoderSource";
    /**
     * The default logger sends every message to Log.i under TAG, whatever priority it is given;
     * the field is static, so setLogger replaces it for every instance.
     */
    public static Logger logger =
            (priority, msg) -> Log.i(TAG, msg);
    public static final int BUFFER_COUNT = QUEUE_SIZE;
    /**
     * Bound shared by the input and output retry loops in decodeFrame, counted in retryCount.
     */
    public static final int MAX_RETRIES = 100;
    public String path;
    /**
     * Passes left after the current one. decodeFrame tests the value before decrementing it, so 0
     * plays once and 2 plays three times, while a negative count moves away from 0 and keeps
     * rewinding.
     */
    public int loops;
    public boolean free;
    /**
     * Set by startDecodeThread and nulled by release; while it is set, a second start only logs.
     */
    public Thread decodeThread;
    /**
     * Opened in open2 for URL paths only, to check the response code, and kept so release can
     * disconnect it.
     */
    public HttpURLConnection connection;
    public MediaCodec codec = null;
    public MediaExtractor extractor = null;
    /**
     * Holds the format of the track examined last in open2, which is the chosen audio track when
     * one exists; sample rate, channel count and duration are read from it.
     */
    public MediaFormat format = null;
    /**
     * Set once the extractor runs out with no loops left; from then on decodeFrame queues no input
     * and only drains output. rewindSource and release clear it.
     */
    public boolean inputEnded = false;
    public int sampleRate = 0;
    public int channelCount = 0;
    /**
     * Reset by open2, before the output loop and after a successful output dequeue.
     */
    public int retryCount = 0;
    /**
     * Bytes in one 10 ms chunk for all channels; set by open2 and left unchanged by release.
     */
    public int bufferSize = 0;
    public long duration;
    /**
     * Index 0 is the left channel and 1 the right. The right-hand slots are allocated only when
     * open2 gets free = true.
     */
    public final byte[][] chunks = new byte[2][];
    /**
     * Native-order buffers of bufferSize bytes that fillBuffer refills and returns; the same
     * object comes back on every call for a channel, so a caller must use its contents before
     * asking again.
     */
    public final ByteBuffer[] directBuffers = new ByteBuffer[2];
    /**
     * The decoded buffer each channel is reading from; its position marks how far fillBuffer has
     * got.
     */
    public final ByteBuffer[] currentBuffers = new ByteBuffer[2];
    /**
     * Decoded buffers waiting per channel, offered by the decode thread and polled by the
     * consumer, so each deque is locked on its own. ArrayDeque grows as needed and BUFFER_COUNT is
     * only its starting capacity. A null slot means the channel is not in use.
     */
    public final ArrayDeque<ByteBuffer>[] bufferQueues = new ArrayDeque[2];
    /**
     * Work tokens: each one taken runs decodeFrame once, and its value is ignored. With capacity
     * BUFFER_COUNT, offerLast drops a token when that many are already waiting.
     */
    public final LinkedBlockingDeque<Integer> indexQueue = new LinkedBlockingDeque<>(BUFFER_COUNT);
    /**
     * Both request flags are set inside decodeFrame and acted on at its end, after the output
     * step.
     */
    public boolean rewindRequested = false;
    public boolean releaseRequested = false;
    /**
     * Used only to open assets; open2 returns early for an asset path when it is null.
     */
    public Context context =
            vcrypt.getAppContext();

    /**
     * Returns the next decoded buffer for the channel, or null when its queue is empty or missing,
     * and offers a token for one more frame even when the poll found nothing. No token is offered
     * while any other allocated channel already holds BUFFER_COUNT buffers, so an unread channel's
     * queue stops growing. Called only from fillBuffer, which holds the source's lock.
     */
    private ByteBuffer takeFreeBuffer(int channel_index) {
        if (bufferQueues[channel_index] == null) {
            return null;
        }
        boolean need_try = true;
        ByteBuffer buffer;
        synchronized (bufferQueues[channel_index]) {
            buffer = bufferQueues[channel_index].pollFirst();
        }
        // wake the decode thread unless another channel's queue is already full
        for (int i = 0; i < bufferQueues.length; i++) {
            if (i == channel_index) {
                continue;
            }
            if (bufferQueues[i] == null) {
                continue;
            }
            synchronized (bufferQueues[i]) {
                // Example: with BUFFER_COUNT 6 and free true, a right queue holding 6 buffers
                // stops reads of the left channel from offering tokens.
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
            DecoderSource.logger = log;
        }
    }

    /**
     * Copies one decoded output buffer into a fresh direct buffer for each allocated channel,
     * because the codec reuses its buffer after releaseOutputBuffer. Bytes from 0 up to the
     * source's limit are copied. An exception is logged and ends the loop, so channels after the
     * failing one get nothing for this frame.
     */
    private void copyToChannels(ByteBuffer byteBuffer) {
        try {
            for (int i = 0; i < bufferQueues.length; i++) {
                if (bufferQueues[i] == null) {
                    continue;
                }
                ByteBuffer newBuffer = ByteBuffer.allocateDirect(byteBuffer.limit());
                // Rewound for each channel, since put moves the source's position to its limit.
                byteBuffer.position(0);
                newBuffer.put(byteBuffer);
                // Back to 0 so the reader starts at the first byte; the limit stays at the copied
                // size.
                newBuffer.position(0);
                synchronized (bufferQueues[i]) {
                    bufferQueues[i].offerLast(newBuffer);
                }
            }
        } catch (Exception e) {
            logger.log(Log.ERROR,
                    "[" + TAG + "] Error when clone byte buffer: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same copy for the pre-Lollipop output buffer array, but the source's limit is first set to
     * the given size, which decodeFrame passes as info.size, the valid byte count the codec
     * reported.
     */
    private void copyToChannelsWithLimit(ByteBuffer byteBuffer, int limit) {
        try {
            for (int i = 0; i < bufferQueues.length; i++) {
                if (bufferQueues[i] == null) {
                    continue;
                }
                byteBuffer.limit(limit);
                ByteBuffer newBuffer = ByteBuffer.allocateDirect(limit);
                byteBuffer.position(0);
                newBuffer.put(byteBuffer);
                newBuffer.position(0);
                synchronized (bufferQueues[i]) {
                    bufferQueues[i].offerLast(newBuffer);
                }
            }
        } catch (Exception e) {
            logger.log(Log.ERROR,
                    "[" + TAG + "] Error when clone byte buffer: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns one bufferSize chunk for the channel in its direct buffer, or null when no decoded
     * data is in hand. When the channel has no current buffer with data, it only tries to take the
     * next one and returns null, so the first call after open2 gives null even when buffers are
     * queued.
     */
    private synchronized ByteBuffer fillBuffer(int channel_index) {
        // A right channel that open2 did not set up passes this check but still gets null, because
        // takeFreeBuffer finds no queue.
        if (channel_index + 1 > currentBuffers.length) {
            return null;
        }
        if (currentBuffers[channel_index] != null &&
                currentBuffers[channel_index].remaining() > 0) {
            // Zeroed first so any part of the chunk left unfilled is silence.
            Arrays.fill(chunks[channel_index], (byte) 0);
            // Example: bufferSize 1764 with 1000 bytes left reads 1000 here, and the next buffer
            // supplies up to 764 more.
            int read_size = Math.min(bufferSize,
                    currentBuffers[channel_index].remaining());
            currentBuffers[channel_index].get(
                    chunks[channel_index], 0, read_size);
            // The current buffer ran dry mid-chunk, so take the next one and fill the rest of the
            // chunk from it. If none is queued, the rest of the chunk is silence.
            if (currentBuffers[channel_index].remaining() == 0) {
                currentBuffers[channel_index] = takeFreeBuffer(channel_index);
                // When the old buffer ended exactly at the chunk's end, the new buffer is only
                // stored for the next call.
                if (currentBuffers[channel_index] != null&&read_size<bufferSize) {
                    int remain = Math.min(bufferSize - read_size,
                            currentBuffers[channel_index].remaining());
                    currentBuffers[channel_index].get(
                            chunks[channel_index], read_size, remain);
                }
            }
            // The whole chunk is copied, zeros included, so every non-null result holds bufferSize
            // bytes.
            directBuffers[channel_index].clear();
            directBuffers[channel_index].put(chunks[channel_index]);
            return directBuffers[channel_index];
        } else {
            currentBuffers[channel_index] = takeFreeBuffer(channel_index);
            return null;
        }
    }

    /**
     * Handles one token: queues one extractor sample into the codec unless input has ended, then
     * drains at most one decoded output buffer into the channel queues. At the end of input it
     * either requests a rewind, while loops allows, or marks input ended and flags end of stream;
     * the end-of-stream output later triggers release.
     */
    private void decodeFrame() {
        if (!inputEnded) {
            // The timeout is 1000 µs, so with MAX_RETRIES of 100 this waits roughly 100 ms before
            // giving up on input for this frame. The output below is still drained, which gives
            // the codec its input buffers back.
            int inputBufferIndex = codec.dequeueInputBuffer(1000);
            while (inputBufferIndex < 0) {
                retryCount += 1;
                if (retryCount >= MAX_RETRIES) {
                    logger.log(Log.ERROR,
                            "[" + TAG + "] dequeueInputBuffer" +
                                    " failed after " + MAX_RETRIES + " times retry.");
                    break;
                }
                inputBufferIndex = codec.dequeueInputBuffer(1000);
            }
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuf = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        codec.getInputBuffer(inputBufferIndex) :
                        codec.getInputBuffers()[inputBufferIndex];
                int sampleSize = extractor.readSampleData(inputBuf, 0);
                // readSampleData returns a negative size when no sample is left.
                if (sampleSize <= 0) {
                    logger.log(Log.ERROR, "[" + TAG + "] Touch the end of the input stream, " + "current loop times: " + loops);
                    // The rewind is only requested here; it runs at the end of this call, after
                    // this empty input and one output are handled.
                    if (loops-- != 0) {
                        rewindRequested = true;
                    } else {
                        inputEnded = true;
                    }
                    // The empty buffer is still queued so the dequeued input buffer goes back to
                    // the codec; on the last pass it carries the end-of-stream flag.
                    sampleSize = 0;
                }
                long presentationTimeUs = extractor.getSampleTime();
                // getSampleFlags gives -1 once no sample is left, which is no flag for the codec.
                int flags = Math.max(extractor.getSampleFlags(), 0);
                if (inputEnded) {
                    flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                codec.queueInputBuffer(inputBufferIndex,
                        0, sampleSize, presentationTimeUs, flags);
                extractor.advance();
            }
        }
        // Reset so the output loop gets its own MAX_RETRIES tries, however many the input loop
        // used.
        retryCount = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int res = codec.dequeueOutputBuffer(info, 1000);
        // Negative results, including MediaCodec's INFO codes for a timeout or a changed output
        // format, are all retried.
        while (res < 0) {
            retryCount += 1;
            if (retryCount < MAX_RETRIES) {
                res = codec.dequeueOutputBuffer(info, 1000);
            } else {
                logger.log(Log.ERROR,
                        "[" + TAG + "] dequeueOutputBuffer" +
                                " failed after " + MAX_RETRIES + " times retry.");
                // Offers another token so the decode thread tries again without waiting for a
                // consumer to ask.
                indexQueue.offerLast(0);
                break;
            }
        }
        if (res >= 0) {
            retryCount = 0;
            // Release is requested only when no rewind was requested in this same call, so the two
            // never run together; it happens after the buffer is copied and handed back.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) ==
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                logger.log(Log.ERROR, "[" + TAG + "] Touch the end of the output stream");
                releaseRequested = !rewindRequested;
            }
            // From Lollipop on the buffer's own limit gives the data size; before that the shared
            // output array is used and the size comes from info.size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ByteBuffer outputBuf = codec.getOutputBuffer(res);
                copyToChannels(outputBuf);
            } else {
                ByteBuffer outputBuf = codec.getOutputBuffers()[res];
                copyToChannelsWithLimit(outputBuf, info.size);
            }
            // false renders nothing to a surface; the bytes are already copied out.
            codec.releaseOutputBuffer(res, false);
        }
        // release runs on the decode thread and interrupts it, so its next takeFirst ends the
        // thread.
        if (releaseRequested) {
            logger.log(Log.ERROR,
                    "[" + TAG + "] decodeFrame, need to release DecoderSource");
            releaseRequested = false;
            release();
        }
        if (rewindRequested) {
            logger.log(Log.ERROR,
                    "[" + TAG + "] decodeFrame, need to rewind DecoderSource");
            rewindRequested = false;
            rewindSource();
        }
    }

    /**
     * Restarts input at the first sync sample at or after 0 and flushes the codec, which a seek
     * needs so nothing from the old pass stays pending. If either throws, the source is recreated;
     * open2 then starts a new decode thread while this interrupted one ends.
     */
    private void rewindSource() {
        try {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
            codec.flush();
            inputEnded = false;
            logger.log(Log.ERROR, "[" + TAG + "] Source restarted by rewind.");
        } catch (Exception e) {
            // Copied first because release nulls path and sets loops to 0; loops has already been
            // decremented for this pass.
            String file_path = path;
            int loop = loops;
            boolean free = this.free;
            release();
            open2(file_path, loop, free);
            logger.log(Log.ERROR, "[" + TAG + "] Source restarted by recreate.");
        }
    }

    /**
     * The loop blocks on takeFirst until a token arrives and ends when interrupted; an exception
     * from decodeFrame is logged and the loop waits for the next token.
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
        }, "AudioDecodeThread");
        decodeThread.start();
    }

    @Override
    public ByteBuffer getRightBuffer() {
        // Gives null unless open2 got free true, since only then does channel 1 have a queue.
        return fillBuffer(1);
    }

    /**
     * pos is in microseconds, as MediaExtractor takes it; buffers already decoded into the channel
     * queues are still handed out first.
     */
    public void seekTo(long pos) {
        extractor.seekTo(pos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    /**
     * Opens path and starts decoding. Path, loops and free are stored first so rewindSource can
     * recreate the source. Any failure is logged and returns without starting the decode thread.
     */
    @Override
    public void open2(String path, int loop, boolean free) {
        logger.log(Log.ERROR,
                "[" + TAG + "] Try to create decoder source: " + path + ", loop times: " + loop);
        this.path = path;
        loops = loop;
        this.free = free;
        try {
            retryCount = 0;
            boolean isInAssets = path.startsWith(ASSETS_PREFIX);
            boolean isInUrl = path.toLowerCase().startsWith("http");
            this.extractor = new MediaExtractor();
            if (isInAssets) {
                if (context == null) {
                    logger.log(Log.ERROR, "[" +
                            TAG + "] mContext is null, return.");
                    return;
                }
                // Example: "/assets/music/a.mp3" becomes "music/a.mp3". openFd only works for
                // assets stored uncompressed in the package; otherwise it throws and the outer
                // catch logs it.
                String assetsPath = path.substring(ASSETS_PREFIX.length());
                AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(assetsPath);
                this.extractor.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                assetFileDescriptor.close();
            } else if (isInUrl) {
                try {
                    URL url = new URL(path);
                    connection = (HttpURLConnection) url.openConnection();
                    // Only this connection follows redirects, whatever the process's setting.
                    connection.setInstanceFollowRedirects(true);
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.connect();
                    // The connection only checks for a 200 answer; the extractor then opens the
                    // URL again by itself through setDataSource(path).
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        this.extractor.setDataSource(path);
                    } else {
                        logger.log(Log.ERROR, "[" + TAG + "] Connect to URL : " +
                                path + " return response " + responseCode);
                        return;
                    }

                } catch (SocketTimeoutException e) {
                    // Caught ahead of IOException, its parent type, so a timeout gets its own
                    // message.
                    logger.log(Log.ERROR, "[" + TAG + "] Connect timeout on URL : " + path);
                    return;
                } catch (IOException e) {
                    logger.log(Log.ERROR, "[" + TAG + "] Connect IOException on URL : " + path);
                    return;
                }
            } else {
                this.extractor.setDataSource(path);
            }
            // All tracks are unselected first so only the audio track selected below feeds
            // readSampleData.
            int numTracks = this.extractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                this.extractor.unselectTrack(i);
            }
            for (int i = 0; i < numTracks; ++i) {
                this.format = this.extractor.getTrackFormat(i);
                String mimeType = this.format.getString(MediaFormat.KEY_MIME);
                if (mimeType.contains("audio/")) {
                    this.extractor.selectTrack(i);
                    this.codec = MediaCodec.createDecoderByType(mimeType);
                    this.codec.configure(this.format, null, null, 0);
                    // only handle first audio track
                    break;
                }
            }
            if (codec != null) {
                codec.start();
            }
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // A format may carry no duration; it is 0 then.
            duration = format.containsKey(MediaFormat.KEY_DURATION) ?
                    format.getLong(MediaFormat.KEY_DURATION) : 0;
            // 10 ms of two-byte samples for every channel: 48000 Hz stereo gives 480 * 2 * 2 =
            // 1920 bytes. The division comes first and truncates, so 22050 Hz mono gives 220 * 2 =
            // 440.
            bufferSize = sampleRate / 100 * 2 * channelCount;
            int bufferCount = free ? 2 : 1;
            for (int i = 0; i < bufferCount; i++) {
                chunks[i] = new byte[bufferSize];
            }
            for (int i = 0; i < bufferCount; i++) {
                directBuffers[i] = ByteBuffer.allocateDirect(bufferSize);
                directBuffers[i].order(ByteOrder.nativeOrder());
            }
            for (int i = 0; i < bufferCount; i++) {
                bufferQueues[i] = new ArrayDeque<>(BUFFER_COUNT);
            }
            // Fills indexQueue to capacity, so the decode thread decodes BUFFER_COUNT frames ahead
            // before any buffer is asked for.
            for (int i = 0; i < BUFFER_COUNT; i++) {
                indexQueue.offerLast(0);
            }
            logger.log(Log.ERROR, "[" + TAG + "] Decoder header: " +
                    format.toString() + ", 10ms buffer size: " + bufferSize);
        } catch (Exception e) {
            logger.log(Log.ERROR, "[" + TAG + "] Error when creating audio file decoder, " +
                    e.getMessage());
            e.printStackTrace();
            return;
        }
        // Reached only when no step above returned early or threw.
        startDecodeThread();
    }

    /**
     * Accepts every path, so the wrapper uses it as the fallback after WavSource.
     */
    @Override
    public boolean canHandle(String path) {
        return true;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Each step checks for null, so it also runs on a source never opened. The decode thread is
     * interrupted, not joined, and stops at its next takeFirst. free, bufferSize, format and
     * duration keep their values.
     */
    @Override
    public synchronized void release() {
        if (this.decodeThread != null) {
            this.decodeThread.interrupt();
            this.decodeThread = null;
        }
        if (codec != null) {
            this.codec.stop();
            this.codec.release();
            this.codec = null;
        }
        if (this.extractor != null) {
            this.extractor.release();
            this.extractor = null;
        }
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
        this.path = null;
        this.loops = 0;
        // Stale tokens are dropped so they cannot drive a thread started by a later open2.
        this.indexQueue.clear();
        for (int i = 0; i < this.bufferQueues.length; i++) {
            if (this.bufferQueues[i] != null) {
                this.bufferQueues[i].clear();
                this.bufferQueues[i] = null;
            }
        }
        for (int i = 0; i < this.currentBuffers.length; i++) {
            if (this.currentBuffers[i] != null) {
                this.currentBuffers[i].clear();
                this.currentBuffers[i] = null;
            }
        }
        for (int i = 0; i < this.chunks.length; i++) {
            this.chunks[i] = null;
        }
        for (int i = 0; i < this.directBuffers.length; i++) {
            if (this.directBuffers[i] != null) {
                this.directBuffers[i].clear();
                this.directBuffers[i] = null;
            }
        }
        channelCount = 0;
        sampleRate = 0;
        inputEnded = false;
        logger.log(Log.ERROR, "[" + TAG + "] DecoderSource released.");
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public ByteBuffer getLeftBuffer() {
        return fillBuffer(0);
    }

    /**
     * Microseconds, or -1 when the extractor has no sample left; it runs ahead of what consumers
     * have taken by the buffers waiting in the queues.
     */
    public long getSampleTime() {
        return extractor.getSampleTime();
    }

    /**
     * Microseconds; kept after release.
     */
    public long getDuration() {
        return duration;
    }
}
