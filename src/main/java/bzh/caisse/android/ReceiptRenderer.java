/*
 * Draws a `PrintDocument` as a 576-pixel-wide black-on-white bitmap in two passes. The first pass
 * lays out each block as a `Row` holding its vertical offset and height, accumulating y. The
 * second pass allocates a bitmap of the total height and draws every row into it. Rule blocks
 * become 24-pixel bands with a centred line. Text blocks get a left layout plus, when they carry
 * right text, a separate right-aligned column.
 */
package bzh.caisse.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public final class ReceiptRenderer {
    /**
     * `MAX_HEIGHT` bounds the accumulated y; going past it throws instead of allocating a huge
     * bitmap.
     */
    public static final int WIDTH = 576, MAX_HEIGHT = 26_000;
    private ReceiptRenderer() {}
    private record Row(StaticLayout left, StaticLayout right, int y, int height, boolean rule) {}
    /**
     * Line spacing adds 3 px per line with multiplier 1, and no font padding, so heights cover the
     * text only.
     */
    private static StaticLayout layout(String text, TextPaint paint, int width, boolean centered) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setAlignment(centered ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(3, 1).build();
    }
    public static Bitmap render(PrintDocument document) {
        List<Row> rows = new ArrayList<>();
        // Starts with a 20 px top margin; the bitmap adds another 20 px at the bottom.
        int y = 20;
        for (PrintDocument.Block item : document.blocks) {
            if (item.style().equals("rule")) { rows.add(new Row(null, null, y, 24, true)); y += 24; continue; }
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.BLACK); paint.setTextSize(item.style().equals("title") ? 30 : item.style().equals("small") ? 21 : 25); paint.setTypeface(Typeface.create("sans-serif", item.style().equals("title") ? Typeface.BOLD : Typeface.NORMAL));
            // Example: right text measuring 60 px gives 68, clamped up to 135, leaving the left
            // column 576-48-135=393. Right text measuring 300 px is capped at 230. Without right
            // text the left column is 544 px, inside 16 px side margins.
            boolean split = item.right() != null; int rightWidth = split ? Math.min(230, Math.max(135, (int) Math.ceil(paint.measureText(item.right())) + 8)) : 0; StaticLayout left = layout(item.text(), paint, split ? WIDTH - 48 - rightWidth : WIDTH - 32, item.centered());
            // The row is as tall as the taller column plus a 10 px gap.
            StaticLayout right = split ? StaticLayout.Builder.obtain(item.right(), 0, item.right().length(), paint, rightWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).setIncludePad(false).build() : null; int height = Math.max(left.getHeight(), right == null ? 0 : right.getHeight()) + 10;
            // The check runs after each row, so layout stops at the first row that overflows.
            rows.add(new Row(left, right, y, height, false)); y += height; if (y > MAX_HEIGHT) throw new IllegalArgumentException("Ticket trop long pour une seule impression");
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, y + 20, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.WHITE); Paint rule = new Paint(); rule.setColor(Color.BLACK); rule.setStrokeWidth(2);
        for (Row row : rows) {
            // Draws the line at the middle of the 24 px band, inset 16 px on each side.
            if (row.rule()) { canvas.drawLine(16, row.y() + 12, WIDTH - 16, row.y() + 12, rule); continue; }
            canvas.save(); canvas.translate(16, row.y()); row.left().draw(canvas); canvas.restore();
            // Places the right column flush against the 16 px right margin.
            if (row.right() != null) { canvas.save(); canvas.translate(WIDTH - 16 - row.right().getWidth(), row.y()); row.right().draw(canvas); canvas.restore(); }
        }
        return bitmap;
    }
}
