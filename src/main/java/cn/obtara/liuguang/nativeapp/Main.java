/*
 * Builds the single screen: a backdrop under a column holding the scrolling page body and a
 * five-tab bar, with floating ··· and + buttons over them, and it creates every part that the
 * pages use. go stores the page and refresh rebuilds the body from scratch, recolouring everything
 * from the theme read from settings and handing pages 0 to 2 to the organizer, page 3 to focus and
 * page 4 to mine. State goes through Profiles, and each accepted save replans reminders with the
 * countdowns. Activity results go to wallpapers, then updates, then imports, and intents carrying
 * a reminderId or a focus action are routed to the matching sheet.
 */
package cn.obtara.liuguang.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. It creates and joins every part, keeps the page body, the tab bar and the
 * backdrop, and hands out the shared colours and view builders. Pages 0 to 4 are 课程表, 记事,
 * 待办, 专注 and 我的.
 */
public class Main extends Activity {
    /**
     * The index into TABS is the page number passed to go, organizer.add and organizer.render.
     */
    private static final String[] TABS = {"课程表", "记事", "待办", "专注", "我的"};
    private static final String[] THEMES = {"system", "light", "dark"};
    private static final String[] THEME_NAMES = {"跟随系统", "浅色", "深色"};
    /** Read by reminderOrigin from receivers, which may run while no activity is shown. */
    private static volatile boolean foreground;
    /** The page body, the only child of the ScrollView. */
    LinearLayout content;
    Imports imports;
    Focus focus;
    Countdowns countdowns;
    private Profiles profiles;
    private Organizer organizer;
    private Wallpapers wallpapers;
    private Updates updates;
    private FrameLayout root, backdrop;
    private ScrollView scroll;
    private LinearLayout tabs, floating;
    private TextView menu, plus;
    /**
     * glyphs and names are indexed by tab, so refresh can recolour the selected tab.
     */
    private final NavGlyph[] glyphs = new NavGlyph[TABS.length];
    private final TextView[] names = new TextView[TABS.length];
    /**
     * The page now shown, 0 to 4; refresh uses it to choose the renderer and which floating
     * buttons appear.
     */
    private int page;
    /** settings.theme as of the last redraw; colours are read far too often to copy the state each time. */
    private String theme = "system";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The parts are created before any view is built, because refresh, route and the button
        // actions call into them.
        profiles = new Profiles(this);
        organizer = new Organizer(this);
        focus = new Focus(this);
        countdowns = new Countdowns(this);
        imports = new Imports(this);
        updates = new Updates(this);
        root = new FrameLayout(this);
        backdrop = new FrameLayout(this);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout frame = column();
        scroll = new ScrollView(this);
        content = column();
        // The bottom padding keeps the last card clear of the floating buttons.
        content.setPadding(dp(18), dp(16), dp(18), dp(96));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll view fill all space above the tab bar.
        frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        tabs = row();
        for (int i = 0; i < TABS.length; i++) {
            // A copy per pass, so each click listener captures its own tab index.
            int target = i;
            LinearLayout tab = column();
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, dp(7), 0, dp(6));
            tab.setContentDescription(TABS[i]);
            tab.setOnClickListener(ignored -> go(target));
            glyphs[i] = new NavGlyph(this, i, muted());
            tab.addView(glyphs[i], new LinearLayout.LayoutParams(dp(24), dp(24)));
            names[i] = text(TABS[i], 11, muted());
            tab.addView(names[i], new LinearLayout.LayoutParams(-2, -2));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        frame.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        root.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        floating = column();
        floating.setGravity(Gravity.CENTER_HORIZONTAL);
        menu = action("···", () -> organizer.courseMenu());
        menu.setContentDescription("课表设置");
        floating.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
        gap(floating, 10);
        // The page is read when the button is tapped, so + always adds to the page being shown.
        plus = action("+", () -> organizer.add(page));
        plus.setTextSize(28);
        plus.setContentDescription("添加");
        floating.addView(plus, new LinearLayout.LayoutParams(dp(56), dp(56)));
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        // The 82 dp bottom margin lifts the buttons above the tab bar.
        place.setMargins(0, 0, dp(20), dp(82));
        root.addView(floating, place);
        // Created after the backdrop exists, because its first decode redraws the backdrop.
        wallpapers = new Wallpapers(this);
        setContentView(root);
        // Reminders are planned once at launch, before any page is drawn.
        onReminderStateChanged();
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        // The first page is drawn before routing, so route can switch to another page on top of
        // it.
        go(0);
        route(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent instead of the launch intent.
        setIntent(intent);
        route(intent);
    }

