/*
 * Checks the sound engine calls through Host. Preset, parameter, mode and rpm changes each take
 * effect, and within 100 ms at least three new sound events arrive. Playback is refused until the
 * workspace page is sound; it then reaches a playing event and stops. The chosen preset and its
 * growl value are kept in the pelvizo_sound_v1 preferences.
 */
package cc.pelvizo.carstudio;

import static cc.pelvizo.carstudio.ControlRuntime.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class SoundTest {
  /**
   * Counts every event of type sound received so far; the test compares the count before and after
   * the changes.
   */
  private static long soundEvents(Host host) {
    return host.events.stream().filter(event -> "sound".equals(event.get("type"))).count();
  }

  @Test
  public void playsOnTheSoundPageAndKeepsThePreset() throws Exception {
    try (Host host = new Host(null)) {
      assertEquals("stopped", host.call("soundState").map().get("state"));
      long events = soundEvents(host);
      assertEquals(2, host.call("soundPreset", "preset", 2).map().get("preset"));
      assertEquals(0.4, (Double) ((Map<?, ?>) host.call("soundParams", "parameters", map("growl", 0.4))
          .map().get("parameters")).get("growl"), 0);
      assertEquals(Boolean.FALSE, host.call("soundMode", "realtime", false).map().get("realtime"));
      // The int rpm comes back as the double 3000.0.
      assertEquals(3000.0, host.call("soundInput", "rpm", 3000, "load", 0.5).map().get("rpm"));
      host.pass(100);
      assertTrue(soundEvents(host) >= events + 3);

      assertEquals("请在前台声浪页面手动开始试听", host.call("soundPlay").message);
      host.call("workspace", "page", "sound");
      host.call("soundPlay").map();
      Fixtures.until(host, () -> host.events.stream().anyMatch(event -> "sound".equals(event.get("type"))
          && "playing".equals(((Map<?, ?>) event.get("data")).get("state"))));
      host.call("soundStop");
      Fixtures.until(host, () -> Boolean.FALSE.equals(host.call("soundState").map().get("playing")));

      SharedPreferences stored = host.app.getSharedPreferences("pelvizo_sound_v1", 0);
      assertEquals(2, stored.getInt("preset", -1));
      assertEquals("0.4", stored.getString("preset_2_growl", ""));
    }
  }
}
