/*
 * Checks a remote JSON release descriptor for a newer build of the running app, offers it in
 * sheets, downloads and verifies the APK, then hands it to the system installer. Main-thread state
 * (visibility, open sheets, download flag, ready and pending-permission codes) gates each step,
 * while network and file work runs on one background executor and posts results back through a
 * main-looper handler. The host activity must call resume, pause, destroy and activityResult at
 * its lifecycle points: resume schedules an automatic check and replays a finished download, and
 * activityResult turns a granted install permission into a code that the next resume installs. A
 * "later" choice is stored per version code and silences automatic offers for that version for 24
 * hours.
 */
package cn.obtara.liuguang.nativeapp;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Updates {
    /**
     * Request code sent with the install-permission settings intent; activityResult recognizes the
     * matching return by comparing against it.
     */
    private static final int INSTALL_ACCESS = 372;
    /**
     * Minimum gap, in elapsed-realtime milliseconds (one minute), between automatic network
     * checks; inside it an automatic check only re-evaluates the cached result.
     */
    private static final long CHECK_INTERVAL = 60_000;
    /**
     * How long, in wall-clock milliseconds (24 hours), a deferred version stays silent for
     * automatic offers.
     */
    private static final long SNOOZE = 86400000L;

    private final Main activity;
    private final SharedPreferences preferences;
    /**
     * Loaded with signer flags so downloaded archives can be compared against this package's name,
     * version code and signers.
     */
    private final PackageInfo installed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means check and download tasks queue behind each other instead of running at
     * once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance so pause can remove the exact callback that resume posted.
     */
    private final Runnable autoCheck = () -> check(false);
    private GlassSheet checkSheet;
    private LinearLayout checkBody;
    private LinearLayout checkActions;
    private GlassSheet offer;
    private GlassSheet progress;
    /**
     * Release from the last successful check whose code exceeds the installed one; null after a
     * failure or when nothing newer exists.
     */
    private NativeRelease available;
    private boolean visible;
    private boolean checking;
    private boolean manual;
    private boolean downloading;
    private long lastCheck;
    /**
     * Version code of a verified download waiting for install because the activity was hidden when
     * it finished; zero means none.
     */
    private long readyCode;
    /**
     * Version code the user was sent to the unknown-sources settings screen for; zero when no such
     * request is outstanding.
     */
    private long waitingPermissionCode;

    Updates(Main activity) {
        this.activity = activity;
        // These preferences hold only the deferral pair laterCode and laterAt written by defer.
        preferences = activity.getSharedPreferences("native-updates", Context.MODE_PRIVATE);
        try {
            installed = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), signatureFlags());
        } catch (PackageManager.NameNotFoundException error) {
            // Every later comparison depends on installed, so failing to read it aborts
            // construction.
            throw new IllegalStateException(error);
        }
    }

    String installedVersion() {
        return installed.versionName;
    }

    void resume() {
        visible = true;
        // A download that completed while paused is installed as soon as the activity is visible
        // again.
        if (readyCode != 0) {
            install(readyCode);
        }
        // The automatic check runs 700 ms after resume; a pause before then cancels it.
        handler.postDelayed(autoCheck, 700);
    }

    void pause() {
        visible = false;
        handler.removeCallbacks(autoCheck);
    }

    void destroy() {
        // Dropping all callbacks also discards results already posted; shutdownNow interrupts a
        // running task, which fetchApk notices between reads.
        handler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        if (offer != null) offer.dismiss();
        if (progress != null) progress.dismiss();
        if (checkSheet != null) checkSheet.dismiss();
    }

    void check(boolean userInitiated) {
        // Any open sheet, download, queued install or pending permission blocks a new check. A
        // user-initiated call opens the check sheet and forces a network fetch even inside
        // CHECK_INTERVAL. For example, automatic checks at 10 s and 40 s reuse the cached result
        // through maybeOffer, while one at 75 s fetches again.
        if (!visible || offer != null || checkSheet != null || downloading
                || readyCode != 0 || waitingPermissionCode != 0) return;
        if (userInitiated) {
            manual = true;
            openCheckSheet();
        }
        // If a fetch is already running, a manual caller just waits for it, because manual is read
        // only when that result arrives.
        if (checking) return;
        long now = SystemClock.elapsedRealtime();
        if (!manual && lastCheck != 0 && now - lastCheck < CHECK_INTERVAL) {
            maybeOffer();
            return;
        }
        checking = true;
        lastCheck = now;
        // Fetch and parse run off the main thread; the body is read with a 16 KiB cap passed to
        // ProfilesApi.read.
        io.execute(() -> {
            NativeRelease release = null;
            Exception failure = null;
            try {
                // The system property liuguang.updates points the check at another descriptor.
                HttpsURLConnection connection = connect(new URL(System.getProperty("liuguang.updates",
                        "https://updates.example/native-updates/latest.json")), 7000, true);
                try (InputStream input = connection.getInputStream()) {
                    release = NativeRelease.parse(new JSONObject(new String(
                            ProfilesApi.read(input, 16 * 1024), StandardCharsets.UTF_8)));
                } finally {
                    connection.disconnect();
                }
            } catch (Exception error) {
                failure = error;
            }
            final NativeRelease finalRelease = release;
            final Exception finalFailure = failure;
            // Results return to the main thread, where all state fields are touched; a finishing
            // activity gets no UI.
            handler.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                checking = false;
                // manual is consumed here so the next automatic check does not report into a
                // sheet.
                boolean manualCheck = manual;
                manual = false;
                if (finalFailure != null) {
                    available = null;
                    if (manualCheck && checkSheet != null) {
                        // connect raises ChannelMissing for a 404 on the descriptor, which is
                        // reported apart from other failures.
                        if (finalFailure instanceof ChannelMissing) {
                            checkResult("原生版更新尚未发布", "发布更新后，打开流光即可收到提示。");
                        } else {
                            checkResult("暂时连不上更新服务", "请检查网络后重试。");
                        }
                    }
                    return;
                }
                // Only a strictly greater version code counts; an equal or lower code clears
                // available.
                NativeRelease newer = finalRelease.code > versionCode(installed) ? finalRelease : null;
                available = newer;
                if (manualCheck) {
                    // If the user closed the sheet during the fetch nothing is shown, but
                    // available stays set for later automatic offers.
                    if (checkSheet == null) return;
                    if (newer == null) {
                        checkResult("当前已是最新版", "");
                    } else {
                        checkOffer(newer);
                    }
                } else {
                    maybeOffer();
                }
            });
        });
    }

    private void openCheckSheet() {
        checkBody = GlassSheet.body(activity);
        checkActions = GlassSheet.body(activity);
        GlassSheet sheet = new GlassSheet(activity, "检查更新", checkBody, checkActions);
        checkSheet = sheet;
        // Fields are cleared only if this sheet is still current, so a stale dismissal cannot wipe
        // a newer sheet's references.
        sheet.setOnDismissListener(ignored -> {
            if (checkSheet == sheet) {
                checkSheet = null;
                checkBody = null;
                checkActions = null;
            }
        });
        checkBody.addView(activity.heading("正在检查更新…"));
        checkBody.addView(activity.copy("当前版本 " + installedVersion()));
        sheet.show();
    }

    private void checkResult(String title, String detail) {
        // Swaps the "checking" text for the result; checkActions is still empty, so only this one
        // button is added.
        checkBody.removeAllViews();
        checkBody.addView(activity.heading(title));
        checkBody.addView(activity.copy("当前版本 " + installedVersion()));
        if (!detail.isEmpty()) {
            activity.gap(checkBody, 8);
            checkBody.addView(activity.copy(detail));
        }
        checkActions.addView(activity.primary("知道了", checkSheet::dismiss));
    }

    private void checkOffer(NativeRelease release) {
        checkBody.removeAllViews();
        checkBody.addView(activity.heading("发现新版本 " + release.version));
        activity.gap(checkBody, 7);
        checkBody.addView(activity.copy(release.notes));
        GlassSheet sheet = checkSheet;
        checkActions.addView(activity.primary("立即更新", () -> {
            sheet.dismiss();
            download(release);
        }));
        checkActions.addView(activity.action("稍后", sheet::dismiss));
        // Replaces the listener set in openCheckSheet, so every close of this sheet, including the
        // update button that dismisses first, records a deferral for this release.
        sheet.setOnDismissListener(ignored -> {
            defer(release);
            if (checkSheet == sheet) {
                checkSheet = null;
                checkBody = null;
                checkActions = null;
            }
        });
    }

    private void maybeOffer() {
        // Same blocking conditions as check, plus nothing to offer when available is null.
        if (!visible || available == null || offer != null || checkSheet != null
                || downloading || readyCode != 0) return;
        long deferredAt = preferences.getLong("laterAt", 0);
        // A negative elapsed value (wall clock moved back) re-enables the offer. Example: deferred
        // at 1,000 ms and now at 86,401,000 gives elapsed 86,400,000, which reaches SNOOZE, so the
        // offer shows again.
        long elapsed = System.currentTimeMillis() - deferredAt;
        // The deferral applies only to the same version code; a newer release is offered
        // regardless.
        if (preferences.getLong("laterCode", -1) == available.code
                && elapsed >= 0 && elapsed < SNOOZE) return;

        NativeRelease release = available;
        LinearLayout body = GlassSheet.body(activity);
        LinearLayout actions = GlassSheet.body(activity);
        body.addView(activity.copy(release.notes));
        GlassSheet sheet = new GlassSheet(activity, "流光有新版本 " + release.version,
                body, actions);
        offer = sheet;
        actions.addView(activity.primary("立即更新", () -> {
            sheet.dismiss();
            download(release);
        }));
        actions.addView(activity.action("稍后", sheet::dismiss));
        // Any dismissal, by button or otherwise, stores a deferral and frees the slot for a later
        // offer.
        sheet.setOnDismissListener(ignored -> {
            defer(release);
            offer = null;
        });
        sheet.show();
    }

    private void defer(NativeRelease release) {
        preferences.edit()
                .putLong("laterCode", release.code)
                .putLong("laterAt", System.currentTimeMillis())
                .apply();
    }

    private void download(NativeRelease release) {
        // Stops a second download from a repeated tap while one is in progress.
        if (downloading) return;
        downloading = true;
        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(activity.accent()));
        LinearLayout body = GlassSheet.body(activity);
        body.addView(bar);
        progress = new GlassSheet(activity, "正在下载流光 " + release.version, body, null,
                false);
        progress.show();

        // Any exception in fetchApk, including checksum or identity mismatch, ends as the same
        // generic failure toast.
        io.execute(() -> {
            boolean ready = false;
            try {
                fetchApk(release, bar);
                ready = true;
            } catch (Exception ignored) {
                // The failure is reported to the user below.
            }
            boolean finished = ready;
            handler.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                downloading = false;
                progress.dismiss();
                progress = null;
                if (!finished) {
                    activity.toast("下载或校验失败，可在「我的」重新检查更新");
                } else if (visible) {
                    install(release.code);
                } else {
                    readyCode = release.code;
                }
            });
        });
    }

    /**
     * Streams the APK into a temporary cache file while hashing it, then checks exact size,
     * SHA-256 and the archive's identity before moving it into place. Any failure leaves complete
     * false, so the finally block deletes the partial file.
     */
    private void fetchApk(NativeRelease release, ProgressBar bar) throws Exception {
        File destination = UpdatePackageProvider.file(activity, release.code);
        File partial = File.createTempFile("liuguang-update-part-", ".apk", activity.getCacheDir());
        boolean complete = false;
        try {
            HttpsURLConnection connection = connect(release.url, 20_000, false);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            int lastPercent = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // Rejects more bytes than announced as soon as they arrive, and aborts when
                    // shutdownNow has interrupted this thread.
                    if (total > release.bytes || Thread.currentThread().isInterrupted()) throw new IOException("Invalid download");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                    // Example: 3,000,000 of 12,000,000 bytes gives 25. Posting only on change
                    // keeps progress updates to about one per percent.
                    int percent = (int) (total * 100 / release.bytes);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        handler.post(() -> bar.setProgress(percent));
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Compared against the lowercase hex from hex(), so the descriptor's hash must be
            // lowercase to match.
            if (total != release.bytes || !release.hash.equals(hex(digest.digest()))) {
                throw new IOException("APK checksum mismatch");
            }
            // The archive must match the installed package name and signers, and the announced version.
            PackageInfo candidate = activity.getPackageManager().getPackageArchiveInfo(
                    partial.getAbsolutePath(), signatureFlags());
            Signature[] signers = candidate == null ? null : signers(candidate);
            // Arrays.equals compares signers element by element in order, so both arrays must list
            // the same signers in the same sequence.
            if (signers == null || signers.length == 0
                    || !installed.packageName.equals(candidate.packageName)
                    || versionCode(candidate) != release.code
                    || !release.version.equals(candidate.versionName)
                    || !Arrays.equals(signers(installed), signers)) {
                throw new IOException("APK identity mismatch");
            }
            // The verified file replaces any earlier copy at the provider's path in a single
            // atomic move.
            Files.move(partial.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            // Deletes older finished downloads matching the name pattern, keeping the file just
            // written; the temporary prefix does not match this pattern.
            File[] leftovers = activity.getCacheDir().listFiles((directory, name) ->
                    name.matches("liuguang-update-[0-9]+\\.apk"));
            if (leftovers != null) {
                for (File leftover : leftovers) {
                    if (!leftover.equals(destination)) leftover.delete();
                }
            }
            complete = true;
        } finally {
            if (!complete) partial.delete();
        }
    }

    /**
     * readyCode is cleared first so a failed install is not retried on each resume. Without
     * install permission a sheet leads to settings; activityResult then sets readyCode and the
     * next resume calls here again.
     */
    private void install(long code) {
        readyCode = 0;
        if (!UpdatePackageProvider.file(activity, code).isFile()) {
            activity.toast("安装包已从缓存清除，请重新下载");
            return;
        }
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                LinearLayout body = GlassSheet.body(activity);
                LinearLayout actions = GlassSheet.body(activity);
                body.addView(activity.copy("在系统设置中允许来自流光的应用安装，然后返回确认安装。"));
                GlassSheet sheet = new GlassSheet(activity, "允许流光安装更新", body, actions);
                actions.addView(activity.primary("去设置", () -> {
                    sheet.dismiss();
                    try {
                        waitingPermissionCode = code;
                        activity.startActivityForResult(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())),
                                INSTALL_ACCESS);
                    } catch (RuntimeException permissionError) {
                        waitingPermissionCode = 0;
                        activity.toast("无法打开系统安装权限设置");
                    }
                }));
                sheet.show();
                return;
            }
            Uri uri = UpdatePackageProvider.uri(code);
            // The provider URI carries a read grant; the ClipData copy lets the grant flag reach
            // the installer with the intent.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, UpdatePackageProvider.APK_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("流光安装包", uri));
            activity.startActivity(intent);
        } catch (RuntimeException error) {
            activity.toast("系统安装程序无法打开");
        }
    }

    /**
     * Returns true only for this class's request code so the caller knows it was handled;
     * readyCode is set only when permission is now granted.
     */
    boolean activityResult(int requestCode) {
        if (requestCode != INSTALL_ACCESS) return false;
        long code = waitingPermissionCode;
        waitingPermissionCode = 0;
        if (code != 0 && activity.getPackageManager().canRequestPackageInstalls()) readyCode = code;
        return true;
    }

    /**
     * Redirects are disabled, so any 3xx ends in an IOException. The connection is returned only
     * on HTTP 200 and the caller must disconnect it; on any error it is disconnected before
     * rethrowing.
     */
    private static HttpsURLConnection connect(URL url, int read,
            boolean missingIsChannel) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(6500);
        connection.setReadTimeout(read);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = connection.getResponseCode();
            if (status == HttpsURLConnection.HTTP_OK) return connection;
            if (missingIsChannel && status == HttpsURLConnection.HTTP_NOT_FOUND) {
                throw new ChannelMissing();
            }
            throw new IOException("Unexpected HTTPS status");
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
    }

    /**
     * From API 28 signing certificates are requested; older releases use the legacy signatures
     * flag.
     */
    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * Returns the current APK content signers on API 28 and later, or the legacy signatures array
     * before that; null when the package info has no signing data.
     */
    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signing = packageInfo.signingInfo;
            return signing == null ? null : signing.getApkContentsSigners();
        }
        return packageInfo.signatures;
    }

    /**
     * Gives the full long version code from API 28, else the int field widened to long.
     */
    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The mask undoes sign
     * extension: byte 0xAF is -81, -81 >>> 4 is 0x0FFFFFFA, and & 0xF keeps 0xA, giving "af".
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            output.append(Character.forDigit(value >>> 4 & 0xF, 16));
            output.append(Character.forDigit(value & 0xF, 16));
        }
        return output.toString();
    }

    /**
     * Marker type that lets check tell a 404 descriptor apart from other network failures.
     */
    private static final class ChannelMissing extends IOException {
    }
}
