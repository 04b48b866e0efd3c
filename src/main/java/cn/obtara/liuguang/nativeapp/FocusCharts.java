/*
 * Builds the focus statistics screen as a stack of cards and custom-drawn charts. render pulls the
 * timer history from FocusTimer, has the selected FocusPeriod turn it into a FocusReport for today
 * in the system zone at the chosen offset, and passes that one report to each section builder. The
 * fields period, offset and byRounds hold the view state. The period, arrow and unit controls
 * change these fields and then call host.refresh(). BarView, PieView and HeatMap draw from arrays
 * prepared here, and the bar and heat views write the tapped value into a caption TextView
 * supplied by their section.
 */
package cn.obtara.liuguang.nativeapp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 专注统计报表。 */
final class FocusCharts {
    /**
     * Slice colours for the tag pie and legend, indexed by slice position, so its length caps the
     * number of visible slices. Index 2 also marks the previous period's bar and the selected
     * trend bar.
     */
    private static final int[] PALETTE = {
            0xFF56A6D0, 0xFF74B49F, 0xFFAA92CE, 0xFFE0AF76,
            0xFFD98C9E, 0xFF879DB8, 0xFF9AA8B4,
    };
    /**
     * Month and day without a year; dateRange adds the year itself when needed.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("M月d日");

    private final Main host;
    /**
     * Starts on the month view; the first four enum constants map to the day/week/month/year tabs
     * and later ones to the rolling ranges.
     */
    private FocusPeriod period = FocusPeriod.MONTH;
    /**
     * 0 is the period containing today, and each step back is one more negative; shiftPeriod keeps
     * it at or below zero.
     */
    private int offset;
    /**
     * false ranks and measures everything by minutes, true by completed rounds; it is passed to
     * every Count.value call.
     */
    private boolean byRounds;

    FocusCharts(Main host) {
        this.host = host;
    }

    void render(LinearLayout body) {
        LocalDate today = LocalDate.now();
        // Each call rebuilds the report from the full history, so the sections always agree on one
        // snapshot.
        FocusReport report = period.report(FocusTimer.history(host), today,
                ZoneId.systemDefault(), offset);
        summary(body, report);
        distribution(body, report);
        trend(body, report);
        // The heat map is skipped when the report covers a single day.
        if (report.daily.length > 1) activity(body, report);
        timeBands(body, report);
        compare(body, report);
        LinearLayout footer = section(body, "记录与汇总");
        footer.addView(host.settingsLink("专注记录",
                "查看所选周期的完成和放弃记录",
                () -> showHistory(report)));
        footer.addView(host.action("统计口径", this::explain));
    }

    /**
     * Fills the lifetime and today cards with three equal-width metrics each; only the first
     * metric in a row gets no left margin.
     */
    private void summary(LinearLayout body, FocusReport report) {
        LinearLayout top = section(body, "累计专注");
        top.setBackground(host.glassSurface(12));
        LinearLayout life = host.row();
        life.setBaselineAligned(false);
        share(life, metric("次数", report.lifetime.rounds + " 轮"), 0);
        share(life, metric("时长", elapsed(report.lifetime.minutes)), 8);
        // Lifetime minutes divided by days with at least one completion, rounded; e.g. 125 minutes
        // over 2 days is 62.5, which rounds to 63 and shows as "1 小时 3 分". A dash covers zero
        // active days and avoids dividing by zero.
        share(life, metric("活跃日均", report.lifetimeActiveDays == 0 ? "—"
                : elapsed(Math.round((float) report.lifetime.minutes
                / report.lifetimeActiveDays))), 8);
        top.addView(life);

        LinearLayout today = section(body, "今日专注");
        LinearLayout row = host.row();
        row.setBaselineAligned(false);
        share(row, metric("次数", report.today.rounds + " 轮"), 0);
        share(row, metric("时长", elapsed(report.today.minutes)), 8);
        share(row, metric("放弃次数", report.today.abandoned + " 次"), 8);
        today.addView(row);
    }

