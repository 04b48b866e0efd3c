package cn.obtara.liuguang.nativeapp;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;

import org.json.JSONArray;

enum FocusPeriod {
    DAY("日", 1), WEEK("周", 7), MONTH("月", 30), YEAR("年", 365),
    RECENT_WEEK("近 7 天", 7), RECENT_MONTH("近 30 天", 30),
    RECENT_QUARTER("近 90 天", 90);

    final String label;
    private final int nominalDays;
    FocusPeriod(String label, int nominalDays) {
        this.label = label;
        this.nominalDays = nominalDays;
    }

    LocalDate start(LocalDate anchor) {
        switch (this) {
            // Weeks start on Monday. A Wednesday anchor moves back 2 days.
            case WEEK: return anchor.minusDays(anchor.getDayOfWeek().getValue() - 1);
            case MONTH: return anchor.withDayOfMonth(1);
            case YEAR: return anchor.withDayOfYear(1);
            // Rolling periods end on the anchor and include it. RECENT_WEEK anchored on the 10th
            // covers the 4th to the 10th.
            default: return anchor.minusDays(nominalDays - 1L);
        }
    }

    LocalDate end(LocalDate anchor) {
        switch (this) {
            case WEEK: return start(anchor).plusDays(6);
            case MONTH: return YearMonth.from(anchor).atEndOfMonth();
            case YEAR: return anchor.withDayOfYear(anchor.lengthOfYear());
            default: return anchor;
        }
    }

    LocalDate shift(LocalDate anchor, int direction) {
        switch (this) {
            case MONTH: return anchor.plusMonths(direction);
            case YEAR: return anchor.plusYears(direction);
            // Calendar months and years shift by calendar units. Other periods shift by whole
            // nominalDays, so WEEK moves 7 days per step.
            default: return anchor.plusDays((long) nominalDays * direction);
        }
    }

    /** Computes the selected calendar or rolling period with its exact previous range. */
    FocusReport report(JSONArray sessions, LocalDate today, ZoneId zone, int anchorOffset) {
        // The previous range is the same period one step before the anchor, with its own start and
        // end.
        LocalDate anchor = shift(today, anchorOffset), previous = shift(anchor, -1);
        return FocusReport.compute(sessions, today, zone, start(anchor), end(anchor),
            start(previous), end(previous));
    }
}
