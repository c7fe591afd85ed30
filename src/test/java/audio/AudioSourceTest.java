/*
 * Robolectric tests of ExternalAudioSourceWrapper, driven as the audio engine would drive it. The
 * static setSource takes a WAV or compressed file by path, "/assets/" name or HTTP URL, and
 * getBuffer on channels 0 and 1 is polled for 10 ms chunks. Helpers write temporary files, serve
 * bodies from a local HttpServer with a redirect context, and collect left-channel chunks until a
 * count is reached or the source releases. assertPlays checks the chunks in order, with
 * wrap-around, against WavReaderTest.pcm. setUp installs the app Context and a collecting logger,
 * and tearDown resets the shared static state between tests.
 */
package audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import core.vcrypt;
import stubs.ShadowLenientMediaExtractor;
import wav.WavReaderTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLenientMediaExtractor.class)
public class AudioSourceTest {
    /** 10 ms of 8000 Hz mono 16-bit PCM. */
    private static final int CHUNK = 160;
    /**
     * Twenty chunks: 3200 bytes, or 200 ms, since 80 samples of 2 bytes make one 10 ms chunk at
     * 8000 Hz.
     */
    private static final byte[] PCM = WavReaderTest.pcm(20 * CHUNK);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Synchronized because the wrapper's logger may run on threads other than the test's while the
     * test reads the list.
     */
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private ExternalAudioSourceWrapper wrapper;
    private HttpServer server;

