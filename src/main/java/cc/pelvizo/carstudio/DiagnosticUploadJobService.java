/*
 * Runs queued diagnostic uploads as a scheduled job: onStartJob hands DiagnosticUploadQueue.drain
 * to a single worker thread and returns true to keep the job open, and the result is posted back
 * to the main thread, which calls jobFinished. Each start creates a Run that serves as the queue's
 * cancellation flag. current ties that Run to this service instance, and the static active lets
 * cancelActive stop it from elsewhere. The stop and destroy callbacks cancel the run and interrupt
 * the worker.
 */
package cc.pelvizo.carstudio;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/** Job that drains the diagnostic upload queue on a worker thread. */
public final class DiagnosticUploadJobService extends JobService {
  /**
   * Shared across instances so cancelActive can reach the latest run; cleared only while it still
   * points to the run that is finishing or stopping.
   */
  private static volatile Run active;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private Run current;

  static void cancelActive() {
    Run run = active;
    if (run != null) run.cancel();
  }

  @Override
  public boolean onStartJob(JobParameters parameters) {
    Run run = new Run(parameters);
    current = run;
    active = run;
    try {
      run.future =
          worker.submit(
              new Runnable() {
                @Override
                public void run() {
                  // Starts as true so a throw from drain leads to a retry request.
                  boolean more = true;
                  try {
                    more =
                        DiagnosticUploadQueue.drain(getApplicationContext(), run);
                  } catch (Throwable ignored) {}
                  final boolean retryNow = more;
                  main.post(
                      new Runnable() {
                        @Override
                        public void run() {
                          if (active == run) active = null;
                          // Identity checks keep a run that was stopped or replaced from finishing
                          // the job or clearing a newer run's state.
                          if (current != run) return;
                          current = null;
                          // A cancelled run that the system did not stop ends its job without a
                          // reschedule.
                          if (run.get())
                            jobFinished(parameters, false);
                          else if (retryNow)
                            jobFinished(parameters, true);
                          else
                            DiagnosticUploadQueue.finishIdle(
                                getApplicationContext(),
                                new Runnable() {
                                  @Override
                                  public void run() {
                                    jobFinished(parameters, false);
                                  }
                                });
                        }
                      });
                }
              });
      // Returning true tells the system the work continues in the background until jobFinished is
      // called.
      return true;
    } catch (RuntimeException ignored) {
      current = null;
      if (active == run) active = null;
      // If submission is rejected, the run is unregistered and returning false ends the job at
      // once.
      return false;
    }
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    Run run = current;
    if (run != null && run.parameters.getJobId() == parameters.getJobId()) {
      run.cancel();
      current = null;
      if (active == run) active = null;
    }
    // The retry decision comes from the queue's state, not from the cancelled run.
    return DiagnosticUploadQueue.needsRetry(getApplicationContext());
  }

  @Override
  public void onDestroy() {
    Run run = current;
    if (run != null) run.cancel();
    // Interrupts the worker so drain does not run past the service's lifetime.
    worker.shutdownNow();
    super.onDestroy();
  }

  /**
   * Cancellation token passed to drain; get() reports whether cancel was called.
   */
  private static final class Run implements DiagnosticUploadQueue.Cancelled {
    final JobParameters parameters;
    final AtomicBoolean stopped = new AtomicBoolean();
    volatile Future<?> future;

    Run(JobParameters parameters) {
      this.parameters = parameters;
    }

    @Override
    public boolean get() {
      return stopped.get();
    }

    /**
     * Sets the flag before interrupting the future, so drain still sees the stop when cancel runs
     * before future is assigned.
     */
    void cancel() {
      stopped.set(true);
      Future<?> running = future;
      if (running != null) running.cancel(true);
    }
  }
}
