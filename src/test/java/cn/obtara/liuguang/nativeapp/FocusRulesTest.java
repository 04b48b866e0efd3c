/*
 * Checks the rules beneath the focus features with little use of the screens. FocusReport.compute
 * and FocusPeriod turn a JSON history into windowed totals, restoreData merges a backup into the
 * timer's settings and history, and FocusTimer's static calls move one session between running,
 * paused and idle. The tests seed keys such as "rounds", "history" and "length:0" in the timer's
 * own SharedPreferences and read them back after the call under test. The report test pins a fixed
 * date in UTC, while the timer tests rely on the boot count set before each test and on
 * FocusTest.pass to advance Robolectric's clocks.
 */
package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the focus jobs: report aggregation, backup restore and the timer's state changes. */
@RunWith(RobolectricTestRunner.class)
public class FocusRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences FocusTimer reads and writes, so a test can seed state before a call and
     * inspect the keys it leaves behind.
     */
    private final SharedPreferences prefs = FocusTimer.prefs(app);
    /**
     * A fixed day, used with UTC, keeps window starts, today's totals and streaks independent of
     * when and where the test runs.
     */
    private static final LocalDate TODAY = LocalDate.of(2026, 3, 11); // a Wednesday

    /** The timer keeps time on the elapsed clock, which Robolectric fakes, once the boot count is known. */
    @Before public void bootCount() { Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1); }

    /**
     * Builds one history record: at is a day-and-time suffix, so "11T14:30" becomes
     * 2026-03-11T14:30 UTC in millis, and a null at leaves ended at 0. A null task gives a plain
     * record, an empty task marks it cancelled, and any other value becomes its taskId.
     */
    private static JSONObject row(String id, String at, int minutes, String label, String task) throws Exception {
        JSONObject row = new JSONObject().put("id", id).put("minutes", minutes).put("label", label)
            .put("ended", at == null ? 0 : LocalDateTime.parse("2026-03-" + at).toInstant(ZoneOffset.UTC).toEpochMilli());
        return task == null ? row : task.isEmpty() ? row.put("cancelled", true) : row.put("taskId", task);
    }

    @Test public void reportCountsValidFirstRecordsIntoWindowsBucketsItemsAndStreaks() throws Exception {
        JSONArray sessions = new JSONArray()
            .put(row("a", "11T14:30", 25, " 数学 ", "t1"))
            .put(row("a", "10T10:00", 50, "重复", null))       // a repeated id keeps its first record
            .put(row("", "10T09:00", 10, "", null)).put(row("", "10T09:00", 10, "", null)) // empty ids are never merged
            .put(row("b", "09T23:00", 20, "旧名", "t1"))
            .put(row("c", "11T08:00", 5, "x", ""))             // cancelled with minutes
            .put(row("d", "11T08:00", 0, "x", ""))             // abandoned
            .put(row("e", "12T08:00", 30, "x", null))          // after today
            .put(row("f", "06T12:00", 181, "x", null)).put(row("g", null, 30, "x", null))
            .put(row("h", "06T12:00", 15, "英语", null))
            .put(row("i", "01T12:00", 30, "x", null));         // the previous 7 days
        // A 7-day window ending on TODAY spans 3/5 to 3/11. The rounds counted in it are a (25),
        // the two empty-id rows (10 and 10), b (20) and h (15), which make 5 rounds and 80
        // minutes. The second a, e after today, f at 181 minutes and g with no end time add
        // nothing, and i on 3/1 falls in the prior window.
        FocusReport report = FocusReport.compute(sessions, TODAY, ZoneOffset.UTC, 7);
        assertEquals(LocalDate.of(2026, 3, 5), report.start);
        assertEquals(5, report.current.rounds);
        assertEquals(80, report.current.minutes);
        // Only one of the two cancelled rows on 3/11 counts as abandoned, and c's 5 minutes are
        // not part of the 80.
        assertEquals(1, report.current.abandoned);
        assertEquals(30, report.prior.minutes);
        // Lifetime adds the prior window's 30 minutes to the current 80, and its active days are
        // 3/1, 3/6, 3/9, 3/10 and 3/11.
        assertEquals(110, report.lifetime.minutes);
        assertEquals(5, report.lifetimeActiveDays);
        assertEquals(25, report.today.minutes);
        assertEquals(1, report.today.abandoned);
        assertEquals(40, report.hours[3].minutes);                // 12:00 and 14:30
        // The two 09:00 rows of 10 minutes each share bucket 2, so rows in one bucket add up.
        assertEquals(20, report.hours[2].minutes);
        // Records of one task add up under it and show its newest label.
        assertEquals(45, report.tags.get("\0t1").minutes);
        // The label comes from a on 3/11, trimmed, rather than from b's older 旧名. A task's key is
        // its id with a NUL character in front.
        assertEquals("数学", report.itemNames.get("\0t1").label);
        // The two empty-id rows have neither a task nor a label, so they fall under 未指定事项.
        assertEquals(2, report.tags.get("未指定事项").rounds);
        // The active days in the window are 3/6, 3/9, 3/10 and 3/11, so the best streak is the run
        // from 3/9 to 3/11.
        assertEquals(4, report.activeDays);
        assertEquals(3, report.bestStreak);
        assertEquals(25, report.longestRound);
        // The entries are the five counted rounds plus one cancelled row, and the first entry is
        // a, the newest.
        assertEquals(6, report.entries.size());
        assertEquals("数学", report.entries.get(0).label);
        // Days in both windows count only for the previous one.
        FocusReport overlap = FocusReport.compute(sessions, TODAY, ZoneOffset.UTC, TODAY.minusDays(6), TODAY,
            TODAY.minusDays(10), TODAY.minusDays(5));
        // With the current window running 3/5 to 3/11 and the prior window 3/1 to 3/6, h on 3/6
        // counts only in the prior window. Current keeps 4 rounds, and prior has h and i.
        assertEquals(4, overlap.current.rounds);
        assertEquals(2, overlap.prior.rounds);
        assertThrows(IllegalArgumentException.class, () -> FocusReport.compute(sessions, TODAY, ZoneOffset.UTC, 367));
        // Calendar periods: weeks from Monday, and the previous month is the whole calendar month.
        FocusReport week = FocusPeriod.WEEK.report(sessions, TODAY, ZoneOffset.UTC, -1);
        // On Wednesday 3/11 an offset of -1 gives the previous Monday-to-Sunday week, 3/2 to 3/8.
        assertEquals(LocalDate.of(2026, 3, 2), week.start);
        assertEquals(LocalDate.of(2026, 3, 8), week.end);
        // From 3/31 the previous month ends on 2/28, and the period compared with it starts one
        // calendar month earlier, on 1/1.
        FocusReport month = FocusPeriod.MONTH.report(sessions, LocalDate.of(2026, 3, 31), ZoneOffset.UTC, -1);
        assertEquals(LocalDate.of(2026, 2, 28), month.end);
        assertEquals(LocalDate.of(2026, 1, 1), month.previousStart);
    }

    /**
     * Builds a UUID-shaped id whose last digit is n; a single-digit n keeps it at 36 characters.
     */
    private static String uuid(int n) { return "00000000-0000-0000-0000-00000000000" + n; }

    @Test public void restoreTakesVersionOneClampsSettingsAndMergesValidRecordsById() throws Exception {
        Focus focus = Ui.launch().get().focus;
        long now = System.currentTimeMillis();
        // The local state before the restore is one completed round and one record whose id
        // matches uuid(1) in the backup.
        prefs.edit().putInt("rounds", 1).putString("history", new JSONArray()
            .put(new JSONObject().put("id", uuid(1)).put("ended", now - 5000).put("minutes", 25).put("label", "本地")).toString()).commit();
        JSONObject backup = new JSONObject().put("version", 2).put("length:0", 50);
        // A version 2 backup changes nothing: the focus length stays 25 although the backup sets
        // 50.
        focus.restoreData(backup);
        assertEquals(25, FocusTimer.duration(app, 0));
        // The same object is reused as a version 1 backup, now carrying out-of-range settings and
        // a history that mixes valid and invalid records.
        backup.put("version", 1).put("length:1", 0).put("length:2", 181).put("default_label", " " + "长".repeat(210))
            .put("default_task_id", "t".repeat(121)).put("noise", 99).put("noiseVolume", 150).put("noiseDuration", 2000).put("ring", false)
            .put("history", new JSONArray()
                .put(new JSONObject().put("id", uuid(1)).put("ended", now - 5000).put("minutes", 40).put("label", "导入"))
                .put(new JSONObject().put("id", uuid(2)).put("ended", now - 9000).put("minutes", 30).put("label", "  英语 ").put("taskId", "t2"))
                .put(new JSONObject().put("id", uuid(3)).put("ended", now - 1000).put("minutes", 0).put("cancelled", true))
                .put(new JSONObject().put("id", "UPPER-" + uuid(4).substring(6)).put("ended", now).put("minutes", 10))
                .put(new JSONObject().put("id", uuid(5)).put("ended", now + 2 * 86_400_000L).put("minutes", 10))
                .put(new JSONObject().put("id", uuid(6)).put("ended", now).put("minutes", 5).put("cancelled", true))
                .put(new JSONObject().put("id", uuid(7)).put("ended", now).put("minutes", 181)));
        focus.restoreData(backup);
        // The in-range length:0 of 50 is kept, while length:1 of 0 and length:2 of 181 come back
        // as 5 and 15.
        assertEquals(50, FocusTimer.duration(app, 0));
        assertEquals(5, FocusTimer.duration(app, 1));
        assertEquals(15, FocusTimer.duration(app, 2));
        // The label loses its leading space and is cut from 210 to 200 characters, while the
        // 121-character task id is dropped to empty.
        assertEquals(200, prefs.getString("default_label", "").length());
        assertEquals("", prefs.getString("default_task_id", "?"));
        assertEquals(7, prefs.getInt("noise", 0));
        assertEquals(100, prefs.getInt("noiseVolume", 0));
        assertEquals(0, prefs.getInt("noiseDuration", -1));
        assertFalse(prefs.getBoolean("ring", true));
        // Of the seven imported records only uuid(2) and uuid(3) are added. uuid(1) loses to the
        // local record, and the id with capital letters, the one two days ahead, the cancelled one
        // with minutes and the 181-minute one are all left out.
        JSONArray history = FocusTimer.history(app);
        assertEquals(3, history.length());
        // Oldest first; the local record wins its id, and imported labels are trimmed.
        assertEquals("英语", history.getJSONObject(0).getString("label"));
        assertEquals("t2", history.getJSONObject(0).getString("taskId"));
        assertEquals("本地", history.getJSONObject(1).getString("label"));
        assertTrue(history.getJSONObject(2).getBoolean("cancelled"));
        // The count goes from 1 to 2, matching the two completed records now in the history.
        assertEquals(2, prefs.getInt("rounds", 0));
    }

    private static void pass(int minutes) { FocusTest.pass(minutes); }

    @Test public void timerKeepsPausedTimeAndRecordsOnlyFocusRounds() throws Exception {
        // Start refuses a 181-minute length and an unknown type 3, and while a focus round runs it
        // refuses a second start.
        assertFalse(FocusTimer.start(app, FocusTimer.FOCUS, 181, ""));
        assertFalse(FocusTimer.start(app, 3, 25, ""));
        assertTrue(FocusTimer.start(app, FocusTimer.FOCUS, 25, "阅读"));
        assertFalse(FocusTimer.start(app, FocusTimer.SHORT, 5, ""));
        String id = FocusTimer.session(app).id;
        pass(10);
        // A pause that carries another session's id is ignored.
        FocusTimer.pause(app, "other");
        assertEquals(FocusTimer.RUNNING, FocusTimer.session(app).status);
        FocusTimer.pause(app, id);
        pass(60);
        // 25 minutes less the 10 that ran before the pause; the 60 paused minutes are not counted.
        assertEquals(15 * 60_000L, FocusTimer.left(app, FocusTimer.session(app)));
        FocusTimer.resume(app, id);
        pass(14);
        // An early END only sets the alarm again.
        FocusTimer.finish(app, id);
        assertEquals(FocusTimer.RUNNING, FocusTimer.session(app).status);
        pass(1);
        // Once the last minute has passed, finishing records the round with its full 25 minutes.
        FocusTimer.finish(app, id);
        assertEquals(1, prefs.getInt("rounds", 0));
        assertEquals(25, FocusTimer.history(app).getJSONObject(0).getInt("minutes"));
        // An ended focus round is logged as abandoned with no minutes and no round.
        FocusTimer.start(app, FocusTimer.FOCUS, 25, "");
        FocusTimer.reset(app, FocusTimer.session(app).id);
        // The abandoned record is appended after the finished one, at index 1.
        JSONObject abandoned = FocusTimer.history(app).getJSONObject(1);
        assertEquals(0, abandoned.getInt("minutes"));
        assertTrue(abandoned.getBoolean("cancelled"));
        assertEquals(1, prefs.getInt("rounds", 0));
        // A finished break adds no history; with ringing off it posts the silent notice.
        prefs.edit().putBoolean("ring", false).commit();
        FocusTimer.start(app, FocusTimer.SHORT, 5, "");
        pass(5);
        FocusTimer.finish(app, FocusTimer.session(app).id);
        assertEquals(FocusTimer.IDLE, FocusTimer.session(app).status);
        assertEquals(2, FocusTimer.history(app).length());
        // The break's notice uses id 652, apart from the 651 notice of a running round.
        assertEquals("休息结束", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(652).extras.getString("android.title"));
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
    }

    @Test public void theOpenTimerFinishesARoundAndOffersTheLongBreakAfterEveryFourth() {
        // Three rounds are already done and the focus length is 1 minute, so one minute of fake
        // time finishes the fourth round.
        prefs.edit().putInt("rounds", 3).putInt("length:0", 1).commit();
        Main main = Ui.launch().get();
        Ui.tab(main, 3);
        Ui.tap(main, "开始专注");
        pass(1);
        assertEquals(4, prefs.getInt("rounds", 0));
        // The fourth round brings the long break, shown at 15:00, in place of the 05:00 short
        // break.
        assertTrue(Ui.shows(main, "开始休息") && Ui.shows(main, "15:00"));
    }
}
