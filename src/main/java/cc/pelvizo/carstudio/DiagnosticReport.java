/*
 * Collects a JSON diagnostic report from app, device, display and subsystem state, and keeps three
 * small records in private preferences that feed it: the latest wallpaper transfer evidence, a
 * rolling list of at most 12 wallpaper failures, and a rolling list of at most 12 projection
 * states that skips a state equal to the newest one. The record methods catch and drop any
 * Exception, so diagnostics do not disturb the caller. capture pretty-prints the report for local
 * saving. uploadReport adds event identity, failure details, a display list and calibration, and
 * rejects output over the upload size limit. Free text passes through safeMessage or
 * safeIdentifier before it is stored or reported.
 */
package cc.pelvizo.carstudio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import cc.pelvizo.carstudio.dashboard.VehicleData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds diagnostic reports and keeps a short local history of wallpaper failures and projection state. */
final class DiagnosticReport {
  /**
   * Preferences file shared by all three records; the record methods write it and the report
   * builders read it back.
   */
  private static final String PREFS = "car-assistant-diagnostics";
  private static final String PROJECTION = "projection-history";
  private static final String FAILURES = "wallpaper-failures";
  /**
   * Cap on stored wallpaper failures; the copy loop keeps at most 11 old entries so the list holds
   * no more than 12 after the new one is appended.
   */
  private static final int MAX_FAILURES = 12;
  /**
   * Allow-list of projection keys copied by projectionState; any other key in a state map is
   * dropped from both history and reports.
   */
  private static final String[] PROJECTION_FIELDS = {
    "status",
    "confirmed",
    "displayId",
    "targetDisplayId",
    "actualDisplayId",
    "rendered",
    "renderReady",
    "started",
    "resumed",
    "windowFocus",
    "displayState",
    "displayValid",
    "visibility",
    "event",
    "phase",
    "updatedAt",
    "keyguardLocked",
    "deviceLocked",
    "decorShown",
    "windowVisibility",
    "windowWidth",
    "windowHeight",
    "windowAlphaMilli",
    "windowFlags",
    "renderer"
  };

  private DiagnosticReport() {}

  /**
   * Overwrites the single stored transfer record rather than appending, so reports show only the
   * latest evidence; apply() writes asynchronously.
   */
  static synchronized void recordWallpaperTransfer(Context context, JSONObject evidence) {
    try {
      context
          .getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString("wallpaper-transfer", evidence.toString())
          .apply();
    } catch (Exception ignored) {
    }
  }

