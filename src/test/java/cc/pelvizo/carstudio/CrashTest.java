/*
 * Checks that the crash handler installed by onCreate queues an uncaught exception as a
 * native_crash entry for diagnostic upload. It must still pass the same exception on to the
 * handler that was set before it.
 */
package cc.pelvizo.carstudio;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class CrashTest {
  @Test
  public void anUncaughtExceptionIsQueuedAndHandedOn() throws Exception {
    try (Host host = new Host(null)) {
      AtomicReference<Throwable> previous = new AtomicReference<>();
      // Set before onCreate so the app's handler finds it as the previous one to chain to.
      Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previous.set(error));
      host.app.onCreate();
      RuntimeException crash = new IllegalStateException("boom");
      Thread thread = new Thread(() -> {
        throw crash;
      });
      thread.start();
      thread.join();
      assertSame(crash, previous.get());
      boolean queued = false;
      for (File entry : new File(host.app.getFilesDir(), "diagnostic-upload-queue").listFiles()) {
        // Any queued file mentioning native_crash passes; file names are not relied on.
        queued |= new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8).contains("native_crash");
      }
      assertTrue(queued);
    }
  }
}
