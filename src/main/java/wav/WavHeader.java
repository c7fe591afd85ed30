/*
 * Holds the channel count, sample rate and bit depth that WavReader.open fills in, and prints them
 * on one line.
 */
package wav;

/**
 * The format of a WAV file, from its "fmt " chunk.
 */
public class WavHeader {
    public int numChannels;
    public int sampleRate;
    public int bitsPerSample;

    @Override
    public String toString() {
        return "WavHeader{numChannels=" + numChannels + ", sampleRate=" + sampleRate
                + ", bitsPerSample=" + bitsPerSample + "}";
    }
}
