package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Reminders: planned on save, delivered by ReminderReceiver, opened from their notifications. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the app reads Robolectric's clock, which these tests set to now and move on.
@Config(instrumentedPackages = "cn.obtara.liuguang.nativeapp")
public class ReminderTest {
    @Before public void clock() { SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); }

    @Test public void savedRemindersRingNotifyAndOpenTheirItems() throws Exception {
        ActivityController<Main> controller = Ui.launch();
        Main main = controller.get();
        Ui.tab(main, 1);
        Ui.tap(main, "+");
        type(main, "复习提纲");
        pickTime(main, "保存记事");
        Ui.tab(main, 2);
        Ui.tap(main, "+");
        type(main, "交作业");
        Ui.tap(main, "提醒方式与重复");
        Ui.find(main, "手机响铃").performClick();
        pickTime(main, "保存待办");
        JSONObject note = main.state().getJSONArray("notes").getJSONObject(0), task = main.state().getJSONArray("tasks").getJSONObject(0);
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> planned = alarms.getScheduledAlarms();
        long noteAt = epoch(note.getString("at")), taskAt = epoch(task.getString("due"));
        assertEquals(2, planned.size());
        assertTrue(planned.stream().allMatch(alarm -> alarm.getTriggerAtMs() == noteAt || alarm.getTriggerAtMs() == taskAt));
        SystemClock.setCurrentTimeMillis(Math.max(noteAt, taskAt) + 1000);
        // Each delivery plans again; the ring slot's alarm stays until it has fired too.
        for (int i = 0; i < 2; i++) { alarms.fireAlarm(alarms.peekNextScheduledAlarm()); Ui.idle(); }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmAudio.class.getName(), ring.getComponent().getClassName());
        assertEquals("task-" + task.getString("id"), ring.getStringExtra("id"));
        ShadowNotificationManager shown = shadowOf(main.getSystemService(NotificationManager.class));
        Notification noted = shown.getNotification("note-" + note.getString("id"), 0);
        assertEquals("复习提纲", noted.extras.getString(Notification.EXTRA_TITLE));
        controller.newIntent(shadowOf(noted.contentIntent).getSavedIntent());
        Ui.idle();
        assertTrue(Ui.shows(main, "编辑记事") && Ui.shows(main, "复习提纲"));
        controller.newIntent(shadowOf(shown.getNotification("task-" + task.getString("id"), 0).contentIntent).getSavedIntent());
        Ui.idle();
        assertTrue(Ui.shows(main, "编辑待办") && Ui.shows(main, "交作业"));
        assertEquals("暂无未来提醒", Reminders.summary(main));
    }

    private static long epoch(String at) { return LocalDateTime.parse(at).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    private static void type(Main main, String text) {
        for (TextView view : Ui.texts(Ui.screen(main), "")) if (view instanceof EditText) { view.setText(text); return; }
    }

    /** Takes the offered date and time (ten minutes ahead), then saves the editor under the pickers. */
    private static void pickTime(Main main, String save) {
        Ui.tap(main, "选择日期与时间");
        Ui.tap(main, "确定");
        Ui.tap(main, "确定");
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) { Ui.texts(shown.get(i).getWindow().getDecorView(), save).get(0).performClick(); break; }
        Ui.idle();
    }
}
