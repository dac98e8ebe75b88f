/*
 * Deletes a file or a whole directory tree under the application files directory. Both branches
 * resolve source against the same files directory. A missing path or an undeletable entry is only
 * logged, so execute returns true in every case where it returns normally.
 */
package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.content.Context;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;

import java.io.File;

/**
 * Delete a file from application files.
 */
public class DeleteInstruction extends AbstractInstruction {
    private static final String LOG_TAG = "DeleteInstruction";

    private static final long serialVersionUID = 7746616195630321304L;

    private boolean fromFiles = false;

    public DeleteInstruction(String source, boolean fromFiles) {
        super(source, null);
        this.fromFiles = fromFiles;
    }

    @Override
    public boolean execute(Context context) {
        File files = GirdersApp.getInstance().getFilesDir();
        File sourceFile = null;
        if (fromFiles) {
            sourceFile = new File(files, source);
        } else {
            sourceFile = getSourceFile();
        }
        if (sourceFile.exists()) {
            recursiveDelete(sourceFile);
        } else {
            Log.w(LOG_TAG, "File '" + sourceFile + "' does not exist");
        }
        return true;
    }

    /**
     * Children are deleted before their parent because File.delete removes only empty directories.
     * A failed child deletion is logged, and the parent's delete then fails and is logged as well.
     */
    private void recursiveDelete(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory() == true) {
            for (File f : fileOrDirectory.listFiles()) {
                recursiveDelete(f);
            }
        }
        boolean deleted = fileOrDirectory.delete();
        if (!deleted) {
            Log.e(LOG_TAG, "Error deleting file '" + fileOrDirectory + "'");
        }
    }

}
