/*
 * Drives the semester, course, timetable, note, task and list screens through Main by their shown
 * texts. find searches the topmost showing dialog, or else the content view, for a matching text
 * or content description. tap climbs to a clickable ancestor, clicks and idles. type, choose, date
 * and clock fill fields and pickers on top of those. JUnit builds a new instance for each test, so
 * each test launches its own Main through the field initialisers, and semester seeds saved state
 * directly when the screens themselves are not under test.
 */
package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2–4 and 6–8: semester, courses, the week timetable, notes, tasks and lists, driven through Main. */
@RunWith(RobolectricTestRunner.class)
public class OrganizerTest {
    /**
     * Fixed when the class loads: this week's Monday and tomorrow, against which semester weeks
     * and reminder dates are set.
     */
    private static final LocalDate MONDAY = LocalDate.now().with(DayOfWeek.MONDAY), TOMORROW = LocalDate.now().plusDays(1);
    private final ActivityController<Main> app = Ui.launch();
    /**
     * Reassigned after app.recreate(), since the recreated activity is a new instance.
     */
    private Main m = app.get();

    @Test public void semesterSettingsSaveAndSetTheWeek() {
        tap("设置学期");
        type("学期名称", "大二上");
        // One day after a Monday is a Tuesday, which the save refuses.
        date("选择日期", MONDAY.minusWeeks(2).plusDays(1));
        tap("保存");
        assertEquals("第一周开始日期必须是周一", ShadowToast.getTextOfLatestToast());
        // After a pick the date button shows that date, so it is found by its ISO text.
        date(MONDAY.minusWeeks(2).plusDays(1).toString(), MONDAY.minusWeeks(2));
        type("学期总周数", "18");
        choose("关闭", "提前 10 分钟");
        tap("课程提醒时响铃");
        // Opens the first period's start and moves it to 07:50.
        tap("08:00");
        clock(7, 50);
        // Adds one period to the default list, which makes 13.
        tap("＋ 添加节次");
        tap("保存");
        JSONObject settings = m.state().optJSONObject("settings");
        assertEquals("大二上|" + MONDAY.minusWeeks(2) + "|18|10|true", settings.optString("semesterName") + "|"
            + settings.optString("semesterStart") + "|" + settings.optInt("semesterWeeks") + "|"
            + settings.optInt("courseReminder") + "|" + settings.optBoolean("courseRing"));
        JSONArray periods = settings.optJSONArray("periods");
        assertEquals(13, periods.length());
        // The first period's end stays 08:45 after its start moves.
        assertEquals("[\"07:50\",\"08:45\"]", periods.optJSONArray(0).toString());
        // The added last period runs from 22:40 to 23:25.
        assertEquals("[\"22:40\",\"23:25\"]", periods.optJSONArray(12).toString());
        // A start two weeks before this Monday makes this week week 3.
        assertTrue(shows("第 3 周 ▾") && shows("大二上"));
        tap("课表设置");
        tap("学期和作息");
        assertTrue(shows(MONDAY.minusWeeks(2).toString()) && shows("22:40"));
    }

