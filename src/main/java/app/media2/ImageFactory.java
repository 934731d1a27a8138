/*
 * Chooses a reader for an image file by a mode fixed at construction. Mode 0 always gives a
 * HeifReader, while the other modes first inspect the file's contents to choose between MediaFile
 * and GifWebpReader.
 */
package app.media2;

import app.media.ChannelStreamEntry;
import app.media.ImageUtils;
import app.storage.VirtualFile;
import app.logging.Log2;

import java.io.IOException;
import java.util.logging.Level;

public final class ImageFactory implements ParserFactory
{
    @Override public BaseMediaFile create(VirtualFile file) {
        switch(kind)
        {
            case 0:
                return new HeifReader(file,new ChannelStreamEntry());

            case 1:
                boolean isGif; try {
                    // A found Netscape loop gives a MediaFile; a failed check is logged and
                    // counted as not found, which gives a GifWebpReader.
                    isGif = ImageUtils.hasNetscapeLoop(file);
                } catch(IOException e) {
                    Log2.log(Level.WARNING, "Checking for gif", null, e);
                    isGif = false; }
                return isGif ? new MediaFile(file): new GifWebpReader(file);

            default:
                boolean isWebp;
                try {
                    // Same pattern as mode 1: RIFF chunks give a MediaFile, while none found or a
                    // logged I/O failure gives a GifWebpReader.
                    isWebp = ImageUtils.hasRiffChunks(file);
                } catch(IOException e) {
                    Log2.log(Level.WARNING, "Checking for webp", null, e);
                    isWebp = false; }
                return isWebp ? new MediaFile(file): new GifWebpReader(file);
        }
    }

    /**
     * 0 selects HEIF, 1 the loop check, any other value the RIFF check.
     */
    public final int kind;

    public ImageFactory(int mode) { kind = mode; }
}
