/*
 * Drives the original instrument cluster through an apply run and a restore run. It talks to the
 * car over FTP sessions opened for each step, and to the local theme service. apply verifies or
 * uploads the native module, uploads the theme files into a fresh nonce directory and switches the
 * theme. It then walks the module through STATUS, ARM and APPLY requests, each published once and
 * confirmed by polling status.json. restore sends RESTORE only while the module reports an
 * unrestored state, then switches back to the empty theme in the journalled directory. Both runs
 * share the static BUSY flag and the journal preferences, whose phase is committed before each car
 * step and read back by state().
 */
package cc.pelvizo.carstudio;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Customises and restores the original instrument cluster with the pinned native module. A journal
 * is committed before every step on the car, so an interrupted run keeps the phase that was in
 * flight and the UI knows a restore is needed. A request whose outcome is uncertain is never sent
 * again.
 */
final class NativeClusterController {
  private static final String PREFS = "native-cluster-journal";
  /** An apply or restore running in this process; callers make new instances, so it is static. */
  private static final AtomicBoolean BUSY = new AtomicBoolean();
  /**
   * poll turns this into nanoseconds, so 30_000 ms becomes a deadline 30_000_000_000 ns after the
   * loop starts.
   */
  private static final long WAIT_MS = 30_000;

  private final Context context;

  NativeClusterController(Context context) {
    this.context = context.getApplicationContext();
  }

  private SharedPreferences journal() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private void journal(SharedPreferences.Editor values) throws IOException {
    // commit() writes synchronously and returns false on failure. Turning that into an IOException
    // stops the run before the car step the record was meant to cover, so the journal never trails
    // the car.
    if (!values.commit()) throw new IOException("原车仪表记录未保存，已停止操作");
  }

  private void journal(String phase) throws IOException {
    journal(journal().edit().putString("phase", phase));
  }

  private static boolean needsRestore(String phase) {
    // Only these three phases mean the car holds nothing of this run. Every other phase, including
    // in-flight ones such as preparing or native_handshake and any unknown string, reports a
    // restore as needed.
    return !Arrays.asList("not_configured", "restored", "failed_not_submitted").contains(phase);
  }

  JSONObject state() {
    SharedPreferences values = journal();
    String phase = values.getString("phase", "not_configured");
    // BUSY is read once so the status text and the busy field agree. While it is set the text
    // hides the phase, and any phase not listed below falls through to the unconfirmed-result
    // text.
    boolean busy = BUSY.get();
    String status = busy ? "原车仪表操作进行中"
        : "not_configured".equals(phase) ? "原车仪表未改动"
        : "active".equals(phase) ? "原车仪表已定制"
        : "entry_ready".equals(phase) ? "原车仪表已就绪，尚未应用"
        : "restored".equals(phase) ? "原车仪表已恢复"
        : "failed_not_submitted".equals(phase) ? "原车仪表设置未提交，车机未改动"
        : "原车仪表结果未确认，请恢复原车仪表";
    JSONObject result = new JSONObject();
    // A failed put is swallowed, so callers may get an object with only some keys set, but never
    // an exception.
    try {
      result.put("phase", phase).put("needsRestore", needsRestore(phase))
          .put("nativeRestored", values.getBoolean("nativeRestored", false))
          .put("busy", busy).put("status", status);
    } catch (Exception ignored) {
    }
    return result;
  }

  private NativeClusterFtp ftp() throws IOException {
    return new NativeClusterFtp(context.getSharedPreferences("car-connection", Context.MODE_PRIVATE)
        .getString("host", "192.168.118.2"), 21, 90_000);
  }

