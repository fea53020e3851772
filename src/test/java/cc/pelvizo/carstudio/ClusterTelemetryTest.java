/*
 * Feeds fake cluster readings through the host and checks that they reach dashboardState and the
 * telemetry events as OEM-sourced values. It then checks that they disappear once the module
 * stops.
 */
package cc.pelvizo.carstudio;

import static cc.pelvizo.carstudio.ControlRuntime.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class ClusterTelemetryTest {
  @SuppressWarnings("unchecked")
  private static Map<String, Object> telemetry(Host host) {
    return (Map<String, Object>) host.call("dashboardState").map().get("telemetry");
  }

  @Test
  public void clusterReadingsShowUntilTheModuleStops() throws Exception {
    try (Host host = new Host(null)) {
      host.hand(map("host", "cluster", "rpm", 2100, "gear", "D"));
      // A first status only sets a baseline, so readings appear after a later progressing one;
      // until waits for that.
      Fixtures.until(host, () -> telemetry(host).get("rpm") != null);
      Map<String, Object> telemetry = telemetry(host);
      assertEquals(2100.0, (Double) telemetry.get("rpm"), 0);
      assertEquals("D", telemetry.get("gear"));
      assertEquals("oem", telemetry.get("source"));
      assertEquals("oem_display", telemetry.get("rpmSource"));
      assertTrue(host.events.stream().anyMatch(event -> "telemetry".equals(event.get("type"))
          && "oem".equals(((Map<?, ?>) event.get("data")).get("source"))));

      // The last move is seen at the next 500 ms poll; 3 s after it the readings are gone.
      host.hand(map("host", "cluster", "running", false));
      // 4200 ms leaves 700 ms of margin beyond the poll interval plus the freshness window.
      host.pass(4200);
      telemetry = telemetry(host);
      assertNull(telemetry.get("rpm"));
      assertEquals("--", telemetry.get("gear"));
    }
  }
}
