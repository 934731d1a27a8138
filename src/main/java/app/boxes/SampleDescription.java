package app.boxes;

/**
 * A sample entry of a track's 'stsd' (audio, visual, or a Canon CRAW image).
 */
public interface SampleDescription {
}
