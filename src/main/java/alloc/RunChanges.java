package alloc;

import java.util.ArrayList;
import java.util.List;

/**
 * The cluster runs a stream's flush found changed against its attributes: runs newly taken
 * (replace, made by the no-argument constructor) or runs given back (made with a capacity).
 */
public final class RunChanges {
    public final boolean replace;
    public final List runs;

    public RunChanges() {
        this.replace = true;
        this.runs = new ArrayList(2);
    }

    public RunChanges(int capacity) {
        this.replace = false;
        this.runs = new ArrayList(Math.max(capacity, 0));
    }
}
