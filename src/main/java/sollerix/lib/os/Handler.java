/*
 * Runs Runnables on short-lived single-thread executors, optionally after a delay in milliseconds.
 * UI work goes to the app's main executor, taken from AppBase.context(). The two-Runnable forms
 * run threaded first and queue ui on the main thread only after threaded returns. Only the delayed
 * forms store their executor and future, and each new delayed post overwrites the previous one. So
 * cancel reaches only the most recent delayed post and never touches the immediate posts.
 */
package sollerix.lib.os;

import sollerix.lib.AppBase;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Handler {
  private ScheduledFuture<?> scheduledFuture;
  private ScheduledExecutorService scheduledExecutor;

  public void post(Runnable runnable){
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    executor.execute(runnable);
    // Shutdown right after execute still lets the queued runnable run; it only blocks new
    // submissions so the thread ends once the task finishes.
    executor.shutdown();
  }

  public void postOnUI(Runnable runnable){
    ContextCompat
        .getMainExecutor(AppBase.context())
        .execute(runnable);
  }

  public void postDelayed(final Runnable runnable, long delay){
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    scheduledExecutor = executor;
    scheduledFuture = executor.schedule(new Runnable() {
      @Override
      public void run() {
        runnable.run();
        // Shutting down from inside the task lets the executor's thread end after this single run.
        executor.shutdown();
      }
    }, delay, TimeUnit.MILLISECONDS);
  }

  public void postDelayedOnUI(final Runnable runnable, long delay){
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    scheduledExecutor = executor;
    scheduledFuture = executor.schedule(new Runnable() {
      @Override
      public void run() {
        // Only hands the runnable to the main thread; the background thread then shuts down
        // without waiting for the UI work.
        ContextCompat
            .getMainExecutor(AppBase.context())
            .execute(runnable);
        executor.shutdown();
      }
    }, delay, TimeUnit.MILLISECONDS);
  }

  public void post(final Runnable threaded, final Runnable ui) {
    final Executor mainExecutor =
        ContextCompat.getMainExecutor(AppBase.context());

    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        threaded.run();
        // Shutdown happens before ui is queued, which is fine because ui goes to the main
        // executor, not to this one.
        executor.shutdown();

        mainExecutor.execute(new Runnable() {
          @Override
          public void run() {
            ui.run();
          }
        });
      }
    });
  }

  public void postDelayed(final Runnable threaded, final Runnable ui, long delay) {
    final Executor mainExecutor =
            ContextCompat.getMainExecutor(AppBase.context());

    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    scheduledExecutor = executor;
    scheduledFuture = executor.schedule(new Runnable() {
      @Override
      public void run() {
        threaded.run();
        executor.shutdown();

        mainExecutor.execute(new Runnable() {
          @Override
          public void run() {
            ui.run();
          }
        });
      }
    }, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Does nothing if no delayed post has been made on this instance.
   */
  public void cancel(){
    if (scheduledFuture == null) return;
    // Passing true interrupts a delayed task that has already started. The executor is shut
    // down here as well, so a cancelled-before-start task does not leave its executor alive.
    scheduledFuture.cancel(true);
    scheduledExecutor.shutdown();
  }
}
