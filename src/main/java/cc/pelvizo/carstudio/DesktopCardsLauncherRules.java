/*
 * Moves the launcher display mode between HIDDEN and the mode it had before, keeping a journal of
 * that earlier mode so a later restore, even after a restart, can write it back. apply loads the
 * journal, opens one Session and reads the current mode; a hide saves the prior mode before
 * writing HIDDEN and reading it back, and a show writes the saved mode back only while the
 * launcher is still hidden, then clears the journal. Each outcome is an Observation with a status
 * string, and failures that know the mode are thrown as ModeFailure carrying one.
 */
package cc.pelvizo.carstudio;

import java.io.IOException;

/** Owns the launcher display-mode transaction and its restore journal policy. */
final class DesktopCardsLauncherRules {
    /**
     * Mode values exchanged with the endpoint; any negative read is treated as invalid.
     */
    static final int SHOWN = 2;
    static final int HIDDEN = 3;

    interface Journal {
        Integer load() throws IOException;

        void save(int mode) throws IOException;

        void clear() throws IOException;
    }

    interface Session extends AutoCloseable {
        int read() throws Exception;

        void write(int mode) throws Exception;

        @Override
        void close();
    }

    interface Endpoint {
        Session open() throws Exception;
    }

    /**
     * mode is null when no session was opened; owned says whether a journal entry still remains
     * after the call.
     */
    static final class Observation {
        final Integer mode;
        final boolean owned;
        final String status;

        Observation(Integer mode, boolean owned, String status) {
            this.mode = mode;
            this.owned = owned;
            this.status = status;
        }
    }

    static final class ModeFailure extends IOException {
        final Observation observation;

        ModeFailure(int mode, boolean owned, String status, String message) {
            super(message + "（模式 " + mode + "）");
            observation = new Observation(mode, owned, status);
        }
    }

    private final Endpoint endpoint;
    private final Journal journal;

    DesktopCardsLauncherRules(Endpoint endpoint, Journal journal) {
        this.endpoint = endpoint;
        this.journal = journal;
    }

    Observation apply(boolean show) throws Exception {
        Integer restore = journal.load();
        // A journal of HIDDEN would restore to hidden, and a negative one, such as -1 from a
        // missing saved mode, is invalid, so both stop before the launcher is contacted.
        if (restore != null && (restore < 0 || restore == HIDDEN)) {
            throw new IOException("桌面卡片恢复记录无效，请保留诊断后重试");
        }
        // Nothing was journaled, so there is nothing of ours to restore and the launcher is left
        // alone.
        if (show && restore == null) {
            return new Observation(null, false, "not_owned");
        }
        // try-with-resources closes the session on every path, including a thrown ModeFailure.
        try (Session session = endpoint.open()) {
            int current = session.read();
            if (current < 0) {
                throw new ModeFailure(current, restore != null,
                        "invalid_mode", "桌面卡片模式读取失败");
            }
            if (show) {
                // Write the journaled mode back only while the launcher is still hidden.
                if (current == HIDDEN) {
                    // restore cannot be null here because a show without a journal returned
                    // earlier; the readback must match, otherwise the journal is kept for a retry.
                    session.write(restore);
                    current = session.read();
                    if (current != restore) {
                        throw new ModeFailure(current, true,
                                "restore_readback_pending", "桌面卡片恢复模式未获回读，请重试恢复");
                    }
                    journal.clear();
                    return new Observation(current, false, "restore_readback");
                }
                // The launcher is no longer hidden, so nothing is written: with restore 2, a
                // current mode of 2 reports already_restored and 0 reports
                // external_mode_preserved.
                journal.clear();
                return new Observation(current, false,
                        current == restore ? "already_restored" : "external_mode_preserved");
            }
            // While a journal is held, a current mode other than HIDDEN, the saved mode, 0 or
            // SHOWN means it was changed elsewhere: restore 2 with current 5 throws, with current
            // 0 it continues.
            if (restore != null && current != HIDDEN && current != restore
                    && current != 0 && current != SHOWN) {
                throw new ModeFailure(current, true,
                        "external_mode_preserved", "桌面显示模式已改变，请先关闭隐藏再重试");
            }
            // Already hidden, so nothing is written; ownership is reported only when a journal
            // exists.
            if (current == HIDDEN) {
                return new Observation(current, restore != null,
                        restore == null ? "already_hidden_not_owned" : "hidden_readback");
            }
            // The prior mode is journaled only when it differs, for example restore 2 and current
            // 0 rewrites it to 0; a failed save throws before HIDDEN is written.
            if (restore == null || current != restore) {
                journal.save(current);
            }
            session.write(HIDDEN);
            current = session.read();
            if (current < 0) {
                throw new ModeFailure(current, true,
                        "invalid_mode", "桌面卡片模式读取失败");
            }
            // A readback other than HIDDEN is returned rather than thrown, and the journal stays
            // in place so the hide can be retried or undone.
            if (current != HIDDEN) {
                return new Observation(current, true, "hide_readback_pending");
            }
            return new Observation(current, true, "hidden_readback");
        }
    }
}
