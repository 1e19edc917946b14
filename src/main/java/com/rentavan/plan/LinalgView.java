/*
 * Builds an interactive panel for exploring a 2×2 linear map: four numeric fields and a row of
 * preset chips set a target matrix, and the displayed matrix `cur` moves to that target either at
 * once or through a 400 ms eased animation. Each change to `cur` invalidates the inner MatCanvas
 * and rewrites the info and description text from Linalg helpers. The canvas reads `cur` on every
 * draw to plot the fixed grid, the image of the unit square, the mapped grid lines, the eigen
 * directions and the two image basis vectors. `cur` must be declared before `target`, because
 * `target` starts as a copy of it.
 */
package com.rentavan.plan;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Every child view is created in code by build(); there is no layout resource, so sizes and
 * colours are set here through dp() and the palette constants.
 */
public class LinalgView extends LinearLayout {

    /**
     * Opaque ARGB palette shared by the outer views and the canvas: BG shades run darkest to
     * lightest, FG shades run brightest to dimmest.
     */
    private static final int C_BG = 0xFF14161C, C_BG2 = 0xFF1B1E26, C_BG3 = 0xFF262A34;
    private static final int C_FG = 0xFFE8EAF0, C_FG2 = 0xFFC3C9D6, C_FG3 = 0xFF6B7282;
    private static final int C_TEAL = 0xFF3ECFAD, C_RED = 0xFFE05A54, C_AMBER = 0xFFE0A94A, C_BLUE = 0xFF2575FC;

    /**
     * Serves as the Context for every child view and the dialog, and supplies the input-method
     * service in hideIme.
     */
    private final MainActivity act;
    private MatCanvas canvas;
    private TextView tvInfo, tvDesc;
    /**
     * Row-major matrix fields: index 0 = a, 1 = b, 2 = c, 3 = d. readInputs and the preset
     * handlers both rely on this order.
     */
    private EditText[] et = new EditText[4];

    /** 当前显示中的矩阵（动画中间态，用于绘制） */
    private Linalg.Mat cur = new Linalg.Mat(1.5, 0.5, 0.5, 1);
    /** 动画目标矩阵 */
    private Linalg.Mat target = cur.copy();
    /**
     * Kept so refresh can cancel a running animation; without that, two animators would write
     * `cur` in turn and the drawing would jitter.
     */
    private ValueAnimator anim;
    /**
     * Holds the dialog shown by open(), so a second call while it is visible does nothing.
     */
    private AlertDialog dlg;

    /**
     * build() ends with refresh(false), so the canvas and text already match `target` before the
     * first layout pass.
     */
    public LinalgView(MainActivity activity) {
        super(activity);
        act = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(C_BG);
        setPadding(dp(14), dp(14), dp(14), dp(14));
        build();
    }

