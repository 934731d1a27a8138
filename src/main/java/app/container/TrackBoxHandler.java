/*
 * BoxRegistry passes events here while this handler is current. A 'trak' start opens a fresh
 * TrackEntry, typed values fill its fields until the matching finish, and that finish hands the
 * entry on.
 */
package app.container;

import app.boxes.IntValues;
import app.boxes.LongValues;
import app.boxes.SampleDescription;

import com.lorsalor.iso.Listener;

/**
 * Gathers the values read inside one 'trak' into a TrackEntry, handed to listener as entry 0 when
 * the track ends.
 */
public final class TrackBoxHandler implements Listener {
    public Listener listener;
    public TrackEntry entry;

    public TrackBoxHandler(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart(int type) {
        if (type == 0x7472616B) { // trak
            entry = new TrackEntry();
        }
    }

    @Override
    public void onEntry(int type, Object value) {
        // Values that arrive before a 'trak' start, or after its finish, find null here and are
        // dropped.
        TrackEntry entry = this.entry;
        if (entry == null) {
            return;
        }
        // A later value of the same class replaces an earlier one in the same track.
        if (value instanceof SampleDescription) {
            entry.sampleDescription = value;
        } else if (value instanceof IntValues) {
            entry.sampleSizes = (IntValues) value;
        } else if (value instanceof LongValues) {
            entry.chunkOffsets = (LongValues) value;
        }
    }

    @Override
    public void onFinish(int type) {
        if (type == 0x7472616B && entry != null) {
            TrackEntry done = entry;
            // Cleared before the hand-off, so values read after this finish can't change the entry
            // already delivered.
            entry = null;
            listener.onEntry(0, done);
        }
    }

    @Override
    public boolean isCancelled() {
        return listener.isCancelled();
    }
}
