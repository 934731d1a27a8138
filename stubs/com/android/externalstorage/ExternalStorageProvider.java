package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the system's external storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric doesn't have. It serves the folders of
 * this machine that StorageManager lists as volumes: root "primary" is the primary volume, any
 * other root is a volume's UUID, and a document id is "root:relative/path", as on a device. Like
 * the system, it refuses (SecurityException) a document that no tree grant the app holds (its
 * persisted URI permissions) covers, or that lies outside the tree its URI names.
 * It answers the DocumentsContract URIs as a plain ContentProvider, because Robolectric's
 * ContentResolver calls the pre-O query form, which DocumentsProvider refuses.
 */
public final class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS,
            Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<StorageVolume> volumes() {
        return getContext().getSystemService(StorageManager.class).getStorageVolumes();
    }

    private static String rootId(StorageVolume volume) {
        return volume.isPrimary() ? "primary" : volume.getUuid();
    }

    /** The file of a document id, or FileNotFoundException when its root or file is missing. */
    private File fileOf(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        if (colon < 0) {
            throw new FileNotFoundException("Invalid document id: " + documentId);
        }
        String root = documentId.substring(0, colon);
        for (StorageVolume volume : volumes()) {
            if (root.equals(rootId(volume)) && volume.getDirectory() != null) {
                String path = documentId.substring(colon + 1);
                File file = path.isEmpty() ? volume.getDirectory() : new File(volume.getDirectory(), path);
                if (!file.exists()) {
                    throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
                }
                return file;
            }
        }
        throw new FileNotFoundException("No root for " + documentId);
    }

    /** Refuses a document that none of the app's tree grants covers. */
    private void enforceGrant(String documentId) {
        // Only persisted URI permissions count in this stub, so a tree grant the app received but
        // never kept with takePersistableUriPermission is refused here. The system provider also
        // honours grants that were not persisted.
        for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions()) {
            Uri uri = permission.getUri();
            if (!AUTHORITY.equals(uri.getAuthority()) || !DocumentsContract.isTreeUri(uri)) {
                continue;
            }
            String tree = DocumentsContract.getTreeDocumentId(uri);
            if (documentId.equals(tree) || isDescendant(tree, documentId)) {
                return;
            }
        }
        throw new SecurityException("Permission Denial: no grant for document " + documentId);
    }

    private static boolean isDescendant(String parent, String child) {
        String prefix = parent.endsWith(":") || parent.endsWith("/") ? parent : parent + "/";
        return child.startsWith(prefix);
    }

    private void addRow(MatrixCursor cursor, String documentId, File file) {
        int flags;
        String mime;
        if (file.isDirectory()) {
            mime = Document.MIME_TYPE_DIR;
            flags = file.canWrite() ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE : 0;
        } else {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime == null) {
                mime = "application/octet-stream";
            }
            flags = file.canWrite() ? Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE : 0;
        }
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_MIME_TYPE, mime)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.isDirectory() ? 0L : file.length());
    }

    /**
     * This stub serves roots to any caller. The system provider is guarded by the MANAGE_DOCUMENTS
     * permission, so an ordinary app cannot query its roots directly.
     */
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        for (StorageVolume volume : volumes()) {
            File dir = volume.getDirectory();
            if (dir == null) {
                continue;
            }
            String id = rootId(volume);
            cursor.newRow()
                    .add(Root.COLUMN_ROOT_ID, id)
                    .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                    .add(Root.COLUMN_TITLE, volume.getDescription(getContext()))
                    .add(Root.COLUMN_DOCUMENT_ID, id + ":")
                    .add(Root.COLUMN_AVAILABLE_BYTES, dir.getUsableSpace());
        }
        return cursor;
    }

    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        enforceGrant(documentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId, fileOf(documentId));
        return cursor;
    }

    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        enforceGrant(parentDocumentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] files = fileOf(parentDocumentId).listFiles();
        if (files != null) {
            String prefix = parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
            for (File file : files) {
                addRow(cursor, prefix + file.getName(), file);
            }
        }
        return cursor;
    }

    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        enforceGrant(documentId);
        File file = fileOf(documentId);
        int bits = ParcelFileDescriptor.parseMode(mode);
        if ((bits & ParcelFileDescriptor.MODE_TRUNCATE) != 0) {
            // Robolectric's ParcelFileDescriptor.open doesn't truncate; the system provider's does.
            try (java.io.RandomAccessFile data = new java.io.RandomAccessFile(file, "rw")) {
                data.setLength(0);
            } catch (IOException e) {
                throw (FileNotFoundException) new FileNotFoundException(file.getPath()).initCause(e);
            }
        }
        return ParcelFileDescriptor.open(file, bits);
    }

    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        enforceGrant(parentDocumentId);
        File file = new File(fileOf(parentDocumentId), displayName);
        try {
            // When the display name is already taken, creation fails and this stub throws
            // IllegalStateException. The system provider instead picks a unique name, such as one
            // with " (1)" added, and may append an extension that matches the MIME type.
            boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            if (!made) {
                throw new IllegalStateException("Failed to create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file, e);
        }
        return (parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/") + displayName;
    }

    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return isDescendant(parentDocumentId, documentId);
    }

    /** The document a URI names, after checking it lies in the URI's tree. */
    private static String documentOf(Uri uri) {
        String documentId = DocumentsContract.getDocumentId(uri);
        if (DocumentsContract.isTreeUri(uri)) {
            String tree = DocumentsContract.getTreeDocumentId(uri);
            if (!documentId.equals(tree) && !isDescendant(tree, documentId)) {
                throw new SecurityException("Document " + documentId + " is not a descendant of " + tree);
            }
        }
        return documentId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            java.util.List<String> segments = uri.getPathSegments();
            if ("root".equals(segments.get(0))) {
                return queryRoots(projection);
            }
            String documentId = documentOf(uri);
            return "children".equals(segments.get(segments.size() - 1))
                    ? queryChildDocuments(documentId, projection, sortOrder)
                    : queryDocument(documentId, projection);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        return query(uri, projection, null, null, null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openDocument(documentOf(uri), mode, null);
    }

    /** DocumentsContract.createDocument: the new document's URI, in the parent's tree. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // This stub answers only createDocument. Calls such as DocumentsContract.deleteDocument or
        // renameDocument, which the system provider supports, throw UnsupportedOperationException
        // here, even though addRow advertises FLAG_SUPPORTS_DELETE.
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            throw new UnsupportedOperationException("Method not supported " + method);
        }
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        try {
            String documentId = createDocument(documentOf(parent),
                    extras.getString(Document.COLUMN_MIME_TYPE), extras.getString(Document.COLUMN_DISPLAY_NAME));
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(parent)
                    ? DocumentsContract.buildDocumentUriUsingTree(parent, documentId)
                    : DocumentsContract.buildDocumentUri(AUTHORITY, documentId));
            return out;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{Document.COLUMN_MIME_TYPE}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }
}
