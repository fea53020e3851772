/*
 * Sets up crash reporting at process start: the previous default uncaught-exception handler, or
 * one that kills the process, is wrapped in a CrashForwarder along with a callback that enqueues
 * the crash, and then the diagnostic upload queue is initialized.
 */
package cc.pelvizo.carstudio;

import android.app.Application;
import android.content.Context;
import android.os.Process;

public final class CarAssistantApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Context app = getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The check stops a second CrashForwarder from wrapping one that is already installed.
        if (!(previous instanceof CrashForwarder)) {
            // With no earlier handler, the fallback kills the process and exits with status 10.
            Thread.UncaughtExceptionHandler fallback = previous == null ? (thread, error) -> {
                Process.killProcess(Process.myPid());
                System.exit(10);
            } : previous;
            Thread.setDefaultUncaughtExceptionHandler(new CrashForwarder(
                    fallback,
                    error -> DiagnosticUploadQueue.enqueueCrash(app, error)
            ));
        }
        DiagnosticUploadQueue.initialize(app);
    }
}
