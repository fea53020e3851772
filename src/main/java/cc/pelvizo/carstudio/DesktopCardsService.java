/*
 * Hosts the hide loop as an Android foreground service. onCreate posts an ongoing notification
 * with a restore action and a tap target that opens the main activity. It then registers for
 * close-system-dialogs broadcasts, which are forwarded as desktop transitions. onStartCommand
 * reports an attach or a restore request to the DesktopCards controller, and onDestroy reports a
 * detach. If setup throws, the failure is reported and the service stops itself.
 */
package cc.pelvizo.carstudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

public final class DesktopCardsService extends Service {
    private static final int NOTICE = 2101;
    private static final String CHANNEL = "desktop_cards";
    private static final String RESTORE = "cc.pelvizo.carstudio.RESTORE_DESKTOP_CARDS";
    /**
     * Set only after the receiver is registered, so onDestroy unregisters it once and only when it
     * was registered.
     */
    private boolean watching;
    /**
     * True only after startForeground succeeded; onStartCommand refuses to work without it.
     */
    private boolean foreground;

    @Override public void onCreate() {
        super.onCreate();
        try {
            NotificationManager notices = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist from API 26 onward, and the builder below must use the
            // same channel id.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(CHANNEL, "桌面卡片", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("保持桌面卡片隐藏，可随时恢复");
                notices.createNotificationChannel(channel);
            }
            Intent restore = new Intent(this, DesktopCardsService.class).setAction(RESTORE);
            // The request codes NOTICE and NOTICE + 1 keep the restore and open PendingIntents
            // distinct.
            PendingIntent restoreAction = Build.VERSION.SDK_INT >= 26
                    ? PendingIntent.getForegroundService(this, NOTICE, restore, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getService(this, NOTICE, restore, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent open = PendingIntent.getActivity(this, NOTICE + 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CHANNEL)
                    : new Notification.Builder(this);
            builder.setSmallIcon(android.R.drawable.ic_menu_view)
                    .setContentTitle("桌面卡片隐藏服务")
                    .setContentText("正在保持隐藏 · 点恢复可重新显示卡片")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .addAction(new Notification.Action.Builder(
                            android.R.drawable.ic_menu_revert, "恢复卡片", restoreAction).build());
            // If this throws, foreground stays false and the receiver is never registered.
            startForeground(NOTICE, builder.build());
            foreground = true;
            registerReceiver(desktopEvents, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            watching = true;
        } catch (Exception error) {
            // After a failure, any start command that follows sees foreground false and stops
            // immediately.
            DesktopCards.get(this).serviceFailed(error); stopSelf();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        if (!foreground) { stopSelf(); return START_NOT_STICKY; }
        DesktopCards controller = DesktopCards.get(this);
        // A null intent or any action other than RESTORE counts as an attach.
        if (intent != null && RESTORE.equals(intent.getAction())) controller.serviceRestoring(this);
        else controller.serviceAttached(this);
        // NOT_STICKY means the system does not recreate the service after killing it; restarting
        // is left to the controller.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    void finishService() {
        // stopForeground(true) also removes the ongoing notification.
        if (foreground) { stopForeground(true); foreground = false; }
        stopSelf();
    }

    @Override public void onDestroy() {
        if (watching) { unregisterReceiver(desktopEvents); watching = false; }
        // The detach is reported even when onCreate failed, since onDestroy still runs.
        DesktopCards.get(this).serviceDetached(this);
        super.onDestroy();
    }

    private final BroadcastReceiver desktopEvents = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) DesktopCards.get(context).desktopTransition();
        }
    };
}
