package cc.pelvizo.carstudio;

import static cc.pelvizo.carstudio.ControlRuntime.map;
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
  private static final String SIGNATURE = "无法解析更新安装包，已拒绝安装";
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void downloadsResumesAndStopsAtTheSignatureCheck() throws Exception {
    File data = temp.newFolder("data");
    File releases = new File(data, "releases");
    releases.mkdirs();
    byte[] apk = Files.readAllBytes(Fixtures.apk(releases, "carstudio-2.apk", "cc.pelvizo.carstudio", 2).toPath());
    try (Host host = new Host(null, data)) {
      String sha256 = PackageStore.sha256(new File(releases, "carstudio-2.apk"));
      Map<String, Object> release = map("url", ResourceServer.BASE + "/d/releases/carstudio-2.apk",
          "sha256", sha256, "bytes", apk.length, "versionCode", 2);
      File partial = new File(host.app.getCacheDir(), "verified-updates/.partial-" + sha256 + ".apk");
      partial.getParentFile().mkdirs();
      Files.write(partial.toPath(), Arrays.copyOf(apk, 100));
      assertEquals(SIGNATURE, host.call("prepareAPK", release).message);
      assertEquals(Arrays.asList("bytes=100-"), host.server.ranges);
      assertEquals("更新下载或校验失败：" + SIGNATURE, host.call("updateAPK", release).message);
      assertEquals(SIGNATURE, host.call("exportUpdateAPK", release).message);
      assertEquals("empty", host.call("updateState").map().get("status"));
      assertEquals("settings_opened", host.call("openUpdatePermission").map().get("status"));
    }
  }
}
