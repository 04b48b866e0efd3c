/*
 * Keeps a JSON store of profiles in an atomic file: one guest profile plus one per signed-in
 * account. It also syncs the active profile's state with a server and builds the account, conflict
 * and sign-in sheets. Every change builds a new store from ProfilesData.copy(store), edits it, and
 * hands it to write(), which replaces store only after the file is committed. Network calls run
 * one at a time on the io executor, and their replies are posted back to the main looper, so sync
 * bookkeeping such as store, syncing and message is touched only there. onResume enables timed
 * syncs, onPause cancels them, and onDestroy stops the executor.
 */
package cn.obtara.liuguang.nativeapp;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Profiles {
    /**
     * error is set when ProfilesApi.call threw; otherwise data holds what it returned.
     */
    private interface Reply { void done(JSONObject data, Exception error); }
    private final Main m;
    /**
     * Being single-threaded, the executor sends requests in the order they are submitted, one at a
     * time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicFile file;
    /**
     * A single Runnable instance lets removeCallbacks cancel a queued sync before a new one is
     * posted.
     */
    private final Runnable retry = this::sync;
    /**
     * Holds "active" (a profile key), "profiles" (key to profile) and optionally
     * "presetTimetableV1". A profile holds state, revision and dirty, and may also hold user,
     * session, pending, conflict, recovery, expired and guestImported.
     */
    private JSONObject store;
    /**
     * blocked stops every write after a failed load; visible gates scheduling; syncing keeps a
     * second sync from starting while one is in flight.
     */
    private boolean blocked, visible, syncing;
    /**
     * Key of the profile whose mail-job edit needs pushing without waiting for the timer; it is
     * cleared once that profile is no longer dirty.
     */
    private String message = "", urgentMailProfile = "";
    Profiles(Main m) {
        this.m = m;
        file = new AtomicFile(new File(m.getFilesDir(), "profiles-native-v1.json"));
        // This default store, with only a clean guest at revision 0, is used when no file exists,
        // and it stays in memory if loading fails.
        store = ProfilesData.object("active", "guest", "profiles",
        ProfilesData.object("guest", profile(ProfilesData.blank(), 0)));
        // An interrupted write on older platforms leaves only the ".bak" backup, which openRead restores.
        if (file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists()) {
            try (InputStream in = file.openRead()) {
                // 48 << 20 is 50,331,648 bytes (48 MiB), the same limit write() enforces.
                JSONObject value = new JSONObject(new String(ProfilesApi.read(in, 48 << 20), StandardCharsets.UTF_8));
                JSONObject profiles = value.getJSONObject("profiles");
                // Both the guest and the active profile must validate; a missing key or a bad
                // state throws and takes the catch below.
                ProfilesData.validated(profiles.getJSONObject("guest").getJSONObject("state"));
                ProfilesData.validated(profiles.getJSONObject(value.getString("active")).getJSONObject("state"));
                store = value;
            } catch (Exception ignored) {
                // Keep the unreadable file untouched and refuse further writes.
                blocked = true;
                // While blocked, write() throws with this message and auth() shows it instead of
                // opening.
                message = "本机资料读取失败。原文件已保留，暂时无法写入。";
            }
        }
        // Runs even after a failed load; the method returns early when blocked.
        installPresetOnce();
    }
    /**
     * Imports the bundled timetable into the guest at most once. The presetTimetableV1 flag is
     * written even when the guest is not eligible, so it is not retried. On an exception the flag
     * is not saved, so the next construction tries again.
     */
    private void installPresetOnce() {
        try {
            PresetTimetable.retainBundled(m);
            if (blocked || store.optBoolean("presetTimetableV1") || !PresetTimetable.available(m)) return;
            JSONObject next = ProfilesData.copy(store), guest = get(next, "guest");
            JSONObject state = guest.getJSONObject("state");
            if (PresetTimetable.eligible(state)) guest.put("state", PresetTimetable.apply(state, PresetTimetable.load(m)));
            next.put("presetTimetableV1", true);
            write(next);
        } catch (Exception ignored) { message = "预置课表未导入，可在导入课表中重试"; }
    }
    /**
     * A newly created profile is clean and starts at the server revision it was given.
     */
    private static JSONObject profile(JSONObject state, int revision) {
        return ProfilesData.object("state", state, "revision", revision, "dirty", false);
    }
    private String currentKey() { return store.optString("active", "guest"); }
    private JSONObject current() { return get(store, currentKey()); }
    /**
     * Returns null when the key is absent; installSession relies on this to tell new accounts from
     * known ones.
     */
    private static JSONObject get(JSONObject root, String key) {
        return root.optJSONObject("profiles").optJSONObject(key);
    }
    /**
     * The UI gets its own copy of the state, so its edits reach the store only through save().
     */
    JSONObject load() { return ProfilesData.copy(current().optJSONObject("state")); }
    boolean signedIn() { return current().optJSONObject("user") != null; }
    boolean verifiedEmail() { return signedIn() && !current().optJSONObject("user").optString("email").isEmpty(); }
    /**
     * store is reassigned only after finishWrite returns. On any earlier throw, callers keep the
     * old store, and failWrite discards the partial file.
     */
    private void write(JSONObject next) throws Exception {
        if (blocked) throw new IllegalStateException(message);
        byte[] raw = next.toString().getBytes(StandardCharsets.UTF_8);
        if (raw.length > 48 << 20) throw new IllegalStateException("本机资料过大，请先清理并导出备份");
        FileOutputStream out = file.startWrite();
        try { out.write(raw); file.finishWrite(out); } catch (Exception e) { file.failWrite(out); throw e; }
        store = next;
    }
    boolean save(JSONObject state) {
        try {
            // Edits the active profile as it is at this moment. changed compares the legacy forms
            // of the new and old states, and it alone decides dirtiness and scheduling.
            JSONObject value = ProfilesData.validated(state), next = ProfilesData.copy(store), profile = get(next, currentKey());
            JSONObject old = profile.getJSONObject("state");
            boolean changed = !ProfilesData.same(ProfilesData.legacy(value), ProfilesData.legacy(old));
            // Changed mail jobs are pushed right away instead of waiting for the scheduled sync.
            boolean mailChanged = changed && verifiedEmail()
                && !ProfilesData.same(ProfilesData.emailJobs(value), ProfilesData.emailJobs(old));
            profile.put("state", value);
            // The guest has no user, so it is never marked dirty and never synced.
            if (signedIn() && changed) profile.put("dirty", true);
            write(next);
            // A mail-job change syncs now. Any other change is debounced by 700 ms, so rapid saves
            // collapse into one sync. An identical state schedules nothing.
            if (mailChanged) {
                urgentMailProfile = currentKey();
                sync();
            } else if (changed) schedule(700);
            return true;
        } catch (Exception e) {
            m.toast(e.getMessage() == null ? "本机资料保存失败" : e.getMessage());
            return false;
        }
    }
    /**
     * Returning to the foreground always triggers a sync check after 1 s.
     */
    void onResume() { visible = true; schedule(1000); }
    void onPause() { visible = false; main.removeCallbacks(retry); }
    void onDestroy() { io.shutdown(); }
    /**
     * Each call replaces any queued sync. Nothing is queued while hidden, so saves made in the
     * background wait for onResume.
     */
    private void schedule(long ms) {
        main.removeCallbacks(retry);
        if (visible) main.postDelayed(retry, ms);
    }
    private void adopt() { m.adopt(load()); }
    /**
     * Does nothing for the guest, an expired login, an unresolved conflict, a missing session or a
     * sync already running. A clean profile pulls from /api/state. A dirty one first records a
     * pending request with a new requestId, its base revision and its legacy state, then posts it
     * to /api/sync. A pending request left from an earlier failed attempt is resent unchanged.
     */
    private void sync() {
        JSONObject profile = current(), user = profile.optJSONObject("user");
        if (blocked || syncing || user == null || profile.optJSONObject("conflict") != null || profile.optBoolean("expired")) return;
        final String key = currentKey(), profileId = user.optString("id"), session = profile.optString("session");
        if (session.isEmpty()) return;
        JSONObject pending = profile.optJSONObject("pending");
        if (pending == null) try {
            if (profile.optBoolean("dirty")) {
                // Persist the outgoing request first so a retry reuses the same requestId.
                JSONObject next = ProfilesData.copy(store);
                pending = ProfilesData.object("requestId", UUID.randomUUID().toString(), "revision",
                    profile.optInt("revision"),
                    "state", ProfilesData.legacy(profile.getJSONObject("state")));
                get(next, key).put("pending", pending);
                write(next);
            }
        } catch (Exception e) {
            // The edit stays dirty in the store and is retried after 30 s.
            message = "同步资料未能保存，修改仍在本机";
            schedule(30000);
            return;
        }
        // Set before the request so that save(), logout() and the sheets see the sync in flight.
        syncing = true;
        final JSONObject pendingSync = pending;
        request(pendingSync == null ? "/api/state" : "/api/sync", pendingSync, session, profileId, (data, e) -> {
            syncing = false;
            // If the user switched profile or signed in again while the request was running, the
            // reply is discarded and a fresh sync is tried after 1 s.
            if (!key.equals(currentKey()) || !session.equals(current().optString("session"))) { schedule(1000); return; }
            JSONObject next = ProfilesData.copy(store), target = get(next, key);
            boolean adoptChange = false;
            try {
                // A 401 marks the login expired and a 409 records the server's state as a
                // conflict; either one stops sync() until the user acts. Other failures leave
                // pending in place, so the retry reuses its requestId.
                if (e instanceof ProfilesApi.Failure f && f.status == 401) {
                    target.put("expired", true);
                    write(next);
                } else if (e instanceof ProfilesApi.Failure f && f.status == 409 && f.data.has("state")) {
                    target.put("conflict", ProfilesData.object("state",
                        ProfilesData.validated(f.data.getJSONObject("state")),
                        "revision", f.data.getInt("revision")));
                    write(next);
                }
                if (e != null) { message = e instanceof ProfilesApi.Failure f ? f.getMessage() : "联网后会重试，修改已保存在本机"; }
                else {
                    // The reply's user replaces the stored one; its state is validated before
                    // anything is decided.
                    int cloudRevision = data.getInt("revision");
                    JSONObject localState = target.getJSONObject("state"),
                        cloudState = ProfilesData.validated(data.getJSONObject("state"));
                    target.put("user", data.getJSONObject("user"));
                    boolean unchanged = !target.optBoolean("dirty");
                    if (pendingSync != null) {
                        int ackRevision = data.getInt("ackRevision");
                        // The server must answer with the sent revision plus one; for example,
                        // sending base revision 4 expects ackRevision 5. Otherwise the throw skips
                        // write(), so pending stays in the store.
                        if (ackRevision != pendingSync.getInt("revision") + 1)
                            throw new IllegalStateException("服务器返回的同步回执不一致");
                        target.remove("pending");
                        target.put("revision", ackRevision);
                        // unchanged means the local state still equals what was sent, that is, no
                        // edit arrived during the request. If there was an edit and the cloud has
                        // moved past the acknowledged revision, another device wrote too, so a
                        // conflict is recorded. Otherwise the profile stays dirty on the new base.
                        unchanged = ProfilesData.same(ProfilesData.legacy(localState), pendingSync.get("state"));
                        if (!unchanged && cloudRevision != ackRevision) {
                            target.put("conflict", ProfilesData.object("state", cloudState,
                                "revision", cloudRevision));
                        }
                    } else if (!unchanged && cloudRevision != target.optInt("revision")) {
                        target.put("conflict", ProfilesData.object("state", cloudState,
                            "revision", cloudRevision));
                    }
                    // Only a profile with no unsent edits takes the cloud state (with local parts
                    // kept by retainLocal) and the cloud revision. The UI is refreshed only if the
                    // result differs from what it shows.
                    if (unchanged) {
                        JSONObject merged = ProfilesData.retainLocal(cloudState, localState);
                        adoptChange = !ProfilesData.same(localState, merged);
                        target.put("state", merged).put("revision", cloudRevision).put("dirty", false);
                    }
                    write(next);
                    message = target.optJSONObject("conflict") != null ? "资料存在同步冲突"
                        : target.optBoolean("dirty") ? "本机修改等待同步" : "已同步";
                }
            } catch (Exception failure) { e = failure; message = "同步未完成，原本机内容已保留"; }
            if (adoptChange) adopt();
            if (key.equals(urgentMailProfile) && !current().optBoolean("dirty"))
                urgentMailProfile = "";
            // Syncs again at once only for an urgent mail profile that is still dirty and whose
            // revision moved past the one captured before the request. For example, if the sync
            // started at 4 and was acknowledged as 5 but an edit arrived meanwhile, it syncs
            // again.
            if (e == null && key.equals(urgentMailProfile) && current().optBoolean("dirty")
                    && current().optInt("revision") > profile.optInt("revision")) {
                sync();
            } else
                schedule(current().optBoolean("dirty") && e == null ? 800 : 60000);
        });
    }
    /**
     * Adds the account entry to the settings list. For the guest it shows the load-failure message
     * when blocked; for an account it shows the email and a status, where an expired login takes
     * priority over waiting changes.
     */
    void renderAccount() {
        JSONObject user = current().optJSONObject("user");
        if (user == null) m.content.addView(m.settingsLink("登录或注册", blocked ? message : "游客模式 · 资料保存在本机", () -> auth("login")));
        else {
            String email = user.optString("email", ""),
                state = current().optBoolean("expired") ? "登录已失效" : current().optBoolean("dirty") ? "等待同步" : "已登录";
            m.content.addView(m.settingsLink(user.optString("name"), email.isEmpty() ? state : email + "  ·  " + state, this::accountMenu));
        }
    }
    private void accountMenu() {
        JSONObject user = current().optJSONObject("user");
        if (user == null) { auth("login"); return; }
        LinearLayout panel = GlassSheet.body(m);
        GlassSheet sheet = new GlassSheet(m, "账号与同步", panel, null);
        LinearLayout card = m.card(); card.setBackground(m.glassSurface(12));
        card.addView(m.heading(user.optString("name")));
        String email = user.optString("email"); if (!email.isEmpty()) card.addView(m.copy(email));
        boolean expired = current().optBoolean("expired");
        // Status priority: expired, then syncing, then waiting changes, then signed in.
        String status = expired ? "登录已失效" : syncing ? "正在同步" : current().optBoolean("dirty") ? "有修改等待同步" : "已登录";
        card.addView(m.text(status, 12, m.accent())); panel.addView(card); m.gap(panel, 9);
        if (expired) accountOption(panel, sheet, "重新登录", () -> auth("login"));
        if (current().optJSONObject("conflict") != null) accountOption(panel, sheet, "处理同步冲突", this::resolve);
        if (current().optJSONObject("recovery") != null) accountOption(panel, sheet, "查看最近冲突副本", this::recovery);
        // The guest merge is offered once per account, and only when the guest has any courses,
        // notes or tasks.
        if (!current().optBoolean("guestImported") && hasContent(get(store, "guest").optJSONObject("state")))
            accountOption(panel, sheet, "合并本机游客资料", this::mergeGuest);
        // The toast reads syncing after sync() returns, so it tells whether a request actually
        // started.
        accountOption(panel, sheet, "立即同步", () -> { sync(); m.toast(syncing ? "正在同步" : "暂无可发起的同步"); });
        accountOption(panel, sheet, "邮件提醒状态", this::mailStatus);
        if (email.isEmpty()) accountOption(panel, sheet, "绑定邮箱", () -> auth("bind"));
        m.gap(panel, 7); panel.addView(m.action("退出账号", () -> { sheet.dismiss(); logout(); }));
        sheet.show();
    }
    /**
     * Each option closes its sheet before running, so a follow-up sheet or dialog is not stacked
     * under it.
     */
    private void accountOption(LinearLayout panel, GlassSheet sheet, String label, Runnable action) {
        panel.addView(m.settingsLink(label, "", () -> { sheet.dismiss(); action.run(); }));
    }
    /**
     * True when courses, notes and tasks together hold at least one entry.
     */
    private static boolean hasContent(JSONObject state) {
        return state.optJSONArray("courses").length() + state.optJSONArray("notes").length()
            + state.optJSONArray("tasks").length() > 0;
    }
    /**
     * Refuses while syncing, dirty or in conflict, so the guest data merges onto an already-synced
     * base. The merged result is marked dirty and guestImported, then synced after 700 ms.
     */
    private void mergeGuest() {
        if (syncing || current().optBoolean("dirty") || current().optJSONObject("conflict") != null) { m.toast("请先同步现有资料或处理冲突"); return; }
        confirmAccount("合并游客资料", "将本机游客的课程、记事和待办合并到当前账号，并同步到云端。",
            "合并并同步", () -> {
                try {
                    JSONObject next = ProfilesData.copy(store), target = get(next, currentKey());
                    target.put("state", ProfilesData.merge(target.getJSONObject("state"), get(next, "guest").getJSONObject("state")))
                        .put("guestImported", true).put("dirty", true);
                    write(next); adopt(); schedule(700);
                } catch (Exception e) { m.toast(e.getMessage()); }
            });
    }
    /**
     * Each of the three choices asks for confirmation first; only the cloud choice warns that
     * local data will be replaced.
     */
    private void resolve() {
        LinearLayout tray = GlassSheet.body(m); GlassSheet sheet = new GlassSheet(m, "同步冲突", tray, null);
        tray.addView(m.copy("另一台设备已更新。处理前会保留本机和云端两份副本。")); m.gap(tray, 7);
        String[] labels = {"使用云端资料", "保留本机版本并同步", "合并两份资料"};
        for (int i = 0; i < 3; i++) {
            final int choice = i;
            accountOption(tray, sheet, labels[i], () -> confirmAccount("确认处理方式",
                choice == 0 ? "云端资料会替换当前账号内的本机资料。"
                    : "所选结果会在联网后同步，以该版本更新账号资料。", "确认",
                () -> resolve(choice)));
        }
        sheet.show();
    }
    private void confirmAccount(String title, String body, String confirm, Runnable action) {
        LinearLayout content = GlassSheet.body(m), actions = GlassSheet.body(m);
        content.addView(m.copy(body)); GlassSheet sheet = new GlassSheet(m, title, content, actions);
        actions.addView(m.primary(confirm, () -> { sheet.dismiss(); action.run(); })); sheet.show();
    }
    // choice: 0 = take cloud, 1 = keep device, otherwise merge both.
    private void resolve(int choice) {
        try {
            JSONObject next = ProfilesData.copy(store), target = get(next, currentKey());
            JSONObject conflict = target.getJSONObject("conflict"), device = target.getJSONObject("state"),
                cloud = conflict.getJSONObject("state"), chosen = device;
            target.put("recovery", ProfilesData.object("device", device, "cloud", cloud));
            if (choice == 0) chosen = ProfilesData.retainLocal(cloud, device);
            else if (choice != 1) chosen = ProfilesData.merge(cloud, device);
            target.put("state", chosen).put("revision", conflict.getInt("revision"))
                .put("dirty", choice != 0);
            target.remove("conflict");
            target.remove("pending");
            write(next); message = "已处理冲突，恢复副本仍在本机"; adopt(); schedule(800);
        } catch (Exception e) { m.toast(e.getMessage()); }
    }
    /**
     * Each export passes the state saved at the last resolve() to the backup flow.
     */
    private void recovery() {
        JSONObject recovery = current().optJSONObject("recovery");
        if (recovery == null) return;
        LinearLayout panel = GlassSheet.body(m); GlassSheet sheet = new GlassSheet(m, "最近冲突副本", panel, null);
        accountOption(panel, sheet, "导出当时的本机资料", () -> m.imports.backup(recovery.optJSONObject("device")));
        accountOption(panel, sheet, "导出当时的云端资料", () -> m.imports.backup(recovery.optJSONObject("cloud")));
        sheet.show();
    }
    /**
     * A read-only server query for the mail queue counts; it needs a verified email and the active
     * session.
     */
    private void mailStatus() {
        if (!verifiedEmail()) { m.toast("绑定验证邮箱后才会发送邮件提醒"); return; }
        JSONObject profile = current();
        request("/api/mail-status", null, profile.optString("session"),
            profile.optJSONObject("user").optString("id"), (d, e) -> {
                if (e != null) { report(e); return; }
                LinearLayout panel = GlassSheet.body(m);
                panel.addView(m.copy("收件邮箱")); panel.addView(m.heading(d.optString("email"))); m.gap(panel, 10);
                panel.addView(m.text("待发送 " + d.optInt("pending") + " 封   ·   已提交 " + d.optInt("sent") + " 封", 14, m.ink()));
                m.gap(panel, 6);
                panel.addView(m.copy("限额未发 " + d.optInt("limited")
                    + " 封 · 投递待确认 " + d.optInt("uncertain") + " 封"));
                if (current().optBoolean("dirty"))
                    panel.addView(m.copy("本机还有修改等待同步，邮件以服务器收到的待办为准。"));
                new GlassSheet(m, "邮件提醒", panel, null).show();
            });
    }
    /**
     * Refuses unless everything is synced and free of conflicts, so no local edit is stranded. A
     * 401 reply counts as already signed out. The session is removed and the guest becomes active,
     * but the account profile and its user stay on the device.
     */
    private void logout() {
        JSONObject profile = current();
        if (syncing || profile.optBoolean("dirty") || profile.optJSONObject("conflict") != null) { m.toast("请先完成同步，或处理资料冲突"); return; }
        request("/api/logout", new JSONObject(), profile.optString("session"),
            profile.optJSONObject("user").optString("id"), (d, e) -> {
                if (e != null && !(e instanceof ProfilesApi.Failure f && f.status == 401)) { report(e); return; }
                try {
                    JSONObject next = ProfilesData.copy(store);
                    get(next, currentKey()).remove("session"); next.put("active", "guest"); write(next);
                    message = ""; adopt();
                } catch (Exception x) { m.toast("保留原资料，退出未完成"); }
            });
    }
    // Runs the call off the main thread and delivers the result only while the activity is alive.
    private void request(String path, JSONObject payload, String session, String profileId, Reply reply) {
        io.execute(() -> {
            JSONObject data = null; Exception error = null;
            try { data = ProfilesApi.call(path, payload, session, profileId); } catch (Exception e) { error = e; }
            // Effectively final copies, so the posted lambda can capture them.
            JSONObject sendData = data; Exception sendError = error;
            main.post(() -> { if (!m.isDestroyed() && !m.isFinishing()) reply.done(sendData, sendError); });
        });
    }
    /**
     * Messages from server failures and rejected inputs are shown as they are; any other error
     * gets the generic network text.
     */
    private void report(Exception e) {
        m.toast(e instanceof ProfilesApi.Failure || e instanceof IllegalArgumentException
            ? e.getMessage() : "连接未完成，请检查网络后重试");
    }
    /**
     * Builds a full-screen dialog for "login", "register" or "bind"; any other mode is the
     * password reset. Only login skips the emailed code, and only login needs the captcha on
     * submit.
     */
    private void auth(String mode) {
        if (blocked) { m.toast(message); return; }
        boolean login = "login".equals(mode), register = "register".equals(mode), bind = "bind".equals(mode);
        String headline = login ? "登录流光" : register ? "注册账号" : bind ? "绑定邮箱" : "重置密码";
        Dialog dialog = new Dialog(m);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = m.column(); root.setPadding(m.dp(24), m.dp(17), m.dp(24), m.dp(24));
        root.setBackgroundColor(m.base()); root.setFocusableInTouchMode(true);
        ScrollView scroll = new ScrollView(m); scroll.setFillViewport(true); scroll.addView(root);
        dialog.setContentView(scroll);
        LinearLayout nav = m.row(); nav.addView(m.action("‹ 返回", dialog::dismiss)); root.addView(nav);
        m.gap(root, 16); root.addView(m.pageTitle(headline)); m.gap(root, 15);
        // Login accepts an email or a user name; every other mode takes an email.
        EditText account = authField(login ? "邮箱或用户名" : "邮箱",
            login ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        account.setAutofillHints(login ? View.AUTOFILL_HINT_USERNAME : View.AUTOFILL_HINT_EMAIL_ADDRESS);
        root.addView(account);
        EditText name = authField("用户名（可选）", InputType.TYPE_CLASS_TEXT);
        if (register) root.addView(name);
        EditText password = authField(bind ? "当前密码" : login ? "密码" : "新密码（至少 8 位）",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (login || bind) password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        root.addView(password); m.gap(root, 12);
        LinearLayout captchaRow = m.row();
        EditText captcha = authField("图形验证码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        captcha.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
        captchaRow.addView(captcha, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView image = new ImageView(m); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("图形验证码，点击更换");
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(m.dp(110), m.dp(44));
        imageParams.leftMargin = m.dp(12); captchaRow.addView(image, imageParams); root.addView(captchaRow);
        LinearLayout controls = m.row(); controls.setGravity(Gravity.END);
        root.addView(controls);
        // One-element arrays let the lambdas below change the captcha id and the request counter.
        String[] captchaId = { "" }; int[] generation = { 0 };
        Runnable refresh = () -> {
            // Replies for an older captcha request are ignored.
            int token = ++generation[0]; captchaId[0] = ""; image.setImageDrawable(null); captcha.setText("");
            // The captcha request carries no session or profile id.
            request("/api/auth/captcha", null, "", "", (data, e) -> {
                if (!dialog.isShowing() || generation[0] != token) return;
                if (e != null) { report(e); return; }
                try {
                    // Only PNG data URIs are accepted. On any failure captchaId stays empty, which
                    // blocks both sending a code and logging in.
                    String uri = data.getString("image"); if (!uri.startsWith("data:image/png;base64,")) throw new IllegalArgumentException();
                    byte[] raw = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
                    image.setImageBitmap(BitmapFactory.decodeByteArray(raw, 0, raw.length));
                    captchaId[0] = data.getString("id");
                } catch (Exception ignored) { m.toast("无法载入图形验证码"); }
            });
        };
        image.setOnClickListener(v -> refresh.run()); controls.addView(m.action("换一张", refresh));
        JSONObject current = current();
        // Only bind sends the current session and account id; the other modes call the server
        // anonymously.
        String sendSession = bind ? current.optString("session") : "";
        String sendProfileId = bind ? current.optJSONObject("user").optString("id") : "";
        EditText code = authField("邮箱验证码", InputType.TYPE_CLASS_NUMBER);
        if (!login) {
            LinearLayout row = m.row(); row.addView(code, new LinearLayout.LayoutParams(0, -2, 1));
            TextView send = m.action("发送验证码", () -> {});
            send.setOnClickListener(v -> {
                // A captcha id is used for one send only. It is cleared before the request, and a
                // new captcha is loaded after the reply, whether it succeeded or failed.
                if (captchaId[0].isEmpty() || value(captcha).isEmpty() || !value(account).contains("@")) {
                    m.toast("请填写邮箱与图形验证码"); return;
                }
                JSONObject payload = ProfilesData.object("captchaId", captchaId[0], "captcha", value(captcha),
                    "email", value(account), "purpose", register ? "register" : bind ? "bind" : "reset");
                captchaId[0] = ""; send.setEnabled(false);
                request("/api/auth/send-code", payload, sendSession, sendProfileId, (out, e) -> {
                    if (!dialog.isShowing()) return;
                    send.setEnabled(true); if (e != null) report(e); else m.toast("验证码请求已提交，请检查收件箱");
                    refresh.run();
                });
            }); row.addView(send); root.addView(row);
        }
        m.gap(root, 19);
        TextView submit = m.primary(login ? "登录" : register ? "注册" : bind ? "绑定" : "重置密码", () -> {});
        root.addView(submit);
        submit.setOnClickListener(v -> {
            // Refused while a sync runs, because a new login or bind rewrites the same store that
            // the sync reply would write.
            if (syncing) { m.toast("正在同步，请稍候"); return; }
            String secret = password.getText().toString();
            // The password is checked untrimmed and must have at least 8 characters. Login then
            // needs the captcha, while the other modes need the emailed code.
            if (value(account).isEmpty() || secret.length() < 8
                || (login ? captchaId[0].isEmpty() || value(captcha).isEmpty() : value(code).isEmpty())) {
                m.toast("请检查账号、密码和验证码"); return;
            }
            JSONObject payload = login ? ProfilesData.object("name", value(account), "password", secret,
                    "captchaId", captchaId[0], "captcha", value(captcha), "remember", true)
                    : ProfilesData.object("email", value(account), "name", value(name),
                    "password", secret, "code", value(code), "remember", true);
            String path = "/api/auth/" + (login ? "login" : register ? "register"
                : bind ? "bind-email" : "reset-password");
            submit.setEnabled(false);
            request(path, payload, sendSession, sendProfileId, (out, e) -> {
                if (!dialog.isShowing()) return; submit.setEnabled(true);
                // A failed login used up its captcha, so a new one is loaded.
                if (e != null) { report(e); if (login) refresh.run(); return; }
                try {
                    // Login and register install a session; bind only replaces the stored user.
                    // Reset saves nothing and reopens the login dialog after closing this one.
                    if (login || register) installSession(out, register);
                    else if (bind) {
                        JSONObject next = ProfilesData.copy(store);
                        get(next, currentKey()).put("user", out.getJSONObject("user")); write(next);
                        adopt();
                    } else m.toast("密码已重置，请用新密码登录");
                    dialog.dismiss();
                    if (!login && !register && !bind) auth("login");
                } catch (Exception ex) { report(ex); }
            });
        });
        if (!bind) {
            LinearLayout links = m.row(); links.setGravity(Gravity.CENTER);
            if (login) {
                links.addView(m.action("注册账号", () -> { dialog.dismiss(); auth("register"); }));
                links.addView(m.action("忘记密码", () -> { dialog.dismiss(); auth("reset"); }));
            } else {
                links.addView(m.action("返回登录", () -> { dialog.dismiss(); auth("login"); }));
            }
            root.addView(links);
        }
        // The window is made full screen after show(). The keyboard starts hidden until a field is
        // tapped.
        root.requestFocus(); dialog.show();
        Window w = dialog.getWindow(); w.setLayout(-1, -1); w.setBackgroundDrawable(m.bg(m.base(), 0));
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Loaded after show(), because the captcha reply is dropped unless the dialog is showing.
        refresh.run();
    }
    /**
     * Single-line input field with the app's colours and a minimum height of 56 dp.
     */
    private EditText authField(String hint, int type) {
        EditText view = new EditText(m); view.setSingleLine(); view.setInputType(type);
        view.setHint(hint); view.setHintTextColor(m.muted()); view.setTextColor(m.ink());
        view.setTextSize(15); view.setMinHeight(m.dp(56));
        view.setBackgroundTintList(ColorStateList.valueOf(m.line()));
        return view;
    }
    private static String value(EditText view) { return view.getText().toString().trim(); }
    /**
     * Signs the device into account "user:" + id, where the id must be 1 to 18 digits. A new
     * profile takes the server state and revision. A clean known profile keeps local parts through
     * retainLocal and drops pending and conflict. A dirty one whose base revision differs, with
     * nothing pending, records a conflict. A dirty one with a pending request is left for sync()
     * to resend. The token is stored encrypted with the id, and the account becomes active with a
     * sync in 900 ms.
     */
    private void installSession(JSONObject response, boolean register) throws Exception {
        JSONObject user = response.getJSONObject("user");
        JSONObject remote = ProfilesData.validated(response.getJSONObject("state"));
        String id = user.getString("id"), key = "user:" + id;
        if (!id.matches("[0-9]{1,18}")) throw new IllegalArgumentException("服务器返回的账号编号无效");
        int revision = response.getInt("revision");
        JSONObject next = ProfilesData.copy(store), profile = get(next, key);
        if (profile == null) {
            profile = profile(remote, revision);
            next.getJSONObject("profiles").put(key, profile);
        } else {
            if (!profile.optBoolean("dirty")) {
                profile.put("state", ProfilesData.retainLocal(remote, profile.getJSONObject("state")))
                    .put("revision", revision);
                profile.remove("pending");
                profile.remove("conflict");
            } else if (profile.optInt("revision") != revision && profile.optJSONObject("pending") == null) {
                profile.put("conflict", ProfilesData.object("state", remote, "revision", revision));
            }
        }
        profile.put("user", user).put("expired", false).put("session",
            ProfilesApi.encrypt(response.getString("token"), id));
        next.put("active", key); write(next); message = "已登录"; adopt(); schedule(900);
        // After registering, offers to merge guest content into the new account; mergeGuest still
        // asks for confirmation.
        if (register && hasContent(get(store, "guest").getJSONObject("state"))) mergeGuest();
    }
}
