/*
 * Parses a little-endian RIFF/WAVE stream, then streams its PCM payload. open must come first: it
 * walks the chunks, keeps the "fmt " fields in a WavHeader and stops at the "data" chunk with its
 * size. read then counts remaining down, so it never returns bytes past that chunk, and rewind
 * resets to the mark that open set at the first PCM byte. close closes the wrapped stream.
 */
package wav;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads the PCM of a RIFF/WAVE stream. open parses the header up to the "data" chunk, read then
 * returns PCM bytes of that chunk only.
 */
public class WavReader {
    private DataInputStream in;
    private WavHeader header;
    /**
     * dataSize is the data chunk's declared length; remaining is the part of it that read has not
     * yet returned.
     */
    private long dataSize;
    private long remaining;

    /**
     * Reads the RIFF/WAVE header and the "fmt " chunk, and skips any other chunk up to "data".
     * Where the stream supports it, the start of the PCM is marked for rewind.
     */
    public void open(InputStream stream) throws IOException {
        in = new DataInputStream(stream);
        if (!"RIFF".equals(readId())) {
            throw new IOException("not a RIFF stream");
        }
        // The RIFF size field is read and ignored; the data chunk's own size bounds the PCM
        // instead.
        readInt();
        if (!"WAVE".equals(readId())) {
            throw new IOException("not a WAVE stream");
        }
        WavHeader format = null;
        while (true) {
            String id = readId();
            // Masking into a long reads the size as unsigned, so 0xFFFFFFFF gives 4294967295
            // rather than -1.
            long size = readInt() & 0xffffffffL;
            if ("data".equals(id)) {
                dataSize = size;
                break;
            }
            // Chunks are padded to even length, so a 17-byte chunk is skipped as 18 bytes.
            long skip = size + (size & 1);
            if ("fmt ".equals(id)) {
                if (size < 16) {
                    throw new IOException("fmt chunk too short: " + size);
                }
                format = new WavHeader();
                readShort(); // audio format
                format.numChannels = readShort();
                format.sampleRate = readInt();
                readInt(); // byte rate
                readShort(); // block align
                format.bitsPerSample = readShort();
                // The 16 fmt bytes just read are subtracted, so an 18-byte fmt chunk skips only
                // its last 2 bytes.
                skip -= 16;
            }
            // skipBytes skips fewer bytes when the stream ends early, and a short skip throws.
            if (in.skipBytes((int) skip) != skip) {
                throw new EOFException();
            }
        }
        // A data chunk seen before any fmt chunk leaves the format unknown, so open fails.
        if (format == null) {
            throw new IOException("no fmt chunk before data");
        }
        header = format;
        remaining = dataSize;
        // Integer.MAX_VALUE as the read limit keeps the mark from being dropped, however much PCM
        // is read before rewind.
        if (in.markSupported()) {
            in.mark(Integer.MAX_VALUE);
        }
    }

    public WavHeader getHeader() {
        return header;
    }

    /**
     * Reads PCM until len bytes or the end of the data chunk. Returns the count, 0 at the end.
     */
    public int read(byte[] buf, int off, int len) {
        int count = 0;
        try {
            while (count < len && remaining > 0) {
                // The min caps each request at what the data chunk still holds, so trailing chunks
                // are never returned: len 160 with 100 remaining reads at most 100.
                int n = in.read(buf, off + count, (int) Math.min(len - count, remaining));
                // A stream shorter than its declared data size ends the data early, and later
                // calls return 0.
                if (n < 0) {
                    remaining = 0;
                    break;
                }
                count += n;
                remaining -= n;
            }
        } catch (IOException e) {
            // I/O failures become unchecked, so read declares no exception.
            throw new UncheckedIOException(e);
        }
        return count;
    }

    /**
     * Back to the first PCM byte. Throws where the stream can't be reset.
     */
    public void rewind() throws IOException {
        if (!in.markSupported()) {
            throw new IOException("stream can't rewind");
        }
        in.reset();
        // remaining is restored with the position, so the whole data chunk plays again.
        remaining = dataSize;
    }

    public void close() throws IOException {
        in.close();
    }

    private String readId() throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, "US-ASCII");
    }

    private int readInt() throws IOException {
        // WAV fields are little-endian and DataInputStream reads big-endian, hence the byte
        // reversal.
        return Integer.reverseBytes(in.readInt());
    }

    private int readShort() throws IOException {
        // Masking with 0xffff returns the 16-bit field unsigned, from 0 to 65535.
        return Short.reverseBytes(in.readShort()) & 0xffff;
    }
}
