/*
 * Root node of a tree read through provider queries; mount creates it with size 0 and the
 * directory MIME type, and it reports the separator as its name instead of a part of its document
 * id.
 */
package app.colors;

import app.bits.RootNode;
import app.storage.VirtualFile;

public final class DocumentRootNode extends SafDocumentNode implements RootNode {
    public DocumentRootNode(SafFileSystem fileSystem, SafDocumentNode parent, String documentId, long lastModified, long size, String mimeType) {
        super(fileSystem, parent, documentId, lastModified, size, mimeType);
    }

    @Override
    public final String getName() {
        return VirtualFile.SEPARATOR;
    }
}
