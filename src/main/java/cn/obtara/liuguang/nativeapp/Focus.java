/*
 * Builds and drives the focus screen, which has three pages chosen by `page`: a countdown timer
 * (0), charts (1) and an ambient-sound player (2). `render` rebuilds the page on each refresh and
 * clears the view fields first. After that, the main-thread `ticker` polls `FocusTimer` and
 * `FocusSoundService` every 500 ms while resumed, and asks `Main` to refresh when the timer status
 * or the round count changes. The chosen item label, task id and sound live in fields that mirror
 * SharedPreferences. `backupData` and `restoreData` carry these, together with mode lengths and
 * session history, which is merged by record id. `onResume` restores the timer and starts ticking,
 * and `onPause` cancels every pending post on the handler.
 */
package cn.obtara.liuguang.nativeapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps screen state between renders. The view fields point into the page that is currently built
 * and are nulled before each rebuild, so code that checks them for null touches only the live
 * page.
 */
final class Focus {
    private final Main mainActivity;
    private final SharedPreferences prefs;
    private final FocusTag tag;
    private final FocusCharts charts;
    /**
     * Bound to the main looper, so `tick` and the delayed noise update run on the UI thread where
     * they may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * `page` is 0 timer, 1 stats, 2 noise. `mode` is the mode picked while idle. `seenTimerStatus`
     * is the session status at the last timer render and lets `tick` notice changes.
     * `renderedRounds` is the round count the charts were drawn with.
     */
    private int page, mode, seenTimerStatus, selectedSound, renderedRounds;
    private String label, taskId;
    private TextView timeView, statusView, noiseStatus, noiseName, noiseCaption;
    private NoiseButton noiseAction;
    private Dial dial;
    private View pageView;
    /**
     * Gates the tick chain, so a render while paused does not post `ticker`, and a pending tick
     * stops itself after `onPause`.
     */
    private boolean resumed;
    /**
     * A single Runnable instance, so `removeCallbacks(ticker)` matches every earlier post of it.
     */
    private final Runnable ticker = this::tick;

    /**
     * `page` and `mode` start at 0. The default item and the sound index come from prefs saved by
     * `restoreData`, `selectItem` and `chooseSound`.
     */
    Focus(Main mainActivity) {
        this.mainActivity = mainActivity;
        this.prefs = FocusTimer.prefs(mainActivity);
        this.tag = new FocusTag(mainActivity);
        this.charts = new FocusCharts(mainActivity);
        label = prefs.getString("default_label", "");
        taskId = prefs.getString("default_task_id", "");
        selectedSound = prefs.getInt("noise", 0);
    }

