/*
 * Checks the self-update flow with two APKs served from the data folder. One is signed with the
 * key named by the carstudio.appSigning property, the other with a freshly generated key.
 * prepareAPK resumes a partial download left in the cache, verifies it and reports ready, and the
 * result can be exported byte for byte. Install first reports that permission is required, then
 * opens the installer once openUpdatePermission has run. The APK signed with the other key is
 * refused.
 */
package cc.pelvizo.carstudio;

import static cc.pelvizo.carstudio.ControlRuntime.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import server.ResourceServer;

@RunWith(CarRunner.class)
public class UpdateTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void resumesVerifiesExportsAndOffersTheInstall() throws Exception {
    File data = temp.newFolder("data");
    File releases = new File(data, "releases");
    releases.mkdirs();
    File signed = Fixtures.sign(Fixtures.apk(releases, "carstudio-2.apk", "cc.pelvizo.carstudio", 2),
        System.getProperty("carstudio.appSigning"));
    File other = Fixtures.sign(Fixtures.apk(releases, "other-2.apk", "cc.pelvizo.carstudio", 2),
        Fixtures.otherKey(temp.getRoot()));
    byte[] apk = Files.readAllBytes(signed.toPath());
    try (Host host = new Host(null, data)) {
      String sha256 = PackageStore.sha256(signed);
      Map<String, Object> release = map("url", ResourceServer.BASE + "/d/releases/carstudio-2.apk",
          "sha256", sha256, "bytes", apk.length, "versionCode", 2);
      // The partial file's name holds the expected SHA-256, and the app resumes from it.
      File partial = new File(host.app.getCacheDir(), "verified-updates/.partial-" + sha256 + ".apk");
      partial.getParentFile().mkdirs();
      // Only the first 100 bytes are present, so the server must see exactly one range request,
      // starting at byte 100.
      Files.write(partial.toPath(), Arrays.copyOf(apk, 100));
      assertEquals("ready", host.call("prepareAPK", release).map().get("status"));
      assertEquals(Arrays.asList("bytes=100-"), host.server.ranges);
      assertEquals("ready", host.call("updateState").map().get("status"));

      File exported = temp.newFile("exported.apk");
      release.put("pick", exported.getPath());
      host.call("exportUpdateAPK", release).map();
      assertArrayEquals(apk, Files.readAllBytes(exported.toPath()));
      release.remove("pick");
      assertEquals("permission_required", host.call("installPreparedAPK", release).map().get("status"));
      assertEquals("settings_opened", host.call("openUpdatePermission").map().get("status"));
      assertEquals("installer_opened", host.call("installPreparedAPK", release).map().get("status"));

      assertEquals("更新包签名不匹配，已拒绝安装", host.call("prepareAPK", map("url", ResourceServer.BASE + "/d/releases/other-2.apk",
          "sha256", PackageStore.sha256(other), "bytes", other.length(), "versionCode", 2)).message);
    }
  }
}
