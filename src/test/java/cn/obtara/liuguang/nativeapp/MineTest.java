/*
 * Tests the 我的 page through Main: countdown editing and its alarm, all-or-nothing countdown
 * restore, the reminder diagnostics with exact alarms, the ring service and the background
 * monitor, and backup export and merge. Tests move the instrumented clock with
 * SystemClock.setCurrentTimeMillis, fire alarms through ShadowAlarmManager, and hand a
 * notification's content intent back to the running activity with controller.newIntent. answer
 * delivers picker results as ImportTest does, and type fills the first EditText on the screen.
 */
package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The 我的 page's countdowns, reminder diagnostics and backups. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the app reads Robolectric's clock, which these tests set to now and move on.
@Config(instrumentedPackages = "cn.obtara.liuguang.nativeapp")
public class MineTest {
    /**
     * Holds the backup file that export writes and import reads back.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Used to query the services the app starts and stops through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so times the app computes from the shadow clock agree with the
     * LocalDate.now() used in the expectations.
     */
    @Before public void clock() { SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); }

    /** Job 14: add, edit and delete a countdown; the summary shows it; at its time it notifies and opens the countdowns. */
    @Test public void countdownsAreKeptSummedUpAndNotify() throws Exception {
        // The controller is kept so notification intents can later be delivered as new intents.
        ActivityController<Main> controller = Ui.launch();
        Main main = controller.get();
        Ui.tab(main, 4);
        Ui.tap(main, "倒数日");
        Ui.tap(main, "＋ 添加倒数日");
        // type fills the first EditText, which on the new countdown sheet is the title.
        type(main, "期末考试");
        Ui.find(main, "到期时发送通知").performClick();
        Ui.tap(main, "保存倒数日");
        // Tapping the saved title opens it for editing, so the second save must update rather than
        // add.
        Ui.tap(main, "期末考试");
        type(main, "期末复习");
        Ui.tap(main, "保存倒数日");
        // One entry, not two, proves that the edit replaced the original.
        JSONArray days = main.countdowns.load();
        assertEquals(1, days.length());
        // No time was picked, so the stored default is 09:00.
        assertEquals("09:00", days.getJSONObject(0).getString("time"));
        // The default date is tomorrow, so the summary reads one day left under the new title.
        assertFalse(Ui.texts(main.content, "期末复习 · 还有 1 天").isEmpty());
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        // The expected trigger is tomorrow at 09:00 in the default zone, in epoch milliseconds.
        long at = LocalDate.now().plusDays(1).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The clock is moved to the trigger time before the alarm fires, so it is due when
        // delivered.
        SystemClock.setCurrentTimeMillis(at);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Ui.idle();
        // The notification is looked up by tag "countdown-" plus the countdown's id and id 0.
        Notification shown = shadowOf(main.getSystemService(NotificationManager.class))
            .getNotification("countdown-" + days.getJSONObject(0).getString("id"), 0);
        assertEquals("期末复习", shown.extras.getString(Notification.EXTRA_TITLE));
        Ui.tap(main, "×");
        // Sends the notification's saved intent to the running Main, which must open the countdown
        // list.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        Ui.idle();
        assertTrue(Ui.shows(main, "＋ 添加倒数日"));
        Ui.tap(main, "期末复习");
        // The first 删除 asks for confirmation and the second confirms it.
        Ui.tap(main, "删除");
        Ui.tap(main, "删除");
        assertTrue(Ui.shows(main, "还没有倒数日。"));
        assertEquals(0, main.countdowns.load().length());
        // With no countdowns left, the summary falls back to its hint text.
        assertFalse(Ui.texts(main.content, "记录考试、纪念日或其他重要日期").isEmpty());
    }

    /** A countdown import is taken whole or not at all. */
    @Test public void countdownRestoreIsAllOrNothing() throws Exception {
        Countdowns countdowns = Ui.launch().get().countdowns;
        // On restore the title is trimmed and the seconds are cut from the time.
        assertTrue(countdowns.restore(new JSONArray().put(day("a", " 考试 ", "2030-01-07", "09:00:30")).put(day("b", "假期", "2030-02-01", ""))));
        // A snapshot of the stored data, used to show that every later refused restore leaves it
        // unchanged.
        String kept = countdowns.load().toString();
        assertEquals("{\"id\":\"a\",\"title\":\"考试\",\"date\":\"2030-01-07\",\"time\":\"09:00\"}", countdowns.load().getJSONObject(0).toString());
        // Each item is invalid in one way: a repeated id "a", an empty id, a 121-character id, a
        // blank title, an 81-character title, 30 February, hour 25, or no title at all.
        JSONObject[] broken = {day("a", "又一个", "2030-01-08", ""), day("", "空编号", "2030-01-08", ""), day("i".repeat(121), "长编号", "2030-01-08", ""),
            day("c", " ", "2030-01-08", ""), day("c", "题".repeat(81), "2030-01-08", ""), day("c", "日期", "2030-02-30", ""),
            day("c", "时间", "2030-01-08", "25:00"), ProfilesData.object("id", "c", "date", "2030-01-08")};
        // Each bad item is paired with a valid one, so a refusal shows that the whole array is
        // rejected.
        for (JSONObject item : broken) assertFalse(item.toString(), countdowns.restore(new JSONArray().put(day("a", "好", "2030-01-01", "")).put(item)));
        JSONArray many = new JSONArray();
        // 501 valid items are refused as a batch on their count alone.
        for (int i = 0; i < 501; i++) many.put(day("d" + i, "日", "2030-01-01", ""));
        assertFalse(countdowns.restore(many));
        assertEquals(kept, countdowns.load().toString());
    }

    private static JSONObject day(String id, String title, String date, String time) {
        return ProfilesData.object("id", id, "title", title, "date", date, "time", time);
    }

    /** Job 16: details, exact-alarm settings, a ring test delivered through AlarmAudio, background mode on and off. */
    @Test public void reminderDiagnostics() throws Exception {
        ActivityController<Main> controller = Ui.launch();
        Main main = controller.get();
        Ui.tab(main, 4);
        Ui.tap(main, "提醒");
        // A fresh install has no diagnostic records.
        assertTrue(Ui.shows(main, "还没有提醒诊断记录。"));
        // Without exact-alarm permission the notification test is refused.
        Ui.tap(main, "通知测试");
        assertEquals("需要先允许精确闹钟", ShadowToast.getTextOfLatestToast());
        Ui.tap(main, "提醒");
        // The 精确闹钟 entry opens the system exact-alarm request for this package.
        Ui.tap(main, "精确闹钟");
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
        // Grants exact alarms in the shadow, so later scheduling is allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Ui.tap(main, "提醒");
        Ui.tap(main, "响铃测试");
        assertEquals("已登记，请稍候查看", ShadowToast.getTextOfLatestToast());
        Ui.tap(main, "提醒");
        // The diagnostics list the ring test as waiting until its alarm fires.
        assertTrue(Ui.shows(main, "响铃测试 · 等待触发"));
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        // Jump the clock to the scheduled trigger, then fire that alarm.
        SystemClock.setCurrentTimeMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Ui.idle();
        // The fired alarm starts AlarmAudio and posts a notification tagged test-ring.
        assertEquals(AlarmAudio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notification shown = shadowOf(main.getSystemService(NotificationManager.class)).getNotification("test-ring", 0);
        // Delivering the notification's intent reopens the reminder page, which now shows the test
        // as triggered.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        Ui.idle();
        assertTrue(Ui.shows(main, "响铃测试 · 已触发"));
        // Turning background reminders on asks for ReminderMonitor to start.
        Ui.tap(main, "后台提醒");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ReminderMonitor.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the start, so the service is created and started by hand from
        // the same intent.
        ServiceController<ReminderMonitor> monitor = Robolectric.buildService(ReminderMonitor.class, start).create().startCommand(0, 1);
        Ui.tap(main, "提醒");
        assertTrue(Ui.shows(main, "已开启"));
        // A second tap turns the mode off and stops the service.
        Ui.tap(main, "后台提醒");
        assertEquals(ReminderMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The monitor's running flag clears only once the service is destroyed.
        monitor.destroy();
        assertFalse(ReminderMonitor.running());
    }

    /** Job 19: a backup holds state, focus data and countdowns; importing it merges without duplicates. */
    @Test public void backupExportsAndMergesBack() throws Exception {
        Main main = Ui.launch().get();
        JSONObject state = main.state();
        state.getJSONArray("notes").put(ProfilesData.object("id", "n1", "title", "甲", "at", ""))
            .put(ProfilesData.object("id", "n2", "title", "乙", "at", ""));
        assertTrue(main.save(state));
        // One countdown c1 is stored before the backup is exported.
        JSONArray days = new JSONArray().put(ProfilesData.object("id", "c1", "title", "考试", "date", "2030-01-07", "time", ""));
        assertTrue(main.countdowns.restore(days));
        File file = new File(folder.getRoot(), "backup.json");
        Ui.tab(main, 4);
        Ui.tap(main, "备份与恢复");
        Ui.tap(main, "导出备份");
        // The export answers a create-document request with the target file.
        answer(main, Intent.ACTION_CREATE_DOCUMENT, file);
        JSONObject backup = new JSONObject(Files.readString(file.toPath()));
        assertTrue(ProfilesData.same(main.state(), backup.getJSONObject("state")));
        assertTrue(ProfilesData.same(days, backup.getJSONArray("countdowns")));
        // An untouched focus length of 25 is stored under the key length:0.
        assertEquals(25, backup.getJSONObject("focus").getInt("length:0"));
        // Meanwhile n1 changes here, a second countdown is added, and the backup's focus length differs.
        state.getJSONArray("notes").getJSONObject(0).put("title", "甲改");
        assertTrue(main.save(state));
        assertTrue(main.countdowns.restore(days.put(ProfilesData.object("id", "c2", "title", "生日", "date", "2030-02-01", "time", ""))));
        // The backup file is rewritten with a focus length of 40 so the import's effect on focus
        // can be seen.
        Files.writeString(file.toPath(), backup.put("focus", backup.getJSONObject("focus").put("length:0", 40)).toString());
        Ui.tap(main, "备份与恢复");
        Ui.tap(main, "导入备份");
        answer(main, Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("备份已导入并与本机资料合并", ShadowToast.getTextOfLatestToast());
        JSONArray notes = main.state().getJSONArray("notes");
        // The local edit 甲改 stays first, 乙 is kept once, and the backup's older 甲 is added as a
        // third note instead of overwriting.
        assertEquals("甲改 乙 甲", notes.getJSONObject(0).getString("title") + " " + notes.getJSONObject(1).getString("title") + " " + notes.getJSONObject(2).getString("title"));
        // Local c2 survives and the backup's c1 is not duplicated.
        assertTrue(ProfilesData.same(days, main.countdowns.load()));
        // The focus length is taken from the backup.
        assertEquals(40, FocusTimer.duration(main, 0));
    }

    /**
     * Checks the request's action before answering, so export and import each confirm which picker
     * they opened.
     */
    private static void answer(Main main, String action, File file) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Ui.idle();
    }

    /**
     * Sets the first EditText among the texts Ui.texts returns and does nothing when there is
     * none.
     */
    private static void type(Main main, String text) {
        for (TextView view : Ui.texts(Ui.screen(main), "")) if (view instanceof EditText) { view.setText(text); return; }
    }
}
