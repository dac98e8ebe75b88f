/*
 * Runs queues of instructions one after another on the IntentService worker thread and reports
 * each step with ordered broadcasts. onStartCommand, on the main thread, records the queue id in
 * queueIdsPending, or sets the stop flag when the intent is null or carries the stop extra.
 * onHandleIntent then takes each queued intent, numbers its progress instructions and calls
 * execute, which runs the instructions in order until one fails or a stop is seen. Between queues
 * the static fields are reset, so the static getters describe only the queue running now.
 */
package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@link IntentService} for running {@link AbstractInstruction}s queues.
 */
public class InstructionsExecutor extends IntentService {
	
	private static final String LOG_TAG = "InstructionsExecutor";
	
	/**
	 * Id and name of the queue onHandleIntent is running; both are null between queues.
	 */
	private static String queueId;
	
	private static String queueName;
	
	/**
	 * Ids recorded by onStartCommand and removed once their queue ends. It is created lazily, so
	 * it stays null until an intent with a queue id arrives. The getter returns this same list, so
	 * removing an id from it before the worker reaches that queue makes onHandleIntent skip the
	 * queue.
	 */
	private static List<String> queueIdsPending;
	
	public final static String PACKAGE = GirdersApp.getInstance().getPackageName() + ".instructionExecutor";
	
	public final static String INTENT_EXTRAS_KEY_QUEUE_ID = PACKAGE + ".queueId";
	public final static String INTENT_EXTRAS_KEY_QUEUE_NAME = PACKAGE + ".queueName";
	public final static String INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST = PACKAGE + ".queueInstructions";
	public final static String INTENT_EXTRAS_KEY_STOP = PACKAGE + ".stop";
	public final static String ACTION_QUEUE_STARTED = PACKAGE + ".queueStarted";
	public final static String ACTION_INSTRUCTION_STARTED = PACKAGE + ".instructionStarted";
	public final static String ACTION_INSTRUCTION_PROGRESS = PACKAGE + ".instructionProgress";
	public final static String ACTION_INSTRUCTION_FINISHED = PACKAGE + ".instructionFinished";
	public final static String ACTION_INSTRUCTION_FAILED = PACKAGE + ".instructionFailed";
	public final static String ACTION_QUEUE_FINISHED = PACKAGE + ".queueFinished";
	public final static String ACTION_QUEUE_FAILED = PACKAGE + ".queueFailed";
	
	public final static String INTENT_EXTRAS_KEY_INSTRUCTION_NAME = PACKAGE + ".instructionName";
	public final static String INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER = PACKAGE + ".instructionNumber";
	public final static String INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS = PACKAGE + ".instructionProgress";
	
	/**
	 * Progress instructions get 0-based numbers, while currentProgressInstruction counts 1-based.
	 * For example, for [A progress, B plain, C progress], A is 0 and C is 1, the total is 2, and
	 * while C runs the current count is 2.
	 */
	private static int totalProgressInstructions = 0;
	private static int currentProgressInstruction = 0;
	private static String currentInstructionName = null;
	
	/**
	 * Checked by execute before each instruction. A stop only ends the queue that is running now,
	 * because onHandleIntent clears the flag when the next queue starts.
	 */
	private static boolean stopped = false;
	
	/**
	 * These intents are reused for every broadcast, so putExtra overwrites the same keys each time
	 * and keeps no per-step state.
	 */
	private Intent actionQueueStarted = new Intent(ACTION_QUEUE_STARTED);
	private Intent actionInstructionStarted = new Intent(ACTION_INSTRUCTION_STARTED);
	private Intent actionInstructionFinished = new Intent(ACTION_INSTRUCTION_FINISHED);
	private Intent actionInstructionFailed = new Intent(ACTION_INSTRUCTION_FAILED);
	private Intent actionQueueFinished = new Intent(ACTION_QUEUE_FINISHED);
	private Intent actionQueueFailed = new Intent(ACTION_QUEUE_FAILED);
	
