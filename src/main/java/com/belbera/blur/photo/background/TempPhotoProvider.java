/*
 * Content provider that lets another app write the temporary photo into this app's private files
 * directory. For any Uri, openFile opens files/temp_photo.png in the mode the caller asks for.
 * Query, insert, delete and update do nothing.
 */
package com.belbera.blur.photo.background;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * @description : hands the camera app files/temp_photo.png to write into when external storage
 * is not mounted
 */
public class TempPhotoProvider extends ContentProvider {

    /**
     * This Uri is handed to the camera as its output. openFile ignores its path.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.belbera.blur.photo.background.tempphoto/temp_photo.png");

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * @description : opens the temp photo file in the mode asked
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), "temp_photo.png");
        // parseMode turns the mode string, such as "w" or "rw", into open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every Uri.
        return "image/png";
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
