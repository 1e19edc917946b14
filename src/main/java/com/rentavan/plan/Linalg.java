/*
 * Static helpers for 2×2 real matrices, with no state apart from the public mutable fields of Mat
 * and Vec and the elements of PRESETS. trace, det and disc feed eigen, which first tests for
 * uniform scaling and then splits on the sign of the discriminant. describe and eigenText combine
 * rank, det and the Eigen result, and the order of their checks decides which case wins. gridLines
 * and unitSquare push points through apply to produce drawable shapes, and lerp blends two
 * matrices entry by entry.
 */
package com.rentavan.plan;

/**
 * 2×2 线性变换的解析器（纯函数）。一个 2×2 矩阵 A 就是一个对平面的线性变换：
 * 把坐标为 (x, y) 的点映到 (a·x + b·y, c·x + d·y)。
 * det(A) 是面积的缩放倍数，它的符号决定翻不翻转；trace(A) 是对角元之和。
 * 特征向量是被变换后方向不变的向量，特征值就是它们被拉伸的倍数。
 * 特征值是实数还是复数、是否重根，由判别式 disc = trace² − 4·det 决定。
 */
public class Linalg {

    /** 零判定容差，避免浮点噪声把"恰好为 0"误判 */
    public static final double EPS = 1e-9;

    public static class Mat {
        public double a, b, c, d;        // [a b; c d]
        public Mat(double a, double b, double c, double d) {
            this.a = a; this.b = b; this.c = c; this.d = d;
        }
        public Mat copy() { return new Mat(a, b, c, d); }
        public String toString() {
            return "[" + fmt(a) + ", " + fmt(b) + "; " + fmt(c) + ", " + fmt(d) + "]";
        }
    }

    public static class Vec {
        public double x, y;
        public Vec(double x, double y) { this.x = x; this.y = y; }
        public double len() { return Math.hypot(x, y); }
        public Vec norm() {
            double l = len();
            // A length below EPS yields the zero vector instead of dividing by a near-zero length.
            return l < EPS ? new Vec(0, 0) : new Vec(x / l, y / l);
        }
        public String toString() { return "(" + fmt(x) + ", " + fmt(y) + ")"; }
    }

    /** 六个预设变换 */
    public static final Mat[] PRESETS = {
        new Mat(1.5, 0.5, 0.5, 1.0),     // 拉伸：沿一个方向拉长
        new Mat(1.0, 0.0, 0.0, 1.0),     // 不变：什么都没发生
        new Mat(1.0, 1.0, 0.0, 1.0),     // 剪切：矩形被推成平行四边形
        new Mat(0.7071, -0.7071, 0.7071, 0.7071), // 旋转 45°：到处都没特征向量
        new Mat(0.0, 1.0, 1.0, 0.0),     // 翻面：沿 y=x 对折（镜像，det<0）
        new Mat(1.0, 2.0, 2.0, 4.0)      // 压扁：列向量共线，整个平面压成一条线
    };
    /**
     * Matched by index with PRESETS: PRESET_NAMES[i] names PRESETS[i], and both arrays hold six
     * entries.
     */
    public static final String[] PRESET_NAMES = {
        "拉伸", "不变", "剪切", "旋转", "翻面", "压扁"
    };

    public static double trace(Mat m) { return m.a + m.d; }

    public static double det(Mat m) { return m.a * m.d - m.b * m.c; }

    /** 判别式 trace² − 4·det：符号同时决定特征值的"存在"与"性质" */
    public static double disc(Mat m) {
        double t = trace(m);
        return t * t - 4 * det(m);
    }

    /** 矩阵的秩：0 = 整个平面压到原点；1 = 压成一条线（面积归零、不可逆）；2 = 可逆 */
    public static int rank(Mat m) {
        // Only an all-near-zero matrix gets rank 0; otherwise det decides. For example, [1 2; 2 4]
        // has det 4 − 4 = 0, so it gets rank 1.
        if (Math.abs(m.a) < EPS && Math.abs(m.b) < EPS
                && Math.abs(m.c) < EPS && Math.abs(m.d) < EPS) return 0;
        if (Math.abs(det(m)) > EPS) return 2;
        return 1;
    }

    /** 把向量 (x, y) 套进变换：得到 A·(x, y) */
    public static Vec apply(Mat m, double x, double y) {
        return new Vec(m.a * x + m.b * y, m.c * x + m.d * y);
    }

