/*
 * Checks a NativeClusterController on a fresh Robolectric application. Its state reports
 * not_configured, no restore needed and not busy. apply with an empty map fails with
 * FileNotFoundException naming the native-cluster/ bundle path. Comparing the state JSON before
 * and after shows that the failed apply changed nothing.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(CarRunner.class)
public class NativeClusterControllerTest {
  @Test
  public void freshInstallNeedsNoRestoreAndApplyStopsAtTheBundle() throws Exception {
    NativeClusterController controller = new NativeClusterController(RuntimeEnvironment.getApplication());
    JSONObject state = controller.state();
    assertEquals("not_configured", state.getString("phase"));
    assertFalse(state.getBoolean("needsRestore"));
    assertFalse(state.getBoolean("busy"));
    try {
      controller.apply(Collections.emptyMap(), OperationProgress.NONE);
      fail();
    } catch (FileNotFoundException bundle) {
      assertTrue(bundle.getMessage().contains("native-cluster/"));
    }
    assertEquals(state.toString(), controller.state().toString());
  }
}
