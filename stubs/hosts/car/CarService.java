// Stand-in for the car's vehicle service (a device service that is not rebuilt here): registered
// under Robolectric as the "car_service" binder that android.car.Car looks up. Its property
// service answers the property ids VehicleData reads with the values the host hands it, stamped
// with the time they were handed, and passes each change to the listeners registered for it.
package car;

import android.car.ICar;
import android.car.VehiclePropertyIds;
import android.car.hardware.CarPropertyConfig;
import android.car.hardware.CarPropertyValue;
import android.car.hardware.property.CarPropertyEvent;
import android.car.hardware.property.ICarProperty;
import android.car.hardware.property.ICarPropertyEventListener;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.android.car.internal.property.CarPropertyConfigList;
import com.android.car.internal.property.CarSubscription;
import com.android.car.internal.property.GetPropertyConfigListResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowServiceManager;

public final class CarService extends ICar.Default {
  /** The properties the car has: speed, rpm, gear, oil and coolant temperature, fuel level and capacity. */
  static final int[] PROPERTIES = {
      VehiclePropertyIds.PERF_VEHICLE_SPEED, VehiclePropertyIds.ENGINE_RPM, VehiclePropertyIds.GEAR_SELECTION,
      VehiclePropertyIds.ENGINE_OIL_TEMP, VehiclePropertyIds.ENGINE_COOLANT_TEMP, VehiclePropertyIds.FUEL_LEVEL,
      VehiclePropertyIds.INFO_FUEL_CAPACITY
  };

  private final Map<Integer, CarPropertyValue<?>> values = new ConcurrentHashMap<>();
  private final Map<ICarPropertyEventListener, Set<Integer>> listeners = new ConcurrentHashMap<>();
  private final Binder properties = new Binder();

  private CarService() {
    properties.attachInterface(new Properties(), ICarProperty.DESCRIPTOR);
  }

  public static CarService install() {
    CarService service = new CarService();
    ShadowServiceManager.addBinderService("car_service", ICar.class, service);
    return service;
  }

  @Override
  public IBinder getCarService(String name) {
    // Only the property service answers; the platform's car service also serves other names, such
    // as audio, which give null here.
    return "property".equals(name) ? properties : null;
  }

  /**
   * An entry like {"host": "car", "speedKph": 62, "rpm": 2400, "gear": "D", "oilTempC": 90,
   * "coolantTempC": 88, "fuelLiters": 30, "fuelCapacityLiters": 60}.
   */
  public void hand(Map<String, Object> entry) throws RemoteException {
    for (Map.Entry<String, Object> item : entry.entrySet()) {
      Object value = item.getValue();
      float number = value instanceof Number ? ((Number) value).floatValue() : 0f;
      switch (item.getKey()) {
        case "speedKph": set(VehiclePropertyIds.PERF_VEHICLE_SPEED, number / 3.6f); break;
        case "rpm": set(VehiclePropertyIds.ENGINE_RPM, number); break;
        case "gear": set(VehiclePropertyIds.GEAR_SELECTION, gear(String.valueOf(value))); break;
        case "oilTempC": set(VehiclePropertyIds.ENGINE_OIL_TEMP, number); break;
        case "coolantTempC": set(VehiclePropertyIds.ENGINE_COOLANT_TEMP, number); break;
        case "fuelLiters": set(VehiclePropertyIds.FUEL_LEVEL, number * 1000f); break;
        case "fuelCapacityLiters": set(VehiclePropertyIds.INFO_FUEL_CAPACITY, number * 1000f); break;
        default: break;
      }
    }
  }

  /** The gear selection bit: N 1, R 2, P 4, D 8, gears 1 to 9 from 16 up. */
  private static int gear(String name) {
    switch (name) {
      case "N": return 1;
      case "R": return 2;
      case "P": return 4;
      case "D": return 8;
      default: return 16 << (Integer.parseInt(name) - 1);
    }
  }

  private void set(int id, Object value) throws RemoteException {
    CarPropertyValue<Object> reading = new CarPropertyValue<>(id, 0, CarPropertyValue.STATUS_AVAILABLE,
        SystemClock.elapsedRealtimeNanos(), value);
    values.put(id, reading);
    for (Map.Entry<ICarPropertyEventListener, Set<Integer>> listener : listeners.entrySet()) {
      if (listener.getValue().contains(id)) {
        listener.getKey().onEvent(Collections.singletonList(
            new CarPropertyEvent(CarPropertyEvent.PROPERTY_EVENT_PROPERTY_CHANGE, reading)));
      }
    }
  }

  private static CarPropertyConfig<?> config(int id) {
    if (id == VehiclePropertyIds.GEAR_SELECTION) {
      return CarPropertyConfig.newBuilder(Integer.class, id, 0).addArea(0)
          .setAccess(CarPropertyConfig.VEHICLE_PROPERTY_ACCESS_READ)
          .setChangeMode(CarPropertyConfig.VEHICLE_PROPERTY_CHANGE_MODE_ONCHANGE).build();
    }
    return CarPropertyConfig.newBuilder(Float.class, id, 0).addArea(0)
        .setAccess(CarPropertyConfig.VEHICLE_PROPERTY_ACCESS_READ)
        .setChangeMode(CarPropertyConfig.VEHICLE_PROPERTY_CHANGE_MODE_CONTINUOUS)
        .setMinSampleRate(1f).setMaxSampleRate(10f).build();
  }

  private static boolean known(int id) {
    for (int property : PROPERTIES) if (property == id) return true;
    return false;
  }

  private final class Properties extends ICarProperty.Default {
    @Override
    public GetPropertyConfigListResult getPropertyConfigList(int[] ids) {
      List<CarPropertyConfig> configs = new ArrayList<>();
      List<Integer> unsupported = new ArrayList<>();
      for (int id : ids) {
        if (known(id)) configs.add(config(id));
        else unsupported.add(id);
      }
      GetPropertyConfigListResult result = new GetPropertyConfigListResult();
      result.carPropertyConfigList = new CarPropertyConfigList(configs);
      result.unsupportedPropIds = unsupported.stream().mapToInt(Integer::intValue).toArray();
      result.missingPermissionPropIds = new int[0];
      return result;
    }

    @Override
    public CarPropertyConfigList getPropertyList() {
      List<CarPropertyConfig> configs = new ArrayList<>();
      for (int id : PROPERTIES) configs.add(config(id));
      return new CarPropertyConfigList(configs);
    }

    /** A property that was never handed a value answers unavailable. */
    @Override
    public CarPropertyValue getProperty(int id, int area) {
      CarPropertyValue<?> value = values.get(id);
      return value != null ? value : new CarPropertyValue<>(id, area, CarPropertyValue.STATUS_UNAVAILABLE,
          SystemClock.elapsedRealtimeNanos(), id == VehiclePropertyIds.GEAR_SELECTION ? (Object) 0 : (Object) 0f);
    }

    @Override
    public void registerListener(List<CarSubscription> subscriptions, ICarPropertyEventListener listener) {
      Set<Integer> ids = listeners.computeIfAbsent(listener, key -> ConcurrentHashMap.newKeySet());
      for (CarSubscription subscription : subscriptions) ids.add(subscription.propertyId);
    }

    @Override
    public void unregisterListener(int id, ICarPropertyEventListener listener) {
      Set<Integer> ids = listeners.get(listener);
      if (ids != null) ids.remove(id);
    }

    @Override
    public int[] getSupportedNoReadPermPropIds(int[] ids) {
      return new int[0];
    }
  }
}
