/*
 * Polls a status reader on one daemon worker thread, feeds each result into an OemClusterTelemetry
 * gate, and runs the change callback after every poll. A generation counter rises on each start
 * and stop; every scheduled poll carries the generation it was made for and quits at each
 * checkpoint once that no longer matches, so a leftover poll cannot touch state. The reader is
 * opened lazily, reused while reads succeed, and closed and dropped after a failure, with the
 * retry delay growing from 5 to 15 seconds.
 */
package cc.pelvizo.carstudio.dashboard;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class OemClusterSource {
  interface Reader extends AutoCloseable {
    byte[] read() throws IOException;
    @Override void close();
  }

  /**
   * Factory for fresh readers; the host constructor makes each one wrap a new ClusterStatusFtp.
   */
  interface Readers { Reader open(); }

  interface Clock { long now(); }

  private final Clock clock;
  private final Runnable changed;
  private final Readers readers;
  private final OemClusterTelemetry gate = new OemClusterTelemetry();
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "CarStudio.OemClusterRead");
    thread.setDaemon(true);
    return thread;
  });
  private boolean running;
  /**
   * Epoch tag for scheduled polls, changed under the lock by start and stop.
   */
  private int generation;
  /**
   * Consecutive failures, capped at 3 to bound the retry delay.
   */
  private int failures;
  private Reader active;
  private ScheduledFuture<?> pending;

  OemClusterSource(Clock clock, Runnable changed, String host) {
    this(clock, changed, () -> new Reader() {
      final ClusterStatusFtp client = new ClusterStatusFtp(host);
      @Override public byte[] read() throws IOException { return client.read(); }
      @Override public void close() { client.close(); }
    });
  }

  OemClusterSource(Clock clock, Runnable changed, Readers readers) {
    this.clock = clock;
    this.changed = changed;
    this.readers = readers;
  }

  synchronized void start() {
    if (running) return;
    running = true;
    failures = 0;
    generation++;
    gate.reset("detecting");
    schedule(generation, 0);
  }

  synchronized void stop() {
    running = false;
    generation++;
    if (pending != null) pending.cancel(false);
    pending = null;
    // Closing the active reader here can abort a read blocked on the worker thread; that poll then
    // sees a changed generation and returns.
    if (active != null) active.close();
    active = null;
    gate.reset("stopped");
  }

  /**
   * Not synchronized as a whole, so another thread may act between stop and start; the generation
   * still rises on each call.
   */
  void reconnect() {
    stop();
    start();
  }

  private synchronized void schedule(int epoch, long delay) {
    if (!running || epoch != generation) return;
    pending = worker.schedule(() -> poll(epoch), delay, TimeUnit.MILLISECONDS);
  }

  private void poll(int epoch) {
    Reader reader;
    synchronized (this) {
      if (!running || epoch != generation) return;
      // Opening happens under the lock but reading does not, so stop can close the reader while it
      // blocks.
      if (active == null) active = readers.open();
      reader = active;
    }
    long next;
    try {
      byte[] bytes = reader.read();
      synchronized (this) {
        if (!running || epoch != generation) return;
        gate.accept(bytes, clock.now());
        failures = 0;
        // After a success the next poll runs in 500 ms.
        next = 500;
      }
    } catch (Exception failure) {
      synchronized (this) {
        if (!running || epoch != generation) return;
        reader.close();
        active = null;
        gate.transportFailure();
        failures = Math.min(3, failures + 1);
        // Delay grows as 5000, 10000, then 15000 ms for the third failure and every one after.
        next = Math.min(15000, failures * 5000L);
      }
    }
    // Rechecked so a stop during the update does not fire the callback.
    synchronized (this) { if (!running || epoch != generation) return; }
    changed.run();
    // schedule checks the epoch again under the lock, since stop may have run after the check
    // above.
    schedule(epoch, next);
  }

  OemClusterTelemetry.Frame current() {
    return gate.current(clock.now());
  }

  Map<String, Object> diagnostics() {
    return gate.diagnostics(clock.now());
  }
}
