/*
 * Anything that can report its dimensions as an ImageSize.
 */
package app.media;

public interface SizeProvider {
    ImageSize getSize();
}
