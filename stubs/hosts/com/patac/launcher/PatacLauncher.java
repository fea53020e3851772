// Stand-in for the car's launcher com.patac.launcher (a device's system app that is not rebuilt
// here): the package and its provider made known to Robolectric's package manager; its mode service
// PatacLauncherService, a plain Binder that keeps patac_launcher_mode (code 1 sets it, code 2
// answers it); and its provider com.patac.launcher.provider, which keeps the rows inserted into
// /banner.
package com.patac.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

public final class PatacLauncher extends Binder {
  static final String PACKAGE = "com.patac.launcher";
  static final String DESCRIPTOR = "com.patac.launcher.ILauncherModeManager";

  /** The launcher's mode: 2 shown, 3 hidden. */
  public volatile int mode = 2;
  public Banner banner;

  private PatacLauncher() {
    attachInterface(null, DESCRIPTOR);
  }

  public static PatacLauncher install(Application app) {
    PatacLauncher launcher = new PatacLauncher();
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = PACKAGE;
    ProviderInfo provider = new ProviderInfo();
    provider.authority = "com.patac.launcher.provider";
    provider.packageName = PACKAGE;
    provider.name = Banner.class.getName();
    provider.applicationInfo = info.applicationInfo;
    info.providers = new ProviderInfo[] {provider};
    shadowOf(app.getPackageManager()).installPackage(info);
    launcher.banner = Robolectric.buildContentProvider(Banner.class).create(provider).get();
    ComponentName component = new ComponentName(PACKAGE, "com.patac.launcher.service.PatacLauncherService");
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("android.intent.action.PatacLauncherService").setPackage(PACKAGE).setComponent(component),
        component, launcher);
    return launcher;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags);
    data.enforceInterface(DESCRIPTOR);
    if (!"patac_launcher_mode".equals(data.readString())) return false;
    if (code == 1) mode = data.readInt();
    reply.writeNoException();
    if (code == 2) reply.writeInt(mode);
    return true;
  }

  /** The launcher's provider: it keeps every row inserted into /banner. */
  public static final class Banner extends ContentProvider {
    public final List<ContentValues> rows = new CopyOnWriteArrayList<>();

    @Override public boolean onCreate() {
      return true;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      if (!"/banner".equals(uri.getPath())) return null;
      rows.add(new ContentValues(values));
      return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
      return null;
    }

    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
      return 0;
    }
  }
}
