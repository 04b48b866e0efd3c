/*
 * Draws one of several stroked line icons in a View hidden from accessibility, picked by a shape
 * number fixed at construction. One round-capped, round-joined paint does all the drawing. color()
 * swaps its colour and invalidates so the next onDraw uses it. onDraw scales the canvas so every
 * coordinate is written on a 24x24 grid whatever the view's size.
 */
package cn.obtara.liuguang.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Hand-drawn navigation glyphs on a 24x24 grid. */
final class NavGlyph extends View {
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Values 0 to 3 pick their own figures. Any other value falls to the default figure, a small
     * circle above a rounded rectangle.
     */
    private final int shape;

    NavGlyph(Context c, int shape, int initialColor) {
        super(c);
        this.shape = shape;
        pen.setColor(initialColor); pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(1.65f); pen.setStrokeCap(Paint.Cap.ROUND); pen.setStrokeJoin(Paint.Join.ROUND);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    void color(int color) { pen.setColor(color); invalidate(); }
    @Override protected void onDraw(Canvas c) {
        // The scale also applies to the stroke width. A 48x48 view gives factor 2, so the 1.65
        // stroke paints 3.3 px wide. A non-square view stretches the figure unevenly.
        super.onDraw(c); c.save(); c.scale(getWidth() / 24f, getHeight() / 24f);
        switch (shape) {
            // Shape 0 is a rounded rectangle with a bar across its top, two short posts above it
            // and three short dashes inside.
            case 0: c.drawRoundRect(3, 5, 21, 21, 3, 3, pen); c.drawLine(3, 10, 21, 10, pen);
                c.drawLine(8, 3, 8, 7, pen); c.drawLine(16, 3, 16, 7, pen);
                c.drawLine(7, 14, 9, 14, pen); c.drawLine(12, 14, 14, 14, pen); c.drawLine(7, 17, 9, 17, pen); break;
            // Shape 1 is a sheet outline with its top-right corner cut, a folded flap, and two
            // text lines of different length.
            case 1: Path sheet = new Path(); sheet.moveTo(5, 3); sheet.lineTo(14, 3); sheet.lineTo(20, 9);
                sheet.lineTo(20, 21); sheet.lineTo(5, 21); sheet.close(); c.drawPath(sheet, pen);
                c.drawLine(14, 3, 14, 9, pen); c.drawLine(14, 9, 20, 9, pen);
                c.drawLine(8, 13, 16, 13, pen); c.drawLine(8, 17, 14, 17, pen); break;
            // Shape 2 repeats at y = 6, 12 and 18: a small check mark on the left and a horizontal
            // line on the right.
            case 2: for (int y = 6; y <= 18; y += 6) {
                c.drawLine(3, y, 5, y + 2, pen); c.drawLine(5, y + 2, 8, y - 2, pen); c.drawLine(11, y, 21, y, pen); } break;
            // Shape 3 is a circle with a bar and stub above it and two hands meeting at the centre
            // (12, 13).
            case 3: c.drawCircle(12, 13, 8, pen); c.drawLine(9, 2, 15, 2, pen); c.drawLine(12, 4, 12, 5, pen);
                c.drawLine(12, 9, 12, 13, pen); c.drawLine(12, 13, 15, 15, pen); break;
            default: c.drawCircle(12, 7, 3.5f, pen); c.drawRoundRect(4, 13, 20, 21, 4, 4, pen); break;
        }
        // Matches the save() above, so the scale does not outlast this draw.
        c.restore();
    }
}
