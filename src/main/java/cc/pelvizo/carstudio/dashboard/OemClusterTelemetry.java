/*
 * Turns successive status.json reads into a frame of cluster readings that is shown only while the
 * module keeps progressing. accept compares each parsed status with the one before it. The first
 * status after a reset or a run change sets a baseline, an unchanged status marks the state stale,
 * and only a progressing one builds a new frame. current hands out the frame only within FRESH_MS
 * of its accept, and diagnostics reports the counters and state. All methods synchronize on the
 * instance.
 */
package cc.pelvizo.carstudio.dashboard;

import cc.pelvizo.carstudio.NativeClusterProtocol;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gate for the original cluster's read-only telemetry. A status.json counts as live only when it
 * moves on from the previous one, so the file a stopped module leaves behind is never shown.
 */
final class OemClusterTelemetry {
  /**
   * A frame stamped at 10_000 is returned up to now = 13_000, and EMPTY from 13_001.
   */
  private static final long FRESH_MS = 3000;

  /**
   * Missing numbers are NaN and a missing gear is "--". timestamp is the elapsedRealtime of the
   * accept that filled the frame, 0 when empty.
   */
  static final class Frame {
    double rpm = Double.NaN, fuelPercent = Double.NaN, coolantTempC = Double.NaN,
        oilProgress = Double.NaN, coolantProgress = Double.NaN,
        transmissionProgress = Double.NaN, oilPressureProgress = Double.NaN;
    String gear = "--";
    long timestamp;
  }

  /**
   * Shared empty frame; its timestamp of 0 makes current() always answer EMPTY for it.
   */
  private static final Frame EMPTY = new Frame();

  private Frame frame = EMPTY;
  private JSONObject last;
  private String state = "stopped";
  private int accepted;
  private int rejected;
  private int transportFailures;
  private long acceptedAt = -1;
  private String lastReject = "";

  /**
   * Counters and lastReject survive a reset; only the baseline and the frame are cleared, so the
   * next accept is a baseline.
   */
  synchronized void reset(String state) {
    this.state = state;
    frame = EMPTY;
    last = null;
    acceptedAt = -1;
  }

  /**
   * Never throws: a status that fails NativeClusterProtocol.parse is counted and kept out of the
   * frame. The first status after a reset is only the baseline; a status from another run starts
   * a new baseline and drops the frame.
   */
  synchronized void accept(byte[] status, long now) {
    JSONObject current;
    try {
      current = NativeClusterProtocol.parse(status);
    } catch (Exception error) {
      // A rejected status does not replace last, so the next good status is compared with the last
      // good one.
      rejected++;
      state = "rejected";
      lastReject = String.valueOf(error.getMessage());
      return;
    }
    JSONObject previous = last;
    last = current;
    accepted++;
    acceptedAt = now;
    boolean live;
    try {
      // An exception inside progressing counts as not live rather than reaching the caller.
      live = previous != null && NativeClusterProtocol.progressing(previous, current);
    } catch (Exception error) {
      live = false;
    }
    if (!live) {
      if (previous == null || !previous.optString("run_id").equals(current.optString("run_id"))) {
        frame = EMPTY;
        state = "baseline";
      } else {
        // Within the same run but without progress, the old frame is kept, and current() drops it
        // once its 3 s are up.
        state = "stale";
      }
      return;
    }
    Frame next = new Frame();
    next.rpm = number(current, "rpm");
    next.fuelPercent = number(current, "fuel_percent");
    next.coolantTempC = number(current, "coolant_temp_c");
    next.oilProgress = number(current, "oil_progress");
    next.coolantProgress = number(current, "coolant_progress");
    next.transmissionProgress = number(current, "transmission_progress");
    next.oilPressureProgress = number(current, "oil_pressure_progress");
    Object gear = current.opt("gear");
    // Only a JSON string counts as gear; a number or null gives "--".
    next.gear = gear instanceof String ? (String) gear : "--";
    next.timestamp = now;
    frame = next;
    state = "live";
  }

  private static double number(JSONObject status, String key) {
    Object value = status.opt(key);
    // A quoted number such as "2100" is not a Number and gives NaN.
    return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
  }

  synchronized void transportFailure() {
    transportFailures++;
    state = "unreachable";
    // last is kept, so after the connection returns, a progressing status of the same run goes
    // live without a new baseline.
    frame = EMPTY;
  }

  synchronized Frame current(long now) {
    // A now earlier than the stamp, as after a clock reset, also gives EMPTY.
    return frame.timestamp > 0 && now >= frame.timestamp && now - frame.timestamp <= FRESH_MS
        ? frame : EMPTY;
  }

  synchronized Map<String, Object> diagnostics(long now) {
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("state", state);
    data.put("accepted", accepted);
    data.put("rejected", rejected);
    data.put("transportFailures", transportFailures);
    // Stays -1 until the first accept after a reset; a now earlier than the accept gives 0, not a
    // negative age.
    data.put("lastAcceptAgeMs", acceptedAt < 0 ? -1L : Math.max(0L, now - acceptedAt));
    data.put("lastReject", lastReject);
    return data;
  }
}
