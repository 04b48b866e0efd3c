/*
 * Builds the course timetable, notes and task pages into the host's content layout, and opens
 * bottom sheets for viewing, editing and deleting each kind of record. All data lives in the
 * host's JSON state. Readers take arrays and the settings object straight from host.state(), while
 * every change edits a deep copy of the whole state and passes it to host.save; when that
 * succeeds, host.refresh rebuilds the page, which calls render again. The Form, Choice, DateField
 * and ChoiceTime helpers build editor fields whose current values are read only when the save
 * button runs. Filters, search text, sort order and the viewed week are kept in fields of this
 * object and are never saved.
 */
package cn.obtara.liuguang.nativeapp;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Organizer {
    /**
     * Minute-precision local date-time text as stored in due times and reminders;
     * LocalDateTime.parse in dateTime reads the same form back, since ISO parsing accepts a value
     * without seconds.
     */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm");
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("M月d日 HH:mm");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Indexed 0 to 6 for stored weekday values 1 to 7, Monday first, which matches
     * DayOfWeek.getValue as used in nextLesson.
     */
    private static final String[] DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    /**
     * REPEAT holds the stored keys and REPEAT_NAMES the matching labels at the same index; indexOf
     * falls back to 0, so a missing or unknown repeat key is treated as the first entry.
     */
    private static final String[] REPEAT = {"none", "daily", "weekly", "monthly"};
    private static final String[] REPEAT_NAMES = {"不重复", "每天", "每周", "每月"};
    /**
     * COLOR_KEYS, COLOR_NAMES and COLORS are parallel arrays of six entries; records store the
     * key, and the colour comes from the same index.
     */
    private static final String[] COLOR_KEYS = {"lavender", "blue", "mint", "peach", "pink", "yellow"};
    private static final String[] COLOR_NAMES = {"薰衣草", "晴空蓝", "薄荷绿", "杏桃色", "浅樱粉", "柠檬黄"};
    private static final int[] COLORS = {0xFFA592DE, 0xFF78B8E8, 0xFF69BAAA, 0xFFEAA681, 0xFFDC91B0, 0xFFD8B45C};
    /**
     * Matches a room code at the very end of the text: either one to three Latin letters, an
     * optional space or hyphen and two to five digits, or two to five digits optionally followed
     * by 室. For "北区教学 A 203", the first match starts at "A", so roomCode gives "A203" and
     * roomCampus gives "北区".
     */
    private static final Pattern ROOM = Pattern.compile("([A-Za-z]{1,3}[ -]?\\d{2,5}|\\d{2,5}(?:室)?)$");

    private final Main host;
    /**
     * Starts at -1 so that the first render always counts as a page change and resets that page's
     * view state.
     */
    private int lastPage = -1;
    private String noteFilter = "all";
    private String noteQuery = "";
    private String taskFilter = "all";
    private String taskQuery = "";
    /**
     * Index into the four sort labels: 0 by date, 1 by priority, 2 by creation time, 3 by title;
     * taskResults applies the matching comparator.
     */
    private int taskSort;
    /**
     * Zero means the timetable follows the current teaching week; a positive value is a week the
     * user has moved to or picked.
     */
    private int weekOverride;
    /**
     * The result container of the notes or tasks page, replaced on each page build; search
     * callbacks refill only this container, so typing does not recreate the search field.
     */
    private LinearLayout results;

    Organizer(Main host) {
        this.host = host;
    }

    /**
     * Page numbers are 0 for courses, 1 for notes and 2 for tasks; passing null to an editor opens
     * it empty for a new record, and any other page number does nothing.
     */
    void add(int page) {
        if (page == 0) courseEditor(null);
        if (page == 1) noteEditor(null);
        if (page == 2) taskEditor(null);
    }

    void courseMenu() {
        GlassSheet.choices(
                host,
                "课表设置",
                new String[]{"导入课表", "学期和作息", "全部课程"},
                -1,
                index -> {
                    if (index == 0) host.editImport();
                    if (index == 1) editSemester();
                    if (index == 2) manageCourses();
                }
        );
    }

    /**
     * View state is reset only when the page changes: entering the timetable returns to the
     * current week, and entering tasks clears the task filter and search. The notes filter and
     * query survive page switches.
     */
    void render(int page) {
        if (lastPage != page) {
            if (page == 0) weekOverride = 0;
            if (page == 2) {
                taskFilter = "all";
                taskQuery = "";
            }
        }
        lastPage = page;
        if (page == 0) courses();
        if (page == 1) notes();
        if (page == 2) tasks();
    }

    /**
     * Accepts targets of the form "note-<id>", "task-<id>" and "class-<id>-<suffix>"; it switches
     * the host to the right page before opening the sheet, and an unknown prefix or id does
     * nothing.
     */
    void open(String target) {
        if (target == null) return;
        if (target.startsWith("note-")) {
            JSONObject note = find(array("notes"), target.substring(5));
            if (note != null) {
                host.go(1);
                noteEditor(note);
            }
        } else if (target.startsWith("task-")) {
            JSONObject task = find(array("tasks"), target.substring(5));
            if (task != null) {
                host.go(2);
                taskEditor(task);
            }
        } else if (target.startsWith("class-")) {
            // For courses the id runs from after the prefix up to the last hyphen, so ids that
            // contain hyphens stay whole: "class-ab-cd-3" yields "ab-cd". A separator below 6
            // means that no hyphen follows the prefix.
            int separator = target.lastIndexOf('-');
            if (separator < 6) return;
            JSONObject course = find(array("courses"), target.substring(6, separator));
            if (course != null) {
                host.go(0);
                courseDetail(course);
            }
        }
    }

    /**
     * Trims the text and returns the matched code with spaces removed, so "A 203" becomes "A203"
     * while "A-203" keeps its hyphen; without a match it returns the untrimmed input.
     */
    static String roomCode(String value) {
        Matcher matcher = ROOM.matcher(value.trim());
        return matcher.find() ? matcher.group(1).replace(" ", "") : value;
    }

    /**
     * Returns the trimmed text before the room code, with the long form 北区教学 shortened to 北区; this
     * is an empty string when no room code is found.
     */
    static String roomCampus(String value) {
        String text = value.trim();
        Matcher matcher = ROOM.matcher(text);
        return matcher.find()
                ? text.substring(0, matcher.start()).replace("北区教学", "北区").trim()
                : "";
    }

    /**
     * Blends each colour channel linearly from paper (amount 0) towards pick (amount 1) and
     * returns an opaque colour. For example, a paper red of 255, a pick red of 165 and an amount
     * of 0.25 give 255 - 90 × 0.25 = 232.5, which rounds to 233.
     */
    static int tint(int pick, int paper, float amount) {
        return Color.rgb(
                Math.round(Color.red(paper) + (Color.red(pick) - Color.red(paper)) * amount),
                Math.round(Color.green(paper) + (Color.green(pick) - Color.green(paper)) * amount),
                Math.round(Color.blue(paper) + (Color.blue(pick) - Color.blue(paper)) * amount)
        );
    }

    /**
     * An unknown or missing key falls back to the first colour through indexOf. On a paper whose
     * red channel is below 90, the blend amount is 0.24 instead of 0.25, which keeps the result
     * slightly closer to the paper.
     */
    static int courseTone(Main host, String key) {
        int index = indexOf(COLOR_KEYS, key);
        float amount = Color.red(host.paper()) < 90 ? 0.24f : 0.25f;
        return tint(COLORS[index], host.paper(), amount);
    }

    /**
     * Returns 0 when the key is absent or null, because equals(null) is false; callers rely on
     * this to default to the first entry.
     */
    private static int indexOf(String[] values, String key) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(key)) return i;
        }
        return 0;
    }

    /**
     * Returns the live settings object held by the host state, so callers only read it; all edits
     * go through jsonCopy.
     */
    private JSONObject settings() {
        return host.state().optJSONObject("settings");
    }

    private JSONArray array(String key) {
        return host.state().optJSONArray(key);
    }

    /**
     * Collects the object entries of an array, skipping entries that are not objects, and returns
     * an empty list for a null array. The list holds the array's own JSONObject instances, so
     * editing them edits the array.
     */
    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> output = new ArrayList<>();
        if (array == null) return output;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) output.add(object);
        }
        return output;
    }

    /**
     * Returns the first object whose "id" text equals the given id, or null when there is none.
     */
    private static JSONObject find(JSONArray array, String id) {
        for (JSONObject object : objects(array)) {
            if (id.equals(object.optString("id"))) return object;
        }
        return null;
    }

    /**
     * Makes a deep copy by serialising and parsing again, so nested arrays and objects in the copy
     * are independent of the source; null yields a new empty object.
     */
    private static JSONObject jsonCopy(JSONObject object) {
        if (object == null) return new JSONObject();
        try {
            return new JSONObject(object.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Turns the checked JSONException into an unchecked one, so that save lambdas and listeners
     * can call it without declaring the exception.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * A null expected record means a new one, which gets a fresh UUID id. Otherwise the record is
     * looked up again by id in the current state and copied, so changes saved since the sheet
     * opened are kept and the live state is not touched. If the record has been deleted meanwhile,
     * the exception message is shown as a toast by Form.show.
     */
    private JSONObject latestRecord(String collection, JSONObject expected) {
        if (expected == null) {
            JSONObject added = new JSONObject();
            put(added, "id", id());
            return added;
        }
        JSONObject found = find(array(collection), expected.optString("id"));
        if (found == null) {
            throw new IllegalArgumentException("这条记录已删除，请返回列表");
        }
        return jsonCopy(found);
    }

    /**
     * Works on a copy of the whole state. A record with the same id is replaced at its position,
     * which keeps the list order; otherwise the record is appended. The returned save result tells
     * Form.show whether to close the sheet.
     */
    private boolean saveRecord(String collection, JSONObject replacement) {
        JSONObject next = jsonCopy(host.state());
        JSONArray records = next.optJSONArray(collection);
        try {
            for (int i = 0; i < records.length(); i++) {
                if (records.getJSONObject(i).optString("id").equals(replacement.optString("id"))) {
                    records.put(i, replacement);
                    return save(next);
                }
            }
            records.put(replacement);
            return save(next);
        } catch (JSONException error) {
            throw new IllegalArgumentException("无法保存该记录");
        }
    }

    /**
     * Returns false without refreshing when the host rejects the new state; on success the page is
     * rebuilt from it.
     */
    private boolean save(JSONObject nextState) {
        if (!host.save(nextState)) return false;
        host.refresh();
        return true;
    }

    /**
     * Asks for confirmation first and searches the state only after that, so it uses the state as
     * it is at confirmation. Only the first record with the matching id is removed, and nothing is
     * saved when the record is already gone.
     */
    private void delete(String collection, JSONObject expected, String label) {
        GlassSheet.confirm(host, "删除" + label, "确定删除这条" + label + "？", "删除", () -> {
            JSONObject next = jsonCopy(host.state());
            JSONArray records = next.optJSONArray(collection);
            for (int i = 0; i < records.length(); i++) {
                JSONObject object = records.optJSONObject(i);
                if (object != null && expected.optString("id").equals(object.optString("id"))) {
                    records.remove(i);
                    save(next);
                    return;
                }
            }
        });
    }

    /**
     * Returns null for text that is not an ISO date, including the empty string that optString
     * gives for a missing key.
     */
    private static LocalDate date(String value) {
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException error) {
            return null;
        }
    }

    /**
     * Returns null for text that is not an ISO local date-time, including an empty string for an
     * unset reminder or due time.
     */
    private static LocalDateTime dateTime(String value) {
        try {
            return LocalDateTime.parse(value);
        } catch (DateTimeParseException error) {
            return null;
        }
    }

    /**
     * Returns 0 when no semester start is set; otherwise the week number comes from
     * OrganizerRules.weekOf, comparing the start with today.
     */
    private int currentWeek() {
        LocalDate first = date(settings().optString("semesterStart"));
        return first == null ? 0 : OrganizerRules.weekOf(first, LocalDate.now());
    }

    /**
     * Moves from the viewed week, which is the override or else the actual week, and clamps the
     * result to 1 through the semester length. For example, with 20 weeks while viewing week 20, a
     * move of +1 stays at 20 and returns without a refresh. Before term starts (week 0), +1 moves
     * to week 1.
     */
    private void moveWeek(int delta) {
        int total = settings().optInt("semesterWeeks", 20);
        int shown = Math.max(1, Math.min(total, (weekOverride == 0 ? currentWeek() : weekOverride) + delta));
        if (shown == (weekOverride == 0 ? currentWeek() : weekOverride)) return;
        weekOverride = shown;
        refreshCoursePosition();
    }

    /**
     * Records the scroll offset before the rebuild and restores it in a posted runnable, which
     * runs after the new content has been laid out; changing the week then keeps the same place on
     * screen instead of jumping to the top.
     */
    private void refreshCoursePosition() {
        int scroll = host.content.getParent() instanceof ScrollView
                ? ((ScrollView) host.content.getParent()).getScrollY() : 0;
        host.refresh();
        if (host.content.getParent() instanceof ScrollView) {
            ScrollView scroller = (ScrollView) host.content.getParent();
            scroller.post(() -> scroller.scrollTo(0, scroll));
        }
    }

    /**
     * Adds the 12dp gap even when the text is empty, so the spacing under the title stays the
     * same.
     */
    private void caption(String value) {
        if (!value.isEmpty()) host.content.addView(host.copy(value));
        host.gap(host.content, 12);
    }

    /**
     * Gives each button equal weight with 3dp side margins, so the buttons in a row share its
     * width evenly.
     */
    private void addButton(LinearLayout row, String text, Runnable action) {
        TextView button = host.button(text, action);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
        layout.setMargins(host.dp(3), 0, host.dp(3), 0);
        row.addView(button, layout);
    }

    /**
     * Adds the child at full width and puts a 9dp gap after it, which spaces out the cards in a
     * list.
     */
    private void card(LinearLayout parent, LinearLayout child) {
        parent.addView(child, new LinearLayout.LayoutParams(-1, -2));
        host.gap(parent, 9);
    }

    /**
     * Builds a card with a bold title and body text, used as the empty-state placeholder in lists.
     */
    private void empty(LinearLayout parent, String title, String body) {
        LinearLayout card = host.card();
        TextView heading = host.text(title, 16, host.ink());
        heading.setTypeface(null, Typeface.BOLD);
        card.addView(heading);
        host.gap(card, 5);
        card.addView(host.copy(body));
        card(parent, card);
    }

    /**
     * Builds the timetable page: a header for moving between weeks, a caption with the semester
     * name, then either a setup prompt, an out-of-term notice, or the lessons of the viewed week
     * as a grid or a list. The viewed week is the override clamped to the semester length, or else
     * the actual week.
     */
    private void courses() {
        JSONObject settings = settings();
        LocalDate semesterStart = date(settings.optString("semesterStart"));
        int actual = currentWeek();
        int total = settings.optInt("semesterWeeks", 20);
        int shown = weekOverride > 0 ? Math.min(total, weekOverride) : actual;

        LinearLayout weekRow = host.row();
        weekRow.addView(host.pageTitle("课程表"), new LinearLayout.LayoutParams(0, -2, 1));
        if (semesterStart != null) {
            TextView previous = host.action("‹", () -> moveWeek(-1));
            previous.setContentDescription("上一周");
            previous.setTextSize(21);
            weekRow.addView(previous, new LinearLayout.LayoutParams(host.dp(33), host.dp(42)));
            // Weeks below 1 show the not-started label and weeks past the total show the ended
            // label; for example, week 3 shows "第 3 周".
            String weekText = shown < 1 ? "尚未开学" : shown > total ? "学期结束" : "第 " + shown + " 周";
            TextView picker = host.action(weekText + " ▾", this::chooseWeek);
            picker.setBackground(host.bg(tint(host.accent(), host.paper(), 0.08f), 14));
            weekRow.addView(picker);
            TextView next = host.action("›", () -> moveWeek(1));
            next.setContentDescription("下一周");
            next.setTextSize(21);
            weekRow.addView(next, new LinearLayout.LayoutParams(host.dp(33), host.dp(42)));
        }
        host.content.addView(weekRow);
        caption(settings.optString("semesterName", "我的学期"));
        // Without a semester start no week can be worked out, so the page shows only the setup
        // prompt and its button.
        if (semesterStart == null) {
            empty(host.content, "先设置学期", "选择第一周的周一，课程将按教学周显示。");
            host.content.addView(host.action("设置学期", this::editSemester));
            return;
        }

        boolean list = "list".equals(settings.optString("view"));
        if (shown < 1 || shown > total) {
            empty(host.content, "当前没有授课安排", "可点教学周选择学期内的课程。");
            // The button to return to this week is offered only when the viewed week differs from
            // the actual one.
            if (shown != actual) {
                host.content.addView(host.action("回到本周", () -> {
                    weekOverride = 0;
                    host.refresh();
                }));
            }
            return;
        }
        // A course belongs to the viewed week when its weeks array contains that number; the break
        // adds the course only once, even if the array lists the week twice.
        List<JSONObject> lessons = new ArrayList<>();
        for (JSONObject course : objects(array("courses"))) {
            JSONArray weeks = course.optJSONArray("weeks");
            if (weeks == null) continue;
            for (int j = 0; j < weeks.length(); j++) {
                if (weeks.optInt(j) == shown) {
                    lessons.add(course);
                    break;
                }
            }
        }
        // Sorted by weekday, then start period, then name; the list view below relies on the
        // weekday order to print one header per day.
        lessons.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("weekday"))
                .thenComparingInt(c -> c.optInt("startPeriod"))
                .thenComparing(c -> c.optString("name")));
        // The Monday of the viewed week; editSemester requires the start to be a Monday, so week 3
        // is the start plus two weeks.
        LocalDate start = semesterStart.plusWeeks(shown - 1);
        // The next-lesson banner only makes sense for the real current week, so it is skipped when
        // another week is viewed.
        if (shown == actual) nextLesson(lessons, settings.optJSONArray("periods"));

        LinearLayout summary = host.row();
        LinearLayout text = host.column();
        text.addView(host.heading(shown == actual ? "本周课程" : "所选周课程"));
        // Shows the span from Monday to Sunday of the viewed week as month/day pairs, followed by
        // the number of lesson entries.
        text.addView(host.copy(start.getMonthValue() + "/" + start.getDayOfMonth() + "–"
                + start.plusDays(6).getMonthValue() + "/" + start.plusDays(6).getDayOfMonth()
                + "  ·  " + lessons.size() + " 次"));
        summary.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        summary.addView(host.segments(new String[]{"周视图", "列表"}, list ? 1 : 0,
                selected -> {
                    // Choosing the segment that is already active returns without saving;
                    // otherwise the grid or list choice is saved into settings, and the refresh
                    // redraws the page in the new view.
                    if ((selected == 1) == list) return;
                    JSONObject next = jsonCopy(host.state());
                    put(next.optJSONObject("settings"), "view", selected == 1 ? "list" : "grid");
                    save(next);
                }, false));
        host.content.addView(summary);
        if (shown != actual) host.content.addView(host.action("回到本周", () -> {
            weekOverride = 0;
            host.refresh();
        }));
        host.gap(host.content, 8);

        // The grid view receives courseDetail for opening a lesson and moveWeek so that it can
        // change the week itself.
        if (!list) {
            host.content.addView(new OrganizerGrid(host, start,
                    settings.optJSONArray("periods"), lessons, this::courseDetail, this::moveWeek),
                    new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        if (lessons.isEmpty()) {
            empty(host.content, "这周没有课", "切换周次查看其他授课安排。");
            return;
        }
        int previousDay = -1;
        for (JSONObject course : lessons) {
            // previousDay follows the weekday of the last card, so a day header is added only when
            // the weekday changes.
            if (previousDay != course.optInt("weekday")) {
                previousDay = course.optInt("weekday");
                if (previousDay < 1 || previousDay > 7) continue;
                LocalDate day = start.plusDays(previousDay - 1);
                host.content.addView(host.text(DAYS[previousDay - 1] + "  "
                        + day.getMonthValue() + "/" + day.getDayOfMonth(), 15, host.ink()));
                host.gap(host.content, 5);
            }
            LinearLayout card = host.card();
            card.addView(host.text(course.optString("name"), 15, host.ink()));
            String room = course.optString("room");
            if (!room.isEmpty()) card.addView(host.heading(room));
            card.addView(host.copy(timeRange(course)));
            card.setOnClickListener(ignored -> courseDetail(course));
            card(host.content, card);
        }
    }

    /**
     * Shows a banner for the first lesson today, in sorted order, whose end time has not yet
     * passed. Times are zero-padded 24-hour "HH:mm" text, so comparing them as strings matches
     * time order: at 09:40 a lesson ending "09:35" is skipped, and one ending "09:40" is still
     * shown. Each periods entry is a [start, end] pair.
     */
    private void nextLesson(List<JSONObject> lessons, JSONArray periods) {
        int day = LocalDate.now().getDayOfWeek().getValue();
        String now = LocalTime.now().format(TIME);
        for (JSONObject lesson : lessons) {
            if (lesson.optInt("weekday") != day) continue;
            JSONArray end = periods.optJSONArray(lesson.optInt("endPeriod") - 1);
            if (end == null || end.optString(1).compareTo(now) < 0) continue;
            String location = lesson.optString("room");
            View row = host.settingsLink("接下来 · " + lesson.optString("name"),
                    timeRange(lesson) + (location.isEmpty() ? "" : "  ·  " + location),
                    () -> courseDetail(lesson));
            row.setPadding(host.dp(12), host.dp(7), host.dp(12), host.dp(7));
            row.setBackground(host.bg(tint(host.accent(), host.paper(), 0.08f), 15));
            host.content.addView(row);
            host.gap(host.content, 10);
            return;
        }
    }

    /**
     * Turns period numbers into clock times through the periods pairs in settings. For example,
     * start 3 and end 4 with pairs ["10:00","10:45"] and ["10:55","11:40"] give "10:00–11:40". If
     * either period is missing from the table, it falls back to the period numbers; a missing
     * endPeriod defaults to the start period.
     */
    private String timeRange(JSONObject course) {
        JSONArray periods = settings().optJSONArray("periods");
        int start = course.optInt("startPeriod", 1);
        int end = course.optInt("endPeriod", start);
        JSONArray first = periods.optJSONArray(start - 1);
        JSONArray last = periods.optJSONArray(end - 1);
        return first != null && last != null
                ? first.optString(0) + "–" + last.optString(1)
                : "第 " + start + "–" + end + " 节";
    }

    /**
     * Lists every week of the semester and marks the actual week. The preselected index is the
     * viewed week minus one, and a pick is stored as the override (index plus one) before the page
     * is rebuilt.
     */
    private void chooseWeek() {
        int total = settings().optInt("semesterWeeks", 20);
        String[] labels = new String[total];
        for (int i = 0; i < total; i++) {
            labels[i] = "第 " + (i + 1) + " 周" + (i + 1 == currentWeek() ? " · 本周" : "");
        }
        GlassSheet.choices(host, "选择教学周", labels,
                (weekOverride == 0 ? currentWeek() : weekOverride) - 1,
                index -> {
                    weekOverride = index + 1;
                    host.refresh();
                });
    }

    private void manageCourses() {
        List<JSONObject> courses = objects(array("courses"));
        if (courses.isEmpty()) {
            host.toast("还没有课程");
            return;
        }
        String[] labels = new String[courses.size()];
        for (int i = 0; i < courses.size(); i++) {
            JSONObject course = courses.get(i);
            // The stored weekday is clamped into 1 through 7 before indexing DAYS, so an
            // out-of-range value still gets a label.
            labels[i] = course.optString("name") + "  ·  "
                    + DAYS[Math.max(0, Math.min(course.optInt("weekday", 1) - 1, 6))];
        }
        GlassSheet.choices(host, "全部课程", labels, -1, index -> courseDetail(courses.get(index)));
    }

    /**
     * Shows a read-only sheet with room, times, weeks, teacher and note. Each footer button
     * dismisses this sheet before opening the delete confirmation or the editor, so that only one
     * sheet is open at a time.
     */
    private void courseDetail(JSONObject course) {
        LinearLayout content = vertical();
        content.setPadding(host.dp(22), host.dp(6), host.dp(22), host.dp(15));
        String room = course.optString("room");
        String teacher = course.optString("teacher");
        String note = course.optString("note");
        if (!room.isEmpty()) content.addView(host.heading(room));
        content.addView(host.copy(timeRange(course) + "  ·  "
                + OrganizerRules.formatWeeks(course.optJSONArray("weeks")) + " 周"));
        if (!teacher.isEmpty()) content.addView(host.copy("教师  " + teacher));
        if (!note.isEmpty()) {
            host.gap(content, 10);
            content.addView(host.copy(note));
        }
        LinearLayout footer = host.row();
        footer.setPadding(host.dp(22), host.dp(6), host.dp(22), host.dp(14));
        GlassSheet sheet = new GlassSheet(host, course.optString("name"), content, footer);
        footer.addView(host.action("删除", () -> {
            sheet.dismiss();
            delete("courses", course, "课程");
        }));
        footer.addView(host.primary("编辑课程", () -> {
            sheet.dismiss();
            courseEditor(course);
        }), new LinearLayout.LayoutParams(0, -2, 1));
        sheet.show();
    }

    /**
     * Builds the course editor. The draft is the record object itself but is only read here;
     * saving goes through OrganizerCourseSave, built from this object and the fields. The period
     * choices come from the number of periods in settings, and a new course defaults to period 1
     * through period 2, or through period 1 when only one period exists.
     */
    private void courseEditor(JSONObject expected) {
        JSONObject draft = expected == null ? new JSONObject() : expected;
        int weekCount = settings().optInt("semesterWeeks", 20);
        int periodCount = settings().optJSONArray("periods").length();
        Form form = new Form();
        EditText name = form.input("课程名称", draft.optString("name"), 120, false);
        name.setHint("这节课叫什么");
        LinearLayout timing = form.columns();
        Choice weekday = form.choice(form.columnIn(timing), "星期", DAYS,
                Math.max(0, draft.optInt("weekday", 1) - 1));
        String[] periodNames = new String[periodCount];
        for (int i = 0; i < periodCount; i++) periodNames[i] = "第 " + (i + 1) + " 节";
        Choice startPeriod = form.choice(form.columnIn(timing), "开始节次", periodNames,
                draft.optInt("startPeriod", 1) - 1);
        Choice endPeriod = form.choice(form.columnIn(timing), "结束节次", periodNames,
                draft.optInt("endPeriod", Math.min(2, periodCount)) - 1);
        // A new course defaults to every week, "1-" plus the semester length; an existing course
        // shows its weeks through OrganizerRules.formatWeeks.
        EditText weeks = form.input("授课周数",
                expected == null ? "1-" + weekCount : OrganizerRules.formatWeeks(draft.optJSONArray("weeks")),
                240, false);
        form.hint("支持单双周和多个区间，如 3-18单、1-16双、1-4,6-16。");
        LinearLayout place = form.columns();
        EditText room = form.input(form.columnIn(place), "教室", draft.optString("room"), 120, false);
        room.setHint("上课地点");
        EditText teacher = form.input(form.columnIn(place), "教师", draft.optString("teacher"), 120, false);
        teacher.setHint("选填");
        EditText note = form.input("备注", draft.optString("note"), 1000, false);
        note.setHint("选填");
        // Three-way ring setting: a JSON null follows the semester reminder setting (index 0),
        // true rings (1) and false stays silent (2).
        Choice ring = form.choice("这门课的响铃方式",
                new String[]{"跟随上课提醒设置", "响铃", "不响铃"},
                draft.isNull("ring") ? 0 : (draft.optBoolean("ring") ? 1 : 2));
        form.hint("上课提醒和提前时间可以在学期设置中调整。");
        // palette returns a one-element array that the swatches update, so the save action reads
        // the colour chosen at save time.
        int[] color = form.palette(indexOf(COLOR_KEYS, draft.optString("color", "lavender")));
        form.show(expected == null ? "添加课程" : "编辑课程", "保存课程", new OrganizerCourseSave(this, name,
                endPeriod, startPeriod, expected, weekday, weeks, weekCount, room, teacher, note, color, ring), null);
    }

    /**
     * Checks the name and the period order, then builds on the latest copy of the record. Choice
     * indexes are stored one-based as weekday and period numbers, and the weeks text is parsed by
     * OrganizerRules.parseWeeks against the semester length. An IllegalArgumentException is shown
     * as a toast by Form.show, and the sheet stays open.
     */
    boolean saveCourse(EditText name, Choice endPeriod,
            Choice startPeriod, JSONObject expected, Choice weekday, EditText weeks, int weekCount, EditText room,
            EditText teacher, EditText note, int[] color, Choice ring) {
        String title = value(name);
        if (title.isEmpty()) throw new IllegalArgumentException("请输入课程名称");
        if (endPeriod.index < startPeriod.index) {
            throw new IllegalArgumentException("结束节次不能早于开始节次");
        }
        JSONObject next = latestRecord("courses", expected);
        put(next, "name", title);
        put(next, "weekday", weekday.index + 1);
        put(next, "startPeriod", startPeriod.index + 1);
        put(next, "endPeriod", endPeriod.index + 1);
        put(next, "weeks", OrganizerRules.parseWeeks(value(weeks), weekCount));
        put(next, "room", value(room));
        put(next, "teacher", value(teacher));
        put(next, "note", value(note));
        put(next, "color", COLOR_KEYS[color[0]]);
        // Stores JSON null for "follow the semester setting", so that an unset value stays apart
        // from an explicit false.
        put(next, "ring", ring.index == 0 ? JSONObject.NULL : ring.index == 1);
        return saveRecord("courses", next);
    }

    /**
     * Builds the semester and timetable editor. The reminder choice starts at the index whose
     * minutes equal the saved courseReminder, or at 0 (off) when none match. The period rows are
     * kept in two parallel lists: the rows of ChoiceTime pairs and the views in rowBox.
     */
    void editSemester() {
        JSONObject settings = settings();
        Form form = new Form();
        EditText name = form.input("学期名称", settings.optString("semesterName"), 100, false);
        DateField first = form.date("第一周周一", settings.optString("semesterStart"), false);
        EditText totalWeeks = form.input("学期总周数",
                String.valueOf(settings.optInt("semesterWeeks", 20)), 2, false);
        totalWeeks.setInputType(InputType.TYPE_CLASS_NUMBER);
        int[] reminders = {0, 5, 10, 15, 30};
        int reminderIndex = 0;
        for (int i = 0; i < reminders.length; i++) {
            if (reminders[i] == settings.optInt("courseReminder")) reminderIndex = i;
        }
        Choice reminder = form.choice("课程提前提醒",
                new String[]{"关闭", "提前 5 分钟", "提前 10 分钟", "提前 15 分钟", "提前 30 分钟"},
                reminderIndex);
        Switch ring = form.check("课程提醒时响铃", settings.optBoolean("courseRing"));
        JSONArray periods = settings.optJSONArray("periods");
        List<ChoiceTime[]> rows = new ArrayList<>();
        LinearLayout rowBox = vertical();
        form.label("作息时间");
        form.body.addView(rowBox);
        for (int i = 0; i < periods.length(); i++) {
            JSONArray period = periods.optJSONArray(i);
            addPeriod(rowBox, rows, period.optString(0), period.optString(1));
        }
        // The number of periods is capped at 24. A new period starts 10 minutes after the last
        // period ends and lasts 45 minutes, so a last end of 11:40 adds 11:50–12:35; times wrap
        // past midnight, so 23:30 would give 23:40–00:25, which fails the order check on save.
        form.body.addView(host.button("＋ 添加节次", () -> {
            if (rows.size() >= 24) {
                host.toast("最多 24 节");
                return;
            }
            LocalTime previous = LocalTime.parse(rows.get(rows.size() - 1)[1].time);
            addPeriod(rowBox, rows, previous.plusMinutes(10).format(TIME),
                    previous.plusMinutes(55).format(TIME));
        }));
        form.body.addView(host.button("移除最后一节", () -> {
            // Removal keeps at least one row; the view index and the list index match because
            // addPeriod adds exactly one line per row.
            if (rows.size() == 1) {
                host.toast("至少保留一节");
                return;
            }
            rowBox.removeViewAt(rows.size() - 1);
            rows.remove(rows.size() - 1);
        }));
        // On save, the start must parse and be a Monday, and the week count must be 1 through 60,
        // with text that does not parse counting as 0. No existing course may use a period or a
        // week beyond the new limits. Any failure throws, so the sheet stays open with a toast.
        form.show("学期与作息", () -> {
            LocalDate start = date(first.value);
            if (start == null || start.getDayOfWeek() != DayOfWeek.MONDAY) {
                throw new IllegalArgumentException("第一周开始日期必须是周一");
            }
            int count;
            try {
                count = Integer.parseInt(value(totalWeeks));
            } catch (NumberFormatException error) {
                count = 0;
            }
            if (count < 1 || count > 60) throw new IllegalArgumentException("学期周数须在 1 至 60 之间");
            JSONObject next = jsonCopy(host.state());
            for (JSONObject course : objects(next.optJSONArray("courses"))) {
                if (course.optInt("endPeriod") > rows.size()) {
                    throw new IllegalArgumentException("现有课程使用要移除的节次");
                }
                JSONArray weeks = course.optJSONArray("weeks");
                for (int i = 0; weeks != null && i < weeks.length(); i++) {
                    if (weeks.optInt(i) > count) {
                        throw new IllegalArgumentException("现有课程的授课周超出新学期范围");
                    }
                }
            }
            JSONArray nextPeriods = new JSONArray();
            String previous = "";
            // Each period must start before it ends and must not start before the previous one
            // ends; an equal time is allowed, so 08:00–08:45 followed by 08:45–09:30 passes, while
            // a second start of 08:40 is rejected. previous starts as an empty string, which sorts
            // before any time.
            for (ChoiceTime[] pair : rows) {
                if (pair[0].time.compareTo(pair[1].time) >= 0
                        || pair[0].time.compareTo(previous) < 0) {
                    throw new IllegalArgumentException("请按时间顺序设置作息，各节次不能重叠");
                }
                nextPeriods.put(new JSONArray().put(pair[0].time).put(pair[1].time));
                previous = pair[1].time;
            }
            JSONObject nextSettings = next.optJSONObject("settings");
            put(nextSettings, "semesterName", value(name));
            put(nextSettings, "semesterStart", first.value);
            put(nextSettings, "semesterWeeks", count);
            put(nextSettings, "periods", nextPeriods);
            put(nextSettings, "courseReminder", reminders[reminder.index]);
            put(nextSettings, "courseRing", ring.isChecked());
            // Cleared because a week picked earlier may fall outside the new semester length.
            weekOverride = 0;
            return save(next);
        }, null);
    }

    private void addPeriod(LinearLayout parent, List<ChoiceTime[]> rows, String start, String end) {
        LinearLayout line = host.row();
        // Numbered from the current row count before the pair is added, so the rows read first,
        // second and so on.
        TextView label = host.copy("第 " + (rows.size() + 1) + " 节");
        label.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(label, new LinearLayout.LayoutParams(host.dp(54), host.dp(46)));
        ChoiceTime startButton = new ChoiceTime(start);
        ChoiceTime endButton = new ChoiceTime(end);
        line.addView(startButton.button, new LinearLayout.LayoutParams(0, -2, 1));
        line.addView(endButton.button, new LinearLayout.LayoutParams(0, -2, 1));
        rows.add(new ChoiceTime[]{startButton, endButton});
        parent.addView(line);
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Field background that blends the base colour 64% over the paper, with a 1dp outline in the
     * line colour.
     */
    private GradientDrawable fieldSurface() {
        GradientDrawable surface = host.bg(tint(host.base(), host.paper(), 0.64f), 12);
        surface.setStroke(host.dp(1), host.line());
        return surface;
    }

    /**
     * Holds one period time as "HH:mm" text on a button; pick parses that text for the wheel, and
     * the chosen time replaces both the text and the label, which editSemester reads on save.
     */
    private final class ChoiceTime {
        String time;
        final TextView button;

        ChoiceTime(String value) {
            time = value;
            button = host.button(value, this::pick);
        }

        void pick() {
            LocalTime current = LocalTime.parse(time);
            TimeWheels.clock(host, current, picked -> {
                time = picked.format(TIME);
                button.setText(time);
            });
        }
    }

    /**
     * The caption counts all notes whatever the filter. Typing a search refills only the results,
     * while changing the filter segment rebuilds the whole page.
     */
    private void notes() {
        caption(array("notes").length() + " 篇");
        search("搜索标题与正文", noteQuery, value -> {
            noteQuery = value;
            noteResults();
        });
        host.content.addView(host.segments(new String[]{"全部记事", "已置顶", "有提醒"},
                "pinned".equals(noteFilter) ? 1 : "reminders".equals(noteFilter) ? 2 : 0,
                index -> {
                    noteFilter = new String[]{"all", "pinned", "reminders"}[index];
                    host.refresh();
                }, true));
        host.gap(host.content, 10);
        results = vertical();
        host.content.addView(results);
        noteResults();
    }

    /**
     * Case-insensitive substring test using Locale.ROOT, with the query trimmed first; an empty or
     * blank query matches every text.
     */
    private static boolean matches(String text, String query) {
        return text.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Formats a stored date-time for display, or returns an empty string when it is unset or does
     * not parse.
     */
    private static String reminderLabel(String value) {
        LocalDateTime when = dateTime(value);
        return when == null ? "" : when.format(DISPLAY);
    }

    /**
     * Refills the note list in place. A note is dropped if the query misses both title and body,
     * if the pinned filter is on and the note is not pinned, or if the reminders filter is on and
     * OrganizerRules.nextOccurrence from now returns null for it.
     */
    private void noteResults() {
        if (results == null) return;
        results.removeAllViews();
        List<JSONObject> notes = objects(array("notes"));
        notes.removeIf(note -> !matches(note.optString("title") + "\n" + note.optString("body"), noteQuery)
                || ("pinned".equals(noteFilter) && !note.optBoolean("pinned"))
                || ("reminders".equals(noteFilter) && OrganizerRules.nextOccurrence(
                dateTime(note.optString("at")), LocalDateTime.now(), note.optString("repeat", "none")) == null));
        // Pinned notes come first, because false sorts before true in the negated flag; after
        // that, notes are ordered by updatedAt text in reverse.
        notes.sort(Comparator.comparing((JSONObject n) -> !n.optBoolean("pinned"))
                .thenComparing(n -> n.optString("updatedAt"), Comparator.reverseOrder()));
        if (notes.isEmpty()) {
            empty(results, "没有记事", "可新建记事或换一个搜索词。");
        }
        for (JSONObject note : notes) {
            LinearLayout card = host.card();
            card.setBackground(host.bg(courseTone(host, note.optString("color")), 18));
            String title = (note.optBoolean("pinned") ? "置顶 · " : "")
                    + (note.optString("title").isEmpty() ? "未命名记事" : note.optString("title"));
            TextView heading = host.text(title, 17, host.ink());
            heading.setTypeface(null, Typeface.BOLD);
            card.addView(heading);
            String body = note.optString("body");
            if (!body.isEmpty()) {
                TextView preview = host.copy(body);
                preview.setMaxLines(4);
                preview.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(preview);
            }
            String reminder = reminderLabel(note.optString("at"));
            if (!reminder.isEmpty()) {
                // The repeat label goes through indexOf, so a note without a repeat key shows the
                // first label.
                card.addView(host.copy("提醒  " + reminder + "  ·  "
                        + REPEAT_NAMES[indexOf(REPEAT, note.optString("repeat"))]));
            }
            card.setFocusable(true);
            card.setOnClickListener(ignored -> noteEditor(note));
            card(results, card);
        }
    }

    /**
     * Builds the note editor. A new note defaults to the yellow colour. A note needs a title or a
     * body, and a repeat needs a reminder time; the time may be left empty, which is stored as an
     * empty string. updatedAt is refreshed on every save, and the delete button appears only for
     * an existing note.
     */
    private void noteEditor(JSONObject expected) {
        JSONObject draft = expected == null ? new JSONObject() : expected;
        Form form = new Form();
        EditText title = form.field(form.body, "标题", draft.optString("title"), 200, false);
        title.setTextSize(20);
        host.gap(form.body, 8);
        EditText body = form.field(form.body, "正文", draft.optString("body"), 20000, true);
        body.setHint("此刻有什么想记下来的…");
        body.setMinLines(4);
        int[] color = form.palette(indexOf(COLOR_KEYS, draft.optString("color", "yellow")));
        Switch pinned = form.check("置顶记事", draft.optBoolean("pinned"));
        DateField at = form.date("提醒时间 · 可留空", draft.optString("at"), true);
        Choice repeat = form.choice("重复", REPEAT_NAMES, indexOf(REPEAT, draft.optString("repeat")));
        form.show(expected == null ? "新建记事" : "编辑记事", "保存记事", () -> {
            String noteTitle = value(title);
            String noteBody = value(body);
            if (noteTitle.isEmpty() && noteBody.isEmpty()) {
                throw new IllegalArgumentException("请填写标题或正文");
            }
            if (at.value.isEmpty() && repeat.index > 0) {
                throw new IllegalArgumentException("重复提醒需要设置时间");
            }
            JSONObject next = latestRecord("notes", expected);
            put(next, "title", noteTitle);
            put(next, "body", noteBody);
            put(next, "color", COLOR_KEYS[color[0]]);
            put(next, "pinned", pinned.isChecked());
            put(next, "at", at.value);
            put(next, "repeat", REPEAT[repeat.index]);
            put(next, "updatedAt", Instant.now().toString());
            return saveRecord("notes", next);
        }, expected == null ? null : () -> delete("notes", expected, "记事"));
    }

    /**
     * Builds the task page. The caption counts unfinished tasks across all lists whatever the
     * filter; a return link appears only while a filter other than "all" is active.
     */
    private void tasks() {
        int active = 0;
        for (JSONObject task : objects(array("tasks"))) {
            if (!task.optBoolean("done")) active++;
        }
        caption(active + " 项未完成");
        search("搜索待办事项", taskQuery, value -> {
            taskQuery = value;
            taskResults();
        });
        LinearLayout actions = host.row();
        actions.addView(host.action("筛选与清单", this::taskFilters));
        actions.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1));
        actions.addView(host.action(new String[]{"按日期", "按优先级", "按创建时间", "按标题"}[taskSort] + " ▾",
                this::taskSorting));
        host.content.addView(actions);
        host.gap(host.content, 10);
        if (!"all".equals(taskFilter)) {
            host.content.addView(host.action("‹ 返回全部待办", () -> {
                taskFilter = "all";
                taskQuery = "";
                host.refresh();
            }));
            host.gap(host.content, 8);
        }
        results = vertical();
        host.content.addView(results);
        taskResults();
    }

    private void taskSorting() {
        GlassSheet.choices(host, "排序方式", new String[]{"按日期", "按优先级", "按创建时间", "按标题"},
                taskSort, index -> {
                    taskSort = index;
                    host.refresh();
                });
    }

    /**
     * values and labels are parallel lists. The four fixed filters come first, then one
     * "list:<id>" entry per list. Picking a filter also clears the search, and the extra sheet
     * button opens list management.
     */
    private void taskFilters() {
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        Collections.addAll(values, "all", "today", "scheduled", "completed");
        Collections.addAll(labels, "全部待办", "今天和逾期", "有计划时间", "已完成");
        for (JSONObject list : objects(array("lists"))) {
            values.add("list:" + list.optString("id"));
            labels.add(list.optString("name"));
        }
        GlassSheet.choices(host, "筛选待办", labels.toArray(new String[0]), values.indexOf(taskFilter),
                index -> {
                    taskFilter = values.get(index);
                    taskQuery = "";
                    host.refresh();
                }, "管理清单", this::manageLists);
    }

    private void manageLists() {
        List<JSONObject> lists = objects(array("lists"));
        String[] labels = new String[lists.size()];
        for (int i = 0; i < lists.size(); i++) labels[i] = lists.get(i).optString("name");
        GlassSheet.choices(host, "管理清单", labels, -1, index -> listEditor(lists.get(index)),
                "新建清单", () -> listEditor(null));
    }

    /**
     * Edits or creates a list. The delete button is offered only for an existing list while at
     * least two lists exist, so the last list cannot be removed from here; an unknown colour key
     * starts on the first colour.
     */
    private void listEditor(JSONObject expected) {
        JSONObject draft = expected == null ? new JSONObject() : expected;
        Form form = new Form();
        EditText name = form.input("清单名称", draft.optString("name"), 60, false);
        Choice color = form.choice("清单颜色", COLOR_NAMES, indexOf(COLOR_KEYS, draft.optString("color")));
        form.show(expected == null ? "新建清单" : "编辑清单", () -> {
            String title = value(name);
            if (title.isEmpty()) throw new IllegalArgumentException("请输入清单名称");
            JSONObject next = latestRecord("lists", expected);
            put(next, "name", title);
            put(next, "color", COLOR_KEYS[color.index]);
            return saveRecord("lists", next);
        }, expected == null || array("lists").length() < 2 ? null : () -> removeList(expected));
    }

    /**
     * After confirmation, rebuilds the list array without the removed list and moves that list's
     * tasks to the first list that remains. The task objects come from the copied state, so
     * editing them edits the copy that is saved. If no list remains, nothing is saved, and the
     * filter returns to "all" because it may name the removed list.
     */
    private void removeList(JSONObject current) {
        GlassSheet.confirm(host, "删除清单", "该清单中的待办会移到第一个可用清单。", "删除清单", () -> {
            JSONObject next = jsonCopy(host.state());
            JSONArray sourceLists = next.optJSONArray("lists");
            JSONArray nextLists = new JSONArray();
            for (JSONObject list : objects(sourceLists)) {
                if (!current.optString("id").equals(list.optString("id"))) nextLists.put(list);
            }
            if (nextLists.length() == 0) return;
            String fallback = nextLists.optJSONObject(0).optString("id");
            for (JSONObject task : objects(next.optJSONArray("tasks"))) {
                if (current.optString("id").equals(task.optString("listId"))) {
                    put(task, "listId", fallback);
                }
            }
            put(next, "lists", nextLists);
            taskFilter = "all";
            save(next);
        });
    }

    /**
     * The completed filter shows only done tasks, and every other filter hides them. "today"
     * compares the first ten characters of the due text, the yyyy-MM-dd part, with today's ISO
     * date, so tasks due today at any hour or on an earlier day pass. "scheduled" needs any due
     * time, and "all" or "list:<id>" match everything or that list's tasks.
     */
    private boolean taskVisible(JSONObject task) {
        boolean done = task.optBoolean("done");
        if ("completed".equals(taskFilter)) return done;
        if (done) return false;
        String due = task.optString("due");
        switch (taskFilter) {
            case "today":
                return !due.isEmpty() && due.substring(0, Math.min(10, due.length()))
                        .compareTo(LocalDate.now().toString()) <= 0;
            case "scheduled":
                return !due.isEmpty();
            default:
                return !taskFilter.startsWith("list:")
                        || taskFilter.substring(5).equals(task.optString("listId"));
        }
    }

    private void taskResults() {
        if (results == null) return;
        results.removeAllViews();
        List<JSONObject> tasks = objects(array("tasks"));
        // The search text includes the subtasks array written out as JSON text, so subtask titles
        // are searched as well.
        tasks.removeIf(task -> !taskVisible(task) || !matches(task.optString("title") + "\n"
                + task.optString("notes") + "\n" + task.optJSONArray("subtasks"), taskQuery));
        // Tasks without a due time sort after all dated ones, because "~" sorts after digits;
        // priority is negated so that higher values come first. The default sort is by date, then
        // by priority.
        Comparator<JSONObject> dateOrder = Comparator.comparing(t -> t.optString("due").isEmpty()
                ? "~" : t.optString("due"));
        Comparator<JSONObject> priorityOrder = Comparator.comparingInt(t -> -t.optInt("priority"));
        // Mode 1 sorts by priority, then date; mode 2 by createdAt text in reverse; mode 3 by
        // title; any other value sorts by date, then priority.
        if (taskSort == 1) tasks.sort(priorityOrder.thenComparing(dateOrder));
        else if (taskSort == 2) tasks.sort(Comparator.comparing(t -> t.optString("createdAt"),
                Comparator.reverseOrder()));
        else if (taskSort == 3) tasks.sort(Comparator.comparing(t -> t.optString("title")));
        else tasks.sort(dateOrder.thenComparing(priorityOrder));
        if (tasks.isEmpty()) {
            empty(results, "completed".equals(taskFilter) ? "没有已完成事项" : "没有匹配的待办",
                    taskQuery.isEmpty() ? "点右下角的加号添加待办。" : "可清除搜索或换一个关键词。");
        }
        for (JSONObject task : tasks) taskCard(task);
    }

    /**
     * Builds one task card: a completion checkbox, a title that is struck through when done, a
     * meta line, an edit arrow, and one checkbox per subtask. Tapping the text or the arrow opens
     * the editor for this task.
     */
    private void taskCard(JSONObject task) {
        LinearLayout card = host.card();
        card.setPadding(host.dp(5), host.dp(7), host.dp(8), host.dp(7));
        LinearLayout main = host.row();
        CheckBox done = checkbox("", task.optBoolean("done"));
        done.setContentDescription((task.optBoolean("done") ? "恢复待办 " : "完成 ")
                + task.optString("title"));
        done.setOnClickListener(ignored -> toggleTask(task));
        main.addView(done, new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
        LinearLayout text = vertical();
        TextView title = host.text(task.optString("title"), 17, host.ink());
        title.setTypeface(null, Typeface.BOLD);
        if (task.optBoolean("done")) title.setPaintFlags(title.getPaintFlags()
                | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        text.addView(title);
        JSONObject list = find(array("lists"), task.optString("listId"));
        // The meta line joins, in order, the list name, reminder time, overdue mark, repeat label,
        // ring, email and priority; an overdue mark needs an unfinished task whose due time is
        // before now.
        List<String> meta = new ArrayList<>();
        if (list != null) meta.add(list.optString("name"));
        String reminder = reminderLabel(task.optString("due"));
        if (!reminder.isEmpty()) meta.add(reminder);
        LocalDateTime due = dateTime(task.optString("due"));
        if (!task.optBoolean("done") && due != null && due.isBefore(LocalDateTime.now())) meta.add("逾期");
        if (!"none".equals(task.optString("repeat", "none"))) {
            meta.add(REPEAT_NAMES[indexOf(REPEAT, task.optString("repeat"))]);
        }
        if (task.optBoolean("ring")) meta.add("响铃");
        if (task.optBoolean("emailReminder")) meta.add("邮件");
        int priority = task.optInt("priority");
        // Only priorities 1 through 3 get a label; index 0 of the array is never reached because
        // of the range check.
        if (priority > 0 && priority <= 3) meta.add(new String[]{"", "低优先级", "中优先级", "高优先级"}[priority]);
        if (!meta.isEmpty()) text.addView(host.copy(String.join("  ·  ", meta)));
        text.setFocusable(true);
        text.setOnClickListener(ignored -> taskEditor(task));
        main.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView edit = host.action("›", () -> taskEditor(task));
        edit.setContentDescription("编辑待办 " + task.optString("title"));
        main.addView(edit, new LinearLayout.LayoutParams(host.dp(40), -2));
        card.addView(main);
        for (JSONObject subtask : objects(task.optJSONArray("subtasks"))) {
            CheckBox child = checkbox(subtask.optString("title"), subtask.optBoolean("done"));
            child.setPadding(host.dp(44), 0, 0, 0);
            // When the click listener runs, the checkbox has already flipped, so its checked state
            // is the new done value. It is written into a fresh copy of the task, matched by
            // subtask id, and saved; if the subtask no longer exists, nothing is saved.
            child.setOnClickListener(ignored -> {
                JSONObject next = latestRecord("tasks", task);
                JSONObject current = find(next.optJSONArray("subtasks"), subtask.optString("id"));
                if (current != null) {
                    put(current, "done", child.isChecked());
                    saveRecord("tasks", next);
                }
            });
            card.addView(child);
        }
        card(results, card);
    }

    /**
     * Works on a copy of the whole state, and only refreshes when the task has been deleted
     * meanwhile. Completing a repeating task that has a due time appends a finished copy with a
     * new id, no repeat and a new createdAt, then moves the original to the next occurrence with
     * its subtasks reset. Any other toggle flips done and sets every subtask to the same state.
     */
    private void toggleTask(JSONObject task) {
        JSONObject next = jsonCopy(host.state());
        JSONArray tasks = next.optJSONArray("tasks");
        JSONObject current = find(tasks, task.optString("id"));
        if (current == null) {
            host.refresh();
            return;
        }
        boolean completing = !current.optBoolean("done");
        LocalDateTime due = dateTime(current.optString("due"));
        LocalDateTime now = LocalDateTime.now();
        String repeat = current.optString("repeat", "none");
        if (completing && due != null && !"none".equals(repeat)) {
            // The search for the next occurrence starts from the due time when that is still
            // ahead, otherwise from now. If OrganizerRules.nextOccurrence returns null, the task
            // falls through to plain completion.
            LocalDateTime base = due.isAfter(now) ? due : now;
            LocalDateTime following = OrganizerRules.nextOccurrence(due, base, repeat);
            if (following != null) {
                JSONObject done = jsonCopy(current);
                put(done, "id", id());
                put(done, "repeat", "none");
                put(done, "createdAt", Instant.now().toString());
                put(done, "done", true);
                for (JSONObject child : objects(done.optJSONArray("subtasks"))) put(child, "done", true);
                tasks.put(done);
                put(current, "due", following.format(STAMP));
                for (JSONObject child : objects(current.optJSONArray("subtasks"))) put(child, "done", false);
                if (save(next)) host.toast("已完成，并安排下一次");
                return;
            }
        }
        put(current, "done", completing);
        for (JSONObject child : objects(current.optJSONArray("subtasks"))) put(child, "done", completing);
        save(next);
    }

    /**
     * Adds a collapsible card and returns its body for the caller to fill. Tapping the header
     * shows or hides the body and swaps the arrow, with ▴ when open; the click listener set below
     * decides what a tap does.
     */
    private LinearLayout taskSection(LinearLayout parent, String title, boolean open) {
        LinearLayout section = host.card();
        section.setBackground(host.glassSurface(4));
        section.setPadding(host.dp(12), host.dp(2), host.dp(12), host.dp(4));
        LinearLayout body = vertical();
        body.setPadding(0, 0, 0, host.dp(9));
        body.setVisibility(open ? View.VISIBLE : View.GONE);
        TextView header = host.action(title + (open ? "  ▴" : "  ▾"), () -> {});
        header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        header.setTextColor(host.ink());
        header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.setSelected(open);
        header.setOnClickListener(ignored -> {
            boolean shown = body.getVisibility() != View.VISIBLE;
            body.setVisibility(shown ? View.VISIBLE : View.GONE);
            header.setSelected(shown);
            header.setText(title + (shown ? "  ▴" : "  ▾"));
        });
        section.addView(header, new LinearLayout.LayoutParams(-1, -2));
        section.addView(body, new LinearLayout.LayoutParams(-1, -2));
        parent.addView(section);
        return body;
    }

    /**
     * Builds the task editor. The reminder section starts open when ring, email or a repeat is
     * already set. A new task opened under a list filter preselects that list; otherwise the
     * task's own listId is used, and an id that matches no list falls back to the first list.
     */
    private void taskEditor(JSONObject expected) {
        JSONObject draft = expected == null ? new JSONObject() : expected;
        List<JSONObject> lists = objects(array("lists"));
        Form form = new Form();
        EditText title = form.field(form.body, "待办名称", draft.optString("title"), 200, false);
        title.setHint("想要完成什么事");
        title.setTextSize(20);
        title.setMinHeight(host.dp(55));
        title.setBackground(host.glassSurface(10));
        DateField due = form.date("提醒时间", draft.optString("due"), true);
        host.gap(form.body, 12);
        int repeatIndex = indexOf(REPEAT, draft.optString("repeat"));
        LinearLayout reminderSection = taskSection(form.body, "提醒方式与重复",
                draft.optBoolean("ring") || draft.optBoolean("emailReminder") || repeatIndex > 0);
        Switch ring = form.check(reminderSection, "手机响铃", draft.optBoolean("ring"));
        Switch email = form.check(reminderSection, "邮件提醒", draft.optBoolean("emailReminder"));
        TextView emailNotice = host.copy("邮件需登录并同步到已验证邮箱。");
        emailNotice.setVisibility(email.isChecked() ? View.VISIBLE : View.GONE);
        email.setOnCheckedChangeListener((ignored, checked) ->
                emailNotice.setVisibility(checked ? View.VISIBLE : View.GONE));
        reminderSection.addView(emailNotice);
        Choice repeat = form.choice(reminderSection, "重复", REPEAT_NAMES, repeatIndex);
        host.gap(form.body, 8);
        LinearLayout detailSection = taskSection(form.body, "清单、优先级与备注", false);
        String[] listNames = new String[lists.size()];
        int chosenList = 0;
        String listId = expected == null && taskFilter.startsWith("list:")
                ? taskFilter.substring(5) : draft.optString("listId");
        for (int i = 0; i < lists.size(); i++) {
            listNames[i] = lists.get(i).optString("name");
            if (listId.equals(lists.get(i).optString("id"))) chosenList = i;
        }
        LinearLayout listPriority = form.columns(detailSection);
        Choice listChoice = form.choice(form.columnIn(listPriority), "清单", listNames, chosenList);
        // The stored priority is used as the choice index directly, and Choice clamps it into 0
        // through 3.
        Choice priority = form.choice(form.columnIn(listPriority), "优先级",
                new String[]{"无", "低 !", "中 !!", "高 !!!"}, draft.optInt("priority"));
        EditText note = form.input(detailSection, "备注", draft.optString("notes"), 5000, true);
        note.setHint("补充说明，也可以加上 #标签");
        List<String> subtaskNames = new ArrayList<>();
        for (JSONObject child : objects(draft.optJSONArray("subtasks"))) subtaskNames.add(child.optString("title"));
        EditText subtasks = form.input(detailSection, "子任务，每行一项", String.join("\n", subtaskNames),
                10000, true);
        form.show(expected == null ? "新建待办" : "编辑待办", "保存待办", new OrganizerTaskSave(this, title, due,
                repeat, ring, email, expected, note, priority, lists, listChoice, subtasks), expected == null ? null : () -> delete("tasks", expected, "待办"));
    }

    /**
     * Checks the name, then requires a due time whenever repeat, ring or email is chosen. The
     * selected list was captured when the sheet opened, so it is checked against the current state
     * before being stored. done is kept (false for a new task), and createdAt is written only
     * once.
     */
    boolean saveTask(EditText title, DateField due, Choice repeat,
            Switch ring, Switch email, JSONObject expected, EditText note, Choice priority, List<JSONObject> lists,
            Choice listChoice, EditText subtasks) {
        String name = value(title);
        if (name.isEmpty()) throw new IllegalArgumentException("请输入待办名称");
        if (due.value.isEmpty() && (repeat.index > 0 || ring.isChecked() || email.isChecked())) {
            throw new IllegalArgumentException("重复、响铃或邮件提醒需要设置时间");
        }
        JSONObject next = latestRecord("tasks", expected);
        put(next, "title", name);
        put(next, "notes", value(note));
        put(next, "due", due.value);
        put(next, "repeat", REPEAT[repeat.index]);
        put(next, "ring", ring.isChecked());
        put(next, "emailReminder", email.isChecked());
        put(next, "priority", priority.index);
        String selectedId = lists.get(listChoice.index).optString("id");
        if (find(array("lists"), selectedId) == null) {
            throw new IllegalArgumentException("这个清单已删除，请重新编辑待办");
        }
        put(next, "listId", selectedId);
        put(next, "done", next.optBoolean("done"));
        if (!next.has("createdAt")) put(next, "createdAt", Instant.now().toString());
        // Lines matching an existing subtask title keep that subtask (and its done state).
        List<JSONObject> existing = objects(next.optJSONArray("subtasks"));
        // Rebuilds the subtasks from the non-empty trimmed lines, in line order. Each matched
        // subtask is removed from existing, so two identical lines take two same-titled subtasks
        // in turn, while an extra line gets a new undone subtask. Subtasks whose lines were
        // deleted are dropped. Lines over 200 characters, or more than 100 lines, throw.
        JSONArray items = new JSONArray();
        for (String line : value(subtasks).split("\\R")) {
            String item = line.trim();
            if (item.isEmpty()) continue;
            if (item.length() > 200) throw new IllegalArgumentException("子任务名称不能超过 200 字");
            if (items.length() >= 100) throw new IllegalArgumentException("最多 100 项子任务");
            JSONObject found = null;
            for (int j = 0; j < existing.size(); j++) {
                if (item.equals(existing.get(j).optString("title"))) {
                    found = existing.remove(j);
                    break;
                }
            }
            if (found == null) {
                found = new JSONObject();
                put(found, "id", id());
                put(found, "title", item);
                put(found, "done", false);
            }
            items.put(found);
        }
        put(next, "subtasks", items);
        return saveRecord("tasks", next);
    }

    /**
     * Returns true when the sheet may close. Throwing IllegalArgumentException instead keeps the
     * sheet open and shows the message.
     */
    interface SaveAction { boolean run(); }

    /**
     * Collects editor fields into body. Each helper without a parent argument adds to body, and
     * show wraps body in a GlassSheet with a footer of delete and save buttons.
     */
    private final class Form {
        final LinearLayout body = vertical();

        Form() {
            body.setPadding(host.dp(22), 0, host.dp(22), host.dp(14));
        }

        void label(String text) {
            label(body, text);
        }

        /**
         * A 12dp gap above and a 5dp gap below separate the label from the previous field and from
         * its own field.
         */
        private void label(LinearLayout parent, String text) {
            host.gap(parent, 12);
            parent.addView(host.copy(text));
            host.gap(parent, 5);
        }

        LinearLayout columns() {
            return columns(body);
        }

        LinearLayout columns(LinearLayout parent) {
            LinearLayout row = host.row();
            row.setGravity(Gravity.TOP);
            parent.addView(row);
            return row;
        }

        /**
         * Adds an equal-weight column; the 9dp start margin goes only on columns after the first,
         * so the row stays flush with the edges.
         */
        LinearLayout columnIn(LinearLayout row) {
            LinearLayout column = vertical();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (row.getChildCount() > 0) params.setMarginStart(host.dp(9));
            row.addView(column, params);
            return column;
        }

        void hint(String text) {
            host.gap(body, 5);
            body.addView(host.copy(text));
        }

        EditText input(String name, String value, int maximum, boolean multiline) {
            return input(body, name, value, maximum, multiline);
        }

        EditText input(LinearLayout parent, String name, String value, int maximum, boolean multiline) {
            label(parent, name);
            return field(parent, name, value, maximum, multiline);
        }

        /**
         * The length filter caps how many characters can be entered. Multi-line fields allow line
         * breaks, capitalise sentences, show at least three lines and align text to the top;
         * single-line fields stay on one line. The name is also set as the content description for
         * accessibility.
         */
        EditText field(LinearLayout parent, String name, String value, int maximum, boolean multiline) {
            EditText edit = host.field(name, value);
            edit.setContentDescription(name);
            edit.setBackground(fieldSurface());
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
            edit.setSingleLine(!multiline);
            if (multiline) {
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edit.setMinLines(3);
                edit.setGravity(Gravity.TOP);
            }
            parent.addView(edit, new LinearLayout.LayoutParams(-1, -2));
            return edit;
        }

        Choice choice(String name, String[] options, int selected) {
            return choice(body, name, options, selected);
        }

        Choice choice(LinearLayout parent, String name, String[] options, int selected) {
            label(parent, name);
            Choice value = new Choice(name, options, selected);
            parent.addView(value.button, new LinearLayout.LayoutParams(-1, -2));
            return value;
        }

        Switch check(String name, boolean value) {
            return check(body, name, value);
        }

        Switch check(LinearLayout parent, String name, boolean value) {
            Switch toggle = new Switch(host);
            toggle.setText(name);
            toggle.setTextSize(14);
            toggle.setTextColor(host.ink());
            toggle.setChecked(value);
            toggle.setMinimumHeight(host.dp(45));
            parent.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
            return toggle;
        }

        /**
         * Returns a one-element array that each swatch listener updates, so the caller reads the
         * selected index when saving. showSelection restyles all six swatches and gives the
         * selected one a 2dp accent outline. It looks up swatches by child index, so its first run
         * must come after the loop has added them.
         */
        int[] palette(int selected) {
            int[] active = new int[]{selected};
            LinearLayout line = host.row();
            host.gap(body, 14);
            body.addView(line);
            Runnable showSelection = () -> {
                for (int i = 0; i < COLOR_KEYS.length; i++) {
                    boolean on = i == active[0];
                    GradientDrawable swatchBackground = host.bg(courseTone(host, COLOR_KEYS[i]), 99);
                    swatchBackground.setStroke(host.dp(on ? 2 : 1),
                            on ? host.accent() : host.line());
                    View swatch = line.getChildAt(i);
                    swatch.setBackground(swatchBackground);
                    swatch.setSelected(on);
                }
            };
            for (int i = 0; i < COLOR_KEYS.length; i++) {
                View swatch = new View(host);
                swatch.setContentDescription(COLOR_NAMES[i]);
                swatch.setFocusable(true);
                int color = i;
                swatch.setOnClickListener(ignored -> {
                    active[0] = color;
                    showSelection.run();
                });
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(host.dp(32), host.dp(32));
                layout.setMarginEnd(host.dp(9));
                line.addView(swatch, layout);
            }
            showSelection.run();
            return active;
        }

        /**
         * Always places the date row in body after a label.
         */
        DateField date(String name, String value, boolean withTime) {
            label(name);
            DateField field = new DateField(value, withTime);
            body.addView(field.row);
            return field;
        }

        void show(String title, SaveAction save, Runnable delete) {
            show(title, "保存", save, delete);
        }

        /**
         * Adds a delete button only when a delete action is given; it closes this sheet before
         * running the action, which may open a confirmation sheet. The save button closes the
         * sheet only when the action returns true, and an IllegalArgumentException is shown as a
         * toast while the entries stay in place.
         */
        void show(String title, String primaryText, SaveAction save, Runnable delete) {
            LinearLayout footer = host.row();
            footer.setPadding(host.dp(22), host.dp(7), host.dp(22), host.dp(13));
            GlassSheet sheet = new GlassSheet(host, title, body, footer);
            if (delete != null) footer.addView(host.action("删除", () -> {
                sheet.dismiss();
                delete.run();
            }));
            footer.addView(host.primary(primaryText, () -> {
                try {
                    if (save.run()) sheet.dismiss();
                } catch (IllegalArgumentException error) {
                    host.toast(error.getMessage());
                }
            }), new LinearLayout.LayoutParams(0, -2, 1));
            sheet.show();
        }
    }

    /**
     * Trimmed field text; every save path reads inputs through this.
     */
    private static String value(EditText edit) {
        return edit.getText().toString().trim();
    }

    /**
     * The listener is attached after host.field receives the initial text, so only edits by the
     * user trigger the callback. The callback gets the raw text on every change, and matches trims
     * it later.
     */
    private void search(String hint, String value, Consumer<String> change) {
        EditText field = host.field(hint, value);
        field.setSingleLine(true);
        field.setContentDescription(hint);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                change.accept(text.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        host.content.addView(field, new LinearLayout.LayoutParams(-1, -2));
        host.gap(host.content, 10);
    }

    /**
     * Plain checkbox tinted with the accent colour, used for task completion and subtasks.
     */
    private CheckBox checkbox(String text, boolean checked) {
        CheckBox box = new CheckBox(host);
        box.setText(text);
        box.setTextSize(14);
        box.setTextColor(host.ink());
        box.setButtonTintList(ColorStateList.valueOf(host.accent()));
        box.setChecked(checked);
        return box;
    }

    /**
     * Holds a selected index over fixed options and shows the current option on a button; editors
     * read index when saving.
     */
    final class Choice {
        final String title;
        final String[] options;
        int index;
        final TextView button;

        Choice(String title, String[] options, int selected) {
            this.title = title;
            this.options = options;
            // Clamps the starting index into the options, so a stored priority of 7 with four
            // options selects index 3, and a negative value selects 0.
            index = Math.max(0, Math.min(options.length - 1, selected));
            button = host.action(options[index] + "  ▾", this::choose);
            button.setTextColor(host.ink());
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setPadding(host.dp(10), 0, host.dp(7), 0);
            button.setSingleLine();
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setBackground(fieldSurface());
        }

        /**
         * Opens a sheet with the current index preselected; a pick updates both the index and the
         * button label.
         */
        void choose() {
            GlassSheet.choices(host, title, options, index, value -> {
                index = value;
                button.setText(options[index] + "  ▾");
            });
        }
    }

    /**
     * Holds a date as "yyyy-MM-dd", or a date-time in the STAMP form when includeTime is set; an
     * empty string means unset.
     */
    final class DateField {
        final LinearLayout row = host.row();
        String value;
        final boolean includeTime;
        final TextView button;
        final TextView clear;

        DateField(String initial, boolean withTime) {
            value = initial;
            includeTime = withTime;
            button = host.action(label(), this::pick);
            button.setBackground(fieldSurface());
            row.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
            clear = host.action("清除", () -> update(""));
            row.addView(clear);
            // Runs only after the clear button exists, because update also decides whether that
            // button is visible; it is hidden while the value is empty.
            update(initial);
        }

        String label() {
            // Shows a placeholder while unset; otherwise it shows the value with the T between
            // date and time replaced by a space.
            return value.isEmpty() ? (includeTime ? "选择日期与时间" : "选择日期") : value.replace('T', ' ');
        }

        void update(String next) {
            value = next;
            button.setText(label());
            clear.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * Opens a date wheel and, for date-time fields, a clock wheel after it. The wheels start
         * at the stored date and time, or at today and ten minutes from now. A date-only field
         * parses its value as a date and a date-time field as a date-time, so a value in the other
         * form starts at today.
         */
        void pick() {
            LocalDate initialDate = includeTime
                    ? (dateTime(value) == null ? null : dateTime(value).toLocalDate())
                    : date(value);
            LocalDate currentDate = initialDate == null ? LocalDate.now() : initialDate;
            LocalDateTime existing = dateTime(value);
            LocalTime initialTime = existing == null ? LocalTime.now().plusMinutes(10) : existing.toLocalTime();
            TimeWheels.date(host, currentDate, picked -> {
                if (!includeTime) {
                    update(picked.toString());
                    return;
                }
                TimeWheels.clock(host, initialTime, selected -> update(picked.atTime(selected).format(STAMP)));
            });
        }
    }
}