    @Before
    public void setUp() {
        vcrypt.setAppContext(RuntimeEnvironment.getApplication());
        // Replaces the static logger, so every message lands in logs and tests can assert on exact
        // lines from WavSource and DecoderSource.
        ExternalAudioSourceWrapper.setLogger((priority, msg) -> logs.add(msg));
        wrapper = new ExternalAudioSourceWrapper();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Static state outlives the test instance, so reset clears source, path and delay; the
        // sleep and the getBuffer call let the wrapper apply the reset before the next test.
        ExternalAudioSourceWrapper.reset();
        Thread.sleep(50);
        wrapper.getBuffer(0);
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Sets the source and asks for buffers every millisecond, as the engine does every 10 ms,
     * until count left chunks came or the source released itself.
     */
    private List<byte[]> play(String path, int loops, boolean free, int count) throws InterruptedException {
        ExternalAudioSourceWrapper.setSource(path, loops, free);
        return collect(loops, free, count);
    }

    private List<byte[]> collect(int loops, boolean free, int count) throws InterruptedException {
        List<byte[]> chunks = new ArrayList<>();
        // At most 5000 polls one millisecond apart, about 5 s, limit the wait for a source that
        // never delivers or never ends.
        for (int i = 0; i < 5000 && chunks.size() < count; i++) {
            ByteBuffer left = wrapper.getBuffer(0);
            ByteBuffer right = wrapper.getBuffer(1);
            if (!free) {
                // With free false, the wrapper must give no right channel at all.
                assertNull(right);
            }
            if (left != null) {
                // Absolute get(j) copies the chunk without moving the buffer's position; the chunk
                // length is the buffer's capacity.
                byte[] chunk = new byte[left.capacity()];
                for (int j = 0; j < chunk.length; j++) {
                    chunk[j] = left.get(j);
                }
                chunks.add(chunk);
            } else if (loops >= 0 && !chunks.isEmpty() && wrapper.getSampleRate() == 0) {
                break;
            }
            Thread.sleep(1);
        }
        // Lets the source finish releasing before the caller reads getSampleRate.
        Thread.sleep(50);
        return chunks;
    }

    /** Each chunk holds the next 10 ms of pcm, from its start again after its end. */
    private static void assertPlays(byte[] pcm, List<byte[]> chunks, int atLeast) {
        assertTrue("chunks: " + chunks.size(), chunks.size() >= atLeast);
        for (int i = 0; i < chunks.size(); i++) {
            // Chunk i starts at i*CHUNK, wrapped over the pcm, so looped playback is checked too:
            // with 3200 bytes, chunk 23 starts at 3680 % 3200 = 480.
            int start = i * CHUNK % pcm.length;
            // copyOfRange pads with zeros past the end, so a last partial chunk must end in
            // silence: with 880 bytes, chunk 5 is bytes 800 to 879 followed by 80 zeros.
            assertArrayEquals("chunk " + i, Arrays.copyOfRange(pcm, start, start + CHUNK), chunks.get(i));
        }
    }

    private String file(String name, byte[] content) throws IOException {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    private String serve(String name, byte[] body) throws IOException {
        // Port 0 picks a free loopback port, and the returned base URL carries the port chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(name);
            // Only the exact path gets the body; any other path gets a 404, where a length of -1
            // means no response body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        // Contexts match by path prefix, so /moved.wav and /moved.mp3 both land here and are
        // redirected to name.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", name);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void wavFromFilePathPlaysItsPcmThenReleases() throws Exception {
        String path = file("tone.wav", WavReaderTest.wav(8000, 1, PCM, new byte[0]));
        ExternalAudioSourceWrapper.setSource(path, 0, false);
        wrapper.getBuffer(0);
        // Applying the source on the first getBuffer publishes the WAV header's rate and channel
        // count.
        assertEquals(8000, wrapper.getSampleRate());
        assertEquals(1, wrapper.getChannelCount());
        // the engine drains what was read ahead before the end of the data released the source
        assertPlays(PCM, play(path, 0, false, 100), 14);
        // A released source reports rate 0 and gives no more buffers.
        assertEquals(0, wrapper.getSampleRate());
        assertNull(wrapper.getBuffer(0));

        // the data ends in the middle of its sixth chunk: the rest of that chunk is silence
        byte[] pcm = WavReaderTest.pcm(5 * CHUNK + CHUNK / 2);
        // 880 bytes of data, with free true so both channels are queued.
        ExternalAudioSourceWrapper.setSource(file("short.wav", WavReaderTest.wav(8000, 1, pcm, new byte[0])), 0, true);
        // Channel 2 is neither left nor right, so the call only applies the source, and the sleep
        // lets it read ahead.
        wrapper.getBuffer(2);
        Thread.sleep(200);
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // the right channel's queue stays full, so nothing more is read and the end is not reached
            chunks.add(new byte[CHUNK]);
            // get(byte[]) takes exactly CHUNK bytes and throws if the chunk is shorter; a null
            // buffer fails as well.
            wrapper.getBuffer(0).get(chunks.get(i));
        }
        assertPlays(pcm, chunks, 6);
    }

    @Test
    public void wavFromAssets() throws Exception {
        // The asset tone.wav must hold 10 chunks of this pcm; 4 of them arriving before the
        // release is enough.
        assertPlays(WavReaderTest.pcm(10 * CHUNK), play("/assets/tone.wav", 0, false, 100), 4);
        assertEquals(0, wrapper.getSampleRate());
    }

    @Test
    public void wavFromHttpUrl() throws Exception {
        String url = serve("/tone.wav", WavReaderTest.wav(8000, 1, PCM, new byte[0]));
        // The same floor of 14 of the 20 chunks as for the file path.
        assertPlays(PCM, play(url + "/tone.wav", 0, false, 100), 14);
        // a redirect is followed by this connection, and the process's other connections keep theirs
        assertPlays(PCM, play(url + "/moved.wav", 0, false, 100), 14);
        // The redirect must be followed without turning off the process-wide default.
        assertTrue(HttpURLConnection.getFollowRedirects());
    }

    @Test
    public void httpErrorOrBrokenWavStartsNothing() throws Exception {
        // Only /tone.wav exists on this server, so the request below gets a 404.
        String url = serve("/tone.wav", new byte[0]);
        ExternalAudioSourceWrapper.setSource(url + "/missing.wav", 0, true);
        assertNull(wrapper.getBuffer(0));
        // The exact log line is checked, including the URL and the status code.
        assertTrue(logs.toString(), logs.contains("[WavSource] Connect to URL : " + url + "/missing.wav return response 404"));
        assertEquals(0, wrapper.getSampleRate());

        // Its first four bytes are not RIFF, so opening it as WAV fails.
        String broken = file("broken.wav", "not a wav file at all".getBytes());
        ExternalAudioSourceWrapper.setSource(broken, 0, true);
        assertNull(wrapper.getBuffer(0));
        assertTrue(logs.stream().anyMatch(m -> m.startsWith("[WavSource] Error when wav reader open input stream")));
        assertEquals(0, wrapper.getSampleRate());
    }

    @Test
    public void wavLoopsOnceByRewindAndForeverByRebuild() throws Exception {
        // Ten chunks played twice make 20, and the floor is 14 because the second pass ends in a
        // release.
        byte[] asset = WavReaderTest.pcm(10 * CHUNK);
        // the asset stream rewinds: the whole data, then the second pass until the end releases
        assertPlays(asset, play("/assets/tone.wav", 1, false, 100), 14);
        assertTrue(logs.contains("[WavSource] Source restarted by rewind."));
        assertEquals(0, wrapper.getSampleRate());

        // a file stream can't rewind: the source is rebuilt from the path at each end
        String path = file("tone.wav", WavReaderTest.wav(8000, 1, PCM, new byte[0]));
        // loops -1 never ends, so collect stops at 60 chunks: three passes of the 20-chunk file,
        // which need at least two rebuilds.
        List<byte[]> chunks = play(path, -1, true, 60);
        assertEquals(60, chunks.size());
        assertTrue(logs.stream().filter("[WavSource] Source restarted by recreate."::equals).count() >= 2);
        // Still playing after 60 chunks, so the rate is still set.
        assertEquals(8000, wrapper.getSampleRate());
    }

    @Test
    public void compressedFileFromPathAssetAndUrl() throws Exception {
        byte[] pcm = WavReaderTest.pcm(30 * CHUNK);
        // A fake MPEG decoder with 160-byte buffers copies input to output, so the decoded stream
        // equals the track's pcm.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                new ShadowMediaCodec.CodecConfig(CHUNK, CHUNK, (in, out) -> out.put(in)));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 8000, 1);
        // 300 ms, the length of 30 chunks of 10 ms; getDuration must return it.
        format.setLong(MediaFormat.KEY_DURATION, 300_000L);
        // Asset file descriptors resolve to the key "asset tone.mp3", under which the asset's
        // track is registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset tone.mp3");
        String path = file("tone.mp3", new byte[16]);
        String url = serve("/tone.mp3", new byte[16]) + "/tone.mp3";
        String moved = url.replace("tone", "moved");
        // The same track is registered for the asset, the file, the URL and the redirected URL, so
        // each source must decode to pcm.
        for (String source : new String[] {"asset tone.mp3", path, url, moved}) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), format, pcm);
        }
        for (String source : new String[] {"/assets/tone.mp3", path, url, moved}) {
            // Only the first 10 chunks are taken; then the current source must be a DecoderSource
            // reporting the format's duration.
            assertPlays(pcm, play(source, 0, true, 10), 10);
            assertTrue(wrapper.current instanceof DecoderSource);
            assertEquals(300_000L, ((DecoderSource) wrapper.current).getDuration());
        }
    }

    @Test
    public void fileEndsWithoutFailingTheEngine() throws Exception {
        // 12 frames of 10 ms at 44100 Hz stereo, played to the end while the decode thread releases
        int frame = 441 * 2 * 2;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> out.put(in)));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 120_000L);
        String path = file("short.mp3", new byte[16]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, WavReaderTest.pcm(12 * frame));
        // A hundred plays, each of which must deliver something and end released with rate 0.
        for (int i = 0; i < 100; i++) {
            assertTrue(play(path, 0, true, 100).size() > 0);
            assertEquals(0, wrapper.getSampleRate());
        }
        // the same as a WAV file, asked for as fast as the engine can
        String wav = file("short.wav", WavReaderTest.wav(44100, 2, WavReaderTest.pcm(12 * frame), new byte[0]));
        for (int i = 0; i < 500; i++) {
            ExternalAudioSourceWrapper.setSource(wav, 0, true);
            wrapper.getBuffer(2);
            // There is no sleep between polls, and 100000 polls limit the wait for the rate to
            // fall to 0.
            for (int j = 0; j < 100_000 && wrapper.getSampleRate() != 0; j++) {
                wrapper.getBuffer(0);
                wrapper.getBuffer(1);
            }
            assertEquals(0, wrapper.getSampleRate());
        }
    }

    @Test
    public void compressedFileGoesOnWhenTheCodecBrieflyHoldsEveryInputBuffer() throws Exception {
        // Forty chunks, 400 ms, matching the duration set below.
        byte[] pcm = WavReaderTest.pcm(40 * CHUNK);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                new ShadowMediaCodec.CodecConfig(CHUNK, CHUNK, (in, out) -> out.put(in)));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 8000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 400_000L);
        String path = file("long.mp3", new byte[16]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        ExternalAudioSourceWrapper.setSource(path, 0, false);
        // Applies the source, and the sleep lets decoding start before the codec's input buffers
        // are taken.
        wrapper.getBuffer(2);
        Thread.sleep(200);
        // the codec holds every input buffer for a while, then has them all as pending empty output
        MediaCodec codec = ((DecoderSource) wrapper.current).codec;
        List<Integer> held = new ArrayList<>();
        // A timeout of 0 makes dequeueInputBuffer return a negative index at once when no buffer
        // is free, which ends the loop.
        for (int i; (i = codec.dequeueInputBuffer(0)) >= 0; ) {
            held.add(i);
        }
        // Polling while every input buffer is held, then waiting, runs the source with no input
        // buffer to fill.
        wrapper.getBuffer(0);
        Thread.sleep(300);
        for (int i : held) {
            // Size 0 and flags 0 mean no data and no end-of-stream flag.
            codec.queueInputBuffer(i, 0, 0, 0, 0);
        }
        // Playback must go on past the stall, with the first 30 chunks in order.
        assertPlays(pcm, collect(0, false, 30), 30);
    }

    @Test
    public void stopResetDelayAndLoggerControlTheWrapper() throws Exception {
        String path = file("tone.wav", WavReaderTest.wav(8000, 1, PCM, new byte[0]));
        // a stop before the start is applied cancels it
        ExternalAudioSourceWrapper.setSource(path, 0, true);
        ExternalAudioSourceWrapper.stop();
        assertNull(wrapper.getBuffer(0));
        assertEquals(0, wrapper.getSampleRate());
        // a stop of the running source takes effect on the next getBuffer
        assertEquals(2, play(path, -1, true, 2).size());
        assertEquals(8000, wrapper.getSampleRate());
        ExternalAudioSourceWrapper.stop();
        assertNull(wrapper.getBuffer(0));
        assertEquals(0, wrapper.getSampleRate());

        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(CHUNK, CHUNK, (in, out) -> out.put(in)));
        String aac = file("tone.aac", new byte[16]);
        // a format without a duration plays too
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(aac), format, PCM);
        // setDelay is static and is read back through the instance.
        ExternalAudioSourceWrapper.setDelay(20);
        assertEquals(20, wrapper.getDelay());
        assertEquals(2, play(aac, -1, true, 2).size());
        assertEquals(8000, wrapper.getSampleRate());
        ExternalAudioSourceWrapper.reset();
        // reset also clears the static path and restores DEFAULT_DELAY_MS.
        assertNull(ExternalAudioSourceWrapper.path);
        assertNull(wrapper.getBuffer(0));
        assertEquals(0, wrapper.getSampleRate());
        assertEquals(ExternalAudioSourceWrapper.DEFAULT_DELAY_MS, wrapper.getDelay());
        // the logger set in setUp heard both sources
        assertTrue(logs.contains("[WavSource] WavSource released."));
        assertTrue(logs.contains("[DecoderSource] DecoderSource released."));
    }
}
