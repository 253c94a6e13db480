/*
 * Exposes one file, the downloaded update APK in the app's cache folder, through a content URI so
 * another app can read it. openFile checks the path and opens the file, getType names it an
 * Android package, and the table methods do nothing.
 */
package app.peldator.kidwrite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves cacheDir/update.apk read-only as content://app.peldator.kidwrite.updateapk/update.apk,
 * for InstallReceiver's VIEW fallback.
 */
public final class UpdateApkProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact path is accepted, so any other path, even one differing by a trailing
        // slash, throws instead of reaching another cache file.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        // The requested mode is ignored and the file is always opened read-only; a missing file
        // also ends in FileNotFoundException from open.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The provider has no rows, so query and insert return null and delete and update report
        // zero.
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
