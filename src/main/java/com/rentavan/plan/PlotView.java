/*
 * Android view that draws a function plot on top of PlotGeom: onDraw lays a grid and axes for the
 * current window, samples the derivative df (when enabled) and f into paths, then draws the
 * tangent line and dot at the picked x. zoomBy, resetView and touches change the window or tanX
 * and go through changed, which redraws and reports the picked point to the OnPick listener.
 * setExpr and the two show toggles only redraw and do not call the listener. Every draw reads the
 * window bounds, f, df, tanX and the show flags.
 */
package com.rentavan.plan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/** 函数图像画布：网格、坐标轴、f、可选的 f′ 曲线和点选处的切线；按钮缩放，点图选点。 */
public class PlotView extends View {

    /** 点图选点或视窗变了之后回调：(x, f(x), 斜率)，没选点时三个都是 NaN。 */
    public interface OnPick {
        void onPick(double x, double y, double k);
    }

    // 和 MathView 同色：f 青、f′ 琥珀、切线紫
    private static final int C_TEAL   = 0xFF3ECFAF;
    private static final int C_AMBER  = 0xFFE0A94A;
    private static final int C_PURPLE = 0xFF7C6CF0;

    // 默认视窗 x∈[-6,6]、y∈[-4,4]
    private double xmin = -6, xmax = 6, ymin = -4, ymax = 4;

    private final Paint pGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pAxis = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pF = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pD = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTan = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One Path reused for every segment; curve resets it first, so it only ever holds the segment
     * being drawn.
     */
    private final Path path = new Path();

    private Expr.Node f, df;
    private boolean showDeriv = true, showTangent = true;
    /**
     * Boxed so that null means nothing is picked; it holds a world x, so after a zoom the point
     * stays at the same x and changed reports fresh values for it.
     */
    private Double tanX;
    private OnPick onPick;

