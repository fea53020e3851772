/*
 * Walks the dashboard through its sources: settings validation, demo mode, car data, and GPS speed
 * taking over once the car speed has aged out. It ends with a screen stop and start racing the
 * vehicle worker's teardown. Each step drives the host and then waits on emitted telemetry events
 * or on dashboardState.
 */
package cc.pelvizo.carstudio;

import static cc.pelvizo.carstudio.ControlRuntime.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.car.Car;
import android.os.Handler;

import cc.pelvizo.carstudio.dashboard.VehicleData;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CarRunner.class)
public class DashboardTest {
  @SuppressWarnings("unchecked")
  private static Map<String, Object> telemetry(Host host) {
    return (Map<String, Object>) host.call("dashboardState").map().get("telemetry");
  }

  private static boolean sent(Host host, String key, Object value) {
    // Scans every telemetry event emitted so far, so a match from an earlier step also counts.
    return host.events.stream().anyMatch(event -> "telemetry".equals(event.get("type"))
        && value.equals(((Map<?, ?>) event.get("data")).get(key)));
  }

  @Test
  public void showsDemoCarAndGpsReadings() throws Exception {
    try (Host host = new Host(null)) {
      Map<String, Object> state = host.call("dashboardState").map();
      assertEquals("not_configured", ((Map<?, ?>) state.get("originalCluster")).get("phase"));
      Map<?, ?> settings = (Map<?, ?>) host.call("saveDashboard", "settings", map("style", 5, "dayMode", "night"))
          .map().get("settings");
      assertEquals(5, settings.get("style"));
      // A value out of range is rejected with a message that names the field, here scale.
      assertEquals("仪表设置超出范围：scale", host.call("saveDashboard", "scale", 40).message);

      host.call("demo", "enabled", true).map();
      Fixtures.until(host, () -> sent(host, "source", "demo"));
      host.call("demo", "enabled", false).map();
      // With demo off and no car connected yet, the source falls back to none.
      assertEquals("none", telemetry(host).get("source"));

      host.hand(map("host", "car", "speedKph", 62, "rpm", 2400, "gear", "D"));
      host.call("connectVehicle").map();
      Fixtures.until(host, () -> sent(host, "source", "car") && sent(host, "gear", "D"));
      Map<String, Object> car = telemetry(host);
      assertEquals(62.0, (Double) car.get("speedKph"), 0.01);
      assertEquals(2400.0, (Double) car.get("rpm"), 0.01);

      assertEquals("permission_denied", host.call("gps", "enabled", true, "deny", true).error);
      assertEquals(Boolean.TRUE, ((Map<?, ?>) host.call("gps", "enabled", true).map().get("telemetry")).get("gpsEnabled"));
      host.hand(map("host", "car", "speedKph", 62));
      host.location(40);
      host.pass(200);
      // The car reading is only 200 ms old, so its speed still wins over the GPS 40.
      assertEquals(62.0, (Double) telemetry(host).get("speedKph"), 0.01);
      // 3100 ms without a car update ages the car speed out, and the next GPS fix then supplies
      // speedKph.
      host.pass(3100);
      host.location(40);
      host.pass(200);
      Map<String, Object> gps = telemetry(host);
      assertEquals(40.0, (Double) gps.get("speedKph"), 0.01);
      // The GPS fix gives speed only, so rpm is absent once the car data has aged out.
      assertTrue(gps.get("rpm") == null);

      // The screen stops and starts again before the vehicle worker gets to the stop's teardown:
      // the car connection of the first start is released all the same.
      VehicleData data = VehicleData.get(host.app);
      Field carField = VehicleData.class.getDeclaredField("car");
      Field workerField = VehicleData.class.getDeclaredField("worker");
      carField.setAccessible(true);
      workerField.setAccessible(true);
      Car first = (Car) carField.get(data);
      // The posted task blocks the worker until the gate opens, so the stop's teardown and the
      // start's setup both queue behind it.
      CountDownLatch gate = new CountDownLatch(1);
      ((Handler) workerField.get(data)).post(() -> {
        try {
          gate.await();
        } catch (InterruptedException ignored) {
        }
      });
      host.controller.pause().stop().start().resume();
      gate.countDown();
      Fixtures.until(host, () -> {
        try {
          // A non-null car that differs from first shows that the restart's setup has run.
          return carField.get(data) != null && carField.get(data) != first;
        } catch (IllegalAccessException error) {
          throw new AssertionError(error);
        }
      });
      assertFalse(first.isConnected());
    }
  }
}
