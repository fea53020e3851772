/*
 * Exports the diagnostic report to a picked file and checks that the written JSON has each
 * top-level section. It then checks that an export without a pick ends as cancelled.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class DiagnosticExportTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void writesTheReportToThePickedFile() throws Exception {
    try (Host host = new Host(null)) {
      File target = temp.newFile("report.json");
      assertEquals(Boolean.TRUE, host.call("exportDiagnostics", "pick", target.getPath()).map().get("exported"));
      JSONObject report = new JSONObject(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
      for (String key : new String[] {"schemaVersion", "app", "installation", "desktopCards",
          "vehicleConnection", "nativeCluster", "device", "screenState", "themeServiceAvailable"}) {
        // The key doubles as the assertion message, so a failure names the missing section.
        assertTrue(key, report.has(key));
      }
      // Without a pick argument the call reports cancelled instead of exported.
      assertEquals(Boolean.TRUE, host.call("exportDiagnostics").map().get("cancelled"));
    }
  }
}
