/*
 * Covers the date and text rules in plain JUnit with no Android runtime: week numbering from a
 * semester start, parsing and formatting of week lists, the roll-on of repeating reminders, and
 * the splitting of rooms into campus and code.
 */
package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.json.JSONArray;
import org.junit.Test;

/** The week, repeat and room rules the timetable, notes and tasks rest on. */
public class OrganizerRulesTest {
    @Test public void weekNumbersCountWholeWeeksFromTheStart() {
        LocalDate start = LocalDate.of(2026, 9, 7);
        // The results match floor(days/7)+1: -1 day gives -1+1=0, 6 gives 1, 7 gives 2, and -8
        // gives -2+1=-1.
        assertEquals(0, OrganizerRules.weekOf(start, start.minusDays(1)));
        assertEquals(1, OrganizerRules.weekOf(start, start.plusDays(6)));
        assertEquals(2, OrganizerRules.weekOf(start, start.plusDays(7)));
        assertEquals(-1, OrganizerRules.weekOf(start, start.minusDays(8)));
    }

    @Test public void weekTextParsesAndFormatsBack() throws Exception {
        // Full-width digits and separators, 至, 、 and ~ are accepted; repeats merge, and 单 and 双
        // filter within each range.
        String[][] cases = {{"1-4,6-8", "[1,2,3,4,6,7,8]"}, {"3-9单", "[3,5,7,9]"}, {"第１－４周，６", "[1,2,3,4,6]"},
            {"1-4双,5-7单", "[2,4,5,7]"}, {"2至3、3", "[2,3]"}, {"1~3双", "[2]"}};
        for (String[] c : cases) assertEquals(c[0], c[1], OrganizerRules.parseWeeks(c[0], 20).toString());
        // Refused: a range with no weeks left after filtering, week 0, week 21 against a maximum
        // of 20, a reversed range, text without numbers, and empty input.
        for (String bad : new String[]{"2-2单", "0-3", "1-21", "4-2", "abc", ""})
            try {
                OrganizerRules.parseWeeks(bad, 20);
                fail(bad);
            } catch (IllegalArgumentException expected) {}
        // Formatting sorts the weeks, drops repeats, non-numbers and 0, and collapses runs: 1,2,3
        // become 1-3.
        assertEquals("1-3,5,7-8", OrganizerRules.formatWeeks(new JSONArray("[8,1,2,3,5,7,3,\"x\",0]")));
        assertEquals("", OrganizerRules.formatWeeks(null));
    }

    @Test public void repeatsRollOnToTheFirstTimeAfterNow() {
        LocalDateTime monday = LocalDateTime.of(2026, 1, 5, 9, 0), now = LocalDateTime.of(2026, 1, 7, 10, 0);
        // A non-repeating time that is still ahead is returned as it is.
        assertEquals(monday, OrganizerRules.nextOccurrence(monday, monday.minusDays(1), "none"));
        assertEquals(LocalDateTime.of(2026, 1, 8, 9, 0), OrganizerRules.nextOccurrence(monday, now, "daily"));
        // At 08:00 the daily 09:00 of that same day is still ahead, so it is chosen.
        assertEquals(LocalDateTime.of(2026, 1, 7, 9, 0), OrganizerRules.nextOccurrence(monday, now.withHour(8), "daily"));
        assertEquals(LocalDateTime.of(2026, 1, 12, 9, 0), OrganizerRules.nextOccurrence(monday, now, "weekly"));
        // Exactly at the time counts as passed, so weekly moves on seven days.
        assertEquals(LocalDateTime.of(2026, 1, 12, 9, 0), OrganizerRules.nextOccurrence(monday, monday, "weekly"));
        LocalDateTime last = LocalDateTime.of(2026, 1, 31, 8, 0);
        // 31 January plus one month is clamped to 28 February.
        assertEquals(LocalDateTime.of(2026, 2, 28, 8, 0), OrganizerRules.nextOccurrence(last, last.plusDays(1), "monthly"));
        // The next month is worked out from the original 31st, not the clamped 28th, so March
        // gives the 31st.
        assertEquals(LocalDateTime.of(2026, 3, 31, 8, 0), OrganizerRules.nextOccurrence(last, LocalDateTime.of(2026, 3, 1, 0, 0), "monthly"));
        assertNull(OrganizerRules.nextOccurrence(monday, now, "none"));
        assertNull(OrganizerRules.nextOccurrence(null, now, "daily"));
    }

    @Test public void roomsSplitIntoCampusAndCode() {
        String[][] cases = {{"东区 305室", "305室", "东区"}, {"北区教学楼 A 101", "A101", "北区楼"}, {"图书馆", "图书馆", ""}};
        // A room with no recognisable code comes back whole as its code with an empty campus.
        for (String[] c : cases) assertEquals(c[1] + "|" + c[2], Organizer.roomCode(c[0]) + "|" + Organizer.roomCampus(c[0]));
    }
}
