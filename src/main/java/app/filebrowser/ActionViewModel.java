package app.filebrowser;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import app.bits.CloseListener;
import app.bits.FileSystem;
import app.codes.SenseCodes;
import app.media2.MediaEntry;
import app.state.ActionState;

import java.util.ArrayList;
import java.util.Collection;

public class ActionViewModel extends AndroidViewModel implements CloseListener {

    public static final int SIZE = SenseCodes.values(7).length;
    public static final ActionState EMPTY_STATE = new ActionState(3);

    public final ArrayList items = new ArrayList();
    public Integer pendingAction = null;
    public ActionState state = EMPTY_STATE;
    public FileSystem fileSystem;

    public ActionViewModel(Application application) {
        super(application);
    }

    @Override
    public final void onCleared() {
        reset();
    }

    /**
     * Unregisters from the file system so a reset model gets no more close callbacks.
     */
    public final void reset() {
        items.clear();
        pendingAction = null;
        FileSystem current = fileSystem;
        if (current != null) {
            current.removeCloseListener(this);
        }
        fileSystem = null;
        state.getClass();
        state = EMPTY_STATE;
    }

    @Override
    public final void onFileSystemClosed(final FileSystem closedFileSystem) {
        // Only the file system this model registered with causes a reset; other closures are
        // ignored.
        if (closedFileSystem == fileSystem) {
            reset();
        }
    }

    public final void startAction(final int action, final FileSource source) throws ActionException {
        // Only one action may be pending at a time; reset clears it.
        if (pendingAction != null) {
            throw new ActionException(action, "Pending Action: " + pendingAction + " State: " + state);
        }
        final Collection collection = source.getItems();
        // Checks every item before any field changes, so a null item leaves the model untouched.
        for (final MediaEntry item : (Collection<MediaEntry>)collection) {
            if (item == null) {
                throw new ActionException(action, "Null Set Item");
            }
        }
        pendingAction = action;
        FileSystem current2;
        final FileSystem fileSystem = current2 = source.getFileSystem();
        this.fileSystem = current2;
        if (fileSystem != null) {
            this.fileSystem.addCloseListener(this);
        }
        items.addAll(collection);
    }
}
