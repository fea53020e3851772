/*
 * Checks that applying an imported wallpaper package puts its .kzb on the car, switches the theme
 * first to a probe path and then to the real one, and stamps appliedAt. Once the theme service
 * component is removed from the package manager, a second apply must be refused before anything is
 * written to the car.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class CarThemeApplierTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private static String imported(ControlRuntime runtime, File zip) throws Exception {
    try (InputStream input = new FileInputStream(zip)) {
      // The id in the import result is the handle that runtime.apply takes.
      return runtime.packages.importStream(input, zip.getName(), "本地 ZIP 导入").getString("id");
    }
  }

  @Test
  public void appliesAnImportedPackageAndRefusesWithoutTheService() throws Exception {
    try (Host host = new Host(null)) {
      ControlRuntime runtime = ControlRuntime.get(host.app);
      File zip = Fixtures.wallpaper(temp.getRoot(), 1);
      String id = imported(runtime, zip);
      // offMain surfaces failures as ExecutionException, which the catch below relies on.
      JSONObject result = host.offMain(() -> runtime.apply(id));
      assertTrue(result.getBoolean("ok"));
      assertTrue(result.getBoolean("requestComplete"));
      String remote = Fixtures.remoteKzb(zip);
      // The probe path differs only by the _probe suffix; it is switched to, but no file may
      // remain under that name.
      String probe = remote.replace(".kzb", "_probe.kzb");
      assertTrue(new File(host.car, remote).isFile());
      assertFalse(new File(host.car, probe).exists());
      assertEquals(Arrays.asList(probe, remote), host.theme.applied.subList(0, 2));
      assertNotEquals(JSONObject.NULL, runtime.packages.metadataFor(id).get("appliedAt"));

      shadowOf(host.app.getPackageManager()).removeService(
          new ComponentName("com.patac.service", "com.patac.service.PatacService"));
      assertFalse(new CarThemeApplier(host.app).available());
      File other = Fixtures.wallpaper(temp.getRoot(), 2);
      String second = imported(runtime, other);
      try {
        host.offMain(() -> runtime.apply(second));
        fail();
      } catch (java.util.concurrent.ExecutionException refused) {
        assertEquals("当前设备未发现 CT6 壁纸服务", refused.getCause().getMessage());
      }
      // Going up three parents from the second package's remote file checks that not even its
      // directory tree was created.
      assertFalse(new File(host.car, Fixtures.remoteKzb(other)).getParentFile().getParentFile().getParentFile().exists());
    }
  }
}
