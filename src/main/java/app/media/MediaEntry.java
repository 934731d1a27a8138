/*
 * Base class for per-stream entries. It writes the string under key 1026 as ",mime=" after the
 * parent's fields.
 */
package app.media;

public abstract class MediaEntry extends MediaMetadata {

    public MediaEntry(int capacity) {
        super(capacity);
    }

    @Override
    public void appendFields(StringBuilder str) {
        super.appendFields(str);
        String mime = (String) get((short) 1026); // mime type
        if(mime != null) {
            str.append(",mime=").append(mime);
        }
    }
}
