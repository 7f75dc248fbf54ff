/*
 * Serves one file, files/updates/update.apk in the app's private storage, to other apps as a
 * read-only content URI typed as a package archive; every other path, every write and every query
 * is refused.
 */
package com.dradalia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the package installer files/updates/update.apk, read-only, as
 * content://&lt;package&gt;.updates/update.apk (see UpdateManager.installer). Nothing else is served.
 */
public final class UpdateProvider extends ContentProvider {
    private static final String TYPE = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    private static boolean served(Uri uri) {
        // Exactly one path segment, equal to update.apk, so the same name under a subdirectory or
        // with extra segments is rejected.
        return uri.getPathSegments().size() == 1 && "update.apk".equals(uri.getLastPathSegment());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" passes; "w" or "rw" gets the same FileNotFoundException as an unknown
        // path.
        if (!served(uri) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "updates/update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return served(uri) ? TYPE : null; }

    /**
     * Returns null instead of a cursor, so metadata queries get nothing.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
