/*
 * Checks software export. An APK listed in catalog.json and stored under car-assistant/software is
 * prepared with its SHA-256 and a name built from the catalog name and version. It is then
 * exported to a picked file after the app verifies it against that digest, and the exported bytes
 * must equal the source.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import server.ResourceServer;

@RunWith(CarRunner.class)
public class SoftwareTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void preparesAndExportsAVerifiedPackage() throws Exception {
    File data = temp.newFolder("data");
    File software = new File(data, "car-assistant/software");
    software.mkdirs();
    // Builds a manifest-only APK for com.example.tool, version code 3, with aapt, so this test
    // needs aapt and the framework resource APK at the path Fixtures uses.
    File apk = Fixtures.apk(software, "tool.apk", "com.example.tool", 3);
    Files.write(new File(data, "catalog.json").toPath(),
        "{\"software\":[{\"file\":\"tool.apk\",\"name\":\"工具\",\"version\":\"1.0\"}]}".getBytes("UTF-8"));
    try (Host host = new Host(null, data)) {
      host.call("saveServer", "baseUrl", ResourceServer.BASE, "token", Host.KEY).map();
      Map<String, Object> prepared = host.call("prepareSoftware", "file", "tool.apk").map();
      assertEquals(PackageStore.sha256(apk), prepared.get("sha256"));
      assertEquals("工具-1.0.apk", prepared.get("name"));
      File target = temp.newFile("saved.apk");
      Map<String, Object> exported = host.call("exportSoftwareAPK", "file", "tool.apk",
          "sha256", prepared.get("sha256"), "pick", target.getPath()).map();
      assertEquals(Boolean.TRUE, exported.get("verified"));
      assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(target.toPath()));
    }
  }
}