    @Test public void courseAddEditDeleteAndDetail() throws Exception {
        semester(null, null);
        tap("+");
        type("课程名称", "高等数学");
        choose("周一", "周三");
        // The start becomes period 3 while the end is still lower, which the save refuses.
        choose("第 1 节", "第 3 节");
        tap("保存课程");
        assertEquals("结束节次不能早于开始节次", ShadowToast.getTextOfLatestToast());
        // The end picker shows 第 2 节 and is moved to period 4.
        choose("第 2 节", "第 4 节");
        type("授课周数", "1-16");
        type("教室", "东区 305室");
        type("教师", "张老师");
        tap("薄荷绿");
        tap("保存课程");
        JSONObject course = m.state().optJSONArray("courses").getJSONObject(0);
        // Weeks 1-16 are stored as 16 numbers; 薄荷绿 is saved as mint.
        assertEquals("高等数学|3|3|4|16|东区 305室|mint", course.optString("name") + "|" + course.optInt("weekday") + "|"
            + course.optInt("startPeriod") + "|" + course.optInt("endPeriod") + "|" + course.optJSONArray("weeks").length()
            + "|" + course.optString("room") + "|" + course.optString("color"));
        // Recreating reloads from saved state, so the course must persist.
        m = app.recreate().get();
        Ui.idle();
        // Course blocks are found by their description of name, room and periods.
        tap("高等数学，东区 305室，第 3 至 4 节");
        // Periods 3 to 4 show 10:00–11:40 from the default period times.
        assertTrue(shows("10:00–11:40  ·  1-16 周") && shows("教师  张老师"));
        tap("编辑课程");
        type("课程名称", "线性代数");
        tap("保存课程");
        JSONObject edited = m.state().optJSONArray("courses").getJSONObject(0);
        // Editing keeps the course's id and changes only its name.
        assertEquals(course.optString("id") + "线性代数", edited.optString("id") + edited.optString("name"));
        tap("课表设置");
        tap("全部课程");
        tap("线性代数  ·  周三");
        tap("删除");
        tap("删除");
        assertEquals(0, m.state().optJSONArray("courses").length());
    }

    @Test public void weekTimetableMovesBetweenWeeksAndViews() throws Exception {
        // Today's weekday, 1 for Monday through 7 for Sunday, puts both courses in today's column.
        int today = LocalDate.now().getDayOfWeek().getValue();
        // One period over the whole day keeps the next-lesson row showing whatever the hour.
        semester("[[\"00:00\",\"23:59\"]]", "[{\"id\":\"p\",\"name\":\"物理\",\"weekday\":" + today
            + ",\"startPeriod\":1,\"endPeriod\":1,\"weeks\":[2],\"room\":\"A101\"},{\"id\":\"y\",\"name\":\"语文\",\"weekday\":" + today
            + ",\"startPeriod\":1,\"endPeriod\":1,\"weeks\":[2]}]");
        assertTrue(shows("第 2 周 ▾") && shows("本周课程"));
        // Two lessons at the same time share their day's column side by side.
        Ui.idle();
        View physics = find("物理，A101，第 1 至 1 节"), chinese = find("语文，，第 1 至 1 节");
        // Same top, 物理 wholly left of 语文, and a width above 10 pixels show that the two courses
        // share the column.
        assertTrue(physics.getTop() == chinese.getTop() && physics.getRight() < chinese.getLeft() && physics.getWidth() > 10);
        tap("›");
        // The next week shows a selected-week heading and no next-lesson row.
        assertTrue(shows("第 3 周 ▾") && shows("所选周课程") && !shows("物理，A101") && !shows("接下来"));
        // A leftward drag moves on a week and a rightward one moves back.
        swipe(-200);
        assertTrue(shows("第 4 周 ▾"));
        swipe(200);
        assertTrue(shows("第 3 周 ▾"));
        tap("第 3 周 ▾");
        tap("第 20 周");
        // › does not move past week 20.
        tap("›");
        assertTrue(shows("第 20 周 ▾"));
        tap("回到本周");
        // After 回到本周 the next-lesson row is back and opens 物理.
        tap("接下来 · 物理");
        assertTrue(shows("00:00–23:59  ·  2 周"));
        tap("关闭物理");
        tap("列表");
        // The list view choice is saved in settings.
        assertEquals("list", m.state().optJSONObject("settings").optString("view"));
        LocalDate now = LocalDate.now();
        // Picks today's two-character name: for today 3, characters 4 to 6 give 周三.
        assertTrue(shows("周一周二周三周四周五周六周日".substring(today * 2 - 2, today * 2) + "  " + now.getMonthValue() + "/" + now.getDayOfMonth()));
        tap("物理");
        assertTrue(shows("编辑课程"));
        tap("关闭物理");
        tap("›");
        // The list for next week has no classes because both courses are only in week 2.
        assertTrue(shows("这周没有课"));
    }

