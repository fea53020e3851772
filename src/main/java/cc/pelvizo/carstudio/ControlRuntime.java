/*
 * Process-wide hub that joins the package store, server client, vehicle telemetry, three
 * preference files and the sound engine, and exposes map-based operations to ControlBridge
 * instances. Vehicle updates and preference changes become "telemetry" and "appearance" events,
 * and sound engine state changes become "sound" events; each is posted to the main thread and sent
 * to every registered bridge. Dashboard settings are checked against fixed ranges on write and
 * clamped on read. Sound presets and tuning values are stored per preset slot and pushed to the
 * engine. Theme application verifies the package before handing it to the applier, and static
 * helpers turn org.json values and loose arguments into plain, checked Java values.
 */
package cc.pelvizo.carstudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cc.pelvizo.carstudio.dashboard.VehicleData;
import cc.pelvizo.carstudio.sound.SoundEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class ControlRuntime implements VehicleData.Listener, SharedPreferences.OnSharedPreferenceChangeListener {
    static final String DASHBOARD_PREFS = "carstudio.dashboard.presentation";
    /**
     * Created lazily by get and then reused, so every caller shares one set of listeners,
     * executors and bridges.
     */
    private static ControlRuntime instance;

    final Context context;
    final PackageStore packages;
    final ServerClient server;
    final VehicleData vehicle;
    final SharedPreferences dashboard;
    final SharedPreferences appearance;
    final SharedPreferences soundPrefs;
    final SoundEngine sound;
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final ExecutorService previews = Executors.newFixedThreadPool(2);
    final ExecutorService downloads = Executors.newFixedThreadPool(2);
    final TaskRegistry tasks = new TaskRegistry();
    final AtomicBoolean mutating = new AtomicBoolean();
    /**
     * Copy-on-write so emit can iterate on the main thread while bridges are added or removed
     * elsewhere without a ConcurrentModificationException.
     */
    final CopyOnWriteArrayList<ControlBridge> bridges = new CopyOnWriteArrayList<>();

    private SoundEngine.Parameters parameters;
    private int preset;
    /**
     * Volatile because soundInput reads these from whatever thread the engine's input provider
     * runs on. The defaults of 1200 rpm and 0.25 load lie inside the ranges setSoundInput
     * enforces.
     */
    private volatile boolean realtime;
    private volatile double inputRpm = 1200;
    private volatile double inputLoad = 0.25;
    /**
     * Bridge that started playback; stopSound without force stops only when the caller is this
     * bridge.
     */
    private ControlBridge soundOwner;
    private String soundState = "stopped";
    private String soundDetail = "已停止";

    /**
     * Keeps the application context, so the singleton never holds on to an activity.
     */
    static synchronized ControlRuntime get(Context context) {
        if (instance == null) instance = new ControlRuntime(context.getApplicationContext());
        return instance;
    }

    private ControlRuntime(Context context) {
        this.context = context;
        packages = new PackageStore(context);
        server = new ServerClient(context, packages);
        vehicle = VehicleData.get(context);
        dashboard = context.getSharedPreferences(DASHBOARD_PREFS, Context.MODE_PRIVATE);
        appearance = context.getSharedPreferences("car-studio-ui", Context.MODE_PRIVATE);
        soundPrefs = context.getSharedPreferences("pelvizo_sound_v1", Context.MODE_PRIVATE);
        // The stored slot is clamped to 0..3, so a corrupt value still selects a valid preset;
        // legacy migration is allowed only here at startup.
        preset = clamp(soundPrefs.getInt("preset", 0), 0, 3);
        parameters = loadPreset(preset, true);
        sound = new SoundEngine(context, new SoundEngine.Listener() {
            @Override public void onState(String state, String detail) {
                soundState = state;
                soundDetail = detail == null ? "" : detail;
                // The owner is cleared only when the engine reports stopped and is not busy, so a
                // stop report in the middle of a transition keeps the current owner.
                if ("stopped".equals(state) && !sound.isBusy()) soundOwner = null;
                emit("sound", soundState());
            }
        });
        // Initial preset and parameters reach the engine before any listener is registered.
        sound.setPreset(preset);
        sound.setParameters(parameters);
        vehicle.addListener(this);
        dashboard.registerOnSharedPreferenceChangeListener(this);
        appearance.registerOnSharedPreferenceChangeListener(this);
    }

    @Override public void onVehicleData(VehicleData.Snapshot snapshot) { emit("telemetry", telemetry(snapshot)); }
    /**
     * Any change in either watched file re-emits telemetry, because telemetry embeds the dashboard
     * settings and appearance; the appearance key also raises its own event.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (prefs == appearance && "appearance".equals(key)) emit("appearance", map("appearance", appearance.getString("appearance", "dark")));
        emit("telemetry", telemetry(VehicleData.snapshot()));
    }

    /**
     * The event map is built once on the calling thread, and delivery is posted to the main
     * looper, so bridges are always invoked on the main thread.
     */
    void emit(final String type, final Object data) {
        final Map<String, Object> event = map("type", type, "data", data);
        main.post(new Runnable() { @Override public void run() {
            for (ControlBridge bridge : bridges) bridge.emit(event);
        }});
    }

    // 仪表控制。
    Map<String, Object> dashboardSettings() {
        // Reads clamp rather than reject, so a stored scale of 40 is reported as 60 and a style of
        // 30 as 23.
        return map("style", clamp(dashboard.getInt("style", 0), 0, 23), "palette", clamp(dashboard.getInt("palette", 0), 0, 3),
                "scale", clamp(dashboard.getInt("scale", 100), 60, 100), "top", clamp(dashboard.getInt("top", 0), 0, 160),
                "bottom", clamp(dashboard.getInt("bottom", 0), 0, 160), "side", clamp(dashboard.getInt("side", 0), 0, 160),
                "dayMode", dashboard.getString("dayMode", "auto"), "themeId", dashboard.getString("themeId", ""));
    }
    Map<String, Object> saveDashboard(Map<String, Object> args) throws IOException {
        SharedPreferences.Editor editor = dashboard.edit();
        String[] keys = {"style", "palette", "scale", "top", "bottom", "side"};
        for (String key : keys) {
            if (!args.containsKey(key)) continue;
            // Ranges are style 0–23, palette 0–3, scale 60–100 and margins 0–160. Writes outside
            // them are rejected, not clamped, so a scale of 120 throws and no keys are saved,
            // because apply is never reached.
            int min = "scale".equals(key) ? 60 : 0, max = "style".equals(key) ? 23 : "palette".equals(key) ? 3 : "scale".equals(key) ? 100 : 160;
            // integer rejects non-numbers and fractions, so a style of 1.5 throws.
            int value = integer(args.get(key), key);
            if (value < min || value > max) throw new IOException("仪表设置超出范围：" + key);
            editor.putInt(key, value);
        }
        if (args.containsKey("dayMode")) {
            String mode = String.valueOf(args.get("dayMode"));
            if (!"day".equals(mode) && !"night".equals(mode) && !"auto".equals(mode)) throw new IOException("日夜设置无效");
            editor.putString("dayMode", mode);
        }
        if (args.containsKey("themeId")) {
            Object value = args.get("themeId");
            // Must be a String of at most 128 letters, digits, dots, underscores, colons or
            // hyphens; the empty string passes.
            if (!(value instanceof String) || !((String) value).matches("[A-Za-z0-9._:-]{0,128}")) {
                throw new IOException("仪表主题标识无效");
            }
            editor.putString("themeId", (String) value);
        }
        // apply updates the in-memory values at once, so dashboardState below already sees the new
        // settings.
        editor.apply();
        return dashboardState();
    }
    void resetDashboard() {
        SharedPreferences.Editor editor = dashboard.edit();
        // Also removes "night", a key this class never reads.
        for (String key : new String[] {"style", "palette", "scale", "top", "bottom", "side", "dayMode", "night", "themeId"}) editor.remove(key);
        editor.apply();
        vehicle.setDemoEnabled(false);
    }
    Map<String, Object> dashboardState() {
        Object cluster;
        // Any failure reading the native cluster yields a fallback with phase unknown and
        // needsRestore true instead of failing the whole state.
        try { cluster = json(new NativeClusterController(context).state()); }
        catch (Exception error) { cluster = map("phase", "unknown", "needsRestore", true, "status", "原车仪表状态未读取"); }
        return map("settings", dashboardSettings(), "telemetry", telemetry(VehicleData.snapshot()), "projection", ClusterActivity.projection(), "originalCluster", cluster);
    }
    Map<String, Object> telemetry(VehicleData.Snapshot snapshot) {
        Map<String, Object> map = map("speedKph", number(snapshot.speedKph), "rpm", number(snapshot.rpm), "throttle", number(snapshot.throttle),
                "gear", snapshot.gear, "source", snapshot.source, "status", snapshot.status, "timestamp", snapshot.timestamp,
                "speedTimestamp", snapshot.speedTimestamp, "rpmTimestamp", snapshot.rpmTimestamp,
                "throttleTimestamp", snapshot.throttleTimestamp, "gearTimestamp", snapshot.gearTimestamp,
                "demo", snapshot.demo, "reliable", snapshot.reliable,
                "speedReliable", snapshot.speedReliable, "rpmReliable", snapshot.rpmReliable,
                "rpmDerived", snapshot.rpmDerived, "rpmRealtimeReliable", snapshot.rpmRealtimeReliable,
                "rpmSource", snapshot.rpmDerived ? "oem_display" : "car",
                "throttleReliable", snapshot.throttleReliable, "gearReliable", snapshot.gearReliable,
                "gpsEnabled", vehicle.isGpsEnabled(), "settings", dashboardSettings(),
                "appearance", appearance.getString("appearance", "dark"));
        // Added last, so an extra reading that shares a name with a standard field replaces it.
        map.putAll(vehicle.extraReadings());
        return map;
    }

    // 声浪控制。
    private SoundEngine.Parameters loadPreset(int index, boolean migrateLegacy) {
        // Each slot has its own key prefix; preset 2 stores a key k as "preset_2_k", and values
        // are kept as strings.
        String namespace = "preset_" + index + "_";
        if (soundPrefs.contains(namespace + SoundEngine.KEYS[0])) {
            Map<String, Object> stored = new LinkedHashMap<>();
            for (String key : SoundEngine.KEYS) stored.put(key, soundPrefs.getString(namespace + key, ""));
            return SoundEngine.Parameters.fromMap(stored);
        }
        // With no slot data, unprefixed keys are parsed from the whole preference map; this
        // happens only when migrateLegacy is true.
        if (migrateLegacy && soundPrefs.contains(SoundEngine.KEYS[0])) {
            return SoundEngine.Parameters.fromMap(soundPrefs.getAll());
        }
        // With neither, the engine's built-in defaults for that index are used.
        return SoundEngine.Parameters.forPreset(index);
    }
    private void persistSound() {
        // Writes each value both unprefixed and under the current slot prefix, so the unprefixed
        // set always mirrors the active preset, then pushes both preset and parameters to the
        // engine.
        SharedPreferences.Editor editor = soundPrefs.edit().putInt("preset", preset);
        Map<String, String> values = parameters.toMap();
        for (String key : SoundEngine.KEYS) {
            editor.putString(key, values.get(key));
            editor.putString("preset_" + preset + "_" + key, values.get(key));
        }
        editor.apply();
        sound.setPreset(preset); sound.setParameters(parameters);
    }
    Map<String, Object> setSoundPreset(Map<String, Object> args) throws IOException {
        int value = integer(args.get("preset"), "preset");
        if (value < 0 || value > 3) throw new IOException("声浪预设无效");
        preset = value;
        // With reset true, the slot's stored values are discarded for built-in defaults, and
        // persistSound then overwrites the slot with them.
        parameters = Boolean.TRUE.equals(args.get("reset")) ? SoundEngine.Parameters.forPreset(value) : loadPreset(value, false);
        persistSound(); emit("sound", soundState()); return soundState();
    }
    Map<String, Object> setSoundParameters(Map<String, Object> args) throws IOException {
        SoundEngine.Parameters updated = parameters;
        // Only keys present in args change. Updates go into a local copy, so one out-of-range
        // value throws before parameters is touched.
        for (int i = 0; i < SoundEngine.KEYS.length; i++) if (args.containsKey(SoundEngine.KEYS[i])) {
            double value = decimal(args.get(SoundEngine.KEYS[i]), SoundEngine.KEYS[i]);
            if (value < 0 || value > 1) throw new IOException("调音参数应在 0 到 1 之间");
            updated = updated.with(i, value);
        }
        parameters = updated; persistSound(); emit("sound", soundState()); return soundState();
    }
    Map<String, Object> setSoundMode(boolean value) {
        // Playback stops only on an actual mode change, so repeating the current mode leaves sound
        // running.
        if (realtime != value) { sound.stop(); realtime = value; }
        emit("sound", soundState()); return soundState();
    }
    Map<String, Object> setSoundInput(Map<String, Object> args) throws IOException {
        double nextRpm = args.containsKey("rpm") ? decimal(args.get("rpm"), "rpm") : inputRpm;
        double nextLoad = args.containsKey("load") ? decimal(args.get("load"), "load") : inputLoad;
        // Both values are checked before either is assigned, so a bad load leaves rpm unchanged
        // too.
        if (nextRpm < 650 || nextRpm > 10000 || nextLoad < 0 || nextLoad > 1)
            throw new IOException("手动转速或负荷超出范围");
        inputRpm = nextRpm; inputLoad = nextLoad; return soundState();
    }
    private SoundEngine.Input soundInput() {
        // Manual mode always reports ready, stamped with the current time.
        if (!realtime) return new SoundEngine.Input(inputRpm, inputLoad, false, true, SystemClock.elapsedRealtime());
        VehicleData.Snapshot snapshot = VehicleData.snapshot();
        // Realtime input is ready only for non-demo, realtime-reliable rpm at most 1000 ms old; an
        // rpm stamped 5000 read at 6200 is 1200 ms old and not ready.
        boolean ready = !snapshot.demo && snapshot.rpmRealtimeReliable && snapshot.rpmTimestamp > 0
                && SystemClock.elapsedRealtime() - snapshot.rpmTimestamp <= 1000;
        // Load is converted from throttle percent when throttle is reliable; otherwise a fixed
        // 0.18 is used.
        return new SoundEngine.Input(snapshot.rpm, snapshot.throttleReliable
                ? SoundEngine.Input.throttleFromPercent(snapshot.throttle) : 0.18,
                true, ready, snapshot.rpmTimestamp);
    }
    /**
     * Checks run in order: the bridge must be allowed to play, a busy engine returns its state
     * without restarting, and the input must be valid now. The owner is set before start and
     * cleared again if start fails.
     */
    Map<String, Object> playSound(ControlBridge bridge) throws IOException {
        if (!bridge.canPlaySound()) throw new IOException("请在前台声浪页面手动开始试听");
        if (sound.isBusy()) return soundState();
        if (!soundInput().valid(SystemClock.elapsedRealtime())) {
            throw new IOException("尚无新鲜真实转速，可切换手动试听");
        }
        soundOwner = bridge;
        // The provider calls soundInput on every read, so mode switches and fresh telemetry apply
        // while sound plays.
        if (!sound.start(new SoundEngine.InputProvider() { @Override public SoundEngine.Input read() { return soundInput(); } })) {
            soundOwner = null;
            throw new IOException("音频未启动，请稍后重试");
        }
        return soundState();
    }
    void stopSound(ControlBridge bridge, boolean force) {
        // force stops regardless of which bridge started playback.
        if (force || soundOwner == bridge) { sound.stop(); soundOwner = null; }
    }
    Map<String, Object> soundState() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < SoundEngine.KEYS.length; i++) values.put(SoundEngine.KEYS[i], parameters.get(i));
        List<Map<String, Object>> presets = new ArrayList<>();
        // Each preset's id is its index in SoundEngine.PRESETS.
        for (int i = 0; i < SoundEngine.PRESETS.length; i++) presets.add(map("id", i, "name", SoundEngine.PRESETS[i].name, "cylinders", SoundEngine.PRESETS[i].cylinders));
        SoundEngine.Input input = soundInput();
        // "rpm" and "load" are the manual values; "inputRpm" and "inputLoad" are what the engine
        // would read now, null when not finite.
        return map("state", soundState, "detail", soundDetail, "playing", sound.isRunning(), "busy", sound.isBusy(),
                "preset", preset, "presets", presets, "parameters", values, "realtime", realtime, "rpm", inputRpm,
                "load", inputLoad, "inputRpm", number(input.rpm), "inputLoad", number(input.throttle),
                "inputReliable", input.valid(SystemClock.elapsedRealtime()),
                "source", realtime ? "vehicle" : "manual");
    }

    // 皮肤操作。
    JSONObject apply(String id) throws Exception { return apply(id, OperationProgress.NONE); }
    /**
     * Steps run in order: the local zip's SHA-256 must match the metadata, the zip must pass
     * ZipRules, and the applier must be available. OEM reads are paused only around the apply call
     * and resumed in finally, even when it throws.
     */
    JSONObject apply(String id, OperationProgress progress) throws Exception {
        progress.update("verify", 0, -1);
        File zip = packages.fileFor(id); JSONObject meta = packages.metadataFor(id);
        if (!PackageStore.sha256(zip).equals(meta.getString("sha256"))) throw new IOException("本地资源包校验失败，请重新导入");
        ZipRules.inspect(zip);
        CarThemeApplier applier = new CarThemeApplier(context);
        if (!applier.available()) throw new IOException("当前设备未发现 CT6 壁纸服务");
        vehicle.pauseOemRead();
        JSONObject response;
        try { response = applier.apply(zip, progress); } finally { vehicle.resumeOemRead(); }
        // A response without ok true throws, so nothing is recorded as applied.
        if (!response.optBoolean("ok", false)) throw new IOException("车机引擎返回未完成，未记录成功状态");
        // File path fields are removed before the response goes back to callers.
        for (String path : new String[] {"zipPath", "paperPath", "remotePaperPath", "path"}) response.remove(path);
        // The package is marked applied only when requestComplete is true; an ok but incomplete
        // response is returned without marking.
        if (response.optBoolean("requestComplete", false)) packages.markApplied(id);
        return response.put("packageId", id).put("customVcdOnly", meta.optBoolean("customVcdOnly", false));
    }

    // 通用转换：将 org.json 类型转为普通 Map 与 List。
    static Map<String, Object> map(Object... values) {
        // Arguments are read as key, value pairs with keys cast to String; a trailing odd element
        // is ignored and a repeated key keeps its last value. Insertion order is kept.
        Map<String, Object> out = new LinkedHashMap<>(); for (int i = 0; i + 1 < values.length; i += 2) out.put((String) values[i], values[i + 1]); return out;
    }
    /**
     * Converts recursively, maps JSONObject.NULL to null and returns any other value unchanged.
     */
    static Object json(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) { Map<String, Object> out = new LinkedHashMap<>(); JSONObject object = (JSONObject) value; Iterator<String> it = object.keys(); while (it.hasNext()) { String key = it.next(); out.put(key, json(object.get(key))); } return out; }
        if (value instanceof JSONArray) { List<Object> out = new ArrayList<>(); JSONArray array = (JSONArray) value; for (int i = 0; i < array.length(); i++) out.add(json(array.get(i))); return out; }
        return value;
    }
    /**
     * NaN and infinities become null, so they serialize as null rather than as invalid numbers.
     */
    static Double number(double value) { return Double.isNaN(value) || Double.isInfinite(value) ? null : value; }
    static double decimal(Object value, String field) throws IOException {
        if (!(value instanceof Number) || number(((Number) value).doubleValue()) == null) throw new IOException("参数无效：" + field);
        return ((Number) value).doubleValue();
    }
    static int integer(Object value, String field) throws IOException {
        double number = decimal(value, field);
        // 3.0 gives 3, while 2.5 and 3e10 throw, the first failing the rint check and the second
        // the int range.
        if (number != Math.rint(number) || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) throw new IOException("整数参数无效：" + field);
        return (int) number;
    }
    /**
     * Expects min ≤ max; a value of 200 with range 0..160 gives 160.
     */
    static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
