// Stand-in for the car's theme service com.patac.service/.PatacService (a device service that is
// not rebuilt here): a plain Binder registered for that component under Robolectric. Root code 1
// hands out the theme binder; theme code 2 applies a path that exists under the car's file system
// and reports it to the registered callbacks, code 4 answers the current id, codes 5 and 6
// register and unregister a callback, codes 7 and 8 read and write a theme kind.
package com.patac.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PatacService extends Binder {
  static final String ROOT = "patac.manager.IPatacService";
  static final String THEME = "patac.manager.theme.IPatacTheme";
  static final String CALLBACK = "patac.manager.theme.IPatacThemeCallback";

  /** Every path the service applied, in order. */
  public final List<String> applied = new CopyOnWriteArrayList<>();
  public final Map<Integer, Integer> kinds = new ConcurrentHashMap<>();
  private final File root;
  private final List<IBinder> callbacks = new CopyOnWriteArrayList<>();
  private final Binder theme = new Binder() {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      return theme(code, data, reply);
    }
  };
  private volatile String current = "";

  private PatacService(File root) {
    this.root = root;
    attachInterface(null, ROOT);
    theme.attachInterface(null, THEME);
    kinds.put(12, 2);
    kinds.put(18, 0);
  }

  /** Registers the service for its component and intent, so it resolves and binds. */
  public static PatacService install(Application app, File root) {
    PatacService service = new PatacService(root);
    ComponentName component = new ComponentName("com.patac.service", "com.patac.service.PatacService");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
    shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter("patac.service.IPatacService"));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("patac.service.IPatacService").setComponent(component), component, service);
    return service;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code != 1) return super.onTransact(code, data, reply, flags);
    data.enforceInterface(ROOT);
    if (!"PatacThemeService".equals(data.readString())) return false;
    reply.writeNoException();
    reply.writeStrongBinder(theme);
    return true;
  }

  private boolean theme(int code, Parcel data, Parcel reply) throws RemoteException {
    data.enforceInterface(THEME);
    if (code == 2) {
      String category = data.readString();
      data.readString();
      String path = String.valueOf(data.readHashMap(getClass().getClassLoader()).get(1));
      if (!new File(root, path).isFile()) {
        reply.writeException(new IllegalArgumentException("no theme at " + path));
        return true;
      }
      applied.add(path);
      current = category;
      reply.writeNoException();
      for (IBinder callback : callbacks) {
        Parcel result = Parcel.obtain();
        try {
          result.writeInterfaceToken(CALLBACK);
          result.writeString(category);
          result.writeInt(1);
          result.writeInt(0);
          callback.transact(1, result, null, FLAG_ONEWAY);
        } finally {
          result.recycle();
        }
      }
    } else if (code == 4) {
      reply.writeNoException();
      reply.writeString(current);
    } else if (code == 5) {
      callbacks.add(data.readStrongBinder());
      reply.writeNoException();
    } else if (code == 6) {
      callbacks.remove(data.readStrongBinder());
      reply.writeNoException();
    } else if (code == 7) {
      reply.writeNoException();
      reply.writeInt(kinds.getOrDefault(data.readInt(), 0));
    } else if (code == 8) {
      kinds.put(data.readInt(), data.readInt());
      reply.writeNoException();
    } else {
      return false;
    }
    return true;
  }
}
