/*
 * Takes a one-off, read-only diagnostic snapshot of the native cluster's status file while the
 * local journal still says a restore is needed, and stores it for later reporting. startOnce
 * checks consent and local state on the caller's thread, then queues capture on a single worker
 * thread. capture reads the status twice through an FTP reader, and inspect classifies the
 * outcome. base and project build a record from known values only, and snapshot reads that record
 * back. A static flag lets the work be queued at most once per process, and consent is rechecked
 * against the same epoch before reading and before saving.
 */
package cc.pelvizo.carstudio;

import android.content.Context;

import cc.pelvizo.carstudio.dashboard.ClusterStatusFtp;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class NativeClusterInspection {
    private static final String PREFS = "native-cluster-inspection";
    private static final String SNAPSHOT = "snapshot";
    /**
     * Set only when a capture is actually queued, so earlier returns for missing consent or no
     * pending restore leave later calls free to try again.
     */
    private static final AtomicBoolean ATTEMPTED = new AtomicBoolean();
    /**
     * One daemon thread runs captures in order and does not keep the process alive.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "CarStudio.ClusterInspection");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Native phase values that project accepts; any other value makes the whole status invalid.
     */
    private static final String[] PHASES = {
            "LOADED", "READY", "WAITING_MENU", "ARMED", "APPLIED", "RESTORED",
            "REJECTED", "RECOVERY_REQUIRED", "FAULT"
    };
    /**
     * Local journal phases are copied into snapshots as they are; any other value is recorded as
     * "unknown".
     */
    private static final String[] JOURNALS = {
            "not_configured", "preparing", "module_upload_outcome_unknown",
            "theme_outcome_unknown", "native_handshake",
            "native_arm_outcome_unknown", "native_apply_outcome_unknown",
            "native_restore_outcome_unknown", "entry_ready", "active",
            "restoring", "restore_theme_outcome_unknown", "restored",
            "outcome_unknown", "failed_not_submitted"
    };
    /**
     * COUNTS and COUNT_FIELDS are parallel: the status key at each index is stored under the field
     * name at the same index, so both arrays must keep the same length and order.
     */
    private static final String[] COUNTS = {
            "pending_properties", "custom_nodes_count", "side_coverage_count",
            "menu_nodes_count", "menu_pending_properties"
    };
    private static final String[] COUNT_FIELDS = {
            "pendingProperties", "customNodesCount", "sideCoverageCount",
            "menuNodesCount", "menuPendingProperties"
    };

    private NativeClusterInspection() {
    }

    static void startOnce(Context context) {
        Context app = context.getApplicationContext();
        // A negative epoch means no read-only inspection consent; the epoch is passed on so later
        // checks refer to the same grant.
        long epoch = DiagnosticUploadQueue.readonlyInspectionConsent(app);
        if (epoch < 0 || ATTEMPTED.get()) return;
        JSONObject state = new NativeClusterController(app).state();
        // The plain get above skips the controller lookup once a capture has been queued;
        // compareAndSet lets only one of several racing callers schedule the work.
        if (!state.optBoolean("needsRestore") || state.optBoolean("busy") ||
                !ATTEMPTED.compareAndSet(false, true)) return;
        try {
            // If the executor rejects the task, the flag stays set, so no retry happens in this
            // process.
            WORKER.execute(() -> capture(app, epoch));
        } catch (RuntimeException ignored) {
        }
    }

    private static void capture(Context context, long epoch) {
        // Consent and state are rechecked on the worker because they can change between scheduling
        // and running.
        if (!DiagnosticUploadQueue.readonlyInspectionConsented(context, epoch)) {
            return;
        }
        NativeClusterController controller = new NativeClusterController(context);
        JSONObject state = controller.state();
        if (!state.optBoolean("needsRestore")) return;
        // The host comes from the "car-connection" preferences, with a fixed default address when
        // none is saved.
        ClusterStatusFtp ftp = new ClusterStatusFtp(context.getSharedPreferences("car-connection",
                Context.MODE_PRIVATE).getString("host", "192.168.118.2"));
        // The busy probe makes inspect stop early if consent is withdrawn or a fresh controller
        // reports busy. It is evaluated anew before each step.
        JSONObject snapshot = inspect(state, new Reader() {
            @Override public byte[] read() throws IOException { return ftp.read(); }
            @Override public void close(){ ftp.close(); }
        }, milliseconds -> Thread.sleep(milliseconds),
                () -> !DiagnosticUploadQueue.readonlyInspectionConsented(
                        context, epoch)
                        || new NativeClusterController(context)
                        .state().optBoolean("busy"));
        // The snapshot is saved only if consent still holds after the reads. The observation is
        // reported only when commit returned true.
        if (DiagnosticUploadQueue.readonlyInspectionConsented(context, epoch)) {
            try {
                boolean persisted = context
                        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putString(SNAPSHOT, snapshot.toString()).commit();
                if (persisted) {
                    DiagnosticUploadQueue.clusterReadonlyObservation(
                            context, epoch);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    static JSONObject inspect(JSONObject state, Reader reader,
            Sleeper sleeper, Busy busy) {
        // Two status reads taken apart tell whether the native side is still progressing.
        try (Reader source = reader) {
            // Busy is checked before each read and after the second read, so a concurrent
            // operation yields "busy" instead of a half-taken result.
            if (busy.get()) return base(state, "busy");
            JSONObject firstStatus = parse(source.read());
            sleeper.sleep(600L);
            if (busy.get()) return base(state, "busy");
            JSONObject secondStatus = parse(source.read());
            if (busy.get()) return base(state, "busy");
            boolean fresh = NativeClusterProtocol.progressing(
                    firstStatus, secondStatus);
            JSONObject result = base(state, fresh ? "fresh" : "stale");
            result.put("fresh", fresh);
            // If projection fails, the whole result is replaced by an "invalid" base, which
            // discards the fresh flag set above.
            try {
                project(secondStatus, result);
            } catch (Exception ignored) {
                return base(state, "invalid");
            }
            return result;
        } catch (InvalidStatus ignored) {
            return base(state, "invalid");
        } catch (InterruptedException exception) {
            // The interrupt is restored so the worker thread still sees it; an interrupted wait
            // counts as unreachable.
            Thread.currentThread().interrupt();
            return base(state, "unreachable");
        } catch (IOException exception) {
            // InvalidStatus is an IOException but is caught by the earlier clause. Only a 550
            // reply message maps to "missing"; any other I/O failure is "unreachable".
            return base(state, "cluster_ftp_reply_550".equals(exception.getMessage())
                    ? "missing" : "unreachable");
        } catch (Exception ignored) {
            return base(state, "invalid");
        }
    }

    /**
     * Any parse failure, including runtime ones, becomes InvalidStatus, so inspect reports
     * "invalid".
     */
    private static JSONObject parse(byte[] raw) throws InvalidStatus {
        try {
            return NativeClusterProtocol.parse(raw);
        } catch (Exception exception) {
            throw new InvalidStatus();
        }
    }

    /**
     * Boolean.TRUE.equals counts only a real boolean true. For example, nativeRestored given as
     * the string "true" or left absent is stored as false.
     */
    private static JSONObject base(JSONObject state, String read) {
        JSONObject result = new JSONObject();
        try {
            String phase = state.optString("phase", "");
            result.put("statusRead", read)
                    .put("fresh", false)
                    .put("capturedAtMs", System.currentTimeMillis())
                    .put("journalPhase", Arrays.asList(JOURNALS).contains(phase)
                            ? phase : "unknown")
                    .put("journalNativeRestored", Boolean.TRUE.equals(
                            state.opt("nativeRestored")))
                    .put("localNeedsRestore", Boolean.TRUE.equals(
                            state.opt("needsRestore")));
        } catch (Exception ignored) {
        }
        return result;
    }

    private static void project(JSONObject status, JSONObject result)
            throws Exception {
        Object phase = status.get("phase");
        Object error = status.get("error_code");
        if (!(phase instanceof String) || !Arrays.asList(PHASES).contains(phase)
                || !(error instanceof String)) throw new InvalidStatus();
        String code = (String) error;
        result.put("nativePhase", phase)
                .put("errorCode", code.isEmpty() || code.matches("[A-Z][A-Z0-9_]{0,63}")
                        ? code : "UNRECOGNIZED");
        if (status.has("persistent_mode")) {
            result.put("persistentMode", NativeClusterProtocol.flag(
                    status, "persistent_mode"));
        }
        if (status.has("saved_mode_enabled")) {
            result.put("savedModeEnabled", NativeClusterProtocol.flag(
                    status, "saved_mode_enabled"));
        }
        for (int index = 0; index < COUNTS.length; index++) {
            if (status.has(COUNTS[index])) {
                long value = NativeClusterProtocol.integer(status, COUNTS[index]);
                // A single count above 100000 invalidates the whole status, not just that field.
                if (value > 100_000L) throw new InvalidStatus();
                result.put(COUNT_FIELDS[index], value);
            }
        }
        try {
            // strictRestored is left out if the check throws, while the rest of the projection is
            // kept.
            result.put("strictRestored", NativeClusterProtocol.restored(status));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an empty object when nothing is stored, the text is unreadable, or statusRead is not
     * a known outcome. Otherwise it copies only the listed keys.
     */
    static JSONObject snapshot(Context context) {
        try {
            JSONObject stored = new JSONObject(context
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(SNAPSHOT, "{}"));
            JSONObject result = new JSONObject();
            String state = stored.optString("statusRead", "");
            if (!Arrays.asList("fresh", "stale", "missing", "unreachable",
                    "invalid", "busy").contains(state)) return result;
            for (String key : new String[]{"statusRead", "capturedAtMs", "fresh",
                    "journalPhase", "journalNativeRestored", "localNeedsRestore",
                    "nativePhase", "errorCode", "persistentMode",
                    "savedModeEnabled", "strictRestored", "pendingProperties",
                    "customNodesCount", "sideCoverageCount", "menuNodesCount",
                    "menuPendingProperties"}) {
                if (stored.has(key)) result.put(key, stored.get(key));
            }
            return result;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    interface Reader extends AutoCloseable {
        byte[] read() throws IOException;
        /**
         * close declares no checked exception, unlike AutoCloseable, so closing at the end of
         * inspect's try block cannot add one.
         */
        void close();
    }

    /**
     * The wait between reads is injected, so inspect itself never calls Thread.sleep.
     */
    interface Sleeper {
        void sleep(long milliseconds) throws InterruptedException;
    }

    interface Busy {
        boolean get();
    }

    private static final class InvalidStatus extends IOException {
        /**
         * This message differs from the 550 reply text, so an invalid status can never be reported
         * as "missing".
         */
        InvalidStatus(){ super("invalid_native_status"); }
    }
}
