package com.rentavan.plan;

import java.util.ArrayList;
import java.util.List;

/**
 * Formula layout engine. It turns an {@link Expr.Node} AST into a tree of
 * positioned {@link Box}es using box algebra (horizontal row / fraction /
 * superscript / radical), entirely through a {@link Metrics} callback.
 *
 * <p>{@link #fit} re-lays out an over-wide formula at smaller factors so that
 * it fits the given width.
 *
 * <p>Coordinates are local: the layout is placed with the root origin at
 * (0,0). Every {@link Box} records its position; the root's {@link Box#asc}
 * / {@link Box#desc} give the baseline so the whole formula can be vertically
 * centred by the caller.
 */
public class FormulaLayout {

    // -------------------------------------------------------------------------
    // Metrics + result types
    // -------------------------------------------------------------------------

    /** Text measurement supplied by the real renderer. */
    public interface Metrics {
        /** Advance width of {@code s} rendered at {@code scale} x base size. */
        float width(String s, float scale);
        /** Distance from baseline up to the top of the glyphs at this scale. */
        float ascent(float scale);
        /** Distance from baseline down to the descender at this scale. */
        float descent(float scale);
        /** One pixel-ish unit of the base size, used for gaps/padding. */
        float unit();
    }

    /** A laid-out node. Coordinates are relative to the enclosing root. */
    public static class Box {
        public int kind;
        public float x, y;          // position relative to the root origin
        public float w;
        public float asc;           // up from baseline
        public float desc;          // down from baseline
        public float s = 1f;        // font scale relative to the root base size

        // TEXT / FUNC name
        public String text = "";

        // ROW: left op right; DIV: numerator(a) over denominator(b)
        public Box a, b;
        public String op = "";      // operator glyph for ROW / arg separator

        // PAREN: extra scale applied to the glyph for growing tall parens
        public float parScale = 1f;

        public boolean isText() { return kind == K_TEXT; }
    }

    /** Wraps another Metrics to shrink rendering by a constant factor. */
    public static class Scaled implements Metrics {
        public final Metrics base;
        public final float f;
        public Scaled(Metrics base, float factor) { this.base = base; this.f = factor; }
        /**
         * The factor multiplies every scale, so scripts shrink on top of it: at 0.76 an exponent's
         * glyphs use 0.76 * 0.62 = 0.4712 of the base size.
         */
        public float width(String s, float scale) { return base.width(s, scale * f); }
        public float ascent(float scale) { return base.ascent(scale * f); }
        public float descent(float scale) { return base.descent(scale * f); }
        /**
         * unit() is passed through unchanged, so gap and padding terms, which use the node's own
         * scale, do not shrink with the factor.
         */
        public float unit() { return base.unit(); }
    }

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    public static final int K_TEXT = 0;   // leaf: a glyph run
    public static final int K_ROW = 1;    // horizontal: a op b
    public static final int K_DIV = 2;    // a over b with a bar
    public static final int K_POW = 3;    // a ^ b (superscript)
    public static final int K_SQRT = 4;   // radical over a
    public static final int K_FUNC = 5;   // name(args)/name arg (non-sqrt)
    public static final int K_ABS = 6;    // |a|
    public static final int K_PAREN = 7;  // (a), grown to fit height

    /** Shrink factor applied to superscripts. */
    public static final float SCRIPT = 0.62f;

    // -------------------------------------------------------------------------
    // Public entry points
    // -------------------------------------------------------------------------

    /** Lay out {@code root} with no container shrinking. */
    public static Box layout(Expr.Node root, Metrics m) {
        return measure(root, 1f, m);
    }

    /** Result of {@link #fit}: the laid box plus the factor used and overflow flag. */
    public static class Fit {
        public Box box;
        public float factor = 1f;
        public boolean overflow;
    }

