/*
 * Static checks on update version numbers, on prepared-update metadata, and on whether the
 * currently reported build matches the expected digest and build id.
 */
package cc.pelvizo.carstudio;

import java.io.IOException;

final class PreparedUpdateRules {
  /**
   * Accepts any finite, positive, whole Number up to Integer.MAX_VALUE. For example, 3.0 returns
   * 3, while 3.5, 0 and NaN throw.
   */
  static long version(final Object value) throws IOException {
    if (!(value instanceof Number)) {
      throw new IOException("\u66f4\u65b0\u7248\u672c\u53f7\u65e0\u6548");
    }
    final Number number = (Number) value;
    final double decimal = number.doubleValue();
    if (!Double.isFinite(decimal) || decimal <= 0
        || decimal != Math.rint(decimal) || decimal > Integer.MAX_VALUE) {
      throw new IOException("\u66f4\u65b0\u7248\u672c\u53f7\u65e0\u6548");
    }
    return number.longValue();
  }

  /**
   * Requires a 64-digit lowercase hex digest, a size from 1 byte to 256 MiB that equals
   * expectedBytes, a build newer than minimumBuild, and the complete flag set.
   */
  static boolean usable(final String expectedSha256, final long size,
      final long buildId, final long minimumBuild, final boolean complete, final long expectedBytes) {
    return expectedSha256.matches("[0-9a-f]{64}")
        && size > 0
        && size <= 256L * 1024 * 1024
        && buildId > minimumBuild
        && complete
        && size == expectedBytes;
  }

  static void requireIdentity(final String expectedSha256, final long expectedBuildId,
      final Object currentSha256, final Object currentBuildId) throws IOException {
    // The digest is compared ignoring case, and the build id goes through version, so a malformed
    // build id throws from there.
    if (!(currentSha256 instanceof String) || !expectedSha256.equalsIgnoreCase((String) currentSha256)
        || expectedBuildId != version(currentBuildId)) {
      throw new IOException("\u51c6\u5907\u597d\u7684\u66f4\u65b0\u4e0e\u5f53\u524d\u7248\u672c\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u66f4\u65b0");
    }
  }
}
