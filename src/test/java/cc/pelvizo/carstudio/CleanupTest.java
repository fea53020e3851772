/*
 * Applies two wallpapers in turn and checks that the cleanup preview counts only the older one.
 * Cleaning with the preview token must remove it both on the car and under Download/paper while
 * the current one stays, and reusing the token afterwards must be refused.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class CleanupTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private static String applied(Host host, File zip) throws Exception {
    ControlRuntime runtime = ControlRuntime.get(host.app);
    String id;
    try (InputStream input = new FileInputStream(zip)) {
      id = runtime.packages.importStream(input, zip.getName(), "本地 ZIP 导入").getString("id");
    }
    host.offMain(() -> runtime.apply(id));
    return Fixtures.remoteKzb(zip);
  }

  /** The package's directory under Download/paper. */
  private static File paper(String remote) {
    // Uses the segments at indexes 3 and 4 of the slash-split remote path, so it follows the
    // layout that Fixtures.remoteKzb produces.
    String[] parts = remote.split("/");
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "paper/" + parts[3] + "/" + parts[4]);
  }

  @Test
  public void deletesTheOlderWallpaperAndKeepsTheCurrent() throws Exception {
    try (Host host = new Host(null)) {
      String older = applied(host, Fixtures.wallpaper(temp.getRoot(), 1));
      String current = applied(host, Fixtures.wallpaper(temp.getRoot(), 2));
      Map<String, Object> preview = host.call("wallpaperCleanupPreview").map();
      assertEquals(1, preview.get("count"));
      String token = (String) preview.get("token");
      Map<String, Object> cleaned = host.call("cleanupWallpapers", "token", token).map();
      assertEquals(1, cleaned.get("deleted"));
      assertFalse(new File(host.car, older).exists());
      assertFalse(paper(older).exists());
      assertTrue(new File(host.car, current).isFile());
      assertTrue(paper(current).isDirectory());
      // The token belongs to the previewed state; once the deletion has changed that state, it is
      // turned away.
      assertEquals("壁纸状态已改变，请重新预览清理", host.call("cleanupWallpapers", "token", token).message);
    }
  }
}
