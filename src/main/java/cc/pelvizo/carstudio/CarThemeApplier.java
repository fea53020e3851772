/*
 * Applies a wallpaper package. apply verifies the zip, publishes its resources, stages a copy of
 * the kzb in app storage and uploads it over FTP, then talks to the theme service by binder
 * transactions. After registering the Confirm callback it runs the probe sequence, waits up to 15
 * s for a matching callback and runs the day/night refresh sequence. It reports the outcome with
 * callback counters, which are also recorded in the diagnostic report. WallpaperCleanup is told of
 * each stage in order: prepared, probe, requested, confirmed, refreshed.
 */
package cc.pelvizo.carstudio;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Applies a wallpaper package to the car: publishes its files under Download/paper, uploads the
 * kzb over the car's FTP, has the theme service load it through a probe name first (so an
 * unchanged path is reloaded) and then refreshes day and night. WallpaperCleanup journals each
 * step before it reaches the car. No anonymous classes here: javac would name the first one
 * CarThemeApplier$1, which is the probe-step class.
 */
final class CarThemeApplier {
  static final String THEME = "patac.manager.theme.IPatacTheme";
  static final String CALLBACK = "patac.manager.theme.IPatacThemeCallback";
  // Theme service codes: 2 (apply) and 4 (current id) as NativeClusterTheme uses them; the
  // callback registration and the kind reads and writes are this app's choice, and the
  // stand-in answers the same.
  static final int APPLY = 2;
  static final int REGISTER_CALLBACK = 5;
  static final int UNREGISTER_CALLBACK = 6;
  static final int GET_THEME = 7;
  static final int SET_THEME = 8;
  // Code 1 of the callback: (String mode, int finished, int error).
  static final int CALLBACK_RESULT = 1;
  static final String NIGHT_ACTION = "patac.intent.action.THEME_NIGHT_MODE";
  /**
   * Shared across all appliers; begin hands out a generation, and only a confirmed apply passes it
   * to watch.
   */
  private static final DeferredObservation OBSERVATION = new DeferredObservation();

  private final Context context;

  CarThemeApplier(Context context) {
    // Keeps the application context, so the applier does not hold on to an activity.
    this.context = context.getApplicationContext();
  }

  boolean available() {
    // Any runtime failure in the availability check counts as not available.
    try {
      return NativeClusterTheme.available(context);
    } catch (RuntimeException error) {
      return false;
    }
  }

  JSONObject apply(File zip, OperationProgress progress) throws Exception {
    progress.update("verify", 0, -1);
    ZipRules.Template template = ZipRules.inspect(zip);
    String sha256 = PackageStore.sha256(zip);
    SharedPreferences settings = context.getSharedPreferences("car-connection", Context.MODE_PRIVATE);
    WallpaperCleanup ownership = new WallpaperCleanup(context);
    WallpaperResources resources = WallpaperResources.publish(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), zip, template, sha256);
    ownership.prepared(resources);
    // The generation is taken before any transfer, so a later watch call belongs to this apply.
    long generation = OBSERVATION.begin();
    JSONObject transfer = new JSONObject();
    WallpaperStaging staging = new WallpaperStaging(context.getFilesDir());
    try {
      File staged = new File(staging.directory, resources.kzb.getName());
      try (InputStream input = new FileInputStream(resources.kzb);
           OutputStream output = new FileOutputStream(staged)) {
        PackageStore.copyLimited(input, output, resources.kzb.length());
      }
      // The copy is limited to the published file's length, and a short staged copy stops the
      // apply before the FTP session opens.
      if (staged.length() != resources.kzb.length()) throw new IOException("壁纸临时文件不完整，未继续应用");
      // The FTP session goes to the host saved in car-connection, on port 21.
      try (CarFtp ftp = new CarFtp(host(settings), 21, "root", "")) {
        // The remote directory is made first from the part of remoteKzb before its last slash; for
        // example, /a/b/c.kzb gives /a/b.
        ftp.mkdir(resources.remoteKzb.substring(0, resources.remoteKzb.lastIndexOf('/')));
        CarFtp.UploadResult upload = ftp.put(resources.remoteKzb, staged, progress);
        transfer.put("verification", upload.verification)
            .put("sizeReplyCode", upload.sizeReplyCode)
            .put("readbackReplyCode", upload.readbackReplyCode);
      }
    } finally {
      // Staging is closed even when the upload fails, and whether its cleanup succeeded goes into
      // the transfer report.
      staging.close();
      transfer.put("stagingCleaned", staging.cleaned);
    }

