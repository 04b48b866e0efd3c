/*
 * Aggregates a JSON array of timer sessions into focus statistics for a current date range, a
 * preceding comparison range, today and all time. compute makes one pass over the sessions,
 * dropping malformed, future and repeated entries, and fills the Count totals, per-day and
 * four-hour buckets, tag map and row list. It then derives active days and best streak and sorts
 * rows newest first. The constructor is private, so a report is only built through compute.
 */
package cn.obtara.liuguang.nativeapp;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class FocusReport {
    /**
     * One accepted session inside the current range; ended is epoch milliseconds and minutes is 0
     * for a cancelled round.
     */
    static final class Row {
        final String label;
        final long ended;
        final int minutes;
        final boolean cancelled;

        Row(String label, long ended, int minutes, boolean cancelled) {
            this.label = label;
            this.ended = ended;
            this.minutes = minutes;
            this.cancelled = cancelled;
        }
    }

    /**
     * Running totals: add counts one completed round and its minutes, while abandoned is bumped
     * directly for cancelled rounds.
     */
    static final class Count {
        int minutes;
        int rounds;
        int abandoned;

        void add(int value) {
            rounds++;
            minutes += value;
        }

        int value(boolean byRound) {
            return byRound ? rounds : minutes;
        }
    }

    final Count current = new Count();
    final Count prior = new Count();
    final Count lifetime = new Count();
    final Count today = new Count();
    /**
     * Four-hour buckets indexed by hour / 4, so a round ending at 14:30 lands in bucket 3.
     */
    final Count[] hours = new Count[6];
    /**
     * One Count per day from start to end inclusive, index 0 being start.
     */
    final Count[] daily;
    /**
     * Keyed by label, or by a NUL character plus the task tag; because the label is trimmed, which
     * strips a leading NUL, the two kinds of key cannot collide.
     */
    final Map<String, Count> tags = new LinkedHashMap<>();
    /**
     * Holds the newest row seen for each tags key.
     */
    final Map<String, Row> itemNames = new LinkedHashMap<>();
    final List<Row> entries = new ArrayList<>();
    final LocalDate start;
    final LocalDate end;
    final LocalDate previousStart;
    final LocalDate previousEnd;
    int lifetimeActiveDays;
    int activeDays;
    int bestStreak;
    int longestRound;

    private FocusReport(LocalDate start, LocalDate end, LocalDate previousStart, LocalDate previousEnd, int days) {
        this.start = start;
        this.end = end;
        this.previousStart = previousStart;
        this.previousEnd = previousEnd;
        this.daily = new Count[days];
        for (int i = 0; i < daily.length; i++) daily[i] = new Count();
        for (int i = 0; i < hours.length; i++) hours[i] = new Count();
    }

    static FocusReport compute(JSONArray sessions, LocalDate today, ZoneId zone, int spanDays) {
        // With spanDays 7 the current range is today-6 to today and the prior range today-13 to
        // today-7.
        LocalDate start = today.minusDays(spanDays - 1L);
        return compute(sessions, today, zone, start, today, start.minusDays(spanDays), start.minusDays(1));
    }

    static FocusReport compute(JSONArray sessions, LocalDate today, ZoneId zone,
                               LocalDate start, LocalDate end,
                               LocalDate previousStart, LocalDate previousEnd) {
        long spanDays = ChronoUnit.DAYS.between(start, end) + 1;
        // The count is inclusive, so an end before start gives zero or less and is rejected, as is
        // any span over 366 days.
        if (spanDays < 1 || spanDays > 366) throw new IllegalArgumentException("Invalid range");
        FocusReport report = new FocusReport(start, end, previousStart, previousEnd, (int) spanDays);
        Set<String> seenIds = new HashSet<>();
        Set<LocalDate> lifetimeDays = new HashSet<>();
        for (int index = 0; index < sessions.length(); index++) {
            JSONObject session = sessions.optJSONObject(index);
            if (session == null) continue;
            int minutes = session.optInt("minutes"); long ended = session.optLong("ended"); boolean cancelled = session.optBoolean("cancelled");
            // Keeps cancelled rounds with exactly 0 minutes, or finished rounds of 1 to 180
            // minutes, and only with a positive end time.
            if (ended <= 0 || !(cancelled ? minutes == 0 : minutes >= 1 && minutes <= 180)) continue;
            ZonedDateTime endedAt = Instant.ofEpochMilli(ended).atZone(zone);
            LocalDate day = endedAt.toLocalDate();
            if (day.isAfter(today)) continue;
            String id = session.optString("id");
            // Sessions without an id are never deduplicated; a repeated id keeps only its first
            // occurrence.
            if (!id.isEmpty() && !seenIds.add(id)) continue;
            // Lifetime and today totals take every valid session up to today, whatever the chosen
            // ranges.
            if (cancelled) { report.lifetime.abandoned++; if (day.equals(today)) report.today.abandoned++; } else { report.lifetime.add(minutes); lifetimeDays.add(day); if (day.equals(today)) report.today.add(minutes); }
            // The prior range is tested first and continues, so a day lying in both ranges counts
            // only toward prior.
            if (!day.isBefore(previousStart) && !day.isAfter(previousEnd)) {
                if (cancelled) report.prior.abandoned++; else report.prior.add(minutes);
                continue;
            }
            if (day.isBefore(start) || day.isAfter(end)) continue;
            String label = session.optString("label").trim(); if (label.isEmpty()) label = "未指定事项";
            Row row = new Row(label, ended, minutes, cancelled);
            report.entries.add(row);
            if (cancelled) { report.current.abandoned++; continue; }
            report.current.add(minutes); report.hours[endedAt.getHour() / 4].add(minutes);
            // The day offset stays in bounds because days outside start to end were skipped; the
            // row keeps the display label even when the key switches to the task tag.
            report.daily[(int) ChronoUnit.DAYS.between(report.start, day)].add(minutes); String taskTag = FocusTimer.taskId(session.optString("taskId")); if (!taskTag.isEmpty()) label = "\0" + taskTag;
            report.tags.computeIfAbsent(label, key -> new Count()).add(minutes); Row recent = report.itemNames.get(label); if (recent == null || recent.ended < ended) report.itemNames.put(label, row); report.longestRound = Math.max(report.longestRound, minutes);
        }
        report.lifetimeActiveDays = lifetimeDays.size();
        int active = 0; int best = 0;
        // Rounds per day of 1, 0, 2, 3 give activeDays 3 and bestStreak 2, since any empty day
        // resets the run.
        for (Count day : report.daily) if (day.rounds == 0) active = 0; else { report.activeDays++; best = Math.max(best, ++active); }
        report.bestStreak = best;
        // Cancelled rows stay in entries and are ordered with the rest.
        report.entries.sort(Comparator.comparingLong(row -> ((Row) row).ended).reversed());
        return report;
    }
}
