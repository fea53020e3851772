/*
 * Exercises the local wallpaper library through Host. Importing the same zip by picker and by path
 * yields one package with the same id, and a different zip adds a second package. A zip without
 * the day and night PNGs is refused, and deleting one package leaves the other. Package ids
 * therefore follow content, not file name or location.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class LibraryTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private static List<?> packages(Host host) {
    return (List<?>) host.call("state").map().get("packages");
  }

  private static String id(Host.Answer answer) {
    return (String) ((Map<?, ?>) answer.map().get("package")).get("id");
  }

  @Test
  public void importsKeepsOneCopyAndDeletes() throws Exception {
    try (Host host = new Host(null)) {
      File zip = Fixtures.wallpaper(temp.getRoot(), 1);
      String picked = id(host.call("importPackage", "pick", zip.getPath()));
      File own = new File(host.app.getFilesDir(), "again.zip");
      Files.copy(zip.toPath(), own.toPath());
      assertEquals(picked, id(host.call("importPath", "path", own.getPath())));
      assertEquals(1, packages(host).size());

      // After importing from a path in the temp folder, the activity's last permission request
      // must include READ_EXTERNAL_STORAGE.
      String other = id(host.call("importPath", "path", Fixtures.wallpaper(temp.getRoot(), 2).getPath()));
      assertTrue(Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions)
          .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
      assertEquals(2, packages(host).size());

      File broken = new File(host.app.getFilesDir(), "broken.zip");
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
        // The zip holds only a one-byte kzb under a theme folder, so the refusal names the missing
        // day and night PNGs.
        out.putNextEntry(new ZipEntry("theme/" + Fixtures.KZB));
        out.write(1);
      }
      Host.Answer refused = host.call("importPath", "path", broken.getPath());
      assertEquals("缺少同一主题下完整的 VCD 日间、夜间 PNG", refused.message);

      assertEquals(Boolean.TRUE, host.call("deletePackage", "id", other).map().get("deleted"));
      List<?> left = packages(host);
      assertEquals(1, left.size());
      // The remaining package is the first import, so deleting by id removed only the other one.
      assertEquals(picked, ((Map<?, ?>) left.get(0)).get("id"));
    }
  }
}