    @Test public void notesAddEditFilterSearchDelete() throws Exception {
        Ui.tab(m, 1);
        tap("+");
        type("标题", "购物清单");
        type("正文", "牛奶 鸡蛋");
        tap("薄荷绿");
        tap("置顶记事");
        choose("不重复", "每周");
        tap("保存记事");
        // A weekly repeat without a time is refused.
        assertEquals("重复提醒需要设置时间", ShadowToast.getTextOfLatestToast());
        date("选择日期与时间", TOMORROW);
        clock(9, 30);
        tap("保存记事");
        JSONObject note = m.state().optJSONArray("notes").getJSONObject(0);
        // The reminder is stored as a local date and time with no zone.
        assertEquals("mint|true|" + TOMORROW + "T09:30|weekly", note.optString("color") + "|" + note.optBoolean("pinned")
            + "|" + note.optString("at") + "|" + note.optString("repeat"));
        tap("+");
        type("标题", "日记");
        tap("保存记事");
        // Both the pinned filter and the reminder filter show only 购物清单.
        for (String filter : new String[]{"已置顶", "有提醒"}) {
            tap(filter);
            assertTrue(shows("置顶 · 购物清单") && !shows("日记"));
        }
        tap("全部记事");
        // The search matches body text as well as titles.
        type("搜索标题与正文", "鸡蛋");
        assertTrue(shows("置顶 · 购物清单") && !shows("日记"));
        type("搜索标题与正文", "");
        tap("日记");
        type("正文", "晴");
        tap("保存记事");
        // 日记 sits second because the pinned note comes first.
        assertEquals("晴", m.state().optJSONArray("notes").getJSONObject(1).optString("body"));
        tap("日记");
        tap("删除");
        tap("删除");
        assertEquals(1, m.state().optJSONArray("notes").length());
        m = app.recreate().get();
        Ui.tab(m, 1);
        // After recreation the reminder line shows the date, the time and the weekly repeat.
        assertTrue(shows("提醒  " + TOMORROW.getMonthValue() + "月" + TOMORROW.getDayOfMonth() + "日 09:30  ·  每周"));
    }

