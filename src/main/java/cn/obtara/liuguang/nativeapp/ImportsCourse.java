/*
 * Turns timetable data into validated course JSON objects plus a capped list of warnings. The
 * inputs can be pasted text (course JSON, HTML or CSV/TSV) or Excel workbooks, read through jxl
 * for .xls and through zip plus XML pull parsing for .xlsx. Tabular data goes to rows(), which
 * looks for a named column header and falls back to grid() for layouts with one column per
 * weekday. Free-text cells go through parseCellSections() and cell(), which read weeks and periods
 * with the WEEK and PERIOD patterns. Every course is built and checked by course(), and where
 * several tables or sheets are read, the one yielding the most courses wins. combine() merges
 * imported courses into an existing array and drops duplicates by identity().
 */
package cn.obtara.liuguang.nativeapp;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static helpers and constants, so there is no shared mutable state; each import call
 * builds its own Result.
 */
final class ImportsCourse {
    /**
     * Group 1 is the single weekday character or digit after the 星期 or 周 prefix, for example "三"
     * from "星期三", which day() then maps to a number.
     */
    private static final Pattern DAY = Pattern.compile(
            "(?:星期|周)([一二三四五六日天1-7])");
    /**
     * Column and row limits shared by every path: csv() throws when they are passed, while the
     * HTML and Excel readers stop or truncate there.
     */
    static final int MAX_COLS = 110;
    static final int MAX_ROWS = 2200;
    /**
     * Group 1 is the week list, with ranges and comma-like separators, and group 2 or 3 is an
     * odd/even marker placed before or after 周; for "第3,5-8周(单)" group 1 is "3,5-8" and group 3 is
     * "单".
     */
    private static final Pattern WEEK = Pattern.compile(
            "(?:第\\s*)?(\\d+(?:\\s*[-至]\\s*\\d+)?(?:\\s*[,，、]\\s*\\d+(?:\\s*[-至]\\s*\\d+)?)*)"
                    + "\\s*(?:[（(\\[]?\\s*([单双])\\s*[）)\\]]?\\s*)?"
                    + "周(?:\\s*[（(\\[]?\\s*([单双])\\s*[）)\\]]?)?");
    /**
     * Matches a one- or two-digit period or period range ending in 节, with optional 第 or bracket
     * prefixes; "第3-4节" gives group 1 "3" and group 2 "4", and "5节" leaves group 2 null.
     */
    private static final Pattern PERIOD = Pattern.compile(
            "(?:第|\\[|【)?\\s*(\\d{1,2})(?:\\s*[-,，至]\\s*(\\d{1,2}))?\\s*(?:\\]|】)?\\s*节");
    /**
     * Header aliases, matched case-insensitively against a whole cell; rows() relies on this index
     * order: 0 name, 1 weekday, 2 weeks, 3 start, 4 end, 5 combined period, 6 room, 7 teacher.
     */
    private static final String[] FIELDS = {
            "课程名称|课程名|课程|name", "星期|星期几|周几|weekday",
            "周数|授课周|上课周次|周次|weeks", "开始节次|起始节|起始节次|startPeriod",
            "结束节次|结束节|endPeriod", "节次|上课节次|period", "地点|教室|上课地点|room",
            "教师|任课教师|老师|teacher"
    };

    /**
     * Collects parsed courses and per-item error messages; a failed item becomes a warning instead
     * of aborting the whole import.
     */
    static final class Result {
        final List<JSONObject> courses = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        /**
         * Keeps at most 50 warnings and silently drops the rest, so a badly malformed file cannot
         * grow the list without bound.
         */
        void warn(String message) {
            if (warnings.size() < 50) warnings.add(message);
        }
    }

