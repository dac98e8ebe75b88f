/*
 * Adds copying with progress reporting to instructions. copyWithProgress streams input to output
 * in buffer-sized chunks and keeps a running byte count. Whenever the whole-number percentage of
 * totalSize changes, it calls publishProgress, which sends an ordered broadcast carrying the queue
 * id, queue name, instruction number and percentage. The counters and the cached Intent are
 * instance state, so several copies made by one instance add into a single count against one
 * total.
 */
package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.content.Context;
import android.content.Intent;

import com.albedor.android.girders.core.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Instruction publishing {@link InstructionsExecutor#ACTION_INSTRUCTION_PROGRESS} broadcast about
 * the progress of the operation.
 * Usage:
 * 
 * <pre>
 * public class YourInstruction extends AbstractProgressInstruction {
 *     public YourInstruction(String source, String destination) {
 *         super(source, destination);
 *     }
 * 
 *     public boolean execute(Context context) throws IOException {
 *         // something long lasting
 *         copyWithProgress(context, open_your_inputStream, open_your_outputStream, bufferSize, totalSize);
 *         return true;
 *     }
 * }
 * </pre>
 * 
 * 
 */
public abstract class AbstractProgressInstruction extends AbstractInstruction {

    private static final long serialVersionUID = 1618770485412910384L;

    private transient Intent actionInstructionProgress;

    /**
     * Never reset between copyWithProgress calls, so repeated copies by one instance accumulate
     * here.
     */
    private transient int bytesDone = 0;

    private transient int lastPercent = 0;

    public AbstractProgressInstruction(String source, String destination) {
        super(source, destination);
    }

    protected void copyWithProgress(Context context, InputStream is, OutputStream os, int bufferSize, int totalSize)
            throws IOException {
        try {
            byte[] buffer = new byte[bufferSize];

            int n = 0;
            while (-1 != (n = is.read(buffer))) {
                // Checked once per chunk: when the executor is stopped the copy aborts with an
                // IOException, and the finally block still closes both streams.
                if (InstructionsExecutor.isStopped()) {
                    throw new IOException("Operation interupted");
                }
                os.write(buffer, 0, n);
                bytesDone += n;
                int percentage = 0;
                // With a zero or negative totalSize the percentage stays 0, so nothing is
                // published; with a total of 16384 bytes, 4096 bytes done gives 25.
                if (totalSize > 0) {
                    // calculate the percentage
                    percentage = (int) ((float) bytesDone / totalSize * 100);
                }
                // Broadcasts only when the whole-number percentage changes, so a large copy sends
                // at most one broadcast per percent step.
                if (percentage != lastPercent) {
                    lastPercent = percentage;
                    publishProgress(context, percentage);
                }
            }
        } finally {
            IOUtils.close(os);
            IOUtils.close(is);
        }
    }

    protected void publishProgress(Context context, int percentage) {
        // The Intent is built once, with the queue id and name as they are at the first publish;
        // later calls only overwrite the progress and instruction-number extras.
        if (null == actionInstructionProgress) {
            actionInstructionProgress = new Intent(InstructionsExecutor.ACTION_INSTRUCTION_PROGRESS);
            actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
            actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME, queueName);
        }
        actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS, percentage);
        actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER, instructionNumber);
        context.sendOrderedBroadcast(actionInstructionProgress, null);
    }
}