    /**
     * Focus ids and NFC tags go to Focus; "countdown-" opens the countdowns, "test-" the reminder
     * sheet, and notes, tasks and classes open in the organizer. The extra is removed so a later
     * recreation does not open the same item again.
     */
    private void route(Intent intent) {
        // When Focus claims the intent it is not looked at for a reminder.
        if (intent == null || focus.handleIntent(intent)) return;
        String id = intent.getStringExtra("reminderId");
        if (id == null) return;
        intent.removeExtra("reminderId");
        // A reminder that is still ringing for this id is silenced before its item opens.
        AlarmAudio.stopIf(this, id);
        // Prefixes decide the target: "countdown-…" opens 我的 and the countdowns, "test-…" the
        // reminder sheet, and any other id goes to the organizer.
        if (id.startsWith("countdown-")) { go(4); countdowns.open(); }
        else if (id.startsWith("test-")) { go(4); reminders(); }
        else organizer.open(id);
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        profiles.onResume();
        focus.onResume();
        updates.resume();
    }

    @Override protected void onPause() {
        // The flag is cleared before the parts pause, so a reminder that arrives meanwhile is
        // already reported as background.
        foreground = false;
        profiles.onPause();
        focus.onPause();
        updates.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        updates.destroy();
        profiles.onDestroy();
        wallpapers.destroy();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each handler gets the result only if the ones before it returned false; updates is given
        // just the request code.
        if (!wallpapers.result(requestCode, resultCode, data) && !updates.activityResult(requestCode))
            imports.result(requestCode, resultCode, data);
    }

    /** How a delivered reminder reached the app; the monitor's own path says so itself. */
    static String reminderOrigin() { return foreground ? "系统闹钟 · 应用在前台" : "系统闹钟 · 应用在后台"; }

    JSONObject state() { return profiles.load(); }

    /** Profiles toasts its own refusal; an accepted state gets its reminders planned again. */
    boolean save(JSONObject next) {
        if (!profiles.save(next)) return false;
        onReminderStateChanged();
        return true;
    }

    /**
     * Replans reminders from the given state instead of loading it again, then redraws.
     */
    void adopt(JSONObject state) {
        Reminders.update(this, state, countdowns.load());
        refresh();
    }

    void onReminderStateChanged() { Reminders.update(this, state(), countdowns.load()); }

    void go(int target) {
        page = target;
        refreshTop();
    }

    void refresh() {
        // theme must be set before the colour getters below run, since each of them reads it
        // through isDark.
        theme = state().optJSONObject("settings").optString("theme", "system");
        // The body is emptied and refilled on every refresh, so views added by a renderer live
        // only until the next one.
        content.removeAllViews();
        root.setBackgroundColor(paper());
        getWindow().setStatusBarColor(paper());
        getWindow().setNavigationBarColor(paper());
        tabs.setBackground(glassSurface(0));
        for (int i = 0; i < TABS.length; i++) {
            int color = i == page ? accent() : muted();
            glyphs[i].color(color);
            names[i].setTextColor(color);
            // The tab's selected state follows the page along with its colour.
            tabs.getChildAt(i).setSelected(i == page);
        }
        // ··· appears only on the timetable; + appears only on pages 0 to 2, the organizer pages.
        menu.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        menu.setTextColor(ink());
        menu.setBackground(glassSurface(24));
        plus.setVisibility(page < 3 ? View.VISIBLE : View.GONE);
        plus.setTextColor(isDark() ? base() : Color.WHITE);
        plus.setBackground(bg(accent(), 28));
        if (page < 3) organizer.render(page);
        else if (page == 3) focus.render();
        else mine();
        // The backdrop is drawn last, with page 3 asking wallpapers for the focus variant.
        refreshBackdrop();
    }

