/*
 * Drives the dashboard projection through Host. With no driver display attached,
 * startDriverDisplay refuses, and launching on the current display reports same_display. After a
 * 3904×1320 display is added, it is listed as launchable. The projection then opens with the
 * /cluster route on that display and reports renderReady, and both stopDisplay and restoreDisplay
 * take it down. Projection starts and stops asynchronously, so each step waits with Fixtures.until
 * for host.projection to change.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class DriverDisplayTest {
  @Test
  public void projectsTheDashboardOnTheDriverDisplay() throws Exception {
    try (Host host = new Host(null)) {
      assertTrue(host.call("startDriverDisplay").message.startsWith("未检测到兼容的主驾地图区域"));
      Map<String, Object> displays = host.call("displays").map();
      assertEquals("same_display", host.call("launchDisplay", "id", displays.get("currentId")).map().get("event"));

      host.display(3904, 1320);
      List<?> listed = (List<?>) host.call("displays").map().get("displays");
      // The test assumes the newly added display is listed last.
      Map<?, ?> driver = (Map<?, ?>) listed.get(listed.size() - 1);
      assertEquals(3904, driver.get("width"));
      assertEquals(Boolean.TRUE, driver.get("launchable"));

      host.call("startDriverDisplay").map();
      Fixtures.until(host, () -> host.projection != null && Boolean.TRUE.equals(ClusterActivity.projection().get("renderReady")));
      assertEquals("/cluster", host.projection.get().getInitialRoute());
      assertEquals(driver.get("id"), ClusterActivity.projection().get("actualDisplayId"));
      assertTrue(host.events.stream().anyMatch(event -> "projection".equals(event.get("type"))
          && Boolean.TRUE.equals(((Map<?, ?>) event.get("data")).get("renderReady"))));

      host.call("stopDisplay").map();
      Fixtures.until(host, () -> host.projection == null);
      host.call("startDriverDisplay").map();
      Fixtures.until(host, () -> host.projection != null && Boolean.TRUE.equals(ClusterActivity.projection().get("renderReady")));
      host.call("restoreDisplay").map();
      Fixtures.until(host, () -> host.projection == null);
      // After restoreDisplay, the cluster's projection state must also report renderReady as
      // false.
      assertEquals(Boolean.FALSE, ClusterActivity.projection().get("renderReady"));
    }
  }
}
