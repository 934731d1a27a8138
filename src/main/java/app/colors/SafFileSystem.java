/*
 * Exposes a document-provider tree as an AbstractFileSystem. The constructor derives the tree
 * document id, the matching File on the volume, a label, and whether writing is allowed. mount
 * then picks a root read straight from files or through provider queries and, unless timestamp is
 * -1, registers a ChangeObserver and, when there is a base file, an unmount StorageReceiver;
 * closeAll removes both. readChildren and openChannel build and open nodes of either kind, and
 * after provider failures they call closeRootDescriptor as a reachability probe, so mount must run
 * before anything that touches root.
 */
package app.colors;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;

import com.google.android.gms.internal.measurement.d2_2;
import com.lorsalor.android.fs.LorsalorStorageVolume;

import app.bits.AbstractFileSystem;
import app.bits.FileNode;
import app.logging.Log2;
import app.storage.FileSystemType;
import app.storage.VirtualFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.logging.Level;

import lombok.SneakyThrows;

public final class SafFileSystem extends AbstractFileSystem {
    /**
     * Shared empty result that readChildren returns when there is nothing to list.
     */
    public static final DocumentNode[] EMPTY_NODES;
    /**
     * Column order is fixed: readChildren reads document_id, last_modified, _size and mime_type by
     * indexes 0 to 3.
     */
    public static final String[] DOCUMENT_PROJECTION;
    /**
     * File on the volume that matches the tree; it is null only when the volume has no directory
     * and the tree covers the whole volume. When it is present, mount can choose file-backed reads
     * and registers the unmount receiver.
     */
    public final File baseFile;
    public final Context context;
    /**
     * Set by mount; closeRootDescriptor, the space queries and error paths that probe the root all
     * need it to be set first.
     */
    public DocumentNode root;
    public StorageReceiver receiver;
    /**
     * Non-null only from a mount with timestamp other than -1 until closeAll; openChannel and
     * ChangeObserver treat null as closed.
     */
    public ChangeObserver observer;
    public final boolean readOnly;
    public final ContentResolver resolver;
    public final String treeDocumentId;
    public final Uri treeUri;


    static {
        EMPTY_NODES = new DocumentNode[0];
        DOCUMENT_PROJECTION = new String[]{"document_id", "last_modified", "_size", "mime_type"};
    }

    @SneakyThrows
    public SafFileSystem(Context context, Uri treeUri, LorsalorStorageVolume volume, boolean readOnlyRequested) {
        // The value comes from the volume id; -1 later tells mount to skip the observer and
        // receiver.
        this.timestamp = volume.parseVolumeId();
        this.context = context;
        this.resolver = context.getContentResolver();
        this.treeUri = treeUri;
        this.treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
        // start points just past the first character 58, or is 0 when there is none, in which case
        // the whole id becomes the subpath; when the character one past start is also 58, start
        // moves forward one.
        int start = this.treeDocumentId.indexOf(58) + 1;
        int length = this.treeDocumentId.length();
        if(length > start + 1 && this.treeDocumentId.charAt(start + 1) == 58) {
            ++start;
        }

        // An id that ends right at start leaves no subpath, so the base is the volume directory
        // and the label is unchanged; otherwise the subpath is added to both, e.g. label L becomes
        // "L /sub".
        String subPath = start == this.treeDocumentId.length() ? null : this.treeDocumentId.substring(start);
        File dir = volume.getDir();
        String volumeLabel = volume.getVolumeLabel(context);
        if(subPath == null) {
            this.baseFile = dir;
            this.volumeLabel = volumeLabel;
        }
        else {
            this.baseFile = new File(dir, subPath);
            this.volumeLabel = volumeLabel + " /" + subPath;
        }

        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, this.treeDocumentId);
        boolean readOnly;
        // A caller's read-only request wins outright; otherwise write access comes from a platform
        // permission or from the document's own flags.
        if(!readOnlyRequested) {
            readOnly = false;
            // For the primary volume below API 29, writing follows the WRITE_EXTERNAL_STORAGE
            // grant, where 0 means granted.
            if(documentUri.getPath().startsWith("/tree/primary:") && Build.VERSION.SDK_INT < 29) {
                if(context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    readOnly = true;
                }
            }
            else if(context.checkCallingOrSelfUriPermission(documentUri, 2) == 0) {
                String mimeType = null;
                Cursor mimeCursor = null;
                try {
                    // A null cursor or a failed query throws into the catch and leaves mimeType
                    // null, which later forces read-only.
                    mimeCursor = context.getContentResolver().query(documentUri, new String[]{"mime_type"}, null, null, null);
                    if(mimeCursor.moveToFirst() && !mimeCursor.isNull(0)) {
                        mimeType = mimeCursor.getString(0);
                    }
                }
                catch(Exception e) {
                    e.toString();
                }
                finally {
                    d2_2.e(mimeCursor);
                }

                // Flags use the same fallback: any failure leaves 0, so no write bit is seen.
                long flags = 0L;
                Cursor flagsCursor = null;
                try {
                    flagsCursor = context.getContentResolver().query(documentUri, new String[]{"flags"}, null, null, null);
                    if(flagsCursor.moveToFirst() && !flagsCursor.isNull(0)) {
                        flags = flagsCursor.getLong(0);
                    }
                }
                catch(Exception e) {
                    e.toString();
                }
                finally {
                    d2_2.e(flagsCursor);
                }

                // The flags are narrowed to int for the bit tests, and an empty MIME type forces
                // read-only even when the flags allow writing.
                int flagBits = (int)flags;
                // Writable only if the document reports delete, directory-create or write support.
                if(TextUtils.isEmpty(mimeType) || (flagBits & 4) == 0 && (!"vnd.android.document/directory".equals(mimeType) || (flagBits & 8) == 0) && (TextUtils.isEmpty(mimeType) || (flagBits & 2) == 0)) {
                    readOnly = true;
                }
            }
            else {
                // Without that URI grant the tree is read-only.
                readOnly = true;
            }
        }
        else {
            readOnly = true;
        }

