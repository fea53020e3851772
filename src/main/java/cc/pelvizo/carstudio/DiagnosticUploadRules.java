/*
 * Holds the limits and checks for diagnostic uploads: a strict UUID test, validation of the
 * server's acknowledgement of one event, and a throttle window test. The methods keep no state, so
 * callers supply the JSON reply, the event id and the timestamps.
 */
package cc.pelvizo.carstudio;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

final class DiagnosticUploadRules {
  static final int MAX_COUNT = 20;
  static final int MAX_BYTES = 128 * 1024;
  static final long MAX_AGE_MS = 14L * 24L * 60L * 60L * 1000L;
  static final long THROTTLE_MS = 5L * 60L * 1000L;

  private DiagnosticUploadRules() {
  }

  /**
   * Accepts only the lowercase 8-4-4-4-12 form, so uppercase text fails the pattern, and the round
   * trip through UUID confirms the text is canonical.
   */
  static boolean uuid(String v) {
    if (v == null
        || !v.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
      return false;
    }
    try {
      return UUID.fromString(v).toString().equals(v);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  static long acknowledged(JSONObject ack, String eventId) throws IOException {
    Object time = ack == null ? null : ack.opt("receivedAtMs");
    if (ack == null || !Boolean.TRUE.equals(ack.opt("accepted"))
        || !eventId.equals(ack.opt("eventId"))
        || !(time instanceof Number)) {
      throw new IOException("服务器未确认这条诊断");
    }
    Number n = (Number) time;
    double d = n.doubleValue();
    // receivedAtMs must be a positive whole number within long range, so 1.5, 0 or NaN is refused.
    if (Double.isNaN(d) || Double.isInfinite(d) || d != Math.rint(d)
        || d <= 0 || d > Long.MAX_VALUE) {
      throw new IOException("服务器诊断回执时间无效");
    }
    return n.longValue();
  }

  /**
   * True only inside the five-minute window after a recorded time. With lastAt 1000, now 300999
   * gives true and now 301000 gives false; a zero lastAt, or a clock earlier than lastAt, is not
   * throttled.
   */
  static boolean throttled(long lastAt, long now) {
    return lastAt > 0 && now >= lastAt && now - lastAt < THROTTLE_MS;
  }
}
