/*
 * Base class for serializable file instructions. Each instruction carries a source path and a
 * destination path, both resolved against the application's files directory. The queue id, queue
 * name, instruction number and InstructionsContext are transient, so they are lost on
 * serialization and must be set again before the instruction runs. Subclasses implement execute
 * and reach their files through getSourceFile and getDestinationFile.
 */
package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.content.Context;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;

import java.io.File;
import java.io.Serializable;

/**
 * Abstract instruction. All concrete instructions should extend this class.
 */
public abstract class AbstractInstruction implements Serializable {
    private static final String LOG_TAG = "AbstractInstruction";

    private static final long serialVersionUID = 2306200089376486L;

    /**
     * After deserialization these are null or zero until the setters run again;
     * AbstractProgressInstruction copies them into its progress broadcasts.
     */
    protected transient String queueId;

    protected transient String queueName;

    protected transient int instructionNumber = 0;

    /*
     * Instruction Context
     */
    private transient InstructionsContext instructionsContext = null;

    protected String source;

    protected String destination;

    public AbstractInstruction(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " s=" + source + ", d=" + destination;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setInstructionNumber(int instructionNumber) {
        this.instructionNumber = instructionNumber;
    }

    public int getInstructionNumber() {
        return instructionNumber;
    }

    protected File getSourceFile() {
        return getFile(source);
    }

    /**
     * The destination's missing parent directories are created first; if that fails only an error
     * is logged and the file is still returned.
     */
    protected File getDestinationFile() {
        File file = getFile(destination);
        // check destination
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(LOG_TAG, "Error creating directories for file '" + destination + "'");
        }
        return file;
    }

    /**
     * Every path is taken as relative to the GirdersApp files directory, so "maps/a.zip" becomes
     * <filesDir>/maps/a.zip.
     */
    private File getFile(String fullFilename) {
        File filesDir = GirdersApp.getInstance().getFilesDir();
        return new File(filesDir, fullFilename);
    }

    public InstructionsContext getInstructionsContext() {
        return instructionsContext;
    }

    public void setInstructionsContext(InstructionsContext instructionsContext) {
        this.instructionsContext = instructionsContext;
    }

    /**
     * Returns whether the instruction succeeded; thrown exceptions are left to the caller.
     */
    public abstract boolean execute(Context context) throws Exception;

}
