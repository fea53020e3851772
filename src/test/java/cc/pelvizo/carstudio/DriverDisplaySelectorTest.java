/*
 * Checks DriverDisplaySelector.select on lists of Screen records. It must return the id of the one
 * screen that is on, is not current and has the 3904 width, and it must throw IOException with the
 * ambiguity message when two such screens exist.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class DriverDisplaySelectorTest {
  /**
   * Every screen gets height 1320, so the cases differ only in width, power and the current flag.
   */
  private static DriverDisplaySelector.Screen screen(int id, int width, boolean on, boolean current) {
    return new DriverDisplaySelector.Screen(id, width, 1320, on, current);
  }

  @Test
  public void choosesTheOneOtherDriverDisplayThatIsOn() throws Exception {
    assertEquals(3, DriverDisplaySelector.select(Arrays.asList(screen(0, 3904, true, true),
        screen(2, 3904, false, false), screen(3, 3904, true, false), screen(4, 1920, true, false))));
    try {
      DriverDisplaySelector.select(Arrays.asList(screen(3, 3904, true, false), screen(5, 3904, true, false)));
      fail();
    } catch (IOException ambiguous) {
      assertEquals("检测到多个相同显示区域，无法确认主驾屏幕", ambiguous.getMessage());
    }
  }
}
