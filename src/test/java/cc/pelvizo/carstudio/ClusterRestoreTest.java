/*
 * Seeds the cluster journal with an active phase before the host starts. It then checks the
 * start-up inspection, a failing apply, and a restore that sends RESTORE and switches back to the
 * empty theme in the seeded directory.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(CarRunner.class)
public class ClusterRestoreTest {
  @Test
  public void restoresAfterAnApplyAndInspectsAtStart() throws Exception {
    String directory = NativeClusterProtocol.ROOT + "/" + NativeClusterProtocol.nonce();
    // Written before the Host is created, so the app already finds a customised cluster when it
    // starts.
    RuntimeEnvironment.getApplication().getSharedPreferences("native-cluster-journal", 0).edit()
        .putString("phase", "active").putString("theme", directory).commit();
    try (Host host = new Host(null)) {
      File empty = new File(host.car, directory + "/themenone.kzb");
      empty.getParentFile().mkdirs();
      // With this file in place, the restore finds themenone.kzb already present and does not
      // upload it.
      Files.write(empty.toPath(), new byte[] {1, 2, 3});
      host.pass(2000);
      assertEquals("fresh", NativeClusterInspection.snapshot(host.app).getString("statusRead"));

      Host.Answer failed = host.call("applyOriginalCluster", "id", "original-cluster");
      assertEquals("operation_failed", failed.error);
      assertTrue(failed.message, failed.message.contains("FileNotFoundException"));

      Map<String, Object> restored = host.call("restoreOriginalCluster").map();
      assertEquals("restored", restored.get("phase"));
      assertEquals(Boolean.TRUE, restored.get("nativeRestored"));
      // The seeded directory is still the one switched to, so the failed apply left the journal's
      // theme entry alone.
      assertEquals(directory + "/themenone.kzb", host.theme.applied.get(host.theme.applied.size() - 1));
      assertEquals("restored", ((Map<?, ?>) host.call("dashboardState").map().get("originalCluster")).get("phase"));
    }
  }
}
