/*
 * Checks the diagnostic upload queue. Saving a server enables uploads, and a client error and a
 * screen calibration are queued and then delivered to the test server. A calibration whose point
 * has x = 1.5 is refused. Finally, a job run that the app cancels itself must still report the job
 * finished.
 */
package cc.pelvizo.carstudio;

import static cc.pelvizo.carstudio.ControlRuntime.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import server.ResourceServer;

@RunWith(CarRunner.class)
public class DiagnosticQueueTest {
  /**
   * Builds a calibration payload with one touch stroke of a single point at (x, 0.5); only x
   * differs between the accepted call and the refused one.
   */
  private static Map<String, Object> calibration(double x) {
    Map<String, Object> inset = map("left", 0, "top", 0, "right", 0, "bottom", 0);
    return map("schemaVersion", 1, "capturedAt", "2026-12-15T06:00:00Z",
        "window", map("logicalWidth", 1920, "logicalHeight", 720, "devicePixelRatio", 1.5,
            "viewPadding", inset, "viewInsets", inset),
        "strokes", Arrays.asList(map("mode", "touch", "points", Arrays.asList(map("x", x, "y", 0.5)))));
  }

  @Test
  public void queuesReportsAndTheJobSendsThem() throws Exception {
    try (Host host = new Host(null)) {
      host.call("saveServer", "baseUrl", ResourceServer.BASE, "token", Host.KEY).map();
      assertEquals(Boolean.TRUE, host.call("diagnosticUploadState").map().get("enabled"));
      Map<String, Object> off = host.call("setDiagnosticUploadEnabled", "enabled", false).map();
      // Turning uploads off leaves nothing pending.
      assertEquals(0, off.get("pending"));
      host.call("setDiagnosticUploadEnabled", "enabled", true).map();
      Map<String, Object> error = host.call("reportClientError", "kind", "manual_test", "message", "test",
          "errorType", "StateError", "frames", Arrays.asList()).map();
      assertEquals(Boolean.TRUE, error.get("queued"));
      Map<String, Object> calibrated = host.call("submitScreenCalibration", calibration(0.25)).map();
      assertEquals(Boolean.TRUE, calibrated.get("queued"));
      assertTrue(host.call("submitScreenCalibration", calibration(1.5)).error != null);

      // The error's id comes back as queuedEventId and the calibration's as eventId; both must
      // appear on the server.
      Fixtures.until(host, () -> host.server.diagnostics.containsKey(error.get("queuedEventId"))
          && host.server.diagnostics.containsKey(calibrated.get("eventId")));
      Fixtures.until(host, () -> (int) host.call("diagnosticUploadState").map().get("pending") == 0);
      assertEquals("screen_calibration", host.server.diagnostics.get(calibrated.get("eventId")).getString("reason"));
      assertEquals(0, host.call("retryDiagnosticUpload").map().get("pending"));

      // A run that the app cancels itself, while the system keeps the job, still ends the job.
      Field lockField = DiagnosticUploadQueue.class.getDeclaredField("LOCK");
      Field drainingField = DiagnosticUploadQueue.class.getDeclaredField("DRAINING");
      lockField.setAccessible(true);
      drainingField.setAccessible(true);
      ReentrantLock lock = (ReentrantLock) lockField.get(null);
      AtomicBoolean draining = (AtomicBoolean) drainingField.get(null);
      // Waits for the earlier drain to end, so the DRAINING seen below belongs to the job's own
      // run.
      Fixtures.until(host, () -> !draining.get());
      DiagnosticUploadJobService job = Robolectric.buildService(DiagnosticUploadJobService.class).create().get();
      // LOCK is held while the job starts and is cancelled, so cancelActive is called while that
      // run is still draining.
      lock.lock();
      try {
        job.onStartJob(Host.parameters(DiagnosticUploadQueue.JOB_ID));
        while (!draining.get()) Thread.sleep(10);
        DiagnosticUploadJobService.cancelActive();
      } finally {
        lock.unlock();
      }
      // Once the lock is released, the cancelled run must end with the job reported finished.
      Fixtures.until(host, () -> shadowOf(job).getIsJobFinished());
    }
  }
}
