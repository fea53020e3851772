/*
 * Runs a host's probe steps in order, always calls restore afterwards, and calls applyFinal only
 * if every step and the restore succeeded.
 */
package cc.pelvizo.carstudio;

final class ThemeProbeSequence {
    interface Host {
        void renameToProbe() throws Exception;
        void applyProbe() throws Exception;
        void waitForProbe() throws Exception;
        void restore() throws Exception;
        void applyFinal() throws Exception;
    }

    static void run(Host host) throws Exception {
        Exception primary = null;
        try {
            host.renameToProbe();
            host.applyProbe();
            host.waitForProbe();
        } catch (Exception exception) {
            primary = exception;
            throw exception;
        } finally {
            try {
                host.restore();
            } catch (Exception restoreFailure) {
                // A restore failure is thrown on its own only after a clean probe; otherwise it is
                // attached to the probe error as suppressed.
                if (primary == null) throw restoreFailure;
                primary.addSuppressed(restoreFailure);
            }
        }
        host.applyFinal();
    }
}
