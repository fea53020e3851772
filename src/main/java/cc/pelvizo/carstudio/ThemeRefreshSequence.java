/*
 * Steps a host through a timed theme refresh: it pulses two theme settings, tries a framework
 * night-mode switch and a broadcast, and falls back to an extra toggle and reapply when the
 * framework switch did not report success. Whatever happens, the finally block puts both settings
 * back to the computed target state.
 */
package cc.pelvizo.carstudio;

import java.io.IOException;

final class ThemeRefreshSequence {
    interface Host {
        void sleep(long milliseconds) throws Exception;
        boolean androidNight(boolean night) throws Exception;
        void broadcast(boolean night) throws Exception;
        void theme(int kind, int value) throws Exception;
        void reapplyAndAwait() throws Exception;
    }

    static void run(Host host, int mode, boolean wasDark) throws Exception {
        if (mode < 0 || mode > 2) throw new IOException("当前日夜模式不支持自动刷新，资源已保留");
        // Mode maps inversely to target: 0 gives 2, 1 gives 1, 2 gives 0. With target 2 the dark
        // flag keeps wasDark; otherwise only target 1 means dark.
        int target = 2 - mode;
        boolean systemDark = target == 2 ? wasDark : target == 1;
        Exception primary = null;
        try {
            host.theme(18, wasDark ? 1 : 0);
            host.sleep(700);
            host.theme(12, wasDark ? 1 : 0);
            host.theme(12, target);
            host.sleep(1000);
            boolean framework = false;
            // Failures here are swallowed, so framework stays false and the fallback below runs.
            try { framework = host.androidNight(!systemDark); } catch (Exception ignored) {}
            try { host.broadcast(!systemDark); } catch (Exception ignored) {}
            host.theme(18, systemDark ? 0 : 1);
            host.sleep(850);
            host.theme(18, systemDark ? 1 : 0);
            host.sleep(900);
            host.sleep(2200);
            if (!framework) {
                host.theme(12, target == 1 ? 0 : 1);
                host.sleep(2200);
                host.theme(12, target);
                host.sleep(5000);
                host.reapplyAndAwait();
            }
        } catch (Exception exception) {
            primary = exception;
            throw exception;
        } finally {
            Exception failure = null;
            // Both resets are attempted. The first failure keeps the second as suppressed, and is
            // itself added as suppressed to any primary error.
            try { host.theme(18, systemDark ? 1 : 0); } catch (Exception exception) { failure = exception; }
            try { host.theme(12, target); } catch (Exception exception) {
                if (failure == null) failure = exception; else failure.addSuppressed(exception);
            }
            if (failure != null) {
                if (primary == null) throw failure;
                primary.addSuppressed(failure);
            }
        }
    }
}
