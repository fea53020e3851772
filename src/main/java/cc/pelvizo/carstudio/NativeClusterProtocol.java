/*
 * Validates status documents reported by a native dashboard module and builds the line-based
 * requests sent to it. parse bounds the size and nesting of the input, requires strict UTF-8, then
 * checks schema, module, engine contract and run identity before any other helper reads the
 * object. The integer and flag helpers enforce exact JSON types on every later read. Design holds
 * the eleven range-checked parameters in KEYS order. Request combines a Design with a run id, a
 * nonce, a sequence from next and an operation, serialises them as ASCII lines, and later confirms
 * through matches that a status echoes exactly that request.
 */
package cc.pelvizo.carstudio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class NativeClusterProtocol {
  static final String VERSION = "dashboard20261102v52";
  static final String MODULE = "ct5dashboard20261102v52";
  static final String ENGINE_HASH = "88aeb23ae6317a6ef3524e08ff27174c8044123df3596112dfd3725e7bcba2e5";
  /**
   * Rejected as a run id by parse and as a nonce by Request; a Request whose run id equals it is
   * allowed only for STATUS and then matches any reported run.
   */
  static final String ZERO = "00000000000000000000000000000000";

  static final String STEM = "cadi_wallpaper_ct5dsh20261102p0052";
  static final String ROOT = "/var/paper/ct5-theme-controller-v1";
  /**
   * Every later path is built from ROOT and VERSION, so changing VERSION moves RUNTIME, STATUS and
   * MODULE_FILE together.
   */
  static final String MODULE_DIR = ROOT + "/modules/" + VERSION;
  static final String RUNTIME = MODULE_DIR + "/runtime";
  static final String STATUS = RUNTIME + "/status.json";
  static final String MODULE_FILE = MODULE_DIR + "/" + MODULE + ".so";

  /**
   * Index i here lines up with DEFAULTS, MIN and MAX. The first three entries are 24-bit values
   * that Design.lines prints as hex.
   */
  static final String[] KEYS = {
      "base_rgb", "yellow_rgb", "red_rgb", "yellow_permille", "center_x", "center_y", "width",
      "height", "wing_span_permille", "wing_height_permille", "speed_scale_permille"
  };
  /**
   * These must satisfy MIN..MAX and the layout check in Design themselves, because defaults() and
   * from() pass them through the same constructor.
   */
  static final int[] DEFAULTS = {
      0x39d7f5, 0xffc348, 0xff4b4b, 650, 2505, 620, 3000, 700, 1000, 1000, 1000
  };
  static final int[] MIN = {
      0, 0, 0, 100, 1500, 400, 2000, 500, 700, 700, 750
  };
  static final int[] MAX = {
      0xffffff, 0xffffff, 0xffffff, 950, 3510, 850, 3800, 900, 1100, 1200, 1250
  };

  /**
   * Yields 32 lowercase hex digits, because UUID.toString is lowercase once its dashes are
   * stripped; that is the form Request demands of a nonce.
   */
  static String nonce() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  /**
   * Accepts only Integer or Long values, so a Double, a BigInteger or a numeric string throws
   * rather than being coerced. A missing key throws from get.
   */
  static long integer(final JSONObject status, final String key) throws Exception {
    final Object value = status.get(key);
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw new IOException("\u539f\u751f\u72b6\u6001\u6574\u6570\u65e0\u6548\uff1a" + key);
    }
    final long result = ((Number) value).longValue();
    // Upper bound is the largest integer a JSON double represents exactly.
    if (result < 0L || result > 9007199254740991L) {
      throw new IOException("\u539f\u751f\u72b6\u6001\u6574\u6570\u8d8a\u754c\uff1a" + key);
    }
    return result;
  }

  /**
   * Requires a real JSON boolean; the string "true" throws instead of being coerced the way
   * getBoolean would.
   */
  static boolean flag(final JSONObject status, final String key) throws Exception {
    final Object value = status.get(key);
    if (!(value instanceof Boolean)) {
      throw new IOException("\u539f\u751f\u72b6\u6001\u6807\u8bb0\u65e0\u6548\uff1a" + key);
    }
    return (Boolean) value;
  }

  public static JSONObject parse(final byte[] bytes) throws Exception {
    // Input must be 1 to 32768 bytes long.
    if (bytes.length == 0 || bytes.length > 32_768) {
      throw new IOException("\u539f\u751f\u72b6\u6001\u5927\u5c0f\u65e0\u6548");
    }
    // With REPORT set, malformed bytes make decode throw a CharacterCodingException (an
    // IOException) instead of substituting replacement characters.
    final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
    final String text = decoder.decode(ByteBuffer.wrap(bytes)).toString();
    // Check nesting depth and balance before handing the text to the tokener.
    int depth = 0;
    boolean quoted = false;
    boolean escaped = false;
    for (int index = 0; index < text.length(); ++index) {
      final char value = text.charAt(index);
      // Inside a string, the character after a backslash is skipped, so an escaped quote does not
      // end the string, and brackets in quoted text never change depth.
      if (quoted) {
        if (escaped) {
          escaped = false;
        } else if (value == '\\') {
          escaped = true;
        } else if (value == '"') {
          quoted = false;
        }
      } else if (value == '"') {
        quoted = true;
      } else if (value == '{' || value == '[') {
        // Sixteen nested levels pass; the seventeenth opener throws. For example, [{}] goes
        // through depths 1, 2, 1, 0.
        if (++depth > 16) {
          throw new IOException("\u539f\u751f\u72b6\u6001\u7ed3\u6784\u8fc7\u6df1");
        }
      } else if (value == '}' || value == ']') {
        // A closer with no matching opener fails at once, even if the totals would balance later.
        if (--depth < 0) {
          throw new IOException("\u539f\u751f\u72b6\u6001\u7ed3\u6784\u65e0\u6548");
        }
      }
    }
    // An unclosed bracket or string is caught here, before tokenising.
    if (depth != 0 || quoted) {
      throw new IOException("\u539f\u751f\u72b6\u6001\u7ed3\u6784\u4e0d\u5b8c\u6574");
    }
    final JSONTokener tokener = new JSONTokener(text);
    final Object parsed = tokener.nextValue();
    // nextClean returns 0 only at the end of input after whitespace, so a second value after the
    // object, or a top-level array or scalar, is refused.
    if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) {
      throw new IOException("\u539f\u751f\u72b6\u6001\u6709\u591a\u4f59\u5185\u5bb9");
    }
    final JSONObject status = (JSONObject) parsed;
    // Short-circuit order: a wrong schema stops before the other fields are read. getString and
    // integer throw on missing fields rather than return false.
    if (integer(status, "schema") != 8L
        || !MODULE.equals(status.getString("module_id"))
        || !"ct5.classic.slot".equals(status.getString("engine_id"))
        || integer(status, "engine_contract_version") != 1L
        || !ENGINE_HASH.equals(status.getString("engine_contract_sha256"))) {
      throw new IOException("\u4e0d\u662f\u968f\u5305\u6838\u9a8c\u7684\u539f\u751f\u4eea\u8868\u6a21\u5757");
    }
    final String runId = status.getString("run_id");
    if (!runId.matches("[0-9a-f]{32}") || ZERO.equals(runId)) {
      throw new IOException("\u539f\u751f\u8fd0\u884c\u8eab\u4efd\u65e0\u6548");
    }
    // These are read only for their type and range checks here, so next and progressing later see
    // values already known to be non-negative and at most 2^53-1.
    final String[] counters = {
        "request_seq", "last_accepted_seq", "status_seq", "monotonic_ms"
    };
    for (final String counter : counters) {
      integer(status, counter);
    }
    return status;
  }

  static long next(final JSONObject status) throws Exception {
    // Taking the larger counter keeps a new request from reusing a sequence the module has seen or
    // accepted. For example, request_seq 7 and last_accepted_seq 9 give 10.
    final long highest = Math.max(integer(status, "request_seq"),
        integer(status, "last_accepted_seq"));
    if (highest >= 9007199254740991L) {
      throw new IOException("\u539f\u751f\u8bf7\u6c42\u5e8f\u5217\u5df2\u7528\u5c3d");
    }
    return highest + 1L;
  }

  /**
   * True only for the same run with both status_seq and monotonic_ms strictly higher. An equal
   * value on either counter counts as no progress.
   */
  public static boolean progressing(final JSONObject previous, final JSONObject current) throws Exception {
    return previous.getString("run_id").equals(current.getString("run_id"))
        && integer(current, "status_seq") > integer(previous, "status_seq")
        && integer(current, "monotonic_ms") > integer(previous, "monotonic_ms");
  }

  static void noError(final JSONObject status) throws Exception {
    // Throws when an error code is set or when the phase is one of the three failure phases. The
    // message carries both values, and every other phase passes.
    if (!status.getString("error_code").isEmpty()
        || Arrays.asList("REJECTED", "RECOVERY_REQUIRED", "FAULT").contains(
            status.getString("phase"))) {
      throw new IOException("\u539f\u751f\u4eea\u8868\u672a\u63a5\u53d7\u8bf7\u6c42\uff1a"
          + status.getString("phase") + " / " + status.getString("error_code"));
    }
  }

  static boolean persistent(final JSONObject status) throws Exception {
    // All four conditions must hold for a status to count as persistent. A missing or mistyped
    // field reached on the way throws instead of returning false.
    return flag(status, "persistent_mode")
        && flag(status, "saved_mode_enabled")
        && integer(status, "lease_remaining_ms") == 0L
        && status.getString("persistence_error").isEmpty();
  }

  /**
   * Decides whether every part of the module is back at rest. Top-level phase must be RESTORED
   * with no error and no persistence mode. Then every listed counter must be zero and every listed
   * flag false, across the top level and the nested oem_cards, sport, side, menu and indicator
   * objects. The first failed check returns false; a missing nested object or field that is
   * reached throws.
   */
  static boolean restored(final JSONObject status) throws Exception {
    if (!"RESTORED".equals(status.getString("phase"))
        || !status.getString("error_code").isEmpty()
        || flag(status, "persistent_mode")
        || flag(status, "saved_mode_enabled")
        || !status.getString("persistence_error").isEmpty()) {
      return false;
    }
    for (final String counter : new String[] {
        "pending_properties", "custom_nodes_count", "lease_remaining_ms", "side_coverage_count",
        "menu_nodes_count", "menu_pending_properties"
    }) {
      if (integer(status, counter) != 0L) {
        return false;
      }
    }
    for (final String flag : new String[] {
        "entry_armed", "entry_selected", "input_isolated", "persistent_resume_pending",
        "mode_switch_pending"
    }) {
      if (flag(status, flag)) {
        return false;
      }
    }

    final JSONObject oemCards = status.getJSONObject("oem_cards");
    for (final String flag : new String[] {
        "active", "render_modifier_owned", "card_temporarily_hidden", "background_covered",
        "local_suspended", "suspended_for_priority", "priority_content_active"
    }) {
      if (flag(oemCards, flag)) {
        return false;
      }
    }
    for (final String counter : new String[] {
        "pending", "ancestor_clip_overrides", "card_visibility_overrides",
        "background_opacity_overrides"
    }) {
      if (integer(oemCards, counter) != 0L) {
        return false;
      }
    }

    final JSONObject sport = status.getJSONObject("sport_coverage_diagnostics");
    if (!"INACTIVE".equals(sport.getString("state"))) {
      return false;
    }
    for (final String flag : new String[] {
        "armed", "active", "scope_identity_verified", "wrapper_identity_verified",
        "template_verified"
    }) {
      if (flag(sport, flag)) {
        return false;
      }
    }
    for (final String counter : new String[] {
        "pending", "targets_found", "covered_targets", "instance_count"
    }) {
      if (integer(sport, counter) != 0L) {
        return false;
      }
    }

    final JSONObject sides = status.getJSONObject("side_coverage_diagnostics");
    if (integer(sides, "pending") != 0L) {
      return false;
    }
    // Every side entry must be non-pending, and its owned_modifier must be not_installed or
    // removed. An empty array passes.
    final JSONArray sourceSides = sides.getJSONArray("sides");
    for (int index = 0; index < sourceSides.length(); ++index) {
      final JSONObject side = sourceSides.getJSONObject(index);
      if (flag(side, "pending") || !Arrays.asList("not_installed", "removed")
          .contains(side.getString("owned_modifier"))) {
        return false;
      }
    }

    final JSONObject menu = status.getJSONObject("menu_lifecycle");
    // The final checks require the menu to be inactive in both its flag and its state, and no
    // indicator work to be pending.
    return !flag(menu, "active")
        && "INACTIVE".equals(menu.getString("state"))
        && integer(status.getJSONObject("oem_indicators"), "pending") == 0L;
  }

  /**
   * Holds one int per KEYS entry. Construction rejects any value out of range and any layout that
   * leaves the drawing area.
   */
  static final class Design {
    final int[] values;

    Design(final int[] list) throws IOException {
      if (list.length != KEYS.length) {
        throw new IOException("\u4eea\u8868\u53c2\u6570\u6570\u91cf\u65e0\u6548");
      }
      // The clone keeps later writes to the caller's array, including the shared DEFAULTS, from
      // changing this design.
      values = list.clone();
      for (int index = 0; index < list.length; ++index) {
        if (list[index] < MIN[index] || list[index] > MAX[index]) {
          throw new IOException("\u4eea\u8868\u53c2\u6570\u8d85\u51fa\u539f\u6a21\u5757\u8303\u56f4\uff1a" + KEYS[index]);
        }
      }
      // Horizontal half-extent is half the width less 100, scaled by wing_span_permille. With
      // width 3000 and span 1000 it is 1400, so center_x 2505 covers 1105..3905, inside 0..5010.
      final float half = list[6] / 2.0f - 100.0f;
      final float span = half * list[8] / 1000.0f;
      final int centerX = list[4];
      if (centerX - span < 0.0f || centerX + span > 5010.0f
          || list[5] - list[7] / 2 < 80 || list[5] + list[7] / 2 > 1160) {
        throw new IOException("\u4eea\u8868\u5e03\u5c40\u8d85\u51fa\u539f\u8f66\u7ed8\u5236\u533a\u57df");
      }
    }

    static Design defaults() throws IOException {
      return new Design(DEFAULTS);
    }

    @SuppressWarnings("unchecked")
    static Design from(Map<String, Object> codec) throws IOException {
      final int[] result = DEFAULTS.clone();
      Object design = codec == null ? null : codec.get("design");
      if (design instanceof Map<?, ?>) {
        codec = (Map<String, Object>) design;
      }
      if (codec != null) {
        for (int index = 0; index < KEYS.length; ++index) {
          if (!codec.containsKey(KEYS[index])) {
            continue;
          }
          final Object value = codec.get(KEYS[index]);
          // Float and Double are refused so fractional values never reach the int array.
          if (!(value instanceof Number) || value instanceof Float || value instanceof Double) {
            throw new IOException("\u4eea\u8868\u53c2\u6570\u5fc5\u987b\u662f\u6574\u6570\uff1a" + KEYS[index]);
          }
          final long number = ((Number) value).longValue();
          // The range check runs before the narrowing cast, so a large long cannot wrap into a
          // valid-looking int. Design then applies MIN/MAX.
          if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IOException("\u4eea\u8868\u53c2\u6570\u8d8a\u754c");
          }
          result[index] = (int) number;
        }
      }
      return new Design(result);
    }

    /**
     * Produces one integer entry per key, the same shape matches reads back from a status.
     */
    JSONObject json() throws Exception {
      final JSONObject result = new JSONObject();
      for (int index = 0; index < KEYS.length; ++index) {
        result.put(KEYS[index], values[index]);
      }
      return result;
    }

    /**
     * Each line is key=value followed by a newline. Locale.US keeps the output independent of the
     * device locale. The first three values print as six uppercase hex digits (0x39d7f5 becomes
     * 39D7F5); the rest print in decimal.
     */
    String lines() {
      final StringBuilder result = new StringBuilder();
      for (int index = 0; index < KEYS.length; ++index) {
        result.append(KEYS[index]).append('=')
            .append(index < 3
                ? String.format(Locale.US, "%06X", values[index])
                : Integer.toString(values[index]))
            .append('\n');
      }
      return result.toString();
    }

    /**
     * Reads each field through integer, so a missing or non-integer field throws instead of
     * counting as a mismatch.
     */
    boolean matches(final JSONObject status) throws Exception {
      for (int index = 0; index < KEYS.length; ++index) {
        if (integer(status, KEYS[index]) != values[index]) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * One command to the module, fully validated on construction so bytes() never has to check its
   * fields.
   */
  static final class Request {
    final String run;
    final String nonce;
    final long seq;
    final String op;
    final Design design;

    Request(final String run, final String nonce, final long seq, final String op,
        final Design design) throws IOException {
      // Run id and nonce must be 32 lowercase hex digits, and the nonce may not be ZERO.
      if (run == null || !run.matches("[0-9a-f]{32}")
          || nonce == null || !nonce.matches("[0-9a-f]{32}") || ZERO.equals(nonce)) {
        throw new IOException("\u539f\u751f\u8bf7\u6c42\u8eab\u4efd\u65e0\u6548");
      }
      // Only the four listed operations are allowed. seq shares the 1..2^53-1 range that integer()
      // accepts on the way back.
      if (!Arrays.asList("STATUS", "ARM", "APPLY", "RESTORE").contains(op)
          || (ZERO.equals(run) && !"STATUS".equals(op))
          || seq < 1L || seq > 9007199254740991L || design == null) {
        throw new IOException("\u539f\u751f\u8bf7\u6c42\u53c2\u6570\u65e0\u6548");
      }
      this.run = run;
      this.nonce = nonce;
      this.seq = seq;
      this.op = op;
      this.design = design;
    }

    /**
     * Output is a header line, then run_id, nonce, seq, op and a fixed lease_ms=0, then the design
     * lines. Every part is ASCII given the constructor checks and Design.lines.
     */
    byte[] bytes() {
      final String text = "CT5DASHBOARD8\n"
          + "run_id=" + run + "\n"
          + "nonce=" + nonce + "\n"
          + "seq=" + seq + "\n"
          + "op=" + op + "\n"
          + "lease_ms=0\n"
          + design.lines();
      return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The status must echo this exact request: same module, nonce, operation and design, with seq
     * as both the requested and the last accepted sequence. A ZERO run id accepts any run.
     */
    boolean matches(final JSONObject status) throws Exception {
      return MODULE.equals(status.getString("module_id"))
          && (ZERO.equals(run) || run.equals(status.getString("run_id")))
          && nonce.equals(status.getString("nonce"))
          && seq == integer(status, "request_seq")
          && seq == integer(status, "last_accepted_seq")
          && op.equals(status.getString("operation"))
          && design.matches(status.getJSONObject("design"));
    }
  }
}