    /**
     * Returns 1–7, or 0 when nothing is recognised; course() rejects 0. "星期三" is reduced by DAY to
     * "三", whose index 2 in the lookup string gives 3, and "周7" gives 7. A bare "三" also works
     * because the lookup runs even without a prefix, but an unknown single character gives indexOf
     * -1 + 1 = 0.
     */
    static int day(String input) {
        String day = normalize(input).replaceAll("\\s", "");
        Matcher matcher = DAY.matcher(day);
        if (matcher.find()) day = matcher.group(1);
        if (day.matches("[1-7]")) return Integer.parseInt(day);
        if ("天".equals(day)) return 7;
        return day.length() == 1 ? "一二三四五六日".indexOf(day.charAt(0)) + 1 : 0;
    }

    /**
     * NFKC folds full-width digits, letters and punctuation to ASCII, dash and tilde variants
     * become '-', and runs of spaces or tabs collapse. Newlines are kept on purpose, because
     * cell() splits a cell into lines.
     */
    static String normalize(String input) {
        return Normalizer.normalize(input, Normalizer.Form.NFKC)
                .replaceAll("[\u2010\u2011\u2013\u2014~\uff5e]", "-").replace("\r", "")
                .replaceAll("[ \\t]+", " ").trim();
    }

    private static String limit(String value, int max) {
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Any unparsable value, including blank text, yields 0, which the range checks in course()
     * then treat as missing.
     */
    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Validation gate for every import path: the name must be non-blank, weekday 1–7, start at
     * least 1, start ≤ end ≤ 24, and at least one week. Failures throw, and callers turn the
     * message into a warning.
     */
    static JSONObject course(String name, int weekday, int start, int end, JSONArray weeks,
            String room, String teacher, JSONObject source) throws Exception {
        if (name.trim().isEmpty() || weekday < 1 || weekday > 7 || start < 1
                || end < start || end > 24 || weeks.length() < 1) {
            throw new IllegalArgumentException("课程名称、星期、节次或周数不完整");
        }
        // A source id is kept, capped at 120 characters, when it is non-empty; otherwise a random
        // UUID is used. Note, color and a boolean ring are copied from the source, and a
        // non-boolean ring becomes JSON null.
        String id = source == null ? "" : source.optString("id");
        return ProfilesData.object("id", id.isEmpty() ? UUID.randomUUID().toString()
                : limit(id, 120), "name", limit(name.trim(), 120), "weekday", weekday,
                "startPeriod", start, "endPeriod", end, "weeks", weeks,
                "room", limit(room.trim(), 120), "teacher", limit(teacher.trim(), 120),
                "note", source == null ? "" : limit(source.optString("note"), 1000),
                "color", source == null ? "blue" : source.optString("color", "blue"),
                "ring", source != null && source.opt("ring") instanceof Boolean
                        ? source.opt("ring") : JSONObject.NULL);
    }

    /**
     * Parses one free-text timetable cell: the first week spec, the first period spec (or the
     * caller's defaults), then the remaining lines as name, room and teacher.
     */
    static JSONObject cell(String input, int weekday, int defaultStart, int defaultSpan)
            throws Exception {
        // Rewrites a line-leading "3 4" or "3.4" directly before 周 or 节 into "3-4", so "3 4节"
        // becomes "3-4节" and the WEEK and PERIOD ranges can match.
        String text = normalize(input).replaceAll("(?m)^(\\d{1,2})[ .]+(\\d{1,2})(?=\\s*[周节])", "$1-$2");
        Matcher week = WEEK.matcher(text);
        if (!week.find()) throw new IllegalArgumentException("未识别授课周数");
        // A marker before 周 takes precedence over one after it; "1-16周单" becomes "1-16单" before
        // being passed to OrganizerRules.parseWeeks with 60.
        String marker = week.group(2) != null ? week.group(2)
                : week.group(3) == null ? "" : week.group(3);
        JSONArray weeks = OrganizerRules.parseWeeks(week.group(1).replaceAll("\\s", "")
                + marker, 60);
        Matcher period = PERIOD.matcher(text);
        boolean hasPeriod = period.find();
        int start = hasPeriod ? number(period.group(1)) : defaultStart;
        // Without an explicit period, the cell covers defaultSpan periods from defaultStart; start
        // 3 with span 2 gives periods 3–4, and an explicit single period such as "5节" gives 5–5.
        int end = hasPeriod && period.group(2) != null ? number(period.group(2))
                : hasPeriod ? start : defaultStart + defaultSpan - 1;
        List<String> names = new ArrayList<>();
        String room = "", teacher = "";
        for (String raw : text.split("\\n")) {
            String line = raw.trim();
            // Drops separator lines and any line holding a week spec or starting with a period
            // spec, so only descriptive lines are left for the name, room and teacher.
            if (line.isEmpty() || line.matches("[-=]{3,}") || WEEK.matcher(line).find()
                    || PERIOD.matcher(line).lookingAt()) continue;
            // A room-like line counts as the room only after a name line has been seen, so a
            // course whose first line looks like a room code still gets a name; a later matching
            // line overwrites an earlier one.
            if (line.matches(".*(?:教室[:：]|教学[A-Za-z]?\\d|[A-Za-z]\\d{3}|外部教室|实验楼|教学楼).*")
                    && !names.isEmpty()) room = line.replaceFirst("^教室[:：]\\s*", "");
            else if (line.matches("^(?:任课教师|教师|老师)[:：].*"))
                teacher = line.replaceFirst("^(?:任课教师|教师|老师)[:：]\\s*", "");
            else names.add(line);
        }
        // The first remaining line is the course name once any 课程名称-style label and any trailing
        // "_digits" suffix are removed; "课程：高等数学_01" becomes "高等数学".
        if (names.isEmpty()) throw new IllegalArgumentException("未识别课程名称");
        String name = names.get(0).replaceFirst("^(?:课程名称|课程名|课程)[:：]\\s*", "")
                .replaceFirst("_\\d+$", "");
        // Join course names that were wrapped onto following lines
        int next = 1;
        // Skips lines that are only "_12"-style suffixes and appends continuation lines, so "C语言"
        // followed by "程序设计" becomes "C语言程序设计"; the loop stops at the first line that does not
        // continue the name.
        for (; next < names.size(); next++) {
            String line = names.get(next);
            if (line.matches("_\\d+")) continue;
            if (name.matches(".*(?:语言|程序|设计)$")
                    && line.matches("^(?:程序|设计|实习).*")) name += line;
            else break;
        }
        // Without a labelled teacher, the first name line left unjoined is taken as the teacher,
        // with asterisks removed.
        if (teacher.isEmpty() && next < names.size())
            teacher = names.get(next).replace("*", "");
        return course(name, weekday, start, end, weeks, room, teacher, null);
    }

    /**
     * Routes pasted text by its shape: JSON starting with '{' or '[', then HTML containing a table
     * tag, then delimited text. Input over 3,000,000 characters is refused before any parsing.
     */
    static Result text(String input) throws Exception {
        if (input.length() > 3_000_000) throw new IllegalArgumentException("文本内容超过 300 万字符");
        String text = input.replaceFirst("^\ufeff", "").trim();
        // Accepts either a bare course array or an object with a "courses" array, at most 2000
        // items; each item also becomes the source for course(), so its id, note, color and ring
        // survive.
        if (text.startsWith("{") || text.startsWith("[")) {
            Object value = new JSONTokener(text).nextValue();
            JSONArray source = value instanceof JSONArray ? (JSONArray) value
                    : ((JSONObject) value).optJSONArray("courses");
            if (source == null || source.length() > 2000)
                throw new IllegalArgumentException("不是流光的课程 JSON");
            Result result = new Result();
            for (int i = 0; i < source.length(); i++) {
                try {
                    JSONObject item = source.getJSONObject(i);
                    JSONArray weeks = item.optJSONArray("weeks");
                    // Weeks may arrive as an array or as text such as "1-16"; text is parsed the
                    // same way as in the CSV path.
                    if (weeks == null) weeks = OrganizerRules.parseWeeks(
                            item.optString("weeks"), 60);
                    result.courses.add(course(item.optString("name"), item.optInt("weekday"),
                            item.optInt("startPeriod"), item.optInt("endPeriod",
                                    item.optInt("startPeriod")), weeks, item.optString("room"),
                            item.optString("teacher"), item));
                } catch (Exception e) {
                    // Warnings number items from 1, and one bad item does not stop the rest of the
                    // array.
                    result.warn("第 " + (i + 1) + " 项：" + e.getMessage());
                }
            }
            return result;
        }
        if (Pattern.compile("<table[\\s>]", Pattern.CASE_INSENSITIVE).matcher(text).find())
            return html(text);
        Result result = rows(csv(text));
        // Throws only when neither a header nor a weekday grid yielded anything, not even a
        // warning.
        if (result.courses.isEmpty() && result.warnings.isEmpty())
            throw new IllegalArgumentException("需要包含课程名称、星期、节次和授课周数的表头");
        return result;
    }

    /**
     * Minimal CSV/TSV reader: a tab in the first line selects tab as the delimiter, otherwise a
     * comma. Delimiters and newlines inside quotes stay in the cell, which keeps multi-line grid
     * cells intact, and carriage returns are dropped everywhere.
     */
    private static List<List<String>> csv(String text) {
        char delimiter = text.split("\\n", 2)[0].contains("\t") ? '\t' : ',';
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"') {
                // A doubled quote inside a quoted cell is a literal quote
                if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append(ch);
                    i++;
                } else quoted = !quoted;
            } else if (!quoted && (ch == delimiter || ch == '\n')) {
                // Checked at every cell boundary, so more than 110 columns or 2200 rows throws
                // instead of being truncated.
                if (row.size() >= MAX_COLS || rows.size() >= MAX_ROWS)
                    throw new IllegalArgumentException("课程表行列太多");
                row.add(cell.toString());
                cell.setLength(0);
                if (ch == '\n') {
                    rows.add(row);
                    row = new ArrayList<>();
                }
            } else if (ch != '\r') cell.append(ch);
        }
        // An unterminated quote would have swallowed the rest of the file into one cell, so it is
        // rejected.
        if (quoted) throw new IllegalArgumentException("文件引号不成对");
        // Flushes the final row when the text does not end in a newline, which is the usual case
        // since text() trims its input; empty text yields no rows.
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Out-of-range and negative indexes read as "", so unmapped header fields (-1) simply give
     * empty values.
     */
    private static String at(List<String> row, int index) {
        return index >= 0 && index < row.size() ? row.get(index).trim() : "";
    }

    /**
     * Columnar import: searches the first 20 rows for a header and maps each FIELDS entry to the
     * first matching column. A header needs name, weekday and weeks plus either a start column or
     * a combined period column.
     */
    private static Result rows(List<List<String>> input) {
        Result result = new Result();
        int header = -1;
        int[] map = new int[FIELDS.length];
        for (int row = 0; row < Math.min(input.size(), 20); row++) {
            // The map is reset per candidate row, so a partial header in one row cannot combine
            // with columns from another.
            Arrays.fill(map, -1);
            List<String> values = input.get(row);
            for (int field = 0; field < FIELDS.length; field++) {
                Pattern pattern = Pattern.compile("^(?:" + FIELDS[field] + ")$", Pattern.CASE_INSENSITIVE);
                for (int col = 0; col < values.size(); col++) {
                    if (pattern.matcher(normalize(at(values, col))).matches()) {
                        map[field] = col;
                        break;
                    }
                }
            }
            if (map[0] >= 0 && map[1] >= 0 && map[2] >= 0
                    && (map[3] >= 0 || map[5] >= 0)) {
                header = row;
                break;
            }
        }
        // Without a column header, try a weekday grid layout
        if (header < 0) return grid(input);
        // Rows with an empty name are skipped without a warning, which lets blank spacer rows pass
        // quietly.
        for (int row = header + 1; row < input.size(); row++) {
            List<String> values = input.get(row);
            String name = at(values, map[0]);
            if (name.isEmpty()) continue;
            int start = number(at(values, map[3]));
            int end = number(at(values, map[4]));
            // A combined period column overrides the separate start and end columns: "3-4" and
            // "1至2节" give start 1 or 3 and the matching end, while "5" gives 5–5.
            Matcher matcher = Pattern.compile("(\\d{1,2})(?:\\D+(\\d{1,2}))?")
                    .matcher(at(values, map[5]));
            if (matcher.find()) {
                start = number(matcher.group(1));
                end = matcher.group(2) == null ? start : number(matcher.group(2));
            }
            try {
                result.courses.add(course(name, day(at(values, map[1])), start,
                        Math.max(end, start), OrganizerRules.parseWeeks(at(values, map[2]),
                                60), at(values, map[6]),
                        at(values, map[7]), null));
            } catch (Exception e) {
                // Row numbers in warnings count from 1 over all input rows, header included.
                result.warn("第 " + (row + 1) + " 行：" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Weekday-grid import: the header is the first of the first 20 rows in which at least three
     * short cells (under 14 characters) fully match DAY, giving a map from column to weekday. With
     * no such row, the result is empty.
     */
    private static Result grid(List<List<String>> rows) {
        Result result = new Result();
        Map<Integer, Integer> days = new HashMap<>();
        int header = -1;
        for (int row = 0; row < Math.min(rows.size(), 20); row++) {
            days.clear();
            List<String> values = rows.get(row);
            for (int col = 0; col < values.size(); col++) {
                String value = at(values, col);
                if (value.length() < 14 && DAY.matcher(value).matches())
                    days.put(col, day(value));
            }
            if (days.size() >= 3) {
                header = row;
                break;
            }
        }
        if (header < 0) return result;
        for (int row = header + 1; row < rows.size(); row++) {
            List<String> values = rows.get(row);
            int first = Collections.min(days.keySet());
            int start = 0;
            // Period number comes from the columns left of the first weekday column
            for (int col = 0; col < first; col++) {
                Matcher matcher = PERIOD.matcher(at(values, col));
                String period = matcher.find() ? matcher.group(1)
                        : number(at(values, col)) > 0 ? at(values, col) : "";
                if (!period.isEmpty()) start = number(period);
            }
            for (Map.Entry<Integer, Integer> entry : days.entrySet())
                parseCellSections(at(values, entry.getKey()), entry.getValue(), start, 1, result);
        }
        return result;
    }

    /**
     * Cells without any week spec are ignored silently, so headers, notes and blank cells add no
     * warnings. A line of four or more '-' or '=' separates several courses in one cell, and each
     * section is parsed and reported on its own.
     */
    private static void parseCellSections(String raw, int weekday, int defaultStart, int defaultSpan,
            Result result) {
        if (raw.isEmpty() || !WEEK.matcher(normalize(raw)).find()) return;
        for (String part : raw.split("\\n\\s*[-=]{4,}\\s*\\n")) {
            try {
                result.courses.add(cell(part, weekday, defaultStart, defaultSpan));
            } catch (Exception e) {
                // Includes the weekday and the first 60 normalised characters of the failing
                // section to help locate it.
                result.warn("星期" + weekday + "：" + limit(normalize(part), 60)
                        + " · " + e.getMessage());
            }
        }
    }

    /**
     * Parses each table separately and keeps the one with the most courses, later tables winning
     * ties. Script, style, iframe and object elements are removed first so their text cannot leak
     * into cells.
     */
    private static Result html(String html) {
        Element root = Jsoup.parse(html).body();
        root.select("script,style,iframe,object").remove();
        Result best = new Result();
        for (Element table : root.select("table")) {
            List<List<String>> rows = new ArrayList<>();
            // owner maps row → column → the element covering that slot, including slots reached
            // through spans, while cells records each element's origin row, origin column and
            // rowspan.
            Map<Integer, Map<Integer, Element>> owner = new HashMap<>();
            Map<Element, int[]> cells = new HashMap<>();
            List<Element> trs = table.select("tr");
            // Expand rowspan/colspan so each row lists cells by their visual column
            for (int row = 0; row < Math.min(trs.size(), MAX_ROWS); row++) {
                // The row may already be partly filled by rowspans from rows above, so columns are
                // advanced past occupied slots before each cell is placed.
                Map<Integer, Element> occupied = owner.computeIfAbsent(row, ignored -> new HashMap<>());
                int col = 0;
                for (Element cell : trs.get(row).children()) {
                    if (!cell.tagName().matches("td|th")) continue;
                    while (occupied.containsKey(col)) col++;
                    if (col >= MAX_COLS) break;
                    // A missing rowspan parses to 0 and becomes 1, and values are clamped to 100.
                    // colspan is clamped to the remaining width, so colspan 3 at column 108
                    // becomes 2.
                    int height = Math.max(1, Math.min(100, number(cell.attr("rowspan"))));
                    int width = Math.max(1, Math.min(MAX_COLS - col,
                            number(cell.attr("colspan"))));
                    cells.put(cell, new int[]{row, col, height});
                    for (int r = row; r < row + height; r++)
                        for (int c = col; c < col + width; c++)
                            owner.computeIfAbsent(r, ignored -> new HashMap<>()).put(c, cell);
                    col += width;
                }
                // Text is written at the origin column in every row the element covers, so
                // rowspanned period labels repeat down the rows, while the extra colspan columns
                // stay blank.
                List<String> values = new ArrayList<>();
                for (int c = 0; c <= owner.get(row).keySet().stream()
                        .mapToInt(Integer::intValue).max().orElse(-1); c++) {
                    Element cell = owner.get(row).get(c);
                    int[] info = cells.get(cell);
                    values.add(cell != null && info[1] == c ? nodeText(cell) : "");
                }
                rows.add(values);
            }
            Result current = new Result();
            Map<Integer, Integer> days = new HashMap<>();
            int header = -1;
            for (int row = 0; row < Math.min(rows.size(), 20); row++) {
                days.clear();
                List<String> values = rows.get(row);
                for (int col = 0; col < values.size(); col++) {
                    // Same weekday-header rule as grid(), but cells are normalised first and there
                    // is no length limit.
                    if (DAY.matcher(normalize(at(values, col))).matches())
                        days.put(col, day(at(values, col)));
                }
                if (days.size() >= 3) {
                    header = row;
                    break;
                }
            }
            if (header >= 0) {
                // Iterates origin cells, not expanded rows, so a rowspanned course is parsed once
                // and its rowspan becomes the default span: a cell spanning two rows from period 3
                // gives 3–4. HashMap iteration means courses do not follow document order.
                for (Map.Entry<Element, int[]> entry : cells.entrySet()) {
                    int[] info = entry.getValue();
                    if (info[0] <= header || !days.containsKey(info[1])) continue;
                    List<String> values = rows.get(info[0]);
                    int start = 0;
                    // Unlike grid(), only PERIOD-style labels count here, with the last match to
                    // the left of the cell winning.
                    for (int c = 0; c < info[1]; c++) {
                        Matcher matcher = PERIOD.matcher(at(values, c));
                        if (matcher.find()) start = number(matcher.group(1));
                    }
                    // When the cell contains .timetable_con blocks, each block is parsed as its
                    // own course text instead of the whole cell.
                    List<Element> raw = entry.getKey().select(".timetable_con");
                    if (raw.isEmpty())
                        parseCellSections(nodeText(entry.getKey()), days.get(info[1]),
                                start, info[2], current);
                    else for (Element div : raw)
                        parseCellSections(nodeText(div), days.get(info[1]), start,
                                info[2], current);
                }
            }
            // A table with no weekday header is read as a columnar list, and rows() may itself
            // fall back to grid().
            if (header < 0) current = rows(rows);
            if (current.courses.size() >= best.courses.size()) best = current;
        }
        return best;
    }

    /**
     * Flattens a node to text while keeping line structure: br adds a newline before its children,
     * and div, p and li add one after, so block boundaries become the lines cell() splits on.
     */
    private static String nodeText(Node node) {
        StringBuilder value = new StringBuilder();
        appendText(node, value);
        return value.toString().trim();
    }

    private static void appendText(Node node, StringBuilder value) {
        if (node instanceof TextNode) value.append(((TextNode) node).getWholeText());
        else {
            if (node.nodeName().equals("br")) value.append('\n');
            for (Node child : node.childNodes()) appendText(child, value);
            if (node.nodeName().matches("div|p|li")) value.append('\n');
        }
    }

    /**
     * A case-sensitive .xlsx suffix selects the zip reader; anything else is opened by jxl. Up to
     * 10 sheets are read, rows and columns are truncated at the limits, and the sheet with the
     * most courses wins, with earlier sheets winning ties. The workbook is closed even when
     * parsing fails.
     */
    static Result excel(String name, byte[] bytes) throws Exception {
        if (name.endsWith(".xlsx")) return xlsx(bytes);
        Workbook workbook = Workbook.getWorkbook(new ByteArrayInputStream(bytes));
        try {
            Result best = new Result();
            for (int sheet = 0; sheet < Math.min(workbook.getNumberOfSheets(), 10); sheet++) {
                Sheet current = workbook.getSheet(sheet);
                List<List<String>> rows = new ArrayList<>();
                for (int row = 0; row < Math.min(current.getRows(), MAX_ROWS); row++) {
                    List<String> values = new ArrayList<>();
                    Cell[] cells = current.getRow(row);
                    for (int col = 0; col < Math.min(cells.length, MAX_COLS); col++)
                        values.add(cells[col].getContents());
                    rows.add(values);
                }
                Result result = rows(rows);
                if (result.courses.size() > best.courses.size()) best = result;
            }
            return best;
        } finally {
            workbook.close();
        }
    }

    private static Result xlsx(byte[] bytes) throws Exception {
        Map<String, byte[]> xml = new HashMap<>();
        int entries = 0;
        int sheets = 0;
        int size = 0;
        // Limit entry count, worksheet count and uncompressed size
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry item; (item = zip.getNextEntry()) != null; ) {
                if (++entries > 1024) throw new IOException("工作簿条目过多");
                String name = item.getName();
                // sheets++ runs only for names matching the worksheet pattern, so the first ten
                // worksheet entries in zip order are kept and later ones are skipped.
                boolean worksheet = name.matches("xl/worksheets/sheet[0-9]+\\.xml")
                        && sheets++ < 10;
                if (!name.equals("xl/sharedStrings.xml") && !worksheet) continue;
                // Each kept entry is read with an 8 MiB (8 << 20) cap, and the running total is
                // limited to 20 MiB.
                byte[] data = ProfilesApi.read(zip, 8 << 20);
                size += data.length;
                if (size > 20 << 20) throw new IOException("解压后的工作簿过大");
                xml.put(name, data);
            }
        }
        List<String> shared = new ArrayList<>();
        if (xml.containsKey("xl/sharedStrings.xml")) {
            // Removing the shared strings leaves only worksheets in the map for the loop below.
            XmlPullParser parser = xml(xml.remove("xl/sharedStrings.xml"));
            StringBuilder value = new StringBuilder();
            // Each si becomes one shared string made of all its t runs concatenated, so rich-text
            // runs join; its list position is the index that cells refer to. More than 100,000
            // entries throws.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("si"))
                    value.setLength(0);
                if (event == XmlPullParser.START_TAG && parser.getName().equals("t"))
                    value.append(parser.nextText());
                if (event == XmlPullParser.END_TAG && parser.getName().equals("si")) {
                    if (shared.size() >= 100_000) throw new IOException("共享文本过多");
                    shared.add(value.toString());
                }
            }
        }
        Result best = new Result();
        List<String> names = new ArrayList<>(xml.keySet());
        // Plain string sorting puts sheet10.xml before sheet2.xml; this only affects which sheet
        // wins a tie.
        Collections.sort(names);
        for (String name : names) {
            XmlPullParser parser = xml(xml.get(name));
            List<List<String>> rows = new ArrayList<>();
            int column = 0;
            String type = "";
            List<String> current = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("row")) {
                    if (rows.size() >= MAX_ROWS) break;
                    rows.add(current = new ArrayList<>());
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("c")) {
                    // A missing or lowercase reference yields -1, and values for that cell are
                    // then ignored; type is null when the t attribute is absent.
                    column = colIndex(parser.getAttributeValue(null, "r"));
                    type = parser.getAttributeValue(null, "t");
                } else if (event == XmlPullParser.START_TAG && current != null
                        && column >= 0 && column < MAX_COLS && parser.getName().matches("v|t")) {
                    String value = parser.nextText();
                    // Type "s" values are shared-string indexes; an index beyond the table reads
                    // as "".
                    if ("s".equals(type) && value.matches("\\d{1,6}"))
                        value = number(value) < shared.size() ? shared.get(number(value)) : "";
                    while (current.size() <= column) current.add("");
                    current.set(column, current.get(column) + value);
                }
            }
            Result result = rows(rows);
            if (result.courses.size() > best.courses.size()) best = result;
        }
        return best;
    }

    private static XmlPullParser xml(byte[] data) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // DOCTYPE processing is turned off, so entity declarations are not handled by the parser,
        // and input is decoded as UTF-8.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(new ByteArrayInputStream(data), "UTF-8");
        return parser;
    }

    // Converts the column letters of a cell reference such as "B12" to a zero-based index
    private static int colIndex(String reference) {
        if (reference == null) return -1;
        int value = 0;
        // Reads at most four leading uppercase letters in base 26: "B12" gives 2, so index 1, and
        // "AA3" gives 1*26+1 = 27, so index 26. A reference starting with a digit or lowercase
        // letter gives -1.
        for (int i = 0; i < reference.length() && Character.isUpperCase(reference.charAt(i)) && i < 4; i++)
            value = value * 26 + reference.charAt(i) - 64;
        return value - 1;
    }

    /**
     * Duplicate key built from every scheduling field except id, note, color and ring. Weeks
     * compare by their JSON text, so the same weeks in a different order count as different.
     */
    static String identity(JSONObject item) {
        return item.optString("name") + ":" + item.optInt("weekday") + ":"
                + item.optInt("startPeriod") + ":" + item.optInt("endPeriod") + ":"
                + item.optJSONArray("weeks") + ":" + item.optString("room") + ":"
                + item.optString("teacher");
    }

    /**
     * With keep set, valid existing objects are kept as they are, duplicates among them included,
     * and non-object entries are dropped; without it the existing array is ignored. Incoming items
     * that repeat an identity already seen in either set are skipped.
     */
    static JSONArray combine(JSONArray existing, List<JSONObject> incoming, boolean keep) {
        JSONArray result = new JSONArray();
        Set<String> ids = new HashSet<>();
        Set<String> fields = new HashSet<>();
        if (keep) {
            for (int i = 0; i < existing.length(); i++) {
                JSONObject item = existing.optJSONObject(i);
                if (item != null) {
                    result.put(item);
                    ids.add(item.optString("id"));
                    fields.add(identity(item));
                }
            }
        }
        for (JSONObject item : incoming) {
            if (!fields.add(identity(item))) continue;
            // Incoming items are added as copies, and a copy whose id is already in use gets a
            // fresh UUID so ids remain distinct.
            JSONObject copy = ProfilesData.copy(item);
            if (!ids.add(copy.optString("id"))) {
                try { copy.put("id", UUID.randomUUID().toString()); } catch (Exception ignored) {}
            }
            result.put(copy);
        }
        return result;
    }
}
