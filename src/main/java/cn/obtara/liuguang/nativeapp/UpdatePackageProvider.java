package cn.obtara.liuguang.nativeapp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exposes only the cached update APK, read-only.
 */
public final class UpdatePackageProvider extends ContentProvider {
    static final String AUTHORITY = "cn.obtara.liuguang.nativeapp.updates";
    static final String APK_TYPE = "application/vnd.android.package-archive";

    @Override
    public boolean onCreate() {
        return true;
    }

    static File file(Context context, long code) {
        return new File(context.getCacheDir(), "liuguang-update-" + code + ".apk");
    }

    static Uri uri(long code) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(Long.toString(code)).build();
    }

    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        // Only one path segment holding a positive decimal with no leading zero and at most 10
        // digits passes, so parseLong cannot overflow and no separator reaches the file name; "42"
        // maps to liuguang-update-42.apk, while "042" and "../x" throw.
        if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1
                || name == null || !name.matches("[1-9][0-9]{0,9}")) {
            throw new IllegalArgumentException("Invalid update URI");
        }
        return file(getContext(), Long.parseLong(name));
    }

    @Override
    public String getType(Uri uri) {
        // Called only to reject bad URIs; a valid URI gets the APK type whether or not its file
        // exists.
        resolve(uri);
        return APK_TYPE;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        File file = resolve(uri);
        // A null projection defaults to the display name and size columns.
        if (columns == null) columns = new String[] {OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        // A missing file yields an empty cursor, and requested columns other than name and size
        // stay null in the row.
        if (file.isFile()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
                if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {throw new UnsupportedOperationException();}

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