    /**
     * Lay out {@code root}, shrinking (re-laying out at a smaller factor) until
     * the total width is <= {@code maxWidth}; if still too wide after reaching
     * the floor, the smallest layout is returned with {@code overflow == true}.
     */
    public static Fit fit(Expr.Node root, Metrics m, float maxWidth) {
        Fit out = new Fit();
        // A null root is shown as "0" at factor 1 with overflow false.
        if (root == null) { out.box = text("0", 1f, m); return out; }
        // A non-positive width counts as no limit: natural layout, factor 1, never overflow.
        if (maxWidth <= 0) { out.box = layout(root, m); return out; }
        // Factors run from 1 down to 0.52 in steps of 0.06, and the first one whose layout fits
        // wins, so there are at most nine full layouts.
        final float[] steps = {1f, .94f, .88f, .82f, .76f, .70f, .64f, .58f, .52f};
        Box box = null;
        // The steps array is never empty, so the loop always runs and box is non-null at the end.
        float used = steps[steps.length - 1];
        for (float f : steps) {
            used = f;
            // Factor 1 uses m itself, so the unshrunk attempt equals layout(root, m).
            Metrics mm = (f == 1f) ? m : new Scaled(m, f);
            box = layout(root, mm);
            // Only the width is checked; the height may still exceed the space.
            if (box.w <= maxWidth) { out.box = box; out.factor = f; out.overflow = false; return out; }
        }
        // Nothing fitted, so box is the 0.52 layout, the smallest one tried.
        out.box = box; out.factor = used; out.overflow = true; return out;
    }

    // -------------------------------------------------------------------------
    // Layout internals
    // -------------------------------------------------------------------------

    /** Lay out a node at a given relative scale. */
    static Box measure(Expr.Node n, float scale, Metrics m) {
        // A null child lays out as "0", the same fallback fit uses for a null root.
        if (n == null) return text("0", scale, m);
        switch (n.t) {
            case Expr.T_NUM: return text(Expr.fmtNum(n.v), scale, m);                        // number
            case Expr.T_VAR: return text("x", scale, m);                                     // variable
            case Expr.T_ADD: return row(measure(n.a, scale, m), " + ", measure(n.b, scale, m), m); // a + b
            case Expr.T_SUB: return row(measure(n.a, scale, m), " − ", measure(n.b, scale, m), m); // a - b
            case Expr.T_MUL: return mul(n, scale, m);                                        // a * b
            case Expr.T_DIV: return div(n, scale, m);                                        // a / b
            // The exponent is measured at SCRIPT scale; a power inside an exponent drops to 0.62 *
            // 0.62 = 0.3844.
            case Expr.T_POW: return powGrouped(n.a, measure(n.b, scale * SCRIPT, m), scale, m); // a ^ b
            // An empty op makes the width just the minus glyph plus the operand.
            case Expr.T_NEG: return row(text("−", scale, m), "", measure(n.a, scale, m), m); // -a
            // Every other node type lands here, including type 9, and func reads n.fn.
            default: return func(n, scale, m);                                               // named function
        }
    }

    public static Box text(String s, float scale, Metrics m) {
        Box b = new Box();
        b.kind = K_TEXT;
        b.text = s == null ? "" : s;
        b.s = scale;
        b.w = m.width(b.text, scale);
        b.asc = m.ascent(scale);
        b.desc = m.descent(scale);
        return b;
    }

    /** {@code left op right} on one text line (op may be empty). */
    static Box row(Box left, String op, Box right, Metrics m) {
        Box b = new Box();
        b.kind = K_ROW;
        b.a = left;
        b.b = right;
        b.op = op == null ? "" : op;
        // The op glyph is measured at the larger child scale, so a 1.0 and 0.62 pair sizes the op
        // at 1.0.
        b.s = Math.max(left.s, right.s);
        b.w = left.w + m.width(b.op, b.s) + right.w;
        b.asc = Math.max(left.asc, right.asc);
        b.desc = Math.max(left.desc, right.desc);
        return b;
    }

    /** Multiplication: drop the dot between a number and an atom, else use ·. */
    static Box mul(Expr.Node n, float scale, Metrics m) {
        Box a = wrapIfNeeded(n.a, scale, m);
        Box b = wrapIfNeeded(n.b, scale, m);
        // Only number-then-atom drops the dot, giving "2x"; "x·2" keeps it, and so does a right
        // factor that starts with a number ("2·3", "2·3^x"), or the digits would run together.
        Expr.Node lead = n.b;
        while (lead != null && lead.t == Expr.T_POW) lead = lead.a;
        boolean juxtapose = isNum(n.a) && atomLike(n.b) && !isNum(lead);
        return row(a, juxtapose ? "" : "·", b, m);
    }

