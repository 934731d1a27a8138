/*
 * Receives callbacks from the ISO box parser and copies recognised values into the shared
 * AudioEntry. onStart records the type of the box being entered, and onEntry reads the parsed
 * object using that type, so the two calls must arrive in that order. Once the 'moov' box
 * finishes, isCancelled reports true from then on.
 */
package app.media2;

import app.boxes.AudioSampleEntry;
import app.boxes.DataBox;
import app.boxes.DataLocation;
import app.boxes.EsDescriptor;
import app.boxes.IndexPair;
import app.boxes.MovieHeader;
import app.media.AudioEntry;
import app.media.OffsetSource;

import com.lorsalor.iso.Listener;
import com.lorsalor.iso.TimeTables;

import java.util.concurrent.TimeUnit;

public final class MetadataSink implements Listener {
    public int currentType;
    public final AudioEntry tags;
    public boolean done;

    public MetadataSink(AudioEntry tagWriter) {
        tags = tagWriter;
    }

    @Override
    public final void onStart(int type) {
        // Kept so that onEntry can tell which metadata atom a DataBox value came from.
        currentType = type;
    }

    @Override
    public final void onEntry(int parentType, final Object set) {
        if (set == null) {
            return;
        }
        AudioEntry entries = tags;
        if (set instanceof DataBox) {
            DataBox info = (DataBox) set;
            final Object value = info.value;
            // Box types are four ASCII bytes packed big-endian into an int, which is why they
            // match these hex constants.
            switch (currentType) {
                // '©ART'
                case (int) 0xA9415254:
                    if (value instanceof String) {
                        entries.put((short) 0x310, (String) value);
                    }
                    break;
                // '©alb'
                case (int) 0xA9616C62:
                    if (value instanceof String) {
                        entries.put((short) 0x311, (String) value);
                    }
                    break;
                // '©nam'
                case (int) 0xA96E616D:
                    if (value instanceof String) {
                        entries.put((short) 1, (String) value);
                    }
                    break;
                // 'covr'
                case (int) 0x636F7672:
                    // Only data type codes 13 and 14 are taken. The picture itself is not copied:
                    // only its size and offset are stored under 0x3f0, where AudioCoverFile looks
                    // for the cover.
                    if (info.typeCode == 13 ||
                            info.typeCode == 14) {
                        if (value instanceof DataLocation) {
                            // Save the image's location in the file
                            DataLocation location = (DataLocation) value;
                            entries.put((short) 0x3f0, OffsetSource.withOffset
                                    (location.size, location.offset));
                        }
                    }
                    break;
                // 'trkn'
                case (int) 0x74726B6E:
                    if (value instanceof IndexPair) {
                        IndexPair size = (IndexPair) value;
                        // Track number and total are cast to short, so values above 32767 wrap.
                        entries.put((short) 0x400, (short) size.number);
                        entries.put((short) 0x313, (short) size.total);
                    }
                    break;
            }
        }
        // Duration
        else if (set instanceof MovieHeader) {
            MovieHeader info = (MovieHeader) set;
            long duration = info.getDuration();
            if (duration > 0) {
                // Only a positive duration is stored, narrowed to int.
                entries.setDuration((int) duration);
            }
            long date = info.creationTime;
            // Box time to Unix milliseconds
            date = TimeUnit.SECONDS.toMillis(date) + TimeTables.MAC_EPOCH_MILLIS;
            // The date is stored only when the converted value is positive.
            if (date > 0) {
                entries.put((short) 3, date);
            }
        }
        // Audio sample entry
        else if (set instanceof AudioSampleEntry) {
            AudioSampleEntry info = (AudioSampleEntry) set;
            // The rate is a 16.16 fixed-point value, and shifting then masking keeps its integer
            // part. For example, 44100 stored as 0xAC440000 gives 44100, with the mask removing
            // the sign bits the shift copies in.
            entries.put((short) 0x302, (info.sampleRate >> 16) & 0xffff);
            entries.put((short) 0x303, (short) (info.sampleSize & 0xffff));
            entries.put((short) 0x301, (short) (info.channelCount & 0xffff));
            entries.put((short) 0x401, parentType);
        }
        // MimeType
        else if (set instanceof EsDescriptor) {
            EsDescriptor info = (EsDescriptor) set;
            String mime;
            // Only object types 64 and 107 map to a MIME type; any other value stores nothing.
            switch (info.objectTypeIndication) {
                case 64:
                    mime = "audio/mp4a-latm";
                    break;
                case 107:
                    mime = "audio/mpeg";
                    break;
                default:
                    mime = null;
            }
            if (mime != null) {
                entries.put((short) 0x402, mime);
            }
        }
    }

    @Override
    public final void onFinish(int i) {
        // 'moov'
        if (i == 0x6D6F6F76) {
            // After the movie box ends no further metadata is wanted, so isCancelled turns true.
            done = true;
        }
    }

    @Override
    public final boolean isCancelled() {
        return done;
    }
}