    /** 有向面积：det(A) 单位面积（变换前为 1）被映到这么大；负号 = 空间被翻转 */
    public static double signedArea(Mat m) { return det(m); }

    /** 特征值/特征向量 */
    public static class Eigen {
        public boolean hasReal;
        public double l1, l2;            // 两个特征值（实数情形 l1 ≥ l2）
        public double imag;              // 复特征值的虚部（|虚部| = sqrt(-disc)/2）
        public Vec v1, v2;               // 对应特征向量（已归一化）；复数情形为 null，重根时 v2 为 null
        public boolean scalar;           // b≈0、c≈0 且 a≈d：缩放，所有方向都是特征向量
        public double trace, det, disc;  // 上下文
    }

    public static Eigen eigen(Mat m) {
        Eigen e = new Eigen();
        e.trace = trace(m); e.det = det(m); e.disc = disc(m);
        double tr = e.trace, dd = e.disc;
        // This test must precede the discriminant test. For [k 0; 0 k], disc = 4k² − 4k² = 0, and
        // both rows of A − kI are zero, so eigenVec would return null.
        if (Math.abs(m.b) < EPS && Math.abs(m.c) < EPS
                && Math.abs(m.a - m.d) < EPS) {
            // 等比缩放变换：所有方向都是特征方向，取标准基
            e.hasReal = true; e.scalar = true;
            e.l1 = e.l2 = m.a;
            e.v1 = new Vec(1, 0); e.v2 = new Vec(0, 1);
            return e;
        }
        if (dd < -EPS) {
            // 复特征值：旋转等方向被"拧"掉，平面里没有实数特征向量
            e.hasReal = false;
            e.l1 = e.l2 = tr / 2;
            // Rotation preset: trace ≈ 1.414 and det ≈ 1.0, so disc ≈ 2 − 4 = −2, giving λ ≈ 0.707
            // ± 0.707i.
            e.imag = Math.sqrt(-dd) / 2;   // λ = tr/2 ± i·imag
            return e;
        }
        e.hasReal = true;
        // Clamping keeps a disc in [−EPS, 0) from making sqrt return NaN.
        double s = Math.sqrt(Math.max(0, dd));
        e.l1 = (tr + s) / 2;   // 大特征值排前
        e.l2 = (tr - s) / 2;   // 小特征值排后
        e.v1 = eigenVec(m, e.l1);
        // 重根（s≈0）：只有 1 条特征线，第二特征向量不存在
        e.v2 = s > EPS ? eigenVec(m, e.l2) : null;
        return e;
    }

    /**
     * 求 (A − λI)·x = 0 的一个非零解：优先取与第一行正交的方向；
     * 若第一行近零则改用第二行。两行都近零时返回 null。
     */
    public static Vec eigenVec(Mat m, double lam) {
        // The first row of A − λI is (a − λ, b), and its dot product with (b, λ − a) is (a − λ)b +
        // b(λ − a) = 0. The second branch uses (λ − d, c) against the row (c, d − λ) in the same
        // way.
        double x1 = m.b, y1 = lam - m.a;
        if (Math.hypot(x1, y1) > EPS) return new Vec(x1, y1).norm();
        double x2 = lam - m.d, y2 = m.c;
        if (Math.hypot(x2, y2) > EPS) return new Vec(x2, y2).norm();
        return null;
    }

    /** 验证 A·v ≈ λ·v 的残差 */
    public static double residual(Mat m, Vec v, double lam) {
        // Returns the length of A·v − λ·v, which is near zero when v really is an eigenvector for
        // lam.
        Vec av = apply(m, v.x, v.y);
        return Math.hypot(av.x - lam * v.x, av.y - lam * v.y);
    }

    // ===== 教学叙述 =====

