/*
 * Wraps an existing uncaught-exception handler, passes the first crash to a recorder, then always
 * forwards to the wrapped handler.
 */
package cc.pelvizo.carstudio;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 应用崩溃处理器装饰器。
 *
 * <p>仅记录第一次崩溃，随后交给系统原有处理器；记录过程自身的异常会被忽略。
 */
final class CrashForwarder implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler delegate;
    private final Recorder recorder;
    /**
     * compareAndSet lets exactly one crash be recorded even when two threads fail at once.
     */
    private final AtomicBoolean captured = new AtomicBoolean();

    interface Recorder { void record(Throwable error); }

    CrashForwarder(Thread.UncaughtExceptionHandler delegate, Recorder recorder) {
        if (delegate == null || recorder == null) {
            throw new IllegalArgumentException("Crash handler dependencies required");
        }
        this.delegate = delegate;
        this.recorder = recorder;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            if (captured.compareAndSet(false, true)) recorder.record(error);
        } catch (Throwable ignored) {
            // 记录失败时仍交给原处理器。
        }
        // Runs after the recording attempt, whether it succeeded, failed or was skipped.
        delegate.uncaughtException(thread, error);
    }
}
