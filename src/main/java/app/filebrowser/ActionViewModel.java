/*
 * Holds one pending action on a set of media entries and carries it out. startAction records the
 * action, its entries and their file system, and the share and delete steps then work on that
 * list. The model registers as a close listener on that file system, so closing the volume clears
 * the action. reset undoes all of this and runs when the view model is cleared, when that volume
 * closes and after deleting. Only one action can be pending; a second start fails until reset
 * runs.
 */
package app.filebrowser;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import androidx.lifecycle.AndroidViewModel;

import app.bits.CloseListener;
import app.bits.FileSystem;
import app.scsi.SenseCodes;
import app.media2.MediaEntry;
import app.colors.DocumentNode;
import app.media.ImageUtils;
import app.state.ActionState;
import app.storage.HasFile;
import app.storage.VirtualFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;

public class ActionViewModel extends AndroidViewModel implements CloseListener {

    public static final int SIZE = SenseCodes.values(7).length;
    public static final ActionState EMPTY_STATE = new ActionState(3);

    public final ArrayList items = new ArrayList();
    /**
     * Null while no action is pending; startAction refuses to start while it holds a value.
     */
    public Integer pendingAction = null;
    /**
     * reset puts back the shared EMPTY_STATE instance.
     */
    public ActionState state = EMPTY_STATE;
    public FileSystem fileSystem;

    public ActionViewModel(Application application) {
        super(application);
    }

    @Override
    public final void onCleared() {
        reset();
    }

    public final void reset() {
        items.clear();
        pendingAction = null;
        // Unregisters from the file system it was listening to, so later closes no longer reach
        // this model.
        FileSystem current = fileSystem;
        if (current != null) {
            current.removeListener(this);
        }
        fileSystem = null;
        state.getClass();
        state = EMPTY_STATE;
    }

    @Override
    public final void onClose(final FileSystem closedFileSystem) {
        // Only a close of the pending action's own file system ends it; closes of other volumes
        // are ignored.
        if (closedFileSystem == fileSystem) {
            reset();
        }
    }

    public final void startAction(final int action, final FileSource source) throws ActionException {
        // The exception carries the new action's code, while the message names the pending action
        // and the state.
        if (pendingAction != null) {
            throw new ActionException(action, "Pending Action: " + pendingAction + " State: " + state);
        }
        final Collection collection = source.getItems();
        // All items are checked before any field changes, so a null entry leaves the model
        // untouched.
        for (final MediaEntry item : (Collection<MediaEntry>)collection) {
            if (item == null) {
                throw new ActionException(action, "Null Set Item");
            }
        }
        pendingAction = action;
        FileSystem current2;
        // The file system may be null; then no listener is registered.
        final FileSystem fileSystem = current2 = source.getFileSystem();
        this.fileSystem = current2;
        if (fileSystem != null) {
            this.fileSystem.addListener(this);
        }
        // Appends to items; only reset empties the list.
        items.addAll(collection);
    }

    /**
     * A send intent for the pending files, each as a content URI: documents by their own, files
     * through the app's FileProvider. Files of other volumes are left out.
     */
    public final Intent createShareIntent(final Context context) {
        final ArrayList<Uri> uris = new ArrayList<>();
        String mime = null;
        for (Object item : items) {
            final VirtualFile file = ((MediaEntry) item).file;
            // Directories and files with no content URI are skipped. If none remain, the result is
            // a SEND_MULTIPLE intent with an empty stream list.
            final Uri uri = file.isDirectory() ? null : contentUri(context, file);
            if (uri == null) continue;
            final String extension = ImageUtils.getExtension(file.getName());
            final String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // One type for files all of that type, else any type.
            mime = type == null || (!uris.isEmpty() && !type.equals(mime)) ? "*/*" : type;
            uris.add(uri);
        }
        final Intent intent;
        // A single URI goes in a plain SEND extra; zero or several go in a list.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mime == null ? "*/*" : mime);
        // Lets the receiving app read the content URIs without holding its own permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * The content URI of a file, or null when it has none.
     */
    public static Uri contentUri(final Context context, final VirtualFile file) {
        if (file instanceof DocumentNode) return ((DocumentNode) file).getDocumentUri();
        if (!(file instanceof HasFile)) return null;
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, and that file then gets no URI.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".files", ((HasFile) file).getFile());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Deletes the pending files (folders with what they hold) from their volume; each one deleted
     * leaves the list. Ends the action and returns how many could not be deleted.
     */
    public final int deleteItems(final ResultSink list) {
        final ContentResolver resolver = getApplication().getContentResolver();
        int failed = 0;
        for (Object item : new ArrayList(items)) {
            final VirtualFile file = ((MediaEntry) item).file;
            boolean deleted;
            if (file instanceof DocumentNode) {
                try {
                    deleted = DocumentsContract.deleteDocument(resolver, ((DocumentNode) file).getDocumentUri());
                } catch (FileNotFoundException | RuntimeException e) {
                    deleted = false;
                }
            } else {
                // Entries that are neither documents nor backed by a File count as failed.
                deleted = file instanceof HasFile && delete(((HasFile) file).getFile());
            }
            if (deleted) {
                if (list != null) list.remove(item);
            } else {
                failed++;
            }
        }
        // The action ends whether or not every delete succeeded, so failed entries also leave the
        // model.
        reset();
        return failed;
    }

    /**
     * Children go first, depth first, and their results are ignored. The return value only tells
     * whether the file itself went, and File.delete fails on a directory that still holds
     * anything.
     */
    public static boolean delete(final File file) {
        final File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) delete(child);
        }
        return file.delete();
    }
}
