/*
 * Schedules one pending 30-second watch at a time, tied to a generation counter. begin starts a
 * generation and closes any pending watch; watch registers callbacks for a generation; the timer's
 * expiry runs onExpired only if that watch is still current. onClosed runs exactly once per entry,
 * whether the entry expires, is replaced or is stale.
 */
package cc.pelvizo.carstudio;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** 按代次管理的延时观察：新一代开始时取消旧观察，超时后仅当仍属当前代才上报。 */
final class DeferredObservation {
    /**
     * after returns a Runnable that cancels the scheduled task.
     */
    interface Scheduler { Runnable after(Runnable task, long delayMs); }

    private final Scheduler scheduler;

    private Entry pending;
    private long generation;
    DeferredObservation() {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // cancel(false) does not interrupt a task that is already running.
        scheduler = (task, delay) -> { final ScheduledFuture<?> future = executor.schedule(task, delay, TimeUnit.MILLISECONDS); return () -> future.cancel(false); };
    }
    DeferredObservation(Scheduler scheduler) { this.scheduler = scheduler; }

    /**
     * Returns the new generation, which callers pass to watch.
     */
    synchronized long begin() { generation++; if (pending != null) { pending.cancel.run(); close(pending); pending = null; } return generation; }
    synchronized void watch(long ownerGeneration, Runnable onExpired, Runnable onClosed) {
        // A stale generation runs onClosed at once and never schedules onExpired.
        if (ownerGeneration != generation) { onClosed.run(); return; }
        if (pending != null) { pending.cancel.run(); close(pending); }
        final Entry entry = new Entry(ownerGeneration, onExpired, onClosed);
        pending = entry;
        // Runs while still holding the lock, so finish cannot see this entry before its cancel
        // handle is set.
        entry.cancel = scheduler.after(() -> finish(entry), 30000);
    }
    private synchronized void finish(Entry entry) {
        // Fires only if the entry is still pending, belongs to the current generation and is not
        // closed; close runs in finally even if onExpired throws.
        try { if (pending == entry && entry.generation == generation && !entry.closed) entry.onExpired.run(); }
        finally { close(entry); if (pending == entry) pending = null; }
    }

    private static void close(Entry entry) {
        // The closed flag makes close idempotent, so repeated cancels never run onClosed twice.
        if (!entry.closed) { entry.closed = true; entry.onClosed.run(); }
    }

    private static final class Entry {
        final long generation;
        final Runnable onExpired;
        final Runnable onClosed;
        Runnable cancel = () -> {};
        boolean closed;
        Entry(long generation, Runnable onExpired, Runnable onClosed) { this.generation = generation; this.onExpired = onExpired; this.onClosed = onClosed; }
    }
}