    /**
     * The timer is restored before the first tick reads it. Removing `ticker` before posting keeps
     * a single tick chain running, even when `onResume` is called again without a pause in
     * between.
     */
    void onResume() {
        resumed = true;
        FocusTimer.restore(mainActivity);
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    void onPause() {
        resumed = false;
        // A null token removes `ticker` and also the delayed `updateNoiseText` post from the
        // play/stop button.
        handler.removeCallbacksAndMessages(null);
        tag.release();
    }

    /**
     * Writes format version 1, which `restoreData` requires. Lengths go through
     * `FocusTimer.duration` rather than raw prefs, an empty task id is left out, and a
     * JSONException is rethrown unchecked.
     */
    JSONObject backupData() {
        JSONObject data = new JSONObject();
        try {
            data.put("version", 1);
            for (int i = 0; i < 3; i++)
                data.put("length:" + i, FocusTimer.duration(mainActivity, i));
            data.put("default_label", label);
            if (!taskId.isEmpty()) data.put("default_task_id", taskId);
            data.put("ring", prefs.getBoolean("ring", true));
            data.put("noise", prefs.getInt("noise", 0));
            data.put("noiseVolume", prefs.getInt("noiseVolume", 30));
            data.put("noiseDuration", prefs.getInt("noiseDuration", 0));
            data.put("history", FocusTimer.history(mainActivity));
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Applies a version-1 backup over the current prefs. A length outside 1..180 is skipped, so
     * the stored value stays. Label and task id are replaced only when `default_label` is present,
     * and both pass through the FocusTimer sanitizers.
     */
    void restoreData(JSONObject data) {
        if (data == null || data.optInt("version") != 1) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < 3; i++) {
            int minutes = data.optInt("length:" + i);
            if (minutes >= 1 && minutes <= 180)
                editor.putInt("length:" + i, minutes);
        }
        if (data.has("default_label")) {
            label = FocusTimer.itemName(data.optString("default_label"));
            taskId = FocusTimer.taskId(data.optString("default_task_id"));
        }
        // A missing key keeps the current value. The sound index is clamped into the names array,
        // so 99 becomes the last index. Volume is clamped to 0..100, so 150 becomes 100. A
        // duration out of range is reset to 0 instead of being clamped, so -5 gives 0.
        selectedSound = Math.max(0, Math.min(FocusSoundService.NAMES.length - 1, data.optInt("noise", selectedSound)));
        int volume = Math.max(0, Math.min(100, data.optInt("noiseVolume", prefs.getInt("noiseVolume", 30))));
        int duration = data.optInt("noiseDuration", prefs.getInt("noiseDuration", 0));
        if (duration < 0 || duration > FocusSoundService.MAX_MINUTES) duration = 0;
        editor.putString("default_label", label).putString("default_task_id", taskId)
            .putBoolean("ring", data.optBoolean("ring", prefs.getBoolean("ring", true)))
            .putInt("noise", selectedSound).putInt("noiseVolume", volume).putInt("noiseDuration", duration);
        // Local history is added first, and `addRecords` skips ids it already holds, so a record
        // in both sets keeps the local copy.
        JSONArray imported = data.optJSONArray("history");
        if (imported != null) {
            HashMap<String, JSONObject> merged = new HashMap<>();
            addRecords(merged, FocusTimer.history(mainActivity));
            addRecords(merged, imported);
            ArrayList<JSONObject> records = new ArrayList<>(merged.values());
            // Sorted oldest first by `ended`. HashMap value order is arbitrary, so records with
            // equal `ended` have no fixed relative order.
            records.sort(Comparator.comparingLong(record -> record.optLong("ended")));
            JSONArray history = new JSONArray();
            int completed = 0;
            // Completed records are counted over the whole merge, before the trim below. With 6100
            // merged records, 50 of them cancelled, `completed` is 6050 while 6000 are kept.
            for (JSONObject record : records) if (!record.optBoolean("cancelled")) completed++;
            // Keeps only the newest 6000. With 6100 records the loop starts at index 100.
            for (int i = Math.max(0, records.size() - 6000); i < records.size(); i++) history.put(records.get(i));
            // `rounds` never drops below its stored value, even when the imported history is
            // smaller.
            editor.putString("history", history.toString()).putInt("rounds",
                Math.max(prefs.getInt("rounds", 0), completed));
        }
        // A single `apply` commits every change collected in the editor together.
        editor.apply();
    }

    /**
     * Copies valid records from `source` into `merged`, keyed by id. Only the last 6000 entries of
     * `source` are looked at, and each record is rebuilt from its known fields, so any other keys
     * are dropped.
     */
    private void addRecords(HashMap<String, JSONObject> merged, JSONArray source) {
        for (int i = Math.max(0, source.length() - 6000); i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            long ended = item.optLong("ended"), now = System.currentTimeMillis();
            int minutes = item.optInt("minutes");
            boolean cancelled = item.optBoolean("cancelled");
            String id = item.optString("id"), name = item.optString("label");
            // Rejects `ended` not in (0, now + 24 h]. A cancelled record must have 0 minutes and a
            // completed one 1..180, so a cancelled record with 25 minutes is dropped. The id must
            // be 36 lowercase-hex-or-dash characters, and an id already merged is skipped.
            if (ended <= 0 || ended > now + 86_400_000L
                || !(cancelled ? minutes == 0 : minutes >= 1 && minutes <= 180)
                || !id.matches("[a-f0-9-]{36}") || merged.containsKey(id)) continue;
            try {
                JSONObject record = new JSONObject().put("id", id).put("ended", ended)
                    .put("minutes", minutes).put("label", FocusTimer.itemName(name));
                // The task link is kept only if the sanitized id is non-empty.
                String linked = FocusTimer.taskId(item.optString("taskId"));
                if (!linked.isEmpty()) record.put("taskId", linked);
                if (cancelled) record.put("cancelled", true);
                merged.put(id, record);
            } catch (JSONException ignored) {}
        }
    }

    /**
     * Handles an Intent that targets this screen and reports whether it did. Reminder ids starting
     * with "focus-" stop the matching alarm audio and open the noise page for "focus-noise", or
     * the timer page otherwise. Anything else is offered to `tag.handle`.
     */
    boolean handleIntent(Intent intent) {
        if (intent == null) return false;
        String id = intent.getStringExtra("reminderId");
        if (id != null && id.startsWith("focus-")) {
            // Removing the extra means a second call with the same Intent object no longer matches
            // this branch.
            intent.removeExtra("reminderId");
            AlarmAudio.stopIf(mainActivity, id);
            page = "focus-noise".equals(id) ? 2 : 0;
            mainActivity.go(3);
            return true;
        }
        if (tag.handle(intent)) {
            page = 0;
            mainActivity.go(3);
            return true;
        }
        return false;
    }

    boolean isTimerPage() {
        return page == 0;
    }

    /**
     * Builds the current page into `mainActivity.content`. `pageView` is kept so `tick` can tell
     * whether this tree is still attached.
     */
    void render() {
        LinearLayout root = new LinearLayout(mainActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        mainActivity.content.addView(root);
        pageView = root;
        LinearLayout top = mainActivity.row();
        top.addView(mainActivity.pageTitle("专注"), new LinearLayout.LayoutParams(0, -2, 1));
        if (page == 0) {
            // The more-settings menu appears only on the timer page.
            TextView settings = mainActivity.action("···", this::timerMenu);
            settings.setContentDescription("专注更多设置");
            top.addView(settings, new LinearLayout.LayoutParams(mainActivity.dp(44), mainActivity.dp(42)));
        }
        root.addView(top);
        mainActivity.gap(root, 7);
        root.addView(mainActivity.segments(new String[]{"番茄钟", "统计", "白噪音"}, page, this::selectPage, true));
        mainActivity.gap(root, 17);
        // Cleared before building, so fields from a previous page cannot linger. On the stats page
        // `timeView` stays null, which makes `tick` skip the timer branch.
        timeView = statusView = noiseStatus = null;
        noiseAction = null;
        noiseName = noiseCaption = null;
        dial = null;
        if (page == 0) timer(root);
        if (page == 1) {
            // Snapshot that `tick` compares with the live `rounds` pref to redraw the charts once
            // a round completes.
            renderedRounds = prefs.getInt("rounds", 0);
            charts.render(root);
        }
        if (page == 2) noise(root);
        // The ticker is restarted after each build, because `tick` returns without reposting when
        // it asks for a refresh.
        if (resumed) {
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        }
    }

    /**
     * Selecting the page already shown does nothing; otherwise `page` is set and `Main` is asked
     * to refresh the top.
     */
    private void selectPage(int target) {
        if (target == page) return;
        page = target;
        mainActivity.refreshTop();
    }

    /**
     * Builds the timer page from one session snapshot. When idle, the `mode` field picks the
     * highlighted mode and the duration shown. While a session is active, the session's own mode
     * is shown.
     */
    private void timer(LinearLayout root) {
        FocusTimer.Session session = FocusTimer.session(mainActivity);
        boolean idle = session.status == FocusTimer.IDLE;
        seenTimerStatus = session.status;
        int shown = idle ? mode : session.mode;
        LinearLayout modes = mainActivity.row();
        modes.setGravity(Gravity.CENTER);
        for (int i = 0; i <= 2; i++) {
            int target = i;
            TextView button = mainActivity.action(FocusTimer.modeName(i), () -> {
                // Re-reads the session at click time, because the snapshot may be stale; mode
                // buttons are inert unless the timer is idle.
                if (FocusTimer.session(mainActivity).status != FocusTimer.IDLE) return;
                mode = target;
                mainActivity.refresh();
            });
            button.setSelected(i == shown);
            button.setTextColor(i == shown ? mainActivity.accent() : mainActivity.muted());
            if (i == shown) button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            modes.addView(button);
        }
        root.addView(modes);
        // The item row exists only for focus mode. Idle shows the chosen default, and an active
        // session shows the label stored with it.
        if (shown == FocusTimer.FOCUS) {
            String itemText = idle ? selectedTitle() : session.label;
            root.addView(mainActivity.settingsLink("专注事项",
                itemText.isEmpty() ? "选择待办或自定义事项" : itemText, () -> chooseItem(session)));
        }
        mainActivity.gap(root, 8);
        FrameLayout face = new FrameLayout(mainActivity);
        dial = new Dial();
        face.addView(dial, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout text = mainActivity.column();
        text.setGravity(Gravity.CENTER);
        timeView = mainActivity.text("", 54, mainActivity.ink());
        timeView.setGravity(Gravity.CENTER);
        timeView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        timeView.setFontFeatureSettings("tnum");
        text.addView(timeView);
        statusView = mainActivity.copy("");
        statusView.setGravity(Gravity.CENTER);
        statusView.setMaxLines(2);
        text.addView(statusView, new LinearLayout.LayoutParams(mainActivity.dp(176), -2));
        face.addView(text, new FrameLayout.LayoutParams(-1, -1));
        // Tapping the dial edits the duration only while idle.
        if (idle) {
            face.setOnClickListener(view -> chooseDuration(mode));
            face.setFocusable(true);
        }
        root.addView(face, new LinearLayout.LayoutParams(-1, mainActivity.dp(252)));
        // Fills the time and status before the first tick, so the page never shows empty text.
        updateTimerText(session);
        mainActivity.gap(root, 16);
        LinearLayout actions = mainActivity.row();
        actions.setGravity(Gravity.CENTER);
        String label = idle ? mode == FocusTimer.FOCUS ? "开始专注" : "开始休息"
            : session.status == FocusTimer.RUNNING ? "暂停" : "继续";
        // Starts the chosen mode with its configured length when idle. Only focus mode carries the
        // item label and task id. A false return from `start` shows a toast. A running session
        // pauses and a paused one resumes, both by the current id.
        TextView primary = mainActivity.primary(label, () -> {
            FocusTimer.Session current = FocusTimer.session(mainActivity);
            if (current.status == FocusTimer.IDLE) {
                if (!FocusTimer.start(mainActivity, mode, FocusTimer.duration(mainActivity, mode), mode == FocusTimer.FOCUS ? selectedTitle() : "", mode == FocusTimer.FOCUS ? taskId : ""))
                    mainActivity.toast("计时未启动，请重试");
            } else if (current.status == FocusTimer.RUNNING) FocusTimer.pause(mainActivity, current.id);
            else FocusTimer.resume(mainActivity, current.id);
            mainActivity.refresh();
        });
        primary.setBackground(mainActivity.bg(Organizer.tint(mainActivity.accent(), mainActivity.paper(), .91f), 27));
        primary.setTextColor(mainActivity.isDark() ? mainActivity.base() : Color.WHITE);
        actions.addView(primary, new LinearLayout.LayoutParams(mainActivity.dp(160), mainActivity.dp(49)));
        // The end button appears only for an active session. After confirming, the session whose
        // id was captured at render is reset.
        if (!idle) {
            actions.addView(mainActivity.action("结束", () -> GlassSheet.confirm(mainActivity, "结束本轮计时",
                "提前结束的专注计为放弃，专注时长不累加。", "结束", () -> {
                FocusTimer.reset(mainActivity, session.id);
                mainActivity.refresh();
            })));
        }
        root.addView(actions);
        mainActivity.gap(root, 11);
        LinearLayout sound = mainActivity.row();
        sound.setGravity(Gravity.CENTER);
        if (idle) sound.addView(mainActivity.action("调整时长", () -> chooseDuration(mode)));
        sound.addView(mainActivity.action("环境音", () -> selectPage(2)));
        root.addView(sound);
        // The precise-timing notice is shown only on API 31 (S) and above, and only when
        // `FocusTimer.precise` is false.
        if (!FocusTimer.precise(mainActivity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            TextView notice = mainActivity.action("开启精确计时提醒 ›", mainActivity::openReminderSettings);
            notice.setTextSize(12);
            root.addView(notice);
        }
    }

    /**
     * With no linked task, returns the custom label. Otherwise it returns the linked task's
     * sanitized title from the app state, or falls back to `label` when that task id is no longer
     * found.
     */
    private String selectedTitle() {
        if (taskId.isEmpty()) return label;
        JSONArray tasks = mainActivity.state().optJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task != null && taskId.equals(task.optString("id")))
                return FocusTimer.itemName(task.optString("title"));
        }
        return label;
    }

    /**
     * Opens the item picker. During a session it edits that session's item, because `sessionId` is
     * passed on. When idle, `sessionId` is empty and only the default item changes.
     */
    private void chooseItem(FocusTimer.Session session) {
        boolean active = session.status != FocusTimer.IDLE;
        String selectedTask = active ? session.taskId : taskId;
        String selectedLabel = active ? session.label : selectedTitle();
        String sessionId = active ? session.id : "";
        LinearLayout content = GlassSheet.body(mainActivity);
        LinearLayout actionPanel = GlassSheet.body(mainActivity);
        GlassSheet sheet = new GlassSheet(mainActivity, "选择专注事项", content, actionPanel);
        EditText search = mainActivity.field("搜索未完成待办", "");
        content.addView(search);
        mainActivity.gap(content, 7);
        LinearLayout results = mainActivity.column();
        content.addView(results);
        // Rebuilds the result list on every keystroke. It matches unfinished tasks by
        // case-insensitive substring of the sanitized title, using `Locale.ROOT` lowercasing, and
        // skips tasks whose sanitized id or title is empty.
        Runnable populate = () -> {
            results.removeAllViews();
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            JSONArray tasks = mainActivity.state().optJSONArray("tasks");
            int count = 0;
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.optJSONObject(i);
                if (task == null || task.optBoolean("done")) continue;
                String name = FocusTimer.itemName(task.optString("title"));
                String id = FocusTimer.taskId(task.optString("id"));
                if (id.isEmpty() || name.isEmpty() || !name.toLowerCase(Locale.ROOT).contains(query)) continue;
                // On the 61st match a hint replaces further rows, so at most 60 tasks are listed.
                if (++count > 60) {
                    results.addView(mainActivity.copy("输入更具体的关键词查看更多结果"));
                    break;
                }
                // Compared with the task captured when the sheet opened, not with later changes.
                boolean selected = id.equals(selectedTask);
                View row = mainActivity.settingsLink(name, selected ? "当前事项" : "", () -> {
                    sheet.dismiss();
                    selectItem(sessionId, name, id);
                });
                if (selected) row.setBackground(mainActivity.glassSurface(12));
                results.addView(row);
            }
            if (count == 0) results.addView(mainActivity.copy(query.isEmpty() ? "暂无未完成待办" : "没有匹配的待办"));
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                populate.run();
            }
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable editable) {}
        });
        actionPanel.addView(mainActivity.primary("自定义事项", () -> {
            sheet.dismiss();
            LinearLayout customContent = GlassSheet.body(mainActivity);
            LinearLayout customActions = GlassSheet.body(mainActivity);
            GlassSheet custom = new GlassSheet(mainActivity, "自定义事项", customContent, customActions);
            // Prefilled with the current label only when no task is linked. Input is capped at
            // `FocusTimer.ITEM_LIMIT` characters.
            EditText input = mainActivity.field("例如：阅读、英语复习", selectedTask.isEmpty() ? selectedLabel : "");
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(FocusTimer.ITEM_LIMIT)});
            customContent.addView(input);
            customActions.addView(mainActivity.primary("使用此事项", () -> {
                // The name is sanitized before use. An empty result keeps the sheet open with an
                // error, and a custom item is saved with no task id.
                String value = FocusTimer.itemName(input.getText().toString());
                if (value.isEmpty()) {
                    input.setError("请填写事项名称");
                    return;
                }
                custom.dismiss();
                selectItem(sessionId, value, "");
            }));
            custom.show();
        }));
        // Clears both the label and the task link.
        actionPanel.addView(mainActivity.action("不指定事项", () -> {
            sheet.dismiss();
            selectItem(sessionId, "", "");
        }));
        // The first fill uses an empty query, which matches every unfinished task up to the 60-row
        // cap.
        populate.run();
        sheet.show();
    }

    /**
     * Persists through `FocusTimer.chooseItem`. On failure the fields stay unchanged and a toast
     * is shown. On success the default label and task id update, even when a session was being
     * edited.
     */
    private void selectItem(String sessionId, String selectedLabel, String selectedTaskId) {
        if (!FocusTimer.chooseItem(mainActivity, sessionId, selectedLabel, selectedTaskId)) {
            mainActivity.toast("当前计时已变化或保存失败，请重试");
            return;
        }
        label = selectedLabel;
        taskId = selectedTaskId;
        mainActivity.refresh();
    }

    /**
     * Each entry closes this menu before it opens its own sheet or screen.
     */
    private void timerMenu() {
        LinearLayout panel = GlassSheet.body(mainActivity);
        GlassSheet sheet = new GlassSheet(mainActivity, "专注设置", panel, null);
        panel.addView(mainActivity.settingsLink("计时与响铃", "", () -> {
            sheet.dismiss();
            settings();
        }));
        panel.addView(mainActivity.settingsLink("专注壁纸", "", () -> {
            sheet.dismiss();
            mainActivity.focusWallpaper();
        }));
        panel.addView(mainActivity.settingsLink("NFC 专注卡片", "", () -> {
            sheet.dismiss();
            nfc();
        }));
        sheet.show();
    }

    /**
     * The text quotes the current focus length. The unbind action appears only when the tag
     * reports a pairing and the `nfc_written` pref is true.
     */
    private void nfc() {
        LinearLayout panel = GlassSheet.body(mainActivity);
        GlassSheet sheet = new GlassSheet(mainActivity, "NFC 专注卡片", panel, null);
        if (tag.supported()) {
            panel.addView(mainActivity.copy("手机解锁并开启 NFC 时，贴卡即可开始 "
                + FocusTimer.duration(mainActivity, FocusTimer.FOCUS) + " 分钟专注。"));
            mainActivity.gap(panel, 10);
            panel.addView(mainActivity.primary("写入卡片", () -> {
                sheet.dismiss();
                tag.bind();
            }));
            if (tag.paired() && prefs.getBoolean("nfc_written", false))
                panel.addView(mainActivity.action("解除绑定", () ->
                    GlassSheet.confirm(mainActivity, "解除 NFC 绑定", "解除后，已写入的卡片将无法启动专注。",
                        "解除", () -> {
                            tag.revoke();
                            sheet.dismiss();
                        })));
        } else {
            panel.addView(mainActivity.copy("这台设备没有 NFC。"));
        }
        sheet.show();
    }

    /**
     * Picks a length up to 180 minutes for the given mode and saves it at once, unlike `settings`,
     * which waits for its save button.
     */
    private void chooseDuration(int value) {
        TimeWheels.duration(mainActivity, FocusTimer.modeName(value) + "时长",
            FocusTimer.duration(mainActivity, value), 180, false, minutes -> {
            prefs.edit().putInt("length:" + value, minutes).apply();
            mainActivity.refresh();
        });
    }

    /**
     * Edits all three lengths and the ring switch in a sheet. The pickers change only the local
     * `lengths` array and the row text, so nothing is written until save. Save then writes
     * everything in one apply and calls `FocusTimer.restore`.
     */
    private void settings() {
        LinearLayout panel = GlassSheet.body(mainActivity);
        LinearLayout actions = GlassSheet.body(mainActivity);
        GlassSheet sheet = new GlassSheet(mainActivity, "番茄钟设置", panel, actions);
        int[] lengths = new int[3];
        for (int i = 0; i < 3; i++) {
            String name = FocusTimer.modeName(i) + "时长";
            lengths[i] = FocusTimer.duration(mainActivity, i);
            // Created with a no-op action; the click listener set below replaces it.
            TextView choice = mainActivity.action(name + "  ·  " + lengths[i] + " 分钟", () -> {});
            // Copy of `i` for the lambda, because the loop variable changes.
            int index = i;
            choice.setOnClickListener(view -> TimeWheels.duration(mainActivity, name, lengths[index], 180, false, minutes -> {
                lengths[index] = minutes;
                choice.setText(name + "  ·  " + minutes + " 分钟");
            }));
            panel.addView(choice);
        }
        mainActivity.gap(panel, 8);
        Switch ring = new Switch(mainActivity);
        ring.setText("计时结束时响铃");
        ring.setTextColor(mainActivity.ink());
        ring.setChecked(prefs.getBoolean("ring", true));
        ring.setMinHeight(mainActivity.dp(44));
        panel.addView(ring, new LinearLayout.LayoutParams(-1, -2));
        actions.addView(mainActivity.primary("保存", () -> {
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < lengths.length; i++) editor.putInt("length:" + i, lengths[i]);
            editor.putBoolean("ring", ring.isChecked()).apply();
            FocusTimer.restore(mainActivity);
            sheet.dismiss();
            mainActivity.refresh();
        }));
        sheet.show();
    }

    /**
     * Runs every 500 ms while this page is attached and the screen is resumed. If the page view
     * was replaced or detached, or the screen is paused, it returns without reposting, which ends
     * the chain.
     */
    private void tick() {
        if (pageView == null || pageView.getParent() != mainActivity.content || !resumed) return;
        if (timeView != null) {
            FocusTimer.Session session = FocusTimer.session(mainActivity);
            // A running session that reaches zero is finished here, and the session is read again,
            // so the status check below sees the new state.
            if (session.status == FocusTimer.RUNNING && FocusTimer.left(mainActivity, session) == 0) {
                FocusTimer.finish(mainActivity, session.id);
                session = FocusTimer.session(mainActivity);
            }
            // Any status change rebuilds the page, and the return skips the repost because
            // `render` posts a fresh tick.
            if (session.status != seenTimerStatus) {
                // After a running focus session ends, a rounds count that is a multiple of 4
                // selects a long break and any other count a short one. For example, 4 gives long
                // and 5 gives short. After a break ends, focus is selected. A change from paused
                // to idle keeps `mode`.
                if (session.status == FocusTimer.IDLE && seenTimerStatus == FocusTimer.RUNNING)
                    mode = session.mode == FocusTimer.FOCUS
                        ? prefs.getInt("rounds", 0) % 4 == 0 ? FocusTimer.LONG : FocusTimer.SHORT
                        : FocusTimer.FOCUS;
                mainActivity.refresh();
                return;
            }
            updateTimerText(session);
        }
        // Redraws the charts when rounds changed since they were rendered.
        if (page == 1 && prefs.getInt("rounds", 0) != renderedRounds) {
            mainActivity.refresh();
            return;
        }
        if (noiseStatus != null) updateNoiseText();
        handler.postDelayed(ticker, 500);
    }

    /**
     * When idle it shows the full length of the selected mode and an empty dial. Otherwise
     * progress is the elapsed fraction. For example, 5 minutes left of 25 gives 1 − 300000 /
     * 1500000 = 0.8.
     */
    private void updateTimerText(FocusTimer.Session session) {
        long left = session.status == FocusTimer.IDLE ? FocusTimer.duration(mainActivity, mode) * 60_000L
            : FocusTimer.left(mainActivity, session);
        timeView.setText(clock(left));
        if (dial != null) {
            dial.progress = session.status == FocusTimer.IDLE ? 0 : 1f - (float) left / (session.minutes * 60_000L);
            dial.invalidate();
        }
        statusView.setText(session.status == FocusTimer.IDLE ? "点击修改时长" :
            session.status == FocusTimer.PAUSED ? "已暂停" : "计时中");
    }

    /**
     * Rounds up to whole seconds, so 59,001 ms shows 01:00 and the display reaches 00:00 only at 0
     * ms. From one hour up it adds an hours field, so 3,725,000 ms becomes 3725 s and shows
     * 01:02:05.
     */
    private String clock(long time) {
        long seconds = (time + 999) / 1000;
        return seconds >= 3600 ? String.format(Locale.ROOT, "%02d:%02d:%02d",
            seconds / 3600, seconds / 60 % 60, seconds % 60)
            : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Lays the sound names out in rows of four with equal weights, so a shorter last row stretches
     * its buttons. Below them comes the player card with name, status, stop timer, volume and the
     * play button.
     */
    private void noise(LinearLayout root) {
        root.addView(mainActivity.heading("环境音"));
        mainActivity.gap(root, 7);
        int sounds = FocusSoundService.NAMES.length;
        for (int offset = 0; offset < sounds; offset += 4) {
            LinearLayout row = mainActivity.row();
            row.setBaselineAligned(false);
            for (int i = 0; i < 4 && offset + i < sounds; i++) {
                int index = offset + i;
                boolean selected = index == selectedSound;
                TextView button = mainActivity.action(FocusSoundService.NAMES[index],
                    () -> chooseSound(index));
                button.setPadding(0, 0, 0, 0);
                button.setTextSize(12);
                button.setSelected(selected);
                button.setTextColor(selected ? mainActivity.accent() : mainActivity.ink());
                if (selected) button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                GradientDrawable surface = mainActivity.bg(selected
                    ? Organizer.tint(mainActivity.accent(), mainActivity.paper(), .14f)
                    : (mainActivity.paper() & 0x00ffffff | 0x9e000000), 14);
                surface.setStroke(mainActivity.dp(1),
                    !mainActivity.isDark() && !selected ? 0xffffffff : mainActivity.line());
                button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(mainActivity.accent() & 0x00ffffff | 0x22000000), surface, null));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (i != 0) params.setMarginStart(mainActivity.dp(6));
                row.addView(button, params);
            }
            root.addView(row);
            mainActivity.gap(root, 6);
        }
        mainActivity.gap(root, 9);
        LinearLayout player = mainActivity.card();
        player.setBackground(mainActivity.glassSurface(9));
        LinearLayout info = mainActivity.row();
        LinearLayout text = mainActivity.column();
        noiseName = mainActivity.heading(FocusSoundService.NAMES[selectedSound]);
        noiseStatus = mainActivity.copy("");
        text.addView(noiseName);
        text.addView(noiseStatus);
        info.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // 0 means no stop timer. Under 60 is shown as minutes, and larger values as h:mm, so 90
        // shows 1:30.
        int duration = prefs.getInt("noiseDuration", 0);
        String stopText = duration == 0 ? "定时关闭"
            : duration < 60 ? duration + " 分钟"
            : String.format(Locale.ROOT, "%d:%02d 小时", duration / 60, duration % 60);
        TextView stop = mainActivity.action(stopText, this::noiseDuration);
        stop.setTextSize(12);
        stop.setContentDescription("定时关闭，" + (duration == 0 ? "手动停止" : duration + " 分钟"));
        stop.setBackground(mainActivity.bg(Organizer.tint(mainActivity.accent(), mainActivity.paper(), .09f), 15));
        info.addView(stop);
        player.addView(info);
        mainActivity.gap(player, 12);
        volumeControl(player);
        mainActivity.gap(player, 5);
        noiseAction = new NoiseButton();
        noiseAction.setOnClickListener(view -> {
            // A `playing` value of 0 or more means a sound is active. After a stop, the text is
            // refreshed 250 ms later so it reads the service's updated state.
            if (FocusSoundService.playing >= 0) {
                FocusSoundService.stop(mainActivity);
                handler.postDelayed(this::updateNoiseText, 250);
            } else {
                startNoise();
            }
        });
        LinearLayout.LayoutParams actionSize = new LinearLayout.LayoutParams(mainActivity.dp(66), mainActivity.dp(66));
        actionSize.gravity = Gravity.CENTER_HORIZONTAL;
        player.addView(noiseAction, actionSize);
        noiseCaption = mainActivity.copy("");
        noiseCaption.setGravity(Gravity.CENTER);
        mainActivity.gap(player, 4);
        player.addView(noiseCaption);
        root.addView(player);
        updateNoiseText();
    }

    /**
     * Picking the current sound does nothing. While playing, it switches to the new index but
     * keeps the existing `stopAt` deadline and the saved volume. Failures only toast, and the
     * refresh redraws the grid either way.
     */
    private void chooseSound(int index) {
        if (selectedSound == index) return;
        selectedSound = index;
        prefs.edit().putInt("noise", index).apply();
        if (FocusSoundService.playing >= 0) {
            try {
                FocusSoundService.playUntil(
                    mainActivity, index, FocusSoundService.stopAt, volumeFraction());
            } catch (RuntimeException exception) {
                mainActivity.toast("暂时无法切换声音");
            }
        }
        mainActivity.refresh();
    }

    /**
     * Builds a styled volume slider. The layer ids `background` and `progress` let the SeekBar
     * clip the gradient layer to the current value, and the thumb offset is half the 18 dp thumb.
     */
    private void volumeControl(LinearLayout player) {
        LinearLayout volume = mainActivity.row();
        TextView label = mainActivity.copy("音量");
        volume.addView(label, new LinearLayout.LayoutParams(mainActivity.dp(30), -2));
        SeekBar bar = new SeekBar(mainActivity);
        bar.setMax(100);
        bar.setContentDescription("环境音音量");
        int fillStart = Organizer.tint(mainActivity.accent(), mainActivity.paper(), .48f);
        GradientDrawable track = mainActivity.bg(Organizer.tint(mainActivity.accent(), mainActivity.paper(), .14f), 5);
        GradientDrawable progress = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{fillStart, mainActivity.accent()});
        progress.setCornerRadius(mainActivity.dp(5));
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
            track, new ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL)});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        for (int i = 0; i < layers.getNumberOfLayers(); i++) {
            layers.setLayerHeight(i, mainActivity.dp(8));
            layers.setLayerGravity(i, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        bar.setProgressDrawable(layers);
        GradientDrawable thumb = mainActivity.bg(mainActivity.paper(), 11);
        thumb.setSize(mainActivity.dp(18), mainActivity.dp(18));
        thumb.setStroke(mainActivity.dp(2), mainActivity.accent());
        bar.setThumb(thumb);
        bar.setThumbOffset(mainActivity.dp(9));
        bar.setSplitTrack(false);
        bar.setPadding(mainActivity.dp(11), 0, mainActivity.dp(11), 0);
        bar.setProgress(prefs.getInt("noiseVolume", 30));
        volume.addView(bar, new LinearLayout.LayoutParams(0, mainActivity.dp(44), 1));
        TextView value = mainActivity.text(bar.getProgress() + "%", 12, mainActivity.accent());
        value.setGravity(Gravity.END);
        volume.addView(value, new LinearLayout.LayoutParams(mainActivity.dp(40), -2));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seek, int progress, boolean byUser) {
                // Only user drags are saved and sent to the service as a 0..1 fraction, so 45
                // becomes 0.45. Programmatic changes are ignored.
                if (!byUser) return;
                value.setText(progress + "%");
                prefs.edit().putInt("noiseVolume", progress).apply();
                FocusSoundService.changeVolume(progress / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar seek) {}
            @Override public void onStopTrackingTouch(SeekBar seek) {}
        });
        player.addView(volume);
    }

    /**
     * Picks a stop time up to `FocusSoundService.MAX_MINUTES`, saves it, passes it to `retime` for
     * any running playback, and refreshes the label.
     */
    private void noiseDuration() {
        int current = prefs.getInt("noiseDuration", 0);
        TimeWheels.duration(mainActivity, "定时关闭", current, FocusSoundService.MAX_MINUTES, true, minutes -> {
            prefs.edit().putInt("noiseDuration", minutes).apply();
            FocusSoundService.retime(minutes);
            mainActivity.refresh();
        });
    }

    /**
     * Saved volume as a fraction; the default of 30 gives 0.3.
     */
    private float volumeFraction() {
        return prefs.getInt("noiseVolume", 30) / 100f;
    }

    private void startNoise() {
        try {
            FocusSoundService.play(mainActivity, selectedSound,
                prefs.getInt("noiseDuration", 0), volumeFraction());
            // Placeholder text only; the next tick's `updateNoiseText` shows the real state.
            if (noiseStatus != null) noiseStatus.setText("正在启动播放");
        } catch (RuntimeException exception) {
            mainActivity.toast("暂时无法启动声音播放");
        }
    }

    /**
     * Reads the service's static state. The name shows the playing sound when one is active, which
     * may differ from the selected one.
     */
    private void updateNoiseText() {
        if (noiseStatus == null) return;
        int playing = FocusSoundService.playing;
        long stopAt = FocusSoundService.stopAt;
        noiseAction.showPlaying(playing >= 0);
        noiseCaption.setText(playing >= 0 ? "停止" : "播放");
        noiseName.setText(FocusSoundService.NAMES[playing >= 0 ? playing : selectedSound]);
        // `stopAt` is compared with `elapsedRealtime`, and 0 means no stop timer. The remaining
        // time is floored at 0 before formatting.
        if (playing >= 0) {
            noiseStatus.setText("播放中" + (stopAt > 0
                ? " · " + clock(Math.max(0, stopAt - SystemClock.elapsedRealtime())) + " 后关闭" : ""));
        } else {
            // When nothing is playing, a non-empty service error replaces the idle text.
            String error = FocusSoundService.error();
            noiseStatus.setText(error.isEmpty() ? "当前未播放" : error);
        }
    }

    /**
     * Round gradient button that draws a play triangle or a stop square, with path units in dp
     * that `onDraw` scales by display density.
     */
    private final class NoiseButton extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path play = new Path();
        private boolean playing;

        NoiseButton() {
            super(mainActivity);
            int soft = Organizer.tint(mainActivity.accent(), mainActivity.paper(), .69f);
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{soft, mainActivity.accent()});
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(mainActivity.dp(1), Organizer.tint(mainActivity.accent(), mainActivity.paper(), .24f));
            setBackground(new RippleDrawable(ColorStateList.valueOf(0x40ffffff), shape, null));
            setElevation(mainActivity.dp(3));
            setFocusable(true);
            setContentDescription("播放环境音");
            paint.setColor(mainActivity.isDark() ? mainActivity.base() : 0xffffffff);
            play.moveTo(-5, -10);
            play.lineTo(11, 0);
            play.lineTo(-5, 10);
            play.close();
        }

        /**
         * Redraws and updates the spoken label only when the state actually flips.
         */
        void showPlaying(boolean value) {
            if (value == playing) return;
            playing = value;
            setContentDescription(value ? "停止环境音" : "播放环境音");
            invalidate();
        }

        /**
         * Reported as a Button so accessibility services announce it as one.
         */
        @Override public CharSequence getAccessibilityClassName() {
            return Button.class.getName();
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            // Moves the origin to the centre and scales by density, so the 16 dp square and the
            // triangle are centred at any screen density.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            float scale = mainActivity.getResources().getDisplayMetrics().density;
            canvas.scale(scale, scale);
            if (playing) canvas.drawRoundRect(-8, -8, 8, 8, 2.5f, 2.5f, paint);
            else canvas.drawPath(play, paint);
            canvas.restore();
        }
    }

    /**
     * Timer ring, hidden from accessibility because the time text carries the information.
     * `progress` is set by `updateTimerText`.
     */
    private final class Dial extends View {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        float progress;

        Dial() {
            super(mainActivity);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            // The radius is 45% of the shorter side, leaving room for the 3 dp stroke.
            float radius = Math.min(getWidth(), getHeight()) * .45f;
            float x = getWidth() / 2f, y = getHeight() / 2f;
            // The fill keeps the tint's RGB with alpha 0x74.
            pen.setColor(0x74000000
                | (Organizer.tint(mainActivity.accent(), mainActivity.paper(), .08f) & 0x00ffffff));
            pen.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, radius, pen);
            pen.setStrokeWidth(mainActivity.dp(3));
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setColor(Organizer.tint(mainActivity.accent(), mainActivity.paper(), .27f));
            canvas.drawCircle(x, y, radius, pen);
            // The arc sweeps clockwise from 12 o'clock (−90°) and is capped at a full circle, so
            // 0.8 draws 288°.
            if (progress > 0) {
                pen.setColor(mainActivity.accent());
                canvas.drawArc(new RectF(x - radius, y - radius, x + radius, y + radius),
                    -90, Math.min(progress, 1) * 360, false, pen);
            }
        }
    }
}
