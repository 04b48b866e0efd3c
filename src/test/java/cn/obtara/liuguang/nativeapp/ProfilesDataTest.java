/*
 * Checks ProfilesData's state rules on the plain JVM. Each test builds a state by applying a
 * Change to a fresh ProfilesData.blank() through with. It then hands the state to validated,
 * merge, legacy, emailJobs or same and asserts on what comes back. The cases pin the edges: values
 * just inside a limit must pass and values one past it must throw. Merge must keep local settings,
 * add only imported items that differ, and move clashing ids apart.
 */
package cn.obtara.liuguang.nativeapp;

import static cn.obtara.liuguang.nativeapp.ProfilesData.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The state's checks, limits and merges; plain JVM code, no Android. */
public class ProfilesDataTest {
    /**
     * Declaring throws Exception lets the test lambdas call JSON methods that declare checked
     * exceptions without wrapping them.
     */
    private interface Change { void apply(JSONObject state) throws Exception; }

    /**
     * Starting from blank every time means each case differs from a valid state only by the one
     * edit its change makes; the mutated object itself is returned.
     */
    private static JSONObject with(Change change) throws Exception {
        JSONObject state = ProfilesData.blank();
        change.apply(state);
        return state;
    }

    /**
     * The course meets in a single week on weekday 1, periods 1 to 2, with a non-blank name, so a
     * test can move it past the semester's end just through the week argument.
     */
    private static JSONObject course(String id, int week) {
        return object("id", id, "name", "高数", "weekday", 1, "startPeriod", 1, "endPeriod", 2, "weeks", new JSONArray().put(week));
    }

    /**
     * Every value here sits at an accepted edge: 60 weeks while 61 fails below, a 120-character id
     * while 121 fails, and a course in week 60 of a 60-week semester. 2030-03-04 is a Monday and
     * passes, while the Tuesday after it fails below.
     */
    @Test public void validatedAcceptsLimitsAndRepairsTasks() throws Exception {
        JSONObject state = with(s -> {
            JSONObject settings = s.getJSONObject("settings").put("semesterWeeks", 60).put("semesterStart", "2030-03-04");
            // A period may begin when the one before it ends.
            settings.getJSONArray("periods").put(1, new JSONArray().put("08:45").put("09:40"));
            s.getJSONArray("courses").put(course("k".repeat(120), 60));
            // An empty lists array must be refilled by validated rather than rejected.
            s.put("lists", new JSONArray());
            // The listId "gone" matches no list, the due is empty and subtasks are absent, so
            // validated has three things to repair.
            s.getJSONArray("tasks").put(object("id", "t", "title", "交作业", "listId", "gone", "due", ""));
            s.getJSONArray("notes").put(object("id", "n", "at", "2030-02-28T23:59"));
        });
        // The input's lists stay empty afterwards, so validated works on a copy and returns the
        // repaired state separately.
        JSONObject checked = ProfilesData.validated(state);
        assertEquals(0, state.getJSONArray("lists").length());
        assertEquals("study", checked.getJSONArray("lists").getJSONObject(0).getString("id"));
        JSONObject task = checked.getJSONArray("tasks").getJSONObject(0);
        assertEquals("study", task.getString("listId"));
        assertEquals(0, task.getJSONArray("subtasks").length());
    }

    /**
     * Each broken case runs against its own fresh blank state, so one bad edit can't hide behind
     * another.
     */
    @Test public void validatedRejectsBrokenStates() throws Exception {
        // These hold 101 entries each, a count the checks must refuse.
        JSONArray subtasks = new JSONArray(), lists = new JSONArray();
        // List ids are kept distinct so that only the count, not a duplicate id, can cause the
        // rejection.
        for (int i = 0; i < 101; i++) { subtasks.put(new JSONObject()); lists.put(object("id", "l" + i)); }
        // In order: an unknown schema, 61 weeks, no periods, a period starting at 08:30 before the
        // previous one ends, a single-digit hour, a Tuesday start, a course in week 21, endPeriod
        // 13, a blank course name, duplicate note ids, a 121-character id, February 30, a space
        // instead of T, and 101 subtasks or lists. Last comes a body of STATE_LIMIT / 3 characters
        // that take three bytes each in UTF-8, so the body alone reaches STATE_LIMIT bytes.
        Change[] broken = {
            s -> s.put("schema", 2),
            s -> s.getJSONObject("settings").put("semesterWeeks", 61),
            s -> s.getJSONObject("settings").put("periods", new JSONArray()),
            s -> s.getJSONObject("settings").getJSONArray("periods").put(1, new JSONArray().put("08:30").put("09:00")),
            s -> s.getJSONObject("settings").getJSONArray("periods").put(0, new JSONArray().put("8:00").put("08:45")),
            s -> s.getJSONObject("settings").put("semesterStart", "2030-03-05"),
            s -> s.getJSONArray("courses").put(course("k", 21)),
            s -> s.getJSONArray("courses").put(course("k", 1).put("endPeriod", 13)),
            s -> s.getJSONArray("courses").put(course("k", 1).put("name", " ")),
            s -> s.getJSONArray("notes").put(object("id", "n")).put(object("id", "n")),
            s -> s.getJSONArray("notes").put(object("id", "n".repeat(121))),
            s -> s.getJSONArray("notes").put(object("id", "n", "at", "2030-02-30T10:00")),
            s -> s.getJSONArray("notes").put(object("id", "n", "at", "2030-02-03 10:00")),
            s -> s.getJSONArray("tasks").put(object("id", "t", "subtasks", subtasks)),
            s -> s.put("lists", lists),
            s -> s.getJSONArray("notes").put(object("id", "n", "body", "字".repeat(ProfilesData.STATE_LIMIT / 3))),
        };
        for (int i = 0; i < broken.length; i++) {
            JSONObject state = with(broken[i]);
            // The index in the message tells which case slipped through. Catching RuntimeException
            // accepts any unchecked failure as a rejection.
            try { ProfilesData.validated(state); fail("accepted broken state " + i); } catch (RuntimeException expected) {}
        }
    }