    public PlotView(Context c) {
        super(c);
        pGrid.setStyle(Paint.Style.STROKE); pGrid.setStrokeWidth(dp(0.8f)); pGrid.setColor(0xFF222630);
        pAxis.setStyle(Paint.Style.STROKE); pAxis.setStrokeWidth(dp(1.3f)); pAxis.setColor(0xFF4A5262);
        pF.setStyle(Paint.Style.STROKE); pF.setStrokeWidth(dp(2.2f)); pF.setStrokeCap(Paint.Cap.ROUND); pF.setColor(C_TEAL);
        pD.setStyle(Paint.Style.STROKE); pD.setStrokeWidth(dp(1.8f)); pD.setStrokeCap(Paint.Cap.ROUND); pD.setColor(C_AMBER);
        pTan.setStyle(Paint.Style.STROKE); pTan.setStrokeWidth(dp(1.6f)); pTan.setColor(C_PURPLE);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    /** 换函数：读不懂就清掉曲线并返回出错信息，否则返回 null。 */
    public String setExpr(String s) {
        try {
            f = Expr.parse(s);
        } catch (Exception e) {
            // Clearing both keeps onDraw from drawing the old curve or its derivative.
            f = null; df = null;
            invalidate();
            return e.getMessage();
        }
        // A failed derivative only hides the f′ curve; f still plots and null is returned as
        // success.
        try { df = Expr.diff(f); } catch (Exception e) { df = null; }
        invalidate();
        return null;
    }

    public Expr.Node expr() { return f; }

    public Expr.Node deriv() { return df; }

    /** 当前视窗；还没布局时按 600×400 像素算。 */
    public PlotGeom.View window() {
        int w = getWidth() > 0 ? getWidth() : 600, h = getHeight() > 0 ? getHeight() : 400;
        return new PlotGeom.View(xmin, xmax, ymin, ymax, w, h);
    }

    public void resetView() {
        xmin = -6; xmax = 6; ymin = -4; ymax = 4;
        changed();
    }

    /** 以中心为准缩放：factor < 1 放大，> 1 缩小。 */
    public void zoomBy(double factor) {
        double cx = (xmin + xmax) / 2, cy = (ymin + ymax) / 2;
        // Window [-6, 6] with factor 2 gives half-width 12, so [-12, 12]; y is scaled by the same
        // factor.
        double hx = (xmax - xmin) / 2 * factor, hy = (ymax - ymin) / 2 * factor;
        xmin = cx - hx; xmax = cx + hx; ymin = cy - hy; ymax = cy + hy;
        changed();
    }

    public boolean isShowDeriv() { return showDeriv; }

    public void setShowDeriv(boolean b) { showDeriv = b; invalidate(); }

    public boolean isShowTangent() { return showTangent; }

    public void setShowTangent(boolean b) { showTangent = b; invalidate(); }

    /** 点过的 x；还没点过是 null。 */
    public Double tangentX() { return tanX; }

    public void setOnPick(OnPick l) { onPick = l; }

    private void changed() {
        invalidate();
        if (onPick == null) return;
        // The listener is called on every window change and pick: three NaN values when nothing is
        // picked or no function is set, otherwise y and slope recomputed at tanX.
        if (tanX == null || f == null) onPick.onPick(Double.NaN, Double.NaN, Double.NaN);
        else onPick.onPick(tanX, PlotGeom.safeEval(f, tanX), PlotGeom.slope(f, tanX));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // 图在 ScrollView 里：按住拖动是选点，不让外层把手势拿去滚动
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE || a == MotionEvent.ACTION_UP) {
            // DOWN, MOVE and UP all set tanX, so dragging moves the tangent point along; only the
            // screen x is used, converted through the current window.
            tanX = window().wx(e.getX());
            changed();
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
        PlotGeom.View g = window();
        cv.save(); cv.clipRect(0, 0, w, h);

        // 网格：约 8 格，步长取 1、2、5 × 10ⁿ
        double raw = (xmax - xmin) / 8, p = Math.pow(10, Math.floor(Math.log10(raw)));
        // Window width 12 gives raw 1.5 and p = 1; the ratio 1.5 is not below 1.5, so step is 2
        // and vertical lines fall at -6, -4, … 6. The same step is used for the horizontal lines.
        double step = raw / p < 1.5 ? p : raw / p < 3.5 ? 2 * p : raw / p < 7.5 ? 5 * p : 10 * p;
        for (double x = Math.ceil(xmin / step) * step; x <= xmax; x += step) {
            float sx = (float) g.px(x); cv.drawLine(sx, 0, sx, h, pGrid);
        }
        for (double y = Math.ceil(ymin / step) * step; y <= ymax; y += step) {
            float sy = (float) g.py(y); cv.drawLine(0, sy, w, sy, pGrid);
        }
        float ox = (float) g.px(0), oy = (float) g.py(0);
        // Each axis is drawn only when 0 lies inside the visible range.
        if (oy >= 0 && oy <= h) cv.drawLine(0, oy, w, oy, pAxis);
        if (ox >= 0 && ox <= w) cv.drawLine(ox, 0, ox, h, pAxis);

        if (f != null) {
            // df is drawn first so that f is painted over it where they cross.
            if (showDeriv && df != null) curve(cv, g, df, pD);
            curve(cv, g, f, pF);
            if (showTangent && tanX != null) {
                double x0 = tanX, y0 = PlotGeom.safeEval(f, x0), k = PlotGeom.slope(f, x0);
                if (PlotGeom.isFinite(y0) && PlotGeom.isFinite(k)) {
                    // The tangent y = y0 + k(x − x0) is evaluated at the window's left and right
                    // edges, so the line spans the full width.
                    cv.drawLine(0, (float) g.py(y0 + k * (xmin - x0)), w, (float) g.py(y0 + k * (xmax - x0)), pTan);
                    // The style is set back to STROKE after the dot, so pTan is left as the
                    // constructor made it.
                    pTan.setStyle(Paint.Style.FILL);
                    cv.drawCircle((float) g.px(x0), (float) g.py(y0), dp(4), pTan);
                    pTan.setStyle(Paint.Style.STROKE);
                }
            }
        }
        cv.restore();
    }

    private void curve(Canvas cv, PlotGeom.View g, Expr.Node e, Paint paint) {
        int h = getHeight();
        // Samples every 2 pixels; each Seg becomes its own path, so breaks found at poles stay
        // open.
        for (PlotGeom.Seg s : PlotGeom.sample(e, g, 2)) {
            path.reset(); boolean go = false;
            for (double[] q : s.pts) {
                float x = (float) g.px(q[0]), y = (float) g.py(q[1]);
                // 远超可视区的点断开折线
                if (Math.abs(y) > h * 6) { go = false; continue; }
                // After a dropped point go is false, so the next kept point starts a new subpath
                // with moveTo rather than joining across the gap.
                if (!go) { path.moveTo(x, y); go = true; } else path.lineTo(x, y);
            }
            cv.drawPath(path, paint);
        }
    }
}
