package cn.obtara.liuguang.nativeapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.obtara.liuguang.standin.StandIn;

/** Test helper: starts Main and finds, clicks and types into its views and sheets as a user does. */
final class Ui {
    private Ui() {}

    /** Starts Main as the launcher does, with the stand-in servers up as in the README's start. */
    static ActivityController<Main> launch() {
        try { StandIn.start(); } catch (Exception e) { throw new AssertionError(e); }
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        idle();
        return controller;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until condition holds, for work that other threads post back. */
    static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The views to search: the latest showing dialog's window, or else the activity's content. */
    static View screen(Main main) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : main.findViewById(android.R.id.content);
    }

    static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
    }

    /** An exact match first, else the first view whose text contains text. */
    static TextView find(Main main, String text) {
        List<TextView> found = texts(screen(main), text);
        for (TextView view : found) if (view.getText().toString().equals(text)) return view;
        return found.isEmpty() ? null : found.get(0);
    }

    static boolean shows(Main main, String text) { return find(main, text) != null; }

    /** Clicks the first view showing text, or the nearest clickable parent of it. */
    static void tap(Main main, String text) {
        View view = find(main, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void tab(Main main, int index) {
        tap(main, new String[]{"课程表", "记事", "待办", "专注", "我的"}[index]);
    }
}
