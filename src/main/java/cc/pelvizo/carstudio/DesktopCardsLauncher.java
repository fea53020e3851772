/*
 * Connects to the launcher's mode service by explicit component, waits up to six seconds for the
 * bind callback and checks the interface descriptor before handing out a ModeSession. Each session
 * reads and writes the display mode through raw Binder transactions that carry the descriptor
 * token and KEY, and unbinds when closed. The Connection object is shared by the framework
 * callbacks and the session: its latch releases the waiting open, and its binder field tells the
 * session whether the link it was opened on is still the current one.
 */
package cc.pelvizo.carstudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Binds the Patac launcher only for the current operation and exchanges mode as Binder data. */
final class DesktopCardsLauncher implements DesktopCardsLauncherRules.Endpoint {
    static final String PACKAGE = "com.patac.launcher";
    static final String ACTION = "android.intent.action.PatacLauncherService";
    static final String CLASS = "com.patac.launcher.service.PatacLauncherService";
    static final String DESCRIPTOR = "com.patac.launcher.ILauncherModeManager";
    static final String KEY = "patac_launcher_mode";
    /**
     * Transaction codes sent to the launcher's Binder for setting and reading the mode.
     */
    static final int SET = 1;
    static final int GET = 2;

    private final Context context;

    DesktopCardsLauncher(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public DesktopCardsLauncherRules.Session open() throws Exception {
        Connection connection = new Connection();
        // Tracks whether the catch block still owes an unbind; the refused branch releases on its
        // own and leaves this false, so the catch never unbinds twice.
        boolean bound = false;
        try {
            Intent intent = new Intent(ACTION).setPackage(PACKAGE)
                    .setComponent(new ComponentName(PACKAGE, CLASS));
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                // A refused binding still registers the connection, so it is released too.
                release(connection);
                throw new IOException("车机桌面卡片模式接口不可用");
            }
            // ServiceConnection callbacks arrive on the main thread, so this wait must happen on
            // another thread; called from the main thread it could only ever time out.
            if (!connection.ready.await(6, TimeUnit.SECONDS)) {
                throw new IOException("车机桌面卡片模式接口连接超时");
            }
            // The latch is also released by a disconnect, a null binding or a dead binding, each
            // of which leaves the binder null here.
            IBinder binder = connection.binder;
            if (binder == null) {
                throw new IOException("车机桌面卡片模式接口未连接");
            }
            if (!DESCRIPTOR.equals(binder.getInterfaceDescriptor())) {
                throw new IOException("车机桌面卡片模式接口不匹配");
            }
            return new ModeSession(connection, binder);
        } catch (Exception error) {
            if (bound) {
                release(connection);
            }
            // Restores the interrupt flag cleared when the latch wait was interrupted before the
            // exception is rethrown.
            if (error instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw error;
        }
    }

    /**
     * unbindService throws IllegalArgumentException for a connection it no longer holds;
     * swallowing it keeps release harmless when called more than once.
     */
    private void release(Connection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private final class ModeSession implements DesktopCardsLauncherRules.Session {
        private final Connection connection;
        private final IBinder binder;
        private boolean closed;

        ModeSession(Connection connection, IBinder binder) {
            this.connection = connection;
            this.binder = binder;
        }

        private void check() throws IOException {
            // Fails after close, and also when the connection has since lost its binder or
            // received a different one, so no transaction is sent on a stale link.
            if (closed || connection.binder != binder) {
                throw new IOException("车机桌面卡片模式接口已断开");
            }
        }

        @Override
        public int read() throws Exception {
            check();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(KEY);
                // transact returns false when the code is not handled; readException then rethrows
                // any exception the remote side wrote ahead of the integer result.
                if (!binder.transact(GET, data, reply, 0)) {
                    throw new IOException("车机不支持读取桌面卡片模式");
                }
                reply.readException();
                return reply.readInt();
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        @Override
        public void write(int mode) throws Exception {
            // Negative modes are refused before anything is sent, matching how the rules treat a
            // negative read as invalid.
            if (mode < 0) {
                throw new IOException("拒绝修改无效车机显示模式");
            }
            check();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(KEY);
                data.writeInt(mode);
                if (!binder.transact(SET, data, reply, 0)) {
                    throw new IOException("车机拒绝桌面卡片模式请求");
                }
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        @Override
        public void close() {
            // The closed flag makes close idempotent and also makes check reject any later read or
            // write.
            if (!closed) {
                closed = true;
                release(connection);
            }
        }
    }

    private static final class Connection implements ServiceConnection {
        final CountDownLatch ready = new CountDownLatch(1);
        volatile IBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder value) {
            binder = value;
            ready.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            ready.countDown();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // A null binding leaves binder null, so open reports the interface as not connected
            // instead of waiting out the timeout.
            ready.countDown();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            binder = null;
            ready.countDown();
        }
    }
}
