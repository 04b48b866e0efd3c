/*
 * Holds the week and repeat rules used when organizing a timetable. A date maps to a one-based
 * week counted from a semester start. Free-form week text parses into a sorted JSON array of week
 * numbers, and formatWeeks turns such an array back into compact ranges. nextOccurrence finds the
 * next daily, weekly or monthly repeat of an event that is not after a given moment.
 */
package cn.obtara.liuguang.nativeapp;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

final class OrganizerRules {
  private static final Pattern RANGE = Pattern.compile("(\\d{1,3})(?:-(\\d{1,3}))?");
  private OrganizerRules() {
  }

  /**
   * floorDiv keeps counting right before the start: 6 days after start gives week 1, 7 days gives
   * week 2, and one day before gives floorDiv(-1, 7) + 1 = 0.
   */
  static int weekOf(LocalDate start, LocalDate date) {
    return (int) Math.floorDiv(ChronoUnit.DAYS.between(start, date), 7L) + 1;
  }

  static JSONArray parseWeeks(String raw, int maxWeek) {
    // NFKC folds full-width digits and punctuation. Dash and tilde variants become "-" and list
    // separators become ",". Week markers, brackets and whitespace are stripped, so only digits,
    // "-", "," and parity marks are left.
    String text = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        .replaceAll("[—–~～至到]", "-")
        .replaceAll("[，、；;]", ",")
        .replaceAll("星期|[第周()（）\\s]", "");
    // A single trailing 单/双 applies odd/even filtering to every part
    int restrictedParity = -1;
    // The suffix counts as global only when it is the sole parity mark in the text. With "1-5单"
    // every part gets odd weeks, while "1-4单,6-9双" is left for the per-part check below.
    if (text.matches(".*[单双]$") && text.replaceAll("[^单双]", "").length() == 1) {
      restrictedParity = text.endsWith("单") ? 1 : 0;
      text = text.substring(0, text.length() - 1);
    }
    TreeSet<Integer> weeks = new TreeSet<>();
    for (String original : text.split(",")) {
      if (original.isEmpty()) {
        continue;
      }
      int parity = restrictedParity;
      String part = original;
      // A part's own suffix overrides the global parity.
      if (part.endsWith("单") || part.endsWith("双")) {
        parity = part.endsWith("单") ? 1 : 0;
        part = part.substring(0, part.length() - 1);
      }
      Matcher match = RANGE.matcher(part);
      if (!match.matches()) {
        throw new IllegalArgumentException("周数格式示例：1-16、1-4,6-16、3-18单");
      }
      int start = Integer.parseInt(match.group(1));
      int end = match.group(2) == null ? start : Integer.parseInt(match.group(2));
      // Each bound must lie in 1..maxWeek, so with maxWeek 20 a part like "0-3", "5-21" or "9-4"
      // throws.
      if (start < 1 || end > maxWeek || start > end) {
        throw new IllegalArgumentException("授课周数须在 1 至 " + maxWeek + " 周之间");
      }
      for (int week = start; week <= end; week++) {
        // parity 1 keeps odd weeks and 0 keeps even ones: "3-8双" yields 4, 6 and 8.
        if (parity < 0 || week % 2 == parity) {
          weeks.add(week);
        }
      }
    }
    if (weeks.isEmpty()) {
      throw new IllegalArgumentException("请填写有效授课周数");
    }
    JSONArray array = new JSONArray();
    for (int week : weeks) {
      array.put(week);
    }
    return array;
  }

  /**
   * Entries that are missing, non-numeric or not positive are dropped, and duplicates merge. [5,
   * 1, 2, 3, 7, 3] becomes "1-3,5,7". A null or empty array gives "".
   */
  static String formatWeeks(JSONArray input) {
    TreeSet<Integer> sorted = new TreeSet<>();
    if (input != null) {
      for (int i = 0; i < input.length(); i++) {
        int week = input.optInt(i, -1);
        if (week > 0) {
          sorted.add(week);
        }
      }
    }
    List<Integer> weeks = new ArrayList<>(sorted);
    List<String> parts = new ArrayList<>();
    for (int i = 0; i < weeks.size();) {
      int start = weeks.get(i);
      int end = start;
      // Consecutive neighbours extend the current run; i ends on the run's last element, and the
      // i++ below moves past it.
      while (i + 1 < weeks.size() && weeks.get(i + 1) == weeks.get(i) + 1) {
        end = weeks.get(++i);
      }
      parts.add(start == end ? String.valueOf(start) : start + "-" + end);
      i++;
    }
    return String.join(",", parts);
  }

  static LocalDateTime nextOccurrence(LocalDateTime first, LocalDateTime now, String repeat) {
    // A first time still in the future is its own next occurrence, and a null first stays null.
    if (first == null || first.isAfter(now)) {
      return first;
    }
    switch (repeat) {
      case "daily":
        return advanceDays(first, now, 1);
      case "weekly":
        return advanceDays(first, now, 7);
      case "monthly": {
        // Keep the original day of month, clamped to shorter months
        int day = first.getDayOfMonth();
        YearMonth base = YearMonth.from(first);
        // Jumping straight to now's month avoids looping month by month. With first on Jan 31
        // 10:00 and now Apr 15, the target is April and the candidate is Apr 30 10:00.
        YearMonth target = base.plusMonths(ChronoUnit.MONTHS.between(base, YearMonth.from(now)));
        LocalDateTime candidate = target.atDay(Math.min(day, target.lengthOfMonth())).atTime(first.toLocalTime());
        if (candidate.isAfter(now)) {
          return candidate;
        }
        // When the candidate in now's month has already passed, the next month is used with the
        // same clamping. With now on May 31 11:00, this gives Jun 30 10:00.
        YearMonth next = target.plusMonths(1);
        return next.atDay(Math.min(day, next.lengthOfMonth())).atTime(first.toLocalTime());
      }
      default:
        return null;
    }
  }

  private static LocalDateTime advanceDays(LocalDateTime first, LocalDateTime now, int days) {
    // Whole periods are counted on dates only, so the candidate lands on or before now's date at
    // first's time of day. For weekly from a Monday 9:00, with now 16 days later, steps is 2 and
    // the candidate is +14 days. If that is not after now, one more period is added.
    long steps = ChronoUnit.DAYS.between(first.toLocalDate(), now.toLocalDate()) / days;
    LocalDateTime candidate = first.plusDays(steps * days);
    return candidate.isAfter(now) ? candidate : candidate.plusDays(days);
  }
}
