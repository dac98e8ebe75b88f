package com.albedor.android.girders.security.antidebugging;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Detects a paused process by timing. The main thread records check-in times, and a background
 * thread looks for gaps. A gap of more than twice a period sets a flag that stays set until the
 * next start.
 */
public class AntiDebugging {

  private Handler handler;
  private Executor singleThreadExecutor;
  private Adb adb;

  private boolean debuggerOnMainThread;
  private boolean debuggerOnCoThread;

  /**
   * Delayed tasks for the background thread, ordered by due time. Only that executor's thread
   * offers to it or polls it.
   */
  private Queue<Task> waitingQueue;
  private boolean runQueue;

  public AntiDebugging() {
    handler = new Handler();
    singleThreadExecutor = null;
    adb = new Adb();
    debuggerOnMainThread = false;
    debuggerOnCoThread = false;
    waitingQueue = new PriorityQueue<Task>();
    runQueue = false;
  }

  /**
   * A call from another thread is posted back to the main thread, so the executor is created and
   * runQueue is set only there.
   */
  public void antiDebuggingOn(final long periodCheckIn, final long periodCheckOut,
      final int hSize) {
    if (!isMainThread()) {
      // if not on main thread, we just run this method on the main thread
      handler.post(new Runnable() {
        @Override
        public void run() {
          antiDebuggingOn(periodCheckIn, periodCheckOut, hSize);
        }
      });
    } else {

      // initialize executor on first call
      if (singleThreadExecutor == null) {
        singleThreadExecutor = Executors.newSingleThreadExecutor();
      }

      // must start checking for runnables in the executor queue
      runQueue = true;
      singleThreadExecutor.execute(new Runnable() {
        @Override
        public void run() {
          checkForExecution();
        }
      });

      // we start the monitor in a background thread to avoid blocking the main thread
      executeOnCoThread(new Runnable() {
        @Override
        public void run() {
          start(periodCheckIn, periodCheckOut, hSize);
        }
      }, 0);
    }
  }

  /**
   * This only requests a stop. The state then moves one step each time the check-in loop or the
   * check-out loop meets a non-RUNNING state.
   */
  public void antiDebuggingOff() {
    executeOnCoThread(new Runnable() {
      @Override
      public void run() {
        // only a running monitor has loops left to carry a stop through to STOPPED
        if (adb.getState() == AdbState.RUNNING) {
          adb.setState(AdbState.TERMINATE);
        }
        Arrays.fill(adb.getHistory(), 0L);
      }
    }, 0);
  }

  /**
   * A start that arrives while a stop is still in progress is retried every periodCheckOut
   * milliseconds until the state leaves TERMINATE and TERMINATING.
   */
  private void start(final long periodCheckIn, final long periodCheckOut, int hSize) {
    if (isMainThread()) {
      throw new RuntimeException("Must not be done on main thread");
    }

    // if the state is RUNNING, then we can ignore this call; if the state is
    // TERMINATE/TERMINATING, the start is retried after the stop has been completed;
    // if the state is STOPPED, the monitor is started right away
    if (adb.getState() != AdbState.RUNNING) {
      if (adb.getState() == AdbState.TERMINATE || adb.getState() == AdbState.TERMINATING) {
        // we schedule a new start in the background thread
        executeOnCoThread(new Runnable() {
          @Override
          public void run() {
            // in case the running state wasn't cleared; very unlikely, so we clear it manually here
            if (adb.getState() == AdbState.STOPPED) {
              runQueue = true;
              checkForExecution();
            }
            // try restarting the antidebugging in 1 periodCheckOut
            start(periodCheckIn, periodCheckOut, hSize);
          }
        }, periodCheckOut);
      } else {
        // reset values
        debuggerOnCoThread = false;
        debuggerOnMainThread = false;
        adb.setState(AdbState.RUNNING);
        adb.setPeriodCheckIn(periodCheckIn);
        adb.setPeriodCheckOut(periodCheckOut);
        // Seeding lastCheckOut and every history slot with the current time keeps the first
        // checkout from seeing a large gap left over from an earlier run.
        adb.setLastCheckOut(now());

        adb.setHistory(hSize);
        for (int i = 0; i < adb.getHistory().length; i++) {
          adb.getHistory()[i] = now();
        }

        // down to business
        executeOnMainThread(new Runnable() {
          @Override
          public void run() {
            checkin();
          }
        }, 0);
        // Called directly because this already runs on the background thread. The seeded history
        // covers the time before the first check-in is recorded.
        checkout();
      }
    }
  }

  private void checkin() {
    if (!isMainThread()) {
      throw new RuntimeException("Checkin must be done on main thread");
    }
    // The timestamp is taken when the post actually runs on the main thread. A held main thread
    // therefore delays it and widens the recorded gap.
    final long now = now();
    // the check is done on a background thread; this way possibly delayed runnables do not affect
    // the calculation of the delta between consecutive check-ins
    executeOnCoThread(new Runnable() {
      @Override
      public void run() {

        if (adb.getState() != AdbState.RUNNING) {

          // do nothing or abort and reset state
          handleAdbStop();

        } else {

          // shift history
          for (int i = adb.getHistory().length - 1; i > 0; i--) {
            adb.getHistory()[i] = adb.getHistory()[i - 1];
          }
          // add the current check-in
          adb.getHistory()[0] = now;

          // schedule next check-in
          executeOnMainThread(new Runnable() {
            @Override
            public void run() {
              checkin();
            }
          }, adb.getPeriodCheckIn());
        }
      }
    }, 0);
  }