    /** True for a number or unary-negated number leaf. */
    static boolean isNum(Expr.Node n) {
        if (n == null) return false;
        if (n.t == Expr.T_NUM) return true;
        return n.t == Expr.T_NEG && n.a != null && n.a.t == Expr.T_NUM;
    }

    /** Wrap an operand in explicit parens when it is not a safe atom. */
    static Box wrapIfNeeded(Expr.Node n, float scale, Metrics m) {
        Box b = measure(n, scale, m);
        if (atomLike(n)) return b;
        if (n.t == Expr.T_FUNC && "sqrt".equals(n.fn)) return b; // radical is a group
        // A negated number stays bare, like an atom.
        if (n.t == Expr.T_NEG && n.a != null && n.a.t == Expr.T_NUM) return b; // negated number
        return paren(b, scale, m);
    }

    static Box paren(Box inner, float scale, Metrics m) {
        Box b = new Box();
        b.kind = K_PAREN;
        b.a = inner;
        b.s = scale;
        float glyphH = m.ascent(scale) + m.descent(scale);
        float innerH = inner.asc + inner.desc;
        float parW = m.width("(", scale);
        // The glyph grows only when the content is taller than one line, and at most 2.6x: glyph
        // height 20 and inner height 36 give 1.8.
        b.parScale = innerH > glyphH ? Math.min(2.6f, innerH / glyphH) : 1f;
        // Two grown paren glyphs plus 1.5 units of padding; place uses the same padding before the
        // inner box.
        b.w = parW * b.parScale * 2f + m.unit() * 1.5f * scale + inner.w;
        // Each side gets at least half the grown glyph height, so a tall paren is not clipped.
        b.asc = Math.max(inner.asc, glyphH * b.parScale / 2f);
        b.desc = Math.max(inner.desc, glyphH * b.parScale / 2f);
        return b;
    }

    /** Superscript with the base wrapped in parens when it is not an atom. */
    static Box powGrouped(Expr.Node base, Box exp, float scale, Metrics m) {
        // Non-atoms go through wrapIfNeeded, so a base like a+b is drawn in parens before the
        // exponent.
        Box b = atomLike(base) ? measure(base, scale, m) : wrapIfNeeded(base, scale, m);
        // A negative number or a power as the base is bracketed too: (−2)^x, (x²)³.
        if (base != null && (base.t == Expr.T_POW || (isNum(base) && (base.t == Expr.T_NEG || base.v < 0)))) b = paren(b, scale, m);
        return pow(b, exp, scale, m);
    }

    static Box div(Expr.Node n, float scale, Metrics m) {
        Box num = measure(n.a, scale, m);
        Box den = measure(n.b, scale, m);
        Box b = new Box();
        b.kind = K_DIV;
        b.a = num;
        b.b = den;
        b.s = scale;
        // As in place: the bar sits 3 units above the baseline with 1.5 units between it and each
        // part. With unit 2 at scale 1 the bar is 6 above the baseline and each gap is 3.
        float barH = m.unit() * 3f * scale;      // height of the bar above the baseline
        float barGap = barH / 2f;                // vertical gap between the bar and each part
        // Eight units extra, about four on each side once the parts are centred.
        b.w = Math.max(num.w, den.w) + m.unit() * 8f * scale;
        // The numerator stands on the bar and the denominator hangs under it, so the fraction's
        // height is both parts plus two gaps, raised by the bar's height.
        b.asc = num.asc + num.desc + barGap + barH;
        b.desc = den.asc + den.desc + barGap - barH;
        return b;
    }

    /** {@code base ^ exp} with the exponent raised above the base baseline. */
    static Box pow(Box base, Box exp, float scale, Metrics m) {
        Box b = new Box();
        b.kind = K_POW;
        b.a = base;
        b.b = exp;
        b.s = scale;
        // The exponent baseline rises by 42% of the base ascent. Base ascent 20 gives a lift of
        // 8.4; with exponent ascent 12.4 the box ascent is 20.8.
        float lift = base.asc * 0.42f;
        b.w = base.w + exp.w + m.unit() * 1f * scale;
        b.asc = Math.max(base.asc, lift + exp.asc);
        // Only the base's descent counts.
        b.desc = base.desc;
        return b;
    }

