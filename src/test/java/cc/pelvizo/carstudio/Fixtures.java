/*
 * Builds the inputs the other tests feed to the app: wallpaper zips, manifest-only APKs, signed
 * copies and a second keystore, plus a polling wait. wallpaper writes day and night PNGs and a kzb
 * under a root folder named after the seed, so packages with different seeds differ in their
 * entries and therefore in SHA-256. apk, sign and otherKey call aapt, jarsigner and keytool
 * through run, which turns a nonzero exit into IOException. until advances the app with Host.pass
 * between checks, so conditions that depend on background work can become true.
 */
package cc.pelvizo.carstudio;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Wallpaper packages laid out as ZipRules expects, different for each seed. */
final class Fixtures {
  /**
   * Path of the kzb inside a theme folder. remoteKzb and LibraryTest reuse it, so written entries
   * and expected car paths stay in step.
   */
  static final String KZB = "ipd/wallpaper/cadi_wallpaper_test.kzb";

  static File wallpaper(File directory, int seed) throws IOException {
    // The root is the seed as 32 hex digits; for example, seed 3 gives 31 zeros, then 3, then a
    // slash.
    String root = String.format(Locale.ROOT, "%032x/", seed);
    File zip = new File(directory, "wallpaper-" + seed + ".zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // Colour channels vary as seed*40 mod 256, so seed 2 gives 80. The colours repeat every 32
      // seeds (1 and 33 both give 40), but the root folder and the kzb text still differ.
      entry(out, root + ZipRules.DAY, png(new Color(seed * 40 % 256, 120, 200)));
      entry(out, root + ZipRules.NIGHT, png(new Color(20, seed * 40 % 256, 60)));
      entry(out, root + KZB, ("kzb theme " + seed).getBytes(StandardCharsets.UTF_8));
    }
    return zip;
  }

  private static void entry(ZipOutputStream out, String name, byte[] bytes) throws IOException {
    out.putNextEntry(new ZipEntry(name));
    out.write(bytes);
    out.closeEntry();
  }

  private static byte[] png(Color color) throws IOException {
    BufferedImage image = new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 64; x++) for (int y = 0; y < 24; y++) image.setRGB(x, y, color.getRGB());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  /** The car path of a package's kzb, as WallpaperResources names its first generation. */
  static String remoteKzb(File zip) throws Exception {
    String[] identity = WallpaperResources.identity(PackageStore.sha256(zip), 0);
    return "/var/paper/" + identity[0] + "/" + identity[1] + "/" + KZB;
  }

  /** Lets the app run until the condition holds, at most 30 s. */
  static void until(Host host, BooleanSupplier condition) {
    // The condition is checked before each 50 ms pass, so a condition that already holds returns
    // without advancing the app; the deadline uses nanoTime.
    for (long end = System.nanoTime() + 30_000_000_000L; !condition.getAsBoolean(); host.pass(50)) {
      if (System.nanoTime() > end) throw new AssertionError("condition not reached");
    }
  }

  /** An APK that only holds a manifest, packaged by aapt. */
  static File apk(File directory, String name, String packageName, int versionCode) throws Exception {
    // Each call writes the manifest into a fresh temp directory, so repeated calls do not collide.
    File manifest = new File(java.nio.file.Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
    java.nio.file.Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
        + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>")
        .getBytes(StandardCharsets.UTF_8));
    File apk = new File(directory, name);
    run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
        "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
    return apk;
  }

  /** Signs the APK as the README says, with the key in this keystore (alias and password carstudio). */
  static File sign(File apk, String keystore) throws Exception {
    run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", keystore, "-storepass", "carstudio",
        apk.getPath(), "carstudio");
    return apk;
  }

  /** A keystore with another signing key than the build's. */
  static String otherKey(File directory) throws Exception {
    String keystore = new File(directory, "other.p12").getPath();
    run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "carstudio", "-keyalg", "RSA",
        "-dname", "CN=other", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "carstudio");
    return keystore;
  }

  private static void run(String... command) throws Exception {
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException(command[0] + " failed");
  }
}
