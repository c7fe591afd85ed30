/*
 * Tests WavReader on WAV files built in memory. pcm makes a byte pattern, and wav wraps it in a
 * RIFF/WAVE file with a 16-bit PCM fmt chunk, optional extra chunks before the data chunk and
 * bytes after it. The tests cover rejecting non-WAV and truncated input, skipping unknown chunks,
 * reads that stop at the end of the data chunk, and rewind, which needs mark support.
 */
package wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class WavReaderTest {

    /** The test PCM pattern, also in src/test/assets/tone.wav. */
    public static byte[] pcm(int length) {
        byte[] pcm = new byte[length];
        for (int i = 0; i < length; i++) {
            // Adding i/256 keeps the pattern from repeating every 256 bytes: byte 256 is 1, not 0.
            pcm[i] = (byte) (i + i / 256);
        }
        return pcm;
    }

    /** A 16-bit WAV file: the fmt chunk, the chunks given as id and body, then data and trailing bytes. */
    public static byte[] wav(int sampleRate, int channels, byte[] pcm, byte[] trailing, Object... chunks) {
        ByteBuffer fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt body holds format 1, the channel count, the sample rate, the byte rate (rate ×
        // channels × 2), the block align (channels × 2) and 16 bits per sample. For 44100 Hz
        // stereo the byte rate is 176400 and the block align is 4.
        fmt.putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("WAVE".getBytes());
        chunk(body, "fmt ", fmt.array());
        // The varargs alternate a String id and a byte[] body; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < chunks.length; i += 2) {
            chunk(body, (String) chunks[i], (byte[]) chunks[i + 1]);
        }
        chunk(body, "data", pcm);
        // The trailing bytes sit inside the RIFF body, right after the data chunk.
        body.writeBytes(trailing);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        chunk(file, "RIFF", body.toByteArray());
        return file.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] body) {
        out.writeBytes(id.getBytes());
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
        out.writeBytes(body);
        // A chunk of odd length gets one zero pad byte, so a 5-byte LIST chunk makes the reader
        // skip 6. The data chunk is never padded, so the trailing bytes follow it at once.
        if (body.length % 2 == 1 && !id.equals("data")) {
            out.write(0);
        }
    }

    @Test
    public void streamThatIsNotWavThrows() {
        assertThrows(IOException.class, () -> new WavReader().open(new ByteArrayInputStream("hello, not a wav".getBytes())));
        // 30 bytes are the 12-byte RIFF header, the 8-byte fmt chunk header and 10 of fmt's 16
        // body bytes, so the file ends inside fmt.
        byte[] truncated = Arrays.copyOf(wav(8000, 1, pcm(4), new byte[0]), 30);
        assertThrows(IOException.class, () -> new WavReader().open(new ByteArrayInputStream(truncated)));
    }

    @Test
    public void chunksBeforeDataAreSkippedAndReadStopsAtTheChunkEnd() throws IOException {
        // The JUNKJUNK bytes after the 6 PCM bytes must not be returned as audio.
        byte[] file = wav(44100, 2, pcm(6), "JUNKJUNK".getBytes(), "LIST", new byte[5], "fact", new byte[4]);
        WavReader reader = new WavReader();
        reader.open(new ByteArrayInputStream(file));
        WavHeader header = reader.getHeader();
        assertEquals(2, header.numChannels);
        assertEquals(44100, header.sampleRate);
        assertEquals(16, header.bitsPerSample);
        byte[] buf = new byte[10];
        // Asking for 8 bytes at offset 2 yields only the 6 in the data chunk; the next read gives
        // 0, not -1.
        assertEquals(6, reader.read(buf, 2, 8));
        assertArrayEquals(pcm(6), Arrays.copyOfRange(buf, 2, 8));
        assertEquals(0, reader.read(buf, 0, 10));
    }

    @Test
    public void rewindReturnsToTheFirstPcmByteOnlyWhereTheStreamCanReset() throws IOException {
        WavReader reader = new WavReader();
        reader.open(new ByteArrayInputStream(wav(8000, 1, pcm(4), new byte[0])));
        byte[] buf = new byte[4];
        reader.read(buf, 0, 4);
        reader.rewind();
        assertEquals(4, reader.read(buf, 0, 4));
        assertArrayEquals(pcm(4), buf);

        WavReader noMark = new WavReader();
        // The FilterInputStream reports no mark support, so rewind has no way back and throws
        // IOException.
        noMark.open(new FilterInputStream(new ByteArrayInputStream(wav(8000, 1, pcm(4), new byte[0]))) {
            @Override
            public boolean markSupported() {
                return false;
            }
        });
        assertThrows(IOException.class, noMark::rewind);
    }
}
