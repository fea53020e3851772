/*
 * Binds to a system service through an explicit intent, obtains its theme sub-interface over raw
 * Binder transactions, and uses that interface to apply a theme file and poll the active theme id.
 * connect must come first. It blocks until a ServiceConnection callback stores the theme binder or
 * a failure and opens the latch. apply, currentId and awaitId all go through endpoint, which
 * throws once any failure is recorded. close unbinds at most once, fitting try-with-resources.
 */
package cc.pelvizo.carstudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

final class NativeClusterTheme implements AutoCloseable {
  /**
   * Both descriptors are checked against the binders received and written as interface tokens on
   * each transaction.
   */
  private static final String ROOT = "patac.manager.IPatacService";
  private static final String THEME = "patac.manager.theme.IPatacTheme";

  private final Context context;
  /**
   * Any callback opens it; later countDowns do nothing, so a disconnect after success is seen
   * through failure and theme instead.
   */
  private final CountDownLatch ready = new CountDownLatch(1);
  private boolean bound;
  /**
   * Volatile because the callbacks write these while connect and the transaction methods read
   * them.
   */
  private volatile IBinder theme;
  private volatile Throwable failure;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      try {
        if (binder == null || !ROOT.equals(binder.getInterfaceDescriptor())) {
          throw new IOException("\u539f\u5382\u670d\u52a1\u8eab\u4efd\u4e0d\u7b26");
        }
        final Parcel request = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          request.writeInterfaceToken(ROOT);
          request.writeString("PatacThemeService");
          transact(binder, 1, request, reply);
          theme = reply.readStrongBinder();
        } finally {
          request.recycle();
          reply.recycle();
        }
        if (theme == null || !THEME.equals(theme.getInterfaceDescriptor())) {
          throw new IOException("\u539f\u5382\u4e3b\u9898\u63a5\u53e3\u8eab\u4efd\u4e0d\u7b26");
        }
      } catch (final Throwable error) {
        failure = error;
      } finally {
        // Runs on success and on failure alike, so connect never waits the full timeout after a
        // result has arrived.
        ready.countDown();
      }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      // After a disconnect, every later endpoint call throws, even if connect had already
      // succeeded.
      failure = new IOException("\u539f\u5382\u4e3b\u9898\u670d\u52a1\u8fde\u63a5\u5df2\u65ad\u5f00");
      theme = null;
      ready.countDown();
    }

    @Override
    public void onNullBinding(final ComponentName name) {
      failure = new IOException("\u539f\u5382\u4e3b\u9898\u670d\u52a1\u6ca1\u6709\u8fd4\u56de\u63a5\u53e3");
      ready.countDown();
    }

    @Override
    public void onBindingDied(final ComponentName name) {
      onServiceDisconnected(name);
    }
  };

  NativeClusterTheme(final Context context) {
    // The application context is used for both bind and unbind, so the same context releases the
    // connection.
    this.context = context.getApplicationContext();
  }

  static boolean available(final Context context) {
    return context.getPackageManager().resolveService(intent(), 0) != null;
  }

  private static Intent intent() {
    return new Intent("patac.service.IPatacService")
        .setComponent(new ComponentName("com.patac.service", "com.patac.service.PatacService"));
  }

  /**
   * Throws if the service does not resolve or refuses the bind. Otherwise it waits up to 15
   * seconds and throws on timeout, on a stored failure (passed as the cause) or on a missing
   * binder.
   */
  void connect() throws Exception {
    if (!available(context)) {
      throw new IOException("\u5f53\u524d\u8bbe\u5907\u672a\u53d1\u73b0\u539f\u5382\u4eea\u8868\u4e3b\u9898\u670d\u52a1");
    }
    bound = context.bindService(intent(), connection, Context.BIND_AUTO_CREATE);
    if (!bound) {
      // A refused binding still registers the connection, so it is released too.
      context.unbindService(connection);
      throw new IOException("\u539f\u5382\u4e3b\u9898\u670d\u52a1\u672a\u63a5\u53d7\u8fde\u63a5");
    }
    if (!ready.await(15, TimeUnit.SECONDS) || failure != null || theme == null) {
      throw new IOException("\u65e0\u6cd5\u8fde\u63a5\u539f\u5382\u4e3b\u9898\u670d\u52a1", failure);
    }
  }

  static void transact(final IBinder binder, final int code, final Parcel request,
      final Parcel reply) throws Exception {
    // A false return means the call was not handled. readException then rethrows any exception the
    // remote side wrote, before callers read the reply.
    if (!binder.transact(code, request, reply, 0)) {
      throw new IOException("\u539f\u5382\u670d\u52a1\u672a\u63a5\u53d7\u64cd\u4f5c\uff08" + code + "\uff09");
    }
    reply.readException();
  }

  IBinder endpoint() throws IOException {
    if (failure != null || theme == null) {
      throw new IOException("\u539f\u5382\u4e3b\u9898\u8fde\u63a5\u4e0d\u53ef\u7528", failure);
    }
    return theme;
  }

  void apply(final String category, final String name, final String path) throws Exception {
    // NativeClusterFtp.file runs on the path first. The path must then be a .kzb file directly
    // inside a 32-hex-digit folder under the protocol ROOT, named STEM or themenone; Pattern.quote
    // keeps ROOT literal.
    NativeClusterFtp.file(path);
    if (!path.matches(Pattern.quote(NativeClusterProtocol.ROOT)
        + "/[0-9a-f]{32}/(?:" + NativeClusterProtocol.STEM + "|themenone)\\.kzb")) {
      throw new IOException("\u4eea\u8868\u4e3b\u9898\u4e0d\u5728\u672c\u6b21\u53d1\u5e03\u8303\u56f4");
    }
    // Sent over code 2 as category, name and a one-entry map from 1 to the path.
    final Map<Integer, String> paths = Collections.singletonMap(1, path);
    final Parcel request = Parcel.obtain();
    final Parcel reply = Parcel.obtain();
    try {
      request.writeInterfaceToken(THEME);
      request.writeString(category);
      request.writeString(name);
      request.writeMap(paths);
      transact(endpoint(), 2, request, reply);
    } finally {
      request.recycle();
      reply.recycle();
    }
  }

  /**
   * Code 4 returns the active theme id as a string.
   */
  String currentId() throws Exception {
    final Parcel request = Parcel.obtain();
    final Parcel reply = Parcel.obtain();
    try {
      request.writeInterfaceToken(THEME);
      transact(endpoint(), 4, request, reply);
      return reply.readString();
    } finally {
      request.recycle();
      reply.recycle();
    }
  }

  /**
   * Polls every 200 ms for up to 15 seconds, measured with nanoTime so clock changes do not
   * stretch the wait. expected.equals treats a null id as no match. A timeout throws without
   * re-applying the theme.
   */
  void awaitId(final String expected) throws Exception {
    final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
    while (System.nanoTime() < deadline) {
      if (expected.equals(currentId())) {
        return;
      }
      // An interrupt ends the wait with an exception, either here or from sleep.
      if (Thread.currentThread().isInterrupted()) {
        throw new IOException("\u539f\u8f66\u4eea\u8868\u64cd\u4f5c\u5df2\u505c\u6b62");
      }
      Thread.sleep(200L);
    }
    throw new IOException("\u539f\u5382\u4e3b\u9898ID\u5c1a\u672a\u786e\u8ba4\uff1b\u4e0d\u4f1a\u81ea\u52a8\u91cd\u53d1");
  }

  @Override
  public void close() {
    if (bound) {
      bound = false;
      try {
        context.unbindService(connection);
      } catch (final IllegalArgumentException ignored) {
      }
    }
  }
}
