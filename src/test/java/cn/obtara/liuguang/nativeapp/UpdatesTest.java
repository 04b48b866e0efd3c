package cn.obtara.liuguang.nativeapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.obtara.liuguang.standin.StandIn;
import cn.obtara.liuguang.standin.UpdateChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 20 (updates) against the stand-in channel, and the rules it rests on. Robolectric's package
 * manager reads no signers: the installed package has none and an aapt-made package is unsigned
 * (getPackageArchiveInfo with GET_SIGNING_CERTIFICATES gives null). SignedArchives stands in for that
 * one step, giving both the same signer; package name, versionCode and versionName are still read
 * from the downloaded archive, so Updates' identity check runs on them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdatesTest.SignedArchives.class)
public class UpdatesTest {
    /**
     * The same SigningInfo object goes on the installed package and on each archive, so comparing
     * their signatures finds them equal.
     */
    private static final SigningInfo SIGNER = new SigningInfo();
    static { ((ShadowSigningInfo) Shadow.extract(SIGNER)).setSignatures(new Signature[] {new Signature("0a0b0c")}); }

    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SignedArchives extends ShadowApplicationPackageManager {
        @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // Reads the archive with flags 0, dropping the caller's flags such as
            // GET_SIGNING_CERTIFICATES, and then attaches SIGNER. A path that does not parse still
            // gives null, with no signer added.
            PackageInfo archive = super.getPackageArchiveInfo(path, 0);
            if (archive != null) archive.signingInfo = SIGNER;
            return archive;
        }
    }

    private UpdateChannel channel;

    @Before public void start() throws Exception {
        // Started before anything loads NativeRelease, which reads liuguang.downloads once.
        channel = StandIn.start().updates;
        // Changes Robolectric's record of the installed package in place, so a lookup of the app's
        // own signing info returns SIGNER.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = SIGNER;
    }

    /** Later classes share this stand-in; their automatic checks must find nothing published. */
    @After public void withdraw() { channel.withdraw(); }

    /**
     * The whole path for a newer release: the two changes show as bullet lines, the progress bar
     * reaches 100 before the permission sheet, and the install intent's URI serves exactly the
     * published bytes.
     */
    @Test public void newUserChecksDownloadsAndHandsThePackageToTheInstaller() throws Exception {
        // These bytes are compared at the end with what the content URI serves.
        byte[] published = Files.readAllBytes(channel.publish(2, "1.1.0", "课表导入更快", "修复提醒").toPath());
        ActivityController<Main> controller = Ui.launch();
        Main main = controller.get();
        // Tab index 4 is 我的, where 检查更新 is shown.
        Ui.tab(main, 4);
        Ui.tap(main, "检查更新");
        Ui.await(() -> Ui.shows(main, "发现新版本 1.1.0"));
        assertTrue(Ui.shows(main, "• 课表导入更快\n• 修复提醒"));
        Ui.tap(main, "立即更新");
        assertTrue(Ui.shows(main, "正在下载流光 1.1.0"));
        // Found while the download sheet is the latest dialog, and read again after the permission
        // sheet appears.
        ProgressBar bar = progressBar(Ui.screen(main));
        // Robolectric grants no install permission at first: the package passed its checks once this sheet shows.
        Ui.await(() -> Ui.shows(main, "允许流光安装更新"));
        assertEquals(100, bar.getProgress());
        Ui.tap(main, "去设置");
        // Settings is started for a result, so the intent comes from the for-result queue, and its
        // result is fed back below.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The permission is granted before the result arrives, as if the user had switched it on
        // in settings.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        // Back from the setting, resume hands the package to the system installer (Robolectric only records the intent).
        controller.pause().resume();
        Intent install;
        // Skips other recorded starts until the ACTION_VIEW one. The loop stops at null when the
        // queue runs dry, which assertNotNull then reports.
        do install = shadowOf(main).getNextStartedActivity(); while (install != null && !Intent.ACTION_VIEW.equals(install.getAction()));
        assertNotNull(install);
        assertEquals(UpdatePackageProvider.APK_TYPE, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Left open: closing a ParcelFileDescriptor under Robolectric on Java 17 needs --add-opens java.base/java.io.
        assertArrayEquals(published, main.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    /**
     * Code 1 counts as up to date, and an empty channel is reported as not yet published. After
     * that the test covers the automatic offer of code 2, the silence after 稍后 and the offer
     * returning once the snooze is over a day old.
     */
    @Test public void checkTellsEachChannelStateAndLaterSnoozesThatCodeForADay() throws Exception {
        channel.publish(1, "1.0.0", "首个原生版");
        ActivityController<Main> controller = Ui.launch();
        Main main = controller.get();
        Ui.tab(main, 4);
        Ui.tap(main, "检查更新");
        Ui.await(() -> Ui.shows(main, "当前已是最新版"));
        Ui.tap(main, "知道了");
        // With the channel empty, the next manual check has nothing to compare against.
        channel.withdraw();
        Ui.tap(main, "检查更新");
        Ui.await(() -> Ui.shows(main, "原生版更新尚未发布"));
        Ui.tap(main, "知道了");
        channel.publish(2, "1.1.0", "修复提醒");
        // Back a minute later, the automatic check fetches again and offers the higher code.
        comeBack(controller, Duration.ofMinutes(1));
        Ui.await(() -> Ui.shows(main, "流光有新版本 1.1.0"));
        assertTrue(Ui.shows(main, "• 修复提醒"));
        Ui.tap(main, "稍后");
        // Within the minute the stored result is offered again at once, unless snoozed.
        comeBack(controller, Duration.ZERO);
        // 稍后 snoozed code 2, so resuming opens no new sheet and the latest dialog is the closed
        // offer.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The snooze is kept in wall-clock time, which Robolectric does not move: it is set back a day.
        main.getSharedPreferences("native-updates", Context.MODE_PRIVATE).edit()
            .putLong("laterAt", System.currentTimeMillis() - 86_400_001L).commit();
        // laterAt is now 86,400,001 ms back, one millisecond past 24 hours, so the stored offer
        // shows again.
        comeBack(controller, Duration.ZERO);
        assertTrue(Ui.shows(main, "流光有新版本 1.1.0"));
    }

    /**
     * Each round rewrites latest.json with one false field, so the same archive downloads against
     * a wrong size or hash. It must fail with the toast and leave no liuguang-update file in the
     * cache.
     */
    @Test public void downloadRefusesOtherSizeOrHashAndRemovesThePartialFile() throws Exception {
        File latest = new File(channel.publish(2, "1.1.0", "修复提醒").getParentFile(), "latest.json");
        String good = new String(Files.readAllBytes(latest.toPath()), UTF_8);
        // The true length of the published archive, as the good descriptor announces it.
        long bytes = new JSONObject(good).getLong("bytes");
        Main main = Ui.launch().get();
        Ui.tab(main, 4);
        // More bytes than announced stop the transfer; fewer, or other bytes, fail the check after it.
        Object[][] announced = {{"bytes", bytes - 1}, {"bytes", bytes + 1}, {"sha256", "0".repeat(64)}};
        for (Object[] lie : announced) {
            // A fresh copy of the good descriptor is changed each round, so only one field is
            // false at a time.
            Files.write(latest.toPath(), new JSONObject(good).put((String) lie[0], lie[1]).toString().getBytes(UTF_8));
            // Cleared so the await below sees this round's toast and not the previous round's.
            ShadowToast.reset();
            Ui.tap(main, "检查更新");
            Ui.await(() -> Ui.shows(main, "立即更新"));
            Ui.tap(main, "立即更新");
            Ui.await(() -> "下载或校验失败，可在「我的」重新检查更新".equals(ShadowToast.getTextOfLatestToast()));
            // The message names the field and value. For a 1000-byte archive, the second round
            // reports "bytes 1001".
            assertArrayEquals(lie[0] + " " + lie[1], new String[0], main.getCacheDir().list((dir, name) -> name.startsWith("liuguang-update")));
        }
    }

    /**
     * Pins NativeRelease.parse: the fields of a good descriptor as read, values at each limit
     * accepted, and values one step past them refused with IllegalArgumentException.
     */
    @Test public void parseAcceptsOnlyTheDescribedRelease() throws Exception {
        JSONObject good = new JSONObject().put("packageName", NativeRelease.PACKAGE).put("versionCode", 7)
            .put("versionName", "2.10.3").put("bytes", 1000).put("sha256", "AB".repeat(32))
            .put("changes", new JSONArray().put(" 更快 ").put("修复"));
        NativeRelease release = NativeRelease.parse(good);
        assertEquals(7, release.code);
        assertEquals(1000, release.bytes);
        // The hash is expected in lower case: "AB" repeated 32 times (64 hex digits) comes back as
        // "ab" repeated.
        assertEquals("ab".repeat(32), release.hash);
        // Each change is trimmed and becomes a "• " line, and the lines are joined by newlines.
        assertEquals("• 更快\n• 修复", release.notes);
        assertEquals(StandIn.start().origin + "/native-updates/liuguang-native-2.10.3.apk", release.url.toString());
        // Highest accepted values: versionCode Integer.MAX_VALUE, 128 MiB, a 99999 major part, 15
        // changes and 300 characters in a change.
        Object[][] edges = {{"versionCode", Integer.MAX_VALUE}, {"bytes", 128 * 1024 * 1024}, {"versionName", "99999.0.0"},
            {"changes", new JSONArray(Collections.nCopies(15, "x"))}, {"changes", new JSONArray().put("x".repeat(300))}};
        for (Object[] edge : edges) NativeRelease.parse(new JSONObject(good.toString()).put((String) edge[0], edge[1]));
        // Refused values, most of them one step past an accepted one: Integer.MAX_VALUE + 1L, 128
        // MiB + 1, 16 changes, 301 characters. Others break the form: two-part or suffixed names,
        // 31 hash bytes, a non-hex digit, no changes or a blank change.
        Object[][] wrong = {{"packageName", "cn.obtara.other"}, {"versionCode", 0}, {"versionCode", Integer.MAX_VALUE + 1L},
            {"bytes", 0}, {"bytes", 128 * 1024 * 1024 + 1}, {"versionName", "2.10"}, {"versionName", "2.10.3-beta"},
            {"versionName", "123456.0.0"}, {"sha256", "ab".repeat(31)}, {"sha256", "g".repeat(64)}, {"changes", new JSONArray()},
            {"changes", new JSONArray(Collections.nCopies(16, "x"))}, {"changes", new JSONArray().put("x").put("  ")},
            {"changes", new JSONArray().put("x".repeat(301))}};
        for (Object[] field : wrong) {
            // A fresh copy for each case, so each descriptor is wrong in one field only.
            JSONObject descriptor = new JSONObject(good.toString()).put((String) field[0], field[1]);
            assertThrows(field[0] + " " + field[1], IllegalArgumentException.class, () -> NativeRelease.parse(descriptor));
        }
    }

    /**
     * Writes a three-byte file where the provider looks for code 2, then checks what the resolver
     * can and cannot reach through it.
     */
    @Test public void providerServesOnlyTheCachedPackageReadOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Files.write(UpdatePackageProvider.file(app, 2).toPath(), new byte[] {1, 2, 3});
        ContentResolver resolver = app.getContentResolver();
        Uri cached = UpdatePackageProvider.uri(2);
        // The row's first column holds the display name and its second the size, 3 bytes here.
        try (Cursor row = resolver.query(cached, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("liuguang-update-2.apk", row.getString(0));
            assertEquals(3, row.getLong(1));
        }
        // Each writing mode is refused with FileNotFoundException, so the package can only be
        // read.
        for (String mode : new String[] {"w", "rw", "rwt"}) {
            assertThrows(mode, FileNotFoundException.class, () -> resolver.openFileDescriptor(cached, mode));
        }
        // No file was written for code 3, so its URI finds nothing to open.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(UpdatePackageProvider.uri(3)));
        // A leading zero, zero itself, a non-digit, an extra segment and an encoded ../ are
        // refused as bad URIs, not as missing files.
        for (String path : new String[] {"02", "0", "x", "2/2", "..%2Fliuguang-update-2.apk"}) {
            Uri other = Uri.parse("content://" + UpdatePackageProvider.AUTHORITY + "/" + path);
            assertThrows(path, IllegalArgumentException.class, () -> resolver.openInputStream(other));
        }
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(cached, null, null));
    }

    /** Leaves Main and comes back after away, then runs the automatic check posted 700 ms after resume. */
    private static void comeBack(ActivityController<Main> controller, Duration away) {
        controller.pause();
        // Only the clock Robolectric controls moves. After one minute, the stored result counts as
        // stale and the automatic check fetches again.
        ShadowSystemClock.advanceBy(away);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /**
     * Depth-first search for the first ProgressBar, or null. The loop condition also ends the
     * search at a leaf that is not a ViewGroup.
     */
    private static ProgressBar progressBar(View view) {
        if (view instanceof ProgressBar) return (ProgressBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = progressBar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