    @Test public void mergeAddsOnlyWhatIsNewAndKeepsIdsApart() throws Exception {
        JSONObject local = with(s -> {
            s.getJSONObject("settings").put("theme", "dark");
            // Local holds the dark theme and notes n1 and n2; the import repeats n1 unchanged and
            // changes n2's title.
            s.getJSONArray("notes").put(object("id", "n1", "title", "甲")).put(object("id", "n2", "title", "乙"));
        });
        JSONObject imported = with(s -> {
            // The imported theme conflicts with the local one, while legacyFlag and the top-level
            // extra key exist only in the import.
            s.getJSONObject("settings").put("theme", "light").put("legacyFlag", true);
            s.put("extra", "kept");
            s.getJSONArray("lists").getJSONObject(1).put("name", "日常");
            s.getJSONArray("notes").put(object("id", "n1", "title", "甲")).put(object("id", "n2", "title", "丙"));
            s.getJSONArray("tasks").put(object("id", "t", "title", "买菜", "listId", "life", "subtasks", new JSONArray()));
        });
        JSONObject merged = ProfilesData.merge(local, imported);
        // For each setting key present on both sides the local value wins, and keys only the
        // import has are added.
        assertEquals("dark", merged.getJSONObject("settings").getString("theme"));
        assertTrue(merged.getJSONObject("settings").getBoolean("legacyFlag"));
        assertEquals("kept", merged.getString("extra"));
        JSONArray notes = merged.getJSONArray("notes"), lists = merged.getJSONArray("lists");
        // Three notes: the identical n1 is dropped, and n2 with its new title is appended under a
        // fresh id, leaving the local n2 alone.
        assertEquals(3, notes.length());
        assertEquals("丙", notes.getJSONObject(2).getString("title"));
        assertNotEquals("n2", notes.getJSONObject(2).getString("id"));
        // The renamed list arrives under a new id, and its task follows it.
        assertEquals(3, lists.length());
        assertEquals(lists.getJSONObject(2).getString("id"), merged.getJSONArray("tasks").getJSONObject(0).getString("listId"));
        assertNotEquals("life", lists.getJSONObject(2).getString("id"));
        // Imported courses bring their semester; local courses that no longer fit reject the merge.
        JSONObject semester = with(s -> { s.getJSONObject("settings").put("semesterWeeks", 18); s.getJSONArray("courses").put(course("c", 18)); });
        // Because the import carries courses, its semesterWeeks replaces the local value.
        assertEquals(18, ProfilesData.merge(local, semester).getJSONObject("settings").getInt("semesterWeeks"));
        local.getJSONArray("courses").put(course("k", 20));
        // With semesterWeeks 18 adopted, a local course in week 20 no longer fits, so the merge
        // throws instead of returning.
        try { ProfilesData.merge(local, semester); fail("merged courses beyond the semester"); } catch (IllegalArgumentException expected) {}
    }

    @Test public void legacyEmailJobsAndSame() throws Exception {
        JSONObject state = with(s -> {
            // A settings key and a schema that legacy has to strip or reset.
            s.getJSONObject("settings").put("pinned", "x");
            s.put("schema", 7);
            // Only a qualifies for an email job: b is done, c has an empty due, and d has no
            // emailReminder.
            s.getJSONArray("tasks").put(object("id", "a", "title", "寄信", "due", "2030-01-01T08:00", "emailReminder", true))
                .put(object("id", "b", "due", "2030-01-01T08:00", "emailReminder", true, "done", true))
                .put(object("id", "c", "due", "", "emailReminder", true))
                .put(object("id", "d", "due", "2030-01-01T08:00"));
        });
        // legacy sets schema 1 and drops the pinned setting but keeps all four tasks.
        JSONObject legacy = ProfilesData.legacy(state);
        assertEquals(1, legacy.getInt("schema"));
        assertFalse(legacy.getJSONObject("settings").has("pinned"));
        assertEquals(4, legacy.getJSONArray("tasks").length());
        JSONObject jobs = ProfilesData.emailJobs(state);
        // names() returns a JSONArray whose text quotes the keys; stripping the quotes leaves
        // "[a]".
        assertEquals("[a]", jobs.names().toString().replace("\"", ""));
        // Without a repeat on the task, the job's repeat is "none".
        assertEquals("none", jobs.getJSONObject("a").getString("repeat"));
        // Object key order doesn't matter, nesting is compared deeply, and array order does matter
        // (next lines). 1 and 1.0 count as different, and so does an explicit null key versus an
        // absent one.
        assertTrue(ProfilesData.same(new JSONObject("{\"a\":1,\"b\":[1,{\"c\":2}]}"), new JSONObject("{\"b\":[1,{\"c\":2}],\"a\":1}")));
        assertFalse(ProfilesData.same(new JSONObject("{\"a\":1}"), new JSONObject("{\"a\":1.0}")));
        assertFalse(ProfilesData.same(new JSONArray("[1,2]"), new JSONArray("[2,1]")));
        assertFalse(ProfilesData.same(new JSONObject("{\"a\":1}"), new JSONObject("{\"a\":1,\"b\":null}")));
    }
}
