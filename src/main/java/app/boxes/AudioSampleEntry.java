package app.boxes;

/**
 * An audio sample entry: sample rate (16.16 fixed point), sample size in bits and channel count.
 */
public final class AudioSampleEntry implements SampleDescription {
    public final int sampleRate;
    public final short sampleSize;
    public final short channelCount;

    public AudioSampleEntry(int sampleRate, short sampleSize, short channelCount) {
        this.sampleRate = sampleRate;
        this.sampleSize = sampleSize;
        this.channelCount = channelCount;
    }
}
