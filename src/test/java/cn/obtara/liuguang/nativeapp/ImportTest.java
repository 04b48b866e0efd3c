/*
 * Checks course import twice over: end to end through Main, and directly through ImportsCourse's
 * static parsers. The first test opens the import from the menu and answers the document picker
 * through answer with a CSV, a hand-built xlsx zip and a file that is not a workbook. It then
 * reads the saved courses back from main.state(). The other two tests call text, cell, day, excel,
 * course and combine directly and compare their results as pipe-joined strings built by brief and
 * names.
 */
package cn.obtara.liuguang.nativeapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5, the course import from a picked file, and the ImportsCourse rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * TemporaryFolder.newFile fails if the name already exists, so each file name is used once per
     * test; the folder is new for every test method.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void pickedFilesBecomeCoursesKeptOrReplacing() throws Exception {
        Main main = Ui.launch().get();
        JSONObject state = main.state();
        // One existing course is seeded so the keep and replace choices each have something to act
        // on.
        state.put("courses", new JSONArray("[{\"id\":\"old\",\"name\":\"旧课\",\"weekday\":1,\"startPeriod\":1,\"endPeriod\":1,\"weeks\":[1]}]"));
        assertTrue(main.save(state));
        Ui.tap(main, "···");
        Ui.tap(main, "导入课表");
        answer(main, "t.csv", "课程名称,星期,周数,节次,地点\n化学,周二,1-8,3-4,A101\n坏课,周八,1-8,1,\n".getBytes(UTF_8));
        assertTrue(Ui.shows(main, "识别到 1 门课程") && Ui.shows(main, "第 3 行：课程名称、星期、节次或周数不完整"));
        // Keeping appends the imported course after the old one, which gives the order 旧课,化学.
        Ui.tap(main, "保留现有课程");
        assertEquals("课表已导入", ShadowToast.getTextOfLatestToast());
        assertEquals("旧课,化学", names(main.state().getJSONArray("courses")));
        // The second import starts from tab 4 instead of the ··· menu.
        Ui.tab(main, 4);
        Ui.tap(main, "导入课表");
        // The xlsx header comes from shared strings and the data row from inline strings and a
        // numeric cell.
        answer(main, "t.xlsx", xlsx());
        assertTrue(Ui.shows(main, "识别到 1 门课程"));
        // Replacing leaves only 英语: weekday 2 from the numeric cell, periods 1 to 2 from "1-2",
        // and weeks 1-8 expanded to eight numbers.
        Ui.tap(main, "替换现有课程");
        JSONObject course = main.state().getJSONArray("courses").getJSONObject(0);
        assertEquals("英语|2|1|2|[1,2,3,4,5,6,7,8]", names(main.state().getJSONArray("courses")) + "|" + course.optInt("weekday")
            + "|" + course.optInt("startPeriod") + "|" + course.optInt("endPeriod") + "|" + course.optJSONArray("weeks"));
        // A file that is no workbook leaves the courses as they were.
        Ui.tap(main, "导入课表");
        // The .xls name with bytes that are not a workbook must fail to read instead of importing
        // anything.
        answer(main, "bad.xls", "不是表格".getBytes(UTF_8));
        assertEquals("文件无法读取", ShadowToast.getTextOfLatestToast());
        // The failed read leaves the course list from the replace step untouched.
        assertEquals("英语", names(main.state().getJSONArray("courses")));
    }

    @Test public void textFormatsGiveCoursesAndWarnings() throws Exception {
        // The leading byte-order mark must be skipped before the JSON is read. The first course
        // has no endPeriod, so its end equals its start of 2, and "1-8双" keeps the even weeks 2,
        // 4, 6 and 8.
        ImportsCourse.Result json = ImportsCourse.text("\ufeff{\"courses\":[{\"id\":\"c1\",\"name\":\"化学\",\"weekday\":4,\"startPeriod\":2,"
            + "\"weeks\":\"1-8双\",\"color\":\"pink\",\"ring\":true},{\"name\":\"空\",\"weekday\":1,\"startPeriod\":1}]}");
        JSONObject first = json.courses.get(0);
        // Fields outside the course shape (id, color, ring) are carried through unchanged.
        assertEquals("化学|4|2|2|2,4,6,8||c1pinktrue", brief(first) + first.optString("id") + first.optString("color") + first.opt("ring"));
        // The second item has no weeks, so it becomes a warning numbered from 1 instead of an
        // exception.
        assertEquals(List.of("第 2 项：请填写有效授课周数"), json.warnings);
        // A quoted comma and doubled quotes; the period column gives start and end.
        assertEquals("线代,上|2|3|4|1-4||王\"老\"",
            brief(ImportsCourse.text("课程名称,星期,周数,节次,教师\n\"线代,上\",星期二,1-4,3-4,\"王\"\"老\"\"\"\n").courses.get(0)));
        // Tabs and English headers with separate start and end columns.
        assertEquals("Physics|5|5|6|1-4||",
            brief(ImportsCourse.text("name\tWeekday\tweeks\tstartPeriod\tendPeriod\nPhysics\t5\t1-4\t5\t6").courses.get(0)));
        // A weekday grid: the period from the left column, two courses in one cell split by dashes.
        ImportsCourse.Result grid = ImportsCourse.text(",周一,周二,周三\n第3节,\"高等数学\n1-16周\n教学楼A101\n张三\n----\n体育\n2-8双周\",,\n");
        // The row label 第3节 gives period 3 and the 周一 column gives weekday 1. The lines after the
        // name are read as weeks, room and teacher.
        assertEquals("高等数学|1|3|3|1-16|教学楼A101|张三", brief(grid.courses.get(0)));
        // The part after the dashes is a second course in the same slot; "2-8双周" gives weeks
        // 2,4,6,8.
        assertEquals("体育|1|3|3|2,4,6,8||", brief(grid.courses.get(1)));
        // An HTML grid: rowspan sets the span, timetable_con divs are separate courses, a bad week warns.
        ImportsCourse.Result html = ImportsCourse.text("<html><table><tr><th>节次</th><th>星期一</th><th>星期二</th><th>星期三</th></tr>"
            + "<tr><td>第1节</td><td rowspan=\"2\">高等数学<br>1-16周<br>教学楼A101</td><td></td><td><div class=\"timetable_con\">英语<br>1-8周(单)</div>"
            + "<div class=\"timetable_con\">体育<br>9-16双周</div></td></tr><tr><td>第2节</td><td></td><td>坏课<br>第99周</td></tr></table>");
        // Three courses come out: 高等数学 spans periods 1 to 2 through rowspan, 英语 and 体育 come from
        // the two divs, and 坏课 is dropped with a warning.
        assertEquals(3, html.courses.size());
        // Only membership is checked, so the test does not fix the order in which grid courses
        // come out.
        for (JSONObject course : html.courses)
            assertTrue(brief(course), List.of("高等数学|1|1|2|1-16|教学楼A101|", "英语|3|1|1|1,3,5,7||", "体育|3|1|1|10,12,14,16||").contains(brief(course)));
        // 第99周 lies outside 1 to 60, so the week parse fails and the course turns into a warning.
        assertTrue(html.warnings.get(0).endsWith("授课周数须在 1 至 60 周之间"));
        // Each input must throw IllegalArgumentException carrying one of the three known messages;
        // which message goes with which input is not checked.
        for (String bad : new String[]{"{\"a\":1}", "a,\"b", "随便写点"})
            try {
                ImportsCourse.text(bad);
                // fail throws an AssertionError, which the IllegalArgumentException catch does not
                // swallow, so an input that parses fails the test.
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), List.of("不是流光的课程 JSON", "文件引号不成对", "需要包含课程名称、星期、节次和授课周数的表头").contains(e.getMessage()));
            }
    }

    @Test public void cellsDaysWorkbooksAndCombining() throws Exception {
        // "3 4节" and "1.16周" read as ranges, a wrapped name joins, labelled room and teacher lines.
        assertEquals("C语言程序设计|2|3|4|1-16|实验楼302|李明", brief(ImportsCourse.cell("C语言\n程序设计\n3 4节\n1.16周\n教室：实验楼302\n教师：李明", 2, 0, 1)));
        // With no period line, the arguments 7 and 2 give periods 7 to 8, and "3-8周(单)" keeps the
        // odd weeks 3, 5 and 7.
        assertEquals("数学|5|7|8|3,5,7||", brief(ImportsCourse.cell("数学\n3-8周(单)", 5, 7, 2)));
        int[] days = new int[5];
        String[] input = {"星期天", "周日", "7", "三", "Mon"};
        // Sunday in three spellings maps to 7 and "三" to 3; the English "Mon" yields 0.
        for (int i = 0; i < 5; i++) days[i] = ImportsCourse.day(input[i]);
        assertEquals("[7, 7, 7, 3, 0]", java.util.Arrays.toString(days));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // jxl writes a real .xls into memory so excel parses a genuine workbook. Its headers use
        // the alternative names 课程, 周几, 上课周次, 开始节次 and 结束节次.
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("课表", 0);
        // The end period 6 is below the start 7, and "3-9单" expands to 3,5,7,9.
        String[][] cells = {{"课程", "周几", "上课周次", "开始节次", "结束节次", "教室"}, {"历史", "周五", "3-9单", "7", "6", "C303"}};
        for (int row = 0; row < 2; row++) for (int col = 0; col < 6; col++) sheet.addCell(new Label(col, row, cells[row][col]));
        book.write();
        book.close();
        // An end below the start is raised to it.
        assertEquals("历史|5|7|7|3,5,7,9|C303|", brief(ImportsCourse.excel("t.xls", out.toByteArray()).courses.get(0)));
        // old and same differ only in id; other reuses old's id "a".
        JSONObject old = ImportsCourse.course("数学", 1, 1, 2, new JSONArray("[1,2]"), "", "", new JSONObject("{\"id\":\"a\"}"));
        JSONObject same = ImportsCourse.course("数学", 1, 1, 2, new JSONArray("[1,2]"), "", "", new JSONObject("{\"id\":\"b\"}"));
        JSONObject other = ImportsCourse.course("英语", 2, 1, 1, new JSONArray("[1]"), "", "", new JSONObject("{\"id\":\"a\"}"));
        // Keeping drops what is not an object and skips courses already there; a taken id is renewed.
        JSONArray kept = ImportsCourse.combine(new JSONArray().put(old).put("x"), List.of(same, other, other), true);
        // The string "x" is dropped, same is skipped as a copy of old, and the second other is
        // skipped as a copy of the first.
        assertEquals("数学,英语", names(kept));
        assertEquals("a", kept.getJSONObject(0).optString("id"));
        // other's id "a" is already held by old, so it gets a new one.
        assertNotEquals("a", kept.getJSONObject(1).optString("id"));
        // Replacing drops old entirely, and the imported ids b and a stay as given because nothing
        // else holds them.
        JSONArray replaced = ImportsCourse.combine(new JSONArray().put(old), List.of(same, other), false);
        assertEquals("b|a", replaced.getJSONObject(0).optString("id") + "|" + replaced.getJSONObject(1).optString("id"));
    }

    /** Answers the document picker Main started with a file written to a temporary folder. */
    private void answer(Main main, String name, byte[] data) throws Exception {
        // The file is written to disk before the result is delivered, because the result only
        // carries its file Uri.
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        // Takes the pending start-for-result that Main issued and checks that it is a document
        // open request.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // RESULT_OK with the file Uri is routed back to Main as the picker's answer.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Ui.idle runs before returning, so callers assert on the state after the result has been
        // handled.
        Ui.idle();
    }

    /** A workbook of shared strings (one in two runs) for the header and inline strings and a number below. */
    private static byte[] xlsx() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream in the try writes the end of the archive, so toByteArray
        // after the block returns a complete zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("xl/sharedStrings.xml"));
            // String 2 is split into two runs, 周 and 数, which the reader must join into 周数.
            zip.write("<sst><si><t>课程名称</t></si><si><t>星期</t></si><si><r><t>周</t></r><r><t>数</t></r></si><si><t>节次</t></si></sst>".getBytes(UTF_8));
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            StringBuilder sheet = new StringBuilder("<worksheet><sheetData><row>");
            // Builds header cells A1 to D1, each of type s and pointing at shared strings 0 to 3
            // in order.
            for (int i = 0; i < 4; i++) sheet.append("<c r=\"").append((char) ('A' + i)).append("1\" t=\"s\"><v>").append(i).append("</v></c>");
            sheet.append("</row><row><c r=\"A2\" t=\"inlineStr\"><is><t>英语</t></is></c><c r=\"B2\"><v>2</v></c>")
                .append("<c r=\"C2\" t=\"inlineStr\"><is><t>1-8</t></is></c><c r=\"D2\" t=\"inlineStr\"><is><t>1-2</t></is></c></row></sheetData></worksheet>");
            zip.write(sheet.toString().getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Joins the courses' names with commas; an empty array gives an empty string.
     */
    private static String names(JSONArray courses) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < courses.length(); i++) names.append(i > 0 ? "," : "").append(courses.getJSONObject(i).optString("name"));
        return names.toString();
    }

    /**
     * Flattens a course to name|weekday|start|end|weeks|room|teacher; missing numbers read as 0
     * and missing text as empty.
     */
    private static String brief(JSONObject c) {
        return c.optString("name") + "|" + c.optInt("weekday") + "|" + c.optInt("startPeriod") + "|" + c.optInt("endPeriod")
            + "|" + OrganizerRules.formatWeeks(c.optJSONArray("weeks")) + "|" + c.optString("room") + "|" + c.optString("teacher");
    }
}
