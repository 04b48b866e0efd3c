/*
 * Drives the real Main activity under Robolectric through the Ui helpers and the shadow alarm,
 * notification and service records. The first two tests save items, move the instrumented clock
 * past their due times and fire the scheduled alarms by hand. They then check which items ring
 * through AlarmAudio, which only notify, and that a notification's content intent reopens its
 * editor. The third test calls Reminders.candidates and Reminders.cutoff directly on a hand-built
 * state with a fixed now, checking which items become events, in what order and at what times.
 */
package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Reminders: planned on save, delivered by ReminderReceiver, opened from their notifications. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the app reads Robolectric's clock, which these tests set to now and move on.
@Config(instrumentedPackages = "cn.obtara.liuguang.nativeapp")
public class ReminderTest {
    /**
     * Runs before every test, so a clock moved forward by one test never carries into the next.
     */
    @Before public void clock() { SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); }

    /** Job 15: a saved note and ringing task are planned, delivered when due, and open from their notifications. */
    @Test public void savedRemindersRingNotifyAndOpenTheirItems() throws Exception {
        ActivityController<Main> controller = Ui.launch();
        Main main = controller.get();
        // Tab 1 holds notes and tab 2 tasks; "+" opens each one's editor.
        Ui.tab(main, 1);
        Ui.tap(main, "+");
        type(main, "复习提纲");
        pickTime(main, "保存记事");
        Ui.tab(main, 2);
        Ui.tap(main, "+");
        type(main, "交作业");
        Ui.tap(main, "提醒方式与重复");
        // Turns on the ring option inside the reminder section, so the task is delivered by sound
        // as well as by notification.
        Ui.find(main, "手机响铃").performClick();
        pickTime(main, "保存待办");
        // Each list held nothing before, so index 0 is the item just saved.
        JSONObject note = main.state().getJSONArray("notes").getJSONObject(0), task = main.state().getJSONArray("tasks").getJSONObject(0);
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> planned = alarms.getScheduledAlarms();
        long noteAt = epoch(note.getString("at")), taskAt = epoch(task.getString("due"));
        assertEquals(2, planned.size());
        // One alarm per saved item, each set at exactly that item's time.
        assertTrue(planned.stream().allMatch(alarm -> alarm.getTriggerAtMs() == noteAt || alarm.getTriggerAtMs() == taskAt));
        // One second past the later of the two times, so both are due but neither is over five
        // minutes late.
        SystemClock.setCurrentTimeMillis(Math.max(noteAt, taskAt) + 1000);
        // Each delivery plans again; the ring slot's alarm stays until it has fired too.
        for (int i = 0; i < 2; i++) { alarms.fireAlarm(alarms.peekNextScheduledAlarm()); Ui.idle(); }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Only the ringing task starts AlarmAudio, and the service's id extra is "task-" plus the
        // task id.
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmAudio.class.getName(), ring.getComponent().getClassName());
        assertEquals("task-" + task.getString("id"), ring.getStringExtra("id"));
        ShadowNotificationManager shown = shadowOf(main.getSystemService(NotificationManager.class));
        // Notifications are posted under the tag "note-" or "task-" plus the item id, with id 0.
        Notification noted = shown.getNotification("note-" + note.getString("id"), 0);
        assertEquals("复习提纲", noted.extras.getString(Notification.EXTRA_TITLE));
        // Replaying the saved content intent into the running activity stands in for the user
        // tapping the notification.
        controller.newIntent(shadowOf(noted.contentIntent).getSavedIntent());
        Ui.idle();
        assertTrue(Ui.shows(main, "编辑记事") && Ui.shows(main, "复习提纲"));
        controller.newIntent(shadowOf(shown.getNotification("task-" + task.getString("id"), 0).contentIntent).getSavedIntent());
        Ui.idle();
        assertTrue(Ui.shows(main, "编辑待办") && Ui.shows(main, "交作业"));
        // Both items have now passed, so no future reminder remains in the summary.
        assertEquals("暂无未来提醒", Reminders.summary(main));
    }

    /** Of ringing tasks due together only the first rings; one delivered over five minutes late only notifies. */
    @Test public void oneRingPerDeliveryAndNoneWhenLate() throws Exception {
        Main main = Ui.launch().get();
        // Trimmed to a whole minute two minutes ahead, so the saved due time matches the
        // minute-precision stamp.
        LocalDateTime soon = LocalDateTime.now().plusMinutes(2).withSecond(0).withNano(0);
        JSONObject state = main.state();
        // a and b fall due together and c ten minutes later; all three ask to ring.
        for (String id : new String[]{"a", "b", "c"})
            state.getJSONArray("tasks").put(ProfilesData.object("id", id, "title", id, "ring", true,
                "due", (id.equals("c") ? soon.plusMinutes(10) : soon).format(Organizer.STAMP)));
        assertTrue(main.save(state));
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        ShadowApplication started = shadowOf(RuntimeEnvironment.getApplication());
        ShadowNotificationManager shown = shadowOf(main.getSystemService(NotificationManager.class));
        // One minute after a and b fall due: late, but within five minutes.
        SystemClock.setCurrentTimeMillis(epoch(soon.toString()) + 60_000);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Ui.idle();
        // Only the first of the two tasks due together starts the ring service; b gets just a
        // notification.
        assertEquals("task-a", started.getNextStartedService().getStringExtra("id"));
        assertNull(started.getNextStartedService());
        assertNotNull(shown.getNotification("task-b", 0));
        // Sixteen minutes after soon is six minutes after c was due, past the five-minute
        // allowance, so c only notifies and the details report a late delivery.
        SystemClock.setCurrentTimeMillis(epoch(soon.plusMinutes(16).toString()));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Ui.idle();
        assertNull(started.getNextStartedService());
        assertNotNull(shown.getNotification("task-c", 0));
        assertTrue(Reminders.details(main).contains("系统延迟送达"));
    }

    @Test public void candidatesListEveryKindInTimeOrder() throws Exception {
        // 2030-02-25 is a Monday, so the fixed now, Monday 2030-03-04, falls in week 2; courses
        // are to be announced 15 minutes ahead.
        JSONObject settings = ProfilesData.blank().getJSONObject("settings").put("semesterStart", "2030-02-25").put("courseReminder", 15);
        JSONObject input = ProfilesData.object("settings", settings,
            "notes", new JSONArray().put(ProfilesData.object("id", "a", "title", "晚读", "at", "2030-03-04T20:00"))
                .put(ProfilesData.object("id", "b", "at", "2030-03-01T09:00", "repeat", "daily"))
                .put(ProfilesData.object("id", "c", "at", "2030-03-04T09:00")).put(ProfilesData.object("id", "d", "at", "晚上")),
            "tasks", new JSONArray().put(ProfilesData.object("id", "t1", "due", "2030-03-04T12:00", "ring", true))
                .put(ProfilesData.object("id", "t2", "due", "2030-03-04T11:00", "repeat", "weekly")),
            "courses", new JSONArray().put(ProfilesData.object("id", "k", "name", "高数", "weekday", 1, "startPeriod", 1, "weeks", new JSONArray("[1,2,3]"), "room", "A101"))
                .put(ProfilesData.object("id", "r", "weekday", 2, "startPeriod", 1, "weeks", new JSONArray("[2]"), "ring", true)),
            "countdowns", new JSONArray().put(ProfilesData.object("id", "x", "title", "考试", "date", "2030-03-06", "time", "08:30"))
                .put(ProfilesData.object("id", "y", "date", "2030-03-05", "time", "")));
        long now = epoch("2030-03-04T10:00");
        // With false, only non-ringing items appear. Note c (09:00) has passed, note d's time
        // doesn't parse and countdown y has no time. Course k's week-2 class this morning has
        // passed, so its next one is in week 3.
        List<Reminders.Event> notices = Reminders.candidates(input, now, false);
        assertEquals("task-t2 note-a note-b countdown-x class-k-3", ids(notices));
        // Note b repeats daily from 03-01 09:00, so its next time after 10:00 on 03-04 is 03-05
        // 09:00.
        assertEquals(epoch("2030-03-05T09:00"), notices.get(2).at);
        // A note without a title falls back to a generic reminder title.
        assertEquals("记事提醒", notices.get(2).title);
        assertEquals("高数 · 即将上课|08:00 · A101", notices.get(4).title + "|" + notices.get(4).body);
        // Week 3's Monday is 03-11; the class starts at 08:00, and 15 minutes earlier gives 07:45.
        assertEquals(epoch("2030-03-11T07:45"), notices.get(4).at);
        // With true, only the ringing task t1 and course r appear; r's class falls on weekday 2 of
        // week 2, which is 03-05.
        assertEquals("task-t1 class-r-2", ids(Reminders.candidates(input, now, true)));
        settings.put("courseReminder", 0);
        // A courseReminder of 0 removes every course from the candidates.
        assertEquals("task-t1", ids(Reminders.candidates(input, now, true)));
        // A missed time stays chosen for up to an hour, so a late alarm still delivers it.
        assertEquals(now, Reminders.cutoff(0, now));
        assertEquals(now, Reminders.cutoff(now + 5, now));
        assertEquals(now - 60_001, Reminders.cutoff(now - 60_000, now));
        assertEquals(now - 3_600_001, Reminders.cutoff(now - 7_200_000, now));
        // With t2 due at 11:00 and now at 11:30, the cutoff lands just before 11:00, so t2 is
        // still the first candidate; its id is seven characters long.
        assertEquals("task-t2", ids(Reminders.candidates(input, Reminders.cutoff(epoch("2030-03-04T11:00"), epoch("2030-03-04T11:30")), false)).substring(0, 7));
    }

    private static String ids(List<Reminders.Event> events) {
        StringBuilder ids = new StringBuilder();
        // Joins the ids with single spaces, so the expected lists read in order as plain strings.
        for (Reminders.Event event : events) ids.append(ids.length() == 0 ? "" : " ").append(event.id);
        return ids.toString();
    }

    /**
     * Reads the stamp as local time in the system zone, the same zone LocalDateTime.now uses in
     * these tests.
     */
    private static long epoch(String at) { return LocalDateTime.parse(at).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    /**
     * A depth-first search in child order that returns the view itself if it matches, or null when
     * no view of the type is found.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void type(Main main, String text) { first(Ui.screen(main), EditText.class).setText(text); }

    /** Picks tomorrow at the offered time (ten minutes ahead), then saves the editor under the pickers. */
    private static void pickTime(Main main, String save) {
        Ui.tap(main, "选择日期与时间");
        LocalDate day = LocalDate.now().plusDays(1);
        // DatePicker months count from zero, so the month value is reduced by one.
        first(Ui.screen(main), DatePicker.class).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // One confirmation for each picker step the date-and-time button opens.
        Ui.tap(main, "确定");
        Ui.tap(main, "确定");
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog backwards, because the closed pickers sit above the
        // editor in the shown list and the editor is the newest one still showing.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) { Ui.texts(shown.get(i).getWindow().getDecorView(), save).get(0).performClick(); break; }
        Ui.idle();
    }
}
