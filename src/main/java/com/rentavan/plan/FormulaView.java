package com.rentavan.plan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

/**
 * Renders a parsed {@link Expr.Node} as two-dimensional mathematical notation
 * using a serif font and stacked fractions. Layout is a {@link FormulaLayout}
 * box tree drawn with Canvas; the text size follows the system font scale.
 *
 * A formula wider than the available width is laid out again at a smaller
 * factor so that it fits.
 */
public class FormulaView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);   // current draw paint
    private final Paint bar   = new Paint(Paint.ANTI_ALIAS_FLAG);   // fraction bar / radical
    private final Paint scaled = new Paint(Paint.ANTI_ALIAS_FLAG);  // temp for shrunk text

    private Expr.Node root;
    private FormulaLayout.Box laid;      // current placed layout
    private float textSizeSp = 17f;
    private int color = 0xFFE8EAF0;

    private final FormulaLayout.Metrics metrics = new FormulaLayout.Metrics() {
        // Widths come from the main paint's current size, so they are true only while that paint
        // is at real size; onDraw restores it after drawing.
        @Override public float width(String s, float scale) { return measure(s, scale); }
        @Override public float ascent(float scale) { return ascentOf(scale); }
        @Override public float descent(float scale) { return descentOf(scale); }
        // One dp, independent of the font scale, so gaps do not grow with the text size.
        @Override public float unit() { return dp(1f); }
    };

    public FormulaView(Context c) { super(c); init(); }

    private void init() {
        paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        bar.setStyle(Paint.Style.STROKE);
        bar.setStrokeCap(Paint.Cap.ROUND);
        bar.setStrokeJoin(Paint.Join.ROUND);
        applySize();
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    private float px() {
        // Using scaledDensity makes the size follow the system font scale.
        return textSizeSp * getResources().getDisplayMetrics().scaledDensity;
    }

    private void applySize() {
        paint.setTextSize(px());
        scaled.setTypeface(paint.getTypeface());
        scaled.setTextSize(px());
        // The stroke is never thinner than 1dp: 17sp at scaledDensity 3 gives 51px text and a
        // 2.8px stroke.
        bar.setStrokeWidth(Math.max(dp(1f), px() * 0.055f));
    }

    private Paint paintFor(float scale) {
        // Near-1 scales reuse the main paint. Otherwise one shared paint is reconfigured on every
        // call, so each result is valid only until the next paintFor call.
        if (Math.abs(scale - 1f) < 0.001f) return paint;
        scaled.setTextSize(px() * scale);
        scaled.setTypeface(paint.getTypeface());
        scaled.setColor(paint.getColor());
        scaled.setAlpha(paint.getAlpha());
        scaled.setAntiAlias(paint.isAntiAlias());
        return scaled;
    }

    private float measure(String s, float scale) {
        if (s == null || s.isEmpty()) return 0f;
        return paint.measureText(s) * scale;
    }

    private float ascentOf(float scale) {
        // Android reports ascent as negative, hence the sign flip.
        return -paint.getFontMetrics().ascent * scale;
    }
    private float descentOf(float scale) {
        return paint.getFontMetrics().descent * scale;
    }

    // ---- API ----
    public void setTextSize(float sp) {
        this.textSizeSp = sp;
        applySize();
        relayout();                       // changing size only needs re-layout
        requestLayout();
        invalidate();
    }

    public void setTextColor(int c) { this.color = c; invalidate(); }

    public void setExpr(Expr.Node node) {
        this.root = node;
        relayout();
        requestLayout();
        invalidate();
    }

    public void setExpr(String expr) {
        try { setExpr(Expr.parse(expr)); }
        catch (Exception e) { this.root = null; relayout(); requestLayout(); invalidate(); }
    }

    private float plainW = Float.MAX_VALUE;   // natural width at real size
    private float fitFactor = 1f;             // shrink factor of the current layout

    /** Build the box tree at real size (no shrinking). */
    private void relayout() {
        // No expression: the width is treated as unbounded.
        if (root == null) { laid = null; plainW = Float.MAX_VALUE; return; }
        laid = FormulaLayout.layout(root, metrics);
        FormulaLayout.place(laid, 0f, 0f, metrics);
        plainW = laid.w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        float maxW = wSize - getPaddingLeft() - getPaddingRight();

        if (root != null && wMode != MeasureSpec.UNSPECIFIED) {
            if (maxW > 0) {
                // A missing layout counts as infinitely wide, forcing the fit path.
                if ((laid == null ? Float.MAX_VALUE : plainW) > maxW) {
                    // Too long for the column: shrink so it fits.
                    FormulaLayout.Fit fit = FormulaLayout.fit(root, metrics, maxW);
                    laid = fit.box;
                    fitFactor = fit.factor;
                    // The layout is placed with the same metrics fit used, so offsets agree with
                    // the shrunk widths.
                    FormulaLayout.place(laid, 0f, 0f,
                            fit.factor == 1f ? metrics : new FormulaLayout.Scaled(metrics, fit.factor));
                } else {
                    // A layout shrunk by an earlier, narrower pass is laid out again at real size.
                    if (laid == null || fitFactor != 1f) relayout();
                    fitFactor = 1f;
                }
            } else {
                if (laid == null || fitFactor != 1f) relayout();
                fitFactor = 1f;
            }
        } else if (laid == null && root != null) {
            relayout();
        }

        int w, h;
        if (laid == null) {
            // Placeholder size when there is nothing to draw.
            w = (int) dp(20); h = (int) dp(26);
        } else {
            w = (int) Math.ceil(laid.w) + getPaddingLeft() + getPaddingRight();
            h = (int) Math.ceil(laid.asc + laid.desc) + getPaddingTop() + getPaddingBottom();
        }
        // Report the content size, limited by the parent's specs.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec),
                             resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (laid == null) return;
        paint.setColor(color);
        bar.setColor(color);
        // A small tolerance avoids re-sizing the paints for float noise around 1.
        boolean shrunk = Math.abs(fitFactor - 1f) > 0.001f;
        if (shrunk) {
            paint.setTextSize(px() * fitFactor);
            bar.setStrokeWidth(Math.max(dp(1f), px() * fitFactor * 0.055f));
        }

        // Start-aligned horizontally, centred vertically.
        float ox = getPaddingLeft() - laid.x;
        float top = getPaddingTop()
                + ((getHeight() - getPaddingTop() - getPaddingBottom()) - (laid.asc + laid.desc)) / 2f;
        // The root's y is the baseline, so the baseline sits laid.asc below the centred top.
        float baseline = top + laid.asc - laid.y;
        drawTree(canvas, laid, ox, baseline);
        // restore real-size paints so later measuring is not shrunk again
        if (shrunk) applySize();
    }

    private void drawTree(Canvas canvas, FormulaLayout.Box b, float ox, float oy) {
        if (b == null) return;
        float x = ox + b.x, y = oy + b.y;
        switch (b.kind) {
            case FormulaLayout.K_TEXT: {
                canvas.drawText(b.text, x, y, paintFor(b.s));
                break;
            }
            case FormulaLayout.K_ROW: {
                // operator glyph between children (op already laid out between).
                if (b.op != null && !b.op.isEmpty()) {
                    // draw the op at the gap: compute x of op from children bounds.
                    float opx = x;
                    // Child x values are root-relative, so the op starts at the right edge of the
                    // left child.
                    if (b.a != null) opx = ox + b.a.x + b.a.w;
                    canvas.drawText(b.op, opx, y, paintFor(b.s));
                }
                drawTree(canvas, b.a, ox, oy);
                drawTree(canvas, b.b, ox, oy);
                break;
            }
            case FormulaLayout.K_DIV: {
                // 3dp matches the 3-unit axis that place uses, since unit() is 1dp.
                float barY = y - dp(3f) * b.s;   // bar above the baseline
                canvas.drawLine(x + dp(1f) * b.s, barY,
                                x + b.w - dp(1f) * b.s, barY, bar);
                drawTree(canvas, b.a, ox, oy);   // numerator (already offset up)
                drawTree(canvas, b.b, ox, oy);   // denominator (already offset down)
                break;
            }
            case FormulaLayout.K_POW: {
                drawTree(canvas, b.a, ox, oy);
                drawTree(canvas, b.b, ox, oy);
                break;
            }
            case FormulaLayout.K_SQRT: {
                float hook = dp(10f) * b.s;
                // The tick rises, dips 1.5dp below the baseline, then climbs to the overline 2dp
                // under the box top.
                float top = y - b.asc;
                float lineY = top + dp(2f) * b.s;
                Path p = new Path();
                p.moveTo(x, y - dp(6f) * b.s);
                p.lineTo(x + dp(3f) * b.s, y - dp(8f) * b.s);
                p.lineTo(x + dp(5.5f) * b.s, y + dp(1.5f) * b.s);
                p.lineTo(x + hook, lineY);
                canvas.drawPath(p, bar);
                canvas.drawLine(x + hook, lineY, x + b.w - dp(1f) * b.s, lineY, bar);
                drawTree(canvas, b.a, ox, oy);
                break;
            }
            case FormulaLayout.K_ABS: {
                // bars drawn as text to match glyph weight.
                canvas.drawText("|", x, y, paintFor(b.s));
                drawTree(canvas, b.a, ox, oy);
                // The closing bar goes at the right edge of the body.
                canvas.drawText("|", ox + b.a.x + b.a.w, y, paintFor(b.s));
                break;
            }
            case FormulaLayout.K_PAREN: {
                // Paren glyphs use the grown scale so they span tall content.
                Paint bp = paintFor(b.s * b.parScale);
                canvas.drawText("(", x, y, bp);
                drawTree(canvas, b.a, ox, oy);
                canvas.drawText(")", ox + b.a.x + b.a.w + dp(1.5f) * b.s, y, bp);
                break;
            }
            case FormulaLayout.K_FUNC: {
                // Draw the function name, then its argument (drawTree draws b.a).
                canvas.drawText(b.text, x, y, paintFor(b.s));
                // This must match the argument offset in FormulaLayout.place for K_FUNC.
                float argx = x + measure(b.text, b.s) + dp(3f) * b.s;
                if ("1".equals(b.op)) {
                    canvas.drawText("(", argx, y, paintFor(b.s));
                    drawTree(canvas, b.a, ox, oy);
                    canvas.drawText(")", ox + b.a.x + b.a.w, y, paintFor(b.s));
                } else {
                    drawTree(canvas, b.a, ox, oy);
                }
                break;
            }
            default: break;
        }
    }

    /** Preferred height (px) for callers. */
    public int idealHeight() {
        // This is the same content height that onMeasure reports.
        if (laid == null) return (int) dp(26);
        return (int) Math.ceil(laid.asc + laid.desc)
                + getPaddingTop() + getPaddingBottom();
    }
}
