/*
 * Top-level metadata for one file. Its text form adds a GPS pair from key 261, then every video
 * stream from key 257 and then every audio stream from key 256.
 */
package app.media;

import java.util.List;

public final class MetadataEntry extends MediaMetadata {

    public MetadataEntry(int capacity) {
        super(capacity);
    }

    @Override
    public final void appendFields(StringBuilder str) {

        super.appendFields(str);

        double[] geo = (double[]) get((short) 261);
        if(geo != null) {
            // Only the first two values of the array are printed, separated by a comma.
            str.append(",gps=").append(geo[0]).append(',').append(geo[1]);
        }

        List<MediaEntry> list;

        list = (List<MediaEntry>) get((short) 257); // video streams
        if(list != null) {
            for(MediaEntry entry : list) {
                // Each stream's fields come after ", " and are closed with '}', so one video
                // stream adds ", " plus its fields plus "}".
                str.append(", ");
                entry.appendFields(str);
                str.append('}');
            }
        }

        list = (List<MediaEntry>) get((short) 256); // audio streams
        if(list != null) {
            for(MediaEntry entry : list) {
                str.append(", ");
                entry.appendFields(str);
                str.append('}');
            }
        }
    }
}
