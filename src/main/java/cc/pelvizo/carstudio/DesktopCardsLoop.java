/*
 * Tracks whether launcher cards should stay hidden, whether the hosting service is attached, and
 * whether the last attempt failed, and drives the Port from that state. Hide and restore attempts
 * run as work on the Queue. Every request, attach, detach, desktop transition or failure bumps a
 * generation number, and queued work carrying an older number returns without acting. A successful
 * hide schedules itself again through Queue.later, while a restore asks the Port to stop the
 * service. Each status change publishes a State snapshot with a rising revision.
 */
package cc.pelvizo.carstudio;

final class DesktopCardsLoop {
    /**
     * Immutable snapshot; running is computed in state() and is true only when available,
     * attached, enabled and not failed all hold.
     */
    static final class State {
        final boolean available;
        final boolean enabled;
        final boolean running;
        final String status;
        final String detail;
        final long revision;
        State(boolean available, boolean enabled, boolean running, String status, String detail, long revision) {
            this.available = available; this.enabled = enabled; this.running = running; this.status = status; this.detail = detail; this.revision = revision;
        }
    }
    interface Cancel { void cancel(); }
    /**
     * later returns a Cancel handle, kept in next so a pending re-assert can be dropped.
     */
    interface Queue { void execute(Runnable work); Cancel later(Runnable work, long delayMs); }
    /**
     * apply receives restore, which is the inverse of the wanted hidden state; failed and
     * stopService are called while this object's lock is held.
     */
    interface Port { void apply(boolean restore) throws Exception; void stopService(long generation); void failed(boolean restore, Exception error); void changed(State state); }

    private final Queue queue;
    private final Port port;
    private final boolean available;
    private boolean enabled;
    private boolean attached;
    private boolean failed;
    /**
     * Remaining fast re-asserts: desktopTransition sets it to 5, and request resets it to 0.
     */
    private int transitionTicks;
    /**
     * Token captured by each queued job; a mismatch means the job is stale.
     */
    private long generation;
    /**
     * Incremented by every publish, even when status and detail are unchanged.
     */
    private long revision;
    private String status;
    private String detail;
    private Cancel next;

    DesktopCardsLoop(boolean available, boolean enabled, String startError, Queue queue, Port port) {
        this.available = available;
        this.enabled = enabled;
        this.queue = queue;
        this.port = port;
        // The order of the checks gives priority: unavailable beats a start error, which beats the
        // enabled flag.
        status = !available ? "unsupported" : startError != null ? "failed" : enabled ? "requested" : "stopped";
        detail = !available ? "当前设备不支持桌面卡片控制" : startError != null ? startError : enabled ? "等待启动隐藏服务" : "未开启隐藏";
        failed = startError != null;
    }

    synchronized State state() {
        return new State(available, enabled, available && attached && enabled && !failed, status, detail, revision);
    }

    synchronized long request(boolean next) {
        // Bumping generation and cancelling abandons any in-flight or scheduled apply from the
        // previous request.
        enabled = next; failed = false; generation++; transitionTicks = 0;
        cancel();
        update(!available ? "unsupported" : "requested", !available ? "当前设备不支持桌面卡片控制" : next ? "正在请求隐藏卡片" : "正在恢复桌面卡片");
        long current = generation;
        // A hide waits for attached() to queue it; a restore is queued even while detached,
        // because apply only needs attachment when hiding.
        if (available && (!next || attached)) queue.execute(() -> apply(current, next));
        return current;
    }

    synchronized void desktopTransition() {
        if (!available || !enabled || !attached || failed) return;
        // For example, after a transition the next five re-asserts are spaced 120 ms apart before
        // returning to 1500 ms.
        generation++; cancel(); transitionTicks = 5;
        long current = generation; queue.execute(() -> apply(current, true));
    }

    synchronized void attached() {
        if (attached && !failed) return;
        // Re-attaching after a failure invalidates work from the failed run before starting over.
        if (attached) { generation++; cancel(); }
        attached = true; failed = false;
        if (enabled && available) {
            update("requested", "正在请求隐藏卡片");
            long current = generation; queue.execute(() -> apply(current, true));
        } else {
            // When hiding is not wanted, the service is told to stop; shouldStop with this
            // generation then returns true.
            long current = generation; queue.execute(() -> port.stopService(current));
        }
    }

    synchronized void detached() {
        if (!attached) return;
        attached = false;
        // The generation is only bumped while hiding, so an in-flight restore still completes
        // after detach.
        if (enabled) generation++;
        cancel();
        if (enabled && !failed) update("requested", "隐藏服务已停止，返回应用后重试"); else publish();
    }

    synchronized boolean shouldStop(long startedGeneration) {
        // True only if nothing newer has happened since the caller started and nothing needs the
        // service running.
        return generation == startedGeneration && (!enabled || failed || !available);
    }

    synchronized void startFailed(Exception error) {
        generation++; cancel(); failed = true;
        update("failed", "隐藏服务未启动（" + error.getClass().getSimpleName() + "）");
        port.failed(false, error); port.stopService(generation);
    }

    private void apply(long current, boolean wanted) {
        Exception error = null;
        synchronized (this) {
            // Hiding also requires attachment; clearing next marks the scheduled run as consumed.
            if (current != generation || wanted != enabled || (wanted && !attached)) return;
            next = null;
        }
        // The Port call runs outside the lock so request and state are not blocked; the state is
        // therefore checked again afterwards.
        try { port.apply(!wanted); } catch (Exception applyError) { error = applyError; }
        synchronized (this) {
            if (current != generation || wanted != enabled) return;
            if (error != null) {
                failed = true;
                update("failed", (wanted ? "隐藏请求未完成" : "恢复请求未完成") + "（" + error.getClass().getSimpleName() + "）");
                port.failed(!wanted, error); port.stopService(current);
            } else {
                failed = false;
                if (wanted) {
                    update("requested", "已请求隐藏，等待桌面显示");
                    // Keep re-asserting the hidden state; poll faster for a few rounds after a desktop transition.
                    long delay = transitionTicks > 0 ? 120 : 1500; if (transitionTicks > 0) transitionTicks--;
                    // Example: with transitionTicks at 2, this run waits 120 ms and leaves 1.
                    next = queue.later(() -> apply(current, true), delay);
                } else { update("stopped", "已请求恢复桌面卡片"); port.stopService(current); }
            }
        }
    }

    private void update(String newStatus, String newDetail) {
        // Publishing even when unchanged keeps revision moving on every update.
        if (status.equals(newStatus) && detail.equals(newDetail)) { publish(); return; }
        status = newStatus; detail = newDetail; publish();
    }

    /**
     * state() is synchronized too; the lock is reentrant and callers already hold it.
     */
    private void publish() { revision++; port.changed(state()); }
    private void cancel() { if (next != null) { next.cancel(); next = null; } }
}
