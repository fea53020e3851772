/*
 * Follows the phone upload flow: configure the server, register, log out, fail one login, succeed
 * at the next, then pair and receive an upload. Pairing yields an eight-character code of capitals
 * and digits and an upload URL on the test server. host.phone then sends a wallpaper zip, which
 * appears as a single job in ready status.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import server.ResourceServer;

@RunWith(CarRunner.class)
public class PhoneUploadTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void signsInPairsAndListsTheUpload() throws Exception {
    try (Host host = new Host(null)) {
      host.call("saveServer", "baseUrl", ResourceServer.BASE, "token", Host.KEY).map();
      // A five-character password is refused with the 10–128 length message, and no account is
      // created.
      assertEquals("密码需 10–128 位", host.call("intakeAccountRegister", "username", "driver", "password", "short").message);
      Map<String, Object> account = host.call("intakeAccountRegister", "username", "driver", "password", "secret-0001").map();
      assertEquals(Boolean.TRUE, account.get("authenticated"));
      assertEquals("driver", ((Map<?, ?>) account.get("account")).get("username"));
      assertEquals(Boolean.FALSE, host.call("intakeAccountLogout").map().get("authenticated"));
      // A wrong password after logout is rejected with the bad-credentials message.
      assertEquals("账号或密码不正确，请重新输入", host.call("intakeAccountLogin", "username", "driver", "password", "secret-0002").message);
      host.call("intakeAccountLogin", "username", "driver", "password", "secret-0001").map();
      assertEquals(Boolean.TRUE, host.call("intakeAccountState").map().get("authenticated"));

      Map<String, Object> pairing = host.call("intakePairing").map();
      assertTrue(((String) pairing.get("code")).matches("[A-Z0-9]{8}"));
      assertEquals(ResourceServer.BASE + "/upload", pairing.get("uploadUrl"));
      host.phone(Fixtures.wallpaper(temp.getRoot(), 1));
      List<?> jobs = (List<?>) host.call("intakeJobs").map().get("jobs");
      assertEquals(1, jobs.size());
      assertEquals("ready", ((Map<?, ?>) jobs.get(0)).get("status"));
    }
  }
}
