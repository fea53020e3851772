/*
 * Keeps a private record of which published wallpaper directories (keyed "themeId/name") this app
 * owns, which one the car currently shows, and whether that state is certain. It then deletes
 * every other owned directory, both locally and on the car over FTP. prepared and probe are called
 * while a wallpaper is being applied, requested marks the state uncertain, and confirmed or
 * refreshed records the current key. preview stores a token and a snapshot, and execute deletes
 * only while that snapshot still matches. Every write uses commit and throws on failure, so a step
 * that cannot be saved stops the operation.
 */
package cc.pelvizo.carstudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WallpaperCleanup {
  private final Context context;
  /**
   * Holds "records" (a JSON map from key to {remote, probe?, remoteDeleted?}), "current",
   * "uncertain" and the three preview snapshot fields.
   */
  private final SharedPreferences prefs;

  WallpaperCleanup(Context value) {
    context = value.getApplicationContext();
    prefs = value.getSharedPreferences("wallpaper-ownership-v1", Context.MODE_PRIVATE);
  }

  private JSONObject records() throws Exception {
    return new JSONObject(prefs.getString("records", "{}"));
  }

  private void save(JSONObject values) throws IOException {
    // commit rather than apply so a failed write is known before any further remote change is
    // made.
    if (!prefs.edit().putString("records", values.toString()).commit()) {
      throw new IOException("壁纸清理记录未保存，已停止操作");
    }
  }

  private static String key(WallpaperResources resources) {
    // Produces the same "themeId/name" relative path that checked accepts under the local paper
    // directory.
    return resources.themeId + "/" + resources.name;
  }

  /**
   * A recorded probe means the remote kzb was left under a temporary name, so it is renamed back
   * before the record is saved; if the rename throws, nothing is saved.
   */
  void prepared(WallpaperResources resources) throws Exception {
    JSONObject values = records();
    String name = key(resources);
    JSONObject value = values.optJSONObject(name);
    if (value == null) {
      // An existing record keeps its original remote path; only a new record takes
      // resources.remoteKzb.
      value = new JSONObject().put("remote", resources.remoteKzb);
    }
    if (!value.optString("probe", "").isEmpty()) {
      try (CarFtp ftp = new CarFtp(context.getSharedPreferences("car-connection", Context.MODE_PRIVATE).getString("host", "192.168.118.2"), 21, "root", "")) {
        ftp.rename(value.getString("probe"), resources.remoteKzb);
        value.remove("probe");
      }
    }
    // The resource is in use again, so a later cleanup must delete its remote file even if an
    // earlier run had already done so.
    value.remove("remoteDeleted");
    values.put(name, value);
    save(values);
  }

  void probe(WallpaperResources resources, String remote) throws Exception {
    JSONObject values = records();
    // getJSONObject throws unless prepared has created the record first; a null remote clears the
    // probe.
    JSONObject value = values.getJSONObject(key(resources));
    if (remote == null) {
      value.remove("probe");
    } else {
      value.put("probe", remote);
    }
    save(values);
  }

  void requested(WallpaperResources resources) throws Exception {
    // Left true until confirmed or refreshed, which makes preview report not ready and execute
    // refuse.
    if (!prefs.edit().putBoolean("uncertain", true).commit()) {
      throw new IOException("当前壁纸状态未保存，已停止应用");
    }
  }

  void confirmed(WallpaperResources resources) throws Exception {
    refreshed(resources);
  }

  void refreshed(WallpaperResources resources) throws Exception {
    if (!prefs.edit().putString("current", key(resources)).putBoolean("uncertain", false).commit()) {
      throw new IOException("当前壁纸记录未保存，请重新应用后清理");
    }
  }

  /**
   * Adopts directories published before records existed. For each stored package whose file still
   * hashes to its recorded sha256, it recomputes all 16 generation identities and records each one
   * whose local directory exists.
   */
  private void migrate(PackageStore store) throws Exception {
    JSONObject values = records();
    JSONArray packages = store.list();
    File paper = paper();
    for (int p = 0; p < packages.length(); p++) {
      JSONObject packageValue = packages.getJSONObject(p);
      File archive = store.fileFor(packageValue.getString("id"));
      String sha256 = PackageStore.sha256(archive);
      if (!sha256.equals(packageValue.getString("sha256"))) continue;
      ZipRules.Template template = ZipRules.inspect(archive);
      String relative = template.kzb.substring(template.root.length());
      for (int generation = 0; generation < 16; generation++) {
        String[] identity = WallpaperResources.identity(sha256, generation);
        String name = identity[0] + "/" + identity[1];
        // Records that already exist are left alone, so their probe and remoteDeleted flags
        // survive.
        if (checked(paper, name).isDirectory() && !values.has(name)) {
          values.put(name, new JSONObject().put("remote", "/var/paper/" + name + "/" + relative));
        }
      }
    }
    save(values);
  }

  JSONObject preview(PackageStore store) throws Exception {
    migrate(store);
    JSONObject values = records();
    String current = prefs.getString("current", "");
    // uncertain defaults to true, so an install that has never confirmed a wallpaper is never
    // ready.
    boolean ready = !current.isEmpty() && values.has(current) && !prefs.getBoolean("uncertain", true);
    int files = 0;
    long bytes = 0L;
    if (ready) {
      Iterator<String> names = values.keys();
      while (names.hasNext()) {
        String name = names.next();
        // Example: records A (current), B holding 10 bytes and C with no local directory give
        // count 2 and localBytes 10.
        if (name.equals(current)) continue;
        bytes += size(checked(paper(), name));
        files++;
      }
    }
    String token = UUID.randomUUID().toString();
    // The snapshot is stored even when not ready, so execute can detect any change made between
    // the two calls.
    if (!prefs.edit().putString("previewToken", token).putString("previewCurrent", current).putString("previewRecords", values.toString()).commit()) {
      throw new IOException("清理预览未保存");
    }
    return new JSONObject().put("ready", ready).put("count", files).put("localBytes", bytes).put("token", token);
  }

  JSONObject execute(String token) throws Exception {
    JSONObject values = records();
    String current = prefs.getString("current", "");
    if (token.isEmpty() || !token.equals(prefs.getString("previewToken", "")) || prefs.getBoolean("uncertain", true) ||
        current.isEmpty() || !current.equals(prefs.getString("previewCurrent", "")) ||
        !values.toString().equals(prefs.getString("previewRecords", ""))) {
      throw new IOException("壁纸状态已改变，请重新预览清理");
    }
    // The token is consumed before deleting anything, so one preview authorises at most one run.
    if (!prefs.edit().remove("previewToken").commit()) throw new IOException("清理任务未保存");
    // Keys are copied first because the loop removes entries from values.
    List<String> names = new ArrayList<>();
    Iterator<String> iterator = values.keys();
    while (iterator.hasNext()) names.add(iterator.next());
    long removedBytes = 0L;
    int removed = 0;
    int failed = 0;
    for (String name : names) {
      if (name.equals(current)) continue;
      JSONObject value = values.getJSONObject(name);
      try {
        File local = checked(paper(), name);
        String remote = value.getString("remote");
        // Rejects a record whose remote path lies outside its own directory on the car.
        if (!remote.startsWith("/var/paper/" + name + "/")) throw new IOException("资源归属不一致");
        // remoteDeleted lets a retry skip the remote steps when only the local deletion failed
        // earlier.
        if (!value.optBoolean("remoteDeleted", false)) {
          try (CarFtp ftp = new CarFtp(context.getSharedPreferences("car-connection", Context.MODE_PRIVATE).getString("host", "192.168.118.2"), 21, "root", "")) {
            String probe = value.optString("probe", "");
            if (!probe.isEmpty()) {
              // Moves the file back to its recorded path so the delete below removes it.
              ftp.rename(probe, remote);
              value.remove("probe");
              save(values);
            }
            ftp.deleteFile(remote);
            value.put("remoteDeleted", true);
            // Saved at once so a later local failure does not repeat the remote delete.
            save(values);
            try {
              ftp.removeEmptyParents(remote);
            } catch (IOException ignored) {
            }
          }
        }
        long bytes = size(local);
        remove(local, local);
        removedBytes += bytes;
        // A record is dropped only after both sides are gone; any failure keeps it for the next
        // run and counts it as failed.
        values.remove(name);
        save(values);
        removed++;
      } catch (Exception error) {
        failed++;
        DiagnosticUploadQueue.recordOperationFailure(context, "cleanupWallpapers", "cleanup_incomplete", "部分旧壁纸未能清理", error);
      }
    }
    return new JSONObject().put("deleted", removed).put("failed", failed).put("localBytes", removedBytes).put("keptCurrent", true);
  }

  private File paper() throws IOException {
    // Canonical, so the prefix and equality tests in checked compare like with like.
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "paper").getCanonicalFile();
  }

  static File checked(File root, String relative) throws IOException {
    // Accepts only the shape WallpaperResources.identity produces: 32 uppercase hex characters,
    // then the fixed prefix and 12 lowercase hex characters.
    if (!relative.matches("[A-F0-9]{32}/cadi_wallpaper_cs_[a-f0-9]{12}")) throw new IOException("旧壁纸目录不属于本应用");
    File target = new File(root, relative).getAbsoluteFile();
    // Refuses a target reached through a link or lying outside root.
    if (!target.getCanonicalFile().equals(target) || !target.getPath().startsWith(root.getPath() + File.separator)) {
      throw new IOException("旧壁纸目录存在跳转");
    }
    return target;
  }

  /**
   * Sums file lengths recursively; a missing path counts 0, and a linked entry or an unreadable
   * directory throws.
   */
  private static long size(File value) throws IOException {
    if (!value.getCanonicalFile().equals(value)) throw new IOException("旧壁纸包含跳转路径");
    if (!value.exists()) return 0L;
    if (value.isFile()) return value.length();
    File[] children = value.listFiles();
    if (children == null) throw new IOException("无法读取旧壁纸目录");
    long total = 0L;
    for (File child : children) total += size(child);
    return total;
  }

  /**
   * Deletes depth first, so each directory is already empty when it is deleted. Every entry must
   * be canonical and inside root.
   */
  private static void remove(File root, File value) throws IOException {
    if (!value.getCanonicalFile().equals(value) || (!value.equals(root) && !value.getPath().startsWith(root.getPath() + File.separator))) {
      throw new IOException("未删除跳转路径");
    }
    if (value.exists()) {
      if (value.isDirectory()) {
        File[] children = value.listFiles();
        if (children == null) throw new IOException("无法读取旧壁纸目录");
        for (File child : children) remove(root, child);
      }
      if (!value.delete()) throw new IOException("部分旧壁纸未删除，请重试");
    }
  }
}
