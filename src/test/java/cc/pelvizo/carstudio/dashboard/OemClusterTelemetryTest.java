/*
 * Tests the gate that turns cluster status JSON into gear and rpm. The source test feeds statuses
 * through a blocking queue, with a fake clock and a semaphore released after each poll. It shows
 * four things: the first status of a run fills nothing, the next higher sequence does, values read
 * 3001 ms later show as --, and a status with another run id empties the frame again. The gate
 * test shows that a status naming another module is counted as rejected and leaves the last gear
 * in place.
 */
package cc.pelvizo.carstudio.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Test;

public class OemClusterTelemetryTest {
  /**
   * Builds one status. monotonic_ms is seq times 100 (seq 3 gives 300), and only run, seq, rpm and
   * gear vary between calls.
   */
  static byte[] status(String run, int seq, double rpm, String gear) throws Exception {
    return new JSONObject().put("schema", 8).put("module_id", "ct5dashboard20261102v52")
        .put("engine_id", "ct5.classic.slot").put("engine_contract_version", 1)
        .put("engine_contract_sha256", "88aeb23ae6317a6ef3524e08ff27174c8044123df3596112dfd3725e7bcba2e5")
        .put("run_id", run).put("request_seq", 0).put("last_accepted_seq", 0)
        .put("status_seq", seq).put("monotonic_ms", seq * 100).put("rpm", rpm).put("gear", gear)
        .toString().getBytes(StandardCharsets.UTF_8);
  }

  @Test
  public void onlyAProgressingStatusFillsTheFrame() throws Exception {
    BlockingQueue<byte[]> statuses = new LinkedBlockingQueue<>();
    Semaphore polled = new Semaphore(0);
    AtomicLong now = new AtomicLong(10_000);
    // Takes the clock the source reads, a hook it runs after each poll and a reader factory. take
    // blocks the reader until the test adds a status.
    OemClusterSource source = new OemClusterSource(now::get, polled::release, () -> new OemClusterSource.Reader() {
      @Override public byte[] read() {
        try {
          return statuses.take();
        } catch (InterruptedException error) {
          throw new IllegalStateException(error);
        }
      }
      @Override public void close() { }
    });
    String run = "0123456789abcdef0123456789abcdef";
    source.start();
    statuses.add(status(run, 1, 2100, "D"));
    assertTrue(polled.tryAcquire(5, TimeUnit.SECONDS));
    assertEquals("--", source.current().gear);
    assertTrue(Double.isNaN(source.current().rpm));

    statuses.add(status(run, 2, 2100, "D"));
    assertTrue(polled.tryAcquire(5, TimeUnit.SECONDS));
    assertEquals(2100, source.current().rpm, 0);
    assertEquals("D", source.current().gear);
    now.addAndGet(3001);
    assertEquals("--", source.current().gear);

    statuses.add(status(run, 3, 2200, "R"));
    assertTrue(polled.tryAcquire(5, TimeUnit.SECONDS));
    assertEquals("R", source.current().gear);
    statuses.add(status("fedcba9876543210fedcba9876543210", 4, 2300, "N"));
    assertTrue(polled.tryAcquire(5, TimeUnit.SECONDS));
    assertEquals("--", source.current().gear);
    assertTrue(Double.isNaN(source.current().rpm));

    String diagnostics = new JSONObject(source.diagnostics()).toString();
    assertNotNull(diagnostics);
    // The empty rpm is NaN, but the diagnostics must not carry NaN into the JSON text.
    assertFalse(diagnostics.contains("NaN"));
    source.stop();
  }

  @Test
  public void aStatusFromAnotherModuleIsRefused() throws Exception {
    OemClusterTelemetry gate = new OemClusterTelemetry();
    String run = "0123456789abcdef0123456789abcdef";
    gate.reset("detecting");
    gate.accept(status(run, 1, 2100, "D"), 1000);
    gate.accept(status(run, 2, 2100, "D"), 1500);
    byte[] foreign = new String(status(run, 3, 4000, "R"), StandardCharsets.UTF_8)
        .replace("ct5dashboard20261102v52", "otherdashboard").getBytes(StandardCharsets.UTF_8);
    gate.accept(foreign, 2000);
    assertEquals("D", gate.current(2000).gear);
    assertEquals(1, gate.diagnostics(2000).get("rejected"));
  }
}
