package app.colors;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;

/**
 * A document of a tree read through the content resolver: one row of a child-documents query
 * (document id, last modified, size, MIME type). A node made for a name not yet in the tree has
 * no MIME type and does not exist until the document is created.
 */
public class SafDocumentNode extends DocumentNode {
    public final long lastModified;
    public final long length;
    public String mimeType;
    public ParcelFileDescriptor descriptor;

    public SafDocumentNode(SafFileSystem fileSystem, SafDocumentNode parent, String documentId, long lastModified, long size, String mimeType) {
        super(fileSystem, parent, documentId);
        this.lastModified = lastModified;
        this.length = size;
        this.mimeType = mimeType;
    }

    @Override
    public final DocumentNode createChild(String name) {
        return new SafDocumentNode((SafFileSystem) this.cache, this, childPath(name), 0L, 0L, null);
    }

    /**
     * createDocument is asked for no MIME type, so the provider makes a plain file.
     */
    @Override
    public final void afterCreate() {
        this.mimeType = "application/octet-stream";
    }

    /**
     * A tree whose grant is gone refuses with a SecurityException; it is reported as a missing
     * document, so callers see an IOException.
     */
    @Override
    public final ParcelFileDescriptor openDescriptor() throws FileNotFoundException {
        try {
            return ((SafFileSystem) this.cache).resolver.openFileDescriptor(getDocumentUri(), "r");
        } catch (SecurityException e) {
            throw (FileNotFoundException) new FileNotFoundException(getCanonicalPath()).initCause(e);
        }
    }

    /**
     * The descriptor stays open (held by this node) until the next call.
     */
    @Override
    public final synchronized FileDescriptor getFileDescriptor() throws FileNotFoundException {
        ParcelFileDescriptor old = this.descriptor;
        this.descriptor = openDescriptor();
        if (old != null) {
            try {
                old.close();
            } catch (java.io.IOException e) {
                // Already closed.
            }
        }
        return this.descriptor.getFileDescriptor();
    }

    @Override
    public final boolean exists() {
        return this.mimeType != null;
    }

    @Override
    public final boolean isDirectory() {
        return "vnd.android.document/directory".equals(this.mimeType);
    }

    @Override
    public final long getSize() {
        return this.length;
    }

    @Override
    public final long getTimestamp() {
        return this.lastModified;
    }

    @Override
    public final long getModified() {
        return this.lastModified;
    }

    /**
     * A 64-bit hash of the document id, which is the document's only identity.
     */
    @Override
    public final long getId() {
        long id = 1125899906842597L;
        for (int i = 0; i < this.path.length(); i++) {
            id = 31 * id + this.path.charAt(i);
        }
        return id;
    }
}
