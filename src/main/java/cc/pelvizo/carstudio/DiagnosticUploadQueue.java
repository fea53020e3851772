/*
 * Keeps diagnostic reports in an on-disk queue and uploads them through a JobScheduler job, gated
 * by an "enabled" setting and a consent "epoch" held in shared preferences. Events are queued
 * either on the caller's thread under LOCK or on the single DISK thread. enqueueLocked drops
 * repeat reports, writes the report to DiagnosticQueueStore and then schedules the job. drain,
 * which the job service runs, posts queued entries outside the lock and removes each one only
 * after re-checking the setting, the epoch and the server configuration key. setEnabled increments
 * the epoch on each toggle, so any work that captured an older epoch is discarded.
 */
package cc.pelvizo.carstudio;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

final class DiagnosticUploadQueue {
  static final int JOB_ID = 72821;
  private static final String PREFS = "car-assistant-diagnostic-upload";
  /**
   * Guards every read and write of the preferences and the queue store. It must be reentrant
   * because drain calls needsRetry while it already holds the lock.
   */
  private static final ReentrantLock LOCK = new ReentrantLock();
  /**
   * Stops a second drain loop from starting in this process while one is running. state reports it
   * as "uploading".
   */
  private static final AtomicBoolean DRAINING = new AtomicBoolean();
  /**
   * A single daemon worker runs asynchronous enqueues one at a time, in the order they were
   * submitted, and does not keep the process alive.
   */
  private static final ExecutorService DISK = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "diagnostic-queue");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * drain polls this before each upload and again after the response, so it can stop part way
   * through the batch.
   */
  interface Cancelled {
    boolean get();
  }

  private DiagnosticUploadQueue() {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static DiagnosticQueueStore store(Context context) throws IOException {
    return new DiagnosticQueueStore(new File(context.getFilesDir(), "diagnostic-upload-queue"));
  }

  private static boolean enabled(Context context) {
    return prefs(context).getBoolean("enabled", true);
  }

  private static long epoch(Context context) {
    return prefs(context).getLong("epoch", 0);
  }

  /**
   * Runs on DISK. When diagnostics are off, it empties the queue and cancels the job. Otherwise it
   * resolves the configuration key, reads the store and schedules the job if entries remain. Any
   * failure ends up only as lastError.
   */
  static void initialize(Context context) {
    Context app = context.getApplicationContext();
    try {
      DISK.execute(() -> {
        LOCK.lock();
        try {
          if (!enabled(app)) {
            store(app).clear();
            cancelJob(app);
            return;
          }
          ServerClient.diagnosticConfigurationKey(app);
          store(app).entries(System.currentTimeMillis());
          scheduleLocked(app, false);
        } catch (Throwable ignored) {
          setError(app, "诊断队列暂不可用");
        } finally {
          LOCK.unlock();
        }
      });
    } catch (RuntimeException ignored) {
      // 执行器不可用时跳过后台恢复。
    }
  }

  static void recordOperationFailure(
      Context context,
      String operation,
      String code,
      String message,
      Throwable error) {
    // Skips failures of the diagnostic operations themselves, so reporting never records its own
    // errors. It also skips cancellation, closed-activity, busy and unimplemented codes, which are
    // not faults.
    if (operation == null
        || operation.startsWith("diagnostic")
        || operation.startsWith("setDiagnostic")
        || operation.startsWith("retryDiagnostic")
        || "reportClientError".equals(operation)
        || "exportDiagnostics".equals(operation)
        || "cancelled".equals(code)
        || "activity_closed".equals(code)
        || "busy".equals(code)
        || "not_implemented".equals(code)) {
      return;
    }
    try {
      enqueueAsync(
          context,
          "operation_error",
          DiagnosticReport.failure(operation, error, message, code, null),
          null);
    } catch (Exception ignored) {
      // 诊断不可改变用户看到的原操作错误。
    }
  }

  static void installObservation(Context context, String dispatch) {
    try {
      enqueueAsync(
          context,
          "installation_observation",
          DiagnosticReport.failure(dispatch, null, "安装状态观察", "Observation", null),
          null);
    } catch (Exception ignored) {
      // 诊断失败不影响调用方。
    }
  }

  static void wallpaperObservation(Context context) {
    try {
      enqueueAsync(
          context,
          "wallpaper_observation",
          DiagnosticReport.failure(
              "wallpaper_completed",
              null,
              "主题接口已回执，双屏画面待实车确认",
              "Observation",
              null),
          null);
    } catch (Exception ignored) {
      // 诊断失败不影响调用方。
    }
  }

  static void vehicleObservation(Context context) {
    try {
      enqueueAsync(
          context,
          "vehicle_observation",
          DiagnosticReport.failure("vehicle_connection", null, "车辆读取状态观察", "Observation", null),
          null);
    } catch (Exception ignored) {
      // 诊断失败不影响调用方。
    }
  }

  /**
   * Returns the current epoch as a consent token, or -1 when diagnostics are off. The epoch starts
   * at 0 and only grows, so the check `epoch >= 0` below rejects that -1.
   */
  static long readonlyInspectionConsent(Context context) {
    return enabled(context) ? epoch(context) : -1;
  }

  static boolean readonlyInspectionConsented(Context context, long epoch) {
    return epoch >= 0 && enabled(context) && epoch(context) == epoch;
  }

  /**
   * 仅当诊断仍开启且设置纪元与先前取得的同意一致时，才排入只读仪表观察。
   */
  static void clusterReadonlyObservation(Context context, long epoch) {
    if (!readonlyInspectionConsented(context, epoch)) {
      return;
    }
    Context app = context.getApplicationContext();
    try {
      JSONObject failure = DiagnosticReport.failure(
          "cluster_readonly_observation",
          null,
          "原生仪表只读状态观察",
          "Observation",
          null);
      // The caller's epoch is passed through unchanged. If the setting toggles between the consent
      // check and this task, enqueueLocked sees a newer epoch and drops the event.
      DISK.execute(() -> {
        LOCK.lock();
        try {
          enqueueLocked(app, "vehicle_observation", failure, null, epoch);
        } catch (Throwable ignored) {
          setError(app, "只读仪表诊断未能保存");
        } finally {
          LOCK.unlock();
        }
      });
    } catch (Exception ignored) {
      // 排队失败不能改变只读检查结果。
    }
  }

  /**
   * Copies the payload before another thread uses it. A null payload throws inside this try and is
   * ignored.
   */
  static void enqueueProjection(
      Context context,
      String reason,
      Map<String, Object> payload) {
    try {
      boolean launchObservation = "launch_observation".equals(reason);
      enqueueAsync(
          context,
          "projection_issue",
          DiagnosticReport.failure(
              reason,
              null,
              launchObservation ? "主驾启动后状态观察" : "主驾显示异常",
              launchObservation ? "Observation" : "ProjectionFailure",
              null),
          new LinkedHashMap<>(payload));
    } catch (Exception ignored) {
      // 诊断存储不可用时不影响投屏流程。
    }
  }

  static void enqueueCrash(Context context, Throwable thrown) {
    boolean locked = false;
    try {
      // Runs on the crashing thread instead of DISK, and waits at most 100 ms for the lock so a
      // crash handler never blocks on a lock held elsewhere. If the lock is not acquired, the
      // crash is not recorded.
      locked = LOCK.tryLock(100, TimeUnit.MILLISECONDS);
      if (locked && enabled(context)) {
        enqueueLocked(
            context,
            "native_crash",
            DiagnosticReport.failure(
                "uncaught_exception",
                thrown,
                "原生运行异常",
                null,
                null),
            null,
            epoch(context));
      }
    } catch (Throwable ignored) {
      // 崩溃记录失败时静默放弃，不干扰崩溃处理。
    } finally {
      if (locked) {
        LOCK.unlock();
      }
    }
  }

  /**
   * Reads the epoch under the lock on the caller's thread and hands it to the DISK task. For
   * example, with epoch 3 captured and the user disabling (epoch becomes 4) before the task runs,
   * enqueueLocked returns null and nothing is stored.
   */
  private static void enqueueAsync(
      Context context,
      String reason,
      JSONObject failure,
      Map<String, Object> projection) {
    Context app = context.getApplicationContext();
    long epoch;
    LOCK.lock();
    try {
      if (!enabled(app)) {
        return;
      }
      epoch = epoch(app);
    } finally {
      LOCK.unlock();
    }
    try {
      DISK.execute(() -> {
        LOCK.lock();
        try {
          enqueueLocked(app, reason, failure, projection, epoch);
        } catch (Throwable ignored) {
          setError(app, "诊断未能保存，将保留本地导出入口");
        } finally {
          LOCK.unlock();
        }
      });
    } catch (RuntimeException ignored) {
      // 执行器不可用时丢弃该事件。
    }
  }

  static Map<String, Object> clientError(
      Context context,
      Map<String, Object> payload) throws Exception {
    // A missing or non-string kind counts as "flutter_error". Any kind other than that or
    // "manual_test" is rejected.
    String kind = payload.get("kind") instanceof String ? (String) payload.get("kind") : "flutter_error";
    boolean manual = "manual_test".equals(kind);
    if (!manual && !"flutter_error".equals(kind)) {
      throw new IOException("诊断类型无效");
    }
    String message = manual
        ? "诊断通道测试"
        : payload.get("message") instanceof String
        ? (String) payload.get("message")
        : "Flutter 界面异常";
    String type = manual
        ? "ManualTest"
        : payload.get("errorType") instanceof String
        ? (String) payload.get("errorType")
        : "FlutterError";
    // Stack frames are capped at 24. For example, a list of 30 frames is cut to subList(0, 24),
    // and a non-list value becomes empty.
    List<?> frames = payload.get("frames") instanceof List ? (List<?>) payload.get("frames") : Collections.emptyList();
    JSONObject failure = DiagnosticReport.failure(
        kind,
        null,
        message,
        type,
        frames.size() > 24 ? frames.subList(0, 24) : frames);
    LOCK.lock();
    try {
      // Queues synchronously, so the result can report whether the event was stored. When
      // disabled, enqueueLocked returns null, giving queued false and an empty id.
      String eventId = enqueueLocked(
          context,
          manual ? "manual_test" : "flutter_error",
          failure,
          null,
          epoch(context));
      Map<String, Object> result = stateLocked(context);
      result.put("queued", eventId != null);
      result.put("queuedEventId", eventId == null ? "" : eventId);
      return result;
    } finally {
      LOCK.unlock();
    }
  }

  /**
   * First half of a two-step submission: the epoch returned here must be passed back to
   * submitScreenCalibration.
   */
  static long screenCalibrationConsent(Context context) throws IOException {
    LOCK.lock();
    try {
      if (!enabled(context)) {
        throw new IOException("诊断上传已关闭，请在设置中开启后提交");
      }
      return epoch(context);
    } finally {
      LOCK.unlock();
    }
  }

  static Map<String, Object> submitScreenCalibration(
      Context context,
      Map<String, Object> payload,
      long epoch) throws Exception {
    // Validation runs before the lock is taken. Unlike the other paths, a disabled or stale epoch
    // is reported to the caller as an exception instead of being silently dropped.
    JSONObject calibration = ScreenCalibration.validate(payload);
    JSONObject failure = DiagnosticReport.failure(
        "screen_calibration", null, "屏幕校准坐标", "Observation", null);
    LOCK.lock();
    try {
      if (!enabled(context)) {
        throw new IOException("诊断上传已关闭，请在设置中开启后提交");
      }
      if (epoch(context) != epoch) {
        throw new IOException("诊断设置已更改，请重新提交");
      }
      String eventId = enqueueLocked(
          context, "screen_calibration", failure, null, epoch, calibration);
      Map<String, Object> result = new LinkedHashMap<>();
      // Always false, because this only queues the calibration; the upload happens later in drain.
      result.put("sent", false);
      result.put("queued", eventId != null);
      result.put("eventId", eventId == null ? "" : eventId);
      return result;
    } finally {
      LOCK.unlock();
    }
  }

  private static String enqueueLocked(
      Context context,
      String reason,
      JSONObject failure,
      Map<String, Object> projection,
      long epoch) throws Exception {
    return enqueueLocked(context, reason, failure, projection, epoch, null);
  }

  private static String enqueueLocked(
      Context context,
      String reason,
      JSONObject failure,
      Map<String, Object> projection,
      long epoch,
      JSONObject screenCalibration)
      throws Exception {
    // The final gate for every enqueue. A null return means "not queued".
    if (!enabled(context) || epoch(context) != epoch) {
      return null;
    }
    SharedPreferences preferences = prefs(context);
    long nowMs = System.currentTimeMillis();
    // Identical reason and failure JSON give the same SHA-256 key, which is how repeat reports are
    // recognised.
    String fingerprint = sha(reason + ":" + failure.toString());
    JSONObject throttle;
    try {
      // A missing or corrupt throttle map starts empty instead of blocking enqueues.
      throttle = new JSONObject(preferences.getString("throttle", "{}"));
    } catch (Exception ignored) {
      throttle = new JSONObject();
    }
    // Calibrations and manual tests are never throttled. Other reports are dropped while
    // DiagnosticUploadRules.throttled still considers their last timestamp recent.
    if (screenCalibration == null
        && !"manual_test".equals(reason)
        && DiagnosticUploadRules.throttled(throttle.optLong(fingerprint, 0L), nowMs)) {
      return null;
    }
    String keyFingerprint = ServerClient.diagnosticConfigurationKey(context);
    String installationId = preferences.getString("installationId", "");
    // The installation id is created lazily and committed synchronously. If it cannot be saved,
    // the method throws before any report is written with that id.
    if (!DiagnosticUploadRules.uuid(installationId)) {
      installationId = UUID.randomUUID().toString();
      if (!preferences.edit().putString("installationId", installationId).commit()) {
        throw new IOException("诊断安装标识未保存");
      }
    }
    String eventId = UUID.randomUUID().toString();
    byte[] payload = DiagnosticReport.uploadReport(
        context, eventId, installationId, reason, nowMs, failure, projection, screenCalibration);
    // The report is stored before the throttle map is updated. If storing throws, no timestamp is
    // recorded and a retry is not suppressed.
    store(context).add(keyFingerprint, payload, nowMs);
    // Keys are copied first so that removing expired entries does not modify the map while its key
    // iterator is in use.
    ArrayList<String> expiredKeys = new ArrayList<>();
    for (Iterator<String> iterator = throttle.keys(); iterator.hasNext(); ) {
      expiredKeys.add(iterator.next());
    }
    for (String key : expiredKeys) {
      if (!DiagnosticUploadRules.throttled(throttle.optLong(key, 0L), nowMs)) {
        throttle.remove(key);
      }
    }
    // Trims to 63 entries before adding, so the map never exceeds 64. Each pass removes whichever
    // key keys() yields first.
    while (throttle.length() >= 64) {
      throttle.remove(throttle.keys().next());
    }
    throttle.put(fingerprint, nowMs);
    // Written with apply rather than commit, so a lost throttle update only allows a repeat
    // report.
    preferences.edit().putString("throttle", throttle.toString()).apply();
    // For calibrations, a scheduling failure is caught because the entry is already persisted and
    // the caller still receives its eventId.
    if (screenCalibration == null) {
      scheduleLocked(context, false);
    } else {
      try {
        scheduleLocked(context, false);
      } catch (Exception ignored) {
        // 校准不能因为后台调度暂时不可用丢失，队列记录已经持久化。
        setError(context, "校准已保存，联网后将自动上传");
      }
    }
    return eventId;
  }

  static Map<String, Object> state(Context context) {
    LOCK.lock();
    try {
      return stateLocked(context);
    } finally {
      LOCK.unlock();
    }
  }

  /**
   * Every call re-reads the preferences and the store. Store errors show up as zero pending
   * entries.
   */
  private static Map<String, Object> stateLocked(Context context) {
    int pending;
    try {
      pending = store(context).entries(System.currentTimeMillis()).size();
    } catch (Exception ignored) {
      pending = 0;
    }
    SharedPreferences preferences = prefs(context);
    Map<String, Object> state = new LinkedHashMap<>();
    state.put("enabled", enabled(context));
    state.put("pending", pending);
    state.put("lastSuccessAtMs", preferences.getLong("lastSuccessAtMs", 0));
    state.put("lastError", preferences.getString("lastError", ""));
    state.put("lastEventId", preferences.getString("lastEventId", ""));
    state.put("uploading", DRAINING.get());
    return state;
  }

  static Map<String, Object> setEnabled(Context context, boolean value) throws Exception {
    LOCK.lock();
    try {
      SharedPreferences preferences = prefs(context);
      // The flag and the incremented epoch are committed together. For example, epoch 5 becomes 6,
      // which invalidates any consent token and any in-flight drain that captured 5.
      if (!preferences.edit().putBoolean("enabled", value).putLong("epoch", epoch(context) + 1).commit()) {
        throw new IOException("诊断设置未保存");
      }
      // Disabling cancels the scheduled and the running job, deletes all queued reports, and
      // clears the error and the throttle history.
      if (!value) {
        cancelJob(context);
        DiagnosticUploadJobService.cancelActive();
        store(context).clear();
        preferences.edit().putString("lastError", "").remove("throttle").apply();
      } else {
        scheduleLocked(context, false);
      }
      return stateLocked(context);
    } finally {
      LOCK.unlock();
    }
  }

  static Map<String, Object> retry(Context context) {
    LOCK.lock();
    try {
      try {
        if (enabled(context)) {
          // Replacing cancels both the pending job and the active run, so the upload restarts
          // immediately instead of waiting for backoff.
          scheduleLocked(context, true);
        }
        return stateLocked(context);
      } catch (Exception ignored) {
        setError(context, "暂时无法安排诊断重试");
        return stateLocked(context);
      }
    } finally {
      LOCK.unlock();
    }
  }

  static boolean needsRetry(Context context) {
    LOCK.lock();
    try {
      return enabled(context) && store(context).entries(System.currentTimeMillis()).size() > 0;
    } catch (Exception ignored) {
      return false;
    } finally {
      LOCK.unlock();
    }
  }

  /**
   * The owner's cleanup, the cancel and the reschedule all happen under one lock hold. A new job
   * is created only if entries remain.
   */
  static void finishIdle(Context context, Runnable ownerCleanup) {
    LOCK.lock();
    try {
      ownerCleanup.run();
      cancelJob(context);
      scheduleLocked(context, false);
    } catch (Exception ignored) {
      setError(context, "暂时无法安排诊断重试");
    } finally {
      LOCK.unlock();
    }
  }

  /**
   * Does nothing when diagnostics are off or the queue is empty. Without replace, an already
   * pending job is left as it is.
   */
  private static void scheduleLocked(Context context, boolean replace) throws Exception {
    if (!enabled(context) || store(context).entries(System.currentTimeMillis()).isEmpty()) {
      return;
    }
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler == null) {
      setError(context, "系统未提供后台诊断调度");
      return;
    }
    if (!replace && scheduler.getPendingJob(JOB_ID) != null) {
      return;
    }
    if (replace) {
      scheduler.cancel(JOB_ID);
      DiagnosticUploadJobService.cancelActive();
    }
    // The job survives reboots (setPersisted), waits for any network connection, and backs off
    // exponentially from 30 s after a failed run.
    JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, DiagnosticUploadJobService.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPersisted(true)
        .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .build();
    if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
      setError(context, "系统尚未接受诊断重试任务");
    }
  }

  private static void cancelJob(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler != null) {
      scheduler.cancel(JOB_ID);
    }
  }

  /**
   * Returns whether work remains, so the job can ask to be rescheduled. A concurrent caller skips
   * uploading and only reports that.
   */
  static boolean drain(Context context, Cancelled cancelled) {
    if (!DRAINING.compareAndSet(false, true)) {
      return needsRetry(context);
    }
    try {
      long deadline = SystemClock.elapsedRealtime() + 120_000;
      // Each run handles at most 5 entries within 120 s. Entries that are discarded for a stale
      // configuration key count toward the 5 as well.
      for (int uploaded = 0; uploaded < 5
          && SystemClock.elapsedRealtime() < deadline; uploaded++) {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
          return needsRetry(context);
        }
        DiagnosticQueueStore.Entry entry;
        long epoch;
        LOCK.lock();
        try {
          if (!enabled(context)) {
            return false;
          }
          epoch = epoch(context);
          List<DiagnosticQueueStore.Entry> pending =
              store(context).entries(System.currentTimeMillis());
          if (pending.isEmpty()) {
            return false;
          }
          entry = pending.get(0);
          // An entry tied to an older server configuration is deleted instead of being sent to the
          // new server.
          if (!entry.configurationKey.equals(ServerClient.diagnosticConfigurationKey(context))) {
            store(context).remove(entry);
            setError(context, "服务器配置已更换，旧诊断已清理");
            continue;
          }
        } catch (Exception ignored) {
          setError(context, "诊断暂未送达，将在联网后重试");
          return true;
        } finally {
          LOCK.unlock();
        }
        // The network call runs without the lock, so enqueues and settings changes are not blocked
        // while it runs. Any exception from posting or acknowledgment falls into the catch below.
        try {
          if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            return needsRetry(context);
          }
          long acknowledgedAt = DiagnosticUploadRules.acknowledged(
              ServerClient.postDiagnostic(context, entry.payload, entry.configurationKey), entry.eventId);
          LOCK.lock();
          try {
            // If the setting toggled or the job was cancelled during the upload, the entry is
            // neither recorded nor removed here.
            if (!enabled(context) || epoch(context) != epoch || cancelled.get()) {
              return needsRetry(context);
            }
            if (!entry.configurationKey.equals(ServerClient.diagnosticConfigurationKey(context))) {
              return true;
            }
            // The success record is committed before the entry is removed. If the commit fails,
            // the exception keeps the entry queued for another attempt.
            if (!prefs(context).edit()
                .putLong("lastSuccessAtMs", acknowledgedAt)
                .putString("lastEventId", entry.eventId)
                .putString("lastError", "")
                .commit()) {
              throw new IOException("诊断回执未能持久保存");
            }
            store(context).remove(entry);
          } finally {
            LOCK.unlock();
          }
        } catch (Exception ignored) {
          LOCK.lock();
          try {
            // The error is written only when settings are unchanged, so it does not reappear after
            // disabling has cleared lastError.
            if (enabled(context) && epoch(context) == epoch) {
              setError(context, "诊断未获服务器确认，将自动重试");
            }
          } finally {
            LOCK.unlock();
          }
          return needsRetry(context);
        }
      }
      return needsRetry(context);
    } finally {
      // Cleared on every exit path, including early returns and exceptions.
      DRAINING.set(false);
    }
  }

  private static void setError(Context context, String message) {
    prefs(context).edit().putString("lastError", message).apply();
  }

  /**
   * Produces 64 lowercase hex characters. `item & 0xff` keeps negative bytes from being
   * sign-extended.
   */
  private static String sha(String value) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder result = new StringBuilder();
    for (byte item : hash) {
      result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    return result.toString();
  }
}
