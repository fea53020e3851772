/*
 * Turns the desktop cards on and off and checks what the app leaves on the launcher. While on,
 * that is the mode it sets and records as owned, two banner rows, a broadcast with Show false and
 * a running-state event. After stopping, the mode is put back and ownership is dropped.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class DesktopCardsTest {
  @Test
  public void hidesTheCardsAndPutsTheModeBack() throws Exception {
    try (Host host = new Host(null)) {
      assertEquals(Boolean.TRUE, host.call("setDesktopCards", "enabled", true).map().get("enabled"));
      // Waits for the mode and the two rows together, since they arrive asynchronously.
      Fixtures.until(host, () -> host.launcher.mode == 3 && host.launcher.banner.rows.size() == 2);
      assertTrue(host.launcher.banner.rows.get(0).getAsString("data").contains("\"count\":16"));
      Intent broadcast = shadowOf(host.app).getBroadcastIntents().stream()
          .filter(intent -> DesktopCardsProtocol.ACTION.equals(intent.getAction())).findFirst().get();
      assertFalse(broadcast.getBooleanExtra("Show", true));
      Map<String, Object> state = host.call("desktopCardsState").map();
      assertEquals(Boolean.TRUE, state.get("running"));
      assertEquals(Boolean.TRUE, state.get("launcherModeOwned"));
      assertEquals(3, state.get("launcherMode"));
      assertTrue(host.events.stream().anyMatch(event -> "desktopCards".equals(event.get("type"))
          && Boolean.TRUE.equals(((Map<?, ?>) event.get("data")).get("running"))));

      host.call("setDesktopCards", "enabled", false);
      // host.cards becomes null once the cards are torn down.
      Fixtures.until(host, () -> host.launcher.mode == 2 && host.cards == null);
      state = host.call("desktopCardsState").map();
      assertEquals("stopped", state.get("status"));
      assertEquals(Boolean.FALSE, state.get("launcherModeOwned"));
    }
  }
}
