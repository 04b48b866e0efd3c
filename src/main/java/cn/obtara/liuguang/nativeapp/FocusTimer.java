/*
 * Runs a single focus or break countdown whose whole state lives in the "focus" preferences and is
 * read back through Session on each call. start and resume store the deadline both as
 * elapsedRealtime and as wall-clock time, together with the boot count; left uses the monotonic
 * deadline while the boot count matches and the wall deadline otherwise. restore schedules an END
 * broadcast alarm and shows the ongoing notification; finish records history and either rings or
 * posts a done notification. The public mutators are synchronized on the class, and each checks
 * the session id, so commands left over from an earlier session do nothing.
 */
package cn.obtara.liuguang.nativeapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FocusTimer {
    /**
     * Mode values index the defaults array in duration and are range-checked in start.
     */
    static final int FOCUS = 0;
    static final int SHORT = 1;
    static final int LONG = 2;
    static final String PAUSE = "cn.obtara.liuguang.nativeapp.focus.PAUSE";
    static final String RESUME = "cn.obtara.liuguang.nativeapp.focus.RESUME";
    static final String END = "cn.obtara.liuguang.nativeapp.focus.END";
    /**
     * Values stored under "status"; only RUNNING sessions have live deadlines, while PAUSED ones
     * keep "remaining".
     */
    static final int IDLE = 0;
    static final int RUNNING = 1;
    static final int PAUSED = 2;
    static final int ITEM_LIMIT = 200;

    private static final String ACTIVE = "focus_active";
    private static final String DONE = "focus_done";
    private static final int ACTIVE_NOTIFICATION = 651;
    private static final int DONE_NOTIFICATION = 652;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("focus", Context.MODE_PRIVATE);
    }

    static Session session(Context context) {
        return new Session(prefs(context));
    }

    /**
     * Paused sessions report the stored remaining time. Running ones use the monotonic deadline on
     * the same boot; otherwise the wall deadline is capped at the full length, so with 10 minutes
     * left of a 25-minute session, setting the clock back an hour gives 70 minutes, which is
     * capped to 25.
     */
    static long left(Context context, Session session) {
        if (session.status == PAUSED) return Math.max(0, session.remaining);
        if (session.status != RUNNING) return 0;
        int boot = bootCount(context);
        if (boot != -1 && boot == session.boot) {
            return Math.max(0, session.elapsed - SystemClock.elapsedRealtime());
        }
        return Math.max(0, Math.min(session.minutes * 60_000L,
                session.wall - System.currentTimeMillis()));
    }

    /**
     * Returns -1 when the setting cannot be read; left and finish never accept -1 as a match, so
     * they fall back to wall-clock time.
     */
    private static int bootCount(Context context) {
        try {
            return Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException error) {
            return -1;
        }
    }

    static boolean precise(Context context) {
        return Reminders.exact(context);
    }

    /**
     * mode must be 0 to 2 to index defaults of 25, 5 and 15 minutes; a stored "length:<mode>"
     * value overrides the default.
     */
    static int duration(Context context, int mode) {
        int[] defaults = { 25, 5, 15 };
        return prefs(context).getInt("length:" + mode, defaults[mode]);
    }

    static String modeName(int mode) {
        return mode == SHORT ? "短休息" : mode == LONG ? "长休息" : "专注";
    }

    static synchronized boolean start(Context context, int mode, int minutes, String label) {
        return start(context, mode, minutes, label, "");
    }

    /**
     * Refuses unless the current session is idle, mode is in range and minutes is 1 to 180. All
     * fields and both deadlines go into one commit through running, then restore sets the alarm
     * and notification.
     */
    static synchronized boolean start(Context context, int mode, int minutes, String label, String item) {
        if (session(context).status != IDLE || mode < FOCUS || mode > LONG
                || minutes < 1 || minutes > 180) {
            return false;
        }
        // A fresh random id means PAUSE, RESUME and END commands carrying an older id are ignored.
        if (!running(context, prefs(context).edit()
                .putString("id", UUID.randomUUID().toString())
                .putInt("mode", mode).putInt("minutes", minutes)
                .putString("label", itemName(label))
                .putString("task_id", taskId(item)), minutes * 60_000L)) return false;
        Reminders.log(context, modeName(mode) + "计时已开始：" + minutes + " 分钟");
        context.getSystemService(NotificationManager.class).cancel(DONE_NOTIFICATION);
        restore(context);
        return true;
    }

    static String itemName(String label) {
        String trimmed = label.trim();
        // Trims first, then keeps at most 200 characters.
        return trimmed.length() <= ITEM_LIMIT ? trimmed : trimmed.substring(0, ITEM_LIMIT);
    }

    static String taskId(String item) {
        // An item id longer than 120 characters is replaced by an empty string rather than
        // shortened.
        return item.length() <= 120 ? item : "";
    }

    /**
     * With an empty id only the defaults for later sessions change. With an id, it must name the
     * current focus session, and that session's label and task change as well; a running session
     * that has already expired is finished and false is returned.
     */
    static synchronized boolean chooseItem(Context context, String id, String label, String item) {
        Session current = session(context);
        SharedPreferences.Editor editor = prefs(context).edit();
        if (!id.isEmpty()) {
            if (current.status == IDLE || current.mode != FOCUS || !id.equals(current.id)) return false;
            if (current.status == RUNNING && left(context, current) == 0) {
                finish(context, current.id);
                return false;
            }
            editor.putString("label", label).putString("task_id", item);
        }
        if (!editor.putString("default_label", label).putString("default_task_id", item).commit()) return false;
        // The notification is rebuilt from a fresh read, so it shows the label just committed.
        if (!id.isEmpty()) showActive(context, session(context));
        return true;
    }

    /**
     * Stores the time left as "remaining" and cancels the END alarm; if nothing is left the
     * session is finished instead of paused.
     */
    static synchronized void pause(Context context, String id) {
        Session session = session(context);
        if (session.status != RUNNING || !session.id.equals(id)) return;
        long left = left(context, session);
        if (left == 0) {
            finish(context, id);
            return;
        }
        if (prefs(context).edit().putInt("status", PAUSED).putLong("remaining", left).commit()) {
            cancelAlarm(context);
            showActive(context, session(context));
        }
    }

    static synchronized void resume(Context context, String id) {
        Session session = session(context);
        if (session.status != PAUSED || !session.id.equals(id)) return;
        // The deadlines are rebuilt from the remaining time, and the boot count is refreshed for
        // the current boot.
        if (running(context, prefs(context).edit(), session.remaining)) restore(context);
    }

    /**
     * Both deadlines come from the same duration; for a 25-minute start, 1,500,000 ms is added to
     * each clock. The commit result lets callers schedule only after a successful write.
     */
    private static boolean running(Context context, SharedPreferences.Editor editor, long ms) {
        return editor.putInt("status", RUNNING).putInt("boot", bootCount(context))
                .putLong("elapsed", SystemClock.elapsedRealtime() + ms)
                .putLong("wall", System.currentTimeMillis() + ms).commit();
    }

    /**
     * A cancelled focus session is logged with 0 minutes and does not add a round. Status and
     * history go into one commit, and the alarm and notification are cleared only after it
     * succeeds.
     */
    static synchronized void reset(Context context, String id) {
        Session session = session(context);
        if (session.status == IDLE || !session.id.equals(id)) return;
        if (session.status == RUNNING && left(context, session) == 0) {
            finish(context, id);
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit().putInt("status", IDLE);
        if (session.mode == FOCUS
                && !appendHistory(context, editor, session, System.currentTimeMillis(), true)) return;
        if (!editor.commit()) return;
        cancelAlarm(context);
        context.getSystemService(NotificationManager.class).cancel(ACTIVE_NOTIFICATION);
    }

    /**
     * Re-arms the alarm and notification from the stored state and can be called repeatedly. When
     * exact alarms are allowed and ringing is on, a visible alarm clock is set; otherwise an
     * exact, then an inexact, idle-allowed alarm is used, with the inexact one also as the
     * fallback on SecurityException.
     */
    static synchronized void restore(Context context) {
        Session session = session(context);
        if (session.status == IDLE) return;
        if (session.status == PAUSED) {
            showActive(context, session);
            return;
        }
        long left = left(context, session);
        if (left == 0) {
            finish(context, session.id);
            return;
        }
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means the END intent for a new session updates
        // the existing one, because PendingIntent matching ignores extras.
        PendingIntent end = command(context, END, session.id);
        long elapsed = SystemClock.elapsedRealtime() + left;
        try {
            if (precise(context) && prefs(context).getBoolean("ring", true)) {
                AlarmManager.AlarmClockInfo clock = new AlarmManager.AlarmClockInfo(
                        System.currentTimeMillis() + left, open(context));
                alarms.setAlarmClock(clock, end);
            } else if (precise(context)) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed, end);
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed, end);
            }
        } catch (SecurityException ignored) {
            alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed, end);
        }
        showActive(context, session);
        ReminderMonitor.scheduleChanged();
    }

    /**
     * An alarm that fires while time is still left only re-arms the timer. Otherwise the session
     * becomes idle, lastMode is kept, and a focus session is recorded as completed at its deadline
     * rather than at the moment finish runs.
     */
    static synchronized void finish(Context context, String id) {
        Session session = session(context);
        if (session.status != RUNNING || !session.id.equals(id)) return;
        if (left(context, session) > 0) {
            restore(context);
            return;
        }
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit().putInt("status", IDLE)
                .putInt("lastMode", session.mode);
        int boot = bootCount(context);
        // lateMs is the time since the deadline, so ended is the deadline itself. For example,
        // with a deadline 3 minutes ago, lateMs is 180000 and ended is now minus 180000.
        long lateMs = session.boot == boot && boot != -1
                ? Math.max(0, SystemClock.elapsedRealtime() - session.elapsed)
                : Math.max(0, System.currentTimeMillis() - session.wall);
        long now = System.currentTimeMillis();
        long ended = now - lateMs;
        if (session.mode == FOCUS
                && !appendHistory(context, editor, session, ended, false)) return;
        if (!editor.commit()) return;
        Reminders.log(context, modeName(session.mode) + "计时到点 · " + Main.reminderOrigin());
        cancelAlarm(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.cancel(ACTIVE_NOTIFICATION);
        String title = session.mode == FOCUS ? "专注完成" : "休息结束";
        String text = session.mode == FOCUS
                ? session.minutes + " 分钟已记入统计，可以休息一下。"
                : "准备好时可以开启下一轮专注。";
        // Ringing needs the ring preference and Reminders.canRing's approval for this deadline;
        // otherwise a silent done notification is posted, when notifications are allowed.
        if (prefs.getBoolean("ring", true) && Reminders.canRing(ended, now)) {
            AlarmAudio.start(context, "focus-timer", title, text);
        } else {
            channels(notifications);
            if (notifications.areNotificationsEnabled()) {
                notifications.notify(DONE_NOTIFICATION, new Notification.Builder(context, DONE)
                        .setSmallIcon(icon(context)).setContentTitle(title).setContentText(text)
                        .setContentIntent(open(context)).setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_REMINDER).build());
                Reminders.log(context, "番茄钟完成通知已交给系统");
            }
        }
    }

    /**
     * Adds one record to the editor without committing, so the caller saves it together with the
     * status change. At most 6000 records are kept, oldest first removed, and false on a JSON
     * error lets the caller abort.
     */
    private static boolean appendHistory(Context context,
            SharedPreferences.Editor editor, Session session, long ended, boolean cancelled) {
        try {
            JSONArray history = history(context);
            JSONObject record = new JSONObject().put("id", session.id)
                    .put("minutes", cancelled ? 0 : session.minutes)
                    .put("label", session.label).put("ended", ended);
            if (!session.taskId.isEmpty()) record.put("taskId", session.taskId);
            if (cancelled) {
                record.put("cancelled", true);
            } else {
                // Only completed sessions add to "rounds"; cancelled ones are recorded but not
                // counted.
                editor.putInt("rounds", prefs(context).getInt("rounds", 0) + 1);
            }
            history.put(record);
            while (history.length() > 6_000) history.remove(0);
            editor.putString("history", history.toString());
            return true;
        } catch (JSONException error) {
            return false;
        }
    }

    /**
     * A stored value that cannot be parsed yields an empty array rather than an exception.
     */
    static JSONArray history(Context context) {
        try {
            return new JSONArray(prefs(context).getString("history", "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    static PendingIntent open(Context context) {
        return open(context, false);
    }

    /**
     * The two request codes, 660 and 661, keep the timer and ambience intents from replacing each
     * other; the reminderId extra names which one opened the activity.
     */
    static PendingIntent open(Context context, boolean ambience) {
        android.content.Intent intent = new android.content.Intent(context, Main.class)
                .setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("reminderId", ambience ? "focus-noise" : "focus-timer");
        return PendingIntent.getActivity(context, ambience ? 661 : 660, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Uses the app's drawable named "notification" and falls back to the system alarm icon when
     * none exists.
     */
    static int icon(Context context) {
        int id = context.getResources().getIdentifier("notification", "drawable", context.getPackageName());
        return id == 0 ? android.R.drawable.ic_lock_idle_alarm : id;
    }

    private static PendingIntent command(Context context, String action, String id) {
        return PendingIntent.getBroadcast(context, 0,
                new android.content.Intent(context, FocusReceiver.class)
                        .setAction(action).putExtra("session", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The lookup omits the session extra and uses FLAG_NO_CREATE; since extras don't affect
     * matching, it finds the END intent made by command without creating one.
     */
    private static void cancelAlarm(Context context) {
        PendingIntent end = PendingIntent.getBroadcast(context, 0,
                new android.content.Intent(context, FocusReceiver.class).setAction(END),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (end != null) {
            context.getSystemService(AlarmManager.class).cancel(end);
            end.cancel();
        }
        ReminderMonitor.scheduleChanged();
    }

    /**
     * Both channels are silent; the done channel differs only in its higher importance, and
     * creating them again with the same ids on each call is permitted.
     */
    private static void channels(NotificationManager manager) {
        NotificationChannel active = new NotificationChannel(ACTIVE, "番茄钟计时",
                NotificationManager.IMPORTANCE_LOW);
        active.setSound(null, null);
        active.setShowBadge(false);
        manager.createNotificationChannel(active);
        NotificationChannel done = new NotificationChannel(DONE, "番茄钟完成",
                NotificationManager.IMPORTANCE_DEFAULT);
        done.setSound(null, null);
        manager.createNotificationChannel(done);
    }

    /**
     * Does nothing when notifications are disabled. A running session shows a chronometer counting
     * down to now plus left, and the single action toggles between pause and resume for this
     * session's id.
     */
    private static void showActive(Context context, Session session) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (!notifications.areNotificationsEnabled()) return;
        channels(notifications);
        boolean running = session.status == RUNNING;
        Notification.Builder builder = new Notification.Builder(context, ACTIVE)
                .setSmallIcon(icon(context))
                .setContentTitle(modeName(session.mode) + (running ? "计时中" : "已暂停"))
                .setContentText(session.label.isEmpty() ? "番茄钟" : session.label)
                .setOnlyAlertOnce(true).setOngoing(true).setContentIntent(open(context))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null,
                        running ? "暂停" : "继续", command(context,
                        running ? PAUSE : RESUME, session.id)).build());
        if (running) {
            builder.setWhen(System.currentTimeMillis() + left(context, session))
                    .setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true);
        } else {
            builder.setShowWhen(false);
        }
        notifications.notify(ACTIVE_NOTIFICATION, builder.build());
    }

    /**
     * Immutable snapshot of the stored fields; missing keys read as an idle focus session of 25
     * minutes with boot -1 and zero deadlines.
     */
    static final class Session {
        final String id;
        final int status;
        final int mode;
        final int boot;
        final int minutes;
        final long wall;
        final long elapsed;
        final long remaining;
        final String label;
        final String taskId;

        Session(SharedPreferences p) {
            id = p.getString("id", "");
            label = p.getString("label", "");
            taskId = p.getString("task_id", "");
            status = p.getInt("status", IDLE);
            mode = p.getInt("mode", FOCUS);
            boot = p.getInt("boot", -1);
            minutes = p.getInt("minutes", 25);
            wall = p.getLong("wall", 0);
            elapsed = p.getLong("elapsed", 0);
            remaining = p.getLong("remaining", 0);
        }
    }
}
