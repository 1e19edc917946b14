/*
 * Geometry behind the function plot, with no Android types: View maps world coordinates to pixels
 * and back, sample walks pixel columns through wx and safeEval into polyline segments, roots scans
 * evenly spaced x values for sign changes and bisects them, and slope takes a central difference.
 * Every evaluation goes through safeEval, so any exception from Expr becomes NaN, and isFinite
 * decides which points count. No state is kept between calls.
 */
package com.rentavan.plan;

import java.util.ArrayList;
import java.util.List;

/** 函数图像的几何（纯 Java）：世界坐标与像素互换、把曲线采样成折线段、找零点、数值斜率。 */
public class PlotGeom {

    /** 视窗：世界坐标 [xmin, xmax] × [ymin, ymax] 铺满 w × h 像素，y 向上。 */
    public static class View {
        public final double xmin, xmax, ymin, ymax;
        public final int w, h;

        public View(double xmin, double xmax, double ymin, double ymax, int w, int h) {
            this.xmin = xmin; this.xmax = xmax; this.ymin = ymin; this.ymax = ymax;
            this.w = w; this.h = h;
        }

        /**
         * With xmin -6, xmax 6 and w 600, x = 0 maps to 6 / 12 · 600 = 300; equal bounds give an
         * infinite or NaN result, not an exception.
         */
        public double px(double x) { return (x - xmin) / (xmax - xmin) * w; }

        /** 屏幕 y 向下，所以翻过来：ymax 在顶上 0 处。 */
        public double py(double y) { return (ymax - y) / (ymax - ymin) * h; }

        /** px 的反函数：点在屏幕横坐标 sx 处，对应的 x。 */
        public double wx(double sx) { return xmin + sx / w * (xmax - xmin); }
    }

    /** 一段连续的曲线，点是世界坐标 (x, y)。 */
    public static class Seg {
        public final List<double[]> pts = new ArrayList<>();
    }

    /** 每 stepPx 像素取一点；遇到无定义、无穷或跳断（tan、1/x 的极点）就另起一段。 */
    public static List<Seg> sample(Expr.Node f, View v, int stepPx) {
        List<Seg> out = new ArrayList<>();
        Seg cur = null;
        double lastX = 0, lastY = 0;
        // Math.max keeps the step at least one pixel, and sx runs up to v.w inclusive, so both
        // edges are sampled.
        for (int sx = 0; sx <= v.w; sx += Math.max(1, stepPx)) {
            double x = v.wx(sx), y = safeEval(f, x);
            if (!isFinite(y)) { cur = null; continue; }
            // 相邻两点在屏幕上差出一整屏高，且中点不落在两者之间：中间有极点，断开
            if (cur != null && Math.abs(v.py(y) - v.py(lastY)) > v.h) {
                double m = safeEval(f, (x + lastX) / 2);
                // Near a pole of tan the values jump from large positive to large negative, and
                // the midpoint is huge or undefined, so the segment breaks; a steep but continuous
                // curve has its midpoint between the two values and stays joined.
                if (!isFinite(m) || m > Math.max(y, lastY) || m < Math.min(y, lastY)) cur = null;
            }
            if (cur == null) { cur = new Seg(); out.add(cur); }
            cur.pts.add(new double[]{x, y});
            lastX = x; lastY = y;
        }
        return out;
    }

    /** 视窗内的零点，从小到大：取 n + 1 个等距点，恰为 0 的点直接算，变号的区间二分；极点不算。 */
    public static List<Double> roots(Expr.Node f, View v, int n) {
        List<Double> out = new ArrayList<>();
        // A root found within one billionth of the window width of the previous one counts as the
        // same root and is dropped at the add below.
        double tol = (v.xmax - v.xmin) * 1e-9;
        double xa = Double.NaN, ya = Double.NaN;
        for (int i = 0; i <= n; i++) {
            // 两端加权，对称视窗的正中正好是 0
            double x = (v.xmin * (n - i) + v.xmax * i) / n, y = safeEval(f, x);
            double r = Double.NaN;
            if (y == 0) r = x;
            else if (isFinite(y) && isFinite(ya) && ya != 0 && (ya < 0) != (y < 0)) {
                double lo = xa, hi = x, ylo = ya;
                // lo always keeps the sign of ylo, so the sign change stays inside [lo, hi]; 80
                // halvings shrink the bracket by a factor of 2⁸⁰.
                for (int k = 0; k < 80; k++) {
                    double mid = (lo + hi) / 2, ym = safeEval(f, mid);
                    if (ym == 0 || !isFinite(ym)) { lo = hi = mid; break; }
                    if ((ym < 0) == (ylo < 0)) { lo = mid; ylo = ym; } else hi = mid;
                }
                double c = (lo + hi) / 2, yc = Math.abs(safeEval(f, c));
                // 真零点处 |f| 比两端都小；极点处反而更大（或无定义）
                if (yc <= Math.min(Math.abs(ya), Math.abs(y))) r = c;
            }
            if (!Double.isNaN(r) && (out.isEmpty() || r - out.get(out.size() - 1) > tol)) out.add(r);
            xa = x; ya = y;
        }
        return out;
    }

    /** 算 f(x)，任何出错都当无定义。 */
    public static double safeEval(Expr.Node f, double x) {
        try {
            return Expr.eval(f, x);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /** 中心差分求斜率；算不出有限值时返回 NaN。 */
    public static double slope(Expr.Node f, double x) {
        double h = 1e-5 * Math.max(1, Math.abs(x));
        double k = (safeEval(f, x + h) - safeEval(f, x - h)) / (2 * h);
        return isFinite(k) ? k : Double.NaN;
    }

    public static boolean isFinite(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }
}
