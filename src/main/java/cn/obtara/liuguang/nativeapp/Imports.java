/*
 * Handles the backup menu and the course import by starting system document pickers and acting on
 * the results that Main forwards from onActivityResult. A backup builds its JSON text first and
 * keeps it in pending until the create-document result names a file, which is then written. A
 * restore reads the chosen file, merges its state, passes focus data on and appends countdowns
 * whose ids are new. A course import reads the file, picks the Excel or text parser by display
 * name, shows what was recognised, and then keeps or replaces the existing courses.
 */
package cn.obtara.liuguang.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Files the user picks: backups (the state with focus data and countdowns) written out and read
 * back, and course files turned into courses.
 */
final class Imports {
    /**
     * result claims only these three request codes; for any other code it returns false and does
     * nothing.
     */
    private static final int BACKUP = 381, RESTORE = 382, COURSES = 383;
    private final Main host;
    /** The backup text waiting for the file the user is choosing. */
    private String pending;

    Imports(Main host) {
        this.host = host;
    }

    void menu() {
        LinearLayout panel = GlassSheet.body(host);
        GlassSheet sheet = new GlassSheet(host, "备份与恢复", panel, null);
        panel.addView(host.copy("备份包含课程、记事、待办、专注记录和倒数日。导入时与本机资料合并，不会删除现有内容。"));
        host.gap(panel, 8);
        panel.addView(host.settingsLink("导出备份", "保存为 JSON 文件", () -> { sheet.dismiss(); backup(host.state()); }));
        panel.addView(host.settingsLink("导入备份", "选择以前导出的文件", () -> { sheet.dismiss(); pick(RESTORE); }));
        sheet.show();
    }

    /**
     * The whole envelope is serialised here, before the picker opens, because the file is written
     * later in result, once the user has chosen where it goes.
     */
    void backup(JSONObject state) {
        try {
            pending = ProfilesData.object("format", "liuguang-native-backup", "version", 1,
                "exportedAt", Instant.now().toString(), "state", state,
                "focus", host.focus.backupData(), "countdowns", host.countdowns.load()).toString();
            host.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json").putExtra(Intent.EXTRA_TITLE, "流光备份-" + LocalDate.now() + ".json"), BACKUP);
        } catch (RuntimeException e) { host.toast("无法打开文件保存位置"); }
    }

    /** The course import: a JSON, CSV/TSV, HTML, .xls or .xlsx file. */
    void courses() { pick(COURSES); }

    private void pick(int request) {
        try {
            host.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), request);
        } catch (RuntimeException e) { host.toast("无法打开文件选择器"); }
    }

    /**
     * Returns true for each of its own codes, even when nothing was picked, so the caller knows
     * the result was consumed.
     */
    boolean result(int requestCode, int resultCode, Intent data) {
        if (requestCode != BACKUP && requestCode != RESTORE && requestCode != COURSES) return false;
        // A cancelled picker, or one that returns no data, gives a null uri and the result is
        // dropped quietly.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) return true;
        try {
            if (requestCode == BACKUP) {
                // Mode "wt" truncates the target, so an older, longer file leaves no trailing
                // bytes after the new text.
                try (OutputStream out = host.getContentResolver().openOutputStream(uri, "wt")) {
                    out.write(pending.getBytes(StandardCharsets.UTF_8));
                }
                host.toast("备份已导出");
            } else if (requestCode == RESTORE) restore(new String(read(uri), StandardCharsets.UTF_8));
            else {
                String name = name(uri);
                // The parser is chosen by the case-sensitive suffix of the display name: "课表.xlsx"
                // goes to excel as raw bytes, while "课表.csv" or "A.XLSX" is decoded as UTF-8 text.
                show(name.endsWith(".xls") || name.endsWith(".xlsx") ? ImportsCourse.excel(name, read(uri))
                    : ImportsCourse.text(new String(read(uri), StandardCharsets.UTF_8)));
            }
        } catch (IllegalArgumentException e) {
            // The thrown message is toasted unchanged, so its text is what the user reads.
            host.toast(e.getMessage());
        } catch (Exception e) {
            // Any other failure, including a malformed backup or a missing "state" key, gets a
            // generic toast chosen by request.
            host.toast(requestCode == BACKUP ? "备份未能写入" : "文件无法读取");
        }
        return true;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = host.getContentResolver().openInputStream(uri)) {
            // 48 << 20 is 50,331,648 bytes, the 48 MiB limit handed to ProfilesApi.read.
            return ProfilesApi.read(in, 48 << 20);
        }
    }

    /**
     * Uses the provider's display name; if the query throws or returns no row, it falls back to
     * the last path segment, and to "" when even that is missing, which sends the file to the text
     * parser.
     */
    private String name(Uri uri) {
        try (Cursor cursor = host.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (RuntimeException ignored) {}
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    /**
     * The state is merged into the current one; focus data and countdowns then check their own
     * parts. Countdowns already present by id stay as they are.
     */
    private void restore(String text) throws Exception {
        JSONObject backup = new JSONObject(text);
        // When the merged state is refused, the method stops before touching focus data or
        // countdowns.
        if (!host.save(ProfilesData.merge(host.state(), backup.getJSONObject("state")))) return;
        host.focus.restoreData(backup.optJSONObject("focus"));
        JSONArray incoming = backup.optJSONArray("countdowns"), days = host.countdowns.load();
        boolean countdowns = true;
        if (incoming != null) {
            Set<String> ids = new HashSet<>();
            // Countdowns without an id contribute "" to the set.
            for (int i = 0; i < days.length(); i++) ids.add(days.getJSONObject(i).optString("id"));
            for (int i = 0; i < incoming.length(); i++)
                if (!ids.contains(incoming.optJSONObject(i) == null ? "" : incoming.getJSONObject(i).optString("id"))) days.put(incoming.get(i));
            countdowns = host.countdowns.restore(days);
        }
        // save already replanned reminders, but before the countdowns were merged, so they are
        // planned again here.
        host.onReminderStateChanged();
        host.refresh();
        host.toast(countdowns ? "备份已导入并与本机资料合并" : "备份已导入，倒数日格式有误未导入");
    }

    private void show(ImportsCourse.Result result) {
        LinearLayout panel = GlassSheet.body(host), footer = host.row();
        footer.setPadding(host.dp(22), 0, host.dp(22), host.dp(16));
        // The footer with both buttons is attached only when at least one course was found.
        GlassSheet sheet = new GlassSheet(host, "导入课表", panel, result.courses.isEmpty() ? null : footer);
        panel.addView(host.heading(result.courses.isEmpty() ? "没有识别到课程" : "识别到 " + result.courses.size() + " 门课程"));
        for (String warning : result.warnings) panel.addView(host.copy(warning));
        footer.addView(host.action("保留现有课程", () -> { sheet.dismiss(); apply(result, true); }));
        // Weight 1 with zero width lets the replace button take the space left beside the keep
        // button.
        footer.addView(host.primary("替换现有课程", () -> { sheet.dismiss(); apply(result, false); }), new LinearLayout.LayoutParams(0, -2, 1));
        sheet.show();
    }

    /**
     * keep is true from 保留现有课程 and false from 替换现有课程; both go through ImportsCourse.combine.
     */
    private void apply(ImportsCourse.Result result, boolean keep) {
        JSONObject next = host.state();
        try {
            next.put("courses", ImportsCourse.combine(next.getJSONArray("courses"), result.courses, keep));
        } catch (Exception e) { return; }
        // A refused save is toasted by Profiles, so only success is reported here.
        if (host.save(next)) {
            host.refresh();
            host.toast("课表已导入");
        }
    }
}
