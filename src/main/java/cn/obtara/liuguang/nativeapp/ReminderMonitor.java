/*
 * Keeps reminder and focus-timer deadlines firing from a foreground service through a main-thread
 * timer. start asks the system to launch it; onStartCommand shows the ongoing notification,
 * records the instance in active, restores reminders and arms the timer. armFallback keeps at most
 * one pending deliver run, timed from Reminders.nextPending and any running focus session. deliver
 * hands due work to Reminders and FocusTimer and then rearms. Other code calls scheduleChanged
 * after schedule edits, and the notification's action sends STOP back to onStartCommand to end the
 * service.
 */
package cn.obtara.liuguang.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Foreground service that keeps reminder delivery running after the app's task is removed. */
public final class ReminderMonitor extends Service {
    private static final int NOTIFICATION = 7630;
    static final String CHANNEL = "reminder_monitor";
    private static final String STOP = "cn.obtara.liuguang.nativeapp.STOP_MONITOR";
    /**
     * Instance that finished setup in onStartCommand; null before that and after onDestroy.
     * running() and scheduleChanged read it, and armFallback and deliver do nothing for any other
     * instance.
     */
    private static ReminderMonitor active;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks in armFallback cancels the earlier post before a new
     * one is made.
     */
    private final Runnable deadline = this::deliver;

    static boolean running() { return active != null; }

    /**
     * A channel that does not exist yet counts as allowed; a blocked app or a channel set to
     * IMPORTANCE_NONE does not.
     */
    static boolean notificationAllowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    static void start(Context context) {
        context.startForegroundService(new Intent(context, ReminderMonitor.class));
    }
    static void stop(Context context) { context.stopService(new Intent(context, ReminderMonitor.class)); }
    static void scheduleChanged() {
        ReminderMonitor monitor = active;
        if (monitor != null) monitor.armFallback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the STOP action from the notification button ends the service without
        // any setup.
        if (intent == null || STOP.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(CHANNEL, "后台提醒",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);

            PendingIntent stop = PendingIntent.getService(this, NOTIFICATION,
                    new Intent(this, ReminderMonitor.class).setAction(STOP),
                    PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(Reminders.icon(this)).setContentTitle("流光 · 后台提醒已开启")
                    .setContentText("轻触查看提醒诊断").setContentIntent(Reminders.open(this, "test-diagnostics"))
                    .setOngoing(true).setShowWhen(false)
                    .addAction(new Notification.Action.Builder(null, "关闭后台模式", stop).build())
                    .build();
            // startForeground runs before the permission check because a service launched with
            // startForegroundService must enter the foreground promptly or the system treats it as
            // an error. API 34 and later also take a service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(NOTIFICATION, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(NOTIFICATION, notification);
            if (!notificationAllowed(this)) {
                Reminders.log(this, "后台提醒通知已关闭，后台模式未启用");
                stopSelf();
                return START_NOT_STICKY;
            }
            // Set only after the notification is shown and allowed, so running() reports true only
            // for a monitor that completed setup.
            active = this;
            Reminders.log(this, "后台提醒模式已开启");
            Reminders.restore(this);
            armFallback();
        } catch (RuntimeException error) {
            Reminders.log(this, "后台提醒服务未能启动：" + error.getClass().getSimpleName());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void armFallback() {
        handler.removeCallbacks(deadline);
        if (active != this) return;
        long next = Reminders.nextPending(this);
        // A 0 from nextPending means nothing is pending and nothing is posted. Otherwise the wait
        // ends MONITOR_DELAY_MS after the due time, with a floor of 1 s: a reminder 30 s ahead
        // gives 30 s plus the margin, and one already past gives 1 s.
        long delay = next == 0 ? Long.MAX_VALUE
                : Math.max(1_000, next - System.currentTimeMillis() + Reminders.MONITOR_DELAY_MS);
        FocusTimer.Session session = FocusTimer.session(this);
        // A running focus session caps the wait at its remaining time plus 2 s.
        if (session.status == FocusTimer.RUNNING) delay = Math.min(delay, FocusTimer.left(this, session) + Reminders.MONITOR_DELAY_MS);
        if (delay != Long.MAX_VALUE) handler.postDelayed(deadline, delay);
    }

    /**
     * Guarded by active, so a leftover run does nothing once this instance is no longer the
     * monitor. Reminders are delivered and an elapsed focus session finished before rearming, so
     * the next wait is computed from updated state.
     */
    private void deliver() {
        if (active != this) return;
        Reminders.deliverFromMonitor(this);
        FocusTimer.Session session = FocusTimer.session(this);
        if (session.status == FocusTimer.RUNNING && FocusTimer.left(this, session) == 0)
            FocusTimer.finish(this, session.id);
        armFallback();
    }

    /**
     * Swiping the app away leaves the service running; reminders are restored and the timer is
     * rearmed.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        Reminders.log(this, "最近任务已移除，后台提醒服务仍在运行");
        Reminders.restore(this);
        armFallback();
    }

    /**
     * Pending posts are dropped first so deliver cannot run after destruction; active is cleared
     * only when it still points to this instance.
     */
    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (active == this) { active = null; Reminders.log(this, "后台提醒模式已关闭"); }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
