/*
 * Starts the app through Host and checks several things: the application class and the
 * CrashForwarder handler are installed, state has each listed top-level key, and an unknown bridge
 * method answers with the not_implemented error.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class StartTest {
  @Test
  public void appStartsAndBridgeAnswers() throws Exception {
    try (Host host = new Host(null)) {
      assertTrue(host.app instanceof CarAssistantApplication);
      assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashForwarder);
      Map<String, Object> state = host.call("state").map();
      for (String key : new String[] {"packages", "server", "appearance", "favorites", "nativeAvailable",
          "device", "app", "installation", "desktopCards", "diagnosticUpload"}) {
        assertTrue(key, state.containsKey(key));
      }
      assertEquals("not_implemented", host.call("noSuchMethod").error);
    }
  }
}
