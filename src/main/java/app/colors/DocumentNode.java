/*
 * Base node for entries of a SafFileSystem, keyed by a provider document id held in path.
 * Equality, hashing, names, canonical paths and document URIs all come from that one string.
 * Subclasses supply child creation and descriptor opening, and SafFileSystem.openChannel calls the
 * prepare and afterCreate hooks around writes.
 */
package app.colors;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import app.bits.FileNode;
import app.storage.FileDescriptorProvider;
import app.storage.VirtualFile;
import app.text.ErrorMessages;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class DocumentNode extends FileNode implements FileDescriptorProvider
{
    public String path;

    public DocumentNode(SafFileSystem fileSystem, DocumentNode parent, String path){
        super(fileSystem, parent, Long.MIN_VALUE);
        this.path = path;
    }

    public abstract DocumentNode createChild(String name);

    /**
     * Hook that openChannel runs right after a missing document is created, before the returned id
     * is compared with path; the base version does nothing.
     */
    public void afterCreate() throws IOException {
    }

    /**
     * Hook that openChannel runs before an existing document is opened for writing; a no-op here.
     */
    public void prepare() {
    }

    public final String childPath(String name) {
        // An id ending in character 58 takes the name directly, and any other id gets a slash in
        // between, e.g. dir plus a gives dir/a; readChildren builds local child ids by the same
        // rule.
        return this.path.charAt(this.path.length() - 1) == 58 ? ErrorMessages.concat(new StringBuilder(), this.path, name) : this.path + "/" + name;
    }

    public final Uri getDocumentUri() {
        // Relies on the node's cache being the owning SafFileSystem, since the tree URI is read
        // from there.
        return DocumentsContract.buildDocumentUriUsingTree(((SafFileSystem)this.cache).treeUri, this.path);
    }

    @Override
    public final boolean equals(Object other) {
        if(super.equals(other)) {
            return true;
        }
        if(other instanceof DocumentNode) {
            return this.path.equals(((DocumentNode)other).path);
        }

        return false;
    }

    @Override
    public final String getCanonicalPath() {
        // Drops everything up to and including the first character 58; with none, indexOf gives -1
        // and the whole id follows the leading slash.
        int colon = this.path.indexOf(58);
        return "/" + this.path.substring(colon + 1);
    }

    @Override
    public final Object getKey() {
        return this.path;
    }

    @Override
    public String getName() {
        // Takes the text after the last character 47, or failing that after the last character 58;
        // if neither occurs, -1 + 1 selects the whole id.
        int separator = this.path.lastIndexOf(47);
        if(separator == -1) {
            separator = this.path.lastIndexOf(58);
        }

        return this.path.substring(separator + 1);
    }

    @Override
    public final VirtualFile getParent() {
        return (DocumentNode)this.parent;
    }

    @Override
    public final FileNode getParentNode() {
        return (DocumentNode)this.parent;
    }

    @Override
    public final int hashCode() {
        // The hash follows path so that it agrees with the path comparison in equals; openChannel
        // can rewrite path after creating a document, which changes the hash.
        return this.path.hashCode();
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final boolean isVirtual() {
        return false;
    }

    public abstract ParcelFileDescriptor openDescriptor() throws FileNotFoundException;
}
