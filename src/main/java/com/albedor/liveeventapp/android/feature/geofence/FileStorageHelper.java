/*
 * Reads and writes one whole text file in the app's private internal storage, encoded as UTF-8,
 * under the name given at construction. readData returns the full content, or null when the file
 * does not exist yet. saveData replaces the file content entirely.
 */
package com.albedor.liveeventapp.android.feature.geofence;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class for storing the persistent geofences to a file storage.
 */
public class FileStorageHelper {

    private static final String LOG_TAG = FileStorageHelper.class.toString();
    private static final String CHARSET = "UTF-8";
    private Context context;
    private String fileName;

    public FileStorageHelper(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    /**
     * Read data from the internal file storage.
     * @return the content read from the file.
     */
    public String readData() {
        FileInputStream fis;
        try {
            fis = context.openFileInput(this.fileName);
        } catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "No stored geofencenes file " + this.fileName);
            // Null, not an empty string, marks a missing file; GeofenceStorage treats both as no
            // stored geofences.
            return null;
        }

        StringBuffer fileContent = new StringBuffer();

        byte[] buffer = new byte[1024];

        int n;
        try {
            // read returns the byte count of each chunk, up to 1024, and -1 at end of file, so
            // only the first n bytes of the buffer are decoded.
            while ((n = fis.read(buffer)) != -1) {
                fileContent.append(new String(buffer, 0, n, CHARSET));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        try {
            fis.close();
        } catch (IOException e) {
            // A failed close is only logged, since the content has already been read.
            Log.d(LOG_TAG, "There was a problem while closing file.", e);
        }
        Log.d(LOG_TAG, String.format("Content read from file:%n [%s]", fileContent.toString()));
        return fileContent.toString();
    }

    /**
     * Save data to the internal file storage.
     * @param data - the content to be saved.
     */
    public void saveData(String data) {
        Log.d(LOG_TAG, String.format("Content to be saved in file:%n [%s]", data));
        FileOutputStream fos;
        try {
            // MODE_PRIVATE truncates any existing content, so each call rewrites the whole file
            // rather than appending.
            fos = context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        try {
            fos.write(data.getBytes(CHARSET));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            fos.close();
        } catch (IOException e) {
            Log.d(LOG_TAG, "There was a problem while closing file.", e);
        }
    }
}