    /**
     * The int cast truncates; at density 2.625, for example, dp(14) = 36.75 becomes 36 px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    // ================= 构建 =================

    private void build() {
        // The order of the addView calls fixes the vertical stack: title, subtitle, 300 dp canvas,
        // info text, matrix row, presets, description.
        TextView title = new TextView(act);
        title.setText("线性变换 · 2×2 矩阵");
        title.setTextSize(19);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(C_FG);
        addView(title);

        TextView sub = new TextView(act);
        sub.setText("改矩阵，看平面怎么被拉扯。金色虚线是特征方向 —— 沿它的向量只变长不转向。");
        sub.setTextSize(11.5f);
        sub.setTextColor(C_FG3);
        sub.setPadding(0, dp(4), 0, dp(10));
        addView(sub);

        // 画布
        canvas = new MatCanvas(act);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(300));
        cp.topMargin = dp(2);
        canvas.setLayoutParams(cp);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setCornerRadius(dp(12));
        cbg.setColor(C_BG2);
        canvas.setBackground(cbg);
        addView(canvas);

        tvInfo = new TextView(act);
        tvInfo.setTextSize(11.5f);
        tvInfo.setTextColor(C_FG2);
        tvInfo.setPadding(dp(2), dp(8), dp(2), dp(6));
        tvInfo.setLineSpacing(dp(3), 1f);
        addView(tvInfo);

        // 输入与变换行
        addView(buildMatrixBox());

        // 预设
        addView(buildPresets());

        // 白话说明
        tvDesc = new TextView(act);
        tvDesc.setTextSize(12);
        tvDesc.setTextColor(C_FG2);
        tvDesc.setLineSpacing(dp(4), 1f);
        tvDesc.setPadding(dp(10), dp(10), dp(10), dp(10));
        GradientDrawable dbg = new GradientDrawable();
        dbg.setCornerRadius(dp(10));
        dbg.setColor(C_BG3);
        tvDesc.setBackground(dbg);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dp2.topMargin = dp(10);
        tvDesc.setLayoutParams(dp2);
        addView(tvDesc);

        // Must run after canvas, tvInfo and tvDesc are assigned; applyState null-checks them and
        // would otherwise leave the text empty until the first tap.
        refresh(false);
    }

    private View buildMatrixBox() {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(0, dp(6), 0, dp(2));

        TextView lbl = new TextView(act);
        lbl.setText("A =");
        lbl.setTextSize(15);
        lbl.setTypeface(Typeface.DEFAULT_BOLD);
        lbl.setTextColor(C_FG2);
        lbl.setPadding(dp(2), 0, dp(8), 0);
        box.addView(lbl);

        // 方括号感
        box.addView(bracket(true));

        LinearLayout grid = new LinearLayout(act);
        grid.setOrientation(VERTICAL);
        // Same values as the initial `cur`, so the fields and the first drawing agree.
        String[] defaults = {"1.5", "0.5", "0.5", "1"};
        for (int r = 0; r < 2; r++) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(HORIZONTAL);
            if (r == 1) {
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rp.topMargin = dp(4);
                row.setLayoutParams(rp);
            }
            for (int c = 0; c < 2; c++) {
                EditText e = new EditText(act);
                // Row-major index: r = 1, c = 0 gives 2, the `c` entry of the matrix.
                int idx = r * 2 + c;
                e.setText(defaults[idx]);
                e.setTextSize(14);
                e.setTextColor(C_TEAL);
                e.setGravity(Gravity.CENTER);
                e.setSingleLine(true);
                e.setTypeface(Typeface.MONOSPACE);
                // Signed decimal input still allows text such as "-" or ".", which readInputs
                // rejects and replaces with the previous value.
                e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                GradientDrawable ebg = new GradientDrawable();
                ebg.setCornerRadius(dp(6));
                ebg.setColor(C_BG3);
                e.setBackground(ebg);
                e.setPadding(dp(4), dp(5), dp(4), dp(5));
                LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(dp(52), dp(30));
                ep.leftMargin = dp(3);
                ep.rightMargin = dp(3);
                e.setLayoutParams(ep);
                et[idx] = e;
                row.addView(e);
            }
            grid.addView(row);
        }
        box.addView(grid);

        box.addView(bracket(false));

        TextView apply = new TextView(act);
        apply.setText("变换");
        apply.setTextSize(13);
        apply.setTypeface(Typeface.DEFAULT_BOLD);
        apply.setTextColor(0xFF10131A);
        apply.setGravity(Gravity.CENTER);
        GradientDrawable abg = new GradientDrawable();
        abg.setCornerRadius(dp(8));
        abg.setColor(C_TEAL);
        apply.setBackground(abg);
        apply.setPadding(dp(14), dp(9), dp(14), dp(9));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ap.leftMargin = dp(10);
        apply.setLayoutParams(ap);
        // readInputs runs before refresh so the animation heads for the newly typed matrix and not
        // the old target.
        apply.setOnClickListener(v -> {
            readInputs();
            hideIme();
            refresh(true);
        });
        box.addView(apply);
        return box;
    }

    private View bracket(boolean left) {
        TextView b = new TextView(act);
        b.setText(left ? "[" : "]");
        b.setTextSize(30);
        b.setTextColor(C_FG3);
        b.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, 0, 0, 0);
        return b;
    }

    /**
     * One chip per entry of Linalg.PRESETS; the label comes from PRESET_NAMES at the same index,
     * so that array must be at least as long.
     */
    private View buildPresets() {
        HorizontalScrollView sv = new HorizontalScrollView(act);
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(HORIZONTAL);
        row.setPadding(0, dp(8), 0, 0);
        for (int i = 0; i < Linalg.PRESETS.length; i++) {
            // Final copies let each click listener capture its own preset.
            final int idx = i;
            final Linalg.Mat p = Linalg.PRESETS[idx];
            TextView c = new TextView(act);
            c.setText(Linalg.PRESET_NAMES[idx]);
            c.setTextSize(11.5f);
            c.setTextColor(C_FG2);
            c.setGravity(Gravity.CENTER);
            GradientDrawable cg = new GradientDrawable();
            cg.setCornerRadius(dp(14));
            cg.setColor(C_BG3);
            c.setBackground(cg);
            c.setPadding(dp(12), dp(7), dp(12), dp(7));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            cp.rightMargin = dp(6);
            c.setLayoutParams(cp);
            c.setOnClickListener(v -> {
                // The preset is written as formatted text and then parsed back by readInputs, so
                // `target` equals what the fields show after fmt, not the raw preset values.
                et[0].setText(Linalg.fmt(p.a));
                et[1].setText(Linalg.fmt(p.b));
                et[2].setText(Linalg.fmt(p.c));
                et[3].setText(Linalg.fmt(p.d));
                hideIme();
                readInputs();
                refresh(true);
            });
            row.addView(c);
        }
        sv.addView(row);
        return sv;
    }

