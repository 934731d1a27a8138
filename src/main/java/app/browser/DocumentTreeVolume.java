/*
 * Wraps a document-tree Uri and a LorsalorStorageVolume as a StorageInfo, so a granted document
 * tree can be listed alongside ordinary storage volumes. The name comes from the wrapped volume,
 * the state is always reported as mounted, and the path is the tree's document id. Equality and
 * hashing use only the tree Uri.
 */
package app.browser;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import app.storage.StorageInfo;

import com.lorsalor.android.fs.LorsalorStorageVolume;

public final class DocumentTreeVolume implements StorageInfo {
    public final Uri treeUri;
    public final String documentId;
    public final LorsalorStorageVolume volume;

    public DocumentTreeVolume(Uri treeUri, LorsalorStorageVolume volume) {
        this.volume = volume;
        this.treeUri = treeUri;
        // The Uri must be a document-tree Uri, since the id is extracted from its tree path when
        // the object is built.
        this.documentId = DocumentsContract.getTreeDocumentId(treeUri);
    }

    @Override
    public final String getName() {
        return volume.getName();
    }

    @Override
    public final String getState() {
        return Environment.MEDIA_MOUNTED;
    }

    @Override
    public final String getPath() {
        return documentId;
    }

    @Override
    public final boolean equals(Object o) {
        // Two instances with the same tree Uri are equal even if their volumes differ, which
        // matches hashCode using the Uri alone; any other object falls back to identity.
        return o instanceof DocumentTreeVolume ?
                treeUri.equals(((DocumentTreeVolume) o).treeUri)
                : super.equals(o);
    }

    @Override
    public final int hashCode() {
        return treeUri.hashCode();
    }
}
