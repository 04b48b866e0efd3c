/*
 * Drives the focus tab (tab 3) and the 我的 tab (tab 4) of a launched Main the way a user would,
 * tapping texts and reading what the screen shows. It then checks what lies behind each screen:
 * the timer's preferences, notifications, alarms, started services and toasts. The helpers press,
 * views and wheel find and operate views by text or type, while pass moves Robolectric's clocks
 * forward and runs the work that fell due; FocusRulesTest reuses pass. Each test sets the boot
 * count first, so timed steps such as a focus round or the sound's shut-off timer can be driven by
 * pass instead of real waiting.
 */
package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9 to 13 on tab 3 专注 and 我的, driven through Main as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class FocusTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The timer's own preferences, used to seed history and rounds and to read back what the
     * screens saved.
     */
    private final SharedPreferences prefs = FocusTimer.prefs(app);

    /**
     * The device's boot count is known, so the timer keeps time on the elapsed clock, which
     * Robolectric fakes; the wall clock stays real.
     */
    @Before public void bootCount() { Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1); }

    /** Taps the clickable view whose text is exactly text (titles and tabs may share it). */
    private static void press(Main main, String text) {
        // Several views may carry the text, so only one that shows exactly text and has a click
        // listener is clicked. The loop returns after idling so later checks see the result.
        for (TextView view : Ui.texts(Ui.screen(main), text))
            if (view.getText().toString().equals(text) && view.hasOnClickListeners()) { view.performClick(); Ui.idle(); return; }
        // Reports the text that had no clickable view.
        throw new AssertionError("no button " + text);
    }

    /** Every view of type under root, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        // Walks the tree depth first, adding root before its children, so list order follows
        // drawing order and get(i) picks the i-th match.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** Sets the minutes wheel (after the hours wheel) of the showing duration sheet and confirms it. */
    private static void wheel(Main main, int minutes) {
        // Index 1 relies on the hours picker being the only picker drawn before the minutes
        // picker.
        views(Ui.screen(main), NumberPicker.class).get(1).setValue(minutes);
        Ui.tap(main, "确定");
    }

    /** Lets minutes pass on the fake clocks and runs what fell due. */
    static void pass(int minutes) {
        // The timer keeps time on the elapsed clock that this advances; pass(0) moves no time and
        // only runs work that is already due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
        Ui.idle();
    }

    private android.app.Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test public void timerRoundFromTaskPausedByNotificationEndsByAlarmAndRings() throws Exception {
        ActivityController<Main> controller = Ui.launch();
        Main main = controller.get();
        JSONObject state = main.state();
        // Adds a task t1 to the app state so it can be picked as the round's focus item.
        state.getJSONArray("tasks").put(new JSONObject().put("id", "t1").put("title", "读论文"));
        assertTrue(main.save(state));
        Ui.tab(main, 3);
        // 短休息 switches the timer to the 5-minute break, and 专注 switches back before the length is
        // changed.
        press(main, "短休息");
        assertTrue(Ui.shows(main, "开始休息") && Ui.shows(main, "05:00"));
        press(main, "专注");
        Ui.tap(main, "调整时长");
        wheel(main, 20);
        // Duration index 0 is the focus length, which the wheel set to 20.
        assertEquals(20, FocusTimer.duration(app, 0));
        Ui.tap(main, "专注事项");
        Ui.tap(main, "自定义事项");
        views(Ui.screen(main), EditText.class).get(0).setText(" 背单词 ");
        Ui.tap(main, "使用此事项");
        // The typed label is saved trimmed as default_label.
        assertEquals("背单词", prefs.getString("default_label", ""));
        // Tapping the current label, now 背单词, reopens the item sheet, where the task 读论文 is picked
        // instead.
        Ui.tap(main, "背单词");
        Ui.tap(main, "读论文");
        Ui.tap(main, "开始专注");
        assertTrue(Ui.shows(main, "暂停") && Ui.shows(main, "20:00"));
        // Notification 651 is the running round's ongoing notice, and its text is the task's
        // title.
        assertEquals("读论文", notification(651).extras.getString("android.text"));
        pass(5);
        // After 5 of the 20 minutes the screen shows 15:00 left.
        assertTrue(Ui.shows(main, "15:00"));
        // The ongoing notification's 暂停 action reaches FocusReceiver as a broadcast.
        notification(651).actions[0].actionIntent.send();
        Ui.idle();
        pass(10);
        // Ten paused minutes leave the remaining time at 15:00.
        assertTrue(Ui.shows(main, "已暂停") && Ui.shows(main, "15:00"));
        Ui.tap(main, "继续");
        assertTrue(Ui.shows(main, "计时中"));
        // Away from the app, the END alarm that FocusTimer set finishes the round.
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        // The test fires the next scheduled alarm itself by sending its PendingIntent, after
        // moving the clock to the round's end.
        shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation.send();
        Ui.idle();
        JSONObject record = FocusTimer.history(app).getJSONObject(0);
        // The record keeps the full 20 minutes despite the pause, along with the chosen task's id.
        assertEquals(20, record.getInt("minutes"));
        assertEquals("t1", record.getString("taskId"));
        assertEquals(1, prefs.getInt("rounds", 0));
        Intent ring = shadowOf(app).getNextStartedService();
        // Finishing the round starts AlarmAudio to ring, tagged with the id focus-timer.
        assertEquals(AlarmAudio.class.getName(), ring.getComponent().getClassName());
        assertEquals("focus-timer", ring.getStringExtra("id"));
        controller.resume();
        Ui.idle();
        // After a first focus round the timer offers the short break.
        assertTrue(Ui.shows(main, "开始休息"));
    }

    /** A history record that ended at noon, days before today. */
    static JSONObject record(String id, int days, int minutes, String label) throws Exception {
        // Uses the real date and zone, as this file keeps the wall clock real; for example, days 3
        // gives noon three days before today.
        long ended = LocalDate.now().minusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        JSONObject record = new JSONObject().put("id", id).put("ended", ended).put("minutes", minutes).put("label", label);
        // A 0-minute record is marked cancelled, the form an abandoned round takes.
        return minutes == 0 ? record.put("cancelled", true) : record;
    }

    @Test public void statisticsFollowPeriodsAndListTheHistory() throws Exception {
        // The seeded history holds a (25) and cancelled b today, c (50) three days ago and d (30)
        // forty days ago, with rounds set to 3.
        prefs.edit().putString("history", new JSONArray().put(record("a", 0, 25, "数学")).put(record("b", 0, 0, "数学"))
            .put(record("c", 3, 50, "英语")).put(record("d", 40, 30, "语文")).toString()).putInt("rounds", 3).apply();
        Main main = Ui.launch().get();
        Ui.tab(main, 3);
        press(main, "统计");
        // The overview totals the three completed records: 25 + 50 + 30 = 105 minutes, shown as 1
        // 小时 45 分.
        assertTrue(Ui.shows(main, "3 轮") && Ui.shows(main, "1 小时 45 分"));
        LocalDate today = LocalDate.now();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("M月d日");
        press(main, "日");
        // In the day view for today only a counts, since b is cancelled.
        assertTrue(Ui.shows(main, "1 轮完成 · 25 分钟"));
        press(main, "‹");
        // ‹ steps back one day, to a yesterday with no records.
        assertTrue(Ui.shows(main, day.format(today.minusDays(1))) && Ui.shows(main, "0 轮完成 · 0 分钟"));
        press(main, "周");
        // getValue is 1 for Monday, so subtracting value - 1 days gives this week's Monday.
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        assertTrue(Ui.shows(main, day.format(monday) + " – "));
        press(main, "年");
        assertTrue(Ui.shows(main, "1月1日 – 12月31日"));
        Ui.tap(main, "近 7 / 30 / 90 天");
        Ui.tap(main, "近 90 天");
        // The 90-day window reaches d, 40 days back, so all three rounds and 105 minutes show.
        assertTrue(Ui.shows(main, "3 轮完成 · 1 小时 45 分"));
        // After a choice, the menu's label shows the chosen window followed by ▾.
        Ui.tap(main, "近 90 天 ▾");
        Ui.tap(main, "近 7 天");
        Ui.tap(main, "查看专注记录");
        // In the 7-day list, c's 50 minutes is the longest round and cancelled b shows as 已放弃,
        // while d at 40 days back is left out.
        assertTrue(Ui.shows(main, "最长一轮 50 分钟") && Ui.shows(main, "英语") && Ui.shows(main, "已放弃"));
        assertFalse(Ui.shows(main, "语文"));
    }

    @Test public void ambientSoundPlaysTheChosenSoundUntilItsTimer() {
        // Robolectric's player needs media info for whatever the raw sound's descriptor is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7_200_000, 0));
        Main main = Ui.launch().get();
        Ui.tab(main, 3);
        press(main, "白噪音");
        press(main, "细雨");
        // Choosing 细雨 stores noise 3.
        assertEquals(3, prefs.getInt("noise", 0));
        // The play control has no text, so it is found by its content description.
        View play = views(Ui.screen(main), View.class).stream().filter(view -> "播放环境音".equals(view.getContentDescription())).findFirst().get();
        play.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric only records the start, so the service is built from that intent and run
        // through create and one start command.
        ServiceController<FocusSoundService> service = Robolectric.buildService(FocusSoundService.class, start).create().startCommand(0, 1);
        assertEquals("细雨播放中", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        // The service's private player is read by reflection to check playback and volume.
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "player");
        assertTrue(player.isPlaying());
        assertEquals(.3f, shadowOf(player).getLeftVolume(), .001f);
        SeekBar volume = views(Ui.screen(main), SeekBar.class).get(0);
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One D-pad step on the seek bar raises the volume from 0.30 to 0.35.
        assertEquals(.35f, shadowOf(player).getLeftVolume(), .001f);
        Ui.tap(main, "定时关闭");
        wheel(main, 30);
        pass(0);
        // The countdown line shows the 30 minutes chosen on the wheel.
        assertTrue(Ui.shows(main, "播放中 · 30:00 后关闭"));
        pass(30);
        // When the 30 minutes have passed, the service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        play.performClick();
        // Another tap on the play control sends a stop to the service.
        assertEquals(FocusSoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        pass(1);
        // With the service destroyed and a minute passed, the screen shows that nothing is
        // playing.
        assertTrue(Ui.shows(main, "当前未播放"));
    }

    @Test public void nfcCardIsWrittenStartsARoundAndStopsOnceUnbound() throws Exception {
        // NFC hardware is made present, declared as a feature and enabled before Main starts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        ActivityController<Main> controller = Ui.launch();
        Main main = controller.get();
        Ui.tab(main, 3);
        Ui.tap(main, "···");
        Ui.tap(main, "NFC 专注卡片");
        Ui.tap(main, "写入卡片");
        assertTrue(Ui.shows(main, "将空白、可写的 NFC 标签贴近手机背面"));
        // A blank writable NDEF tag whose tag service accepts every call and keeps what is written.
        NdefMessage[] written = new NdefMessage[1];
        // The proxy answers every tag-service call with true, 0 or null according to the return
        // type. It saves the message passed to ndefWrite so the test can replay it.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
            if (method.getName().equals("ndefWrite")) written[0] = (NdefMessage) args[1];
            Class<?> type = method.getReturnType();
            return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
        });
        // The NDEF extras give the tag a maximum message size and a read-write state, so writing
        // is allowed.
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        Tag tag = new Tag(new byte[]{1}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, service);
        // Robolectric's connect() only raises a flag, so the tag is marked connected as a real connect would.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag);
        Ui.idle();
        assertEquals("卡片已写入，可以移开标签", ShadowToast.getTextOfLatestToast());
        // The written card carries one record of FocusTag's MIME type.
        assertEquals(FocusTag.MIME, written[0].getRecords()[0].toMimeType());
        // A tap of the written card arrives as an NDEF_DISCOVERED intent holding that message.
        Intent tap = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(FocusTag.MIME)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{written[0]});
        // Each delivery wraps tap in a new Intent, so the same tap can be delivered again after
        // unbinding.
        controller.newIntent(new Intent(tap));
        Ui.idle();
        assertEquals("已通过 NFC 开始专注", ShadowToast.getTextOfLatestToast());
        // The round started by the card is labelled NFC 专注.
        assertEquals("NFC 专注", FocusTimer.session(app).label);
        Ui.tap(main, "···");
        Ui.tap(main, "NFC 专注卡片");
        Ui.tap(main, "解除绑定");
        // press needs the exact text, so it hits the dialog's 解除 button rather than the 解除绑定
        // entry.
        press(main, "解除");
        controller.newIntent(new Intent(tap));
        Ui.idle();
        // After unbinding, the same card is rejected as not bound to this phone.
        assertEquals("这是未绑定到这台手机的专注卡片", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picks a PNG of the given size in the document picker the showing sheet opened; the picker
     * answers with a content Uri, as document providers do.
     */
    private void pick(Main main, int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Only the bitmap's width and height matter to the checks, so a blank bitmap is encoded.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The width goes into the Uri, so picks of different widths use different Uris.
        Uri image = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + width);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        // Takes the activity request that the showing sheet started and checks that it is a
        // document picker before answering it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** The width of the backdrop's wallpaper, or 0 for the default background. */
    private static int backdrop(Main main) {
        // Reads Main's private backdrop container; an empty one means the default background.
        FrameLayout backdrop = ReflectionHelpers.getField(main, "backdrop");
        return backdrop.getChildCount() == 0 ? 0 : ((BitmapDrawable) ((ImageView) backdrop.getChildAt(0)).getDrawable()).getBitmap().getWidth();
    }

    @Test public void pickedWallpapersBecomeBackdropsUntilReset() {
        Main main = Ui.launch().get();
        Ui.tab(main, 4);
        Ui.tap(main, "App 壁纸");
        assertTrue(Ui.shows(main, "当前使用默认背景"));
        Ui.tap(main, "从相册选择");
        pick(main, 40, 20);
        // The check waits through Ui.await until the backdrop holds the 40-pixel-wide image.
        Ui.await(() -> backdrop(main) == 40);
        assertEquals("App 壁纸已更换", ShadowToast.getTextOfLatestToast());
        Ui.tab(main, 3);
        Ui.tap(main, "···");
        Ui.tap(main, "专注壁纸");
        Ui.tap(main, "从相册选择");
        pick(main, 20, 40);
        // On tab 3 the 20-pixel-wide focus wallpaper takes the backdrop's place.
        Ui.await(() -> backdrop(main) == 20);
        Ui.tab(main, 4);
        // Back on tab 4 the app wallpaper returns, so each tab keeps its own wallpaper.
        assertEquals(40, backdrop(main));
        Ui.tap(main, "App 壁纸");
        assertTrue(Ui.shows(main, "当前壁纸 · 保存在本机"));
        Ui.tap(main, "恢复默认背景");
        Ui.await(() -> backdrop(main) == 0);
        Ui.tab(main, 3);
        // Resetting the app wallpaper leaves the focus wallpaper in place on tab 3.
        assertEquals(20, backdrop(main));
    }
}
