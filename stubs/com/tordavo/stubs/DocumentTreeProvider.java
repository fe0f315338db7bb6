/*
 * Serves a local folder as the volume primary through the documents-provider calls; tree builds
 * the provider once per application.
 */
package com.tordavo.stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import com.tordavo.photos.WebResponses;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's shared-storage document provider (authority
 * com.android.externalstorage.documents), whose trees the system's folder picker and whose files
 * its file pickers hand out, for running the app under Robolectric: it serves a folder of this
 * machine as the volume "primary".
 * Document ids are "primary:" and the path below that folder, as on the phone. It lists a
 * folder's children, creates files and folders (a taken name gets a number), opens files and
 * deletes files.
 */
public final class DocumentTreeProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE };
    public File folder;

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getDataDir(), "shared-storage");
        folder.mkdirs();
        return true;
    }

    public static DocumentTreeProvider provider;
    public static Object providerApp;

    /** The tree Uri of a folder of the stand-in (made when missing), as the picker returns it. */
    public static Uri tree(String path) {
        if (providerApp != RuntimeEnvironment.getApplication()) {
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
            info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            provider = Robolectric.buildContentProvider(DocumentTreeProvider.class).create(info).get();
            providerApp = RuntimeEnvironment.getApplication();
        }
        new File(provider.folder, path).mkdirs();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    public File file(String docId) throws FileNotFoundException {
        if (!docId.startsWith("primary:")) throw new FileNotFoundException(docId);
        return new File(folder, docId.substring(8));
    }

    public String docId(File file) {
        return "primary:" + folder.toPath().relativize(file.toPath());
    }

    public void addRow(MatrixCursor cursor, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, docId(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : WebResponses.mimeTypeOf(file.getName()));
        row.add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
    }

    /** The app lists no roots: the picker chose the tree. */
    @Override
    public Cursor queryRoots(String[] projection) {
        // A client that looks up roots finds none here, whereas the phone's provider lists its
        // storage volumes.
        return new MatrixCursor(projection == null ? new String[0] : projection);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        addRow(cursor, file);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) for (File child : children) addRow(cursor, child);
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File dir = file(parentDocumentId);
        // The MIME type only picks file or folder here; the phone's provider also adds a matching
        // extension when the name lacks one.
        String base = displayName.lastIndexOf('.') > 0 ? displayName.substring(0, displayName.lastIndexOf('.')) : displayName;
        String ext = displayName.substring(base.length());
        File file = new File(dir, displayName);
        for (int n = 1; file.exists(); n++) file = new File(dir, base + " (" + n + ")" + ext);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                throw new FileNotFoundException("Could not create " + displayName);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return docId(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        // Only a file or an empty folder is removed here; the phone's provider also removes a
        // folder with its contents.
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