    Confirm confirm = new Confirm(resources.themeId);
    NativeClusterTheme service = new NativeClusterTheme(context);
    IBinder theme = null;
    try {
      service.connect();
      theme = service.endpoint();
      call(theme, REGISTER_CALLBACK, confirm);
      transfer.put("callbackRegistered", true);
      // The probe path replaces the four-character .kzb suffix; for example, /x/theme.kzb becomes
      // /x/theme_probe.kzb.
      String probe = resources.remoteKzb.substring(0, resources.remoteKzb.length() - 4) + "_probe.kzb";
      // The probe and request stages are journalled before the sequence sends anything.
      ownership.probe(resources, probe);
      ownership.requested(resources);
      progress.update("apply", 0, -1);
      // The probe sequence gets all it needs through one step object, including transfer, where it
      // can mark finalRequested.
      ThemeProbeSequence.run(new CarThemeApplier$1(this, settings, resources, probe, transfer, ownership, theme, confirm));
      // Waits up to 15 seconds for a matching callback. A timeout does not stop the refresh below;
      // it only lowers the reported status.
      boolean confirmed = confirm.state.await(15000);
      if (confirmed) ownership.confirmed(resources);
      boolean refreshed = false;
      // The mode passed is 2 minus the stored setting: auto (2) gives 0, dark (1) gives 1 and
      // light (0) gives 2. A failed refresh is only marked in the report.
      try {
        // The service's own day/night setting (kind 12, written as 0 light, 1 dark, 2 auto) gives
        // the sequence's mode, and kind 18 says whether it was dark.
        ThemeRefreshSequence.run(new Refresh(context, theme, resources, confirm),
            2 - call(theme, GET_THEME, null, 12), call(theme, GET_THEME, null, 18) == 1);
        ownership.refreshed(resources);
        refreshed = true;
      } catch (Exception error) {
        transfer.put("refreshFailed", true);
      }
      boolean refused;
      // The callback binder updates this state from its own transactions, so it is read under its
      // lock. refused means at least one matching callback carried a nonzero error.
      synchronized (confirm.state) {
        refused = confirm.state.matching > 0 && confirm.state.error != 0;
      }
      // Only a confirmed apply schedules the diagnostic observation; the second action is empty.
      if (confirmed) OBSERVATION.watch(generation, () -> DiagnosticUploadQueue.wallpaperObservation(context), () -> { });
      // ok needs finalRequested and no refusal. requestComplete accepts either a confirmation or a
      // finished refresh. status names the furthest stage reached.
      return new JSONObject()
          .put("ok", transfer.optBoolean("finalRequested") && !refused)
          .put("requestComplete", !refused && (confirmed || refreshed))
          .put("callbackConfirmed", confirmed)
          .put("status", refreshed ? "refreshed" : confirmed ? "confirmed" : "requested")
          .put("themeId", resources.themeId)
          .put("files", resources.files);
    } finally {
      // Unregisters only if registration got through. A failing unregister is ignored, so the
      // service still closes and the report is still recorded.
      if (transfer.optBoolean("callbackRegistered")) {
        try {
          call(theme, UNREGISTER_CALLBACK, confirm);
        } catch (Exception ignored) {
        }
      }
      service.close();
      synchronized (confirm.state) {
        transfer.put("callbacks", confirm.state.totalReceived)
            .put("callbacksBeforeArm", confirm.state.beforeArm)
            .put("callbacksObserved", confirm.state.observed)
            .put("callbacksMatching", confirm.state.matching)
            .put("callbackError", confirm.state.error)
            .put("callbackSuccess", confirm.state.success)
            .put("callbackReady", confirm.state.lastReady);
      }
      // The transfer report is recorded on every path, including failures after the upload.
      DiagnosticReport.recordWallpaperTransfer(context, transfer);
    }
  }

  private static String host(SharedPreferences settings) {
    // Without a saved host, a fixed default address is used.
    return settings.getString("host", "192.168.118.2");
  }

  static void renameResource(SharedPreferences settings, String from, String to) throws IOException {
    CarFtp ftp;
    try {
      ftp = new CarFtp(host(settings), 21, "root", "");
    } catch (IOException error) {
      // Nothing was renamed when the session could not even start.
      throw new CarFtp.RenameFailure(error, false);
    }
    // The session is always closed and a failing close is ignored, so the caller sees the rename's
    // own outcome.
    try {
      ftp.rename(from, to);
    } finally {
      try {
        ftp.close();
      } catch (IOException ignored) {
      }
    }
  }

  static void requestApply(IBinder theme, WallpaperResources resources) throws Exception {
    requestApply(theme, resources, resources.remoteKzb);
  }

  /**
   * One apply transaction, laid out as NativeClusterTheme.apply writes it: the two directory
   * levels of the path, then the map {1: path}. It is never resent.
   */
  static void requestApply(IBinder theme, WallpaperResources resources, String path) throws Exception {
    Parcel request = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    // Both parcels are recycled even when the transaction throws.
    try {
      request.writeInterfaceToken(THEME);
      request.writeString(resources.themeId);
      request.writeString(resources.name);
      // The path goes in as the value under key 1 of a one-entry map.
      request.writeMap(Collections.singletonMap(1, path));
      NativeClusterTheme.transact(theme, APPLY, request, reply);
    } finally {
      request.recycle();
      reply.recycle();
    }
  }

  /**
   * Sends the callback binder when given, then the ints, and returns the int the reply carries
   * (0 when it has none).
   */
  private static int call(IBinder theme, int code, IBinder callback, int... values) throws Exception {
    Parcel request = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      request.writeInterfaceToken(THEME);
      if (callback != null) request.writeStrongBinder(callback);
      for (int value : values) request.writeInt(value);
      NativeClusterTheme.transact(theme, code, request, reply);
      // Fewer than four bytes left means the service wrote no int.
      return reply.dataAvail() >= 4 ? reply.readInt() : 0;
    } finally {
      request.recycle();
      reply.recycle();
    }
  }

  /** The binder the theme service calls back with each theme result. */
  static final class Confirm extends Binder {
    final ThemeCallbackState state;

    Confirm(String expected) {
      state = new ThemeCallbackState(expected);
      // Sets the descriptor, so getInterfaceDescriptor reports the callback interface name.
      attachInterface(null, CALLBACK);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Other codes, including interface queries, fall to Binder's default handling.
      if (code != CALLBACK_RESULT) return super.onTransact(code, data, reply, flags);
      data.enforceInterface(CALLBACK);
      // finished is true for any nonzero int.
      state.receive(data.readString(), data.readInt() != 0, data.readInt());
      // A one-way call brings no reply parcel, so the reply is written only when one exists.
      if (reply != null) reply.writeNoException();
      return true;
    }
  }

  /**
   * Gives ThemeRefreshSequence the device actions it needs, acting through this applier's context,
   * theme binder and callback.
   */
  private static final class Refresh implements ThemeRefreshSequence.Host {
    private final Context context;
    private final IBinder theme;
    private final WallpaperResources resources;
    private final Confirm confirm;

    Refresh(Context context, IBinder theme, WallpaperResources resources, Confirm confirm) {
      this.context = context;
      this.theme = theme;
      this.resources = resources;
      this.confirm = confirm;
    }

    @Override public void sleep(long milliseconds) throws Exception {
      Thread.sleep(milliseconds);
    }

    /** True only when the framework reads the new mode back. */
    @Override public boolean androidNight(boolean night) {
      UiModeManager modes = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
      int mode = night ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO;
      modes.setNightMode(mode);
      return modes.getNightMode() == mode;
    }

    @Override public void broadcast(boolean night) {
      // The night flag travels as the boolean extra "night".
      context.sendBroadcast(new Intent(NIGHT_ACTION).putExtra("night", night));
    }

    @Override public void theme(int kind, int value) throws Exception {
      call(theme, SET_THEME, null, kind, value);
    }

    @Override public void reapplyAndAwait() throws Exception {
      // The state is armed before the request goes out, so a callback that arrives during the
      // transaction already finds it armed.
      confirm.state.arm();
      requestApply(theme, resources);
      // Unlike the first confirmation, a missing confirmation here throws instead of only lowering
      // a status.
      if (!confirm.state.await(15000)) throw new IOException("车机未确认壁纸刷新，资源已保留");
    }
  }
}