        this.readOnly = readOnly;
    }

    /**
     * Probes the tree by opening the root document's descriptor and closing it straight away. It
     * throws if the provider refuses. root must already be set by mount.
     */
    public final void closeRootDescriptor() throws IOException {
        ParcelFileDescriptor descriptor = this.root.openDescriptor();
        if(descriptor != null) {
            descriptor.close();
        }
    }

    @Override  // app.bits.AbFileSystem
    public final IOException closeAll() {
        // Unregistering happens only while an observer exists, and mount registers the receiver
        // only alongside it; a second closeAll therefore skips both.
        if(this.observer != null) {
            this.resolver.unregisterContentObserver(this.observer);
            this.observer = null;
            if(this.receiver != null) {
                this.context.unregisterReceiver(this.receiver);
                this.receiver = null;
            }
        }

        super.closeAll();
        // The base class's result is discarded and null is always returned.
        return null;
    }

    @Override  // app.bits.AbFileSystem
    public final FileNode createChild(FileNode parent, String name) {
        return ((DocumentNode)parent).createChild(name);
    }

    @Override  // app.bits.AbFileSystem
    public final int getBytesPerCluster() {
        return 0x200;
    }

    @Override  // app.bits.AbFileSystem
    public final long getFreeSpace() {
        // File.getFreeSpace gives 0 when it cannot name a partition. That triggers a statvfs on
        // the root document's descriptor, giving available blocks times block size, e.g. 1000 ×
        // 4096 = 4096000 bytes.
        long freeSpace = this.baseFile == null ? 0L : this.baseFile.getFreeSpace();
        if(freeSpace == 0L) {
            try(ParcelFileDescriptor descriptor = this.resolver.openFileDescriptor(this.root.getDocumentUri(), "r")) {
                StructStatVfs vfs = Os.fstatvfs(descriptor.getFileDescriptor());
                return vfs.f_bavail * vfs.f_bsize;
            }
            catch(IOException | ErrnoException e) {
                // Any failure to open or stat returns the 0 from the first attempt.
                return freeSpace;
            }
        }

        return freeSpace;
    }

    @Override  // app.bits.AbFileSystem
    public final Object getIdentity() {
        // Two instances over the same tree document id report the same identity.
        return this.treeDocumentId;
    }

    @Override  // app.bits.AbFileSystem
    public final VirtualFile getRootDirectory() {
        return this.root;
    }

    @Override  // app.bits.AbFileSystem
    public final FileSystemType getType() {
        return FileSystemType.SAF;
    }

    @Override  // app.bits.AbFileSystem
    public final long getTotalSpace() {
        // Same fallback as getFreeSpace but counting all blocks; on failure it returns the
        // non-positive value from File.getTotalSpace, or 0 when there is no base file.
        long totalSpace = this.baseFile == null ? 0L : this.baseFile.getTotalSpace();
        if(totalSpace <= 0L) {
            try(ParcelFileDescriptor descriptor = this.resolver.openFileDescriptor(this.root.getDocumentUri(), "r")) {
                StructStatVfs vfs = Os.fstatvfs(descriptor.getFileDescriptor());
                totalSpace = vfs.f_blocks * vfs.f_bsize;
            }
            catch(IOException | ErrnoException e) {
                return totalSpace;
            }
        }

        return totalSpace;
    }

    @Override  // app.bits.AbFileSystem
    public final void mount() throws IOException {
        String documentId = this.treeDocumentId;
        File file = this.baseFile;
        // Direct file access is chosen only when the base directory can be listed and, from API
        // 30, the app holds all-files access; the root's path stays the tree document id, so child
        // paths keep the document-id form.
        if(file != null && file.listFiles() != null && (Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager())) {
            Log2.log(Level.INFO, "Using File Backed Reader");
            this.root = new FileRootNode(this, null, documentId, file);
        }
        else {
            Log2.log(Level.INFO, "Using SAF Reader");
            Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(this.treeUri, documentId);
            // A null cursor or an empty result means the provider cannot see the root, and mount
            // fails.
            try(Cursor cursor = this.resolver.query(rootUri, new String[]{"last_modified"}, null, null, null)) {
                if(cursor == null || !cursor.moveToNext()) {
                    throw new IOException("Failed to query root document");
                }

                long lastModified = cursor.getLong(0);
                // Only the last-modified time comes from the provider; size 0 and the directory
                // MIME type are fixed.
                this.root = new DocumentRootNode(this, null, this.treeDocumentId, lastModified, 0L, "vnd.android.document/directory");
            }
        }

        // With timestamp -1 no change tracking is set up, so closeAll later finds nothing to
        // unregister.
        if(this.timestamp == -1) {
            return;
        }

        // The observer runs on the main looper and, with notifyForDescendants false, watches only
        // the tree URI itself.
        this.observer = new ChangeObserver(this, new Handler(Looper.getMainLooper()));
        this.resolver.registerContentObserver(this.treeUri, false, this.observer);
        if(file != null) {
            // Unmount broadcasts carry file URIs, hence the data scheme; StorageReceiver kind 0
            // closes this file system when the path matches baseFile.
            this.receiver = new StorageReceiver(0, this);
            IntentFilter filter = new IntentFilter("android.intent.action.MEDIA_UNMOUNTED");
            filter.addDataScheme("file");
            this.context.registerReceiver(this.receiver, filter);
        }
    }

    @Override  // app.bits.AbFileSystem
    public final boolean isReadOnly() {
        return true;
    }

    @Override  // app.bits.AbFileSystem
    public final boolean isCaseSensitive() {
        return false;
    }

    @Override  // app.bits.AbFileSystem
    public final boolean isWriteProtected() {
        // Write protection reflects the access worked out in the constructor.
        return this.readOnly;
    }

    @Override  // app.bits.AbFileSystem
    @SneakyThrows
    public final FileChannel openChannel(FileNode node, int mode) {
        // The base check runs first; mode 1 reads through an input stream, and every other mode
        // writes.
        super.openChannel(node, mode);
        DocumentNode document = (DocumentNode)node;
        if(mode == 1) {
            // File-backed nodes open their own channel without going through the provider.
            if(document instanceof LocalFileNode) {
                return document.openChannel();
            }

            // A node that doesn't exist, or a registered file system whose observer closeAll has
            // cleared, fails with the canonical path.
            if(!document.exists() || this.timestamp != -1L && this.observer == null) {
                throw new FileNotFoundException(document.getCanonicalPath());
            }

            try {
                Uri readUri = document.getDocumentUri();
                try {
                    InputStream stream = this.context.getContentResolver().openInputStream(readUri);
                    // Only a FileInputStream can hand out a FileChannel, so any other stream is
                    // closed and rejected.
                    if(!(stream instanceof FileInputStream)) {
                        if(stream != null) {
                            stream.close();
                        }

                        throw new IOException("InputStream not FileInputStream");
                    }

                    return ((FileInputStream)stream).getChannel();
                }
                catch(IllegalArgumentException e) {
                    throw new IOException(e);
                }
            }
            catch(IllegalArgumentException e) {
                this.closeRootDescriptor();
                throw new IOException(e);
            }
        }

        Uri documentUri;
        if(node.exists()) {
            // Existing documents get the prepare hook and are opened in place.
            document.prepare();
            documentUri = document.getDocumentUri();
        }
        else {
            documentUri = null;
            Exception error;
            try {
                // The document is created in the parent with a null MIME type and the node's name;
                // any exception is kept as the cause in case no URI comes back.
                documentUri = DocumentsContract.createDocument(this.resolver, ((DocumentNode)document.parent).getDocumentUri(), null, document.getName());
                error = null;
            }
            catch(Exception e) {
                error = e;
            }

            if(documentUri == null) {
                throw new IOException("Create failed :" + document.getCanonicalPath(), error);
            }

            document.afterCreate();
            String documentId = DocumentsContract.getDocumentId(documentUri);
            // The provider can return an id that differs from the expected one; path is updated
            // before the node is cached, so its key and hash match the real document.
            if(!documentId.equals(document.path)) {
                Log2.log(Level.WARNING, "DocumentId mismatch: " + document.path + " " + documentId);
                document.path = documentId;
            }

            DocumentNode parent = (DocumentNode)document.parent;
            if(parent != null) {
                // The child is added under the parent's lock, and the lock is released in finally
                // even if caching throws.
                Object lock = this.acquireLock(parent);
                try {
                    synchronized(lock) {
                        this.addCachedChild(parent, document);
                    }
                }
                finally {
                    this.releaseLock(parent);
                }
            }
        }

        try {
            try {
                // openOutputStream without a mode opens in "w" mode; as with reads, only a
                // FileOutputStream yields a channel.
                OutputStream stream = this.context.getContentResolver().openOutputStream(documentUri);
                if(!(stream instanceof FileOutputStream)) {
                    if(stream != null) {
                        stream.close();
                    }

                    throw new IOException("OutputStream not FileOutputStream");
                }

                return ((FileOutputStream)stream).getChannel();
            }
            catch(IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
        catch(IllegalArgumentException e) {
            this.closeRootDescriptor();
            throw new IOException(e);
        }
    }

    @Override  // app.bits.AbFileSystem
    @SneakyThrows
    public final FileNode[] readChildren(FileNode node) {
        if(node instanceof SafDocumentNode) {
            SafDocumentNode directory = (SafDocumentNode)node;
            // Children are listed through the tree's child-documents URI for the directory's id.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(this.treeUri, directory.path);
            Cursor cursor = null;
            SafDocumentNode[] children;
            try {
                try {
                    cursor = this.resolver.query(childrenUri, SafFileSystem.DOCUMENT_PROJECTION, null, null, null);
                    // A null cursor yields no children; the finally block still runs but has
                    // nothing to close.
                    if(cursor == null) {
                        return SafFileSystem.EMPTY_NODES;
                    }

                    int count = cursor.getCount();
                    // The array size comes from getCount, and each row is stored at its cursor
                    // position, so indexes 0 to count-1 fill in provider order.
                    children = new SafDocumentNode[count];
                    if(count > 0) {
                        while(cursor.moveToNext()) {
                            String documentId = cursor.getString(0);
                            children[cursor.getPosition()] = new SafDocumentNode(this, directory, documentId, cursor.getLong(1), cursor.getLong(2), cursor.getString(3));
                        }
                    }
                }
                catch(Exception e) {
                    this.closeRootDescriptor();
                    throw new IOException(e);
                }
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

            return children;
        }

        // Only the two node kinds this file system builds are accepted; for anything else the
        // exception names its class.
        if(!(node instanceof LocalFileNode)) {
            throw new IllegalArgumentException(node.getClass().getName());
        }

        LocalFileNode folder = (LocalFileNode)node;
        File[] files = folder.file.listFiles();
        // A directory that can't be listed returns no children.
        if(files == null) {
            return SafFileSystem.EMPTY_NODES;
        }

        String prefix = folder.path;
        // Uses the same separator rule as DocumentNode.childPath, so ids built here match ids
        // built from names, e.g. folder x/y and file z give x/y/z.
        if(prefix.charAt(prefix.length() - 1) != 58) {
            prefix = prefix.concat("/");
        }

        int index = 0;
        LocalFileNode[] children = new LocalFileNode[files.length];
        while(index < files.length) {
            File file = files[index];
            children[index] = new LocalFileNode(this, folder, prefix + file.getName(), file);
            ++index;
        }

        return children;
    }
}
