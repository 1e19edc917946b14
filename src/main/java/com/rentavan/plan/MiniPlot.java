/*
 * Draws a small thumbnail curve of an Expr.Node. set() stores the node and line color, then
 * requests layout and a redraw. onDraw maps the view onto a fixed window through PlotGeom.View,
 * draws axis lines through the origin when they are visible, and strokes each segment from
 * PlotGeom.sample as its own path.
 */
package com.rentavan.plan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** 迷你函数曲线，固定视窗 x∈[-6,6]、y∈[-4,4] */
public class MiniPlot extends View {
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Expr.Node e;
    private PlotGeom.View geom;

    public MiniPlot(Context c) {
        super(c);
        line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(dp(1.7f)); line.setStrokeCap(Paint.Cap.ROUND);
        axis.setStyle(Paint.Style.STROKE); axis.setStrokeWidth(dp(1f)); axis.setColor(0x33383F4C);
    }

    public void set(Expr.Node node, int color) { e = node; line.setColor(color); requestLayout(); invalidate(); }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override protected void onMeasure(int ws, int hs) {
        int w = MeasureSpec.getSize(ws), h = MeasureSpec.getSize(hs);
        // A given size of 0 falls back to 74 by 52 dp; any other size is used as is, whatever the
        // measure mode.
        if (w <= 0) w = (int) dp(74); if (h <= 0) h = (int) dp(52);
        setMeasuredDimension(w, h);
    }

    @Override protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        if (e == null) return;
        int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
        cv.save(); cv.clipRect(0, 0, w, h);
        // Rebuilt on every draw from the current size, so the mapping follows resizes.
        geom = new PlotGeom.View(-6, 6, -4, 4, w, h);

        float ox = (float) geom.px(0), oy = (float) geom.py(0);
        // Each axis is drawn only when the origin's pixel position lies inside the view.
        if (oy >= 0 && oy <= h) cv.drawLine(0, oy, w, oy, axis);
        if (ox >= 0 && ox <= w) cv.drawLine(ox, 0, ox, h, axis);

        for (PlotGeom.Seg s : PlotGeom.sample(e, geom, 1)) {
            // Each segment starts a fresh path, and go tracks whether the next kept point must
            // begin a new subpath with moveTo.
            path.reset(); boolean go = false;
            for (int i = 0; i < s.pts.size(); i++) {
                double[] p = s.pts.get(i);
                float x = (float) geom.px(p[0]), y = (float) geom.py(p[1]);
                // 远超可视区的点断开折线
                if (Math.abs(y) > h * 6) { go = false; continue; }
                if (!go) { path.moveTo(x, y); go = true; } else path.lineTo(x, y);
            }
            cv.drawPath(path, line);
        }
        cv.restore();
    }
}
