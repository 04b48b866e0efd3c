package cn.obtara.liuguang.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns countdown storage, presentation, and editing. */
final class Countdowns {
    /**
     * Reminder times are stored as HH:mm. Seconds are always dropped.
     */
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

    private final Main host;
    private final SharedPreferences store;

    Countdowns(Main host) {
        this.host = host;
        store = host.getSharedPreferences("countdown-days", Context.MODE_PRIVATE);
    }

    /** Returns the stored countdown collection. */
    JSONArray load() {
        // Unreadable stored JSON yields an empty list instead of an error.
        try { return new JSONArray(store.getString("items", "[]")); }
        catch (Exception exception) { return new JSONArray(); }
    }

    /** Replaces the stored collection after validating it. */
    boolean restore(JSONArray values) {
        // Import is all-or-nothing. Any invalid entry returns false and leaves the stored list
        // untouched. The 500 cap matches the editor's limit.
        if (values.length() > 500) return false;
        try {
            JSONArray restored = new JSONArray();
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < values.length(); index += 1) {
                JSONObject item = values.getJSONObject(index);
                String id = item.getString("id");
                String title = item.getString("title").trim();
                // Throws on a non-ISO date, which rejects the whole import.
                String date = LocalDate.parse(item.getString("date")).toString();
                String time = item.optString("time");
                // Ids must be 1 to 120 characters and unique within the import. Titles, after
                // trimming, must be 1 to 80 characters, the same limit the editor enforces.
                if (id.isEmpty() || id.length() > 120 || !ids.add(id)
                    || title.isEmpty() || title.length() > 80) return false;
                // Time is optional. A value such as "09:00:30" is stored as "09:00". An empty
                // value means no reminder.
                if (!time.isEmpty()) time = LocalTime.parse(time).format(MINUTE);
                restored.put(new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("date", date)
                    .put("time", time));
            }
            // commit writes synchronously and reports whether the write succeeded.
            return store.edit().putString("items", restored.toString()).commit();
        } catch (Exception exception) { return false; }
    }

    String summary() {
        List<JSONObject> days = sorted();
        // Shows the entry nearest to today, whether past or future.
        return days.isEmpty() ? "记录考试、纪念日或其他重要日期" : days.get(0).optString("title") + " · " + label(days.get(0));
    }

    private List<JSONObject> sorted() {
        LocalDate today = LocalDate.now();
        JSONArray source = load();
        List<JSONObject> rows = new ArrayList<>();
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject row = source.optJSONObject(index);
            if (row == null) continue;
            try {
                // Rows with unparsable dates are dropped here so the comparator's parse cannot
                // throw.
                LocalDate.parse(row.getString("date"));
                rows.add(row);
            } catch (Exception ignored) {
                // Skip entries with malformed dates.
            }
        }
        // Sorts by absolute distance from today. An entry 2 days past comes before one 5 days
        // ahead. The sort is stable, so ties keep stored order.
        rows.sort(Comparator.comparingLong(row ->
            Math.abs(ChronoUnit.DAYS.between(today, LocalDate.parse(row.optString("date"))))));
        return rows;
    }

    private String label(JSONObject row) {
        long days = ChronoUnit.DAYS.between(
            LocalDate.now(),
            LocalDate.parse(row.optString("date"))
        );
        // A date of tomorrow gives "还有 1 天". Yesterday gives "已过 1 天".
        if (days > 0) return "还有 " + days + " 天";
        if (days == 0) return "就是今天";
        return "已过 " + (-days) + " 天";
    }

    void open() {
        LinearLayout content = GlassSheet.body(host);
        LinearLayout actions = GlassSheet.body(host);
        GlassSheet sheet = new GlassSheet(host, "倒数日", content, actions);
        List<JSONObject> rows = sorted();
        if (rows.isEmpty()) content.addView(host.copy("还没有倒数日。"));
        for (JSONObject row : rows) {
            String detail = row.optString("date");
            if (!row.optString("time").isEmpty()) detail += " · " + row.optString("time") + " 提醒";
            LinearLayout item = host.row();
            // Keeps the paper colour's RGB and replaces its alpha with 0xb8.
            item.setBackground(host.bg(host.paper() & 0xffffff | 0xb8000000, 15));
            item.setPadding(host.dp(12), host.dp(11), host.dp(12), host.dp(11));
            LinearLayout text = host.column();
            text.addView(host.heading(row.optString("title")));
            text.addView(host.copy(detail));
            item.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            item.addView(host.text(label(row), 15, host.accent()));
            item.setFocusable(true);
            item.setOnClickListener(ignored -> { sheet.dismiss(); edit(row); });
            content.addView(item);
            host.gap(content, 7);
        }
        actions.addView(host.primary("＋ 添加倒数日", () -> { sheet.dismiss(); edit(null); }));
        sheet.show();
    }

    private void edit(JSONObject original) {
        // One-element arrays let the picker callbacks update the selection. A new entry defaults
        // to tomorrow at 09:00.
        LocalDate[] selectedDate = {original == null ? LocalDate.now().plusDays(1) : LocalDate.parse(original.optString("date"))};
        LocalTime[] selectedTime = {original == null || original.optString("time").isEmpty() ? LocalTime.of(9, 0) : LocalTime.parse(original.optString("time"))};
        LinearLayout content = GlassSheet.body(host);
        EditText title = host.field("名称，例如期末考试", original == null ? "" : original.optString("title"));
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        content.addView(title); host.gap(content, 8);
        TextView date = host.button(selectedDate[0].toString(), () -> {});
        date.setOnClickListener(ignored -> TimeWheels.date(host, selectedDate[0], value -> {
            selectedDate[0] = value;
            date.setText(value.toString());
        }));
        content.addView(date);
        Switch remind = new Switch(host);
        remind.setText("到期时发送通知");
        remind.setTextColor(host.ink());
        remind.setChecked(original != null && !original.optString("time").isEmpty());
        remind.setMinHeight(host.dp(45));
        content.addView(remind, new LinearLayout.LayoutParams(-1, -2));
        TextView time = host.button(selectedTime[0].format(MINUTE), () -> {});
        time.setOnClickListener(ignored -> TimeWheels.clock(host, selectedTime[0], value -> {
            selectedTime[0] = value;
            time.setText(value.format(MINUTE));
        }));
        content.addView(time);
        time.setVisibility(remind.isChecked() ? View.VISIBLE : View.GONE);
        remind.setOnCheckedChangeListener((ignored, checked) ->
            time.setVisibility(checked ? View.VISIBLE : View.GONE));
        LinearLayout actions = host.row();
        actions.setPadding(host.dp(22), 0, host.dp(22), host.dp(16));
        GlassSheet sheet = new GlassSheet(host, original == null ? "添加倒数日" : "编辑倒数日", content, actions);
        // Any dismissal, including after save or delete, reopens the list unless the activity is
        // going away.
        sheet.setOnDismissListener(ignored -> {
            if (!host.isFinishing() && !host.isDestroyed()) open();
        });
        if (original != null) {
            actions.addView(host.action("删除", () -> GlassSheet.confirm(host, "删除倒数日",
                "确定删除这个倒数日？", "删除", () -> {
                    // The sheet closes only after a successful write. replace() already shows the
                    // failure toast.
                    if (replace(original.optString("id"), null)) sheet.dismiss();
                })));
        }
        actions.addView(host.primary("保存倒数日", () -> {
            String value = title.getText().toString().trim();
            if (value.isEmpty()) { title.setError("请填写名称"); return; }
            // The 500 cap applies only to new entries. Edits are never blocked by it.
            if (original == null && load().length() >= 500) {
                host.toast("最多保存 500 个倒数日");
                return;
            }
            // With notification on, the chosen date and time must lie in the future.
            if (remind.isChecked()
                && !LocalDateTime.of(selectedDate[0], selectedTime[0]).isAfter(LocalDateTime.now())) {
                host.toast("请选择将来的提醒时间，或关闭到期通知");
                return;
            }
            try {
                String id = original == null ? UUID.randomUUID().toString() : original.optString("id");
                JSONObject row = new JSONObject()
                    .put("id", id)
                    .put("title", value)
                    .put("date", selectedDate[0].toString())
                    .put("time", remind.isChecked() ? selectedTime[0].format(MINUTE) : "");
                if (replace(id, row)) sheet.dismiss();
            } catch (Exception exception) { host.toast("保存倒数日失败"); }
        }), new LinearLayout.LayoutParams(0, -2, 1));
        sheet.show();
    }

    /** Replaces or removes one countdown and notifies the host of the change. */
    private boolean replace(String id, JSONObject replacement) {
        // Drops every row with this id and appends the replacement at the end. A null replacement
        // deletes. Stored order is irrelevant because display re-sorts.
        JSONArray source = load();
        JSONArray rows = new JSONArray();
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject row = source.optJSONObject(index);
            if (row != null && !id.equals(row.optString("id"))) rows.put(row);
        }
        if (replacement != null) rows.put(replacement);
        if (!store.edit().putString("items", rows.toString()).commit()) {
            host.toast("无法写入倒数日");
            return false;
        }
        // Runs only after a successful write, so reminder scheduling and the screen follow the
        // stored list.
        host.onReminderStateChanged();
        host.refresh();
        return true;
    }
}