  JSONObject apply(Map<String, Object> codec, OperationProgress progress) throws Exception {
    // The check sits outside the try, so a refused caller never reaches the finally that would
    // clear another run's flag.
    if (!BUSY.compareAndSet(false, true)) throw new IOException("原车仪表操作正在进行，请稍候");
    // Kept so that a failure before anything is sent can put the earlier phase back.
    String previous = journal().getString("phase", "not_configured");
    boolean submitted = false;
    boolean started = false;
    try {
      progress.update("verify", 0, -1);
      NativeClusterAssets assets = new NativeClusterAssets(context);
      NativeClusterProtocol.Design design = NativeClusterProtocol.Design.from(codec);
      if (!NativeClusterTheme.available(context)) throw new IOException("当前设备未发现原厂仪表主题服务");
      String id = NativeClusterProtocol.nonce();
      String directory = NativeClusterProtocol.ROOT + "/" + id;
      // From here on the journal is written; an exception before this line leaves it exactly as it
      // was.
      started = true;
      journal(journal().edit().putString("phase", "preparing").putString("theme", directory)
          .putString("run", "").putBoolean("nativeRestored", false));
      try (NativeClusterFtp ftp = ftp()) {
        for (String path : new String[] {NativeClusterProtocol.ROOT, NativeClusterProtocol.ROOT + "/modules",
            NativeClusterProtocol.MODULE_DIR, NativeClusterProtocol.RUNTIME}) ftp.ensureDirectory(path);
        ftp.chmod(NativeClusterProtocol.RUNTIME, 777);
        // An existing module is only compared, never overwritten. A mismatch aborts while
        // submitted is still false, so the journal returns to the previous phase.
        if (ftp.regular(NativeClusterProtocol.MODULE_FILE)) {
          if (!Arrays.equals(ftp.get(NativeClusterProtocol.MODULE_FILE, assets.module.length), assets.module)) {
            throw new IOException("车机上的原生模块与随包版本不一致，未覆盖");
          }
        } else {
          // submitted is set before the upload starts because a half-finished put may already be
          // on the car. The catch then leaves module_upload_outcome_unknown, which reports a
          // restore as needed.
          submitted = true;
          journal("module_upload_outcome_unknown");
          // The nonce-suffixed part file is read back, made executable and only then renamed, so
          // MODULE_FILE only appears with the full verified content.
          String part = NativeClusterProtocol.MODULE_FILE + ".part-" + NativeClusterProtocol.nonce();
          ftp.put(part, assets.module, progress);
          if (!Arrays.equals(ftp.get(part, assets.module.length), assets.module)) throw new IOException("原生模块回读不一致");
          ftp.chmod(part, 755);
          ftp.rename(part, NativeClusterProtocol.MODULE_FILE, false);
        }
        // The directory's last segment is id, the same string switchTheme passes as the theme id
        // and restore later recovers from the path.
        ftp.ensureDirectory(directory);
        upload(ftp, directory + "/" + NativeClusterProtocol.STEM + ".kzb", assets.theme, progress);
        upload(ftp, directory + "/themenone.kzb", assets.empty, progress);
      }
      // Uploaded theme files alone still count as not submitted; only the switch below changes
      // what the cluster shows.
      submitted = true;
      journal("theme_outcome_unknown");
      switchTheme(id, NativeClusterProtocol.STEM, directory);

      // With a null request, poll returns the first status.json it can read, which here only
      // supplies the sequence for the first request.
      journal("native_handshake");
      JSONObject status = poll(null, null);
      // The first request carries the ZERO run id. The run_id it gets back is committed with the
      // next phase before ARM goes out, so a later restore can address that run.
      NativeClusterProtocol.Request request = new NativeClusterProtocol.Request(NativeClusterProtocol.ZERO,
          NativeClusterProtocol.nonce(), NativeClusterProtocol.next(status), "STATUS", design);
      status = send(request, null);
      String run = status.getString("run_id");
      journal(journal().edit().putString("phase", "native_arm_outcome_unknown").putString("run", run));
      status = send(new NativeClusterProtocol.Request(run, NativeClusterProtocol.nonce(),
          NativeClusterProtocol.next(status), "ARM", design), null);
      // entry_ready is committed once ARM is confirmed; if the following commit fails, that phase
      // is what stays recorded.
      journal("entry_ready");
      journal("native_apply_outcome_unknown");
      // Each request takes its sequence from the status that confirmed the one before, so STATUS,
      // ARM and APPLY must run in this order.
      send(new NativeClusterProtocol.Request(run, NativeClusterProtocol.nonce(), NativeClusterProtocol.next(status),
          "APPLY", design), "APPLY");
      journal("active");
      return state().put("ok", true).put("design", design.json());
    } catch (Exception error) {
      // Nothing reached the car yet: an earlier customisation still needs its restore.
      if (started && !submitted) journal(needsRestore(previous) ? previous : "failed_not_submitted");
      throw error;
    } finally {
      BUSY.set(false);
    }
  }

