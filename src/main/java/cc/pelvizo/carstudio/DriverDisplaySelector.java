/*
 * Picks the one driver display from a list of screens: it must be on, must not be the current
 * screen, and must be exactly 3904 by 1320 pixels.
 */
package cc.pelvizo.carstudio;

import java.io.IOException;
import java.util.List;

final class DriverDisplaySelector {
  static int select(List<Screen> screens) throws IOException {
    int result = -1;
    for (Screen screen : screens) {
      if (!screen.on || screen.current || screen.width != 3904 || screen.height != 1320) {
        continue;
      }
      // A second match is an error rather than a guess, so the caller never gets an ambiguous id.
      if (result != -1) {
        throw new IOException("检测到多个相同显示区域，无法确认主驾屏幕");
      }
      result = screen.id;
    }
    if (result < 0) {
      throw new IOException("未检测到兼容的主驾地图区域（3904×1320），请先在原车切到地图视图");
    }
    return result;
  }

  static final class Screen {
    final int id;
    final int width;
    final int height;
    final boolean on;
    final boolean current;

    Screen(int id, int width, int height, boolean on, boolean current) {
      this.id = id;
      this.width = width;
      this.height = height;
      this.on = on;
      this.current = current;
    }
  }
}
