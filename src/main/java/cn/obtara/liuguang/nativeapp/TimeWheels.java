/*
 * Shows bottom sheets for picking a calendar date, a time of day, or a duration in minutes, and
 * passes the result to a callback after the sheet is dismissed. The date picker uses the platform
 * DatePicker, themed to match dark or light mode. Time and duration pickers each build two
 * NumberPicker wheels through wheel and lay them out with show, which draws the highlight band,
 * the unit labels and the buttons. The duration picker works in whole minutes and keeps its minute
 * wheel's range in step with the hour wheel.
 */
package cn.obtara.liuguang.nativeapp;

import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Space;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Date, clock and duration picker sheets.
 */
final class TimeWheels {
    private TimeWheels() {}

    static void date(Main main, LocalDate initial, Consumer<LocalDate> on) {
        LinearLayout body = GlassSheet.body(main);
        body.setPadding(main.dp(4), 0, main.dp(4), main.dp(8));
        ContextThemeWrapper context = new ContextThemeWrapper(main,
                main.isDark() ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light);
        DatePicker picker = new DatePicker(context);
        // DatePicker months are zero-based, so the month is shifted down by one here and back up
        // when read in the confirm action.
        picker.init(initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth(), null);
        body.addView(picker, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = GlassSheet.body(main);
        GlassSheet sheet = new GlassSheet(main, "选择日期", body, actions);
        actions.addView(main.primary("确定", () -> {
            // Clearing focus first ends any edit in progress, so the values read next match what
            // is shown.
            picker.clearFocus();
            LocalDate value = LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
            sheet.dismiss();
            on.accept(value);
        }));
        sheet.show();
    }

    static void clock(Main main, LocalTime initial, Consumer<LocalTime> on) {
        NumberPicker hours = wheel(main, 0, 23, initial.getHour(), "小时", true);
        NumberPicker minutes = wheel(main, 0, 59, initial.getMinute(), "分钟", true);
        show(main, "选择时间", hours, minutes, null, () -> on.accept(LocalTime.of(
                hours.getValue(), minutes.getValue())));
    }

    static void duration(Main main, String label, int current, int maximum, boolean manual,
                         IntConsumer on) {
        // The start value falls back to 30 when current is not positive and is clamped to
        // 1..maximum; with current 0 and maximum 20 it becomes 20, and with current 150 and
        // maximum 120 it becomes 120.
        int initial = Math.max(1, Math.min(maximum, current > 0 ? current : 30));
        int hourMaximum = maximum / 60;
        NumberPicker hours = wheel(main, 0, hourMaximum, initial / 60, "小时", false);
        // The minute floor is 1 below one hour so 0h 0m cannot be chosen, and the ceiling is what
        // remains of maximum after the full hours; with maximum 150 and initial 130 the wheels
        // start at 2h with minutes 0..30 showing 10.
        NumberPicker minutes = wheel(main, initial >= 60 ? 0 : 1,
                Math.min(59, maximum - initial / 60 * 60), initial % 60, "分钟", false);
        // Keep the minute range within the maximum and never allow a zero-length duration.
        hours.setOnValueChangedListener((picker, old, changed) -> {
            // The minimum is dropped to 0 before the maximum shrinks so the bounds stay ordered;
            // picking 2h with maximum 150 gives minutes 0..30, and picking 0h gives 1..59.
            minutes.setMinValue(0);
            minutes.setMaxValue(Math.min(59, maximum - changed * 60));
            minutes.setMinValue(changed == 0 ? 1 : 0);
            // Wrapping is switched off again last, after both bounds have changed.
            minutes.setWrapSelectorWheel(false);
        });
        // The manual button reports 0, and the confirm button reports the total minutes as hours *
        // 60 + minutes.
        show(main, label, hours, minutes, manual ? () -> on.accept(0) : null,
                () -> on.accept(hours.getValue() * 60 + minutes.getValue()));
    }

    private static NumberPicker wheel(Main main, int minimum, int maximum, int value,
                                      String description, boolean wrap) {
        NumberPicker picker = new NumberPicker(main);
        // The maximum is set before the minimum so a nonzero minimum never exceeds the picker's
        // old maximum of 0.
        picker.setMaxValue(maximum);
        picker.setMinValue(minimum);
        picker.setWrapSelectorWheel(wrap);
        // Locale.ROOT keeps the two-digit padding in plain ASCII digits whatever the device
        // locale.
        picker.setFormatter(number -> String.format(Locale.ROOT, "%02d", number));
        picker.setValue(value);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change by scrolling only.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setContentDescription(description);
        // These text and divider setters exist only from API 29, so older devices keep the default
        // wheel look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextColor(main.ink());
            picker.setTextSize(main.dp(23));
            picker.setSelectionDividerHeight(0);
        }
        return picker;
    }

    private static void show(Main main, String title, NumberPicker first, NumberPicker second,
                             Runnable manualAction, Runnable confirmAction) {
        LinearLayout body = GlassSheet.body(main);
        FrameLayout group = new FrameLayout(main);
        group.setBackground(main.bg(Organizer.tint(main.base(), main.paper(), .33f), 19));
        // A 45dp tinted band centred behind the wheels lines up with the middle row and marks the
        // selected values.
        View selected = new View(main);
        selected.setBackground(main.bg(Organizer.tint(main.accent(), main.paper(), .14f), 12));
        FrameLayout.LayoutParams highlight = new FrameLayout.LayoutParams(-1, main.dp(45),
                Gravity.CENTER);
        highlight.setMargins(main.dp(8), 0, main.dp(8), 0);
        group.addView(selected, highlight);
        LinearLayout wheels = main.row();
        wheels.setGravity(Gravity.CENTER);
        wheels.addView(first, new LinearLayout.LayoutParams(main.dp(65), main.dp(145)));
        wheels.addView(main.copy("小时"));
        wheels.addView(new Space(main), new LinearLayout.LayoutParams(main.dp(13), 1));
        wheels.addView(second, new LinearLayout.LayoutParams(main.dp(65), main.dp(145)));
        wheels.addView(main.copy("分钟"));
        group.addView(wheels, new FrameLayout.LayoutParams(-1, -1));
        body.addView(group, new LinearLayout.LayoutParams(-1, main.dp(153)));
        LinearLayout actions = main.row();
        actions.setPadding(main.dp(22), 0, main.dp(22), main.dp(16));
        // The sheet is created before its buttons so their actions can dismiss it; every action
        // dismisses first and then runs its callback.
        GlassSheet sheet = new GlassSheet(main, title, body, actions);
        // Without manualAction there is no manual button, only confirm.
        if (manualAction != null) actions.addView(main.action("手动关闭", () -> {
            sheet.dismiss();
            manualAction.run();
        }));
        actions.addView(main.primary("确定", () -> {
            sheet.dismiss();
            confirmAction.run();
        }), new LinearLayout.LayoutParams(0, -2, 1));
        sheet.show();
    }
}
