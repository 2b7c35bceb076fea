/*
 * Custom view that fills its bounds with a faint white repeating pattern chosen by style: 2 draws
 * diagonal lines, 1 draws a dot grid, and any other value draws small triangles. All sizes are
 * multiplied by the screen density. One Path is reused for every triangle instead of being
 * allocated during drawing.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class PatternView extends View {

    private final Paint paint;
    private final Path path;
    private final int style;

    public PatternView(Context c, int style) {
        super(c);
        Intrinsics.checkNotNullParameter(c, "c");
        this.style = style;
        // Flag 1 turns on anti-aliasing. Color -1 is opaque white, and the alpha then makes it
        // faint: 14 of 255 by default, 22 for dots and 16 for lines.
        this.paint = new Paint(1);
        this.path = new Path();
        this.paint.setColor(-1);
        this.paint.setAlpha(14);
        if (style == 1) {
            this.paint.setAlpha(22);
        }

        if (style == 2) {
            this.paint.setAlpha(16);
            this.paint.setStyle(Paint.Style.STROKE);
            // Each line is one density-independent pixel wide.
            this.paint.setStrokeWidth(this.getResources().getDisplayMetrics().density);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");

        float density = this.getResources().getDisplayMetrics().density;

        float w = (float)this.getWidth();
        float h = (float)this.getHeight();

        // style 2: diagonal stripes
        if (this.style == 2) {
            float spacing = 34.0f * density;
            float x = 0.0f;

            while (true) {
                // Each line runs from (x, 0) down-left to (x-h, h). x goes up to w+h so that lines
                // starting past the right edge still cross the lower part. Example: w 100, h 50
                // and spacing 34 draw at x = 0, 34, 68, 102 and 136.
                while (x < w + h) {
                    canvas.drawLine(x, 0.0f, x - h, h, this.paint);
                    x += spacing;
                }

                return;
            }
        }

        float step;
        float y;
        float x;
        // style 1: dot grid; any other style: small triangles
        if (this.style == 1) {
            step = 28.0f * density;
            // The first row and column sit half a step in from the edges.
            y = step / 2.0f;
            float start = step / 2.0f;

            for (; y < h; y += step) {
                for (x = start; x < w; x += step) {
                    canvas.drawCircle(x, y, 1.8f * density, this.paint);
                }
            }

        } else {
            step = 36.0f * density;
            float side = 8.0f * density;
            y = 0.0f;

            for (; y < h; y += step) {
                for (x = 0.0f; x < w; x += step) {
                    // The reset clears the previous triangle before the next one is built. Each
                    // triangle points right and is 8dp tall.
                    this.path.reset();
                    this.path.moveTo(x, y);
                    this.path.lineTo(x + side, y + side / 2.0f);
                    this.path.lineTo(x, y + side);
                    this.path.close();
                    canvas.drawPath(this.path, this.paint);
                }
            }

        }
    }
}
