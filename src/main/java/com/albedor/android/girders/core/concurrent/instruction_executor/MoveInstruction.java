package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Instruction that moves a file from one path to other.
 */
public class MoveInstruction extends AbstractInstruction {
	
	private static final String LOG_TAG = "MoveInstruction";

	private static final long serialVersionUID = 3790719073161888513L;
	
	/**
	 * 
	 * @param sourceFile Path to the source file that should be moved.
	 * @param destinationFile Path to the destination file where the source file is going to be moved.
	 */
	public MoveInstruction(String sourceFile, String destinationFile) {
		super(sourceFile, destinationFile);
	}
	
	@Override
	public boolean execute(Context context) {
		boolean success = false;
		
		File source = getSourceFile();
		// Returns false without touching the destination when the source is missing.
		if(!source.exists()) {
			Log.e(LOG_TAG, "Source file '" + source + "' does not exist");
		} else {
			File destination = getDestinationFile();
			File destinationFolder = destination.getParentFile();
			// Missing parent folders are created first; if that fails the move is not attempted.
			if(!destinationFolder.exists() && !destinationFolder.mkdirs()) {
				Log.e(LOG_TAG, "Can not create directories '" + destination + "'");
			} else {
				// An existing destination file is deleted first because renameTo may not
				// overwrite; even if deletion fails, the rename is still tried and its result
				// wins.
				if(destination.isFile() && destination.exists()) {
					success = destination.delete();
					if(!success) {
						Log.e(LOG_TAG, "Destination file exists, but it can not be deleted '" + destination + "'");
					}
				}
				success = source.renameTo(destination);
			}
		}
		
		return success;
	}
	
}