    static Box func(Expr.Node n, float scale, Metrics m) {
        String fn = n.fn;
        if ("sqrt".equals(fn)) {
            Box body = measure(n.a, scale, m);
            Box b = new Box();
            b.kind = K_SQRT;
            b.a = body;
            b.s = scale;
            float hook = m.unit() * 10f * scale;               // width of the radical sign
            b.w = hook + body.w + m.unit() * 4f * scale;
            // The ascent is at least 12 units and leaves 3 units above the body for the overline.
            b.asc = Math.max(body.asc + m.unit() * 3f * scale, m.unit() * 12f * scale);
            b.desc = body.desc;
            return b;
        }
        if ("abs".equals(fn)) {
            Box body = measure(n.a, scale, m);
            Box b = new Box();
            b.kind = K_ABS;
            b.a = body;
            b.s = scale;
            float bar = m.width("|", scale);
            b.w = bar * 2f + body.w;
            b.asc = Math.max(body.asc, m.unit() * 9f * scale);
            b.desc = body.desc;
            return b;
        }
        if ("exp".equals(fn)) {
            // exp(x) -> e^x as a real superscript.
            return pow(text("e", scale, m), measure(n.a, scale * SCRIPT, m), scale, m);
        }
        // Two-argument function: name(a, b).
        if (n.b != null) {
            Box a = measure(n.a, scale, m);
            Box b = measure(n.b, scale, m);
            Box call = new Box();
            call.kind = K_FUNC;
            call.text = displayName(fn);
            call.op = "1";
            call.s = scale;
            float fnW = m.width(call.text, scale);
            float sepW = m.width(", ", scale);
            // The name, the gap after it that place adds, and the two parens.
            float nameAndParens = fnW + m.unit() * 3f * scale + m.width("(", scale) + m.width(")", scale);
            call.w = a.w + nameAndParens + sepW + b.w;
            call.asc = Math.max(Math.max(a.asc, b.asc), m.unit() * 9f * scale);
            call.desc = Math.max(a.desc, b.desc);
            // arguments joined as one row "a, b"
            Box args = new Box();
            args.kind = K_ROW;
            args.a = a;
            args.b = b;
            args.op = ", ";
            args.s = scale;
            args.w = a.w + sepW + b.w;
            args.asc = Math.max(a.asc, b.asc);
            args.desc = Math.max(a.desc, b.desc);
            call.a = args;                        // "1" means the argument is drawn in parens
            // This overwrites the width set above with the same sum, now taken from the joined
            // row.
            call.w = nameAndParens + args.w;
            return call;
        }
        // Single-arg named function: name(arg), or "name arg" for a plain number/variable
        Box arg = measure(n.a, scale, m);
        Box b = new Box();
        b.kind = K_FUNC;
        b.text = displayName(fn);
        b.a = arg;
        b.s = scale;
        // n.a must not be null here. Only a bare number or variable is drawn without parens, as in
        // "sin x".
        boolean grouped = !(n.a.t == Expr.T_NUM || n.a.t == Expr.T_VAR);
        b.op = grouped ? "1" : "0"; // 0 => no parens, 1 => draw grouping parens
        float fnW = m.width(b.text, scale);
        float gap = m.unit() * 3f * scale;
        float parens = "0".equals(b.op) ? 0f : m.width("(", scale) + m.width(")", scale);
        b.w = fnW + gap + parens + arg.w;
        b.asc = Math.max(arg.asc, m.unit() * 9f * scale);
        // The descent is at least 2 units even for a shallow argument.
        b.desc = Math.max(arg.desc, m.unit() * 2f * scale);
        return b;
    }

    /** Atom-like nodes never need surrounding parentheses. */
    public static boolean atomLike(Expr.Node n) {
        // A null node counts as an atom, matching measure drawing it as "0".
        if (n == null) return true;
        switch (n.t) {
            case Expr.T_NUM: case Expr.T_VAR: return true;
            // x^2 counts as an atom, so 3*x^2 shows as "3x²".
            case Expr.T_POW: return atomLike(n.a); // a power is as atomic as its base
            // Every named function except pow counts as an atom.
            case Expr.T_FUNC: return !"pow".equals(n.fn);
            default: return false;
        }
    }

    /** User-facing spelling of a function name. */
    public static String displayName(String fn) {
        if ("asin".equals(fn)) return "arcsin";
        if ("acos".equals(fn)) return "arccos";
        if ("atan".equals(fn)) return "arctan";
        if ("log10".equals(fn)) return "lg";
        if ("log2".equals(fn)) return "log₂";
        if ("sign".equals(fn)) return "sgn";
        // Floor and ceil display only their opening bracket glyph as the name.
        if ("floor".equals(fn)) return "⌊";
        if ("ceil".equals(fn)) return "⌈";
        return fn;
    }

