/*
 * Builds modal sheets anchored to the bottom of the screen for the Main activity. Each sheet is a
 * rounded, translucent gradient panel with a handle, a title header, a scrolling body and an
 * optional footer. Static helpers build two common dialogs from it: a single-choice list that
 * dismisses and reports the tapped row index, and a confirmation with cancel and primary buttons.
 * The constructor builds the view tree and window attributes, and show() then widens the window.
 * On each measure pass, the panel height is capped by the host content view's current height.
 */
package cn.obtara.liuguang.nativeapp;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Bottom sheets share one glass presentation: chrome, choice lists and confirmations. */
final class GlassSheet extends Dialog {
    /**
     * Gives every sheet body the same horizontal padding so choice and confirmation content lines
     * up with the header.
     */
    static LinearLayout body(Main host) {

        LinearLayout result = host.column();

        result.setPadding(host.dp(22), host.dp(4), host.dp(22), host.dp(17));

        return result;

    }
    static void choices(Main host, String title, String[] labels, int selected, IntConsumer action) {
        choices(host, title, labels, selected, action, null, null);
    }

    static void choices(Main host, String title, String[] labels, int selected, IntConsumer action, String secondaryButton, Runnable secondaryAction) {

        // The footer exists only when there is a secondary action, and the addView below depends
        // on that pairing.
        LinearLayout content = body(host), footer = secondaryAction != null ? body(host) : null;

        GlassSheet sheet = new GlassSheet(host, title, content, footer);

        addChoices(host, sheet, content, labels, selected, action);

        // The sheet closes before the secondary action runs, so any new sheet the action opens is
        // not stacked over this one.
        if (secondaryAction != null) footer.addView(host.action(secondaryButton, () -> { sheet.dismiss(); secondaryAction.run(); }));

        sheet.show();

    }

    /**
     * If selected matches no index, for example -1, every row renders unselected.
     */
    static void addChoices(Main host, GlassSheet sheet, LinearLayout body, String[] labels, int selected, IntConsumer action) {
        for (int index = 0; index < labels.length; index++) {

            final boolean current = index == selected;

            LinearLayout row = host.row();

            row.setMinimumHeight(host.dp(48));

            row.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8));

            // The selected state is not colour-alone: the row plane, text colour and checkmark all change together.

            if (current) row.setBackground(host.glassSurface(16));

            row.setSelected(current);

            row.setFocusable(true);

            // Only the selected row gets an extra spoken suffix on its label.
            row.setContentDescription(current ? labels[index] + "，当前选项" : labels[index]);

            // The loop index is copied into a final local because the lambda cannot capture the
            // changing loop variable.
            final int chosen = index;
            row.setOnClickListener(ignored -> {
                sheet.dismiss();
                action.accept(chosen);
            });

            TextView label = host.text(labels[index], 15, current ? host.accent() : host.ink());

