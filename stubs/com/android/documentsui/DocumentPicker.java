package com.android.documentsui;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Stand-in for the system's document picker (DocumentsUI), which Robolectric doesn't have: it
 * answers an ACTION_OPEN_DOCUMENT_TREE request as a user who picks the offered tree would. The
 * tree is the request's EXTRA_INITIAL_URI (what StorageVolume.createOpenDocumentTreeIntent puts
 * there: the volume's root of the external storage provider) or else the primary volume's root,
 * and the answer grants read, write and persistable access to it. As on Android 11 and later, where
 * the picker doesn't let a user pick an SD card's root, the user may instead open a folder of the
 * offered tree and pick that.
 */
public final class DocumentPicker {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private DocumentPicker() {
    }

    /** The data the picker returns (with Activity.RESULT_OK) to the app for this request. */
    public static Intent answer(Intent request) {
        return answer(request, "");
    }

    /** The data the picker returns when the user picks the folder (a relative path, "" for the
     * offered tree itself) of the offered tree. */
    public static Intent answer(Intent request, String folder) {
        if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction())) {
            throw new IllegalArgumentException("Not a tree request: " + request);
        }
        Uri initial = request.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class);
        String documentId;
        if (initial == null) {
            documentId = "primary:";
        } else if ("root".equals(initial.getPathSegments().get(0))) {
            // A root URI (content://authority/root/<rootId>): its document is "<rootId>:".
            documentId = initial.getPathSegments().get(1) + ":";
        } else if (initial.getPathSegments().contains("document")) {
            documentId = DocumentsContract.getDocumentId(initial);
        } else {
            documentId = DocumentsContract.getTreeDocumentId(initial);
        }
        if (!folder.isEmpty()) {
            documentId += (documentId.endsWith(":") ? "" : "/") + folder;
        }
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, documentId);
        return new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }
}
