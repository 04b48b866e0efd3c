package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obtara.liuguang.standin.AccountServer;
import cn.obtara.liuguang.standin.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17 and 18: the account and its sync, driven from 我的 against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PASSWORD = "secret-123";
    private AccountServer server;
    private Main main;

    @Before public void start() throws Exception {
        server = StandIn.start().accounts;
        server.ackSkew = 0;
        main = Ui.launch().get();
    }

    @After public void stop() { server.ackSkew = 0; }

    @Test public void newUserRegistersMergesGuestTasksAndFindsMailTaskAfterLoggingInAgain() throws Exception {
        addTask("游客待办");
        String email = unique() + "@mail.test";
        signUp(email);
        // Registration offers the guest's tasks to the new account.
        assertTrue(shows("合并游客资料"));
        tap("合并并同步");
        String[] other = client(email, PASSWORD);
        until(() -> titles(cloud(other)).contains("游客待办"));
        Ui.tab(main, 2);
        tap("+");
        type("想要完成什么事", "交报告");
        tap("选择日期与时间");
        tap("确定");
        tap("确定");
        tap("提醒方式与重复");
        tap("邮件提醒");
        tap("保存待办");
        // A changed mail reminder is pushed at once.
        until(() -> titles(cloud(other)).contains("交报告"));
        account();
        tap("邮件提醒状态");
        until(() -> shows("待发送"));
        assertTrue(shows(email));
        assertTrue(shows("待发送 1 封"));
        account();
        tap("退出账号");
        until(() -> shows("登录或注册"));
        Ui.tab(main, 2);
        assertFalse(shows("交报告"));
        Ui.tab(main, 4);
        tap("登录或注册");
        logIn(email, PASSWORD);
        until(() -> shows(email + "  ·  已登录"));
        Ui.tab(main, 2);
        assertTrue(shows("交报告"));
        assertTrue(shows("游客待办"));
    }

    @Test public void legacyAccountBindsEmailThenResetsItsPassword() throws Exception {
        String name = unique(), email = name + "@mail.test";
        server.account(name, PASSWORD);
        Ui.tab(main, 4);
        tap("登录或注册");
        // A refused login shows the server's error and loads a new captcha.
        logIn(name, "wrong-password");
        until(() -> "账号或密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        logIn(name, PASSWORD);
        until(() -> shows(name) && !shows("登录流光"));
        account();
        tap("绑定邮箱");
        type("邮箱", email);
        fillCaptcha();
        type("图形验证码", "XXXX");
        tap("发送验证码");
        until(() -> "图形验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
        mailCode(email);
        type("当前密码", PASSWORD);
        tap("绑定");
        until(() -> shows(email + "  ·  已登录"));
        account();
        tap("退出账号");
        until(() -> shows("登录或注册"));
        tap("登录或注册");
        tap("忘记密码");
        mailCode(email);
        type("新密码（至少 8 位）", "another-456");
        tap("重置密码");
        until(() -> shows("登录流光"));
        assertEquals("密码已重置，请用新密码登录", ShadowToast.getTextOfLatestToast());
        logIn(email, PASSWORD);
        until(() -> "账号或密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        logIn(email, "another-456");
        until(() -> shows(email + "  ·  已登录"));
    }

    @Test public void conflictsResolveThreeWaysAndExportTheirRecoveryCopies() throws Exception {
        String email = unique() + "@mail.test";
        signUp(email);
        String[] other = client(email, PASSWORD);
        String[] choices = {"使用云端资料", "保留本机版本并同步", "合并两份资料"};
        for (int i = 0; i < 3; i++) {
            // The second client writes while this device adds a task on the older revision.
            JSONObject cloud = cloud(other);
            cloud.getJSONObject("state").getJSONArray("tasks").put(new JSONObject().put("id", "cloud-" + i).put("title", "云端" + i)
                .put("listId", "study").put("due", "").put("done", false));
            ProfilesApi.call("/api/sync", new JSONObject().put("requestId", UUID.randomUUID().toString())
                .put("revision", cloud.getInt("revision")).put("state", cloud.getJSONObject("state")), other[0], other[1]);
            addTask("本机" + i);
            until(() -> profile().has("conflict"));
            account();
            tap("处理同步冲突");
            tap(choices[i]);
            tap("确认");
            int choice = i;
            until(() -> !profile().optBoolean("dirty"));
            List<String> device = new ArrayList<>(), stored = titles(cloud(other));
            JSONArray tasks = main.state().getJSONArray("tasks");
            for (int t = 0; t < tasks.length(); t++) device.add(tasks.getJSONObject(t).getString("title"));
            assertEquals(choice != 1, device.contains("云端" + i));
            assertEquals(choice != 0, device.contains("本机" + i));
            assertEquals(stored, device);
        }
        assertEquals(List.of("云端0", "本机1", "云端2", "本机2"), titles(cloud(other)));
        // The copies from before the last choice are exported to files the user picks.
        account();
        tap("查看最近冲突副本");
        tap("导出当时的本机资料");
        String deviceCopy = exported();
        assertTrue(deviceCopy.contains("本机2") && !deviceCopy.contains("云端2"));
        account();
        tap("查看最近冲突副本");
        tap("导出当时的云端资料");
        String cloudCopy = exported();
        assertTrue(cloudCopy.contains("云端2") && !cloudCopy.contains("本机2"));
    }

    @Test public void wrongAcknowledgementKeepsRequestAndExpiredSessionStopsSync() throws Exception {
        String email = unique() + "@mail.test";
        signUp(email);
        String[] other = client(email, PASSWORD);
        server.ackSkew = 1;
        addTask("甲");
        until(() -> cloud(other).getInt("revision") == 1);
        String requestId = profile().getJSONObject("pending").getString("requestId");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Ui.idle();
        // The retry, a minute later, resends the same request, which the server answers as before.
        assertEquals(requestId, profile().getJSONObject("pending").getString("requestId"));
        assertEquals(1, cloud(other).getInt("revision"));
        server.ackSkew = 0;
        until(() -> !profile().has("pending") && !profile().optBoolean("dirty"));
        assertEquals(1, cloud(other).getInt("revision"));
        // A new password set elsewhere ends this device's session: its next pull gets 401, and
        // an edit made then stays on the device until the user logs in again.
        String id = ProfilesApi.call("/api/auth/captcha", null, "", "").getString("id");
        ProfilesApi.call("/api/auth/send-code", ProfilesData.object("captchaId", id, "captcha", server.captcha(),
            "email", email, "purpose", "reset"), "", "");
        ProfilesApi.call("/api/auth/reset-password", ProfilesData.object("email", email, "password", "another-456",
            "code", server.outbox(email)), "", "");
        until(() -> profile().optBoolean("expired"));
        addTask("乙");
        Ui.tab(main, 4);
        assertTrue(shows("登录已失效"));
        // No request is even built while the session is expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Ui.idle();
        assertFalse(profile().has("pending"));
        String[] renewed = client(email, "another-456");
        assertFalse(titles(cloud(renewed)).contains("乙"));
        account();
        tap("重新登录");
        logIn(email, "another-456");
        until(() -> titles(cloud(renewed)).contains("乙"));
    }

    private static String unique() { return "u" + System.nanoTime(); }

    private void signUp(String email) {
        Ui.tab(main, 4);
        tap("登录或注册");
        tap("注册账号");
        mailCode(email);
        type("新密码（至少 8 位）", PASSWORD);
        tap("注册");
        until(() -> !Ui.texts(main.findViewById(android.R.id.content), email).isEmpty());
    }

    /** In the open login dialog. */
    private void logIn(String name, String password) {
        fillCaptcha();
        type("邮箱或用户名", name);
        type("密码", password);
        tap("登录");
    }

    /** Waits for the dialog's captcha image and types the code the stand-in drew into it. */
    private void fillCaptcha() {
        until(() -> {
            for (View view : views()) if (view instanceof ImageView image && image.getDrawable() != null) return true;
            return false;
        });
        type("图形验证码", server.captcha());
    }

    /** In the open register, reset or bind dialog: has a code mailed to email and types it in. */
    private void mailCode(String email) {
        type("邮箱", email);
        fillCaptcha();
        int toasts = ShadowToast.shownToastCount();
        tap("发送验证码");
        until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("验证码请求已提交，请检查收件箱", ShadowToast.getTextOfLatestToast());
        type("邮箱验证码", server.outbox(email));
    }

    private void addTask(String title) {
        Ui.tab(main, 2);
        tap("+");
        type("想要完成什么事", title);
        tap("保存待办");
    }

    /**
     * Lets replies in flight land (logout is refused while a sync runs), closes what is open and
     * opens the account sheet from 我的.
     */
    private void account() throws Exception {
        Thread.sleep(500);
        Ui.idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        Ui.tab(main, 4);
        tap(profile().getJSONObject("user").getString("name"));
    }

    /** The active profile as the app keeps it on disk. */
    private JSONObject profile() throws Exception {
        JSONObject store = new JSONObject(Files.readString(new File(main.getFilesDir(), "profiles-native-v1.json").toPath()));
        return store.getJSONObject("profiles").getJSONObject(store.getString("active"));
    }

    /** Answers the file picker the backup opened and returns what was written. */
    private String exported() {
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri uri = Uri.parse("content://documents/" + unique());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(uri, out);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Ui.idle();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A second client of the same account: logs in over HTTPS and returns its stored session and user id. */
    private String[] client(String name, String password) throws Exception {
        String id = ProfilesApi.call("/api/auth/captcha", null, "", "").getString("id");
        JSONObject in = ProfilesApi.call("/api/auth/login", ProfilesData.object("name", name, "password", password,
            "captchaId", id, "captcha", server.captcha()), "", "");
        String user = in.getJSONObject("user").getString("id");
        return new String[]{ProfilesApi.encrypt(in.getString("token"), user), user};
    }

    private static JSONObject cloud(String[] client) throws Exception { return ProfilesApi.call("/api/state", null, client[0], client[1]); }

    private static List<String> titles(JSONObject cloud) throws Exception {
        List<String> titles = new ArrayList<>();
        JSONArray tasks = cloud.getJSONObject("state").getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) titles.add(tasks.getJSONObject(i).getString("title"));
        return titles;
    }

    private interface Check { boolean holds() throws Exception; }

    /** Runs the main looper, its clock moving half a second a turn, until check holds: replies and timed syncs. */
    private static void until(Check check) {
        long end = System.currentTimeMillis() + 30_000;
        try {
            while (!check.holds()) {
                assertTrue("condition not reached in time", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(20);
            }
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** The views of the topmost showing dialog, else of the activity. */
    private List<View> views() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        View root = main.findViewById(android.R.id.content);
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) { root = shown.get(i).getWindow().getDecorView(); break; }
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        views.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), views);
    }

    /** The view whose text or hint is text, else the first whose text contains it. */
    private TextView find(String text) {
        TextView part = null;
        for (View view : views()) if (view instanceof TextView field) {
            String shown = field.getText().toString();
            if (shown.equals(text) || text.equals(String.valueOf(field.getHint()))) return field;
            if (part == null && shown.contains(text)) part = field;
        }
        return part;
    }

    private boolean shows(String text) { return find(text) != null; }

    /** Clicks the first view showing text that a click reaches (itself or a parent), a title being passed over. */
    private void tap(String text) {
        List<View> candidates = new ArrayList<>();
        for (View view : views()) if (view instanceof TextView field && field.getText().toString().equals(text)) candidates.add(view);
        if (candidates.isEmpty() && find(text) != null) candidates.add(find(text));
        for (View view : candidates) {
            while (!view.hasOnClickListeners() && !(view instanceof CompoundButton) && view.getParent() instanceof View) view = (View) view.getParent();
            if (view.hasOnClickListeners() || view instanceof CompoundButton) { view.performClick(); Ui.idle(); return; }
        }
        throw new AssertionError("nothing to tap shows " + text);
    }

    private void type(String hint, String value) {
        TextView field = find(hint);
        assertTrue("no field " + hint, field instanceof EditText);
        field.setText(value);
    }
}