    void refreshTop() {
        refresh();
        // refresh keeps the scroll position; only a page change through go scrolls back to the
        // top.
        scroll.scrollTo(0, 0);
    }

    void refreshBackdrop() { wallpapers.render(backdrop, page == 3, isDark(), accent()); }

    void openReminderSettings() {
        try {
            // The package URI points the exact-alarm settings screen at this app.
            startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException e) { toast("无法打开系统闹钟设置"); }
    }

    void focusWallpaper() { wallpapers.settings(true); }

    void editImport() { imports.courses(); }

    private void mine() {
        content.addView(pageTitle("我的"));
        gap(content, 14);
        profiles.renderAccount();
        content.addView(settingsLink("倒数日", countdowns.summary(), countdowns::open));
        content.addView(settingsLink("App 壁纸", "", () -> wallpapers.settings(false)));
        // indexOf gives -1 for an unknown theme, clamped to 0, 跟随系统; "dark" gives 2, 深色.
        int current = Math.max(0, Arrays.asList(THEMES).indexOf(theme));
        content.addView(settingsLink("外观", THEME_NAMES[current], () -> GlassSheet.choices(this, "外观", THEME_NAMES, current, chosen -> {
            JSONObject next = state();
            // The new theme is saved and then redrawn, because colours change only on refresh.
            try { next.getJSONObject("settings").put("theme", THEMES[chosen]); } catch (JSONException e) { return; }
            if (save(next)) refresh();
        })));
        content.addView(settingsLink("提醒", Reminders.summary(this), this::reminders));
        content.addView(settingsLink("导入课表", "JSON、CSV、网页表格或 Excel 文件", this::editImport));
        content.addView(settingsLink("备份与恢复", "导出或导入本机资料", imports::menu));
        content.addView(settingsLink("检查更新", "当前版本 " + updates.installedVersion(), () -> updates.check(true)));
    }

    private void reminders() {
        LinearLayout panel = GlassSheet.body(this);
        GlassSheet sheet = new GlassSheet(this, "提醒", panel, null);
        panel.addView(copy(Reminders.details(this)));
        gap(panel, 10);
        // Two links are built, false for the notification test and true for the ringing test.
        for (boolean ring : new boolean[]{false, true})
            panel.addView(settingsLink(ring ? "响铃测试" : "通知测试", Reminders.TEST_DELAY_SECONDS + " 秒后送达", () -> {
                sheet.dismiss();
                toast(Reminders.test(this, ring) ? "已登记，请稍候查看" : "需要先允许精确闹钟");
            }));
        // The monitor state is read once when the sheet opens, and the tap acts on that snapshot.
        boolean running = ReminderMonitor.running();
        panel.addView(settingsLink("后台提醒", running ? "已开启" : "已关闭", () -> {
            sheet.dismiss();
            if (running) ReminderMonitor.stop(this);
            else if (ReminderMonitor.notificationAllowed(this)) ReminderMonitor.start(this);
            else toast("请先允许流光发送通知");
        }));
        panel.addView(settingsLink("精确闹钟", Reminders.exact(this) ? "已允许" : "未允许", this::openReminderSettings));
        sheet.show();
    }

    boolean isDark() {
        // "light" and "dark" override the system; "system" and any other stored value follow the
        // night bit of uiMode.
        if (!"system".equals(theme)) return "dark".equals(theme);
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Each colour is an ARGB pair, dark first and light second, picked by isDark on every call.
     */
    int paper() { return isDark() ? 0xff16171b : 0xfff6f4ef; }
    int ink() { return isDark() ? 0xffedebe6 : 0xff202126; }
    int muted() { return isDark() ? 0xff9c9ea6 : 0xff6b6d75; }
    int accent() { return isDark() ? 0xffa99cff : 0xff5a4fcf; }
    int line() { return isDark() ? 0xff34363d : 0xffdcd8cf; }
    int base() { return isDark() ? 0xff222329 : 0xffffffff; }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(18) is 49.5 and becomes 50.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Text lines are spaced at 1.12 times their normal height.
        view.setLineSpacing(0, 1.12f);
        return view;
    }

    TextView copy(String value) { return text(value, 13, muted()); }

