/*
 * Connects a Flutter front end to native work through a method channel for commands and an event
 * channel for pushed updates. Each incoming call is wrapped in a Call. onMethodCall answers quick
 * queries inline, and for other actions claims a per-resource task slot and, where needed, the
 * runtime-wide mutation flag before submit hands the call to an executor for execute. Steps that
 * need the user go through launchPicker or requestPermission, which park the Call in picker or
 * permission on the runtime.main handler; activityResult and permissionResult resume it. release
 * must eventually free whatever claims the Call took. start, resume, pause, stop and close follow
 * the host's lifecycle, and close fails any parked call.
 */
package cc.pelvizo.carstudio;

import static cc.pelvizo.carstudio.ControlRuntime.map;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import cc.pelvizo.carstudio.dashboard.VehicleData;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ControlBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Request codes for picker and permission round trips. PICK and DIAGNOSTICS go to
     * startActivityForResult; STORAGE, GPS and CAR go to requestPermissions. Diagnostics has its
     * own code so activityResult can tell a diagnostics save from every other picker use.
     */
    private static final int PICK = 7211;
    private static final int STORAGE = 7212;
    private static final int GPS = 7213;
    private static final int CAR = 7214;
    private static final int DIAGNOSTICS = 7215;
    private final Activity activity;
    /**
     * True for the cluster-display bridge. Many settings actions throw for it, canPlaySound is
     * always false for it, and its workspace starts at "dashboard" instead of "wallpaper".
     */
    private final boolean cluster;
    private final ControlRuntime runtime;
    private final MethodChannel channel;
    private final EventChannel events;
    /**
     * Set by onListen and cleared by onCancel and close. emit copies it into a local before use,
     * so a concurrent clear cannot null it between the check and the call.
     */
    private EventChannel.EventSink sink;
    /**
     * The one call waiting on a document picker. launchPicker and requestPermission each refuse to
     * start while either this or permission is set, so at most one user-facing prompt is pending
     * per bridge.
     */
    private Call picker;
    /**
     * The one call waiting on a permission dialog. permissionResult clears it and resumes it.
     */
    private Call permission;
    /**
     * The page the UI last reported through the "workspace" action. canPlaySound allows sound only
     * while it is "sound".
     */
    private String workspace;
    private boolean started;
    private boolean resumed;
    private boolean focused;
    /**
     * Makes the "app_started" install observation queue at most once for each bridge, however
     * often resume runs.
     */
    private boolean installationObserved;
    /**
     * Volatile because worker-thread code in execute, the picker copy runnable and delayed posts
     * read it to stop work after close.
     */
    private volatile boolean closed;

    /**
     * Registers this object as handler on both channels and adds it to runtime.bridges. Only close
     * undoes all three, so every bridge that is built must be closed.
     */
    ControlBridge(Activity activity, FlutterEngine engine, boolean cluster) {
        this.activity = activity;
        this.cluster = cluster;
        runtime = ControlRuntime.get(activity);
        workspace = cluster ? "dashboard" : "wallpaper";
        channel = new MethodChannel(
                engine.getDartExecutor().getBinaryMessenger(), "cc.pelvizo.carstudio/control");
        channel.setMethodCallHandler(this);
        events = new EventChannel(
                engine.getDartExecutor().getBinaryMessenger(), "cc.pelvizo.carstudio/events");
        events.setStreamHandler(this);
        runtime.bridges.add(this);
    }

    /**
     * A new listener gets telemetry, projection, sound and desktop-card snapshots straight away,
     * so it starts with full state and does not wait for the next change.
     */
    @Override public void onListen(Object arguments, EventChannel.EventSink sink) {
        this.sink = sink;
        emit(map("type", "telemetry", "data",
                runtime.telemetry(VehicleData.snapshot())));
        emit(map("type", "projection", "data", ClusterActivity.projection()));
        emit(map("type", "sound", "data", runtime.soundState()));
        emit(map("type", "desktopCards", "data", DesktopCards.get(activity).state()));
    }

    @Override public void onCancel(Object arguments) {
        sink = null;
    }

    /**
     * Drops every event after close. Projection events are written to the diagnostic report before
     * the sink check, so they are recorded even when no Dart listener is attached.
     */
    void emit(Map<String, Object> event) {
        if (closed) return;
        if ("projection".equals(event.get("type"))
                && event.get("data") instanceof Map) {
            DiagnosticReport.recordProjection(activity, (Map) event.get("data"));
        }
        EventChannel.EventSink target = sink;
        if (target != null) target.success(event);
    }

    /**
     * Idempotent while started. The observation posted for ten seconds later checks closed and
     * started again, so a stop or close inside that window means no observation is queued.
     */
    void start() {
        if (started || closed) return;
        started = true;
        runtime.vehicle.start();
        if (!cluster) NativeClusterInspection.startOnce(activity);
        runtime.main.postDelayed(() -> {
            if (!closed && started) DiagnosticUploadQueue.vehicleObservation(activity);
        }, 10000);
    }

    /**
     * Reads window focus from the activity, so canPlaySound is correct even if no focus callback
     * arrives after resuming. Only the non-cluster bridge refreshes desktop cards and install
     * diagnostics. Failures while building the installation event are swallowed so resume always
     * finishes.
     */
    void resume() {
        resumed = true;
        focused = activity.hasWindowFocus();
        if (!cluster) {
            DesktopCards.get(activity).foregroundResume();
            InstallDiagnostics.onResume(activity);
            if (!installationObserved) {
                installationObserved = true;
                DiagnosticUploadQueue.installObservation(activity, "app_started");
            }
            try {
                emit(map("type", "installation", "data",
                        ControlRuntime.json(InstallDiagnostics.state(activity))));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears resumed so canPlaySound turns false, then asks the runtime to stop this bridge's
     * sound with the flag false. The explicit soundStop action passes true.
     */
    void pause() {
        resumed = false;
        runtime.stopSound(this, false);
    }

    /**
     * Losing window focus stops sound in the same way as pausing. Regaining focus only records it;
     * playback does not restart by itself.
     */
    void focus(boolean value) {
        focused = value;
        if (!value) runtime.stopSound(this, false);
    }

    /**
     * Always runs pause first. The vehicle source is stopped only if start had started it, which
     * keeps runtime.vehicle start and stop calls paired.
     */
    void stop() {
        pause();
        if (started) {
            started = false;
            runtime.vehicle.stop();
        }
    }

    /**
     * Stops before setting closed, then detaches both channel handlers. Any call still parked on a
     * picker or permission prompt is failed and released, so its mutation flag and task claim are
     * not left held after the page is gone.
     */
    void close() {
        if (closed) return;
        stop();
        closed = true;
        runtime.bridges.remove(this);
        sink = null;
        channel.setMethodCallHandler(null);
        events.setStreamHandler(null);
        if (picker != null) {
            picker.failure("activity_closed", "页面已关闭，请重新选择文件");
            picker.release();
            picker = null;
        }
        if (permission != null) {
            permission.failure("activity_closed", "页面已关闭，请重新操作");
            permission.release();
            permission = null;
        }
    }

    /**
     * All five conditions must hold. For example, a resumed non-cluster page on the "sound"
     * workspace whose window has lost focus returns false.
     */
    boolean canPlaySound() {
        return !cluster && !closed && resumed && focused && "sound".equals(workspace);
    }

    /**
     * Shows a short toast and returns true while any mutating resource task holds
     * runtime.mutating. Otherwise it returns false without side effects.
     */
    boolean isApplying() {
        if (runtime.mutating.get()) {
            Toast.makeText(activity, "资源任务正在进行，请等待结果",
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Runs on the platform thread the channel delivers on. Queries that need no I/O are answered
     * here. The rest fall through to the task and mutation claims and then submit. Any throw
     * before submit is recorded, releases whatever was claimed so far and fails the call.
     */
    @Override public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Call call = new Call(methodCall, result);
        if (closed) {
            call.failure("activity_closed", "页面已关闭");
            return;
        }
        try {
            String name = call.action;
            Map<String, Object> args = call.args;
            if ("exportPackage".equals(name)) throw new IOException("壁纸 ZIP 导出已移除");
            if ("submitScreenCalibration".equals(name)) {
                if (cluster) throw new IOException("请在车机助理设置中提交屏幕校准");
                // The screen-calibration consent is read here on the calling thread and carried on
                // the Call, so the worker in execute uses the value from the moment of the
                // request.
                call.calibrationConsent =
                        DiagnosticUploadQueue.screenCalibrationConsent(activity);
            }
            if ("dashboardState".equals(name)) {
                call.success(runtime.dashboardState());
                return;
            }
            if ("openUpdatePermission".equals(name)) {
                if (cluster) throw new IOException("请在车机助理设置中操作更新");
                call.success(ApkUpdater.openPermissionSettings(activity));
                return;
            }
            if ("saveDashboard".equals(name)) {
                Object saved = args.get("settings");
                // Accepts either a nested "settings" map or, when that key is missing or not a
                // map, the whole argument map as the settings.
                call.success(runtime.saveDashboard(saved instanceof Map
                        ? (Map<String, Object>) saved : args));
                return;
            }
            if ("demo".equals(name)) {
                runtime.vehicle.setDemoEnabled(bool(args, "enabled"));
                call.success(runtime.dashboardState());
                return;
            }
            if ("displays".equals(name)) {
                call.success(displays());
                return;
            }
            if ("systemNightState".equals(name)) {
                // Masks uiMode down to its night bits. The reply is TRUE for night, FALSE for not
                // night, and null when the system reports neither, such as an undefined mode.
                int mode = activity.getApplicationContext().getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                call.success(map("night", mode == Configuration.UI_MODE_NIGHT_YES ? Boolean.TRUE
                        : mode == Configuration.UI_MODE_NIGHT_NO ? Boolean.FALSE : null));
                return;
            }
            if ("exportDiagnostics".equals(name)) {
                if (cluster) throw new IOException("请在车机助理设置中导出诊断");
                // The report is captured before the picker opens, so the saved bytes reflect the
                // state when the user asked. exportDiagnostics has no task kind and is not
                // mutating, so the Call holds no claims while the picker is open.
                call.diagnosticBytes = DiagnosticReport.capture(activity, displays());
                call.deferred = true;
                launchPicker(call);
                return;
            }
            if ("launchDisplay".equals(name)) {
                // ControlRuntime.integer turns the "id" argument into a display id. The reply is
                // the projection state after the launch attempt.
                ClusterActivity.launch(activity, ControlRuntime.integer(args.get("id"), "id"));
                call.success(ClusterActivity.projection());
                return;
            }
            if ("stopDisplay".equals(name)) {
                ClusterActivity.stopProjection(false, activity);
                call.success(ClusterActivity.projection());
                return;
            }
            if ("restoreDisplay".equals(name)) {
                ClusterActivity.stopProjection(true, activity);
                call.success(ClusterActivity.projection());
                return;
            }
            if ("startDriverDisplay".equals(name)) {
                if (cluster) throw new IOException("请在车机助理中启动主驾仪表");
                // Called here only so an unsupported system or a failed display selection throws
                // before any permission prompt. The chosen id is discarded, and completeVehicle
                // selects the display again.
                driverDisplay();
                requestVehicle(call);
                return;
            }
            if ("connectVehicle".equals(name)) {
                requestVehicle(call);
                return;
            }
            if ("gps".equals(name)) {
                // A prompt is shown only when enabling without fine location. Disabling, or
                // enabling with the permission already held, applies at once and returns the
                // dashboard state.
                if (bool(args, "enabled") && activity.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission(call, GPS, new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION});
                    return;
                }
                runtime.vehicle.setGpsEnabled(bool(args, "enabled"));
                call.success(runtime.dashboardState());
                return;
            }
            if ("soundState".equals(name)) {
                call.success(runtime.soundState());
                return;
            }
            if ("soundPreset".equals(name)) {
                call.success(runtime.setSoundPreset(args));
                return;
            }
            if ("soundParams".equals(name)) {
                Object parameters = args.get("parameters");
                if (!(parameters instanceof Map)) throw new IOException("缺少调音参数");
                call.success(runtime.setSoundParameters((Map<String, Object>) parameters));
                return;
            }
            if ("soundMode".equals(name)) {
                call.success(runtime.setSoundMode(bool(args, "realtime")));
                return;
            }
            if ("soundInput".equals(name)) {
                call.success(runtime.setSoundInput(args));
                return;
            }
            if ("soundPlay".equals(name)) {
                call.success(runtime.playSound(this));
                return;
            }
            if ("soundStop".equals(name)) {
                runtime.stopSound(this, true);
                call.success(runtime.soundState());
                return;
            }
            if ("workspace".equals(name)) {
                // The page must be one of six fixed names; anything else, or a missing page,
                // throws. Leaving the "sound" page stops this bridge's sound.
                String page = required(args, "page");
                if (!"wallpaper".equals(page) && !"upload".equals(page)
                        && !"dashboard".equals(page) && !"sound".equals(page)
                        && !"software".equals(page) && !"settings".equals(page)) {
                    throw new IOException("工作区无效");
                }
                workspace = page;
                if (!"sound".equals(page)) runtime.stopSound(this, false);
                call.success(map("page", page));
                return;
            }
            // Actions with a task kind claim a resource key first. Update uses "apk", software
            // uses "software:" plus the file, and apply or wallpaper use "wallpaper:" plus the id,
            // so applying and downloading the same wallpaper id share one key. taskKey is set only
            // after claim returns, so release frees only a claim this call actually got. The
            // "queued" progress event follows.
            if (!call.kind.isEmpty()) {
                String resource = "update".equals(call.kind) ? "apk"
                        : "software".equals(call.kind)
                        ? "software:" + required(args, "file")
                        : "wallpaper:" + required(args, "id");
                runtime.tasks.claim(resource, call.taskId);
                call.taskKey = resource;
                call.progress("queued", 0, -1);
            }
            // These actions change shared resources or the saved account or server. compareAndSet
            // lets only one of them run at a time across every bridge on the shared runtime; a
            // second one fails at once. If this throws after a task claim, the catch below
            // releases that claim.
            if ("saveServer".equals(name) || "intakeAccountLogin".equals(name)
                    || "intakeAccountRegister".equals(name)
                    || "intakeAccountLogout".equals(name)
                    || "intakeApply".equals(name)
                    || "applyRemote".equals(name) || "applyPackage".equals(name)
                    || "cleanupWallpapers".equals(name)
                    || "wallpaperCleanupPreview".equals(name)
                    || "deletePackage".equals(name)
                    || "applyOriginalCluster".equals(name)
                    || "restoreOriginalCluster".equals(name)) {
                if (!runtime.mutating.compareAndSet(false, true)) {
                    throw new IOException("已有资源任务正在进行，请等待完成");
                }
                call.mutation = true;
            }
            submit(call);
        } catch (Throwable error) {
            DiagnosticReport.recordWallpaperFailure(activity, call.action, error, friendly(error));
            call.release();
            call.failure("operation_failed", friendly(error), error);
        }
    }

    /**
     * Chooses the executor from the action. Desktop-card commands use DesktopCards' own executor,
     * remote previews use runtime.previews, software-kind and network transfer or intake actions
     * use runtime.downloads, and everything else uses runtime.io. permissionResult also calls this
     * to run a call again after storage access is granted.
     */
    private void submit(Call call) {
        Executor executor = "desktopCardsState".equals(call.action)
                || "setDesktopCards".equals(call.action)
                ? DesktopCards.get(activity).commands
                : "remotePreview".equals(call.action) ? runtime.previews
                : "software".equals(call.kind) || call.action.startsWith("intakeAccount")
                || "intakeApply".equals(call.action)
                || "intakePairing".equals(call.action)
                || "intakeJobs".equals(call.action)
                || "downloadRemote".equals(call.action)
                || "applyRemote".equals(call.action)
                || "prepareAPK".equals(call.action) || "updateAPK".equals(call.action)
                || "exportUpdateAPK".equals(call.action) ? runtime.downloads : runtime.io;
        executor.execute(new Runnable() {
            @Override public void run() {
                execute(call);
            }
        });
    }

    /**
     * Clears deferred first, so a call resubmitted after a permission grant is released normally
     * unless a branch defers again. A branch that sets deferred hands release to a picker,
     * permission or main-thread step. The finally block releases all other outcomes.
     */
    private void execute(Call call) {
        call.deferred = false;
        try {
            if (closed) throw new IOException("页面已关闭，请重新操作");
            String name = call.action;
            Map<String, Object> args = call.args;
            if ("state".equals(name)) {
                // Builds the full state reply in one object. Favorites are stored as a JSON
                // string, so they are parsed back into an array, and the default "[]" makes a
                // missing entry an empty list.
                JSONObject state = new JSONObject()
                        .put("packages", runtime.packages.list()).put("server", runtime.server.state())
                        .put("appearance", runtime.appearance.getString("appearance", "dark"))
                        .put("favorites", new JSONArray(runtime.appearance.getString("favorites", "[]")))
                        .put("nativeAvailable", new CarThemeApplier(activity).available())
                        .put("device", new JSONObject()
                                .put("android", Build.VERSION.RELEASE)
                                .put("sdk", Build.VERSION.SDK_INT).put("model", Build.MODEL)
                                .put("target", "PATAC 宽屏车机")
                                .put("adapter", "按平台接口适配，具体车型待核对")
                                .put("wallpaperProfile", "patac-8960x1320")
                                .put("requiredDriverDisplayWidth", 3904)
                                .put("requiredDriverDisplayHeight", 1320))
                        .put("app", ApkUpdater.installed(runtime.context))
                        .put("installation", InstallDiagnostics.state(activity))
                        .put("desktopCards", new JSONObject(
                                DesktopCards.get(activity).state()))
                        .put("diagnosticUpload", new JSONObject(
                                DiagnosticUploadQueue.state(runtime.context)));
                call.success(ControlRuntime.json(state));
            } else if ("applyOriginalCluster".equals(name)
                    || "restoreOriginalCluster".equals(name)) {
                if (cluster) throw new IOException("请在车机助理中设置原车仪表");
                NativeClusterController native_ = new NativeClusterController(runtime.context);
                // Direct vehicle reads are paused while the original cluster is applied or
                // restored, and the finally block resumes them even if that step throws. Demo mode
                // is then turned off, the vehicle reconnects, and a vehicle observation is queued
                // seven seconds later unless the page has closed.
                runtime.vehicle.pauseOemRead();
                JSONObject result;
                try {
                    result = "applyOriginalCluster".equals(name)
                            ? native_.apply(Collections.emptyMap(), call.progress)
                            : native_.restore(call.progress);
                } finally {
                    runtime.vehicle.resumeOemRead();
                }
                runtime.vehicle.setDemoEnabled(false);
                runtime.vehicle.reconnect();
                runtime.main.postDelayed(() -> {
                    if (!closed) DiagnosticUploadQueue.vehicleObservation(activity);
                }, 7000);
                call.success(ControlRuntime.json(result));
            } else if ("desktopCardsState".equals(name)) {
                call.success(ControlRuntime.json(new JSONObject(DesktopCards.get(activity).state())));
            } else if ("setDesktopCards".equals(name)) {
                if (cluster) throw new IOException("请在车机助理设置中操作桌面卡片");
                call.success(ControlRuntime.json(new JSONObject(DesktopCards.get(activity)
                        .setEnabled(bool(args, "enabled")))));
            } else if ("wallpaperCleanupPreview".equals(name)
                    || "cleanupWallpapers".equals(name)) {
                if (cluster) throw new IOException("请在设置中清理旧壁纸");
                // Without write storage access the call defers and asks for both storage
                // permissions. After a grant, permissionResult resubmits the same Call, which runs
                // this branch again from the top.
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    call.deferred = true;
                    requestPermission(call, STORAGE, new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    return;
                }
                WallpaperCleanup cleanup = new WallpaperCleanup(runtime.context);
                // The preview result is computed from runtime.packages. Real cleanup needs the
                // "token" argument, which execute receives from a preview.
                JSONObject result = "wallpaperCleanupPreview".equals(name)
                        ? cleanup.preview(runtime.packages)
                        : cleanup.execute(required(args, "token"));
                call.success(ControlRuntime.json(result));
            } else if ("diagnosticUploadState".equals(name)) {
                call.success(ControlRuntime.json(new JSONObject(DiagnosticUploadQueue.state(runtime.context))));
            } else if ("setDiagnosticUploadEnabled".equals(name)) {
                call.success(ControlRuntime.json(new JSONObject(DiagnosticUploadQueue.setEnabled(
                        runtime.context, bool(args, "enabled")))));
            } else if ("retryDiagnosticUpload".equals(name)) {
                call.success(ControlRuntime.json(new JSONObject(DiagnosticUploadQueue.retry(runtime.context))));
            } else if ("reportClientError".equals(name)) {
                call.success(ControlRuntime.json(new JSONObject(DiagnosticUploadQueue.clientError(
                        runtime.context, args))));
            } else if ("submitScreenCalibration".equals(name)) {
                call.success(ControlRuntime.json(new JSONObject(DiagnosticUploadQueue.submitScreenCalibration(
                        runtime.context, args, call.calibrationConsent))));
            } else if ("saveFavorites".equals(name)) {
                Object raw = args.get("keys");
                // Accepts at most 2000 keys, each a string of at most 256 characters. Duplicates
                // are dropped while first-seen order is kept, so ["a","b","a"] is stored as
                // ["a","b"]. commit writes synchronously, and a false result is reported as a
                // failure.
                if (!(raw instanceof List) || ((List<?>) raw).size() > 2000) {
                    throw new IOException("收藏列表无效");
                }
                JSONArray keys = new JSONArray();
                java.util.Set<String> seen = new HashSet<>();
                for (Object item : (List<?>) raw) {
                    if (!(item instanceof String) || ((String) item).length() > 256) {
                        throw new IOException("收藏标识无效");
                    }
                    if (seen.add((String) item)) keys.put(item);
                }
                if (!runtime.appearance.edit()
                        .putString("favorites", keys.toString()).commit()) {
                    throw new IOException("收藏未保存，请重试");
                }
                call.success(ControlRuntime.json(new JSONObject().put("favorites", keys)));
            } else if ("saveAppearance".equals(name)) {
                String mode = required(args, "mode");
                // Only "dark" and "light" are stored. The state reply falls back to "dark" when
                // nothing has been saved yet.
                if (!"dark".equals(mode) && !"light".equals(mode)) {
                    throw new IOException("外观设置无效");
                }
                if (!runtime.appearance.edit().putString("appearance", mode).commit()) {
                    throw new IOException("外观未保存，请重试");
                }
                call.success(ControlRuntime.json(new JSONObject().put("appearance", mode)));
            } else if ("updateState".equals(name)) {
                call.success(ControlRuntime.json(ApkUpdater.preparedState(runtime.context)));
            } else if ("prepareAPK".equals(name)) {
                call.success(ControlRuntime.json(ApkUpdater.prepare(runtime.context, args, call.progress)));
            } else if ("wallpaperEntitlement".equals(name)) {
                call.success(ControlRuntime.json(runtime.server.wallpaperEntitlement()));
            } else if ("intakeAccountState".equals(name)
                    || "intakeAccountLogin".equals(name)
                    || "intakeAccountRegister".equals(name)
                    || "intakeAccountLogout".equals(name)) {
                if (cluster) throw new IOException("请在车机助理壁纸页登录上传账号");
                MediaIntakeClient intake = new MediaIntakeClient(
                        runtime.context, runtime.server, runtime.packages);
                JSONObject result;
                if ("intakeAccountState".equals(name)) {
                    result = intake.accountState();
                } else if ("intakeAccountLogout".equals(name)) {
                    result = intake.accountLogout();
                } else {
                    // Login and register share one path, told apart by the boolean. A missing
                    // password becomes an empty string, and it is removed from this call's
                    // argument copy whether authentication succeeds or throws.
                    try {
                        result = intake.accountAuthenticate(
                                "intakeAccountRegister".equals(name),
                                required(args, "username"),
                                optional(args, "password", ""));
                    } finally {
                        args.remove("password");
                    }
                }
                call.success(ControlRuntime.json(result));
            } else if ("intakePairing".equals(name) || "intakeJobs".equals(name)) {
                // Pairing and job listing go to the downloads executor in submit; both build a
                // fresh intake client for each call.
                if (cluster) {
                    throw new IOException("请在车机助理壁纸页操作手机上传");
                }
                MediaIntakeClient intake = new MediaIntakeClient(
                        runtime.context, runtime.server, runtime.packages);
                call.success(ControlRuntime.json("intakePairing".equals(name)
                        ? intake.pairing() : intake.jobs()));
            } else if ("intakeApply".equals(name)) {
                if (cluster) throw new IOException("请在车机助理壁纸页应用上传结果");
                // Checks run in order: theme service present, then storage permission, then
                // download. A permission prompt therefore happens before any download work.
                if (!new CarThemeApplier(activity).available()) {
                    throw new IOException("当前设备未发现兼容的 PATAC 壁纸服务");
                }
                if (activity.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    call.deferred = true;
                    requestPermission(call, STORAGE,
                            new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    return;
                }
                MediaIntakeClient intake = new MediaIntakeClient(
                        runtime.context, runtime.server, runtime.packages);
                String jobId = required(args, "id");
                JSONObject downloaded = intake.download(jobId, call.progress);
                // The download has already finished here, so closing the page fails the call with
                // a message saying the wallpaper was saved for later, and it is not applied.
                if (closed || activity.isFinishing()) {
                    throw new IOException("页面已关闭，壁纸已保存，可稍后应用");
                }
                intake.checkConfiguration();
                // The entitlement is checked against the downloaded package id, and only then is
                // the wallpaper applied.
                runtime.server.requireWallpaperEntitlement(downloaded.getString("id"));
                JSONObject applied = runtime.apply(
                        downloaded.getString("id"), call.progress)
                        .put("package", downloaded);
                boolean queued = false;
                // A delivery acknowledgement is sent only when the apply reports requestComplete.
                // It is queued through queueAcknowledgement first, then sent in the background on
                // runtime.io with any failure ignored. deliveryReportQueued tells Dart only
                // whether the queuing step succeeded.
                if (applied.optBoolean("requestComplete", false)) {
                    try {
                        intake.queueAcknowledgement(jobId);
                        queued = true;
                        runtime.io.execute(() -> {
                            try {
                                intake.acknowledge(jobId, "applied");
                            } catch (Exception ignored) {
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
                call.success(ControlRuntime.json(applied.put("deliveryReportQueued", queued)));
            } else if ("listRemote".equals(name)) {
                call.success(ControlRuntime.json(runtime.server.list()));
            } else if ("catalog".equals(name)) {
                call.success(ControlRuntime.json(runtime.server.catalog()));
            } else if ("downloadSoftware".equals(name)
                    || "prepareSoftware".equals(name)) {
                if (cluster) throw new IOException("请在软件页面下载");
                call.success(ControlRuntime.json(runtime.server.prepareSoftware(
                        required(args, "file"), call.progress)));
            } else if ("exportSoftwareAPK".equals(name)) {
                if (cluster) throw new IOException("请在软件页面保存安装包");
                // Looks up the already-prepared package by file and expected SHA-256. The save
                // title falls back to the file argument when no name is given. The file and name
                // are kept on the Call for launchPicker and activityResult.
                ServerClient.PreparedSoftware prepared =
                        runtime.server.preparedSoftware(required(args, "file"),
                                required(args, "sha256"),
                                optional(args, "name", required(args, "file")));
                call.updateFile = prepared.file;
                call.softwareName = prepared.name;
                call.deferred = true;
                launchPicker(call);
            } else if ("deletePublicWallpaper".equals(name)) {
                if (cluster) throw new IOException("请在壁纸页面管理公共库");
                call.success(ControlRuntime.json(runtime.server.deletePublicWallpaper(required(args, "id"))));
            } else if ("updateAPK".equals(name) || "exportUpdateAPK".equals(name)
                    || "installPreparedAPK".equals(name)) {
                // installPreparedAPK reuses a file that is already prepared; the other two
                // download and verify first. Export hands off to the picker. Install is posted to
                // runtime.main with deferred set, so the posted runnable, not the finally block,
                // releases the claims after offering the install.
                call.progress.update("verify", 0, -1);
                File apk = "installPreparedAPK".equals(name)
                        ? ApkUpdater.preparedFile(runtime.context, args)
                        : ApkUpdater.downloadAndVerify(runtime.context, args, call.progress);
                if ("exportUpdateAPK".equals(name)) {
                    call.updateFile = apk;
                    call.deferred = true;
                    launchPicker(call);
                } else {
                    call.deferred = true;
                    runtime.main.post(new Runnable() {
                        @Override public void run() {
                            try {
                                if (closed || activity.isFinishing()) {
                                    throw new IOException("页面已关闭，请重新检查更新");
                                }
                                call.success(ApkUpdater.offerInstall(activity, apk));
                            } catch (Throwable installError) {
                                call.failure("update_failed", "更新安装未启动："
                                        + friendly(installError), installError);
                            } finally {
                                call.release();
                            }
                        }
                    });
                }
            } else if ("remotePreview".equals(name)) {
                call.success(ControlRuntime.json(runtime.server.preview(required(args, "id"),
                        optional(args, "mode", "day"))));
            } else if ("downloadRemote".equals(name)) {
                call.success(ControlRuntime.json(runtime.server.download(required(args, "id"), call.progress)));
            } else if ("saveServer".equals(name)) {
                call.success(ControlRuntime.json(runtime.server.save(required(args, "baseUrl"),
                        optional(args, "token", ""))));
            } else if ("deletePackage".equals(name)) {
                runtime.packages.delete(required(args, "id"));
                call.success(ControlRuntime.json(new JSONObject().put("deleted", true)));
            } else if ("importPackage".equals(name) || "exportPackage".equals(name)) {
                // Export looks up the package's stored name and puts it into the arguments so
                // launchPicker can suggest it as the file title.
                if ("exportPackage".equals(name)) {
                    JSONObject selectedPackage = runtime.packages.metadataFor(required(args, "id"));
                    args.put("name", selectedPackage.getString("name"));
                }
                call.deferred = true;
                launchPicker(call);
            } else if ("importPath".equals(name)) {
                // The path must be absolute and is made canonical before the prefix test, so ".."
                // parts and symlinks cannot pass for the private directory. The separator added to
                // the root stops a sibling such as files-old from matching a root named files.
                File path = new File(required(args, "path"));
                if (!path.isAbsolute()) {
                    throw new IOException("请输入完整本地 ZIP 路径");
                }
                File selected = path.getCanonicalFile();
                // Files under the app's private directory need no storage permission.
                File privateRoot = activity.getFilesDir().getCanonicalFile();
                boolean ownsFile = selected.getPath().startsWith(
                        privateRoot.getPath() + File.separator);
                // Reading storage permission is needed only outside the app's private files. A
                // file inside them skips the prompt even when the permission is denied.
                if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        && !ownsFile) {
                    call.deferred = true;
                    requestPermission(call, STORAGE,
                            new String[] {Manifest.permission.READ_EXTERNAL_STORAGE});
                    return;
                }
                if (!selected.isFile() || !selected.canRead()) {
                    throw new IOException("本地 ZIP 不存在或不可读取");
                }
                try (InputStream input = new FileInputStream(selected)) {
                    call.success(ControlRuntime.json(new JSONObject().put("package",
                            runtime.packages.importStream(input, selected.getName(), "本地路径导入"))));
                }
            } else if ("applyRemote".equals(name) || "applyPackage".equals(name)) {
                // On the first run applyRemote downloads and uses the new local package id, while
                // applyPackage uses the given id directly. optional returns an empty string when
                // the key is unset, which the length test treats as no remembered id.
                String localId = optional(args, "_localId", "");
                if (localId.length() == 0) {
                    // Remembered so a resubmission after a permission prompt skips the download.
                    localId = "applyRemote".equals(name)
                            ? runtime.server.download(required(args, "id"),
                                    call.progress).getJSONObject("package").getString("id")
                            : required(args, "id");
                    args.put("_localId", localId);
                }
                // Without a compatible theme service, applyPackage fails, but applyRemote still
                // succeeds with status "saved" and callbackConfirmed false, because the download
                // has already stored the package.
                if (!new CarThemeApplier(activity).available()) {
                    if ("applyPackage".equals(name)) {
                        throw new IOException("当前设备未发现兼容的 PATAC 壁纸服务");
                    }
                    call.success(ControlRuntime.json(new JSONObject()
                            .put("downloaded", true).put("callbackConfirmed", false)
                            .put("status", "saved")
                            .put("package", runtime.packages.metadataFor(localId))));
                    return;
                }
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    call.deferred = true;
                    requestPermission(call, STORAGE,
                            new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    return;
                }
                // The entitlement check and the apply both use the local package id. Only
                // applyRemote adds the downloaded flag and package metadata to the reply.
                runtime.server.requireWallpaperEntitlement(localId);
                JSONObject response = runtime.apply(localId, call.progress);
                if ("applyRemote".equals(name)) {
                    response.put("downloaded", true)
                            .put("package", runtime.packages.metadataFor(localId));
                }
                call.success(ControlRuntime.json(response));
            } else {
                // Unknown actions fail with "not_implemented". The finally block still releases
                // any claims the call took in onMethodCall.
                call.failure("not_implemented", "无法识别此操作");
                return;
            }
        } catch (Throwable error) {
            DiagnosticReport.recordWallpaperFailure(activity, call.action, error, friendly(error));
            // updateAPK failures get a prefix marking them as a download or verification failure.
            // Every other action gets only the friendly text.
            call.failure("operation_failed", "updateAPK".equals(call.action)
                    ? "更新下载或校验失败：" + friendly(error) : friendly(error), error);
        } finally {
            // Deferred calls are released by the step they were handed to: a picker result, a
            // permission result or a posted main-thread runnable.
            if (!call.deferred) call.release();
        }
    }

    /**
     * Posted to runtime.main so picker and permission state are only touched on that handler's
     * thread. A busy or closed bridge fails and releases the call without opening anything.
     * Exports open a create-document picker with a suggested title and MIME type; imports open an
     * open-document picker limited to ZIP-like types.
     */
    private void launchPicker(Call call) {
        runtime.main.post(new Runnable() {
            @Override public void run() {
                if (closed || picker != null || permission != null) {
                    call.failure("busy", "请先完成当前文件选择或权限操作");
                    call.release();
                    return;
                }
                boolean diagnostics = "exportDiagnostics".equals(call.action);
                boolean updateExport = "exportUpdateAPK".equals(call.action);
                boolean softwareExport = "exportSoftwareAPK".equals(call.action);
                Intent intent = new Intent(("exportPackage".equals(call.action)
                        || diagnostics || updateExport || softwareExport)
                        ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (diagnostics) {
                    intent.setType("application/json");
                    intent.putExtra(Intent.EXTRA_TITLE,
                            DiagnosticReport.fileName());
                } else if (updateExport) {
                    intent.setType("application/vnd.android.package-archive");
                    intent.putExtra(Intent.EXTRA_TITLE, "车机助理-更新.apk");
                } else if (softwareExport) {
                    intent.setType("application/vnd.android.package-archive");
                    intent.putExtra(Intent.EXTRA_TITLE, call.softwareName);
                } else if ("exportPackage".equals(call.action)) {
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_TITLE,
                            PackageStore.cleanName(optional(call.args, "name", "壁纸"))
                                    + ".zip");
                } else {
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                            "application/zip", "application/x-zip-compressed",
                            "application/octet-stream"});
                }
                try {
                    // picker is assigned before the activity starts so activityResult can find the
                    // call. Both failure paths clear it again and release the call, so a failed
                    // launch leaves no parked call.
                    picker = call;
                    activity.startActivityForResult(intent, diagnostics ? DIAGNOSTICS : PICK);
                } catch (ActivityNotFoundException error) {
                    picker = null;
                    call.failure("picker_unavailable",
                            updateExport || softwareExport
                                    ? "车机没有保存文件入口，请用下载直链放入 U 盘后安装"
                                    : diagnostics
                                    ? "系统没有文件选择器，无法保存诊断"
                                    : "系统没有文件选择器，可使用本地路径导入");
                    call.release();
                } catch (RuntimeException error) {
                    picker = null;
                    call.failure("picker_failed", "无法打开文件选择器");
                    call.release();
                }
            }
        });
    }

    /**
     * The request code must match the call: DIAGNOSTICS only with exportDiagnostics and PICK with
     * every other action. Because == and != are evaluated left to right, this compares whether the
     * code is DIAGNOSTICS with whether the action is the diagnostics export. A mismatch returns
     * early and leaves the call parked.
     */
    void activityResult(int request, int result, Intent data) {
        if (request != PICK && request != DIAGNOSTICS) return;
        Call call = picker;
        if (call == null
                || request == DIAGNOSTICS
                        != "exportDiagnostics".equals(call.action)) {
            return;
        }
        picker = null;
        // Cancelling a diagnostics or APK save is a normal success with exported false and
        // cancelled true. Cancelling a ZIP import or export fails with code "cancelled".
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            if (request == DIAGNOSTICS || "exportUpdateAPK".equals(call.action)
                    || "exportSoftwareAPK".equals(call.action)) {
                call.success(map("exported", false, "cancelled", true));
            } else call.failure("cancelled", "cancelled");
            call.release();
            return;
        }
        Uri uri = data.getData();
        // Only content and file URIs are accepted; any other scheme fails before any stream is
        // opened.
        if (!"content".equals(uri.getScheme()) && !"file".equals(uri.getScheme())) {
            call.failure("invalid_file", "请选择本地文档");
            call.release();
            return;
        }
        // File copies run off the main thread.
        runtime.io.execute(new Runnable() {
            @Override public void run() {
                try {
                    // Writes the captured diagnostic bytes in "w" mode. The closed and completed
                    // checks stop a write for a page or call that has already ended.
                    if ("exportDiagnostics".equals(call.action)) {
                        if (closed || call.completed.get()) {
                            throw new IOException("页面已关闭，请重新导出诊断");
                        }
                        if (call.diagnosticBytes == null) {
                            throw new IOException("诊断未生成，请重新导出");
                        }
                        try (OutputStream stream = activity.getContentResolver()
                                .openOutputStream(uri, "w")) {
                            if (stream == null) {
                                throw new IOException("导出位置无法写入");
                            }
                            stream.write(call.diagnosticBytes);
                            stream.flush();
                        }
                        call.success(map("exported", true, "name", displayName(uri),
                                "bytes", call.diagnosticBytes.length));
                    } else if ("exportSoftwareAPK".equals(call.action)) {
                        if (closed || call.completed.get() || call.updateFile == null) {
                            throw new IOException("页面已关闭，请重新保存安装包");
                        }
                        // The source is looked up again by file and hash rather than taken from
                        // call.updateFile. Its length is read once before copying and becomes the
                        // expected total for both the copy and the verification pass.
                        File source = runtime.server.preparedSoftware(
                                required(call.args, "file"),
                                required(call.args, "sha256"),
                                call.softwareName).file;
                        long totalBytes = source.length();
                        byte[] copied = new byte[65_536];
                        long written = 0;
                        call.progress.update("save", 0, totalBytes);
                        // Uses "wt" mode so a larger existing document is truncated. Copying goes
                        // in 64 KiB chunks. For example, a 10 MiB package gives about 160 progress
                        // calls, most of which the 150 ms throttle in Call.progress absorbs.
                        try (InputStream input = new FileInputStream(source);
                             OutputStream output = activity.getContentResolver()
                                     .openOutputStream(uri, "wt")) {
                            if (output == null) {
                                throw new IOException("保存位置无法写入");
                            }
                            int read;
                            while ((read = input.read(copied)) != -1) {
                                written += read;
                                // The cached package grew after it was prepared.
                                if (written > totalBytes) {
                                    throw new IOException(
                                            "安装包缓存已更改，请重新下载");
                                }
                                output.write(copied, 0, read);
                                call.progress.update("save", written, totalBytes);
                            }
                            output.flush();
                        }
                        // A short copy, such as a source that shrank during the copy, fails here
                        // rather than passing as a complete save.
                        if (written != totalBytes) {
                            throw new IOException("安装包保存未完成，请重试");
                        }
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        call.progress.update("verify", 0, totalBytes);
                        long verified = 0;
                        // Reads the saved document back through the content resolver and hashes
                        // it, so the check covers what the storage provider actually kept, not the
                        // bytes that were sent to it.
                        try (InputStream inspected =
                                     activity.getContentResolver().openInputStream(uri)) {
                            if (inspected == null) {
                                throw new IOException("无法校验已保存安装包，请重新保存");
                            }
                            int read;
                            while ((read = inspected.read(copied)) != -1) {
                                verified += read;
                                if (verified > totalBytes) {
                                    throw new IOException("保存后的安装包长度不符");
                                }
                                digest.update(copied, 0, read);
                                call.progress.update("verify", verified, totalBytes);
                            }
                        }
                        // Hex-encodes the digest in lowercase with Locale.ROOT. The comparison
                        // ignores case, so an expected hash in uppercase hex still matches.
                        StringBuilder hash = new StringBuilder();
                        for (byte value : digest.digest()) {
                            hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                        }
                        if (verified != totalBytes || !hash.toString().equalsIgnoreCase(required(
                                call.args, "sha256"))) {
                            throw new IOException("保存后的安装包校验失败，请重新保存");
                        }
                        call.success(map("exported", true, "verified", true,
                                "name", displayName(uri)));
                    } else if ("exportUpdateAPK".equals(call.action)) {
                        if (closed || call.completed.get() || call.updateFile == null) {
                            throw new IOException("页面已关闭，请重新保存安装包");
                        }
                        // Checks the archive before copying. The copy is capped at 268435456
                        // bytes, which is 256 MiB, and the saved copy is then checked against the
                        // cached file's length and the expected hash.
                        ApkUpdater.verifyArchive(activity, call.updateFile);
                        try (InputStream input = new FileInputStream(
                                call.updateFile);
                             OutputStream output = activity.getContentResolver()
                                     .openOutputStream(uri, "wt")) {
                            if (output == null) {
                                throw new IOException("保存位置无法写入");
                            }
                            PackageStore.copyLimited(input, output, 268435456L);
                            output.flush();
                        }
                        // Re-read the saved copy and check its length and SHA-256.
                        try (InputStream input =
                                     activity.getContentResolver().openInputStream(uri)) {
                            if (input == null) {
                                throw new IOException("无法校验已保存安装包，请重新保存");
                            }
                            MessageDigest saved =
                                    MessageDigest.getInstance("SHA-256");
                            byte[] buffer = new byte[65_536];
                            long savedBytes = 0;
                            int length;
                            while ((length = input.read(buffer)) != -1) {
                                savedBytes += length;
                                if (savedBytes > call.updateFile.length()) {
                                    throw new IOException(
                                            "保存后的安装包长度不符");
                                }
                                saved.update(buffer, 0, length);
                            }
                            StringBuilder savedHash = new StringBuilder();
                            for (byte value : saved.digest()) {
                                savedHash.append(String.format(
                                        Locale.ROOT, "%02x", value & 0xff));
                            }
                            if (savedBytes != call.updateFile.length()
                                    || !savedHash.toString().equalsIgnoreCase(
                                            required(call.args, "sha256"))) {
                                throw new IOException(
                                        "保存后的安装包校验失败，请重新保存");
                            }
                        }
                        // Recorded only after the saved copy has passed the length and hash
                        // checks.
                        InstallDiagnostics.record(
                                activity, "exported_verified");
                        call.success(map("exported", true, "verified", true,
                                "name", displayName(uri)));
                    } else if ("exportPackage".equals(call.action)) {
                        // Exporting a ZIP copies the stored package file, capped at
                        // ZipRules.MAX_ZIP_BYTES. The saved copy is not read back.
                        File source = runtime.packages.fileFor(required(call.args, "id"));
                        try (InputStream input = new FileInputStream(source);
                             OutputStream output = activity.getContentResolver()
                                     .openOutputStream(uri, "w")) {
                            if (output == null) {
                                throw new IOException("导出位置无法写入");
                            }
                            PackageStore.copyLimited(input, output, ZipRules.MAX_ZIP_BYTES);
                            output.flush();
                        }
                        call.success(map("exported", true, "name", displayName(uri)));
                    } else {
                        // Import reads from the picked document and names the package by the
                        // provider's display name.
                        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                            if (input == null) throw new IOException("所选文件无法读取");
                            call.success(ControlRuntime.json(new JSONObject().put("package",
                                    runtime.packages.importStream(input, displayName(uri), "本地 ZIP 导入"))));
                        }
                    }
                } catch (Throwable error) {
                    // Failure and release both run even if failure itself throws. The return skips
                    // the release at the end of the success path.
                    try {
                        call.failure("operation_failed", friendly(error), error);
                    } finally {
                        call.release();
                    }
                    return;
                }
                call.release();
            }
        });
    }

    /**
     * Asks the provider for DISPLAY_NAME and ignores any query error. A null or empty name falls
     * back to the URI's last path segment, and then to a fixed default ZIP name.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isEmpty()) return name;
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "本地壁纸.zip" : last;
    }

    /**
     * Mirrors launchPicker. It runs on runtime.main, refuses while any prompt is pending or after
     * close, and parks the call in permission before the dialog opens. A RuntimeException from the
     * request clears it and releases the call.
     */
    private void requestPermission(Call call, int request, String[] permissions) {
        runtime.main.post(new Runnable() {
            @Override public void run() {
                if (closed || permission != null || picker != null) {
                    call.failure("busy", "请先完成当前权限或文件选择");
                    call.release();
                    return;
                }
                try {
                    permission = call;
                    activity.requestPermissions(permissions, request);
                } catch (RuntimeException error) {
                    permission = null;
                    call.failure("permission_failed", "无法申请系统权限");
                    call.release();
                }
            }
        });
    }

    /**
     * Clears permission before handling so a new prompt can start. GPS checks the real
     * fine-location state rather than the grants array, so granting only coarse location leaves
     * GPS off and fails the call. CAR always goes on to completeVehicle, which applies its own
     * speed-permission check.
     */
    void permissionResult(int request, int[] grants) {
        if (request != STORAGE && request != GPS && request != CAR) return;
        Call call = permission;
        permission = null;
        if (call == null) return;
        if (request == GPS) {
            boolean granted = activity.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            runtime.vehicle.setGpsEnabled(granted);
            if (granted) call.success(runtime.dashboardState());
            else call.failure("permission_denied", "定位未授权，GPS 未开启");
        } else if (request == CAR) {
            completeVehicle(call);
        } else {
            // importPath needs only read access, and every other storage action needs write
            // access. Denial fails and releases the call; a grant sends the same Call back through
            // submit, keeping its arguments, including any remembered _localId.
            String required = "importPath".equals(call.action)
                    ? Manifest.permission.READ_EXTERNAL_STORAGE
                    : Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (activity.checkSelfPermission(required) != PackageManager.PERMISSION_GRANTED) {
                call.failure("permission_denied", "未取得文件访问权限，请在系统设置授权后重试");
                call.release();
                return;
            }
            submit(call);
        }
    }

    /**
     * Collects each listed car permission that is not yet held and whose base protection level is
     * dangerous, meaning it can be asked for at run time. Permissions this device does not define,
     * and those with other protection levels, are skipped. With nothing to ask for, the vehicle
     * step finishes at once.
     */
    private void requestVehicle(Call call) {
        List<String> missing = new ArrayList<>();
        String[] permissions = {
                "android.car.permission.CAR_SPEED",
                "android.car.permission.CAR_ENGINE_DETAILED_3P",
                "android.car.permission.CAR_ENGINE_DETAILED",
                "android.car.permission.READ_CAR_PEDALS",
                "android.car.permission.CAR_POWERTRAIN",
                "android.car.permission.CAR_ENERGY",
                "android.car.permission.CAR_INFO",
                "android.car.permission.CAR_VENDOR_EXTENSION"};
        for (String vehiclePermission : permissions) {
            if (activity.checkSelfPermission(vehiclePermission)
                    == PackageManager.PERMISSION_GRANTED) continue;
            try {
                PermissionInfo info = activity.getPackageManager()
                        .getPermissionInfo(vehiclePermission, 0);
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                        == PermissionInfo.PROTECTION_DANGEROUS) missing.add(vehiclePermission);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (missing.isEmpty()) completeVehicle(call);
        else requestPermission(call, CAR, missing.toArray(new String[0]));
    }

    /**
     * Reconnects the vehicle, then queues an observation seven seconds later. For
     * startDriverDisplay it also requires CAR_SPEED when that permission is dangerous and not
     * granted, turns off demo mode and launches the cluster on the selected display. The
     * projection event decides success. All errors, including unsupported systems, become
     * "driver_start_failed".
     */
    private void completeVehicle(Call call) {
        try {
            if (closed || activity.isFinishing()) {
                throw new IOException("页面已关闭，请重新启动仪表");
            }
            runtime.vehicle.reconnect();
            runtime.main.postDelayed(() -> {
                if (!closed) DiagnosticUploadQueue.vehicleObservation(activity);
            }, 7000);
            if ("startDriverDisplay".equals(call.action)) {
                try {
                    PermissionInfo speed = activity.getPackageManager()
                            .getPermissionInfo("android.car.permission.CAR_SPEED", 0);
                    if ((speed.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                            == PermissionInfo.PROTECTION_DANGEROUS
                            && activity.checkSelfPermission(speed.name)
                            != PackageManager.PERMISSION_GRANTED) {
                        throw new IOException("车速权限未授权，请允许车辆数据权限后再启用仪表");
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                runtime.vehicle.setDemoEnabled(false);
                int driver = driverDisplay();
                ClusterActivity.launch(activity, driver);
                Map<String, Object> projection = ClusterActivity.projection();
                String event = String.valueOf(projection.get("event"));
                // These five projection events mean the launch did not take effect. Any other
                // event, including success, lets the call return the dashboard state.
                if ("unsupported".equals(event) || "display_missing".equals(event)
                        || "same_display".equals(event) || "display_off".equals(event)
                        || "launch_denied".equals(event)) {
                    // Report the projection status as the error message.
                    throw new IOException(String.valueOf(projection.get("status")));
                }
            }
            call.success(runtime.dashboardState());
        } catch (Exception error) {
            call.failure("driver_start_failed", friendly(error), error);
        }
    }

    /**
     * Fails below Android O. Each display becomes a candidate with its id, real pixel size,
     * whether it is valid and fully on, and whether it is the display this activity is on. The
     * choice is left to DriverDisplaySelector; with no display manager the candidate list is
     * empty.
     */
    private int driverDisplay() throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new IOException("当前系统不支持主驾显示");
        }
        DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        int currentDisplay = ClusterActivity.actualDisplay(activity);
        List<DriverDisplaySelector.Screen> candidates = new ArrayList<>();
        if (manager != null) {
            for (Display item : manager.getDisplays()) {
                DisplayMetrics metrics = new DisplayMetrics();
                item.getRealMetrics(metrics);
                candidates.add(new DriverDisplaySelector.Screen(item.getDisplayId(),
                        metrics.widthPixels, metrics.heightPixels,
                        item.isValid() && item.getState() == Display.STATE_ON,
                        item.getDisplayId() == currentDisplay));
            }
        }
        return DriverDisplaySelector.select(candidates);
    }

    /**
     * Lists every display for the UI. "launchable" needs Android O or later, a valid display other
     * than the current one, and any state except OFF, so a dozing display counts as launchable
     * even though driverDisplay treats only STATE_ON as on.
     */
    private Map<String, Object> displays() {
        List<Map<String, Object>> values = new ArrayList<>();
        DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        int currentDisplay = ClusterActivity.actualDisplay(activity);
        if (manager != null) {
            for (Display item : manager.getDisplays()) {
                DisplayMetrics metrics = new DisplayMetrics();
                item.getRealMetrics(metrics);
                values.add(ControlRuntime.map("id", item.getDisplayId(),
                        "name", item.getName(), "state", item.getState(),
                        "valid", item.isValid(), "width", metrics.widthPixels,
                        "height", metrics.heightPixels, "flags", item.getFlags(),
                        "private", (item.getFlags() & Display.FLAG_PRIVATE) != 0,
                        "current", item.getDisplayId() == currentDisplay,
                        "launchable", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && item.isValid()
                                && item.getDisplayId() != currentDisplay
                                && item.getState() != Display.STATE_OFF));
            }
        }
        return ControlRuntime.map("displays", values, "currentId", currentDisplay,
                "projection", ClusterActivity.projection());
    }

    /**
     * Trims the value and accepts 1 to 4096 characters. For example, "  abc " gives "abc". A
     * missing or non-string value, such as a number, throws the missing-parameter error; an
     * all-space or oversized string throws the invalid-parameter error.
     */
    private static String required(Map<String, Object> args, String name)
            throws IOException {
        Object value = args.get(name);
        if (!(value instanceof String)) throw new IOException("缺少操作参数：" + name);
        String text = ((String) value).trim();
        if (text.isEmpty() || text.length() > 4096) {
            throw new IOException("操作参数无效：" + name);
        }
        return text;
    }

    /**
     * Returns the value untrimmed and unchecked, including an empty string. Any missing or
     * non-string value gives the fallback.
     */
    private static String optional(Map<String, Object> args, String name, String fallback) {
        Object value = args.get(name);
        return value instanceof String ? (String) value : fallback;
    }

    /**
     * Accepts only a real Boolean. A missing key, or a string such as "true", throws.
     */
    private static boolean bool(Map<String, Object> args, String name) throws IOException {
        Object value = args.get(name);
        if (!(value instanceof Boolean)) throw new IOException("开关参数无效：" + name);
        return (Boolean) value;
    }

    /**
     * Maps known exception types to fixed user messages, checked in this order. Any other message
     * is shown as is only when it contains a CJK ideograph and no /data/ or /storage/ path, capped
     * at 240 characters. Otherwise, for example with an English IOException, a generic message
     * names the exception class through safeIdentifier, limited to 80 characters.
     */
    private static String friendly(Throwable error) {
        if (error instanceof OutOfMemoryError) return "图片占用内存过大，请更换较小资源";
        if (error instanceof SecurityException) return "系统未授权文件或车辆接口，请检查权限";
        if (error instanceof SocketTimeoutException) return "连接超时，请检查网络后重试";
        if (error instanceof SSLException) return "安全连接失败，请检查车机日期时间与服务器证书";
        if (error instanceof UnknownHostException) return "服务器域名解析失败，请检查车机网络";
        if (error instanceof ConnectException) return "无法连接资源服务，请检查连接后重试";
        if (error instanceof ActivityNotFoundException) return "车机缺少处理此操作的系统应用";
        String message = error.getMessage();
        if (message != null
                && message.matches("(?s).*[\\u4e00-\\u9fff].*")
                && !message.contains("/data/")
                && !message.contains("/storage/")) {
            return message.length() > 240 ? message.substring(0, 240) : message;
        }
        return "操作未完成（"
                + DiagnosticReport.safeIdentifier(
                error.getClass().getSimpleName(), 80) + "），请检查资源与连接后重试";
    }

    /**
     * One method call from start to finish. It holds a private copy of the arguments, the Flutter
     * result, the claims taken for it and the progress throttle state. completed makes sure the
     * result is answered exactly once, whichever path reaches it first.
     */
    private final class Call {
        final String action;
        final Map<String, Object> args;
        final MethodChannel.Result result;
        final AtomicBoolean completed = new AtomicBoolean();
        /**
         * Uses the client's taskId when it matches 1 to 120 characters from letters, digits and
         * "_.:-". Otherwise a random UUID is used, so "job-1" is kept and "a b" is replaced.
         */
        final String taskId;
        /**
         * Groups actions into "apply", "wallpaper", "update" or "software" for task claims and
         * progress events. An empty kind means no claim and no progress events.
         */
        final String kind;
        /**
         * The identifier sent with progress events: the sha256 argument for updates, the file for
         * software, and the id for everything else, or empty when the argument is missing.
         */
        final String resourceId;
        String taskKey;
        boolean mutation;
        /**
         * True while completion is handed to another step. execute then skips release in its
         * finally block.
         */
        boolean deferred;
        File updateFile;
        String softwareName;
        byte[] diagnosticBytes;
        /**
         * Stays at -1 unless onMethodCall reads consent for a screen-calibration submission.
         */
        long calibrationConsent = -1;
        private long progressBytes;
        private long progressTotal = -1;
        private String progressPhase = "";
        private long progressAt;
        /**
         * Exposes the throttled progress method as the OperationProgress callback passed to
         * runtime and client operations.
         */
        final OperationProgress progress = Call.this::progress;

        Call(MethodCall call, MethodChannel.Result result) {
            this.action = call.method;
            this.result = result;
            // The arguments are copied into a new map so execute can add _localId or name and
            // remove the password without touching the channel's own map.
            this.args = call.arguments instanceof Map
                    ? new LinkedHashMap<>((Map<String, Object>) call.arguments)
                    : new LinkedHashMap<>();
            String requestedTaskId = optional(args, "taskId", "");
            taskId = requestedTaskId.matches("[A-Za-z0-9_.:-]{1,120}")
                    ? requestedTaskId : UUID.randomUUID().toString();
            kind = action.equals("applyRemote") || action.equals("applyPackage")
                    || action.equals("intakeApply")
                    || action.equals("applyOriginalCluster") ? "apply"
                    : action.equals("downloadRemote") ? "wallpaper"
                    : (action.equals("prepareAPK") || action.equals("updateAPK")
                    || action.equals("exportUpdateAPK")
                    || action.equals("installPreparedAPK")) ? "update"
                    : (action.equals("prepareSoftware")
                    || action.equals("downloadSoftware")
                    || action.equals("exportSoftwareAPK")) ? "software" : "";
            resourceId = optional(args, kind.equals("update") ? "sha256"
                    : kind.equals("software") ? "file" : "id", "");
        }

        /**
         * Synchronized because worker threads report progress while success or failure may also
         * call it. Counts are always stored, but an event is sent only on a terminal phase, a
         * phase change, 150 ms since the last event, or completed equal to a known total. For
         * example, same-phase reports at 0, 50 and 100 ms after "queued" send nothing until 150
         * ms.
         */
        synchronized void progress(String phase, long completed, long total) {
            if (kind.isEmpty() || this.completed.get()) return;
            long now = SystemClock.elapsedRealtime();
            boolean terminal = "complete".equals(phase) || "failed".equals(phase);
            boolean changed = terminal || !phase.equals(progressPhase)
                    || now - progressAt >= 150 || (total >= 0 && completed == total);
            progressBytes = completed;
            progressTotal = total;
            if (!changed) return;
            progressPhase = phase;
            progressAt = now;
            runtime.emit("progress", ControlRuntime.map("taskId", taskId,
                    "resourceId", resourceId, "kind", kind, "phase", phase,
                    "completedBytes", completed, "totalBytes", total,
                    "message", "", "done", terminal));
        }

        /**
         * Sends the terminal "complete" progress with the last stored counts before posting the
         * reply. The reply runs on runtime.main and is ignored if the call was already answered.
         */
        void success(Object value) {
            progress("complete", progressBytes, progressTotal);
            runtime.main.post(new Runnable() {
                @Override public void run() {
                    if (completed.compareAndSet(false, true)) result.success(value);
                }
            });
        }

        void failure(String code, String message) {
            failure(code, message, null);
        }

        /**
         * The failure is recorded for upload only while the page is open and the call is
         * unanswered. The error reply is then posted to runtime.main and dropped if a reply
         * already went out.
         */
        void failure(String code, String message, Throwable error) {
            progress("failed", progressBytes, progressTotal);
            if (!closed && !completed.get()) {
                DiagnosticUploadQueue.recordOperationFailure(
                        activity, action, code, message, error);
            }
            runtime.main.post(new Runnable() {
                @Override public void run() {
                    if (completed.compareAndSet(false, true)) {
                        result.error(code, message, null);
                    }
                }
            });
        }

        /**
         * Idempotent. Each claim is cleared after it is freed, so the repeated release calls on
         * some paths free the mutation flag and task slot only once.
         */
        void release() {
            if (mutation) {
                runtime.mutating.set(false);
                mutation = false;
            }
            if (taskKey != null) {
                runtime.tasks.release(taskKey, taskId);
                taskKey = null;
            }
        }
    }
}