    @Test public void tasksEditCompleteRollOnFilterSortDelete() throws Exception {
        Ui.tab(m, 2);
        assertTrue(shows("点右下角的加号添加待办"));
        tap("+");
        type("待办名称", "交作业");
        tap("提醒方式与重复  ▾");
        tap("手机响铃");
        tap("邮件提醒");
        // Turning on email shows the note that it needs a verified, synced mailbox.
        assertTrue(shows("邮件需登录并同步到已验证邮箱。"));
        choose("不重复", "每周");
        tap("保存待办");
        // Repeat, ring or email without a time is refused.
        assertEquals("重复、响铃或邮件提醒需要设置时间", ShadowToast.getTextOfLatestToast());
        date("选择日期与时间", TOMORROW);
        clock(8, 0);
        tap("清单、优先级与备注  ▾");
        choose("学习", "生活");
        choose("无", "高 !!!");
        type("备注", "第三章");
        // The blank line is dropped, so two subtasks remain.
        type("子任务，每行一项", "第一题\n\n第二题");
        tap("保存待办");
        JSONObject task = m.state().optJSONArray("tasks").getJSONObject(0);
        // 高 !!! is stored as priority 3 and the 生活 list as life.
        assertEquals(TOMORROW + "T08:00|weekly|true|true|3|life|第三章|2", task.optString("due") + "|" + task.optString("repeat")
            + "|" + task.optBoolean("ring") + "|" + task.optBoolean("emailReminder") + "|" + task.optInt("priority") + "|"
            + task.optString("listId") + "|" + task.optString("notes") + "|" + task.optJSONArray("subtasks").length());
        assertTrue(shows("生活  ·  " + TOMORROW.getMonthValue() + "月" + TOMORROW.getDayOfMonth() + "日 08:00  ·  每周  ·  响铃  ·  邮件  ·  高优先级"));
        tap("第一题");
        // Tapping a subtask marks it done in the saved state.
        assertTrue(m.state().optJSONArray("tasks").getJSONObject(0).optJSONArray("subtasks").getJSONObject(0).optBoolean("done"));
        // A repeating task completed leaves a done copy and rolls on to its next date, subtasks reset.
        tap("完成 交作业");
        assertEquals("已完成，并安排下一次", ShadowToast.getTextOfLatestToast());
        JSONArray tasks = m.state().optJSONArray("tasks");
        // The open, rolled-on task comes first and its done copy second.
        JSONObject open = tasks.getJSONObject(0), copy = tasks.getJSONObject(1);
        // The open task moves on one week, and its subtasks are reset to not done.
        assertEquals(TOMORROW.plusWeeks(1) + "T08:00|false|false", open.optString("due") + "|" + open.optBoolean("done")
            + "|" + open.optJSONArray("subtasks").getJSONObject(0).optBoolean("done"));
        // The copy keeps the old due time, is done and no longer repeats.
        assertEquals(TOMORROW + "T08:00|true|none", copy.optString("due") + "|" + copy.optBoolean("done") + "|" + copy.optString("repeat"));
        assertNotEquals(open.optString("id"), copy.optString("id"));
        assertTrue(shows("1 项未完成"));
        tap("+");
        type("待办名称", "买书");
        tap("保存待办");
        // Sorting by date puts the task with a due time, 交作业, before the undated 买书.
        assertTrue(before("交作业", "买书"));
        tap("按日期 ▾");
        tap("按标题");
        assertTrue(before("买书", "交作业"));
        // The search matches subtask text.
        type("搜索待办事项", "第二题");
        assertTrue(shows("交作业") && !shows("买书"));
        type("搜索待办事项", "");
        tap("筛选与清单");
        tap("生活");
        assertTrue(shows("交作业") && !shows("买书"));
        tap("‹ 返回全部待办");
        tap("筛选与清单");
        tap("已完成");
        // The completed view shows the done copy only.
        assertTrue(shows("交作业") && !shows("买书"));
        // Restoring the copy leaves no completed items.
        tap("恢复待办 交作业");
        assertTrue(shows("没有已完成事项"));
        tap("‹ 返回全部待办");
        tap("编辑待办 买书");
        tap("删除");
        tap("删除");
        m = app.recreate().get();
        Ui.tab(m, 2);
        // The rolled-on task and the restored copy are open; 买书 stays deleted after recreation.
        assertTrue(shows("2 项未完成") && !shows("买书"));
    }

    @Test public void listsAddRenameRemoveMoveTheirTasks() throws Exception {
        Ui.tab(m, 2);
        tap("+");
        type("待办名称", "背单词");
        tap("保存待办");
        // A task made with no list chosen lands in study.
        assertEquals("study", m.state().optJSONArray("tasks").getJSONObject(0).optString("listId"));
        tap("筛选与清单");
        tap("管理清单");
        tap("新建清单");
        tap("保存");
        // A list with an empty name is refused.
        assertEquals("请输入清单名称", ShadowToast.getTextOfLatestToast());
        type("清单名称", "考研");
        choose("薰衣草", "晴空蓝");
        tap("保存");
        tap("筛选与清单");
        tap("管理清单");
        // Tapping an existing list opens it for renaming.
        tap("学习");
        type("清单名称", "课业");
        tap("保存");
        assertTrue(shows("课业"));
        tap("筛选与清单");
        // Selects the 课业 filter, so its deletion must also clear the filter.
        tap("课业");
        tap("筛选与清单");
        tap("管理清单");
        tap("课业");
        tap("删除");
        tap("删除清单");
        // The new list's 36-character UUID id is stripped before comparing; the renamed study list
        // is gone.
        assertEquals("[{\"id\":\"life\",\"name\":\"生活\",\"color\":\"mint\"},{\"name\":\"考研\",\"color\":\"blue\"}]",
            m.state().optJSONArray("lists").toString().replaceAll("\"id\":\"[0-9a-f-]{36}\",", ""));
        // Tasks of the deleted list move to life.
        assertEquals("life", m.state().optJSONArray("tasks").getJSONObject(0).optString("listId"));
        // The page returns to all tasks once its filtered list is deleted.
        assertTrue(shows("生活") && !shows("‹ 返回全部待办"));
    }