    TextView heading(String value) {
        TextView view = text(value, 15, ink());
        view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    TextView pageTitle(String value) {
        TextView view = text(value, 26, ink());
        view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /** A text button; primary and button restyle it. */
    TextView action(String label, Runnable run) {
        TextView view = text(label, 15, accent());
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(42));
        view.setPadding(dp(10), 0, dp(10), 0);
        view.setFocusable(true);
        view.setOnClickListener(ignored -> run.run());
        return view;
    }

    TextView primary(String label, Runnable run) {
        TextView view = action(label, run);
        view.setTextColor(isDark() ? base() : Color.WHITE);
        view.setTypeface(null, Typeface.BOLD);
        view.setMinHeight(dp(46));
        view.setBackground(bg(accent(), 23));
        return view;
    }

    TextView button(String label, Runnable run) {
        TextView view = action(label, run);
        view.setTextColor(ink());
        // Colour 0 is fully transparent, so only the one-dp outline shows.
        GradientDrawable outline = bg(0, 21);
        outline.setStroke(dp(1), line());
        view.setBackground(outline);
        return view;
    }

    EditText field(String hint, String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        view.setTextSize(15);
        view.setTextColor(ink());
        view.setHintTextColor(muted());
        view.setMinHeight(dp(48));
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setBackground(glassSurface(12));
        return view;
    }

    LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    LinearLayout card() {
        LinearLayout view = column();
        view.setPadding(dp(15), dp(13), dp(15), dp(13));
        view.setBackground(glassSurface(18));
        return view;
    }

    /** Empty space of the given size along either direction of the parent. */
    void gap(LinearLayout parent, int size) { parent.addView(new View(this), new LinearLayout.LayoutParams(dp(size), dp(size))); }

    GradientDrawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /** A translucent surface with a hairline edge, so a wallpaper still shows through. */
    Drawable glassSurface(int radius) {
        // The tint's RGB is kept and its alpha forced to 0xdc, 220 of 255, so the surface is
        // mostly opaque but still lets the wallpaper through.
        GradientDrawable drawable = bg(Organizer.tint(base(), paper(), .7f) & 0xffffff | 0xdc000000, radius);
        // In light mode the edge is white at alpha 0xcc; in dark mode it uses the line colour.
        drawable.setStroke(dp(1), isDark() ? line() : 0xccffffff);
        return drawable;
    }

    /** A row of choices; selected -1 marks none, and fill stretches it to the full width. */
    View segments(String[] labels, int selected, IntConsumer onSelect, boolean fill) {
        LinearLayout bar = row();
        bar.setPadding(dp(3), dp(3), dp(3), dp(3));
        bar.setBackground(glassSurface(18));
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            TextView item = action(labels[i], () -> onSelect.accept(index));
            item.setMinHeight(dp(34));
            item.setTextSize(14);
            item.setSelected(i == selected);
            item.setTextColor(i == selected ? accent() : muted());
            // Only the selected item gets a background: the accent tinted towards paper by 0.14.
            if (i == selected) item.setBackground(bg(Organizer.tint(accent(), paper(), .14f), 15));
            // With fill, each item gets zero width and weight 1, so all items share the bar
            // equally.
            bar.addView(item, fill ? new LinearLayout.LayoutParams(0, -2, 1) : new LinearLayout.LayoutParams(-2, -2));
        }
        if (fill) bar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return bar;
    }

    /** A tappable row with a title, an optional detail line and an arrow. */
    View settingsLink(String title, String detail, Runnable run) {
        LinearLayout link = row();
        link.setMinimumHeight(dp(54));
        link.setPadding(dp(4), dp(8), dp(4), dp(8));
        link.setFocusable(true);
        // Screen readers hear the title and detail joined by a Chinese comma, or just the title
        // when the detail is empty.
        link.setContentDescription(detail.isEmpty() ? title : title + "，" + detail);
        link.setOnClickListener(ignored -> run.run());
        LinearLayout words = column();
        words.addView(text(title, 15, ink()));
        if (!detail.isEmpty()) words.addView(copy(detail));
        link.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
        link.addView(text("›", 20, muted()));
        return link;
    }

    void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
}
