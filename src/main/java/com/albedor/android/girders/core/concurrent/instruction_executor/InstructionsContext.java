package com.albedor.android.girders.core.concurrent.instruction_executor;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the instructions of one queue run.
 */
public class InstructionsContext {

    private final String queueId;
    private final String queueName;
    /**
     * Lets an instruction hand values to the instructions that follow it in the same run.
     */
    private final Map<String, Object> sharedStorage = new HashMap<String, Object>();

    public InstructionsContext(String queueId, String queueName) {
        this.queueId = queueId;
        this.queueName = queueName;
    }

    public String getQueueId() {
        return queueId;
    }

    public String getQueueName() {
        return queueName;
    }

    /**
     * Returns the map itself, not a copy, so values put here by one instruction are seen by the
     * later ones of the run.
     */
    public Map<String, Object> getSharedStorage() {
        return sharedStorage;
    }
}