    /** 根据秩、行列式和判别式生成这次变换的文字描述 */
    public static String describe(Mat m) {
        int rk = rank(m);
        double dt = det(m);
        Eigen e = eigen(m);
        // Rank comes first. The zero matrix would otherwise pass the scalar test, and [1 2; 2 4]
        // has disc 25, so it would be described as having two directions.
        if (rk == 0) return "零矩阵：整个平面被压到原点，什么都剩不下。";
        if (rk == 1) return "行列式为 0：平面被压成一条直线，面积归零，信息丢了（不可逆）。";
        if (!e.hasReal) return String.format(
            "判别式 %.2f < 0：没有实数特征方向。这个变换把平面「转」了一下，"
            + "每条直线都被拧走了，面积缩放 %.2f 倍。",
            e.disc, Math.abs(dt));
        if (e.scalar) return String.format(
            "这是一个「等比缩放」：所有方向都是特征方向，每条向量都被拉长到 %.2f 倍，"
            + "方向完全不变。", e.l1);
        // When det < 0, disc = tr² − 4·det > 0, so both roots are real and distinct, and their
        // product det is negative, so one root is positive and one negative.
        if (dt < 0) return String.format(
            "行列式为 %.2f < 0：空间被「翻了个面」（镜像），面积缩放 %.2f 倍。"
            + "有 2 条不动直线（一条上的向量反向，一条不变）。",
            dt, Math.abs(dt));
        // Reached only when rank is 2 and det > 0, so this branch covers non-scalar repeated roots
        // with positive area scaling.
        if (Math.abs(e.disc) < EPS) return String.format(
            "判别式 = 0（重根 λ = %.2f）：只有 1 条特征方向，沿它不转向，"
            + "其它方向都被拧过去。面积缩放 %.2f 倍。典型的「剪切」。", e.l1, dt);
        return String.format(
            "行列式为 %.2f > 0，方向不变（没有翻转），面积缩放 %.2f 倍。"
            + "有 2 条特征方向：沿它们的方向不变，只被拉长 λ₁ = %.2f / λ₂ = %.2f 倍。",
            dt, dt, e.l1, e.l2);
    }

    /** 特征值的文字表示 */
    public static String eigenText(Mat m) {
        Eigen e = eigen(m);
        // Without this check, the zero matrix would pass the scalar test and print "0（所有方向）".
        if (rank(m) == 0) return "—";
        if (!e.hasReal) return String.format("%.2f ± %.2fi（复根）", e.l1, e.imag);
        if (e.scalar) return String.format("%.2f（所有方向）", e.l1);
        if (Math.abs(e.disc) < EPS) return String.format("%.2f（重根）", e.l1);
        return String.format("%.2f, %.2f", e.l1, e.l2);
    }

    // ===== 变换网格渲染 =====

    /**
     * 用户空间里的网格线，套 A 之后的结果：每条直线被映成直线（或退化点）。
     * 返回线段端点列表，每段 4 个数：x1,y1,x2,y2。
     */
    public static double[][] gridLines(Mat m, int lines) {
        // There are 2·lines + 1 values of i, each giving one vertical and one horizontal segment.
        // For example, lines = 2 gives 10 segments. With lines = 0, both segments collapse to the
        // origin.
        double[][] segs = new double[(lines * 2 + 1) * 2][];
        int n = 0;
        for (int i = -lines; i <= lines; i++) {
            // 竖线 x=i：从 y=-lines 到 y=lines，只取两端点
            Vec p1 = apply(m, i, -lines), p2 = apply(m, i, lines);
            // Two endpoints are enough, because a linear map sends a segment to the segment
            // between the images of its ends.
            segs[n++] = new double[]{p1.x, p1.y, p2.x, p2.y};
            // 横线 y=i
            Vec q1 = apply(m, -lines, i), q2 = apply(m, lines, i);
            segs[n++] = new double[]{q1.x, q1.y, q2.x, q2.y};
        }
        return segs;
    }

    /** 单位正方形被变换后的 4 个顶点 */
    public static Vec[] unitSquare(Mat m) {
        return new Vec[]{
            new Vec(0, 0), apply(m, 1, 0),
            apply(m, 1, 1), apply(m, 0, 1)
        };
    }

    /** 逐项线性插值，t 被钳到 [0,1] */
    public static Mat lerp(Mat p, Mat q, double t) {
        // Clamping means t outside the range returns a copy of p or q rather than extrapolating.
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        return new Mat(p.a + (q.a - p.a) * t, p.b + (q.b - p.b) * t,
            p.c + (q.c - p.c) * t, p.d + (q.d - p.d) * t);
    }

    /** 数字格式化：整数不带小数点，其余保留 2 位，贴近零的值当作 0 */
    public static String fmt(double v) {
        // With tolerance 5e-5, floating-point noise such as 1e-6 prints as "0" instead of a tiny
        // or negative-zero decimal.
        if (Math.abs(v) < 5e-5) return "0";
        // For example, 3.00002 rounds to 3 via rint and prints as "3".
        if (Math.abs(v - Math.rint(v)) < 5e-5) return String.valueOf((long) Math.rint(v));
        return String.format("%.2f", v);
    }
}