            // The label and checkmark are hidden from accessibility so the row's content
            // description is announced once, not repeated by its children.
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));

            if (current) {
                TextView mark = host.text("✓", 17, host.accent());

                mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                row.addView(mark);
            }

            body.addView(row, new LinearLayout.LayoutParams(-1, -2));

        }
    }

    static void confirm(Main host, String title, String body, String confirmLabel, Runnable action) {
        confirm(host, title, body, confirmLabel, action, null, null);
    }

    static void confirm(Main host, String title, String body, String confirmLabel, Runnable action, String cancelLabel, Runnable cancelAction) {

        LinearLayout content = body(host);

        // An empty message adds no text view, which leaves only the title and buttons.
        if (!body.isEmpty()) content.addView(host.copy(body));

        LinearLayout footer = host.row();

        footer.setPadding(host.dp(22), 0, host.dp(22), host.dp(16));

        GlassSheet sheet = new GlassSheet(host, title, content, footer);

        // Any dismissal other than through the confirm button runs the cancel action.

        if (cancelAction != null) sheet.setOnDismissListener(ignored -> cancelAction.run());

        // If cancelLabel is null, the built-in default label is used.
        footer.addView(host.action(cancelLabel != null ? cancelLabel : "取消", sheet::dismiss));

        // The dismiss listener is cleared before dismissing, so confirming never also fires
        // cancelAction. The confirm action runs after the sheet is gone.
        footer.addView(host.primary(confirmLabel, () -> { if (cancelAction != null) sheet.setOnDismissListener(null); sheet.dismiss(); action.run(); }), new LinearLayout.LayoutParams(0, -2, 1));

        sheet.show();

    }

    GlassSheet(Main host, String title, View body, View footer) {
        this(host, title, body, footer, true);
    }

    GlassSheet(Main host, String title, View body, View footer, boolean closable) { super(host);
        setOwnerActivity(host);
        // The activity's content view is captured so each measure pass can read the live available
        // height.
        View windowAnchor = host.findViewById(android.R.id.content); requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(host) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int specified = View.MeasureSpec.getSize(heightMeasureSpec);
                int current = windowAnchor.getHeight();
                // Cap the sheet at the host content height, leaving a gap above it.
                int maximum = current > 0 && (specified == 0 || current < specified) ? current : specified;
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                    maximum == 0 ? host.dp(600) : Math.max(host.dp(120), maximum - host.dp(28)), View.MeasureSpec.AT_MOST));
            }
        };

        layout.setOrientation(LinearLayout.VERTICAL);

        layout.setFocusableInTouchMode(true);

        // Paper-tinted translucent gradient background.

        int sheetTop = Organizer.tint(host.base(), host.paper(), .36F) & 0x00ffffff | 0xf5000000, sheetBottom = Organizer.tint(host.base(), host.paper(), .66F) & 0x00ffffff | 0xee000000;

        GradientDrawable sheet = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{sheetTop, sheetBottom});

        float radius = host.dp(26);

        // Only the two top corners are rounded, because the bottom edge sits flush with the
        // screen.
        sheet.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});

        sheet.setStroke(host.dp(1), host.isDark() ? host.line() : 0xeaffffff);

        layout.setBackground(sheet);

        View handle = new View(host);

        handle.setBackground(host.bg(host.line(), 5));

        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(host.dp(36), host.dp(4));

        handleParams.gravity = Gravity.CENTER_HORIZONTAL; handleParams.topMargin = host.dp(9); handleParams.bottomMargin = host.dp(4);

        layout.addView(handle, handleParams);

        LinearLayout header = host.row();

        header.setPadding(host.dp(22), host.dp(4), host.dp(18), host.dp(7));

        TextView heading = host.pageTitle(title);

        heading.setTextSize(20);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);

        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));

        if (closable) {
            TextView close = host.action("×", this::dismiss);
            close.setTextSize(24);
            close.setContentDescription("关闭" + title);
            close.setBackground(host.bg(Organizer.tint(host.base(), host.paper(), .48F), 18));
            header.addView(close, new LinearLayout.LayoutParams(host.dp(42), host.dp(42)));
        } else {
            // Without the close button, keep the header at a comparable height.
            header.setMinimumHeight(host.dp(49));
        }

        layout.addView(header);

        ScrollView scroller = new ScrollView(host);

        scroller.setVerticalScrollBarEnabled(false);

        scroller.addView(body, new FrameLayout.LayoutParams(-1, -2));

        // Weight 1 lets the scroller shrink under the height cap, so the header and footer stay
        // visible while long bodies scroll.
        layout.addView(scroller, new LinearLayout.LayoutParams(-1, -2, 1));

        if (footer != null) layout.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        // A non-closable sheet ignores outside touches and back presses, so only its own buttons
        // or code can dismiss it.
        setContentView(layout); setCanceledOnTouchOutside(closable); setCancelable(closable);

        // The window background is made transparent so that only the gradient panel and its
        // rounded corners show.
        Window window = getWindow(); window.setBackgroundDrawable(new ColorDrawable(0));

        window.setGravity(Gravity.BOTTOM); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.28F);

        // Background blur is requested only on API 31 and newer, and only when the platform
        // currently allows cross-window blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && host.getSystemService(WindowManager.class).isCrossWindowBlurEnabled()) {

            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

            WindowManager.LayoutParams attributes = window.getAttributes();

            attributes.setBlurBehindRadius(host.dp(9));

            window.setAttributes(attributes);

        }

        // The keyboard starts hidden, and resize mode shrinks the window if a body field later
        // opens it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        layout.requestFocus();

    }

    @Override
    public void show() {
        super.show();
        // Full width and wrapped height are set after super.show() so they replace the dialog's
        // default window size.
        getWindow().setLayout(-1, -2);
    }
}
