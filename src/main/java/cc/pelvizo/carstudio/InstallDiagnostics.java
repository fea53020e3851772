/*
 * Gathers install-related diagnostics. record stores the latest install step and its time in
 * private preferences and also hands the step to DiagnosticUploadQueue. onResume turns a pending
 * settings or installer step into its outcome once the user is back. state pairs the stored step
 * with the current install permission, and capture adds visibility, version, install location,
 * signature and permission facts for this app and two other packages. Most failures are caught and
 * leave a partial result.
 */
package cc.pelvizo.carstudio;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

final class InstallDiagnostics {
  private static final String PREFS = "car-assistant-installation";

  private static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static String permission(Context c) {
    // Before API 26 there is no per-app install grant to query, so the result is reported as
    // legacy instead of calling canRequestPackageInstalls.
    if (Build.VERSION.SDK_INT < 26) return "legacy";
    try {
      return c.getPackageManager().canRequestPackageInstalls() ? "allowed" : "blocked";
    } catch (RuntimeException e) {
      return "unknown";
    }
  }

  /**
   * A failure leaves whatever keys were already put. With nothing stored, status reads none and
   * time reads 0.
   */
  static JSONObject state(Context c) {
    JSONObject out = new JSONObject();
    try {
      SharedPreferences s = prefs(c);
      out.put("permission", permission(c))
          .put("lastStatus", s.getString("status", "none"))
          .put("timeMs", s.getLong("time", 0));
    } catch (Exception ignored) {}
    return out;
  }

  static void record(Context c, String status) {
    try {
      prefs(c).edit()
          .putString("status", status)
          .putLong("time", System.currentTimeMillis())
          .apply();
      // apply updates the in-memory preferences at once and writes to disk later, so a following
      // onResume sees the new status; the same status also goes to the upload queue.
      DiagnosticUploadQueue.installObservation(c, status);
    } catch (Exception ignored) {}
  }

  static void onResume(Context c) {
    try {
      String s = prefs(c).getString("status", "none");
      // Each pending step resolves only once: recording the outcome replaces the status, so a
      // later resume with permission_granted stored does nothing.
      if ("settings_opened".equals(s)) {
        record(c, "allowed".equals(permission(c))
            ? "permission_granted" : "permission_still_blocked");
      } else if ("installer_opened".equals(s)) {
        record(c, "installer_returned_unconfirmed");
      }
    } catch (Exception ignored) {}
  }

  static JSONObject capture(Context c) {
    JSONObject out = state(c);
    JSONArray packages = new JSONArray();
    String[] names = {
        c.getPackageName(), "uni.app.UNIF50B59F", "com.cadillac.wallpaper"
    };
    String[] roles = {"self", "kaidi28", "assistant430"};
    PackageManager pm = c.getPackageManager();
    // Every package gets an entry even on failure, and queryStatus tells whether it was visible,
    // absent or the query threw. Names and roles are paired by index.
    for (int i = 0; i < names.length; i++) {
      JSONObject item = new JSONObject();
      try {
        item.put("role", roles[i]);
        PackageInfo info = pm.getPackageInfo(names[i], 0);
        ApplicationInfo ai = info.applicationInfo;
        item.put("queryStatus", "visible")
            .put("versionName", DiagnosticReport.safeMessage(info.versionName))
            .put("versionCode", Build.VERSION.SDK_INT >= 28
                ? info.getLongVersionCode() : info.versionCode);
        if (ai != null) {
          item.put("targetSdk", ai.targetSdkVersion)
              .put("systemApp", (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
              .put("updatedSystemApp",
                  (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
              .put("sourceClass", sourceClass(ai.sourceDir));
        }
        // A package signed with the same key as the android package counts as a platform signature
        // match.
        item.put("platformSignatureMatch",
                pm.checkSignatures(names[i], "android") == PackageManager.SIGNATURE_MATCH)
            .put("writeSecureSettingsGranted",
                pm.checkPermission(Manifest.permission.WRITE_SECURE_SETTINGS, names[i])
                    == PackageManager.PERMISSION_GRANTED)
            .put("installPackagesGranted",
                pm.checkPermission(Manifest.permission.INSTALL_PACKAGES, names[i])
                    == PackageManager.PERMISSION_GRANTED)
            .put("requestInstallDeclared", declaresInstall(pm, names[i]));
      } catch (PackageManager.NameNotFoundException missing) {
        try {
          item.put("queryStatus", "not_visible_or_absent");
        } catch (Exception ignored) {}
      } catch (Exception failure) {
        try {
          item.put("queryStatus", "query_failed");
        } catch (Exception ignored) {}
      }
      packages.put(item);
    }
    try {
      out.put("packages", packages);
    } catch (Exception ignored) {}
    return out;
  }

  /**
   * Looks the package up again with GET_PERMISSIONS, because the first lookup passed no flags and
   * so has no requestedPermissions.
   */
  private static boolean declaresInstall(PackageManager pm, String packageName)
      throws Exception {
    PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
    String[] permissions = info.requestedPermissions;
    if (permissions == null) return false;
    for (String permission : permissions) {
      if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) return true;
    }
    return false;
  }

  /**
   * Classifies an APK path by partition: /system/priv-app/x.apk gives system_priv_app,
   * /vendor/app/x.apk gives system_partition, a /data/app/ path gives data_app, and anything else
   * gives other.
   */
  static String sourceClass(String path) {
    if (path == null) return "unknown";
    String[] system = {"/system/", "/product/", "/vendor/", "/system_ext/", "/odm/"};
    for (String prefix : system) {
      if (path.startsWith(prefix)) {
        return path.contains("/priv-app/")
            ? "system_priv_app" : "system_partition";
      }
    }
    if (path.startsWith("/data/app/")) return "data_app";
    return "other";
  }
}
