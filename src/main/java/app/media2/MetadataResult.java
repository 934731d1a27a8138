package app.media2;

/**
 * What reading a media file's metadata gives back (ImageMetadata for the info panel); the readers
 * that keep their results in their own fields give null.
 */
public interface MetadataResult {
}