    /** Saves a semester whose week 2 is this week, with optional periods and courses, as the semester sheet would. */
    private void semester(String periods, String courses) throws Exception {
        JSONObject state = m.state();
        // A start one week before this Monday makes this week week 2.
        state.getJSONObject("settings").put("semesterStart", MONDAY.minusWeeks(1).toString());
        if (periods != null) state.getJSONObject("settings").put("periods", new JSONArray(periods));
        if (courses != null) state.put("courses", new JSONArray(courses));
        assertTrue(m.save(state));
        // refresh redraws Main from the state that was just saved.
        m.refresh();
    }

    /** The top showing sheet, or else the page; a sheet stays findable after a picker over it closes. */
    private View top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searching from the newest dialog picks the topmost sheet still showing.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        return m.findViewById(android.R.id.content);
    }

    private <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(top(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // An invisible view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** A clickable view with this text or description, else any such view, else one whose text contains it. */
    private View find(String text) {
        View exact = null;
        for (View view : all(View.class)) {
            boolean same = text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString());
            // An exact match that is clickable wins at once.
            if (same && view.isClickable()) return view;
            if (same && exact == null) exact = view;
        }
        if (exact != null) return exact;
        // Only when no exact match exists does the first text containing the query count.
        for (TextView view : all(TextView.class)) if (view.getText().toString().contains(text)) return view;
        return null;
    }

    private boolean shows(String text) { return find(text) != null; }

    private void tap(String text) {
        View view = find(text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        Ui.idle();
    }

    private void type(String field, String value) {
        for (EditText edit : all(EditText.class))
            if (field.equals(String.valueOf(edit.getContentDescription()))) {
                edit.setText(value);
                Ui.idle();
                return;
            }
        fail("no field " + field);
    }

    /** Opens a choice by its shown option and picks another. */
    private void choose(String current, String option) {
        // Choice buttons show their value followed by two spaces and ▾.
        tap(current + "  ▾");
        tap(option);
    }

    /** Taps a date button, turns the date sheet's picker to day and confirms. */
    private void date(String button, LocalDate day) {
        tap(button);
        // DatePicker months count from 0.
        all(DatePicker.class).get(0).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        tap("确定");
    }

    private void clock(int hour, int minute) {
        List<NumberPicker> wheels = all(NumberPicker.class);
        // The first wheel is the hour and the second the minute.
        wheels.get(0).setValue(hour);
        wheels.get(1).setValue(minute);
        tap("确定");
    }

    /** A single-finger horizontal drag across the week grid's header row. */
    private void swipe(float dx) {
        View grid = all(OrganizerGrid.class).get(0);
        // The drag goes from 200-dx/2 to 200+dx/2 at y=10: dx -200 goes from 300 to 100, which is
        // a leftward drag.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200 - dx / 2, 10, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 200 + dx / 2, 10, 0));
        Ui.idle();
    }

    /** Whether the page shows text a above text b. */
    private boolean before(String a, String b) {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(TextView.class)) texts.add(view.getText().toString());
        // indexOf finds first occurrences; a missing a or b gives false.
        return texts.indexOf(a) >= 0 && texts.indexOf(a) < texts.indexOf(b);
    }
}
