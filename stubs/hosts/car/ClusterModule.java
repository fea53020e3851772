// Stand-in for the original cluster's native module (a device that is not rebuilt here). On the
// car's file system it keeps runtime/status.json as NativeClusterProtocol.parse reads it, with a
// run_id, status_seq and monotonic_ms that move on while it runs; it answers each request.txt the
// controller publishes (STATUS, ARM, APPLY, RESTORE) and carries the readings the host hands it.
package car;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClusterModule implements AutoCloseable {
  static final String RUNTIME = "var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime";
  static final String[] KEYS = {
      "base_rgb", "yellow_rgb", "red_rgb", "yellow_permille", "center_x", "center_y", "width",
      "height", "wing_span_permille", "wing_height_permille", "speed_scale_permille"
  };

  private final File runtime;
  private final String run = UUID.randomUUID().toString().replace("-", "");
  private final long started = System.nanoTime();
  private final Map<String, Object> readings = new ConcurrentHashMap<>();
  private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
  private volatile boolean running = true;
  private long sequence;
  private long accepted;
  private String nonce = "";
  private String operation = "";
  private String phase = "LOADED";
  private JSONObject design = new JSONObject();

  public ClusterModule(File root) {
    runtime = new File(root, RUNTIME);
    runtime.mkdirs();
    clock.scheduleWithFixedDelay(this::tick, 0, 100, TimeUnit.MILLISECONDS);
  }

  /** An entry like {"host": "cluster", "rpm": 2100, "gear": "D"}; "running": false stops it. */
  public void hand(Map<String, Object> entry) {
    for (Map.Entry<String, Object> value : entry.entrySet()) {
      if ("running".equals(value.getKey())) running = Boolean.TRUE.equals(value.getValue());
      else if (!"host".equals(value.getKey())) readings.put(value.getKey(), value.getValue());
    }
  }

  private synchronized void tick() {
    if (!running) return;
    try {
      File request = new File(runtime, "request.txt");
      if (request.isFile()) answer(Files.readAllLines(request.toPath(), StandardCharsets.US_ASCII));
      sequence++;
      JSONObject status = new JSONObject(readings).put("schema", 8).put("module_id", "ct5dashboard20261102v52")
          .put("engine_id", "ct5.classic.slot").put("engine_contract_version", 1)
          .put("engine_contract_sha256", "88aeb23ae6317a6ef3524e08ff27174c8044123df3596112dfd3725e7bcba2e5")
          .put("run_id", run).put("request_seq", accepted).put("last_accepted_seq", accepted)
          .put("status_seq", sequence).put("monotonic_ms", (System.nanoTime() - started) / 1_000_000L)
          .put("nonce", nonce).put("operation", operation).put("design", design).put("phase", phase)
          .put("error_code", "");
      boolean applied = "APPLIED".equals(phase);
      status.put("persistent_mode", applied).put("saved_mode_enabled", applied).put("persistence_error", "");
      for (String counter : new String[] {"lease_remaining_ms", "pending_properties", "custom_nodes_count",
          "side_coverage_count", "menu_nodes_count", "menu_pending_properties"}) status.put(counter, 0);
      for (String flag : new String[] {"entry_armed", "entry_selected", "input_isolated",
          "persistent_resume_pending", "mode_switch_pending"}) status.put(flag, false);
      status.put("oem_cards", flags("active", "render_modifier_owned", "card_temporarily_hidden", "background_covered",
              "local_suspended", "suspended_for_priority", "priority_content_active")
          .put("pending", 0).put("ancestor_clip_overrides", 0).put("card_visibility_overrides", 0)
          .put("background_opacity_overrides", 0));
      status.put("sport_coverage_diagnostics", flags("armed", "active", "scope_identity_verified",
              "wrapper_identity_verified", "template_verified")
          .put("state", "INACTIVE").put("pending", 0).put("targets_found", 0).put("covered_targets", 0)
          .put("instance_count", 0));
      status.put("side_coverage_diagnostics", new JSONObject().put("pending", 0).put("sides", new JSONArray()));
      status.put("menu_lifecycle", new JSONObject().put("active", false).put("state", "INACTIVE"));
      status.put("oem_indicators", new JSONObject().put("pending", 0));
      File next = new File(runtime, ".status.json.next");
      Files.write(next.toPath(), status.toString().getBytes(StandardCharsets.UTF_8));
      Files.move(next.toPath(), new File(runtime, "status.json").toPath(),
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  private static JSONObject flags(String... names) throws Exception {
    JSONObject values = new JSONObject();
    for (String name : names) values.put(name, false);
    return values;
  }

  /** Takes a request once, by its nonce, when it names this run (or the zero run for STATUS). */
  private void answer(List<String> lines) throws Exception {
    if (lines.isEmpty() || !"CT5DASHBOARD8".equals(lines.get(0))) return;
    Map<String, String> values = new HashMap<>();
    for (String line : lines) if (line.contains("=")) values.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
    String op = values.getOrDefault("op", "");
    boolean zero = "00000000000000000000000000000000".equals(values.get("run_id"));
    if (values.getOrDefault("nonce", "").equals(nonce) || !(run.equals(values.get("run_id")) || zero && "STATUS".equals(op))) return;
    JSONObject requested = new JSONObject();
    for (int index = 0; index < KEYS.length; index++) {
      requested.put(KEYS[index], Integer.parseInt(values.get(KEYS[index]), index < 3 ? 16 : 10));
    }
    accepted = Long.parseLong(values.get("seq"));
    nonce = values.get("nonce");
    operation = op;
    design = requested;
    phase = "STATUS".equals(op) ? "READY" : "ARM".equals(op) ? "ARMED" : "APPLY".equals(op) ? "APPLIED" : "RESTORED";
  }

  @Override
  public void close() throws IOException {
    clock.shutdownNow();
  }
}