  /**
   * Falls back to an empty object both when nothing is stored and when the stored text fails to
   * parse.
   */
  private static JSONObject wallpaperTransfer(Context context) {
    try {
      return new JSONObject(
          context
              .getApplicationContext()
              .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .getString("wallpaper-transfer", "{}"));
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  static synchronized void recordWallpaperFailure(
      Context context, String action, Throwable error, String message) {
    // Only the package and remote apply actions are kept; any other action returns without
    // writing.
    if (!"applyPackage".equals(action) && !"applyRemote".equals(action)) return;
    try {
      Throwable cause = error;
      JSONObject failure =
          new JSONObject()
              .put("timeMs", System.currentTimeMillis())
              .put("action", action)
              .put("errorType", error.getClass().getSimpleName())
              .put("message", safeMessage(message));
      // Walks at most six levels of the cause chain, copies FTP details from the first
      // CarFtp.Failure found, then stops.
      for (int depth = 0; depth < 6 && cause != null; depth += 1, cause = cause.getCause()) {
        if (cause instanceof CarFtp.Failure) {
          ftpDetails(failure, (CarFtp.Failure) cause);
          break;
        }
      }
      SharedPreferences preferences =
          context
              .getApplicationContext()
              .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      JSONArray previous = readArray(preferences, FAILURES);
      JSONArray failures = new JSONArray();
      // Example: with 12 stored entries the loop starts at 12 - 12 + 1 = 1 and copies 11; with 5
      // stored it starts at 0 and copies all 5.
      for (int index = Math.max(0, previous.length() - MAX_FAILURES + 1);
          index < previous.length();
          index += 1) failures.put(previous.get(index));
      failures.put(failure);
      preferences.edit().putString(FAILURES, failures.toString()).apply();
    } catch (Exception ignored) {
    }
  }

  static synchronized void recordProjection(Context context, Map<String, Object> state) {
    try {
      JSONObject event = projectionState(state);
      SharedPreferences preferences =
          context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      JSONArray previous = readArray(preferences, PROJECTION);
      // Compares the serialized text of the new state with the newest stored state, so repeated
      // identical callbacks do not push older entries out of the history.
      if (previous.length() > 0
          && previous
              .getJSONObject(previous.length() - 1)
              .getJSONObject("state")
              .toString()
              .equals(event.toString())) return;
      JSONArray events = new JSONArray();
      // Starts at previous.length() - 11, so 12 stored entries give start index 1 and at most 12
      // remain after appending.
      for (int index = Math.max(0, previous.length() - 11); index < previous.length(); index += 1)
        events.put(previous.get(index));
      events.put(new JSONObject().put("timeMs", System.currentTimeMillis()).put("state", event));
      preferences.edit().putString(PROJECTION, events.toString()).apply();
    } catch (Exception ignored) {
    }
  }

  /**
   * Builds a sanitized copy of a projection state: listed string fields go through safeMessage,
   * booleans are copied, finite numbers are copied, and anything else, including strings under
   * other keys, is omitted.
   */
  private static JSONObject projectionState(Map<String, Object> state) throws Exception {
    JSONObject event = new JSONObject();
    for (String key : PROJECTION_FIELDS) {
      Object value = state.get(key);
      if (("status".equals(key) || "event".equals(key) || "visibility".equals(key))
          && value instanceof String) event.put(key, safeMessage((String) value));
      else if (("phase".equals(key) || "renderer".equals(key)) && value instanceof String)
        event.put(key, safeMessage((String) value));
      else if (value instanceof Boolean) event.put(key, value);
      else if (value instanceof Number) {
        double number = ((Number) value).doubleValue();
        // NaN and infinite values are dropped because JSONObject.put rejects them with a
        // JSONException.
        if (!Double.isNaN(number) && !Double.isInfinite(number)) event.put(key, value);
      }
    }
    return event;
  }

  @SuppressWarnings("unchecked")
  static synchronized byte[] capture(Activity activity, Map<String, Object> screenState)
      throws Exception {
    // Copies the raw screen state first, then replaces a nested projection map with its sanitized
    // form; other entries are kept as given.
    JSONObject state = new JSONObject(screenState);
    Object projection = screenState.get("projection");
    if (projection instanceof Map) {
      state.put("projection", projectionState((Map<String, Object>) projection));
    }
    // Indented with two spaces for a readable saved file, unlike the compact body built by
    // uploadReport.
    return baseReport(activity, state).toString(2).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Adds the main window snapshot into the passed state, mutating it, before embedding it under
   * screenState; capture and uploadReport both build on this shared body.
   */
  private static JSONObject baseReport(Context context, JSONObject state) throws Exception {
    state.put("mainWindow", MainActivity.windowSnapshot());
    return new JSONObject()
        .put("schemaVersion", 1)
        .put("capturedAtMs", System.currentTimeMillis())
        .put("app", ApkUpdater.installed(context))
        .put("installation", InstallDiagnostics.capture(context))
        .put("desktopCards", desktopCards(context))
        .put("vehicleConnection", new JSONObject(VehicleData.get(context).diagnostics()))
        .put("nativeCluster", new NativeClusterController(context).state())
        .put("nativeClusterInspection", NativeClusterInspection.snapshot(context))
        .put(
            "device",
            new JSONObject()
                .put("android", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("manufacturer", safeMessage(Build.MANUFACTURER))
                .put("model", safeMessage(Build.MODEL)))
        .put("screenState", state)
        .put("themeServiceAvailable", new CarThemeApplier(context).available())
        .put(
            "storagePermissions",
            new JSONObject()
                .put(
                    "read",
                    context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                .put(
                    "write",
                    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED))
        .put(
            "wallpaperFailures",
            readArray(
                context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE),
                FAILURES))
        .put("wallpaperTransfer", wallpaperTransfer(context))
        .put(
            "projectionHistory",
            readArray(
                context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE),
                PROJECTION))
        .put("visibilityNote", "首帧和 Android 生命周期不能证明原车仪表合成层持续可见");
  }

  /**
   * Copies only known keys that have the expected type; for example a Long stored where an Integer
   * is expected is left out.
   */
  private static JSONObject desktopCards(Context context) throws Exception {
    Map<String, Object> source = DesktopCards.get(context).state();
    JSONObject state = new JSONObject();
    for (String key :
        new String[] {"available", "enabled", "running", "confirmed", "launcherModeOwned"}) {
      Object value = source.get(key);
      if (value instanceof Boolean) state.put(key, value);
    }
    for (String key : new String[] {"providerInsertCount", "launcherMode"}) {
      Object value = source.get(key);
      if (value instanceof Integer) state.put(key, value);
    }
    for (String key : new String[] {"status", "launcherStatus"}) {
      Object value = source.get(key);
      if (value instanceof String) state.put(key, safeIdentifier((String) value, 64));
    }
    return state;
  }

  /**
   * Overload that builds the upload report without screen calibration.
   */
  static byte[] uploadReport(
      Context context,
      String eventId,
      String installationId,
      String reason,
      long occurredAtMs,
      JSONObject failure,
      Map<String, Object> activeProjection)
      throws Exception {
    return uploadReport(
        context,
        eventId,
        installationId,
        reason,
        occurredAtMs,
        failure,
        activeProjection,
        null);
  }

  static byte[] uploadReport(
      Context context,
      String eventId,
      String installationId,
      String reason,
      long occurredAtMs,
      JSONObject failure,
      Map<String, Object> activeProjection,
      JSONObject calibration)
      throws Exception {
    // Lists at most 16 displays with id, state, validity, flags, real pixel size and whether the
    // private flag is set.
    JSONArray displays = new JSONArray();
    DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    if (manager != null) {
      for (Display display : manager.getDisplays()) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        displays.put(
            new JSONObject()
                .put("id", display.getDisplayId())
                .put("state", display.getState())
                .put("valid", display.isValid())
                .put("flags", display.getFlags())
                .put("width", metrics.widthPixels)
                .put("height", metrics.heightPixels)
                .put("private", (display.getFlags() & Display.FLAG_PRIVATE) != 0));
        if (displays.length() >= 16) break;
      }
    }
    // currentId is always -1 in uploaded reports.
    JSONObject screenState = new JSONObject().put("displays", displays).put("currentId", -1);
    // An active projection is sanitized fresh; otherwise the newest stored history state is
    // reused, and with no history the projection key is absent.
    if (activeProjection != null) {
      screenState.put("projection", projectionState(activeProjection));
    } else {
      JSONArray projectionHistory =
          readArray(
              context.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
              PROJECTION);
      if (projectionHistory.length() > 0) {
        screenState.put(
            "projection",
            projectionHistory.getJSONObject(projectionHistory.length() - 1).getJSONObject("state"));
      }
    }
    JSONObject report =
        baseReport(context, screenState)
            .put("eventId", eventId)
            .put("installationId", installationId)
            .put("reason", reason)
            .put("occurredAtMs", occurredAtMs)
            .put("failure", failure);
    if (calibration != null) report.put("screenCalibration", calibration);
    byte[] bytes = report.toString().getBytes(StandardCharsets.UTF_8);
    // Throws instead of truncating when the compact UTF-8 body exceeds the upload limit, so
    // callers must handle IOException.
    if (bytes.length > DiagnosticUploadRules.MAX_BYTES) throw new IOException("诊断超过大小限制");
    return bytes;
  }

  /**
   * Builds a failure object for upload from the sanitized action, message and error type, up to 24
   * frames taken from the app's own Java stack frames across six cause levels, FTP details from
   * any CarFtp.Failure reached in that chain, and matching Dart package frames. When error is
   * null, unknownType becomes the error type and no Java frames are collected.
   */
  static JSONObject failure(
      String action, Throwable error, String unknownMessage, String unknownType, List<?> flutterFrames)
      throws Exception {
    JSONObject result =
        new JSONObject()
            .put("action", safeIdentifier(action, 64))
            .put("message", safeMessage(unknownMessage))
            .put(
                "errorType",
                safeIdentifier(
                    error != null ? error.getClass().getSimpleName() : unknownType, 128));
    JSONArray frames = new JSONArray();
    Throwable cursor = error;
    for (int depth = 0;
        depth < 6 && cursor != null && frames.length() < 24;
        depth += 1, cursor = cursor.getCause()) {
      for (StackTraceElement element : cursor.getStackTrace()) {
        // Frames from classes outside the app's package are skipped, keeping library and platform
        // frames out of the report.
        if (!element.getClassName().startsWith("cc.pelvizo.carstudio.")) continue;
        String source = element.getFileName();
        // File names that are null or fall outside a plain 1 to 80 character set become Unknown.
        if (source == null || !source.matches("[A-Za-z0-9_$.-]{1,80}")) source = "Unknown";
        String frame = element.getClassName() + "." + element.getMethodName()
            + "(" + source + ":" + element.getLineNumber() + ")";
        // Each frame is cut to 240 characters.
        frames.put(frame.length() > 240 ? frame.substring(0, 240) : frame);
        if (frames.length() >= 24) break;
      }
      if (cursor instanceof CarFtp.Failure) {
        ftpDetails(result, (CarFtp.Failure) cursor);
      }
    }
    // 只接受 package:car_assistant 的 Dart 源码位置，避免把任意消息、路径或URL上传为诊断。
    if (flutterFrames != null) {
      // Non-string items and lines without a matching Dart location are skipped; the 24-frame cap
      // also counts the Java frames, so Dart frames may be cut off.
      for (Object item : flutterFrames) {
        if (!(item instanceof String)) continue;
        String frame = safeFlutterFrame((String) item);
        if (!frame.isEmpty()) frames.put(frame);
        if (frames.length() >= 24) break;
      }
    }
    result.put("frames", frames);
    return result;
  }

  /**
   * Copies FTP fields into target, limiting the operation to 16 and the hint to 32 safe identifier
   * characters; the numeric codes are copied as they are.
   */
  private static void ftpDetails(JSONObject target, CarFtp.Failure failure) throws Exception {
    target
        .put("ftpOperation", safeIdentifier(failure.operation, 16))
        .put("ftpReplyCode", failure.replyCode)
        .put("ftpDirectoryDepth", failure.directoryDepth)
        .put("ftpMkdirReplyCode", failure.mkdirReplyCode)
        .put("ftpReplyHint", safeIdentifier(failure.replyHint, 32));
  }

  /**
   * Returns only the matched location, e.g. "at f (package:car_assistant/ui/home.dart:42:7)"
   * yields package:car_assistant/ui/home.dart:42:7; input over 1000 characters, no match, or a
   * match over 240 characters yields an empty string.
   */
  static String safeFlutterFrame(String value) {
    if (value == null || value.length() > 1_000) return "";
    Matcher matcher = Pattern
        .compile("package:car_assistant/([A-Za-z0-9_/-]+\\.dart):(\\d{1,7})(?::(\\d{1,7}))?")
        .matcher(value);
    if (!matcher.find()) return "";
    String frame = matcher.group();
    return frame.length() <= 240 ? frame : "";
  }

  /**
   * Replaces each character outside letters, digits, underscore, dot, dollar and hyphen with an
   * underscore, then truncates; e.g. "apply remote!" becomes apply_remote_, and null becomes
   * unknown.
   */
  static String safeIdentifier(String value, int maximumLength) {
    if (value == null) return "unknown";
    String through = value.replaceAll("[^A-Za-z0-9_.$-]", "_");
    return through.length() > maximumLength ? through.substring(0, maximumLength) : through;
  }

  /**
   * Missing or unparseable stored text yields an empty array, so a corrupted record starts over
   * instead of failing.
   */
  private static JSONArray readArray(SharedPreferences preferences, String key) {
    try {
      return new JSONArray(preferences.getString(key, "[]"));
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  /**
   * Uses local time to the second, so two exports in the same second get the same name.
   */
  static String fileName() {
    return "car-assistant-diagnostics-"
        + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())
        + ".json";
  }

  /**
   * Null becomes an empty string; input is cut to 2000 characters before the regex passes and to
   * 240 after them, which bounds both regex work and report size.
   */
  static String safeMessage(String value) {
    if (value == null) return "";
    String through = value.length() > 2_000 ? value.substring(0, 2_000) : value;
    // 诊断会离开车内；保守脱敏URL、长令牌和路径，并适度控制日志体积。
    through = through.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", " ");
    // URLs with the listed schemes are replaced up to the next whitespace or closing punctuation.
    through =
        through.replaceAll(
            "(?i)\\b(?:https?|ftp|file|content)://[^\\s，。；）)]+", "[地址已省略]");
    // Replaces the value after a bearer prefix, or after a credential keyword followed by a colon
    // or equals sign.
    through =
        through.replaceAll(
            "(?i)(?:bearer\\s+|(?:token|password|passwd|secret|authorization|密码|令牌)\\s*[:=：]\\s*(?:bearer\\s+)?)\\S+",
            "[凭据已省略]");
    // Masks Windows drive paths, paths starting with a slash that is not preceded by a letter,
    // digit, underscore or slash, and paths under common Android and Unix roots.
    through =
        through.replaceAll(
            "(?i)(?:[a-z]:[\\\\/]|(?<![\\p{L}\\p{N}_/])/|"
                + "/(?:data|storage|sdcard|mnt|system|vendor|cache|var|home|Users)/)[^\\s，。；）)]+",
            "[路径已省略]");
    // IPv4-style addresses, with an optional port, are masked.
    through =
        through.replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d+)?\\b", "[地址已省略]");
    // Masks any word of 32 or more letters, digits, underscores or hyphens, which covers long
    // tokens and hashes.
    through = through.replaceAll("(?i)\\b[a-z0-9_-]{32,}\\b", "[标识已省略]");
    return through.length() > 240 ? through.substring(0, 240) : through;
  }
}
