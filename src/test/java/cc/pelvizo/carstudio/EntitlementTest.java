/*
 * Checks that wallpapers apply only after the signed-in account has been granted their SHA-256 on
 * the test server. It covers three sources: a server package, an imported local zip and a phone
 * upload. A freshly registered account reports free mode with zero remaining wallpapers. Each
 * apply is refused with the same message until host.server.grant adds that package's digest for
 * user driver. After the grants all three succeed, and the phone upload also queues a delivery
 * report and later shows the applied status.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;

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
public class EntitlementTest {
  private static final String REFUSED = "此壁纸尚未获得使用权限";
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Returns the id of the last job in intakeJobs, which the test treats as the upload host.phone
   * has just made.
   */
  private static String job(Host host) {
    List<?> jobs = (List<?>) host.call("intakeJobs").map().get("jobs");
    return (String) ((Map<?, ?>) jobs.get(jobs.size() - 1)).get("id");
  }

  /**
   * An apply counts as done only when the answer has both ok and requestComplete set to true.
   */
  private static void applied(Host.Answer answer) {
    assertEquals(Boolean.TRUE, answer.map().get("ok"));
    assertEquals(Boolean.TRUE, answer.map().get("requestComplete"));
  }

  @Test
  public void appliesOnlyWhatTheAccountWasGranted() throws Exception {
    File data = temp.newFolder("data");
    File remote = Fixtures.wallpaper(temp.getRoot(), 1);
    Files.copy(remote.toPath(), new File(data, "sunset.zip").toPath());
    try (Host host = new Host(null, data)) {
      host.call("saveServer", "baseUrl", ResourceServer.BASE, "token", Host.KEY).map();
      host.call("intakeAccountRegister", "username", "driver", "password", "secret-0001").map();
      Map<String, Object> status = host.call("wallpaperEntitlement").map();
      assertEquals("free", status.get("mode"));
      assertEquals(0, status.get("remainingWallpapers"));

      host.call("intakePairing").map();
      host.phone(Fixtures.wallpaper(temp.getRoot(), 2));
      // The seed 2 upload is deleted, and the job list must then be empty; that package is never
      // granted.
      assertEquals(Boolean.TRUE, host.call("deletePublicWallpaper", "id", job(host)).map().get("deleted"));
      assertEquals(0, ((List<?>) host.call("intakeJobs").map().get("jobs")).size());

      File local = Fixtures.wallpaper(temp.getRoot(), 3);
      Map<?, ?> imported = (Map<?, ?>) host.call("importPackage", "pick", local.getPath()).map().get("package");
      File uploaded = Fixtures.wallpaper(temp.getRoot(), 4);
      host.phone(uploaded);
      String upload = job(host);
      assertEquals(REFUSED, host.call("applyRemote", "id", "sunset").message);
      assertEquals(REFUSED, host.call("applyPackage", "id", imported.get("id")).message);
      assertEquals(REFUSED, host.call("intakeApply", "id", upload).message);

      host.server.grant("driver", PackageStore.sha256(remote));
      host.server.grant("driver", (String) imported.get("sha256"));
      host.server.grant("driver", PackageStore.sha256(uploaded));
      applied(host.call("applyRemote", "id", "sunset"));
      applied(host.call("applyPackage", "id", imported.get("id")));
      Host.Answer intake = host.call("intakeApply", "id", upload);
      applied(intake);
      assertEquals(Boolean.TRUE, intake.map().get("deliveryReportQueued"));
      Fixtures.until(host, () -> "applied".equals(((Map<?, ?>) ((List<?>) host.call("intakeJobs").map().get("jobs"))
          .get(0)).get("status")));
    }
  }
}
