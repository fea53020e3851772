/*
 * Extracts the template subtree of a wallpaper package into a public directory
 * paper/<themeId>/<name>, whose name is derived from the package hash and a generation from 0 to
 * 15, and describes the result. publish tries the generations in order. A directory that exists
 * and verifies is reused, a damaged one is skipped, and a missing one is extracted into a hidden
 * staging directory, checked by size and CRC32 against the zip, then renamed into place.
 * WallpaperCleanup.migrate recomputes the same identities to find these directories.
 */
package cc.pelvizo.carstudio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class WallpaperResources {
  final File directory;
  final File kzb;
  final String themeId;
  final String name;
  /**
   * Mirrors the local layout under /var/paper on the car.
   */
  final String remoteKzb;
  /**
   * Number of template file entries that passed verification.
   */
  final int files;

  private WallpaperResources(File directory, String themeId, String name, String kzbName, int files) {
    this.directory = directory;
    this.themeId = themeId;
    this.name = name;
    this.files = files;
    kzb = new File(directory, kzbName);
    remoteKzb = "/var/paper/" + themeId + "/" + name + "/" + kzbName;
  }

  /**
   * Throws once all 16 generations exist but fail verification.
   */
  static WallpaperResources publish(File root, File archive, ZipRules.Template template, String sha256) throws Exception {
    if (!sha256.matches("[a-fA-F0-9]{64}")) throw new IOException("壁纸资源校验标识无效");
    for (int generation = 0; generation < 16; generation++) {
      WallpaperResources result = publishGeneration(root, archive, template, sha256, generation);
      if (result != null) return result;
    }
    throw new IOException("多次发现公共资源损坏，未继续应用；请检查车机存储");
  }

  private static WallpaperResources publishGeneration(File root, File archive, ZipRules.Template template, String sha256, int generation) throws Exception {
    String[] identity = identity(sha256, generation);
    String themeId = identity[0];
    String name = identity[1];
    // The kzb path relative to the template root, also used as the file name inside the published
    // directory.
    String kzbName = template.kzb.substring(template.root.length());
    File canonicalRoot = root.getCanonicalFile();
    File theme = checked(canonicalRoot, "paper/" + themeId);
    if (!theme.isDirectory() && !theme.mkdirs()) {
      throw new IOException("无法创建公共壁纸目录，请检查文件权限和剩余空间");
    }
    File target = checked(canonicalRoot, "paper/" + themeId + "/" + name);
    // A finished earlier publish is reused without extracting again.
    if (target.exists()) {
      // An existing but damaged generation is skipped so the next one is tried.
      try {
        int files = verify(target, archive, template);
        return new WallpaperResources(target, themeId, name, kzbName, files);
      } catch (IOException invalid) {
        return null;
      }
    }

    // Staging sits inside the same theme directory, and a partial extraction never appears under
    // the target name.
    File staging = checked(canonicalRoot, "paper/" + themeId + "/.cs_stage_" + UUID.randomUUID().toString().replace("-", ""));
    if (!staging.mkdir()) throw new IOException("无法准备公共壁纸资源");
    try (ZipFile zip = new ZipFile(archive)) {
      long total = 0L;
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String entryName = ZipRules.safeName(entry.getName());
        // Only file entries under the template root are written; their directories are created
        // from their paths.
        if (!entryName.startsWith(template.root) || entry.isDirectory()) continue;
        File destination = checked(staging, entryName.substring(template.root.length()));
        if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs()) {
          throw new IOException("无法创建壁纸资源子目录");
        }
        try (InputStream input = zip.getInputStream(entry); FileOutputStream output = new FileOutputStream(destination)) {
          byte[] buffer = new byte[1 << 16];
          for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            // Total extracted size is capped at 512 MiB.
            if (total > ZipRules.MAX_EXPANDED_BYTES) throw new IOException("壁纸资源超过解压限制");
            output.write(buffer, 0, read);
          }
          // Synced to storage before verification and the rename.
          output.getFD().sync();
        }
      }
      int files = verify(staging, archive, template);
      // Once renamed, the staging path no longer exists, so the finally block finds nothing to
      // remove.
      if (!staging.renameTo(target)) throw new IOException("无法完成公共壁纸资源保存");
      return new WallpaperResources(target, themeId, name, kzbName, files);
    } finally {
      removeStage(staging);
    }
  }

  // Derives the theme directory and wallpaper name from the package hash and generation.
  static String[] identity(String sha256, int generation) throws Exception {
    if (!sha256.matches("[a-fA-F0-9]{64}") || generation < 0 || generation >= 16) {
      throw new IOException("资源标识无效");
    }
    // The 64 hex-character digest is split: the first 32 characters, uppercased, form themeId, and
    // characters 32 to 43 follow the fixed prefix in name.
    byte[] bytes = MessageDigest.getInstance("SHA-256")
        .digest(("cc.pelvizo.carstudio.wallpaper.v2:" + sha256.toLowerCase(Locale.ROOT) + ":" + generation).getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return new String[]{hex.substring(0, 32).toUpperCase(Locale.ROOT), "cadi_wallpaper_cs_" + hex.substring(32, 44)};
  }

  /**
   * Runs the name through ZipRules.safeName, then refuses results outside root or reached through
   * a link.
   */
  private static File checked(File root, String relative) throws IOException {
    ZipRules.safeName(relative);
    File result = new File(root, relative).getAbsoluteFile();
    if (!result.getPath().startsWith(root.getPath() + File.separator) || !result.getCanonicalFile().equals(result)) {
      throw new IOException("壁纸资源路径包含跳转，未写入");
    }
    return result;
  }

  /**
   * Every template file must exist with the entry's uncompressed size and CRC32; files in target
   * that are not in the zip are not checked.
   */
  private static int verify(File target, File archive, ZipRules.Template template) throws IOException {
    int files = 0;
    try (ZipFile zip = new ZipFile(archive)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String entryName = ZipRules.safeName(entry.getName());
        if (!entryName.startsWith(template.root) || entry.isDirectory()) continue;
        File value = checked(target, entryName.substring(template.root.length()));
        if (!value.isFile() || value.length() != entry.getSize()) throw new IOException("公共壁纸资源不完整，未请求车机应用");
        CRC32 checksum = new CRC32();
        try (InputStream input = new FileInputStream(value)) {
          byte[] buffer = new byte[1 << 16];
          for (int read; (read = input.read(buffer)) != -1; ) checksum.update(buffer, 0, read);
        }
        if (checksum.getValue() != entry.getCrc()) {
          throw new IOException("公共壁纸资源校验失败，未请求车机应用");
        }
        files++;
      }
    }
    return files;
  }

  /**
   * Deletes only a directory carrying the staging prefix that is not reached through a link;
   * errors are swallowed so cleanup cannot hide publish's own result.
   */
  private static void removeStage(File staging) {
    try {
      if (staging.getName().startsWith(".cs_stage_") && staging.getCanonicalFile().equals(staging)) {
        removeChild(staging, staging);
      }
    } catch (IOException ignored) {
    }
  }

  /**
   * Best effort: linked or outside entries are skipped rather than thrown on, and failed deletes
   * are ignored.
   */
  private static void removeChild(File root, File value) throws IOException {
    if (!value.getCanonicalFile().equals(value) || (!value.equals(root) && !value.getPath().startsWith(root.getPath() + File.separator))) return;
    if (value.isDirectory()) {
      File[] children = value.listFiles();
      if (children == null) return;
      for (File child : children) removeChild(root, child);
    }
    if (value.exists()) value.delete();
  }
}
