/*
 * Builds a week timetable as a custom ViewGroup. It has a header row with the month and seven
 * dated day columns, a left column of period numbers with start times from slots, and one tappable
 * block per visible course placed by weekday and start/end period. Courses that overlap on a day
 * are grouped and split into side-by-side tracks. onMeasure fills the shared edges array, which
 * onLayout, onDraw and the cell bounds all read, so measuring must come before layout and drawing.
 * Horizontal swipes are caught from children and reported to shiftWeek as +1 or -1.
 */
package cn.obtara.liuguang.nativeapp;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrganizerGrid extends ViewGroup {
    /**
     * One character per column, taken by position i-1 for the day start.plusDays(i-1).
     */
    private static final String DAYS = "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u65e5";
    private final Main main;
    private final Paint separators = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Cell> cells = new ArrayList<>();
    private final IntConsumer shiftWeek;
    private final int headerHeight, periodHeight, periodWidth, periods;
    /**
     * True when no visible course falls on weekday 6 or 7. Those two columns then get 4 width
     * units instead of 7.
     */
    private final boolean compactWeekend;
    /**
     * edges[0] is the left padding and edges[1] the right side of the period column. edges[d+1] is
     * the right side of day d, so 9 entries cover 7 days.
     */
    private final int[] edges = new int[9];
    /**
     * The down position and multi-touch flag are shared by the intercept and touch handlers for
     * the current gesture.
     */
    private float downX, downY; private boolean multiTouch;

    OrganizerGrid(Main m, LocalDate start, JSONArray slots, List<JSONObject> visible, Consumer<JSONObject> open, IntConsumer shiftWeek) {
        super(m); main = m; this.shiftWeek = shiftWeek;
        headerHeight = m.dp(45); periodHeight = m.dp(57); periodWidth = m.dp(31); periods = slots.length();
        compactWeekend = visible.stream().noneMatch(c -> c.optInt("weekday") >= 6);
        // Keeps the paper colour's RGB but forces alpha 0xEA, so the board is slightly
        // translucent.
        GradientDrawable board = m.bg((m.paper() & 0xFFFFFF) | 0xEA000000, 22); board.setStroke(m.dp(1), m.isDark() ? m.line() : 0xF0FFFFFF);
        setBackground(board); setWillNotDraw(false); separators.setColor((m.line() & 0xFFFFFF) | 0xB6000000);
        separators.setStrokeWidth(m.dp(1)); separators.setPathEffect(new DashPathEffect(new float[]{m.dp(2), m.dp(3)}, 0));
        setPadding(m.dp(5), m.dp(6), m.dp(5), m.dp(6));

        // Day 0 is the period column and row -1 is the header row. This top-left cell shows the
        // month of the week's start.
        addCell(label(start.getMonthValue() + "月", 10, m.muted()), 0, -1, 1, 0, 1);
        for (int i = 1; i <= 7; i++) {
            LocalDate day = start.plusDays(i-1); boolean today = day.equals(LocalDate.now());
            LinearLayout c = m.column(); c.setGravity(Gravity.CENTER);
            c.addView(label(DAYS.substring(i-1, i), 11, today ? m.accent() : m.muted()));
            TextView n = label(Integer.toString(day.getDayOfMonth()), 15, today ? m.accent() : m.ink()); n.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            // Only the column whose date equals the device's current date gets the accent text and
            // tinted background.
            c.addView(n); if (today) c.setBackground(m.bg(Organizer.tint(m.accent(), m.paper(), .18f), 12));
            addCell(c, i, -1, 1, 0, 1);
        }
        for (int p = 0; p < periods; p++) {
            // A missing or non-array slot leaves the time blank but still shows the period number.
            JSONArray slot = slots.optJSONArray(p); String time = slot == null ? "" : slot.optString(0);
            addCell(label((p+1) + "\n" + time, 10, m.muted()), 0, p, 1, 0, 1);
        }
        for (int day = 1; day <= 7; day++) {
            List<JSONObject> items = new ArrayList<>();
            // Courses keep the order of visible. Grouping below relies on that order and does no
            // sorting of its own.
            for (JSONObject c : visible) if (c.optInt("weekday") == day) items.add(c);
            for (int i = 0; i < items.size();) {
                int end = items.get(i).optInt("endPeriod"), j = i+1;
                while (j < items.size() && items.get(j).optInt("startPeriod") <= end) end = Math.max(end, items.get(j++).optInt("endPeriod"));
                addGroup(items.subList(i, j), day, open); i = j;
            }
        }
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c); for (int i = 1; i < periods; i++) {
            // Each line sits 1.5 dp above a period boundary, in the middle of the 3 dp gap left
            // under the cells above. It spans only the day columns, edges[1] to edges[8].
            float y = getPaddingTop() + headerHeight + i * periodHeight - main.dp(1.5f);
            c.drawLine(edges[1], y, edges[8], y, separators);
        }
    }

    private void addGroup(List<JSONObject> items, int day, Consumer<JSONObject> open) {
        // Gives each course the lowest track whose last course has already ended. A 1-2, B 2-3, C
        // 3-4 yields tracks 0, 1 and 0, with ends finishing as [4, 3]. ends.size() is then the
        // group's track count.
        List<Integer> ends = new ArrayList<>(); Integer[] tracks = new Integer[items.size()];
        for (int i = 0; i < items.size(); i++) {
            JSONObject c = items.get(i); int track = 0;
            while (track < ends.size() && c.optInt("startPeriod") <= ends.get(track)) track++;
            if (track == ends.size()) ends.add(c.optInt("endPeriod"));
            else ends.set(track, c.optInt("endPeriod")); tracks[i] = track;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject c = items.get(i); int start = c.optInt("startPeriod", 1), end = c.optInt("endPeriod", start);
            // A course is skipped unless 1 <= start <= end <= periods. Skipped courses still took
            // a track above, so their slice stays empty.
            int span = end - start + 1; if (start < 1 || span < 1 || start + span - 1 > periods) continue;
            LinearLayout block = new LinearLayout(main); block.setOrientation(LinearLayout.VERTICAL);
            block.setPadding(main.dp(3), main.dp(5), main.dp(3), main.dp(4));
            block.setBackground(main.bg(Organizer.courseTone(main, c.optString("color")), 10)); block.setFocusable(true);
            block.setContentDescription(c.optString("name") + "，" + c.optString("room") + "，第 " + start + " 至 " + (start + span - 1) + " 节");
            TextView name = main.text(c.optString("name"), 11, main.ink());
            name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); name.setIncludeFontPadding(false);
            // The name gets 2 lines for a one-period block, otherwise twice the span capped at 5.
            // A 2-period block allows 4.
            name.setMaxLines(span == 1 ? 2 : Math.min(5, span * 2)); name.setEllipsize(TextUtils.TruncateAt.END);
            String room = c.optString("room");
            block.addView(name, new LinearLayout.LayoutParams(-1, 0, 1));
            if (!room.isEmpty()) {
                String code = Organizer.roomCode(room); String campus = Organizer.roomCampus(room);
                // The campus line appears only on blocks spanning more than one period, where
                // there is room for it.
                if (span > 1 && !campus.isEmpty()) {
                    TextView campusView = main.text(campus, 9, main.muted());
                    campusView.setIncludeFontPadding(false); campusView.setSingleLine();
                    campusView.setEllipsize(TextUtils.TruncateAt.END);
                    block.addView(campusView, new LinearLayout.LayoutParams(-1, -2));
                }
                TextView place = main.text(code, 15, main.ink()); place.setTypeface(null, Typeface.BOLD);
                // Two lines are allowed only when the block spans several periods and roomCode
                // returned the room unchanged.
                place.setIncludeFontPadding(false); place.setMaxLines(span != 1 && code.equals(room) ? 2 : 1);
                place.setEllipsize(TextUtils.TruncateAt.END);
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP. The room text shrinks from 15 sp down to
                // 10 sp in 1 sp steps to fit.
                place.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, 2);
                block.addView(place, new LinearLayout.LayoutParams(-1, main.dp(place.getMaxLines() == 1 ? 19 : 31)));
            }
            block.setOnClickListener(v -> open.accept(c));
            // Periods count from 1 but rows from 0, hence start - 1. The track count is shared by
            // every block in the group.
            addCell(block, day, start - 1, span, tracks[i], ends.size());
        }
    }

    private TextView label(String s, int sp, int color) { TextView t = main.text(s, sp, color); t.setGravity(Gravity.CENTER); return t; }
    /**
     * The zero layout params are never used for sizing, because onMeasure measures every cell with
     * exact specs.
     */
    private void addCell(View v, int day, int row, int span, int track, int total) { cells.add(new Cell(v, day, row, span, track, total)); addView(v, new LayoutParams(0, 0)); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), available = Math.max(1, width - getPaddingLeft() - getPaddingRight()); edges[0] = getPaddingLeft();
        // The period column takes periodWidth but at most a third of the width. Day columns share
        // the rest in units: 49 = 7×7, or 43 = 5×7 + 2×4 when compact. With 430 px, compact
        // weekdays get 70 px each and weekend days 40 px.
        edges[1] = edges[0] + Math.min(periodWidth, available / 3); int daysWidth = available - (edges[1] - edges[0]), units = 0, totalUnits = compactWeekend ? 43 : 49;
        for (int day = 1; day <= 7; day++) { units += compactWeekend && day >= 6 ? 4 : 7; edges[day + 1] = edges[1] + daysWidth * units / totalUnits; }
        for (Cell cell : cells) {
            // Header cells are headerHeight tall. Course cells are span × periodHeight. Both lose
            // 3 dp, leaving a gap at the bottom of each row.
            int w = right(cell) - left(cell), h = cell.firstRow < 0 ? headerHeight : cell.rows * periodHeight;
            cell.view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, w), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - main.dp(3), MeasureSpec.EXACTLY));
        }
        // The height depends only on the period count and ignores the parent's height spec.
        setMeasuredDimension(width, headerHeight + periods * periodHeight + getPaddingTop() + getPaddingBottom());
    }

    /**
     * A column is cut into equal track slices, inset 1 dp each side. A 100 px column with 2 tracks
     * gives [1, 49] and [51, 99] relative to its left edge.
     */
    private int left(Cell c) { int width = edges[c.day + 1] - edges[c.day]; return edges[c.day] + width * c.track / c.tracks + main.dp(1); }
    private int right(Cell c) { int width = edges[c.day + 1] - edges[c.day]; return edges[c.day] + width * (c.track + 1) / c.tracks - main.dp(1); }
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (Cell c : cells) { int x = left(c), y = getPaddingTop() + (c.firstRow < 0 ? 0 : headerHeight + c.firstRow * periodHeight); c.view.layout(x, y, x + c.view.getMeasuredWidth(), y + c.view.getMeasuredHeight()); }
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = e.getY(); multiTouch = false; }
        else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) multiTouch = true;
        else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !multiTouch) {
            float dx = Math.abs(e.getX() - downX), dy = Math.abs(e.getY() - downY);
            // A single-finger move beyond 16 dp that is 1.8 times steeper horizontally than
            // vertically is taken from the child. The parent is asked not to intercept the rest of
            // the gesture.
            if (dx > main.dp(16) && dx > dy * 1.8f) { getParent().requestDisallowInterceptTouchEvent(true); return true; }
        }
        return super.onInterceptTouchEvent(e);
    }
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = e.getY(); multiTouch = false; }
        else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) multiTouch = true;
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = e.getX() - downX;
            // The lift needs more than 48 dp of horizontal travel at 1.8 times the vertical. A
            // leftward swipe gives +1, and a rightward one gives -1. Any other lift counts as a
            // click.
            if (!multiTouch && Math.abs(dx) > main.dp(48) && Math.abs(dx) > Math.abs(e.getY() - downY) * 1.8f) shiftWeek.accept(dx < 0 ? 1 : -1);
            else performClick();
        }
        // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
        // coming here.
        return true;
    }
    @Override public boolean performClick() { return super.performClick(); }

    private static final class Cell {
        /**
         * firstRow -1 marks a header cell, and day 0 the period column. Each cell occupies track
         * of tracks slices of its column.
         */
        final View view; final int day, firstRow, rows, track, tracks;
        Cell(View v, int day, int row, int rows, int track, int tracks) { view=v; this.day=day; firstRow=row; this.rows=rows; this.track=track; this.tracks=tracks; }
    }
}
