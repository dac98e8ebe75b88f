package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copy instruction for assets. Copies a file from APK assets to the application files directory.
 */
public class CopyFromAssetsInstruction extends AbstractProgressInstruction {

    private static final long serialVersionUID = 3790719073161888513L;

    private static final String LOG_TAG = "CopyFromAssetsInstruction";
    private static final int BUFFER = 16 * 1024; // 16K

    /**
     * Used as the progress total; 0 or less disables progress broadcasts.
     */
    private int size;

    /**
     * Create instruction to copy bundled assets.
     * @param source source path within the assets.
     * @param destination destination path relative to the application files directory.
     * @param size size of the file in bytes (number of bytes - maximum is 'int').
     */
    public CopyFromAssetsInstruction(String source, String destination, int size) {
        super(source, destination);
        this.size = size;
    }

    @Override
    public boolean execute(Context context) throws IOException {
        long start = System.currentTimeMillis();

        File files = GirdersApp.getInstance().getFilesDir();
        File destinationFile = new File(files, destination);
        File destinationDir = destinationFile.getParentFile();
        // Unlike getDestinationFile, a failed directory creation here ends the instruction with
        // false rather than just logging.
        if (!destinationDir.exists() && !destinationDir.mkdirs()) {
            Log.e(LOG_TAG, "Can not create directories '" + destinationFile + "'");
            return false;
        }

        AssetManager assetManager = GirdersApp.getInstance().getAssets();
        // The asset stream is opened before the output file, so a missing asset fails without
        // creating an empty destination.
        InputStream assetInputStream = assetManager.open(source, AssetManager.ACCESS_BUFFER);
        OutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(destinationFile);
        } catch (IOException e) {
            IOUtils.close(assetInputStream);
            throw e;
        }

        copyWithProgress(context, assetInputStream, fileOutputStream, BUFFER, size);

        long end = System.currentTimeMillis();
        long time = end - start;
        Log.v("TIME", "Copying from assets '" + source + "' took " + time + " ms" + " with buffer size " + BUFFER);

        return true;
    }
}