    /**
     * Builds the main card: unit toggle, period navigator, calendar tabs, rolling-range picker,
     * the tag pie with its legend, and a link to the record list.
     */
    private void distribution(LinearLayout body, FocusReport report) {
        LinearLayout panel = host.card();
        LinearLayout header = host.row();
        header.addView(host.heading("专注事项分布"), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Segment index 1 means rounds, so choosing it sets byRounds true.
        header.addView(host.segments(new String[] {"时长", "轮次"},
                byRounds ? 1 : 0, choice -> toggle(choice == 1), false));
        panel.addView(header);
        host.gap(panel, 6);

        LinearLayout nav = host.row();
        TextView previous = host.action("‹", () -> shiftPeriod(-1));
        previous.setContentDescription("上一周期");
        previous.setTextSize(24);
        nav.addView(previous, new LinearLayout.LayoutParams(
                host.dp(43), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView range = host.text(dateRange(report.start, report.end), 14,
                host.ink());
        range.setGravity(Gravity.CENTER);
        nav.addView(range, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView next = host.action("›", () -> shiftPeriod(1));
        next.setTextSize(24);
        next.setContentDescription("下一周期");
        // The forward arrow is disabled and dimmed at offset 0 so the view cannot move into a
        // future period.
        next.setEnabled(offset < 0);
        next.setAlpha(offset < 0 ? 1 : .35f);
        nav.addView(next, new LinearLayout.LayoutParams(
                host.dp(43), ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(nav);

        // Rolling ranges have ordinals from 4 on and select no calendar tab (-1).
        int segment = period.ordinal() < 4 ? period.ordinal() : -1;
        panel.addView(host.segments(new String[] {"日", "周", "月", "年"},
                segment, choice -> setPeriod(FocusPeriod.values()[choice]), true));
        // The rolling-range picker maps its choice 0–2 to ordinals 4–6 and shows the current
        // choice only when a rolling range is active.
        TextView secondary = host.action(period.ordinal() < 4
                ? "近 7 / 30 / 90 天 ›" : period.label + " ▾",
                () -> GlassSheet.choices(host, "选择最近范围",
                        new String[] {"近 7 天", "近 30 天", "近 90 天"},
                        period.ordinal() < 4 ? -1 : period.ordinal() - 4,
                        choice -> setPeriod(FocusPeriod.values()[choice + 4])));
        secondary.setTextSize(12);
        panel.addView(secondary);

        tagPie(panel, report);
        panel.addView(host.settingsLink("查看专注记录",
                report.current.rounds + " 轮完成 · " + elapsed(report.current.minutes),
                () -> showHistory(report)));
        body.addView(panel);
        host.gap(body, 12);
    }

    /**
     * Moves the period window by change steps, ignoring any move that would go past the current
     * period.
     */
    private void shiftPeriod(int change) {
        if (offset + change > 0) return;
        offset += change;
        host.refresh();
    }

    /**
     * Switching periods always jumps back to the latest window; re-picking the same period while
     * browsing back also returns to offset 0.
     */
    private void setPeriod(FocusPeriod target) {
        if (target == period && offset == 0) return;
        period = target;
        offset = 0;
        host.refresh();
    }

    /**
     * Compares this window with the one before it, scaling both bars to the larger value so the
     * bigger one fills its track.
     */
    private void compare(LinearLayout body, FocusReport report) {
        LinearLayout section = section(body, "周期对比");
        int current = report.current.value(byRounds);
        int previous = report.prior.value(byRounds);
        // Floor of 1 keeps the track weight sum positive when both periods are empty.
        int max = Math.max(1, Math.max(current, previous));
        compareRow(section, "本期", dateRange(report.start, report.end),
                current, max, host.accent());
        compareRow(section, "上期", dateRange(report.previousStart, report.previousEnd),
                previous, max, PALETTE[2]);
        if (current <= 0 && previous <= 0) {
            section.addView(host.copy("这两个周期都没有完成记录"));
        } else {
            // e.g. current 90 and previous 60 minutes gives delta 30, shown as "比上期多 30 分钟 ·
            // +50%".
            int delta = current - previous;
            String value = delta == 0 ? "与上期持平"
                    : (delta > 0 ? "比上期多 " : "比上期少 ")
                    + amount(Math.abs(delta));
            // The percentage is added only when there is a non-zero base and a change to express.
            if (previous > 0 && delta != 0) {
                value += String.format(Locale.ROOT, " · %+.0f%%",
                        delta * 100.0 / previous);
            }
            section.addView(host.copy(value));
        }
    }

    /**
     * One labelled line with the value on the right, followed by a 7dp bar whose filled share is
     * value/max.
     */
    private void compareRow(LinearLayout parent, String label, String range,
                            int value, int max, int color) {
        LinearLayout row = host.row();
        row.addView(host.copy(label + "  " + range), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(host.text(amount(value), 14, host.ink()));
        parent.addView(row);
        host.gap(parent, 5);
        parent.addView(track(value, max, color), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, host.dp(7)));
        host.gap(parent, 10);
    }

    /**
     * Formats an inclusive range, prefixing the start year only when it is not the current year
     * and the end year only when it differs from the start year. A single-day range returns just
     * the start.
     */
    private String dateRange(LocalDate start, LocalDate end) {
        String left = start.getYear() == LocalDate.now().getYear()
                ? DAY.format(start) : start.getYear() + "年" + DAY.format(start);
        if (start.equals(end)) return left;
        String right = end.getYear() == start.getYear()
                ? DAY.format(end) : end.getYear() + "年" + DAY.format(end);
        return left + " – " + right;
    }

    /**
     * Appends the unit that matches byRounds.
     */
    private String amount(int value) {
        return value + (byRounds ? " 轮" : " 分钟");
    }

    /**
     * Sums daily values into fixed-width buckets so long periods stay readable, labels each bucket
     * with its date span, and hands them to a BarView that reports taps in the caption below.
     */
    private void trend(LinearLayout body, FocusReport report) {
        LinearLayout section = section(body, "专注趋势");
        int length = report.daily.length;
        // Bucket width by span: up to 7 days one day per bar, 8–31 three days, 32–90 a week,
        // longer thirty days.
        int size = length > 90 ? 30 : length > 31 ? 7 : length > 7 ? 3 : 1;
        // Ceiling division; e.g. 90 days with size 7 gives 13 buckets, the last holding days
        // 84–89.
        int buckets = (length + size - 1) / size;
        int[] values = new int[buckets];
        String[] labels = new String[buckets];
        for (int i = 0; i < report.daily.length; i++) {
            values[i / size] += report.daily[i].value(byRounds);
        }
        for (int i = 0; i < buckets; i++) {
            // Clamps the final bucket's label to the report's last day when the bucket is partial.
            int last = Math.min(length - 1, i * size + size - 1);
            labels[i] = dateRange(report.start.plusDays(i * size),
                    report.start.plusDays(last));
        }
        String header = size == 1 ? "按天统计" : "每 " + size + " 天汇总";
        // Emptiness is judged by completed rounds even in minute mode.
        boolean empty = report.current.rounds == 0;
        section.addView(host.copy(header));
        TextView detail = host.copy(empty ? "完成一轮专注后，柱状图会显示记录。"
                : "轻触柱形查看区间数据");
        BarView chart = new BarView(values, labels, detail, byRounds);
        section.addView(chart, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, host.dp(123)));
        LinearLayout axis = host.row();
        axis.addView(host.copy(DAY.format(report.start)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        axis.addView(host.copy(DAY.format(report.end)));
        section.addView(axis);
        host.gap(section, 5);
        section.addView(detail);
    }

    /**
     * Ranks tags by the chosen measure and draws them as pie slices with a legend, folding the
     * tail into one "other" slice when there are more tags than colours.
     */
    private void tagPie(LinearLayout panel, FocusReport report) {
        int total = report.current.value(byRounds);
        List<Map.Entry<String, FocusReport.Count>> tags =
                new ArrayList<>(report.tags.entrySet());
        // Descending by value, then ascending by tag key so equal values keep a stable order.
        tags.sort(Map.Entry.<String, FocusReport.Count>comparingByValue(
                Comparator.comparingInt(count -> count.value(byRounds))).reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        int visible = Math.min(tags.size(), PALETTE.length);
        int[] values = new int[visible];
        String[] names = new String[visible];
        // Running remainder of the period total after each slice, used to size the "other" slice.
        int other = total;
        for (int i = 0; i < visible; i++) {
            // With more tags than colours, the last colour slot takes everything not yet assigned;
            // e.g. 10 tags leave six named slices and "其他（4 项）".
            if (i == PALETTE.length - 1 && tags.size() > PALETTE.length) {
                names[i] = "其他（" + (tags.size() - i) + " 项）";
                values[i] = other;
            } else {
                names[i] = report.itemNames.get(tags.get(i).getKey()).label;
                values[i] = tags.get(i).getValue().value(byRounds);
            }
            other -= values[i];
        }
        panel.addView(new PieView(values, total), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, host.dp(192)));
        if (total == 0) {
            TextView empty = host.copy("完成专注后显示事项占比");
            empty.setGravity(Gravity.CENTER);
            panel.addView(empty);
        }
        for (int i = 0; i < visible; i++) {
            LinearLayout row = host.row();
            View swatch = new View(host);
            swatch.setBackground(host.bg(PALETTE[i], 4));
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(
                    host.dp(9), host.dp(9));
            swatchParams.setMarginEnd(host.dp(8));
            row.addView(swatch, swatchParams);
            row.addView(host.text(names[i], 13, host.ink()),
                    new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(host.copy(amount(values[i]) + " · "
                    + String.format(Locale.ROOT, "%.1f%%", values[i] * 100.0 / total)));
            row.setPadding(0, host.dp(5), 0, host.dp(5));
            panel.addView(row);
        }
    }

    /**
     * Only a real change of unit triggers a refresh.
     */
    private void toggle(boolean selected) {
        if (byRounds == selected) return;
        byRounds = selected;
        host.refresh();
    }

    /**
     * Adds the activity heat map: up to 30 days it is laid out as weeks of rows under a
     * Monday-first weekday header, longer spans put one week per column with the caption
     * explaining the layout.
     */
    private void activity(LinearLayout body, FocusReport report) {
        LinearLayout section = section(body, "每日活跃度");
        int days = report.daily.length;
        section.addView(host.copy("颜色越深，" + (byRounds ? "完成轮次越多"
                : "专注时长越长")));
        if (days > 30) section.addView(host.copy("每列一周，从上到下为周一至周日"));
        host.gap(section, 8);
        if (days <= 30) {
            LinearLayout weekdays = host.row();
            for (String day : new String[] {"一", "二", "三", "四", "五", "六", "日"}) {
                TextView label = host.copy(day);
                label.setGravity(Gravity.CENTER);
                weekdays.addView(label, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            section.addView(weekdays);
        }
        TextView detail = host.copy("活跃 " + report.activeDays
                + " 天 · 最长连续 " + report.bestStreak + " 天");
        // Height follows the expected grid: 62dp for a week, 120dp for 30 days, 134dp otherwise.
        section.addView(new HeatMap(report, detail, byRounds),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        host.dp(days == 7 ? 62 : days == 30 ? 120 : 134)));
        section.addView(detail);
    }

    /**
     * Draws one bar per entry of report.hours, all scaled against the busiest band.
     */
    private void timeBands(LinearLayout body, FocusReport report) {
        LinearLayout section = section(body, "完成时段");
        section.addView(host.copy("按每轮结束时间分组"));
        host.gap(section, 5);
        // Starts at 1 so the track weight sum stays positive when every band is zero.
        int max = 1;
        for (FocusReport.Count hour : report.hours) {
            max = Math.max(max, hour.value(byRounds));
        }
        for (int i = 0; i < report.hours.length; i++) {
            int value = report.hours[i].value(byRounds);
            LinearLayout row = host.row();
            // Entry i is labelled as the four hours from i*4, e.g. index 5 reads "20–24 时".
            row.addView(host.copy(String.format(Locale.ROOT, "%02d–%02d 时",
                            i * 4, (i + 1) * 4)),
                    new LinearLayout.LayoutParams(host.dp(65),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(track(value, max, host.accent()), new LinearLayout.LayoutParams(
                    0, host.dp(8), 1));
            TextView amount = host.copy(amount(value));
            amount.setGravity(Gravity.END);
            amount.setPadding(host.dp(8), 0, 0, 0);
            row.addView(amount, new LinearLayout.LayoutParams(
                    host.dp(82), ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(0, host.dp(5), 0, host.dp(5));
            section.addView(row);
        }
    }

    /**
     * Builds a horizontal bar whose fill width is value/max of the track via layout weights; e.g.
     * value 30 with max 120 fills a quarter. Callers keep max at least 1 and not below value.
     */
    private LinearLayout track(int value, int max, int color) {
        LinearLayout bar = host.row();
        bar.setBackground(host.bg(host.line(), 5));
        if (value > 0) {
            View fill = new View(host);
            fill.setBackground(host.bg(color, 5));
            // A zero value adds no fill, leaving just the background track.
            bar.setWeightSum(max);
            bar.addView(fill, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, value));
        }
        return bar;
    }

    /**
     * Opens a sheet listing the report's entries in the order the report holds them, capped at 25,
     * with a note giving the full count when some are left out.
     */
    private void showHistory(FocusReport report) {
        LinearLayout body = GlassSheet.body(host);
        if (report.entries.isEmpty()) {
            body.addView(host.copy("这段时间还没有专注记录。"));
        } else {
            body.addView(host.copy(dateRange(report.start, report.end)
                    + " · 最长一轮 " + elapsed(report.longestRound)));
        }
        DateTimeFormatter time = DateTimeFormatter.ofPattern("M月d日 HH:mm")
                .withZone(ZoneId.systemDefault());
        int visible = Math.min(25, report.entries.size());
        for (int i = 0; i < visible; i++) {
            FocusReport.Row entry = report.entries.get(i);
            LinearLayout row = host.row();
            LinearLayout text = host.column();
            text.addView(host.text(entry.label, 14, host.ink()));
            // ended is epoch milliseconds, shown in the device's zone.
            text.addView(host.copy(time.format(Instant.ofEpochMilli(entry.ended))));
            row.addView(text, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Abandoned rounds show a status instead of a duration.
            row.addView(host.copy(entry.cancelled ? "已放弃" : elapsed(entry.minutes)));
            row.setPadding(0, host.dp(7), 0, host.dp(7));
            body.addView(row);
        }
        if (report.entries.size() > visible) {
            body.addView(host.copy("显示最新 " + visible + " 条 · 本期共 "
                    + report.entries.size() + " 条"));
        }
        new GlassSheet(host, "专注记录", body, null).show();
    }

    /**
     * Shows a fixed sheet describing how rounds, abandons, day boundaries and the daily average
     * are counted.
     */
    private void explain() {
        LinearLayout body = GlassSheet.body(host);
        body.addView(host.copy("次数和时长只统计完成的专注。主动提前结束计为放弃，休息轮次不计入。"));
        host.gap(body, 8);
        body.addView(host.copy("跨日专注按本机时区的结束日期归档，周从周一开始。活跃日均用累计时长除以有完成记录的天数。"));
        new GlassSheet(host, "统计口径", body, null).show();
    }

    /**
     * Adds a titled card to body followed by a 12dp gap and returns the card for the caller to
     * fill.
     */
    private LinearLayout section(LinearLayout body, String title) {
        LinearLayout section = host.card();
        section.addView(host.heading(title));
        host.gap(section, 7);
        body.addView(section);
        host.gap(body, 12);
        return section;
    }

    /**
     * Stacks a small caption over a bold 19sp value.
     */
    private LinearLayout metric(String title, String value) {
        LinearLayout metric = host.column();
        metric.setPadding(0, host.dp(4), 0, host.dp(7));
        metric.addView(host.copy(title));
        TextView amount = host.text(value, 19, host.ink());
        amount.setTypeface(null, Typeface.BOLD);
        metric.addView(amount);
        return metric;
    }

    /**
     * Adds child with weight 1 and zero width so siblings split the row evenly, with left as the
     * dp gap before it.
     */
    private void share(LinearLayout parent, View child, int left) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.topMargin = host.dp(2);
        params.leftMargin = host.dp(left);
        parent.addView(child, params);
    }

    /**
     * Minutes under an hour stay in minutes; otherwise hours plus any leftover minutes, e.g. 125
     * gives "2 小时 5 分" and 120 gives "2 小时".
     */
    private String elapsed(int minutes) {
        if (minutes < 60) return minutes + " 分钟";
        int rest = minutes % 60;
        return minutes / 60 + " 小时" + (rest == 0 ? "" : " " + rest + " 分");
    }

    /**
     * Vertical bar chart of bucket values; tapping a bar highlights it and writes its span and
     * value to the shared caption.
     */
    private final class BarView extends View {
        private final int[] values;
        private final String[] labels;
        private final TextView detail;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String unit;
        /**
         * Largest bucket value, set once in the constructor and used to scale every bar height.
         */
        private int max;
        /**
         * Index of the highlighted bar, -1 until the first tap.
         */
        private int selected = -1;

        BarView(int[] values, String[] labels, TextView detail, boolean rounds) {
            super(host);
            this.values = values;
            this.labels = labels;
            this.detail = detail;
            unit = rounds ? " 轮" : " 分钟";
            for (int value : values) max = Math.max(max, value);
            setContentDescription(max == 0 ? "专注趋势柱状图，暂无记录"
                    : "专注趋势柱状图，最高 " + max + unit);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Leaves 19dp above the plot for the max label and 7dp below the baseline.
            float top = host.dp(19), bottom = getHeight() - host.dp(7);
            float slot = getWidth() / (float) values.length;
            // Four horizontal guide lines split the plot into thirds.
            for (int i = 0; i <= 3; i++) {
                paint.setColor(host.line());
                paint.setStrokeWidth(host.dp(1));
                float y = top + (bottom - top) * i / 3;
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
            paint.setTextSize(host.dp(11));
            paint.setColor(host.muted());
            canvas.drawText(max + unit, 0, host.dp(13), paint);
            for (int i = 0; i < values.length; i++) {
                // Skipping zero bars also means no division happens when max is 0.
                if (values[i] == 0) continue;
                // Bar width is 55% of its slot, capped at 28dp, and centred within the slot.
                float width = Math.min(host.dp(28), slot * .55f);
                float left = i * slot + (slot - width) / 2;
                paint.setColor(i == selected ? PALETTE[2] : host.accent());
                canvas.drawRoundRect(left, bottom - (bottom - top) * values[i] / max,
                        left + width, bottom, host.dp(4), host.dp(4), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Selection is made on finger release, mapping x to a slot and clamping it into range
            // so edge touches still hit the first or last bar.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                selected = Math.min(values.length - 1, Math.max(0,
                        (int) (event.getX() * values.length / getWidth())));
                detail.setText(labels[selected] + " · " + values[selected] + unit);
                invalidate();
                performClick();
            }
            // Consuming every event, including ACTION_DOWN, is what keeps the later ACTION_UP
            // coming to this view.
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

    /**
     * Pie of tag shares against total, with a placeholder disc when total is 0.
     */
    private final class PieView extends View {
        private final int[] values;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int total;

        PieView(int[] values, int total) {
            super(host);
            this.values = values;
            this.total = total;
            setContentDescription("事项占比扇形图，合计 " + total
                    + (byRounds ? " 轮" : " 分钟"));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The pie sits in a centred square 88% of the shorter side, with a radius of 47% of
            // that square.
            float size = Math.min(getHeight(), getWidth()) * .88f;
            float x = (getWidth() - size) / 2, y = (getHeight() - size) / 2;
            paint.setStyle(Paint.Style.FILL);
            float pieRadius = size * .47f;
            RectF oval = new RectF(x + size / 2f - pieRadius, y + size / 2f - pieRadius,
                    x + size / 2f + pieRadius, y + size / 2f + pieRadius);
            // Text is centred vertically by offsetting the baseline by half of ascent plus
            // descent.
            if (total == 0) {
                paint.setColor(Organizer.tint(host.accent(), host.paper(), .12f));
                canvas.drawOval(oval, paint);
                paint.setColor(host.muted());
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(host.dp(13));
                canvas.drawText("暂无记录", x + size / 2f,
                        y + size / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
                return;
            }
            // -90 degrees starts the first slice at twelve o'clock, and slices run clockwise.
            float start = -90;
            for (int i = 0; i < values.length; i++) {
                // The last slice takes whatever angle closes the circle instead of its own share,
                // absorbing rounding; three equal values give 120, 120 and 270−150 = 120.
                float angle = i == values.length - 1 ? 270 - start
                        : 360f * values[i] / total;
                // With several slices, each gives up min(1.4°, 12% of its angle), split evenly
                // between its two edges, to draw a seam.
                float gap = values.length > 1 ? Math.min(1.4f, angle * .12f) : 0;
                paint.setColor(PALETTE[i]);
                canvas.drawArc(oval, start + gap / 2, angle - gap, true, paint);
                // Only slices of at least 33° get a rounded percentage label; a lone slice puts it
                // at the centre, others at 65% of the radius along the slice's middle angle.
                if (angle >= 33) {
                    double middle = Math.toRadians(start + angle / 2);
                    float radius = values.length == 1 ? 0 : pieRadius * .65f;
                    paint.setColor(0xFF142734);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    paint.setTextSize(host.dp(12));
                    canvas.drawText(Math.round(values[i] * 100f / total) + "%",
                            x + size / 2f + (float) Math.cos(middle) * radius,
                            y + size / 2f + (float) Math.sin(middle) * radius
                                    - (paint.ascent() + paint.descent()) / 2f, paint);
                }
                start += angle;
            }
        }
    }

    /**
     * Calendar heat map of daily values, shaded relative to the strongest day; tapping a day cell
     * shows its date and value in the caption.
     */
    private final class HeatMap extends View {
        private final FocusReport report;
        private final boolean rounds;
        private final TextView detail;
        private final int padding;
        private final boolean horizontalWeek;
        private final int columns;
        private final int rows;
        private final int max;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HeatMap(FocusReport report, TextView detail, boolean rounds) {
            super(host);
            this.report = report;
            this.detail = detail;
            this.rounds = rounds;
            // Number of blank cells before the first day so it lands under its weekday, with
            // Monday as 0.
            padding = report.start.getDayOfWeek().getValue() - 1;
            // Cells needed, rounded up to whole weeks; e.g. 30 days starting on a Wednesday gives
            // (30 + 2 + 6) / 7 = 5 weeks.
            int buckets = (report.daily.length + padding + 6) / 7;
            // Up to 30 days, each row is a week of seven columns; longer spans turn this around so
            // each column is a week and rows are weekdays.
            horizontalWeek = report.daily.length <= 30;
            columns = horizontalWeek ? 7 : buckets;
            rows = horizontalWeek ? buckets : 7;
            // Floor of 1 keeps the shading ratio defined when every day is zero.
            int strongest = 1;
            for (FocusReport.Count count : report.daily) {
                strongest = Math.max(strongest, count.value(rounds));
            }
            max = strongest;
            setContentDescription("活跃度热力图，" + report.activeDays + " 个活跃日");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cellWidth = getWidth() / (float) columns;
            float cellHeight = getHeight() / (float) rows;
            // Square cells sized to the smaller grid dimension minus a 3dp gutter, capped at 30dp
            // and never negative.
            float cell = Math.max(0, Math.min(host.dp(30),
                    Math.min(cellWidth, cellHeight) - host.dp(3)));
            for (int i = 0; i < report.daily.length; i++) {
                int value = report.daily[i].value(rounds);
                // Grid position counts from the Monday of the first week, so the leading padding
                // cells stay empty.
                int position = padding + i;
                float left = (horizontalWeek ? position % 7 : position / 7) * cellWidth
                        + (cellWidth - cell) / 2;
                float top = (horizontalWeek ? position / 7 : position % 7) * cellHeight
                        + (cellHeight - cell) / 2;
                paint.setColor(value == 0 ? host.line() : host.accent());
                // setColor resets alpha, so setAlpha must follow it. Active days go from 85 up to
                // 255 alpha on a square-root curve, e.g. a day at a quarter of the max gets 85 +
                // 170 × 0.5 = 170.
                paint.setAlpha(value == 0 ? 150 : 85 + (int) (170
                        * Math.sqrt(value / (double) max)));
                canvas.drawRoundRect(left, top, left + cell, top + cell,
                        host.dp(2), host.dp(2), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The width and height floors of 1 avoid dividing by zero before layout.
                int column = (int) (event.getX() * columns / Math.max(1, getWidth()));
                int row = (int) (event.getY() * rows / Math.max(1, getHeight()));
                int position = horizontalWeek ? row * 7 + column : column * 7 + row;
                int index = position - padding;
                // Taps on padding cells, cells past the last day or outside the grid are ignored.
                if (column >= 0 && column < columns && row >= 0 && row < rows
                        && index >= 0 && index < report.daily.length) {
                    int value = report.daily[index].value(rounds);
                    detail.setText(DAY.format(report.start.plusDays(index))
                            + " · " + value + (rounds ? " 轮" : " 分钟"));
                    performClick();
                }
            }
            // Consuming every event, including ACTION_DOWN, is what keeps the later ACTION_UP
            // coming to this view.
            return true;
        }

        /**
         * Present so the click dispatched from onTouchEvent goes through the standard View click
         * path.
         */
        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