	public InstructionsExecutor() {
		super("InstructionsExecutor");
		
		Log.i(LOG_TAG, "Service constructors");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i(LOG_TAG, "Service onCreate");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		Log.i(LOG_TAG, "Service onStart");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = 0;
		
		Log.i(LOG_TAG, "Service onStartCommand");
		// A stop request, or a null intent, is not passed to the superclass, so it never reaches
		// onHandleIntent and only raises the flag.
		if(intent != null && !intent.getBooleanExtra(INTENT_EXTRAS_KEY_STOP, false)) {
			String qId = intent.getStringExtra(INTENT_EXTRAS_KEY_QUEUE_ID);
			
			if(qId != null) {
				if(queueIdsPending == null) queueIdsPending = new ArrayList<String>();
				queueIdsPending.add(qId);
			}
			ret = super.onStartCommand(intent, flags, startId);
		} else {
			// The ret value stays 0 here because the intent is not queued.
			setStopped(true);
		}
		
		return ret;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i(LOG_TAG, "Service onDestroy");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(LOG_TAG, "Service onHandleIntent");
		
		Bundle extras = intent.getExtras();
		
		queueId = extras.getString(INTENT_EXTRAS_KEY_QUEUE_ID);
		queueName = extras.getString(INTENT_EXTRAS_KEY_QUEUE_NAME);
		currentProgressInstruction = 0;
		// Clears any stop that arrived before this queue started, so a stop sent during an earlier
		// queue does not cancel this one.
		setStopped(false);
		
		actionQueueStarted.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
		actionInstructionStarted.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
		actionInstructionFinished.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
		
		// A queue without an id runs only while the list is still null, because
		// ArrayList.contains(null) is false unless null was added.
		if(queueIdsPending == null || queueIdsPending.contains(queueId)) {
			List<AbstractInstruction> instructionsQueue = (List<AbstractInstruction>) intent.getSerializableExtra(INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST);
			
			for(AbstractInstruction instruction : instructionsQueue) {
				instruction.setQueueId(queueId);
				instruction.setQueueName(queueName);
			}
			
			// Calculate progress counters
			totalProgressInstructions = 0;
			// Only AbstractProgressInstruction entries are numbered, in queue order. Any other
			// instruction keeps the number it already had.
			for(AbstractInstruction i : instructionsQueue) {
				if(i instanceof AbstractProgressInstruction) {
					i.setInstructionNumber(totalProgressInstructions);
					totalProgressInstructions++;
				}
			}
			
			Log.i(LOG_TAG, "Service actionQueueStarted");
			sendOrderedBroadcast(actionQueueStarted, null);
			boolean executed = execute(instructionsQueue);
			
			if(executed) {
				Log.i(LOG_TAG, "Service actionQueueFinished");
				actionQueueFinished.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
				actionQueueFinished.putExtra(INTENT_EXTRAS_KEY_QUEUE_NAME, queueName);
				sendOrderedBroadcast(actionQueueFinished, null);
			} else {
				Log.i(LOG_TAG, "Service actionQueueFailed");
				actionQueueFailed.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
				sendOrderedBroadcast(actionQueueFailed, null);
			}
			
			// Resets the shared state so the getters show no queue until the next intent is
			// handled.
			if(queueIdsPending != null) queueIdsPending.remove(queueId);
			queueId = null;
			queueName = null;
			totalProgressInstructions = 0;
			currentProgressInstruction = 0;
			currentInstructionName = null;
			setStopped(false);
		}
	}
	
	/**
	 * Returns true only if every instruction returned true. It returns false on the first failure,
	 * exception or stop, and the remaining instructions are skipped. All instructions share one
	 * InstructionsContext.
	 */
	private boolean execute(List<AbstractInstruction> instructionsQueue) {
		boolean executed = false;
		InstructionsContext instructionsContext = new InstructionsContext(queueId, queueName);
		
		for(AbstractInstruction instruction : instructionsQueue) {
			if(stopped) {
				return executed;
			}
			
			if(instruction instanceof AbstractProgressInstruction) {
				// The counter is raised before the started broadcast, so receivers that read
				// getCurrentProgressInstruction see the instruction now running.
				currentProgressInstruction++;
			}
			
			currentInstructionName = instruction.getClass().getSimpleName();
			String instructionName = instruction.getClass().getSimpleName();
			Log.i(LOG_TAG, "Service actionInstructionStarted (" + instruction.toString() + ")");
			sendOrderedBroadcast(
					actionInstructionStarted
						.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NAME, instructionName)
						.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER,	instruction.getInstructionNumber()),
					null);
			
			boolean success = false;
			// An exception from an instruction counts as a failure, so the queue stops with a
			// failed broadcast and does not crash the worker thread.
			try {
				instruction.setInstructionsContext(instructionsContext);
				success = instruction.execute(InstructionsExecutor.this);
			} catch(Exception e) {
				Log.e(LOG_TAG, "Error executing instruction " + instruction, e);
			}
			
			if(!success) {
				Log.i(LOG_TAG, "Service actionInstructionFailed (" + instruction.toString() + ")");
				actionInstructionFailed.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
				sendOrderedBroadcast(
						actionInstructionFailed
							.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NAME, instructionName)
							.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER, instruction.getInstructionNumber()),
						null);
				return executed;
			} else {
				Log.i(LOG_TAG, "Service actionInstructionFinished (" + instruction.toString() + ")");
				sendOrderedBroadcast(
						actionInstructionFinished
							.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NAME, instructionName)
							.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER, instruction.getInstructionNumber()),
						null);
			}
		}
		
		// Reached only when the loop has run every instruction, so an empty queue also counts as
		// executed.
		executed = true;
		return executed;
	}
	
	private static void setStopped(boolean stopped) {
		InstructionsExecutor.stopped = stopped;
	}
	
	public static String getQueueId() {
		return queueId;
	}
	
	public static int getCurrentProgressInstruction() {
		return currentProgressInstruction;
	}
	
	public static String getCurrentInstructionName() {
		return currentInstructionName;
	}
	
	public static int getTotalProgressInstructions() {
		return totalProgressInstructions;
	}
	
	public static boolean isStopped() {
		return stopped;
	}
	
	public static List<String> getQueueIdsPending() {
		return queueIdsPending;
	}
	
}
