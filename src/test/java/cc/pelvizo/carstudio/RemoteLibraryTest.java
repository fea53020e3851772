/*
 * Tests the remote library against ResourceServer, which serves the zips and catalog.json placed
 * in the data folder. While a wrong token is saved, listRemote fails with the access message;
 * after the right key is saved, the listing, the catalog notice and a night preview data URL come
 * through. A download is stored with the SHA-256 the listing announced. The last step replaces
 * dawn.zip during the download, and the app must refuse to keep the result.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import server.ResourceServer;

@RunWith(CarRunner.class)
public class RemoteLibraryTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void listsPreviewsAndDownloadsFromTheServer() throws Exception {
    File data = temp.newFolder("data");
    Files.copy(Fixtures.wallpaper(temp.getRoot(), 1).toPath(), new File(data, "sunset.zip").toPath());
    // The catalog holds no software, only a notice, and the first catalog call must report cached
    // as false.
    Files.write(new File(data, "catalog.json").toPath(), "{\"software\":[],\"notice\":\"hi\"}".getBytes());
    try (Host host = new Host(null, data)) {
      host.call("saveServer", "baseUrl", ResourceServer.BASE, "token", "wrong").map();
      assertEquals("服务器访问密钥无效或权限不足，请检查配置", host.call("listRemote").message);
      assertEquals(Boolean.TRUE, host.call("saveServer", "baseUrl", ResourceServer.BASE, "token", Host.KEY)
          .map().get("configured"));
      List<?> remote = (List<?>) host.call("listRemote").map().get("packages");
      assertEquals("sunset", ((Map<?, ?>) remote.get(0)).get("id"));
      Map<String, Object> catalog = host.call("catalog").map();
      assertEquals("hi", catalog.get("notice"));
      assertEquals(Boolean.FALSE, catalog.get("cached"));
      assertTrue(((String) host.call("remotePreview", "id", "sunset", "mode", "night").map().get("preview"))
          .startsWith("data:image/jpeg;base64,"));

      host.call("intakeAccountRegister", "username", "driver", "password", "secret-0001").map();
      Map<?, ?> stored = (Map<?, ?>) host.call("downloadRemote", "id", "sunset").map().get("package");
      assertEquals(((Map<?, ?>) remote.get(0)).get("sha256"), stored.get("sha256"));
      assertEquals(1, ((List<?>) host.call("state").map().get("packages")).size());

      Files.copy(Fixtures.wallpaper(temp.getRoot(), 2).toPath(), new File(data, "dawn.zip").toPath());
      // The hook copies seed 3 over the seed 2 dawn.zip, so the downloaded bytes no longer match
      // the listed digest. The library must stay at one package.
      host.server.beforeDownload = () -> {
        try {
          Files.copy(Fixtures.wallpaper(temp.getRoot(), 3).toPath(), new File(data, "dawn.zip").toPath(),
              java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception error) {
          throw new IllegalStateException(error);
        }
      };
      assertEquals("服务器下载摘要与列表不一致，未保存", host.call("downloadRemote", "id", "dawn").message);
      assertEquals(1, ((List<?>) host.call("state").map().get("packages")).size());
    }
  }
}