  private void checkout() {
    if (isMainThread()) {
      throw new RuntimeException("Checkout must not be done on main thread");
    }
    if (adb.getState() == AdbState.RUNNING) {
      // Example: with periodCheckOut 1000, a checkout that comes more than 2000 ms after the
      // previous one flags the background thread.
      final long now = now();

      // check the background thread
      if (now - adb.getLastCheckOut() > adb.getPeriodCheckOut() * 2) {
        // twice the period time has passed between this checkout and the last checkout
        debuggerOnCoThread = true;
      }

      // check the main thread by looking at the gaps between consecutive check-ins
      for (int i = adb.getHistory().length - 1; i > 0; i--) {
        // Because history is newest first, history[i-1] - history[i] is the gap between two
        // consecutive check-ins. With periodCheckIn 500, a gap over 1000 ms flags the main thread.
        if (adb.getHistory()[i - 1] - adb.getHistory()[i] > adb.getPeriodCheckIn() * 2) {
          // twice the period time has passed between these 2 checks
          debuggerOnMainThread = true;
          break;
        }
      }

      // set last checkout
      adb.setLastCheckOut(now);

      // schedule next checkout
      executeOnCoThread(new Runnable() {
        @Override
        public void run() {
          checkout();
        }
      }, adb.getPeriodCheckOut());

    } else {

      // do nothing or abort and reset state
      handleAdbStop();

    }
  }

  /**
   * Each loop calls this once when it sees a non-RUNNING state, so two calls take TERMINATE to
   * STOPPED. At STOPPED the polling loop ends, unless a task such as a retried start still waits.
   */
  private void handleAdbStop() {
    adb.setState(AdbState.findNextState(adb.getState()));
    if (adb.getState() == AdbState.STOPPED && waitingQueue.isEmpty()) {
      runQueue = false;
    }
  }

  private boolean isMainThread() {
    return Looper.getMainLooper() == Looper.myLooper();
  }

  /**
   * Uptime in milliseconds, which is monotonic and does not count deep sleep, so time the device
   * spends asleep does not show up as a gap.
   */
  private long now() {
    return SystemClock.uptimeMillis();
  }

  /**
   * Needs the executor created by antiDebuggingOn. The due time counts from when the offer runs on
   * the executor, not from this call.
   */
  protected void executeOnCoThread(Runnable r, long delayInMillis) {
    singleThreadExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // the executable method will poll the queue after the delay is over
        waitingQueue.offer(new Task(r, delayInMillis + now()));
      }
    });
  }

  protected void executeOnMainThread(Runnable r, long delayInMillis) {
    if (delayInMillis == 0) {
      handler.post(r);
    } else {
      handler.postDelayed(r, delayInMillis);
    }
  }

  /**
   * Runs at most one due task per pass, then sleeps 50 ms and calls itself again while runQueue is
   * true. Delays are therefore only accurate to roughly 50 ms steps.
   */
  private void checkForExecution() {
    if (isMainThread()) {
      throw new RuntimeException("Check for execution must not be done on main thread");
    }

    Task t = waitingQueue.peek();
    // The comparison is strict, so even a task with delay 0 waits at least until the next
    // millisecond.
    if (t != null && t.executeAfter < now()) {
      waitingQueue.poll();
      t.runnable.run();
    }

    if (runQueue) {
      singleThreadExecutor.execute(new Runnable() {
        @Override
        public void run() {
          // let the thread sleep for a few millis; otherwise we put a
          // lot of unecessary stress on the phone's CPU
          try {
            Thread.sleep(50);
          } catch (InterruptedException ie) {
            // we can ignore this exception and just call the check method again
          }
          checkForExecution();
        }
      });
    }
  }

  public boolean hasDebuggerOnCoThread() {
    return debuggerOnCoThread;
  }

  public boolean hasDebuggerOnMainThread() {
    return debuggerOnMainThread;
  }

  /**
   * Ordered by executeAfter, so the head of the queue is the earliest due task. Equality requires
   * the same runnable instance and the same due time.
   */
  static class Task implements Comparable<Task> {
    private Runnable runnable;
    private long executeAfter;

    public Task(Runnable runnable, long executeAfter) {
      this.runnable = runnable;
      this.executeAfter = executeAfter;
    }

    public int compareTo(Task another) {
      return (int) (executeAfter - another.executeAfter);
    }

    public int hashCode() {
      // not a good hashcode, but for now it's ok
      return (int) executeAfter;
    }

    public boolean equals(Object obj) {
      if (obj instanceof Task) {
        Task another = (Task) obj;
        return runnable == another.runnable && executeAfter == another.executeAfter;
      }
      return false;
    }
  }
}
