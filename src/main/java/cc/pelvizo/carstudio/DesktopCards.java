/*
 * Keeps a single coordinator that hides or restores the car launcher's desktop cards and survives
 * process restarts by keeping the switch, status and restore bookkeeping in private preferences.
 * User requests and resume checks update those preferences and feed a DesktopCardsLoop, which runs
 * its work on one scheduled worker thread and calls back through a Port. The Port's apply goes
 * through DesktopCardsProtocol with a Transport that broadcasts intents, bulk-inserts rows into
 * the launcher's content provider and switches the launcher display mode through
 * DesktopCardsLauncherRules. Loop state changes are written back to preferences and emitted to
 * ControlRuntime, and failures are deduplicated before being queued for diagnostics.
 */
package cc.pelvizo.carstudio;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DesktopCards {

    /**
     * Created lazily inside the synchronized get, always from the application context, so one
     * instance serves the whole process.
     */
    private static DesktopCards instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final DesktopCardsLoop loop;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread means loop work and delayed retries never run at the same time; the
     * remove-on-cancel policy set in the constructor drops cancelled delays from the queue instead
     * of letting them wait out their delay.
     */
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1);
    /**
     * Runs foregroundResume and restoreFromNotification off the caller's thread, one at a time and
     * in submission order.
     */
    final ExecutorService commands = Executors.newSingleThreadExecutor();
    /**
     * Held by setEnabled and foregroundResume so a preference write, loop.request and start happen
     * as one step and cannot interleave with a resume check.
     */
    private final Object requests = new Object();
    private DesktopCardsService service;
    /**
     * Written on the worker thread inside bulkInsert and read by values from any thread; it stays
     * null until the first insert, and values then leaves the key out.
     */
    private volatile Integer lastProviderCount;
    private volatile DesktopCardsLauncherRules.Observation lastLauncher;
    /**
     * Dedup keys for recordFailure and publish; the empty string means nothing has been recorded
     * yet.
     */
    private String lastFailure = "";
    private String lastPublished = "";

    private DesktopCards(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("carstudio.desktop-cards", Context.MODE_PRIVATE);
        worker.setRemoveOnCancelPolicy(true);
        boolean available;
        try {
            // The launcher counts as available only if its package is installed; any lookup
            // exception is treated the same as absent.
            context.getPackageManager().getApplicationInfo(DesktopCardsLauncher.PACKAGE, 0);
            available = true;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            available = false;
        }
        // A failed status saved by the previous process becomes the loop's starting detail, with a
        // default message when no detail was saved.
        String unavailable = "failed".equals(prefs.getString("status", ""))
                ? prefs.getString("detail", "上次卡片请求未完成")
                : null;
        // Cards switched off while a restore is still pending, or while the launcher mode is still
        // journaled as owned, means the last restore never finished, so the loop starts with a
        // retry message.
        if (unavailable == null && !prefs.getBoolean("enabled", false) && prefs.getBoolean("restorePending", false)) {
            unavailable = "上次恢复未完成，请重试恢复";
        }
        if (unavailable == null && !prefs.getBoolean("enabled", false)
                && prefs.getBoolean("launcherModeOwned", false)) {
            unavailable = "上次桌面模式恢复未完成，请重试恢复";
        }
        DesktopCardsLauncherRules launcher = new DesktopCardsLauncherRules(
                new DesktopCardsLauncher(this.context), new DesktopCardsLauncherRules.Journal() {
                    // The saved mode counts only while the ownership flag is set; with the flag
                    // set and no saved mode it yields -1, which the rules reject as an invalid
                    // journal.
                    public Integer load() {
                        return prefs.getBoolean("launcherModeOwned", false)
                                ? prefs.getInt("launcherRestoreMode", -1)
                                : null;
                    }

                    // commit rather than apply, so the prior mode is on disk before the rules
                    // write HIDDEN; a false result throws and the launcher mode is left untouched.
                    public void save(int mode) throws IOException {
                        if (!prefs.edit().putInt("launcherRestoreMode", mode)
                                .putBoolean("launcherModeOwned", true).commit()) {
                            throw new IOException("桌面卡片恢复记录未保存，未修改显示模式");
                        }
                    }

                    // Also committed synchronously so the rules only report a restore once the
                    // journal is gone; failure throws and the ownership flag stays set.
                    public void clear() throws IOException {
                        if (!prefs.edit().remove("launcherRestoreMode")
                                .remove("launcherModeOwned").commit()) {
                            throw new IOException("桌面卡片恢复记录未清除，请重试恢复");
                        }
                    }
                });
        DesktopCardsProtocol.Transport transport = new DesktopCardsProtocol.Transport() {
            @Override
            public void broadcast(String action, String fromPackage, String sourceName, boolean show) {
                DesktopCards.this.context.sendBroadcast(new Intent(action)
                        .putExtra("FromPackage", fromPackage)
                        .putExtra("SourceName", sourceName)
                        .putExtra("Show", show));
            }

            @Override
            public int bulkInsert(String uri, DesktopCardsProtocol.Row[] rows) throws IOException {
                // The provider authority must resolve to the launcher package itself, otherwise
                // the rows are not sent and an IOException is thrown.
                ProviderInfo provider = DesktopCards.this.context.getPackageManager()
                        .resolveContentProvider("com.patac.launcher.provider", 0);
                if (provider == null || !DesktopCardsLauncher.PACKAGE.equals(provider.packageName)) {
                    throw new IOException("车机桌面卡片接口不可用");
                }
                // Each protocol row becomes one ContentValues with its data and valType, a fixed
                // version of "0" and empty extras.
                ContentValues[] values = new ContentValues[rows.length];
                for (int index = 0; index < rows.length; index++) {
                    DesktopCardsProtocol.Row row = rows[index];
                    ContentValues value = new ContentValues();
                    value.put("data", row.data);
                    value.put("version", "0");
                    value.put("extras", "");
                    value.put("valType", row.valType);
                    values[index] = value;
                }
                int count = DesktopCards.this.context.getContentResolver().bulkInsert(Uri.parse(uri), values);
                lastProviderCount = count;
                return count;
            }

            @Override
            public void launcherMode(boolean show) throws Exception {
                // Reset first so a failure that is not a ModeFailure leaves no stale observation;
                // a ModeFailure's own observation is stored before rethrowing so recordFailure can
                // add its mode and stage.
                lastLauncher = null;
                try {
                    lastLauncher = launcher.apply(show);
                } catch (DesktopCardsLauncherRules.ModeFailure failure) {
                    lastLauncher = failure.observation;
                    throw failure;
                }
            }
        };
        // The loop starts from launcher availability, the persisted switch and the
        // unfinished-request detail derived above.
        loop = new DesktopCardsLoop(available, prefs.getBoolean("enabled", false), unavailable,
                new DesktopCardsLoop.Queue() {
                    public void execute(Runnable work) {
                        worker.execute(work);
                    }

                    public DesktopCardsLoop.Cancel later(Runnable work, long delay) {
                        ScheduledFuture<?> future = worker.schedule(
                                work, delay, TimeUnit.MILLISECONDS);
                        // cancel(false) removes a pending delay but does not interrupt work that
                        // has already started.
                        return () -> future.cancel(false);
                    }
                },
                new DesktopCardsLoop.Port() {
                    public void apply(boolean show) throws Exception {
                        DesktopCardsProtocol.apply(transport, DesktopCards.this.context.getPackageName(), show);
                    }

                    public void changed(DesktopCardsLoop.State state) {
                        publish(state);
                    }

                    public void failed(boolean show, Exception error) {
                        recordFailure(show, error);
                    }

                    public void stopService(long epoch) {
                        // Checked on the main thread, where the service reference is swapped.
                        main.post(() -> {
                            // The loop is asked again when the posted task runs, with the epoch it
                            // supplied, since its state may have changed between posting and
                            // running.
                            if (loop.shouldStop(epoch) && service != null) {
                                service.finishService();
                            }
                        });
                    }
                });
    }

    static synchronized DesktopCards get(Context context) {
        if (instance == null) {
            instance = new DesktopCards(context.getApplicationContext());
        }
        return instance;
    }

    Map<String, Object> state() {
        return values(loop.state());
    }

    /**
     * The switch is committed before the loop hears of it, so a failed commit throws with the loop
     * unchanged; restorePending is set to the opposite of the switch and only publish clears it,
     * once the loop reports stopped.
     */
    Map<String, Object> setEnabled(boolean value) throws IOException {
        synchronized (requests) {
            if (!prefs.edit().putBoolean("enabled", value)
                    .putBoolean("restorePending", !value).commit()) {
                throw new IOException("卡片开关未保存，请重试");
            }
            loop.request(value);
            // Only enabling starts the service, and only when the launcher is present; disabling
            // leaves the service to the loop's stopService callback.
            if (value && loop.state().available) {
                start();
            }
            return state();
        }
    }

    /**
     * Restarts the service when cards are on and the launcher is present but nothing is running;
     * it takes the same lock as setEnabled so it cannot race a switch change.
     */
    void foregroundResume() {
        commands.execute(() -> {
            synchronized (requests) {
                DesktopCardsLoop.State current = loop.state();
                if (current.enabled && current.available && !current.running) {
                    start();
                }
            }
        });
    }

    /**
     * API 26 and later require startForegroundService for a background start; a null component or
     * any thrown exception is passed to loop.startFailed rather than to the caller.
     */
    private void start() {
        try {
            Intent intent = new Intent(context, DesktopCardsService.class);
            ComponentName component = Build.VERSION.SDK_INT >= 26
                    ? context.startForegroundService(intent)
                    : context.startService(intent);
            if (component == null) {
                throw new IOException("隐藏服务不可用");
            }
        } catch (Exception error) {
            loop.startFailed(error);
        }
    }

    void serviceAttached(DesktopCardsService value) {
        service = value;
        loop.attached();
    }

    void desktopTransition() {
        loop.desktopTransition();
    }

    void serviceDetached(DesktopCardsService value) {
        // Only the instance currently attached may clear the reference, so a late detach from a
        // replaced service does not drop the new one.
        if (service == value) {
            service = null;
            loop.detached();
        }
    }

    /**
     * Records the service first, so stopService can later finish it, then takes the same path as a
     * restore from the notification.
     */
    void serviceRestoring(DesktopCardsService value) {
        service = value;
        restoreFromNotification();
    }

    void serviceFailed(Exception error) {
        loop.startFailed(error);
    }

    /**
     * Runs setEnabled(false) on the commands thread; a preference or loop failure is reported to
     * the loop as a start failure because there is no caller to receive it.
     */
    void restoreFromNotification() {
        commands.execute(() -> {
            try {
                setEnabled(false);
            } catch (Exception error) {
                loop.startFailed(error);
            }
        });
    }

    private void publish(DesktopCardsLoop.State current) {
        // Every published field except revision goes into the key, for example
        // "true|false|false|stopped|…", so a change that only bumps the revision is not
        // republished or re-emitted.
        String key = current.available + "|" + current.enabled + "|" + current.running
                + "|" + current.status + "|" + current.detail;
        if (key.equals(lastPublished)) {
            return;
        }
        lastPublished = key;
        SharedPreferences.Editor editor = prefs.edit()
                .putString("status", current.status)
                .putString("detail", current.detail);
        // Stopped clears restorePending; a disabled loop that is still requested or has failed
        // sets it, so the next constructor reports an unfinished restore; other states leave it
        // unchanged.
        if ("stopped".equals(current.status)) {
            editor.putBoolean("restorePending", false);
        } else if (!current.enabled
                && ("requested".equals(current.status) || "failed".equals(current.status))) {
            editor.putBoolean("restorePending", true);
        }
        editor.apply();
        // Clearing the failure key after a stop or an accepted hide request lets the same error be
        // reported again if it recurs later.
        if ("stopped".equals(current.status) || "已请求隐藏，等待桌面显示".equals(current.detail)) {
            lastFailure = "";
        }
        ControlRuntime.get(context).emit("desktopCards", values(current));
    }

    private void recordFailure(boolean show, Exception error) {
        // Direction, exception class and message form the key, for example
        // "hide:java.io.IOException:…"; an identical repeat is skipped until publish clears it.
        String fingerprint = (show ? "restore" : "hide") + ":" + error.getClass().getName()
                + ":" + error.getMessage();
        if (fingerprint.equals(lastFailure)) {
            return;
        }
        lastFailure = fingerprint;
        String detail = (show ? "恢复" : "隐藏") + "桌面卡片失败："
                + error.getClass().getSimpleName()
                + (lastLauncher == null
                ? ""
                : "，模式 " + lastLauncher.mode + "，阶段 " + lastLauncher.status);
        DiagnosticUploadQueue.recordOperationFailure(context, "setDesktopCards",
                "desktop_cards_failed", detail, error);
    }

    /**
     * Builds the map emitted to ControlRuntime and returned to callers; confirmed is always false
     * and launcherModeOwned is read fresh from preferences each time.
     */
    private Map<String, Object> values(DesktopCardsLoop.State state) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("available", state.available);
        value.put("enabled", state.enabled);
        value.put("running", state.running);
        value.put("status", state.status);
        value.put("detail", state.detail);
        value.put("revision", state.revision);
        if (lastProviderCount != null) {
            value.put("providerInsertCount", lastProviderCount);
        }
        value.put("confirmed", false);
        value.put("launcherModeOwned", prefs.getBoolean("launcherModeOwned", false));
        // Copied into a local once because the worker thread may reset the field between the null
        // check and the reads.
        DesktopCardsLauncherRules.Observation launcherState = lastLauncher;
        if (launcherState != null) {
            value.put("launcherMode", launcherState.mode);
            value.put("launcherStatus", launcherState.status);
        }
        return value;
    }
}
