/*
 * Represents an audio file whose picture is its cover art, which is found lazily on the first
 * createMetadata call. That call picks a tag reader by the file's lowercase extension and fills
 * the shared tags map. It then takes the cover from key 0x3f0, or falls back to a non-empty
 * folder.jpg in the same folder, and stores the result in the inherited source field.
 */
package app.media2;

import app.media.AudioEntry;
import app.media.FileSourceEntry;
import app.media.ImageElement;
import app.media.ImageSize;
import app.media.Mp3MetadataReader;
import app.media.ProxyElement;
import app.media.MediaFiles;
import app.proxy.ImageProxy;
import app.proxy.ProxyableImage;
import app.storage.FileUtils;
import app.storage.VirtualFile;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Listener;
import com.lorsalor.iso.TimeTables;

import android.app.Application;

import java.io.IOException;
import java.nio.channels.FileChannel;

public final class AudioCoverFile extends BaseMediaFile {
    public static final int ZERO;
    public final AudioEntry tags = new AudioEntry(5);

    static {
        ZERO = 0;
    }

    public AudioCoverFile(VirtualFile file) {
        super(file);
    }

    @Override
    public final ProxyElement createDescriptor(ImageElement source) {
        // Proxyable sources get an ImageProxy bound to this audio file; any other source is left
        // to the base class.
        if (source instanceof ProxyableImage) {
            ImageProxy proxy = new ImageProxy(file, (ProxyableImage) source);
            return new ProxyElement(source, proxy);
        }
        return super.createDescriptor(source);
    }

    @Override
    public final ImageSize getSize() {
        // Size is not read from the audio data, so this reports UNKNOWN.
        return ImageSize.UNKNOWN;
    }

    @Override
    public final MetadataResult createMetadata(Application app) {
        String ext;
        VirtualFile virt = file;
        String name = virt.getName();
        // The extension keeps its leading dot and is lowercased, so "Track.MP3" gives ".mp3". A
        // name without a dot gives null, which matches no reader, but the folder.jpg fallback
        // below still runs.
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            ext = null;
        }
        else {
            ext = name.substring(dot).toLowerCase();
        }

        // Setting source to EMPTY before scanning means a later call finds it non-null and does
        // not scan again, even when this scan fails or finds nothing.
        if (source == null) {
            source = ImageElement.EMPTY;
            long fsz = virt.getSize();
            // Files of 512 bytes or less are not scanned and keep the empty image.
            if (fsz > 512) {
                try {
                    if (".mp3".equals(ext)) {
                        Mp3MetadataReader.scanTags(virt, tags);
                    }
                    // Can be m4a or aac
                    else if (".m4a".equals(ext) || ".aac".equals(ext)) {
                        // MetadataSink writes the box values it recognises into tags, including a
                        // cover location under 0x3f0.
                        Listener listener = new MetadataSink(tags);
                        try (FileChannel channel = virt.openChannel()) {
                            TimeTables.PARSER.parse(new BlockReader(channel), listener);
                        }
                    }
                    else if (".flac".equals(ext)) {
                        MediaFiles.parseFlacMetadata(virt, tags);
                    }
                    else if (".ogg".equals(ext)) {
                        MediaFiles.extractPayload(virt, tags);
                    }

                    // Embedded cover art, else a non-empty folder.jpg beside the file
                    ImageElement element = (ImageElement) tags.get((short) 0x3f0);
                    if (element == null) {
                        VirtualFile[] siblings = virt.getParent().listChildren();
                        int index = FileUtils.indexOfName(siblings, "folder.jpg", false);
                        VirtualFile cover;
                        // A folder.jpg of zero bytes counts as absent.
                        if (index >= 0 && siblings[index].getSize() > 0) {
                            cover = siblings[index];
                        }
                        else {
                            cover = null;
                        }
                        if (cover != null) {
                            element = new FileSourceEntry(cover);
                        }
                    }
                    if (element != null) {
                        source = element;
                    }
                }
                catch (IOException e) {
                    // Unreadable tags leave the empty image in place
                }
            }

        }
        // The result is always null; the effect of the call is the updated source and tags.
        return null;
    }

    @Override
    public final byte getTypeCode() {
        // 4 is the audio code in FileTypeRegistry's extension table.
        return 4;
    }
}
