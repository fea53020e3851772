/*
 * Checks the settings calls. Appearance accepts light and refuses an unknown mode. Favorites drop
 * duplicates and refuse non-string keys, and both settings show up in state. Workspace accepts
 * software but not garage, and system night mode reads false here.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class SettingsTest {
  @Test
  public void savesAppearanceFavoritesAndWorkspace() throws Exception {
    try (Host host = new Host(null)) {
      assertEquals("light", host.call("saveAppearance", "mode", "light").map().get("appearance"));
      assertEquals("外观设置无效", host.call("saveAppearance", "mode", "blue").message);
      assertEquals(Arrays.asList("a", "b"),
          host.call("saveFavorites", "keys", Arrays.asList("a", "b", "a")).map().get("favorites"));
      assertEquals("收藏标识无效", host.call("saveFavorites", "keys", Arrays.asList("a", 3)).message);
      Map<String, Object> state = host.call("state").map();
      assertEquals("light", state.get("appearance"));
      assertEquals(Arrays.asList("a", "b"), state.get("favorites"));
      assertEquals("software", host.call("workspace", "page", "software").map().get("page"));
      assertEquals("工作区无效", host.call("workspace", "page", "garage").message);
      assertEquals(Boolean.FALSE, host.call("systemNightState").map().get("night"));
    }
  }
}
