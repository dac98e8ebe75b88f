package com.albedor.liveeventapp.android.feature.web_app.commander;

import android.net.Uri;

/**
 * Executes javascript commands with the given URL
 */
public interface CommandExecutor {

    /**
     * Called when a new command is invoked
     *
     * @param fullCommandUri full command {@link Uri}
     */
    void executeCommand(Uri fullCommandUri);
}
