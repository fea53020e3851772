/*
 * Gathers live speed, engine rpm, accelerator position and gear for a dashboard. It reads Android
 * Car vehicle properties through reflection, falls back to GPS speed and to frames from an OEM
 * cluster source, or produces a generated demo signal. A single process-wide instance is started
 * and stopped by reference-counted clients. Connection, GPS and the 500 ms tick run on a worker
 * HandlerThread, blocking property reads run on a separate poll thread, and listeners are called
 * on the main thread. Incoming readings pass timestamp, range and connection-generation checks and
 * are stored under one lock. current() merges the stored values into an immutable Snapshot on
 * demand, and diagnostics() and extraReadings() expose per-property state as plain maps.
 */
package cc.pelvizo.carstudio.dashboard;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VehicleData {
    /**
     * Called on the main looper from publish(); every listener receives the same Snapshot
     * instance, built at delivery time.
     */
    public interface Listener { void onVehicleData(Snapshot snapshot); }

    /**
     * Immutable merged view of the readings. NaN means no value and "--" means no gear. Timestamps
     * are SystemClock.elapsedRealtime milliseconds, and 0 means the field had no source.
     */
    public static final class Snapshot {
        public final double speedKph;
        public final double rpm;
        public final double throttle;
        public final String gear;
        public final String source;
        public final String status;
        public final long timestamp;
        public final boolean demo;
        public final long speedTimestamp;
        public final long rpmTimestamp;
        public final long throttleTimestamp;
        public final long gearTimestamp;
        public final boolean speedReliable;
        public final boolean rpmReliable;
        public final boolean throttleReliable;
        public final boolean gearReliable;
        /**
         * Overall reliability follows speed alone; rpm, throttle and gear do not affect it.
         */
        public final boolean reliable;
        /**
         * True when rpm came from the cluster frame because no fresh car rpm property was
         * available; rpmRealtimeReliable then stays false even if the value is finite.
         */
        public final boolean rpmDerived;
        public final boolean rpmRealtimeReliable;

        /**
         * Convenience form with rpmDerived false, used for the demo and empty snapshots.
         */
        private Snapshot(double speedKph, double rpm, double throttle, String gear, String source,
                String status, long timestamp, long speedTimestamp, long rpmTimestamp,
                long throttleTimestamp, long gearTimestamp, boolean demo) {
            this(speedKph, rpm, throttle, gear, source, status, timestamp, speedTimestamp,
                    rpmTimestamp, throttleTimestamp, gearTimestamp, demo, false);
        }

        private Snapshot(double speedKph, double rpm, double throttle, String gear, String source,
                String status, long timestamp, long speedTimestamp, long rpmTimestamp,
                long throttleTimestamp, long gearTimestamp, boolean demo, boolean rpmDerived) {
            this.speedKph = speedKph;
            this.rpm = rpm;
            this.throttle = throttle;
            this.gear = gear;
            this.source = source;
            this.status = status;
            this.timestamp = timestamp;
            this.demo = demo;
            this.speedTimestamp = speedTimestamp;
            this.rpmTimestamp = rpmTimestamp;
            this.throttleTimestamp = throttleTimestamp;
            this.gearTimestamp = gearTimestamp;
            // A demo snapshot has finite values but every reliability flag false, so consumers can
            // tell generated numbers from vehicle data.
            speedReliable = !demo && finite(speedKph);
            rpmReliable = !demo && finite(rpm);
            throttleReliable = !demo && finite(throttle);
            gearReliable = !demo && !"--".equals(gear);
            reliable = speedReliable;
            this.rpmDerived = rpmDerived;
            rpmRealtimeReliable = rpmReliable && !rpmDerived;
        }

        /**
         * Used by the static snapshot() before any instance exists: all values NaN, gear "--", and
         * every per-field timestamp 0.
         */
        private static Snapshot empty(long now) {
            return new Snapshot(Double.NaN, Double.NaN, Double.NaN, "--", "none",
                    "尚无车辆数据。可尝试只读车辆接口，或主动开启 GPS 速度。", now,
                    0, 0, 0, 0, false);
        }
    }

    /**
     * Age limit for fresh(): a reading captured more than 3000 ms before "now" counts as absent.
     */
    private static final long FRESH_MS = 3000;
    /**
     * Parallel to VENDOR_PROBE_NAMES: the name at index i labels the id at index i in the probe
     * diagnostics, so both arrays must keep the same length and order.
     */
    private static final int[] VENDOR_PROBE_IDS = {
            559944294, 559944297, 559960067, 559944974,
    };
    private static final String[] VENDOR_PROBE_NAMES = {
            "ACCELERATOR_ACTUAL_POSITION", "TACHOMETER_ENGINE_SPEED",
            "PATAC_TACHOMETER_ENGINE_SPEED", "ENGINE_SPEED",
    };
    /**
     * Volatile so the double-checked locking in get() publishes a fully constructed instance.
     */
    private static volatile VehicleData instance;
    private final Context context;
    /**
     * Listener delivery happens here; state changes happen on the worker or poll threads and are
     * handed over through publish().
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread("CarStudio.ReadOnlyVehicle");
    /**
     * Runs connect/disconnect, GPS registration, the tick loop and Car callbacks that were given
     * this handler.
     */
    private final Handler worker;
    private final HandlerThread pollThread = new HandlerThread("CarStudio.VehiclePoll");
    /**
     * Separate looper for the blocking getProperty calls, so a slow read does not delay the tick
     * or connection work on the worker.
     */
    private final Handler poller;
    /**
     * Set while a poll task is queued or running; requestPoll() skips when it is already set, so
     * at most one poll is outstanding.
     */
    private final AtomicBoolean pollQueued = new AtomicBoolean();
    private final OemClusterSource clusterSource;
    /**
     * Read by start(), reconnect(), setDemoEnabled() and resumeOemRead() to decide whether the
     * cluster source may be started.
     */
    private volatile boolean oemReadPaused;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guards the reading fields, the maps, the demo/GPS flags and the state strings. start() and
     * stop() also synchronize on the instance, which is a different monitor.
     */
    private final Object lock = new Object();
    /**
     * Registered property ids in registration order, mapped to their display labels; a property is
     * only accepted by consume() and listed in diagnostics when it is in this map.
     */
    private final Map<Integer, String> properties = new LinkedHashMap<>();
    /**
     * Current problem text per property id. An entry is added as "not yet read" at registration
     * and removed by the first accepted value.
     */
    private final Map<Integer, String> propertyProblems = new LinkedHashMap<>();
    /**
     * Maps the ids of the secondary properties to the keys used in extraReadings(); ids in this
     * map are stored in extras rather than in the main fields.
     */
    private final Map<Integer, String> extraKeys = new LinkedHashMap<>();
    private final Map<Integer, Double> extras = new LinkedHashMap<>();
    private final Map<Integer, Long> extraTimes = new LinkedHashMap<>();
    /**
     * Latest accepted event time per id, in elapsed milliseconds; a later sample with an earlier
     * event time is counted as ignored instead of being applied.
     */
    private final Map<Integer, Long> eventTimes = new LinkedHashMap<>();
    /**
     * Counts dropped or missed samples per id for diagnostics, capped by ignoredSample().
     */
    private final Map<Integer, Integer> ignoredSamples = new LinkedHashMap<>();
    private final Map<Integer, String> propertyNames = new LinkedHashMap<>();
    /**
     * Result of the most recent vendor probe, replaced as a whole and cleared on disconnect.
     */
    private final List<Map<String, Object>> vendorProbes = new ArrayList<>();
    /**
     * Connection generation that was last probed; -1 means none. This limits probing to once per
     * connection.
     */
    private int vendorProbeGeneration = -1;
    /**
     * Number of start() calls not yet matched by stop(); only the 0→1 and 1→0 transitions do work.
     */
    private int clients;
    private volatile boolean running;
    private boolean demo;
    private long demoStarted;
    private boolean gpsEnabled;
    private Object car;
    private Object manager;
    private Object callback;
    private Object vendorManager;
    /**
     * Whichever getProperty overload the manager offers, either (int, int) or (Class, int, int);
     * readStandard() adapts its arguments to the parameter count.
     */
    private Method readProperty;
    private boolean callbackRegistered;
    /**
     * Bumped by connectCar(), disconnectCar() and a service disconnect. Async tasks and callbacks
     * capture it and drop their results once it has moved on.
     */
    private volatile int connectionGeneration;

    private double speed = Double.NaN, rpm = Double.NaN, throttle = Double.NaN, gpsSpeed = Double.NaN;
    private String gear = "--", carState = "车辆接口尚未连接", gpsState = "GPS 速度未开启";
    private long gpsAt, gearAt, throttleAt, rpmAt, speedAt;
    /**
     * -1 marks a property whose constant was not found on this system; attachManager() reassigns
     * these on every attach.
     */
    private int speedId = -1, rpmId = -1, throttleId = -1, gearId = -1;

    /**
     * Both threads must be started before getLooper() is called for their handlers. The cluster
     * source receives the elapsed clock, publish() as its update callback, and a host taken from
     * the "car-connection" preferences with a built-in default.
     */
    private VehicleData(Context context) {
        this.context = context;
        thread.start();
        worker = new Handler(thread.getLooper());
        pollThread.start();
        poller = new Handler(pollThread.getLooper());
        clusterSource = new OemClusterSource(SystemClock::elapsedRealtime, this::publish, context
                .getSharedPreferences("car-connection", Context.MODE_PRIVATE).getString("host", "192.168.118.2"));
    }

    /**
     * The application context is stored, so the singleton does not keep an Activity alive; later
     * calls ignore their context argument.
     */
    public static VehicleData get(Context context) {
        if (instance == null) {
            synchronized (VehicleData.class) {
                if (instance == null) instance = new VehicleData(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Does not create the instance; before get() has ever been called it returns an empty
     * snapshot.
     */
    public static Snapshot snapshot() {
        VehicleData data = instance;
        return data == null ? Snapshot.empty(SystemClock.elapsedRealtime()) : data.current();
    }

    /**
     * Only the first client starts work. The posted task checks running again because a stop() may
     * have run before the task executed.
     */
    public synchronized void start() {
        clients++;
        if (clients != 1) return;
        running = true;
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                // The cluster source is skipped in demo mode and while OEM reads are paused; the
                // second check stops it again if stop() ran meanwhile.
                if (!isDemoEnabled() && !oemReadPaused) clusterSource.start();
                if (!running) {
                    clusterSource.stop();
                    return;
                }
                // A teardown that found running set again was skipped, so the old connection
                // is released here.
                disconnectCar();
                connectCar();
                updateGps();
                // Removing first keeps a restart from running two interleaved 500 ms tick loops.
                worker.removeCallbacks(tick);
                worker.post(tick);
            }
        });
    }

    /**
     * Extra stop() calls at zero are ignored. Values are cleared at once under the lock so
     * snapshots go empty immediately, while the slower teardown waits on the worker.
     */
    public synchronized void stop() {
        if (clients == 0) return;
        clients--;
        if (clients != 0) return;
        running = false;
        clusterSource.stop();
        synchronized (lock) {
            demo = false;
            clearValues();
        }
        worker.removeCallbacks(tick);
        worker.post(new Runnable() {
            @Override public void run() {
                // A start() that arrived after this stop() set running back to true, so the
                // teardown is skipped and that start's task releases the old connection instead.
                if (running) return;
                disconnectCar();
                stopGps();
                synchronized (lock) {
                    clearValues();
                    carState = "车辆读取已暂停";
                }
                publish();
            }
        });
    }

    /**
     * addIfAbsent keeps a listener from being called twice per update; publishing right away gives
     * a new listener a first snapshot without waiting for the tick.
     */
    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
            publish();
        }
    }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Returns early when the mode is unchanged, so demoStarted keeps its phase. Otherwise
     * demoStarted resets the sine phase of the demo values and the real readings are cleared.
     */
    public void setDemoEnabled(boolean enabled) {
        synchronized (lock) {
            if (demo == enabled) return;
            demo = enabled;
            demoStarted = SystemClock.elapsedRealtime();
            clearValues();
        }
        if (enabled) {
            clusterSource.stop();
        } else if (running && !oemReadPaused) {
            clusterSource.start();
            if (!running) clusterSource.stop();
        }
        publish();
    }

    public boolean isDemoEnabled() { synchronized (lock) { return demo; } }

    /**
     * Clears any held GPS speed at once; the worker task then registers or removes location
     * updates to match and publishes the result.
     */
    public void setGpsEnabled(boolean enabled) {
        synchronized (lock) {
            gpsEnabled = enabled;
            gpsSpeed = Double.NaN;
            gpsAt = 0;
        }
        worker.post(new Runnable() { @Override public void run() { updateGps(); publish(); } });
    }

    public boolean isGpsEnabled() { synchronized (lock) { return gpsEnabled; } }

    /**
     * Tears down and rebuilds the Car connection and GPS registration on the worker; does nothing
     * while stopped.
     */
    public void reconnect() {
        worker.post(new Runnable() {
            @Override public void run() {
                if (!running) return;
                if (!isDemoEnabled() && !oemReadPaused) clusterSource.reconnect();
                if (!running) {
                    clusterSource.stop();
                    return;
                }
                disconnectCar();
                connectCar();
                updateGps();
                publish();
            }
        });
    }

    /**
     * The flag is set before stopping, so a concurrent start path that reads it afterwards does
     * not restart the cluster source.
     */
    public void pauseOemRead() {
        oemReadPaused = true;
        clusterSource.stop();
    }

    /**
     * Restarts only when running and not in demo mode, and stops again if stop() ran while start()
     * was in progress.
     */
    public void resumeOemRead() {
        oemReadPaused = false;
        if (running && !isDemoEnabled()) {
            clusterSource.start();
            if (!running) clusterSource.stop();
        }
    }

    /**
     * Builds the snapshot under the lock. Speed comes from the car, then GPS. Rpm and gear come
     * from the car, then the cluster frame. Throttle comes only from the car.
     */
    private Snapshot current() {
        long now = SystemClock.elapsedRealtime();
        synchronized (lock) {
            if (demo) {
                // t is seconds since demo mode was enabled; speed swings between 20 and 90 kph,
                // rpm between 800 and 2800, and throttle between 6 and 58.
                double t = (now - demoStarted) / 1000.0;
                return new Snapshot(55 + Math.sin(t * 0.15) * 35, 1800 + Math.sin(t * 0.27) * 1000,
                        32 + Math.sin(t * 0.31) * 26, "D", "demo",
                        "演示模式 · 全部读数为人工生成，非车辆数据",
                        now, now, now, now, now, true);
            }
            boolean speedFresh = fresh(speedAt, now) && finite(speed);
            // GPS speed counts only while GPS is enabled and its fix time is within the freshness
            // window.
            boolean gpsFresh = gpsEnabled && fresh(gpsAt, now) && finite(gpsSpeed);
            OemClusterTelemetry.Frame oemFrame = clusterSource.current();
            double effectiveSpeed = speedFresh ? speed : gpsFresh ? gpsSpeed : Double.NaN;
            boolean rpmFresh = fresh(rpmAt, now) && finite(rpm);
            // A stale car rpm is replaced by the frame value, which may itself be NaN.
            double effectiveRpm = rpmFresh ? rpm : oemFrame.rpm;
            // Throttle needs only a fresh timestamp here; a NaN value still yields NaN, and later
            // code tests it with finite().
            double effectivePedal = fresh(throttleAt, now) ? throttle : Double.NaN;
            boolean gearFresh = fresh(gearAt, now) && !"--".equals(gear);
            String effectiveGear = gearFresh ? gear : oemFrame.gear;
            boolean carData = speedFresh || rpmFresh || finite(effectivePedal) || gearFresh;
            // Cluster rpm and gear count as OEM data only when they are actually used in place of
            // car values; any finite gauge value also counts.
            boolean oemData = (!rpmFresh && finite(oemFrame.rpm))
                    || (!gearFresh && !"--".equals(oemFrame.gear))
                    || finite(oemFrame.fuelPercent) || finite(oemFrame.coolantTempC)
                    || finite(oemFrame.oilProgress) || finite(oemFrame.transmissionProgress)
                    || finite(oemFrame.oilPressureProgress);
            boolean gpsOnly = !speedFresh && gpsFresh;
            // Example: fresh car rpm plus GPS-only speed gives carData true and gpsOnly true, so
            // "mixed". GPS speed alone with no car or cluster data gives "gps".
            String source = carData ? (oemData || gpsOnly ? "mixed" : "car")
                    : oemData ? (gpsOnly ? "mixed" : "oem") : gpsOnly ? "gps" : "none";
            String status = carState;
            // Property problems are appended to the car state on the same line, and the GPS state
            // follows on its own line.
            if (!propertyProblems.isEmpty()) status += "；" + joinProblems();
            status += "\n" + gpsState;
            if (oemData) status += "\n原车仪表只读数据已连接";
            // The rpm time follows whichever source supplied the value, and is 0 when neither did.
            long effectiveRpmTime = finite(effectiveRpm)
                    ? (rpmFresh ? rpmAt : oemFrame.timestamp) : 0;
            long effectiveGearTime = !"--".equals(effectiveGear)
                    ? (gearFresh ? gearAt : oemFrame.timestamp) : 0;
            // The final argument marks rpm as derived when the cluster value was used.
            return new Snapshot(effectiveSpeed, effectiveRpm, effectivePedal, effectiveGear,
                    source, status, now, speedFresh ? speedAt : (gpsFresh ? gpsAt : 0),
                    effectiveRpmTime, finite(effectivePedal) ? throttleAt : 0,
                    effectiveGearTime, false,
                    !rpmFresh && finite(effectiveRpm));
        }
    }

    /**
     * Rejects NaN and both infinities, so any missing or broken reading fails the same test.
     */
    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * The caller must hold lock. Readings and per-property sample bookkeeping are reset, while
     * registrations, problem texts and state strings are left as they are.
     */
    private void clearValues() {
        gpsSpeed = Double.NaN;
        throttle = Double.NaN;
        rpm = Double.NaN;
        speed = Double.NaN;
        gear = "--";
        gpsAt = gearAt = throttleAt = rpmAt = speedAt = 0;
        extras.clear();
        extraTimes.clear();
        eventTimes.clear();
        ignoredSamples.clear();
    }

    /**
     * Every nullable key is present, set to null first, so consumers always see the same key set;
     * in demo mode only these nulls are returned.
     */
    public Map<String, Object> extraReadings() {
        synchronized (lock) {
            Map<String, Object> data = new LinkedHashMap<>();
            long now = SystemClock.elapsedRealtime();
            String[] nullableKeys = {
                    "oilTempC", "coolantTempC", "fuelLiters", "fuelCapacityLiters",
                    "fuelPercent", "oilProgress", "coolantProgress",
                    "transmissionProgress", "oilPressureProgress",
            };
            for (String key : nullableKeys) data.put(key, null);
            if (demo) return data;
            // Car values are included only when their capture time is still fresh.
            for (Map.Entry<Integer, String> entry : extraKeys.entrySet()) {
                Double value = extras.get(entry.getKey());
                Long at = extraTimes.get(entry.getKey());
                if (value != null && at != null && fresh(at, now)) {
                    data.put(entry.getValue(), value);
                }
            }
            Object fuel = data.get("fuelLiters");
            Object capacity = data.get("fuelCapacityLiters");
            // The capacity must be positive and at least the fuel amount, so the computed
            // percentage stays within 0–100; for example, 30 L of a 60 L tank gives 50.
            if (fuel instanceof Double && capacity instanceof Double && (Double) capacity > 0
                    && (Double) fuel <= (Double) capacity) {
                data.put("fuelPercent", (Double) fuel * 100 / (Double) capacity);
            }
            OemClusterTelemetry.Frame frame = clusterSource.current();
            // Coolant temperature and fuel percent fall back to the cluster only when the car gave
            // none; the progress values always come from the cluster when finite.
            if (data.get("coolantTempC") == null && finite(frame.coolantTempC)) {
                data.put("coolantTempC", frame.coolantTempC);
            }
            if (data.get("fuelPercent") == null && finite(frame.fuelPercent)) {
                data.put("fuelPercent", frame.fuelPercent);
            }
            if (finite(frame.oilProgress)) data.put("oilProgress", frame.oilProgress);
            if (finite(frame.coolantProgress)) {
                data.put("coolantProgress", frame.coolantProgress);
            }
            if (finite(frame.transmissionProgress)) {
                data.put("transmissionProgress", frame.transmissionProgress);
            }
            if (finite(frame.oilPressureProgress)) {
                data.put("oilPressureProgress", frame.oilPressureProgress);
            }
            String[] illustrativeKeys = {
                    "oilTemp", "coolantTemp", "fuel", "oilProgress",
                    "coolantProgress", "transmissionProgress", "oilPressureProgress",
            };
            for (String key : illustrativeKeys) {
                // Maps each flag key to its value key: "oilTemp" to "oilTempC", "fuel" to
                // "fuelPercent", and "oilProgress" unchanged.
                String sourceKey = key.equals("fuel") ? "fuelPercent"
                        : key.endsWith("Temp") ? key + "C" : key;
                data.put(key + "Reliable", data.get(sourceKey) != null);
            }
            return data;
        }
    }

    /**
     * current() is called while already holding lock, which is allowed because Java monitors are
     * re-entrant. Properties are listed in registration order.
     */
    public Map<String, Object> diagnostics() {
        synchronized (lock) {
            Map<String, Object> data = new LinkedHashMap<>();
            Snapshot snapshot = current();
            data.put("running", running);
            data.put("connected", manager != null);
            data.put("subscribed", callbackRegistered);
            data.put("state", carState);
            data.put("source", snapshot.source);
            data.put("speedAvailable", snapshot.speedReliable);
            data.put("rpmAvailable", snapshot.rpmReliable);
            List<Map<String, Object>> list = new ArrayList<>();
            for (int id : properties.keySet()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("property", propertyNames.get(id));
                item.put("status", propertyProblems.containsKey(id)
                        ? propertyProblems.get(id) : "readable");
                list.add(item);
                // sampleAgeMs is -1 when the property has no stored value; Math.max keeps it at 0
                // or above if the capture time is later than the snapshot time.
                long captured = valueTime(id);
                item.put("sampleAgeMs", captured > 0
                        ? Math.max(0, snapshot.timestamp - captured) : -1L);
                item.put("ignoredSamples", ignoredSamples.containsKey(id)
                        ? ignoredSamples.get(id) : 0);
            }
            data.put("properties", list);
            List<Map<String, Object>> probes = new ArrayList<>();
            // Each probe map is copied, so callers cannot change the stored probe results.
            for (Map<String, Object> probe : vendorProbes) probes.add(new LinkedHashMap<>(probe));
            data.put("vendorProbes", probes);
            data.put("oemCluster", clusterSource.diagnostics());
            List<Map<String, Object>> permissions = new ArrayList<>();
            String[] names = {
                    "CAR_SPEED", "CAR_POWERTRAIN", "CAR_ENGINE_DETAILED",
                    "CAR_ENGINE_DETAILED_3P", "CAR_ENERGY", "CAR_INFO",
                    "READ_CAR_PEDALS", "CAR_VENDOR_EXTENSION",
            };
            for (String name : names) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("permission", name);
                // granted is the runtime check; protection is the base protection level from the
                // permission's definition, or -1 when this system does not define it.
                item.put("granted", context.checkSelfPermission(
                        "android.car.permission." + name) == PackageManager.PERMISSION_GRANTED);
                try {
                    item.put("protection", context.getPackageManager().getPermissionInfo(
                            "android.car.permission." + name, 0).protectionLevel
                            & PermissionInfo.PROTECTION_MASK_BASE);
                } catch (PackageManager.NameNotFoundException ignored) {
                    item.put("protection", -1);
                }
                permissions.add(item);
            }
            data.put("permissions", permissions);
            return data;
        }
    }

    /**
     * The caller must hold lock. Problems are labelled with each property's display label and
     * joined with " / ".
     */
    private String joinProblems() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, String> item : propertyProblems.entrySet()) {
            if (builder.length() > 0) builder.append(" / ");
            builder.append(properties.get(item.getKey())).append("：").append(item.getValue());
        }
        return builder.toString();
    }

    /**
     * Repeats every 500 ms on the worker while running. It requests a poll unless in demo mode and
     * always publishes; once running is false it returns without posting itself again, which ends
     * the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            if (!isDemoEnabled()) requestPoll();
            publish();
            worker.postDelayed(this, 500);
        }
    };

    /**
     * The snapshot is built on the main thread when the task runs, so it reflects the state at
     * delivery, not at the moment publish() was called.
     */
    private void publish() {
        main.post(new Runnable() {
            @Override public void run() {
                Snapshot snapshot = current();
                for (Listener listener : listeners) listener.onVehicleData(snapshot);
            }
        });
    }

    /**
     * Bumping the generation invalidates callbacks from any earlier connection. Three createCar
     * overloads are tried in order: (Context, Handler), then (Context), then the asynchronous form
     * with a ServiceConnection.
     */
    private void connectCar() {
        final int generation;
        synchronized (lock) {
            generation = ++connectionGeneration;
            clearValues();
            propertyProblems.clear();
            carState = "正在连接只读车辆接口";
        }
        try {
            Class<?> carClass = Class.forName("android.car.Car");
            try {
                car = carClass.getMethod("createCar", Context.class, Handler.class)
                        .invoke(null, context, worker);
            } catch (NoSuchMethodException ignored) {
                try {
                    car = carClass.getMethod("createCar", Context.class).invoke(null, context);
                } catch (NoSuchMethodException ignoredToo) {
                    ServiceConnection connection = new ServiceConnection() {
                        // The connection arrives asynchronously; the manager is attached on the
                        // worker only if no newer connect or disconnect happened in the meantime.
                        @Override public void onServiceConnected(ComponentName name, IBinder service) {
                            worker.post(new Runnable() {
                                @Override public void run() {
                                    if (generation == connectionGeneration) attachManager();
                                }
                            });
                        }
                        // Bumping the generation here makes pending polls and proxy callbacks for
                        // the lost service discard their results.
                        @Override public void onServiceDisconnected(ComponentName name) {
                            synchronized (lock) {
                                if (generation != connectionGeneration) return;
                                connectionGeneration++;
                                manager = null;
                                clearValues();
                                carState = "车辆服务已断开，可点击重新读取";
                            }
                            publish();
                        }
                    };
                    // In this path attachManager() waits for onServiceConnected instead of being
                    // called directly.
                    car = carClass.getMethod("createCar", Context.class, ServiceConnection.class,
                            Handler.class).invoke(null, context, connection, worker);
                    if (car == null) throw new IllegalStateException("Car.createCar 返回空");
                    carClass.getMethod("connect").invoke(car);
                    synchronized (lock) { carState = "等待车辆服务连接"; }
                    publish();
                    return;
                }
            }
            if (car == null) throw new IllegalStateException("Car.createCar returned null");
            attachManager();
        } catch (Throwable e) {
            synchronized (lock) { carState = "无可用 Android Car 接口：" + reason(e); }
            publish();
        }
    }

    /**
     * Fetches the "property" manager, and the vendor extension manager only when that permission
     * is granted; a failure to get the vendor manager just leaves it null.
     */
    private void attachManager() {
        if (!running || car == null) return;
        try {
            manager = car.getClass().getMethod("getCarManager", String.class).invoke(car, "property");
            if (manager == null) throw new IllegalStateException("property 管理器未提供");
            vendorManager = null;
            if (context.checkSelfPermission("android.car.permission.CAR_VENDOR_EXTENSION")
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                try {
                    vendorManager = car.getClass().getMethod("getCarManager", String.class)
                            .invoke(car, "vendor_extension");
                } catch (ReflectiveOperationException ignored) {
                }
            }
            // The registries are cleared before the properties are re-registered, so ids from a
            // previous system or connection do not linger.
            Class<?> ids = Class.forName("android.car.VehiclePropertyIds");
            synchronized (lock) {
                properties.clear();
                propertyNames.clear();
                extraKeys.clear();
                propertyProblems.clear();
            }
            speedId = propertyId(ids, "PERF_VEHICLE_SPEED", "车速");
            rpmId = propertyId(ids, "ENGINE_RPM", "转速");
            gearId = propertyId(ids, "GEAR_SELECTION", "挡位");
            throttleId = propertyId(ids, "ACCELERATOR_PEDAL_COMPRESSION_PERCENTAGE", "油门");
            extraProperty(ids, "ENGINE_OIL_TEMP", "机油温度", "oilTempC");
            extraProperty(ids, "ENGINE_COOLANT_TEMP", "冷却液温度", "coolantTempC");
            extraProperty(ids, "FUEL_LEVEL", "燃油余量", "fuelLiters");
            extraProperty(ids, "INFO_FUEL_CAPACITY", "油箱容量", "fuelCapacityLiters");
            // The two-argument getProperty is preferred, and the typed overload is used when it is
            // absent.
            try {
                readProperty = manager.getClass().getMethod("getProperty", int.class, int.class);
            } catch (NoSuchMethodException ignored) {
                readProperty = manager.getClass().getMethod("getProperty", Class.class, int.class, int.class);
            }
            // Registration must follow propertyId(), because supportedIds() supplies the ids to
            // subscribe to.
            registerReadOnlyCallback();
            synchronized (lock) {
                carState = "已连接车辆只读接口" + (callbackRegistered ? "（订阅及读取）" : "（定时读取）")
                        + (throttleId >= 0 ? "" : "；当前系统未提供标准油门属性");
            }
            // An immediate poll gives first values without waiting for the next tick.
            requestPoll();
            publish();
        } catch (Throwable e) {
            synchronized (lock) { carState = "车辆属性接口不可用：" + reason(e); }
            // Clearing the manager makes requestPoll() and currentPoll() stop using this
            // connection.
            manager = null;
            publish();
        }
    }

    /**
     * Reads the static int constant by name and registers it with the "not yet read" problem text.
     * Returns -1 if the field is missing or unreadable, leaving nothing registered.
     */
    private int propertyId(Class<?> ids, String field, String label) {
        try {
            int id = ids.getField(field).getInt(null);
            synchronized (lock) {
                properties.put(id, label);
                propertyNames.put(id, field);
                propertyProblems.put(id, "尚未读取");
            }
            return id;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * A property whose constant is missing gets no extraKeys entry, so its extraReadings key stays
     * null.
     */
    private void extraProperty(Class<?> ids, String field, String label, String key) {
        int id = propertyId(ids, field, label);
        if (id >= 0) synchronized (lock) { extraKeys.put(id, key); }
    }

    /**
     * A dynamic proxy implements the callback interface. hashCode, equals and toString use
     * identity semantics, so the manager can store and compare the proxy.
     */
    @SuppressWarnings("unchecked")
    private void registerReadOnlyCallback() {
        callbackRegistered = false;
        try {
            // Captured so events delivered after a reconnect or disconnect are ignored by the
            // check below.
            final int generation = connectionGeneration;
            Class<?> callbackClass = Class.forName(
                    "android.car.hardware.property.CarPropertyManager$CarPropertyEventCallback");
            InvocationHandler handler = new InvocationHandler() {
                @Override public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                    if ("equals".equals(name)) {
                        return args != null && args.length > 0 && proxy == args[0];
                    }
                    if ("toString".equals(name)) return "CarStudio.ReadOnlyCallback";
                    synchronized (lock) {
                        // lock is held across consume() and unavailable(), which take it again
                        // re-entrantly.
                        if (generation != connectionGeneration || !running) return null;
                        if ("onChangeEvent".equals(name) && args != null && args.length > 0) {
                            consume(args[0], false);
                            publish();
                        } else if ("onErrorEvent".equals(name) && args != null && args.length > 0
                                && args[0] instanceof Integer) {
                            unavailable((Integer) args[0], "车辆回报读取错误");
                            publish();
                        }
                    }
                    return null;
                }
            };
            callback = Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class<?>[] { callbackClass }, handler);
            Method register = manager.getClass().getMethod("registerCallback",
                    callbackClass, int.class, float.class);
            // Each id is subscribed at 2 Hz. Any non-false result, including a non-Boolean one,
            // counts as subscribed; an exception marks only that property unavailable.
            for (int id : supportedIds()) {
                try {
                    Object success = register.invoke(manager, callback, id, 2.0f);
                    if (!(success instanceof Boolean) || (Boolean) success) callbackRegistered = true;
                } catch (Throwable e) {
                    unavailable(id, reason(e));
                }
            }
        } catch (Throwable ignored) {
            callback = null;
        }
    }

    /**
     * Manager, method and generation are captured on the calling thread, so the poll works against
     * one consistent connection. If post() fails, the flag is reset so later ticks can try again.
     */
    private void requestPoll() {
        final Object currentManager = manager;
        final Method method = readProperty;
        final int generation = connectionGeneration;
        if (!running || currentManager == null || method == null
                || !pollQueued.compareAndSet(false, true)) return;
        if (!poller.post(new Runnable() {
            @Override public void run() {
                try {
                    pollProperties(currentManager, method, generation);
                } finally {
                    pollQueued.set(false);
                }
            }
        })) {
            pollQueued.set(false);
        }
    }

    /**
     * The caller must hold lock, because demo is not volatile. False once the poll's connection
     * has been replaced or stopped, or demo mode has started.
     */
    private boolean currentPoll(Object expectedManager, int generation) {
        return running && !demo && generation == connectionGeneration
                && expectedManager == manager;
    }

    /**
     * Runs on the poll thread, checking that the connection is still current before and after each
     * blocking read. Gear is read as Integer and every other property as Float.
     */
    private void pollProperties(Object expectedManager, Method method, int generation) {
        for (int id : supportedIds()) {
            synchronized (lock) { if (!currentPoll(expectedManager, generation)) return; }
            try {
                Object reading = readStandard(expectedManager, method, id,
                        id == gearId ? Integer.class : Float.class);
                synchronized (lock) {
                    if (!currentPoll(expectedManager, generation)) return;
                    if (reading == null) readMiss(id, "尚无数据");
                    else consume(reading, true);
                }
            } catch (Throwable e) {
                // Wrapped reflective exceptions are unwrapped to the root cause. Permission,
                // not-connected, access-denied and non-retryable not-available errors mark the
                // property unavailable at once. Other errors go through readMiss(), which keeps a
                // value that is still fresh; for example, an error whose name contains both
                // "NotAvailable" and "Retry" is treated as a miss.
                Throwable root = e;
                while (root instanceof InvocationTargetException
                        && root.getCause() != null) root = root.getCause();
                String name = root.getClass().getSimpleName();
                synchronized (lock) {
                    if (!currentPoll(expectedManager, generation)) return;
                    if (root instanceof SecurityException
                            || name.contains("NotConnected") || name.contains("AccessDenied")
                            || (name.contains("NotAvailable") && !name.contains("Retry"))) {
                        unavailable(id, reason(root));
                    } else {
                        readMiss(id, reason(root));
                    }
                }
            }
        }
        // Runs after the standard reads; vendorProbeGeneration limits it to once per connection.
        probeVendorProperties(expectedManager, generation);
    }

    /**
     * The two-argument overload reads area 0. When it returns null, the typed overload is tried as
     * well, if the manager has one.
     */
    @SuppressWarnings("unchecked")
    private static Object readStandard(Object manager, Method method, int id,
            Class<?> type) throws Exception {
        Object reading = method.getParameterTypes().length == 2
                ? method.invoke(manager, id, 0)
                : method.invoke(manager, type, id, 0);
        if (reading == null && method.getParameterTypes().length == 2) {
            try {
                reading = manager.getClass().getMethod("getProperty",
                        Class.class, int.class, int.class).invoke(manager, type, id, 0);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return reading;
    }

    /**
     * Path 0 lists configs from the property manager and path 1 from the vendor manager. Each
     * wanted id is then classified by access, declared type and an actual read per area, and the
     * result replaces vendorProbes only if the connection is still current.
     */
    private void probeVendorProperties(Object expectedManager, int generation) {
        List<Map<String, Object>> next = new ArrayList<>();
        Object nextVendorManager;
        synchronized (lock) {
            if (!currentPoll(expectedManager, generation)) return;
            if (vendorProbeGeneration == generation) return;
            vendorProbeGeneration = generation;
            nextVendorManager = vendorManager;
        }
        Object[] managerTargets = {expectedManager, nextVendorManager};
        String[] listMethods = {"getPropertyList", "getProperties"};
        List<Map<Integer, Object>> configs = new ArrayList<>();
        // A path whose manager is null keeps "not_supported".
        String[] metadataStatuses = {"not_supported", "not_supported"};
        for (int path = 0; path < managerTargets.length; path++) {
            Map<Integer, Object> matched = new LinkedHashMap<>();
            configs.add(matched);
            if (managerTargets[path] == null) continue;
            synchronized (lock) { if (!currentPoll(expectedManager, generation)) return; }
            try {
                Object value = managerTargets[path].getClass()
                        .getMethod(listMethods[path]).invoke(managerTargets[path]);
                if (!(value instanceof List)) {
                    metadataStatuses[path] = "metadata_unavailable";
                    continue;
                }
                metadataStatuses[path] = "not_supported";
                int scanned = 0;
                for (Object config : (List<?>) value) {
                    // Bounds the scan at 4096 configs, so a very long list cannot hold up the poll
                    // thread.
                    if (++scanned > 4096) break;
                    try {
                        int configId = ((Number) config.getClass()
                                .getMethod("getPropertyId").invoke(config)).intValue();
                        for (int wanted : VENDOR_PROBE_IDS) {
                            if (configId == wanted) matched.put(configId, config);
                        }
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            } catch (Throwable e) {
                metadataStatuses[path] = probeFailure(e);
            }
        }
        for (int index = 0; index < VENDOR_PROBE_IDS.length; index++) {
            Map<String, Object> item = new LinkedHashMap<>();
            next.add(item);
            item.put("property", VENDOR_PROBE_NAMES[index]);
            item.put("supported", false);
            item.put("unitKnown", false);
            item.put("status", "not_supported");
            item.put("readPath", "none");
            item.put("valueType", "unknown");
            item.put("areaCount", 0);
            // Set once a config was found and inspected on any read path.
            boolean probed = false;
            for (int path = 0; path < configs.size(); path++) {
                Object config = configs.get(path).get(VENDOR_PROBE_IDS[index]);
                if (config == null) continue;
                item.put("supported", true);
                item.put("readPath", path == 0 ? "property" : "vendor_extension");
                synchronized (lock) {
                    if (!currentPoll(expectedManager, generation)) return;
                }
                probed = true;
                try {
                    int access = ((Number) config.getClass().getMethod("getAccess")
                            .invoke(config)).intValue();
                    // Only the read and read-write access values are accepted as readable.
                    if (access != 1 && access != 3) {
                        item.put("status", "not_readable");
                        continue;
                    }
                    Object type = config.getClass().getMethod("getPropertyType")
                            .invoke(config);
                    if (type != Float.class) {
                        item.put("status", "type_unconfirmed");
                        continue;
                    }
                    item.put("valueType", "Float");
                    int[] areaIds = (int[]) config.getClass().getMethod("getAreaIds")
                            .invoke(config);
                    // A config with no area ids is read as the single global area 0.
                    if (areaIds == null || areaIds.length == 0) areaIds = new int[] {0};
                    item.put("areaCount", Math.min(16, areaIds.length));
                    // Configs with more than 16 areas are not read; areaCount is capped at 16.
                    if (areaIds.length > 16) {
                        item.put("status", "metadata_unavailable");
                        continue;
                    }
                    boolean confirmed = false;
                    item.put("status", "no_data");
                    // A reading may be a bare Float or a value object. A value object must echo
                    // the requested id and area and have status 0 before its value is checked. The
                    // first area that yields a Float confirms the property.
                    for (int areaId : areaIds) {
                        synchronized (lock) {
                            if (!currentPoll(expectedManager, generation)) return;
                        }
                        Object reading;
                        try {
                            reading = managerTargets[path].getClass()
                                    .getMethod("getProperty", Class.class, int.class,
                                            int.class)
                                    .invoke(managerTargets[path],
                                            Float.class, VENDOR_PROBE_IDS[index], areaId);
                        } catch (NoSuchMethodException ignored) {
                            reading = managerTargets[path].getClass()
                                    .getMethod("getProperty", int.class, int.class)
                                    .invoke(managerTargets[path],
                                            VENDOR_PROBE_IDS[index], areaId);
                        }
                        if (reading == null) continue;
                        if (reading instanceof Float) {
                            item.put("valueType", "Float");
                            item.put("status", "readable_unit_unknown");
                            confirmed = true;
                            break;
                        }
                        int propertyId = ((Number) reading.getClass()
                                .getMethod("getPropertyId").invoke(reading)).intValue();
                        int readArea = ((Number) reading.getClass()
                                .getMethod("getAreaId").invoke(reading)).intValue();
                        int status = ((Number) reading.getClass()
                                .getMethod("getStatus").invoke(reading)).intValue();
                        if (propertyId != VENDOR_PROBE_IDS[index] || readArea != areaId) {
                            item.put("status", "metadata_unavailable");
                            continue;
                        }
                        if (status != 0) {
                            item.put("status", "unavailable");
                            continue;
                        }
                        Object value = reading.getClass().getMethod("getValue")
                                .invoke(reading);
                        item.put("valueType", value instanceof Float ? "Float" : "unknown");
                        item.put("status", value instanceof Float
                                ? "readable_unit_unknown" : "type_unconfirmed");
                        confirmed = value instanceof Float;
                        break;
                    }
                    // Once confirmed, the other path is not checked; otherwise path 1 may
                    // overwrite the status left by path 0.
                    if (confirmed) break;
                } catch (Throwable e) {
                    String status = probeFailure(e);
                    item.put("status", status);
                    // A permission failure stops the remaining paths for this id.
                    if ("permission_denied".equals(status)) break;
                }
            }
            // When neither path had a config for this id, a permission failure during listing
            // wins; any other non-default listing status reports metadata as unavailable.
            if (!probed) {
                if ("permission_denied".equals(metadataStatuses[0])
                        || "permission_denied".equals(metadataStatuses[1])) {
                    item.put("status", "permission_denied");
                } else if (!"not_supported".equals(metadataStatuses[0])
                        || !"not_supported".equals(metadataStatuses[1])) {
                    item.put("status", "metadata_unavailable");
                }
            }
        }
        synchronized (lock) {
            if (currentPoll(expectedManager, generation)) {
                vendorProbes.clear();
                vendorProbes.addAll(next);
            }
        }
    }

    /**
     * Unwraps reflective wrappers. Permission errors map to "permission_denied", a missing method
     * to "metadata_unavailable", and anything else to "read_error".
     */
    private static String probeFailure(Throwable throwable) {
        Throwable root = throwable;
        while (root instanceof InvocationTargetException && root.getCause() != null) {
            root = root.getCause();
        }
        if (root instanceof SecurityException
                || root.getClass().getSimpleName().contains("AccessDenied")) {
            return "permission_denied";
        }
        return root instanceof NoSuchMethodException
                ? "metadata_unavailable" : "read_error";
    }

    /**
     * Accepts one property value object. freshRead is true for polled values and false for
     * callback events. Every rejection returns early; exceptions drop the sample silently.
     */
    private void consume(Object value, boolean freshRead) {
        if (value == null) return;
        try {
            Class<?> type = value.getClass();
            int id = ((Number) type.getMethod("getPropertyId").invoke(value)).intValue();
            synchronized (lock) { if (!properties.containsKey(id)) return; }
            int status = ((Number) type.getMethod("getStatus").invoke(value)).intValue();
            long now = SystemClock.elapsedRealtime();
            // The event timestamp is in nanoseconds and is divided down to milliseconds, then
            // compared against SystemClock.elapsedRealtime() as the same clock.
            long eventAt = ((Number) type.getMethod("getTimestamp").invoke(value)).longValue() / 1000000L;
            synchronized (lock) {
                Long acceptedAt = eventTimes.get(id);
                // An event older than the last accepted one for this id is counted and dropped; a
                // zero timestamp skips this check.
                if (eventAt > 0 && acceptedAt != null && eventAt < acceptedAt) {
                    ignoredSample(id);
                    return;
                }
                // Only timestamps not in the future are recorded, so a bad future stamp cannot
                // block later samples.
                if (eventAt > 0 && eventAt <= now) eventTimes.put(id, eventAt);
                if (status != 0) {
                    unavailable(id, "属性暂不可用（状态 " + status + "）");
                    return;
                }
            }
            Object raw = type.getMethod("getValue").invoke(value);
            if (!(raw instanceof Number)) {
                readMiss(id, "返回值格式不支持");
                return;
            }
            String extraKey;
            synchronized (lock) { extraKey = extraKeys.get(id); }
            // For gear and the fuel values, a polled reading is stamped with the read time. Their
            // event time can be older than 3 s while the value is still current; callback events
            // keep the event time.
            boolean stampOnRead = id == gearId || "fuelLiters".equals(extraKey)
                    || "fuelCapacityLiters".equals(extraKey);
            long trustedAt = freshRead && stampOnRead ? now : eventAt;
            if (!fresh(trustedAt, now)) { readMiss(id, "数据时间戳过期或无效"); return; }
            double numeric = ((Number) raw).doubleValue();
            if (!finite(numeric)) { unavailable(id, "返回值无效"); return; }
            // The lock was released during the reflective calls, so the ordering checks are
            // repeated before storing, along with running and demo.
            synchronized (lock) {
                if (!running || demo) return;
                Long acceptedAt = eventTimes.get(id);
                if (eventAt > 0 && acceptedAt != null && eventAt < acceptedAt) {
                    ignoredSample(id);
                    return;
                }
                if (trustedAt < valueTime(id)) {
                    ignoredSample(id);
                    return;
                }
                // Speed arrives in m/s, up to 130, and is stored in kph; for example, 20 m/s
                // becomes 72 kph. A speed outside that range falls through to the final branch and
                // is marked unavailable.
                if (id == speedId && Math.abs(numeric) <= 130) {
                    speed = numeric * 3.6;
                    speedAt = trustedAt;
                } else if (id == rpmId && numeric >= 0 && numeric <= 20000) {
                    rpm = numeric;
                    rpmAt = trustedAt;
                } else if (id == throttleId && numeric >= 0 && numeric <= 100) {
                    throttle = numeric;
                    throttleAt = trustedAt;
                } else if (id == gearId) {
                    gear = gearName(((Number) raw).intValue());
                    gearAt = trustedAt;
                } else if (extraKey != null) {
                    // Fuel must lie between 0 and 1,000,000 and is divided by 1000, so 45000
                    // becomes 45.0. Temperatures must lie between -60 and 250.
                    boolean fuel = extraKey.startsWith("fuel");
                    if ((fuel && (numeric < 0 || numeric > 1_000_000))
                            || (!fuel && (numeric < -60 || numeric > 250))) {
                        unavailable(id, "读数超出支持范围");
                        return;
                    }
                    extras.put(id, fuel ? numeric / 1000 : numeric);
                    extraTimes.put(id, trustedAt);
                } else {
                    unavailable(id, "读数超出支持范围");
                    return;
                }
                // A stored value clears the property's problem text.
                propertyProblems.remove(id);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Counts the miss, but a value that is still fresh keeps its current problem state; the
     * property is marked unavailable only once its value has gone stale.
     */
    private void readMiss(int id, String reason) {
        synchronized (lock) {
            if (!properties.containsKey(id)) return;
            ignoredSample(id);
            if (fresh(valueTime(id), SystemClock.elapsedRealtime())) return;
            unavailable(id, reason);
        }
    }

    /**
     * The caller must hold lock. Returns the capture time of the stored value for an id, or 0 when
     * it has none.
     */
    private long valueTime(int id) {
        if (id == speedId) return speedAt;
        if (id == rpmId) return rpmAt;
        if (id == throttleId) return throttleAt;
        if (id == gearId) return gearAt;
        Long extra = extraTimes.get(id);
        return extra == null ? 0 : extra;
    }

    private void ignoredSample(int id) {
        Integer previous = ignoredSamples.get(id);
        // The count is capped at 1,000,000, so the counter cannot overflow.
        ignoredSamples.put(id, previous == null ? 1 : Math.min(1_000_000, previous + 1));
    }

    /**
     * Records the reason and drops any stored value for the id, so current() and extraReadings()
     * stop reporting it.
     */
    private void unavailable(int id, String reason) {
        synchronized (lock) {
            if (!properties.containsKey(id)) return;
            propertyProblems.put(id, reason);
            extras.remove(id);
            extraTimes.remove(id);
            if (id == speedId) { speed = Double.NaN; speedAt = 0; }
            else if (id == rpmId) { rpm = Double.NaN; rpmAt = 0; }
            else if (id == throttleId) { throttle = Double.NaN; throttleAt = 0; }
            else if (id == gearId) { gear = "--"; gearAt = 0; }
        }
    }

    /**
     * Maps single-bit gear selection values to labels, for example 8 to "D" and 16 to "1";
     * combined or unknown values give "--".
     */
    private static String gearName(int gear) {
        switch (gear) {
            case 1: return "N";
            case 2: return "R";
            case 4: return "P";
            case 8: return "D";
            case 16: return "1";
            case 32: return "2";
            case 64: return "3";
            case 128: return "4";
            case 256: return "5";
            case 512: return "6";
            case 1024: return "7";
            case 2048: return "8";
            case 4096: return "9";
            default: return "--";
        }
    }

    /**
     * Swaps out the connection objects under the lock and bumps the generation, so in-flight polls
     * and callbacks are discarded. Then unregisters and disconnects outside the lock, ignoring any
     * failure.
     */
    @SuppressWarnings("unchecked")
    private void disconnectCar() {
        final Object oldManager, oldCar, oldCallback;
        synchronized (lock) {
            connectionGeneration++;
            oldManager = manager; oldCar = car; oldCallback = callback;
            manager = null; car = null; callback = null; readProperty = null;
            callbackRegistered = false;
            vendorManager = null; vendorProbes.clear(); vendorProbeGeneration = -1;
            clearValues();
        }
        if (oldManager != null && oldCallback != null) {
            try {
                Class<?> callbackClass = Class.forName(
                        "android.car.hardware.property.CarPropertyManager$CarPropertyEventCallback");
                oldManager.getClass().getMethod("unregisterCallback", callbackClass)
                        .invoke(oldManager, oldCallback);
            } catch (Throwable ignored) {
            }
        }
        if (oldCar != null) {
            try { oldCar.getClass().getMethod("disconnect").invoke(oldCar); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while attachManager() may
     * clear the map.
     */
    private List<Integer> supportedIds() {
        synchronized (lock) { return new ArrayList<>(properties.keySet()); }
    }

    /**
     * Always removes the previous registration first, then sets a GPS state string for each
     * outcome. Updates are requested at 500 ms with no distance limit and delivered on the worker
     * looper.
     */
    private void updateGps() {
        stopGps();
        if (!running || !isGpsEnabled()) {
            synchronized (lock) { gpsState = "GPS 速度未开启"; }
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            synchronized (lock) { gpsState = "GPS 无数据：未授予精确定位权限"; }
            return;
        }
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                synchronized (lock) { gpsState = "GPS 无数据：系统定位/GPS 未开启"; }
                return;
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, gpsListener, worker.getLooper());
            synchronized (lock) { gpsState = "GPS 已开启，等待新鲜速度读数"; }
        } catch (RuntimeException e) {
            synchronized (lock) { gpsState = "GPS 无数据：" + reason(e); }
        }
    }
    /**
     * Set and cleared only from tasks on the worker thread.
     */
    private LocationManager locationManager;
    /**
     * A fix counts only if it is not mocked, has speed and accuracy, accuracy is at most 50 m, the
     * fix time is fresh, and speed lies within 0–130 m/s. On API 26+ the reported speed accuracy
     * must also be at most 3 m/s.
     */
    private final LocationListener gpsListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            // This is the fix's elapsed-clock time in milliseconds, not an age; fresh() compares
            // it with now.
            long gpsAge = location == null ? 0
                    : location.getElapsedRealtimeNanos() / 1000000L;
            boolean valid = location != null && !location.isFromMockProvider()
                    && location.hasSpeed() && location.hasAccuracy()
                    && location.getAccuracy() <= 50 && fresh(gpsAge, now)
                    && location.getSpeed() >= 0
                    && location.getSpeed() <= 130;
            if (valid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && location.hasSpeedAccuracy()) {
                valid = location.getSpeedAccuracyMetersPerSecond() <= 3;
            }
            synchronized (lock) {
                if (!gpsEnabled || !running) return;
                // Stored in kph, so 25 m/s becomes 90 kph; an invalid fix clears the GPS speed
                // instead of keeping an older one.
                gpsSpeed = valid ? location.getSpeed() * 3.6 : Double.NaN;
                gpsAt = valid ? gpsAge : 0;
                gpsState = valid
                        ? "速度来源：GPS（不提供转速、油门或挡位）"
                        : "GPS 无有效速度：读数缺失、精度不足、过期或为模拟定位";
            }
            publish();
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        // No publish here; the next tick or fix carries the new state.
        @Override public void onProviderEnabled(String provider) {
            synchronized (lock) { gpsState = "等待 GPS 速度读数"; }
        }
        @Override public void onProviderDisabled(String provider) {
            synchronized (lock) { gpsSpeed = Double.NaN; gpsAt = 0; gpsState = "GPS 无数据：系统定位已关闭"; }
            publish();
        }
    };

    /**
     * Unregisters the listener and clears any held GPS speed, so a stale fix cannot be used after
     * GPS is switched off.
     */
    private void stopGps() {
        if (locationManager != null) {
            try { locationManager.removeUpdates(gpsListener); }
            catch (RuntimeException ignored) {}
        }
        locationManager = null;
        synchronized (lock) { gpsSpeed = Double.NaN; gpsAt = 0; }
    }

    /**
     * Unwraps reflective wrappers and maps known exception kinds to user-facing text; anything
     * else is reported by its simple class name.
     */
    private static String reason(Throwable throwable) {
        Throwable e = throwable;
        while (e instanceof InvocationTargetException && e.getCause() != null) e = e.getCause();
        if (e instanceof SecurityException) return "读取权限未开放";
        if (e instanceof ClassNotFoundException) return "系统未提供 android.car";
        if (e instanceof NoSuchMethodException) return "系统接口版本不兼容";
        String name = e.getClass().getSimpleName();
        if (name.contains("NotAvailable") || name.contains("NotConnected")) {
            return "车辆服务或属性当前不可用";
        }
        if (name.contains("AccessDenied")) return "车辆拒绝读取";
        return name;
    }

    /**
     * With now = 10000, a value of 7500 is fresh and 6999 is not. A value of 0 or a future value
     * is never fresh.
     */
    private static boolean fresh(long value, long now) {
        return value > 0 && now >= value && now - value <= FRESH_MS;
    }
}