  JSONObject restore(OperationProgress progress) throws Exception {
    if (!BUSY.compareAndSet(false, true)) throw new IOException("原车仪表操作正在进行，请稍候");
    try {
      progress.update("verify", 0, -1);
      String directory = journal().getString("theme", "");
      // Without a recorded directory a fresh nonce directory is used, so the empty theme still
      // gets a path whose last segment can serve as theme id.
      if (directory.isEmpty()) directory = NativeClusterProtocol.ROOT + "/" + NativeClusterProtocol.nonce();
      // The directory is committed with restoring so a rerun after an interruption reuses it.
      // Nothing below resets the phase on failure, so needsRestore stays true and restore can
      // simply be run again.
      journal(journal().edit().putString("phase", "restoring").putString("theme", directory));
      JSONObject status = null;
      try (NativeClusterFtp ftp = ftp()) {
        status = NativeClusterProtocol.parse(ftp.get(NativeClusterProtocol.STATUS, 32_768));
      } catch (NativeClusterFtp.ReplyFailure error) {
        // 550: no status file, so the module is not running and only the theme is switched back.
        if (error.code != 550) throw error;
      }
      // A status already reporting restored skips RESTORE, so a rerun after the module confirmed
      // it goes straight to the theme switch.
      if (status != null && !NativeClusterProtocol.restored(status)) {
        journal("native_restore_outcome_unknown");
        send(new NativeClusterProtocol.Request(status.getString("run_id"), NativeClusterProtocol.nonce(),
            NativeClusterProtocol.next(status), "RESTORE", NativeClusterProtocol.Design.defaults()), "RESTORE");
        // Set only after the module confirmed the restored state; when status.json was missing,
        // the flag keeps its earlier value.
        journal(journal().edit().putBoolean("nativeRestored", true));
      }
      journal("restore_theme_outcome_unknown");
      String empty = directory + "/themenone.kzb";
      try (NativeClusterFtp ftp = ftp()) {
        ftp.ensureDirectory(directory);
        // The empty theme is uploaded only when it is not already a regular file there, so a rerun
        // does not rewrite it.
        if (!ftp.regular(empty)) upload(ftp, empty, new NativeClusterAssets(context).empty, progress);
      }
      // The theme id is the directory's last segment: for ROOT + "/abc" it is "abc", matching the
      // id apply used for that directory.
      switchTheme(directory.substring(directory.lastIndexOf('/') + 1), "themenone", empty);
      journal("restored");
      return state().put("ok", true);
    } finally {
      BUSY.set(false);
    }
  }

  /** Uploads through the fixed .part name, reads it back and renames it into place. */
  private static void upload(NativeClusterFtp ftp, String path, byte[] value, OperationProgress progress)
      throws Exception {
    ftp.put(path + ".part", value, progress);
    // A full read-back is compared before the rename, so path never receives unverified bytes.
    if (!Arrays.equals(ftp.get(path + ".part", value.length), value)) throw new IOException("原生仪表资源回读不一致");
    ftp.rename(path + ".part", path, false);
  }

  private void switchTheme(String id, String name, String path) throws Exception {
    // try-with-resources closes the service connection whether or not apply or awaitId throws.
    try (NativeClusterTheme theme = new NativeClusterTheme(context)) {
      theme.connect();
      theme.apply(id, name, path);
      theme.awaitId(id);
    }
  }

  /**
   * Publishes the request once, then reads status.json until the module has taken it. APPLY also
   * waits for the persistent APPLIED phase and RESTORE for the restored state.
   */
  private JSONObject send(NativeClusterProtocol.Request request, String until) throws Exception {
    // The publishing session is closed before polling starts; poll opens a new session for every
    // read.
    try (NativeClusterFtp ftp = ftp()) {
      ftp.publishRequest(request);
    }
    return poll(request, until);
  }

  private JSONObject poll(NativeClusterProtocol.Request request, String until) throws Exception {
    // nanoTime is used for the deadline so wall-clock changes neither stretch nor cut the 30 s
    // wait.
    long deadline = System.nanoTime() + WAIT_MS * 1_000_000L;
    while (true) {
      try (NativeClusterFtp ftp = ftp()) {
        JSONObject status = NativeClusterProtocol.parse(ftp.get(NativeClusterProtocol.STATUS, 32_768));
        if (request == null) return status;
        // A status that does not match the request keeps the loop going. A matching one goes
        // through noError before the until condition is checked.
        if (request.matches(status)) {
          NativeClusterProtocol.noError(status);
          if (until == null
              || "APPLY".equals(until) && "APPLIED".equals(status.getString("phase"))
                  && NativeClusterProtocol.persistent(status)
              || "RESTORE".equals(until) && NativeClusterProtocol.restored(status)) return status;
        }
      } catch (NativeClusterFtp.ReplyFailure error) {
        // A missing status.json is treated like a status not yet updated; any other reply code
        // ends the poll.
        if (error.code != 550) throw error;
      }
      // The deadline is checked after a read, so at least one read always happens. On timeout the
      // request is not published again, and the journal stays at its outcome-unknown phase.
      if (System.nanoTime() >= deadline) throw new IOException("原车仪表未在限定时间内确认；不会自动重发");
      Thread.sleep(500);
    }
  }
}
