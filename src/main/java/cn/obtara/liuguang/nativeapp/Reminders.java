/*
 * Keeps a filtered copy of the reminder plan in an atomic JSON file and turns it into at most one
 * pending system alarm per kind, ringing or plain notice, storing each armed time and its mode
 * label in private preferences. update writes the plan and calls reconcile, which asks candidates
 * for the earliest future event of each kind and hands it to arm. When the broadcast or the
 * monitor arrives, deliver checks that the time still matches the stored one, sends every event
 * now due, then reconciles again. Test alarms use their own preference keys and request codes, so
 * they do not replace the real alarms.
 */
package cn.obtara.liuguang.nativeapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Reminders {
    /**
     * Immutable reminder; at is epoch milliseconds, ring says whether it asks for sound, and id
     * carries a task-, note-, class- or countdown- prefix that later code branches on.
     */
    static final class Event {
        final String id, title, body;
        final long at;
        final boolean ring;
        Event(String id, String title, String body, long at, boolean ring) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.at = at;
            this.ring = ring;
        }
    }

    /**
     * Five minutes: an event older than this at delivery is still shown but never rings, and
     * delivery later than this is logged.
     */
    private static final long GRACE = 300_000L;
    /**
     * deliverFromMonitor only handles stored times at least this far (2 s) in the past.
     */
    static final int MONITOR_DELAY_MS = 2000;
    /**
     * One hour: cutoff never looks further back than this, so a long outage replays at most an
     * hour of reminders.
     */
    private static final long NOTICE_WINDOW = 3_600_000L;
    /**
     * Notification channel ids chosen in notify by ring flag and id prefix.
     */
    private static final String SILENT = "reminders_normal";
    private static final String NOTES = "reminders_notes";
    private static final String FALLBACK = "reminders_alarm_fallback";
    /**
     * test arms its alarm this many seconds (30) after the call.
     */
    static final int TEST_DELAY_SECONDS = 30;
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("M月d日 HH:mm");

    /**
     * Below Android 12 exact alarms need no grant, so this is true; from then on it depends on the
     * user-granted permission.
     */
    static boolean exact(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * AtomicFile writes to a new file and swaps it in, so a failed write leaves the previous plan
     * readable.
     */
    private static AtomicFile plan(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "reminder-input.json"));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("reminder-runtime", Context.MODE_PRIVATE);
    }

    /**
     * A missing, unreadable or malformed file yields an empty object, which makes candidates
     * return no events.
     */
    private static JSONObject read(Context context) {
        try {
            return new JSONObject(new String(plan(context).readFully(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Missing or non-array keys become an empty array so callers can loop without null checks.
     */
    private static JSONArray array(JSONObject source, String key) { JSONArray value = source.optJSONArray(key); return value == null ? new JSONArray() : value; }
    /**
     * Both conversions use the current system zone, so stored wall-clock times map to different
     * instants if the zone changes.
     */
    private static long epoch(LocalDateTime value) { return value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
    private static LocalDateTime local(long milliseconds) { return LocalDateTime.ofInstant(Instant.ofEpochMilli(milliseconds), ZoneId.systemDefault()); }

    /**
     * Stores a reduced copy of input plus the countdowns, stops a sounding task or class alarm
     * that is no longer a ringing event, then re-arms through reconcile; returns false if writing
     * or committing fails.
     */
    static synchronized boolean update(Context context, JSONObject input, JSONArray countdowns) {
        AtomicFile atomic = plan(context);
        FileOutputStream output = null;
        try {
            // Countdowns are stored as given, without the per-key filtering applied below.
            JSONObject out = new JSONObject().put("countdowns", countdowns);
            String[] groups = {"courses", "notes", "tasks"};
            for (String group : groups) {
                JSONArray safe = new JSONArray();
                JSONArray values = array(input, group);
                for (int index = 0; index < values.length(); index++) {
                    JSONObject source = values.optJSONObject(index);
                    if (source == null) continue;
                    // Finished tasks and tasks without a due time are dropped, as are notes
                    // without an at time; courses are kept regardless.
                    if ("tasks".equals(group) && (source.optBoolean("done") || source.optString("due").isEmpty())) continue;
                    if ("notes".equals(group) && source.optString("at").isEmpty()) continue;
                    JSONObject item = new JSONObject();
                    // Only these keys survive; any other field in the source object is discarded.
                    for (String key : new String[]{"id", "name", "title", "day", "weekday", "startPeriod", "weeks", "room", "at", "due", "repeat", "repeatAnchor", "ring"})
                        if (source.has(key)) item.put(key, source.get(key));
                    // Tasks keep their text under notes while others use body; both are stored as
                    // body and cut to 240 characters, so a 500-character text keeps its first 240.
                    String body = source.optString("tasks".equals(group) ? "notes" : "body");
                    if (!body.isEmpty()) item.put("body", body.substring(0, Math.min(240, body.length())));
                    safe.put(item);
                }
                out.put(group, safe);
            }
            // Settings are copied whole, or replaced by an empty object when absent.
            JSONObject settings = input.optJSONObject("settings");
            out.put("settings", settings == null ? new JSONObject() : settings);
            output = atomic.startWrite();
            output.write(out.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
            // Cleared after finishWrite so that an exception thrown later does not call failWrite
            // on a stream that was already committed.
            output = null;
            String active = AlarmAudio.activeReminder();
            // Only task and class alarms are checked against the new plan; a sounding note or test
            // alarm is left alone.
            if (active != null && (active.startsWith("task-") || active.startsWith("class-")) && !containsRingingEvent(out, active)) AlarmAudio.stopIf(context, active);
            return reconcile(context);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            // Only the exception class name is logged.
            log(context, "保存提醒计划失败：" + error.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Tells whether the plan still holds id as a ringing event; ids not starting with task- are
     * treated as class ids.
     */
    private static boolean containsRingingEvent(JSONObject source, String id) {
        if (id.startsWith("task-")) {
            JSONArray tasks = array(source, "tasks");
            for (int index = 0; index < tasks.length(); index++) {
                JSONObject task = tasks.optJSONObject(index);
                if (task != null && id.equals("task-" + task.optString("id"))) return task.optBoolean("ring");
            }
            return false;
        }
        JSONObject settings = source.optJSONObject("settings");
        if (settings == null || settings.optInt("courseReminder") == 0) return false;
        // Class ids look like class-<courseId>-<week>; for class-abc-3 the last dash is at 9, so
        // courseId is abc. A last dash before index 6 means no week part and gives false.
        int separator = id.lastIndexOf('-');
        if (separator < 6) return false;
        String courseId = id.substring(6, separator);
        JSONArray courses = array(source, "courses");
        for (int index = 0; index < courses.length(); index++) {
            JSONObject course = courses.optJSONObject(index);
            if (course != null && courseId.equals(course.optString("id"))) {
                // A Boolean ring on the course overrides the courseRing setting; any other value
                // falls back to it.
                Object configured = course.opt("ring");
                return configured instanceof Boolean ? (Boolean) configured : settings.optBoolean("courseRing");
            }
        }
        return false;
    }

    /**
     * Builds the future events of one kind (ringing or not) whose time is strictly after now,
     * sorted by time. Malformed items are skipped one by one through the catch blocks.
     */
    static List<Event> candidates(JSONObject input, long now, boolean wantRing) {
        List<Event> result = new ArrayList<>();
        for (String group : new String[]{"notes", "tasks"}) {
            JSONArray values = array(input, group);
            boolean task = "tasks".equals(group);
            for (int index = 0; index < values.length(); index++) {
                JSONObject item = values.optJSONObject(index);
                // For notes the left side is always false, so notes appear only in the non-ringing
                // list.
                if (item == null || ((task && item.optBoolean("ring")) != wantRing)) continue;
                try {
                    // Tasks use due, notes use at, and repeat defaults to none; a null result or a
                    // time not after now drops the item.
                    LocalDateTime occurrence = OrganizerRules.nextOccurrence(LocalDateTime.parse(item.optString(task ? "due" : "at")), local(now), item.optString("repeat", "none"));
                    if (occurrence == null) continue;
                    if (epoch(occurrence) <= now) continue;
                    // The prefixed id is what notify and containsRingingEvent later branch on.
                    String id = (task ? "task-" : "note-") + item.optString("id");
                    String title = item.optString("title", task ? "待办提醒" : "记事提醒");
                    String body = item.optString("body", "提醒时间到了");
                    result.add(new Event(id, title, body, epoch(occurrence), wantRing));
                } catch (RuntimeException ignored) {}
            }
        }

        JSONObject settings = input.optJSONObject("settings");
        // Course reminders exist only when courseReminder, a lead time in minutes, is positive.
        if (settings != null && settings.optInt("courseReminder") > 0) {
        JSONArray periods = array(settings, "periods");
        JSONArray courses = array(input, "courses");
        for (int index = 0; index < courses.length(); index++) {
            JSONObject course = courses.optJSONObject(index);
            if (course == null) continue;
            Object configured = course.opt("ring");
            // Same ring rule as containsRingingEvent, so both agree on which courses ring.
            boolean courseWantsRing = configured instanceof Boolean ? (Boolean) configured : settings.optBoolean("courseRing");
            if (courseWantsRing != wantRing) continue;
            try {
                LocalDate semesterStart = LocalDate.parse(settings.optString("semesterStart"));
                // startPeriod is 1-based into periods and element 0 of a period is its start time;
                // an out-of-range index throws and skips the course.
                JSONArray period = periods.getJSONArray(course.getInt("startPeriod") - 1);
                LocalTime start = LocalTime.parse(period.getString(0));
                JSONArray weeks = course.getJSONArray("weeks");
                long bestTime = Long.MAX_VALUE;
                int bestWeek = 0;
                for (int week = 0; week < weeks.length(); week++) {
                    int weekNumber = weeks.getInt(week);
                    // Week 1 weekday 1 is semesterStart itself; week 3 weekday 2 is 2×7+1 = 15
                    // days later.
                    LocalDate day = semesterStart.plusDays((weekNumber - 1L) * 7L + course.optInt("weekday") - 1L);
                    LocalDateTime classStart = LocalDateTime.of(day, start);
                    // Reminder time is class start minus the lead time, so an 08:00 class with 15
                    // minutes gives 07:45.
                    long time = epoch(classStart.minusMinutes(settings.optInt("courseReminder")));
                    // Keeps only the earliest future week, so each course yields at most one event
                    // per call.
                    if (time > now && time < bestTime) {
                        bestTime = time;
                        bestWeek = weekNumber;
                    }
                }
                // Skips courses with no future week, and also when the chosen week number is not
                // positive.
                if (bestWeek <= 0) continue;
                String eventBody = start + " · " + course.optString("room", "未填教室");
                result.add(new Event("class-" + course.optString("id") + "-" + bestWeek, course.optString("name") + " · 即将上课", eventBody, bestTime, wantRing));
            } catch (Exception ignored) {}
        }
        }

        // Countdowns never ring and need both date and time; a date that fails to parse is skipped
        // by the catch.
        if (!wantRing) {
            JSONArray counts = array(input, "countdowns");
            for (int index = 0; index < counts.length(); index++) {
                JSONObject item = counts.optJSONObject(index);
                if (item == null || item.optString("time").isEmpty()) continue;
                try {
                    long time = epoch(LocalDateTime.parse(item.optString("date") + "T" + item.optString("time")));
                    if (time <= now) continue;
                    String countId = "countdown-" + item.optString("id");
                    String countTitle = item.optString("title");
                    String body = "倒数日到了";
                    result.add(new Event(countId, countTitle, body, time, false));
                } catch (RuntimeException ignored) {}
            }
        }
        // Ascending order lets reconcile take the first item and lets deliver stop at the first
        // future one.
        result.sort(Comparator.comparingLong(event -> event.at));
        return result;
    }

    /**
     * Preference keys per kind; the same key with a _mode suffix holds the label returned by arm.
     */
    private static String field(boolean ring) { return ring ? "next_ring" : "next_notice"; }
    private static String testField(boolean ring) { return ring ? "test_ring" : "test_notice"; }

    /**
     * Earliest positive time among the real and test slots of both kinds, or 0 when none is
     * pending.
     */
    static long nextPending(Context context) {
        SharedPreferences state = prefs(context);
        long earliest = Long.MAX_VALUE;
        for (boolean ring : new boolean[]{false, true}) {
            long next = state.getLong(field(ring), 0L);
            long test = state.getLong(testField(ring), 0L);
            if (next > 0L) earliest = Math.min(earliest, next);
            if (test > 0L) earliest = Math.min(earliest, test);
        }
        return earliest == Long.MAX_VALUE ? 0L : earliest;
    }

    /**
     * Reads the plan afresh instead of the stored alarm times, so it reflects the latest update.
     */
    static Event nextRinging(Context context) {
        List<Event> items = candidates(read(context), System.currentTimeMillis(), true);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Request codes are 10 and 11 for notice and ring, 20 and 21 for their tests;
     * FLAG_UPDATE_CURRENT means re-arming a kind replaces its extras, leaving one pending alarm
     * per code.
     */
    private static PendingIntent trigger(Context context, boolean ring, long at, boolean test) {
        int code = (test ? 20 : 10) + (ring ? 1 : 0);
        return PendingIntent.getBroadcast(context, code, new Intent(context, ReminderReceiver.class)
                .putExtra("ring", ring).putExtra("at", at).putExtra("test", test), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arms or cancels one alarm slot and returns the mode label that reconcile stores; at of 0 or
     * less cancels and returns an empty label.
     */
    private static String arm(Context context, boolean ring, long at, boolean test) {
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        PendingIntent pending = trigger(context, ring, at, test);
        if (at <= 0L) { alarm.cancel(pending); pending.cancel(); return ""; }
        // Keeps the trigger at least 200 ms ahead so an overdue time is not passed as a past
        // instant.
        long epoch = Math.max(System.currentTimeMillis() + 200L, at);
        try {
            if (exact(context)) {
                // Ringing alarms use setAlarmClock, whose info intent opens the app; notices use
                // an exact idle-allowed alarm.
                if (ring) {
                    PendingIntent show = open(context, test ? "test-ring" : "test-schedule");
                    alarm.setAlarmClock(new AlarmManager.AlarmClockInfo(epoch, show), pending);
                } else alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epoch, pending);
                return ring ? "系统闹钟" : "精准通知";
            }
        } catch (SecurityException ignored) { log(context, "精准闹钟权限变化，系统改为非精准提醒"); }
        // Inexact alarms may arrive late, which deliver covers through cutoff and canRing.
        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epoch, pending);
        return "非精准提醒";
    }

    /**
     * Returns the lower bound candidates compares against. Stored 10:00 and now 10:20 gives
     * 09:59:59.999, so the 10:00 event still counts; with now 12:00 it gives 10:59:59.999 and
     * earlier events are dropped.
     */
    static long cutoff(long stored, long now) {
        if (stored <= 0L || stored > now) return now;
        // 比已登记时刻早 1ms，使其仍被选中，同时限制系统久停后的补播窗口。
        return Math.max(stored - 1L, now - NOTICE_WINDOW - 1L);
    }

    /**
     * For each kind stores the earliest remaining time and its mode, then notifies
     * ReminderMonitor; false if a commit fails or a runtime error occurs.
     */
    private static boolean reconcile(Context context) {
        try {
            JSONObject plan = read(context);
            SharedPreferences state = prefs(context);
            long now = System.currentTimeMillis();
            for (boolean ring : new boolean[]{false, true}) {
                String key = field(ring);
                // Using cutoff instead of now keeps a stored time that has passed but was not
                // delivered, so it is re-armed instead of skipped.
                List<Event> items = candidates(plan, cutoff(state.getLong(key, 0L), now), ring);
                long next = items.isEmpty() ? 0L : items.get(0).at;
                String mode = arm(context, ring, next, false);
                // commit is synchronous, so deliver compares against exactly this value; 0 marks
                // an empty slot.
                if (!state.edit().putLong(key, next).putString(key + "_mode", mode).commit()) return false;
            }
            ReminderMonitor.scheduleChanged();
            return true;
        } catch (RuntimeException error) {
            log(context, "系统闹钟登记失败：" + error.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Re-arms from the saved plan without changing it.
     */
    static synchronized void restore(Context context) { reconcile(context); }

    static synchronized void deliver(Context context, Intent intent) {
        // Origin text comes from Main and is written to the log and test status.
        deliver(context, intent.getBooleanExtra("ring", false), intent.getLongExtra("at", 0L), intent.getBooleanExtra("test", false), Main.reminderOrigin());
    }

    /**
     * Delivers any real or test slot at least MONITOR_DELAY_MS overdue; deliver removes the key
     * first, so a later broadcast for the same time finds no match.
     */
    static synchronized void deliverFromMonitor(Context context) {
        SharedPreferences state = prefs(context);
        long now = System.currentTimeMillis();
        for (boolean ring : new boolean[]{false, true}) {
            long test = state.getLong(testField(ring), 0L);
            long next = state.getLong(field(ring), 0L);
            if (test > 0L && test <= now - MONITOR_DELAY_MS) deliver(context, ring, test, true, "后台服务补送");
            if (next > 0L && next <= now - MONITOR_DELAY_MS) deliver(context, ring, next, false, "后台服务补送");
        }
    }

    /**
     * Broadcasts whose at differs from the stored slot are stale and ignored; an early one re-arms
     * the same time and returns.
     */
    private static void deliver(Context context, boolean ring, long at, boolean test, String origin) {
        long now = System.currentTimeMillis();
        if (at <= 0L) return;
        if (test) {
            String key = testField(ring);
            SharedPreferences state = prefs(context);
            if (at != state.getLong(key, 0L)) return;
            if (now < at) {
                arm(context, ring, at, true);
                return;
            }
            // The key is removed before sending so a repeat delivery is ignored; a failed commit
            // aborts without sending.
            if (!state.edit().remove(key).putLong(key + "_received", now).putString(key + "_origin", origin).commit()) return;
            // Test results are shown only when they arrive within GRACE of the scheduled time.
            if (canRing(at, now)) {
                Event testEvent = new Event(ring ? "test-ring" : "test-notice", ring ? "流光 · 响铃测试" : "流光 · 通知测试", ring ? "可在通知栏停止铃声" : "安卓通知已触发", at, ring);
                send(context, testEvent, true, origin);
            } else log(context, "系统送达测试过晚，已结束本次测试");
            ReminderMonitor.scheduleChanged();
            return;
        }
        String key = field(ring);
        if (at != prefs(context).getLong(key, 0L)) return;
        if (now < at) {
            arm(context, ring, at, false);
            return;
        }
        // As with tests, removal comes first so the same time cannot be delivered twice.
        if (!prefs(context).edit().remove(key).commit()) return;
        boolean sounded = false;
        // cutoff(at, now) keeps the delivered event and any later events up to now in the list.
        for (Event event : candidates(read(context), cutoff(at, now), ring)) {
            // candidates 已按提醒时间升序排序，遇到第一个未来通知后不再扫描后续任务。
            if (event.at > now) break;
            // At most one event rings per delivery: two ringing events due at 10:00 give one sound
            // and one plain notification.
            boolean allowRing = !sounded && event.ring && canRing(event.at, now);
            send(context, event, allowRing, origin);
            sounded |= allowRing;
        }
        if (now - at > GRACE) log(context, "系统延迟送达，已补发近期通知并重排");
        // Reconcile picks and arms the next time for both kinds.
        reconcile(context);
    }

    /**
     * Arms a test alarm, stores its time, and clears earlier results so details shows it as
     * waiting; refused without exact-alarm access.
     */
    static synchronized boolean test(Context context, boolean ring) {
        if (!exact(context)) return false;
        try {
            long at = System.currentTimeMillis() + TEST_DELAY_SECONDS * 1_000L;
            String key = testField(ring);
            String mode = arm(context, ring, at, true);
            // _scheduled outlives the slot key, which deliver removes, so details can still report
            // the outcome.
            if (!prefs(context).edit().putLong(key, at).putLong(key + "_scheduled", at).remove(key + "_received").remove(key + "_origin").commit()) return false;
            log(context, (ring ? "响铃" : "通知") + "测试已登记 · " + mode);
            ReminderMonitor.scheduleChanged();
            return true;
        } catch (RuntimeException error) {
            log(context, "测试登记失败：" + error.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Sound needs both the caller's permission and the event's ring flag; otherwise a non-ringing
     * notification is posted.
     */
    private static void send(Context context, Event event, boolean ring, String origin) {
        log(context, (ring && event.ring ? "响铃提醒已触发" : "通知已触发") + " · " + origin);
        if (ring && event.ring) AlarmAudio.start(context, event.id, event.title, event.body);
        else notify(context, event.id, event.title, event.body, false);
    }

    /**
     * The id goes into the data URI, so different ids yield distinct pending intents despite
     * sharing request code 0.
     */
    static PendingIntent open(Context context, String id) {
        Intent intent = new Intent(context, Main.class)
                .setData(Uri.parse("liuguang-native://reminder/" + Uri.encode(id)))
                .putExtra("reminderId", id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Looks the drawable up by name at runtime; getIdentifier returns 0 when no such resource
     * exists.
     */
    static int icon(Context context) {
        return context.getResources().getIdentifier("notification", "drawable", context.getPackageName());
    }

    /**
     * Channel depends on ring and id prefix: fallback for ring, notes for note- ids, the silent
     * channel for the rest.
     */
    static void notify(Context context, String id, String title, String body, boolean ring) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (!manager.areNotificationsEnabled()) { log(context, "通知权限关闭"); return; }
            String channel = ring ? FALLBACK : id.startsWith("note-") ? NOTES : SILENT;
            // The channel is recreated on each call; Android keeps user changes, so the stored
            // copy is read back to check whether the user disabled it.
            NotificationChannel value = new NotificationChannel(channel, ring ? "响铃备用通知" : channel.equals(NOTES) ? "记事提醒" : "待办、课程与倒数日通知", NotificationManager.IMPORTANCE_HIGH);
            Uri sound = RingtoneManager.getDefaultUri(ring ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION);
            // Only the fallback and notes channels get a sound; the silent channel has none.
            value.setSound(ring || NOTES.equals(channel) ? sound : null, new AudioAttributes.Builder().setUsage(ring ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION).build());
            value.enableVibration(true);
            manager.createNotificationChannel(value);
            NotificationChannel stored = manager.getNotificationChannel(channel);
            if (stored.getImportance() == NotificationManager.IMPORTANCE_NONE) { log(context, "该提醒的通知渠道已关闭"); return; }
            Notification notification = new Notification.Builder(context, channel)
                    .setSmallIcon(icon(context)).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(open(context, id)).setAutoCancel(true).setCategory(ring ? Notification.CATEGORY_ALARM : Notification.CATEGORY_REMINDER)
                    .setVisibility(Notification.VISIBILITY_PRIVATE).build();
            // Using the event id as tag with number 0 makes a new notification for the same id
            // replace the previous one.
            manager.notify(id, 0, notification);
            log(context, "通知已交给系统");
        } catch (RuntimeException error) {
            log(context, "通知提交失败：" + error.getClass().getSimpleName());
        }
    }

    /**
     * Prepends a timestamped line and keeps up to seven earlier non-empty lines, so the log holds
     * at most eight entries, newest first.
     */
    static synchronized void log(Context context, String message) {
        SharedPreferences state = prefs(context);
        String old = state.getString("activity", "");
        StringBuilder value = new StringBuilder(LocalDateTime.now().format(FORMAT)).append("  ").append(message);
        // An empty log splits into one empty string, which the isEmpty check skips.
        String[] previous = old.split("\n");
        for (int index = 0; index < Math.min(7, previous.length); index++) {
            if (!previous[index].isEmpty()) value.append('\n').append(previous[index]);
        }
        state.edit().putString("activity", value.toString()).apply();
    }

    /**
     * Only the two real slots count; test slots are left out, unlike nextPending.
     */
    static String summary(Context context) {
        long ring = prefs(context).getLong("next_ring", 0L);
        long notice = prefs(context).getLong("next_notice", 0L);
        // Picks the smaller positive value: ring 0 and notice 5 gives 5, both 0 gives 0.
        long next = ring > 0L ? (notice > 0L ? Math.min(ring, notice) : ring) : notice;
        return next <= 0L ? "暂无未来提醒" : "下一次 " + local(next).format(FORMAT);
    }

    /**
     * Lists ringing before notice: each pending slot with its mode label, then test status as
     * triggered, waiting, or overdue without a callback, followed by the activity log.
     */
    static String details(Context context) {
        SharedPreferences state = prefs(context);
        String old = state.getString("activity", "");
        StringBuilder result = new StringBuilder(summary(context));
        for (boolean ring : new boolean[]{true, false}) {
            String key = field(ring);
            long next = state.getLong(key, 0L);
            if (next > 0L) {
                result.append("\n")
                        .append(state.getString(key + "_mode", ring ? "响铃" : "通知"))
                        .append(" · ").append(local(next).format(FORMAT));
            }
            String testKey = testField(ring);
            long scheduled = state.getLong(testKey + "_scheduled", 0L);
            long received = state.getLong(testKey + "_received", 0L);
            if (scheduled > 0L) {
                result.append("\n").append(ring ? "响铃测试" : "通知测试").append(" · ");
                if (received > 0L) result.append("已触发 · ").append(state.getString(testKey + "_origin", ""));
                else if (scheduled > System.currentTimeMillis()) result.append("等待触发");
                else result.append("暂未收到系统回调");
            }
        }
        return result.append("\n\n").append(old.isEmpty() ? "还没有提醒诊断记录。" : old).toString();
    }

    /**
     * True only when the target is not in the future and at most five minutes old; six minutes
     * late gives false.
     */
    static boolean canRing(long target, long now) { long age = now - target; return age >= 0L && age <= GRACE; }
}