    // -------------------------------------------------------------------------
    // Placement
    // -------------------------------------------------------------------------

    /**
     * Place {@code b} so its pen lands at ({@code x}, {@code y}) in the
     * root's local coordinate space (y is the baseline).
     */
    public static void place(Box b, float x, float y, Metrics m) {
        if (b == null) return;
        b.x = x;
        b.y = y;
        switch (b.kind) {
            case K_ROW: {
                place(b.a, x, y, m);
                // The op is measured at b.s, the same as in row, so the right child lands exactly
                // after the op.
                float ox = x + b.a.w + m.width(b.op, b.s);
                place(b.b, ox, y, m);
                break;
            }
            case K_DIV: {
                // Two-line fraction. The bar sits above the baseline; the
                // numerator and denominator are horizontally centred above and
                // below it.
                float gapY = m.unit() * 3f * b.s;
                // The bar axis is 3 units above the baseline; with unit 2 and s 1 it sits at y -
                // 6.
                float axis = y - gapY;
                float barGap = m.unit() * 3f * b.s / 2f;
                // The numerator's descent rests just above the axis and the denominator's ascent
                // just below it.
                float numBase = axis - barGap - b.a.desc;
                float denBase = axis + barGap + b.b.asc;
                // These centring offsets include the 8-unit side margin added in div.
                float numOffset = (b.w - b.a.w) / 2f;
                float denOffset = (b.w - b.b.w) / 2f;
                place(b.a, x + numOffset, numBase, m);
                place(b.b, x + denOffset, denBase, m);
                break;
            }
            case K_POW: {
                place(b.a, x, y, m);
                // This must match the lift in pow, or the exponent drifts from its measured box.
                float lift = b.a.asc * 0.42f;
                place(b.b, x + b.a.w + m.unit() * 1f * b.s, y - lift, m);
                break;
            }
            case K_SQRT: {
                float hook = m.unit() * 10f * b.s;
                place(b.a, x + hook + m.unit() * 1.5f * b.s, y, m);
                break;
            }
            case K_ABS: {
                float bar = m.width("|", b.s);
                place(b.a, x + bar, y, m);
                break;
            }
            case K_PAREN: {
                float parW = m.width("(", b.s) * b.parScale;
                place(b.a, x + parW + m.unit() * 1.5f * b.s, y, m);
                break;
            }
            case K_FUNC: {
                // the name is drawn by the renderer; place the argument box.
                float fx = x + m.width(b.text, b.s) + m.unit() * 3f * b.s;
                if ("1".equals(b.op)) fx += m.width("(", b.s);
                place(b.a, fx, y, m);
                break;
            }
            case K_TEXT:
            default:
                break; // leaf: renderer draws b.text at (x, y)
        }
    }

    // -------------------------------------------------------------------------
    // Placed list (flat)
    // -------------------------------------------------------------------------

    /** Collect every box in the tree (depth-first, root first). */
    public static List<Box> flatten(Box root) {
        List<Box> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    static void collect(Box b, List<Box> out) {
        if (b == null) return;
        // Preorder: a parent comes before its a subtree, then its b subtree.
        out.add(b);
        collect(b.a, out);
        collect(b.b, out);
    }

    /** Linear string of the text content. */
    public static String plain(Box b) {
        if (b == null) return "";
        switch (b.kind) {
            case K_TEXT:  return b.text;
            case K_ROW:   return plain(b.a) + b.op + plain(b.b);
            // A fraction flattens without parens around its parts.
            case K_DIV:   return plain(b.a) + "/" + plain(b.b);
            // The exponent is always wrapped, so "x^(2)" comes out even for a single digit.
            case K_POW:   return plain(b.a) + "^(" + plain(b.b) + ")";
            case K_SQRT:  return "sqrt(" + plain(b.a) + ")";
            case K_ABS:   return "|" + plain(b.a) + "|";
            case K_PAREN: return "(" + plain(b.a) + ")";
            default:      return "1".equals(b.op) ? b.text + "(" + plain(b.a) + ")"
                                                  : b.text + " " + plain(b.a);
        }
    }
}