    // ================= 数据 =================

    private void readInputs() {
        // Each entry starts from the current target and is overwritten only by a field that
        // parses. For example, fields "2", "", "x", "1" with target (1.5, 0.5, 0.5, 1) give (2,
        // 0.5, 0.5, 1).
        double[] vals = new double[4];
        double[] base = {target.a, target.b, target.c, target.d};
        for (int i = 0; i < 4; i++) {
            vals[i] = base[i];
            if (et[i] != null) {
                String s = et[i].getText().toString().trim();
                if (!s.isEmpty()) {
                    try {
                        vals[i] = Double.parseDouble(s);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // `target` is replaced as a whole; a running animation keeps its own copies made in
        // refresh.
        target = new Linalg.Mat(vals[0], vals[1], vals[2], vals[3]);
    }

    private void hideIme() {
        // All fields share one window, so the token of et[0] is enough to hide the keyboard; any
        // failure is swallowed and the keyboard simply stays up.
        try {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && et[0] != null)
                imm.hideSoftInputFromWindow(et[0].getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /** 刷新显示；animate=true 时从当前矩阵平滑过渡到目标矩阵 */
    private void refresh(boolean animate) {
        // After cancel, `cur` keeps the in-between value it had reached, and the new animation
        // starts from there, so rapid taps continue smoothly instead of jumping.
        if (anim != null) anim.cancel();
        if (!animate) {
            // Copy so `cur` never shares an object with `target`.
            cur = target.copy();
            applyState();
            return;
        }
        // from and to are copied so that a later readInputs cannot change the running animation's
        // endpoints.
        final Linalg.Mat from = cur.copy();
        final Linalg.Mat to = target.copy();
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(400);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(va -> {
            float t = (Float) va.getAnimatedValue();
            // The decelerated fraction t goes from 0 to 1. Linalg.lerp receives both endpoints,
            // and every frame also refreshes the text.
            cur = Linalg.lerp(from, to, t);
            applyState();
        });
        anim.start();
    }

    /**
     * invalidate only schedules the redraw; onDraw later reads `cur`, which has already been
     * updated.
     */
    private void applyState() {
        if (canvas != null) canvas.invalidate();
        Linalg.Mat m = cur;
        if (tvInfo != null) {
            double d = Linalg.det(m);
            // Under 0.0005 in magnitude the area is reported as zero. Otherwise the absolute value
            // is shown: det −2 prints as "行列式 -2" with area ×2, and the sign shows only in the
            // determinant.
            String area = Math.abs(d) < 0.0005 ? "面积压成 0" : "面积 ×" + Linalg.fmt(Math.abs(d));
            tvInfo.setText("矩阵 A = " + m +
                    "\n行列式 " + Linalg.fmt(d) + "（" + area + "）\u3000秩 " + Linalg.rank(m) +
                    "\u3000迹 " + Linalg.fmt(Linalg.trace(m)) +
                    "\n特征值 λ = " + Linalg.eigenText(m));
        }
        if (tvDesc != null) tvDesc.setText(Linalg.describe(m));
    }

    // ================= 弹窗 =================

    public void open() {
        // open() puts a new LinalgView inside the dialog, not this instance, while the dialog
        // reference stays on the caller. This makes repeated calls a no-op while the dialog is
        // showing.
        if (dlg != null && dlg.isShowing()) return;
        ScrollView sv = new ScrollView(act);
        sv.setBackgroundColor(C_BG);
        LinalgView v = new LinalgView(act);
        sv.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dlg = new AlertDialog.Builder(act, android.R.style.Theme_Material_NoActionBar)
                .setView(sv)
                .setNegativeButton("关闭", (dialog, which) -> dialog.dismiss())
                .create();
        // A transparent window background lets the ScrollView's C_BG show through.
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dlg.show();
    }

    // ================= 画布 =================

    private class MatCanvas extends View {

        MatCanvas(android.content.Context c) {
            super(c);
        }

        private float dpf(float v) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
        }

        /**
         * Paints are allocated once per canvas and reused on every frame; the field colours here
         * are set only in the initializer below.
         */
        private final Paint pGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pAxis = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pGold = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pRed = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pTeal = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);

        {
            // The instance initializer runs after super(c), so getResources inside dpf is already
            // usable.
            pGrid.setStyle(Paint.Style.STROKE);
            pGrid.setStrokeWidth(dpf(0.8f));
            pGrid.setColor(0xFF2A2E38);
            pAxis.setStyle(Paint.Style.STROKE);
            pAxis.setStrokeWidth(dpf(1.3f));
            pAxis.setColor(0xFF3E4552);
            pBlue.setStyle(Paint.Style.STROKE);
            pBlue.setStrokeWidth(dpf(1.1f));
            pBlue.setColor(0x882575FC);
            pFill.setStyle(Paint.Style.FILL);

            pGold.setStyle(Paint.Style.STROKE);
            pGold.setStrokeWidth(dpf(2f));
            pGold.setColor(C_AMBER);
            // Dashes of 7 dp with 5 dp gaps mark the eigen lines.
            pGold.setPathEffect(new DashPathEffect(new float[]{dpf(7), dpf(5)}, 0));

            pRed.setStyle(Paint.Style.STROKE);
            pRed.setStrokeWidth(dpf(2.4f));
            pRed.setStrokeCap(Paint.Cap.ROUND);
            pRed.setColor(C_RED);

            pTeal.setStyle(Paint.Style.STROKE);
            pTeal.setStrokeWidth(dpf(2.4f));
            pTeal.setStrokeCap(Paint.Cap.ROUND);
            pTeal.setColor(C_TEAL);

            pText.setColor(C_FG2);
            pText.setTextSize(dpf(9.5f));
        }

        /**
         * Reused by drawSquare each frame and reset before use.
         */
        private final Path path = new Path();

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float W = getWidth(), H = getHeight();
            if (W <= 0 || H <= 0) return;
            float cx = W / 2f, cy = H / 2f;
            // The shorter side spans 8.2 units, so the ±4 grid fits with 0.1 units to spare. For a
            // 1080×787 px canvas, unit = 787 / 8.2 ≈ 96 px.
            float range = 4.1f;
            float unit = Math.min(W, H) / (range * 2f);
            // The clip is saved and restored so the clip applied here does not persist after
            // onDraw returns.
            int save = canvas.save();
            canvas.clipRect(0, 0, W, H);

            // Call order sets stacking: original grid at the bottom, then square, mapped grid,
            // eigen lines and basis arrows, with the legend on top.
            drawGrid(canvas, cx, cy, unit);
            drawSquare(canvas, cx, cy, unit);
            drawTransformedGrid(canvas, cx, cy, unit);
            drawEigen(canvas, cx, cy, unit);
            drawBasis(canvas, cx, cy, unit);
            drawLegend(canvas);

            canvas.restoreToCount(save);
        }

        /**
         * Maps math x to pixels; py flips y because screen y grows downward. With cy = 400 and
         * unit = 96, v = 1 gives y = 304.
         */
        private float px(float cx, float unit, double u) {
            return (float) (cx + u * unit);
        }

        private float py(float cy, float unit, double v) {
            return (float) (cy - v * unit);
        }

        /** 原始网格 */
        private void drawGrid(Canvas canvas, float cx, float cy, float unit) {
            // Integer lines from −4 to 4 give 9 lines in each direction.
            int half = 4;
            for (int i = -half; i <= half; i++) {
                canvas.drawLine(px(cx, unit, i), py(cy, unit, -half), px(cx, unit, i), py(cy, unit, half), pGrid);
                canvas.drawLine(px(cx, unit, -half), py(cy, unit, i), px(cx, unit, half), py(cy, unit, i), pGrid);
            }
            // 坐标轴画在网格之上
            canvas.drawLine(cx, py(cy, unit, -half), cx, py(cy, unit, half), pAxis);
            canvas.drawLine(px(cx, unit, -half), cy, px(cx, unit, half), cy, pAxis);
        }

        /** 单位正方形的像（平行四边形） */
        private void drawSquare(Canvas canvas, float cx, float cy, float unit) {
            // Near-zero determinants collapse the square to a segment or point, so nothing is
            // drawn for it.
            double det = Linalg.det(cur);
            if (Math.abs(det) < 1e-6) return;
            Linalg.Vec[] sq = Linalg.unitSquare(cur);
            path.reset();
            path.moveTo(px(cx, unit, sq[0].x), py(cy, unit, sq[0].y));
            for (int i = 1; i < 4; i++) path.lineTo(px(cx, unit, sq[i].x), py(cy, unit, sq[i].y));
            path.close();
            // Blue means orientation is kept (det > 0); red means it is flipped.
            pFill.setColor(det > 0 ? 0x332575FC : 0x33E05A54);
            canvas.drawPath(path, pFill);
            pFill.setColor(det > 0 ? 0x552575FC : 0x55E05A54);
            // pFill is also used by dotLabel, so its style is switched to STROKE for the outline
            // and back to FILL; otherwise legend dots would be drawn as rings.
            pFill.setStyle(Paint.Style.STROKE);
            pFill.setStrokeWidth(dpf(1.2f));
            canvas.drawPath(path, pFill);
            pFill.setStyle(Paint.Style.FILL);
        }

        /** 变换后的网格线 */
        private void drawTransformedGrid(Canvas canvas, float cx, float cy, float unit) {
            // Each array is treated as x1, y1, x2, y2 in math coordinates and converted through
            // px/py.
            for (double[] l : Linalg.gridLines(cur, 4)) {
                canvas.drawLine(px(cx, unit, l[0]), py(cy, unit, l[1]), px(cx, unit, l[2]), py(cy, unit, l[3]), pBlue);
            }
        }

        /** 特征方向虚线 */
        private void drawEigen(Canvas canvas, float cx, float cy, float unit) {
            Linalg.Eigen e = Linalg.eigen(cur);
            // No line is drawn without real eigenvalues, or for rank 0, where every direction is
            // an eigen direction.
            if (!e.hasReal || Linalg.rank(cur) == 0) return;
            if (e.v1 != null) {
                // The line runs from −3.6·v to 3.6·v through the origin. If v has unit length, it
                // stays inside the ±4.1 view.
                canvas.drawLine(px(cx, unit, -e.v1.x * 3.6f), py(cy, unit, -e.v1.y * 3.6f),
                        px(cx, unit, e.v1.x * 3.6f), py(cy, unit, e.v1.y * 3.6f), pGold);
            }
            if (e.v2 != null) {
                canvas.drawLine(px(cx, unit, -e.v2.x * 3.6f), py(cy, unit, -e.v2.y * 3.6f),
                        px(cx, unit, e.v2.x * 3.6f), py(cy, unit, e.v2.y * 3.6f), pGold);
            }
        }

        /** 两个基向量 i', j' */
        private void drawBasis(Canvas canvas, float cx, float cy, float unit) {
            // 短的在上层，保证两色都看得见
            if (Math.hypot(cur.a, cur.c) >= Math.hypot(cur.b, cur.d)) {
                // i'（变换后第一基向量）
                arrow(canvas, cx, cy, unit, 0, 0, cur.a, cur.c, pRed);
                // j'（变换后第二基向量）
                arrow(canvas, cx, cy, unit, 0, 0, cur.b, cur.d, pTeal);
            } else {
                // This branch is reached when j' is longer, so teal goes first and red lands on
                // top. With the defaults, |i'| = hypot(1.5, 0.5) ≈ 1.58 and |j'| = hypot(0.5, 1) ≈
                // 1.12, so the other branch runs and teal is on top.
                arrow(canvas, cx, cy, unit, 0, 0, cur.b, cur.d, pTeal);
                arrow(canvas, cx, cy, unit, 0, 0, cur.a, cur.c, pRed);
            }
        }

        /**
         * The shaft is drawn in screen space. The head is a filled triangle whose two back corners
         * sit 8 dp from the tip at ±0.42 rad around the shaft direction.
         */
        private void arrow(Canvas canvas, float cx, float cy, float unit, double x1, double y1, double x2, double y2, Paint p) {
            float ax = px(cx, unit, x1), ay = py(cy, unit, y1);
            float bx = px(cx, unit, x2), by = py(cy, unit, y2);
            canvas.drawLine(ax, ay, bx, by, p);
            double ang = Math.atan2(by - ay, bx - ax);
            float len = dpf(8f);
            // Shafts shorter than the head size get no head, so a nearly zero vector does not turn
            // into a stray triangle.
            if (Math.hypot(bx - ax, by - ay) < dpf(8f)) return;
            Path a = new Path();
            a.moveTo(bx, by);
            a.lineTo((float) (bx - len * Math.cos(ang - 0.42)), (float) (by - len * Math.sin(ang - 0.42)));
            a.lineTo((float) (bx - len * Math.cos(ang + 0.42)), (float) (by - len * Math.sin(ang + 0.42)));
            a.close();
            // A copy is filled so the shared stroke paint keeps its STROKE style for later calls.
            Paint pf = new Paint(p);
            pf.setStyle(Paint.Style.FILL);
            canvas.drawPath(a, pf);
        }

        /**
         * The i' and j' keys always show. The third key follows the same rank-0 rule as drawEigen
         * and shows "λ 轴" only when real eigenvalues exist.
         */
        private void drawLegend(Canvas canvas) {
            float x = dpf(8f), y = dpf(14f);
            dotLabel(canvas, x, y, C_RED, "i'");
            dotLabel(canvas, x + dpf(46f), y, C_TEAL, "j'");
            Linalg.Eigen e = Linalg.eigen(cur);
            if (Linalg.rank(cur) == 0) return;
            if (!e.hasReal) {
                dotLabel(canvas, x + dpf(92f), y, C_FG3, "无实特征轴");
            } else {
                dotLabel(canvas, x + dpf(92f), y, C_AMBER, "λ 轴");
            }
        }

        /**
         * Only the dot takes the given colour; the text is always drawn in C_FG3. The dot relies
         * on pFill being back in FILL style.
         */
        private void dotLabel(Canvas canvas, float x, float y, int color, String s) {
            pFill.setColor(color);
            canvas.drawCircle(x, y - dpf(3f), dpf(3f), pFill);
            pText.setColor(C_FG3);
            canvas.drawText(s, x + dpf(7f), y, pText);
        }
    }
}
