/*
 * Builds, checks and combines the app's whole saved state: a JSON object with a schema number, a
 * settings object and the four item arrays named in GROUPS. blank supplies the default state, and
 * legacy rebuilds a state from an older export by taking known settings fields and the four
 * arrays. validated checks a state and returns a repaired copy. merge uses retainLocal, appends
 * imported items to a local state and ends by validating the result. emailJobs derives the e-mail
 * reminders to schedule, keyed by task id. validated, retainLocal and merge work on copies made by
 * copy, so the objects passed in are not changed.
 */
package cn.obtara.liuguang.nativeapp;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfilesData {
    /**
     * Upper bound, in UTF-8 bytes of the serialized JSON, that validated accepts for a whole
     * state.
     */
    static final int STATE_LIMIT = 6_291_456;
    /**
     * Names of the item arrays in every state. The same index picks each group's maximum item
     * count in LIMITS, and retainLocal keeps these arrays local.
     */
    static final String[] GROUPS = {"courses", "notes", "tasks", "lists"};
    /**
     * Maximum item counts, aligned by index with GROUPS: index 2 caps tasks at 10,000 and index 3
     * caps lists at 100.
     */
    private static final int[] LIMITS = {2_000, 5_000, 10_000, 100};

    /**
     * Builds an object from alternating key/value arguments, so items must have an even length
     * with String keys. A JSONException from put is rethrown unchecked, so callers need no try
     * block.
     */
    static JSONObject object(Object... items) {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < items.length; i += 2) value.put((String) items[i], items[i + 1]);
            return value;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Makes a deep copy by serializing to text and parsing it again, so later edits to the result
     * never reach source.
     */
    static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Default state: schema 1, settings with 20 weeks, no start date and twelve periods, two
     * starter lists with ids study and life, and empty courses, notes and tasks. legacy and
     * retainLocal treat this settings object as the set of known setting fields.
     */
    static JSONObject blank() {
        JSONArray periods = new JSONArray();
        // Each string splits at the comma into a two-element [begin, end] array, the shape
        // validated requires for every period.
        for (String pair : new String[]{"08:00,08:45", "08:55,09:40", "10:00,10:45",
                "10:55,11:40", "14:00,14:45", "14:55,15:40", "16:00,16:45",
                "16:55,17:40", "19:00,19:45", "19:55,20:40", "20:50,21:35",
                "21:45,22:30"}) periods.put(new JSONArray(Arrays.asList(pair.split(","))));
        JSONObject settings = object("semesterName", "我的学期", "semesterStart", "",
                "semesterWeeks", 20, "theme", "system", "view", "grid",
                "courseReminder", 0, "courseRing", false, "schoolUrl", "",
                "periods", periods);
        JSONArray lists = new JSONArray()
                .put(object("id", "study", "name", "学习", "color", "lavender"))
                .put(object("id", "life", "name", "生活", "color", "mint"));
        return object("schema", 1, "settings", settings, "courses", new JSONArray(),
                "notes", new JSONArray(), "tasks", new JSONArray(), "lists", lists);
    }

    /**
     * Throws on any broken rule; otherwise returns a checked copy with repairs: an empty lists
     * array is refilled with the defaults, tasks with an unknown listId move to the first list,
     * and missing subtasks become an empty array.
     */
    static JSONObject validated(JSONObject value) throws Exception {
        if (value == null || value.optInt("schema", -1) != 1
                || value.toString().getBytes(StandardCharsets.UTF_8).length > STATE_LIMIT)
            throw new IllegalArgumentException("备份格式或数据大小无效");
        JSONObject result = copy(value);
        JSONObject settings = result.optJSONObject("settings");
        if (settings == null) throw new IllegalArgumentException("缺少学期设置");
        JSONArray periods = settings.optJSONArray("periods");
        int weeks = settings.optInt("semesterWeeks", -1);
        if (weeks < 1 || weeks > 60 || periods == null || periods.length() < 1
                || periods.length() > 24) throw new IllegalArgumentException("学期周数或节次数量不正确");
        // An empty start date is allowed; any other value must parse as an ISO date that falls on
        // a Monday, or LocalDate.parse throws.
        String start = settings.optString("semesterStart");
        if (!start.isEmpty() && LocalDate.parse(start).getDayOfWeek() != DayOfWeek.MONDAY)
            throw new IllegalArgumentException("学期首日必须是周一");
        // Periods must be in order, with begin < end inside a period and begin ≥ the previous end.
        // Plain string comparison works because time() forces zero-padded HH:mm: 08:45 followed by
        // 08:55 passes, 08:40 after 08:45 fails, and equal times pass. Starting from the empty
        // string lets the first period pass this check.
        String previousEnd = "";
        for (int i = 0; i < periods.length(); i++) {
            JSONArray period = periods.getJSONArray(i);
            String begin = period.optString(0), end = period.optString(1);
            if (period.length() != 2 || !time(begin) || !time(end)
                    || begin.compareTo(end) >= 0 || begin.compareTo(previousEnd) < 0)
                throw new IllegalArgumentException("节次时间有重叠或格式错误");
            previousEnd = end;
        }
        // List ids are gathered before the group loop because tasks are checked before lists in
        // GROUPS order. The refill of an empty array comes first, so tasks can fall back to the
        // study list.
        Set<String> listIds = new HashSet<>();
        if (result.optJSONArray("lists") != null && result.getJSONArray("lists").length() == 0)
            result.put("lists", blank().getJSONArray("lists"));
        JSONArray lists = result.optJSONArray("lists");
        if (lists != null) for (int i = 0; i < lists.length(); i++)
            listIds.add(lists.getJSONObject(i).optString("id"));
        for (int group = 0; group < GROUPS.length; group++) {
            String name = GROUPS[group];
            JSONArray collection = result.optJSONArray(name);
            if (collection == null || collection.length() > LIMITS[group])
                throw new IllegalArgumentException("备份的课程、记事或待办数据无效");
            // Ids must be unique only within one group; the same id may appear in two groups.
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < collection.length(); i++) {
                JSONObject item = collection.getJSONObject(i);
                String id = item.optString("id");
                if (id.isEmpty() || id.length() > 120 || !ids.add(id))
                    throw new IllegalArgumentException("数据包含无效或重复编号");
                if ("courses".equals(name)) {
                    int day = item.optInt("weekday", -1);
                    int from = item.optInt("startPeriod", -1);
                    int to = item.optInt("endPeriod", -1);
                    JSONArray courseWeeks = item.optJSONArray("weeks");
                    // endPeriod is bounded by the number of periods: with 12 periods, a course
                    // from 3 to 4 passes and one ending at 13 fails.
                    if (item.optString("name").trim().isEmpty() || day < 1 || day > 7
                            || from < 1 || to < from || to > periods.length()
                            || courseWeeks == null || courseWeeks.length() < 1
                            || courseWeeks.length() > 60) throw new IllegalArgumentException("有课程缺少名称、星期、节次或周数");
                    // Every listed week must lie in 1..semesterWeeks, so a course in week 21 fails
                    // under the default 20 weeks.
                    for (int week = 0; week < courseWeeks.length(); week++)
                        if (courseWeeks.getInt(week) < 1 || courseWeeks.getInt(week) > weeks)
                            throw new IllegalArgumentException("课程周数超出学期范围");
                } else if ("tasks".equals(name)) {
                    dateTime(item.optString("due"));
                    // An unknown listId is rewritten to the first list's id rather than rejected.
                    if (!listIds.contains(item.optString("listId")))
                        item.put("listId", lists.getJSONObject(0).getString("id"));
                    JSONArray subtasks = item.optJSONArray("subtasks");
                    if (subtasks == null) item.put("subtasks", new JSONArray());
                    else {
                        if (subtasks.length() > 100)
                            throw new IllegalArgumentException("单项待办的子任务过多");
                        // Reading each entry as an object makes getJSONObject throw when a subtask
                        // is not a JSON object.
                        for (int j = 0; j < subtasks.length(); j++) subtasks.getJSONObject(j);
                    }
                } else if ("notes".equals(name)) dateTime(item.optString("at"));
            }
        }
        return result;
    }

    /**
     * Converts an older export. It starts from blank, takes from the old settings only the fields
     * blank also has, and uses the old four arrays as they are. The result is not validated here
     * and its schema comes from blank. Throws JSONException if old lacks settings or any group
     * array.
     */
    static JSONObject legacy(JSONObject old) throws JSONException {
        JSONObject state = blank();
        JSONObject settings = state.getJSONObject("settings");
        JSONObject oldSettings = old.getJSONObject("settings");
        java.util.Iterator<String> fields = settings.keys();
        while (fields.hasNext()) {
            String field = fields.next();
            if (oldSettings.has(field)) settings.put(field, oldSettings.get(field));
        }
        for (String name : GROUPS) state.put(name, old.getJSONArray(name));
        return state;
    }

    /**
     * Only tasks that are not done, have emailReminder set and have a non-empty due get a job;
     * repeat defaults to none. When two tasks share an id, only the later one's job remains.
     */
    static JSONObject emailJobs(JSONObject state) throws JSONException {
        JSONObject jobs = new JSONObject();
        JSONArray tasks = state.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            String due = task.optString("due");
            if (!task.optBoolean("done") && task.optBoolean("emailReminder") && !due.isEmpty())
                jobs.put(task.getString("id"), object("due", due,
                        "repeat", task.optString("repeat", "none"),
                        "title", task.optString("title"),
                        "notes", task.optString("notes")));
        }
        return jobs;
    }

    /** Copies the local state, taking from the remote one its non-default settings fields and extra top-level entries. */
    static JSONObject retainLocal(JSONObject local, JSONObject remote) throws JSONException {
        JSONObject result = copy(local);
        JSONObject remoteSettings = remote.getJSONObject("settings");
        JSONObject resultSettings = result.getJSONObject("settings");
        java.util.Iterator<String> remoteFields = remoteSettings.keys();
        // Fields in blank's settings are the known ones and stay local. Only other fields come
        // from remote, overwriting a local field with the same name.
        JSONObject defaults = blank().getJSONObject("settings");
        while (remoteFields.hasNext()) {
            String field = remoteFields.next();
            if (!defaults.has(field)) resultSettings.put(field, remoteSettings.get(field));
        }
        // Every other top-level entry of remote replaces the local one; schema, settings and the
        // four groups stay local.
        java.util.Iterator<String> names = remote.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (!name.equals("schema") && !name.equals("settings")
                    && !Arrays.asList(GROUPS).contains(name)) result.put(name, remote.get(name));
        }
        return result;
    }

    /**
     * Appends imported items that are not already present; an item whose id clashes with a different
     * local item gets a new id, and imported courses bring their semester settings along.
     */
    static JSONObject merge(JSONObject local, JSONObject imported) throws Exception {
        JSONObject result = retainLocal(local, imported);
        Map<String, String> listIds = new HashMap<>();
        // lists is merged first, so listIds maps each imported list id to the id it ends up with
        // before tasks are remapped.
        String[] mergedGroups = {"lists", "courses", "notes", "tasks"};
        for (String group : mergedGroups) {
            JSONArray target = result.getJSONArray(group);
            JSONArray source = imported.getJSONArray(group);
            Map<String, JSONObject> existing = new HashMap<>();
            for (int i = 0; i < target.length(); i++) {
                JSONObject item = target.getJSONObject(i);
                existing.put(item.getString("id"), item);
            }
            for (int i = 0; i < source.length(); i++) {
                JSONObject incoming = copy(source.getJSONObject(i));
                String originalId = incoming.getString("id");
                // Remapping happens before the comparison below, so a task that points at a
                // renamed list is compared using its new listId.
                if ("tasks".equals(group) && listIds.containsKey(incoming.optString("listId")))
                    incoming.put("listId", listIds.get(incoming.optString("listId")));
                JSONObject duplicate = existing.get(originalId);
                // An id match with deep-equal content is a repeat and is skipped; a skipped list
                // keeps its own id in the mapping. If imported list study differs from local
                // study, it gets a random UUID, and imported tasks with listId study then point to
                // that UUID.
                if (duplicate != null && same(duplicate, incoming)) {
                    if ("lists".equals(group)) listIds.put(originalId, originalId);
                    continue;
                }
                if (duplicate != null) incoming.put("id", UUID.randomUUID().toString());
                target.put(incoming);
                if ("lists".equals(group)) listIds.put(originalId, incoming.getString("id"));
            }
        }
        // When imported has any courses, its whole settings replace the local ones, periods and
        // weeks included, so the closing validation throws if a local course no longer fits them.
        if (imported.getJSONArray("courses").length() > 0)
            result.put("settings", imported.getJSONObject("settings"));
        return validated(result);
    }

    /**
     * Deep structural equality. Objects match when they have the same key count and each key's
     * value matches, whatever the key order; arrays match element by element in order. Other
     * values use Objects.equals, so Integer 1 and Long 1 differ.
     */
    static boolean same(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject first = (JSONObject) a, second = (JSONObject) b;
            if (first.length() != second.length()) return false;
            java.util.Iterator<String> names = first.keys();
            while (names.hasNext()) {
                String name = names.next();
                if (!same(first.opt(name), second.opt(name))) return false;
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray first = (JSONArray) a, second = (JSONArray) b;
            if (first.length() != second.length()) return false;
            for (int i = 0; i < first.length(); i++) if (!same(first.opt(i), second.opt(i))) return false;
            return true;
        }
        return Objects.equals(a, b);
    }

    /**
     * Accepts 24-hour HH:mm with leading zeros: 08:00 and 23:59 pass, while 8:00 and 24:00 fail.
     */
    static boolean time(String value) {
        return value.matches("(?:[01]\\d|2[0-3]):[0-5]\\d");
    }

    /**
     * An empty value means no time is set and passes. The regex fixes the yyyy-MM-ddTHH:mm shape,
     * and LocalDateTime.parse then rejects impossible values such as month 13 by throwing
     * DateTimeParseException.
     */
    static void dateTime(String value) {
        if (value.isEmpty()) return;
        if (!value.matches("\\d{4}-\\d{2}-\\d{2}T(?:[01]\\d|2[0-3]):[0-5]\\d"))
            throw new IllegalArgumentException("提醒时间格式不正确");
        LocalDateTime.parse(value);
    }
}
