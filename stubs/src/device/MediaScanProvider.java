package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Stands in for the device's media provider, which Robolectric lacks. An app targeting SDK 28
 * that hands the camera a file:// EXTRA_OUTPUT has Intent ask it to scan the file
 * (MediaStore.scanFile) and puts the URI it answers in place of the file's; with no provider that
 * call throws. This one answers the file's own URI, so the camera app gets the app's path.
 * Registered by AppHarness.
 */
public class MediaScanProvider extends ContentProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return answer;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
