/*
 * Robolectric tests for the maths features: MathView opened on its plot, table and practice pages
 * in a plain Activity, plus direct checks of PlotGeom, Expr text round trips, FormulaLayout and
 * Linalg. The view helpers search only the latest dialog's view tree, so a MathView page must be
 * open before texts, click or info are used. Plot assertions read the info text starting with
 * "f(x) = ", checked again after each draw, tap, zoom and reset.
 */
package com.rentavan.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MathsTest {

    /** Opens MathView on a page the way MainActivity's 📈 / 📋 / ✍ buttons do. */
    private static MathView open(int tab) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MathView m = new MathView(a);
        m.open(tab);
        return m;
    }

    private static List<View> all(Predicate<View> p) {
        List<View> out = new ArrayList<>();
        walk(ShadowDialog.getLatestDialog().getWindow().getDecorView(), p, out);
        return out;
    }

    private static void walk(View v, Predicate<View> p, List<View> out) {
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), p, out);
        }
    }

    private static List<View> texts(String prefix) {
        return all(v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

    private static void click(String label) {
        // Among views whose text starts with the label, the first one with a click listener is
        // clicked, skipping plain labels with the same text; with no such view the test fails.
        for (View v : texts(label)) if (v.hasOnClickListeners()) { v.performClick(); return; }
        throw new AssertionError("no button " + label);
    }

    private static String info() { return ((TextView) texts("f(x) = ").get(0)).getText().toString(); }

    private static void tap(PlotView p, float x, float y) {
        // A DOWN and an UP at the same point; PlotView sets the picked x on both.
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, a, x, y, 0);
            p.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void plotShowsDerivativeRootsTangentAndFollowsZoom() {
        open(0);
        EditText et = (EditText) all(v -> v instanceof EditText).get(0);
        et.setText("x^2");
        click("画出来");
        // x^2 is expected to give f′ = 2x and a single root at 0 in the default window.
        assertTrue(info(), info().contains("f′(x) = 2x\n零点：x=0"));

        PlotView p = (PlotView) all(v -> v instanceof PlotView).get(0);
        assertTrue(p.isShowTangent());
        PlotGeom.View w = p.window();
        // World (1, 1) is converted with the view's own window so the tap lands at x = 1, where f
        // = 1 and f′ = 2 give the tangent y = 2x − 1.
        tap(p, (float) w.px(1), (float) w.py(1));
        assertTrue(info(), info().contains("点 x=1：f(x)=1，f′=2，切线 y=2x−1"));

        // The roots line follows the window: sin x has 3 roots in [-6, 6], 7 after zooming out.
        click("sin(x)");
        // Inserting sin(x) is expected to leave the cursor after its 6 characters.
        assertEquals(6, et.getSelectionStart());
        assertTrue(info(), info().contains("零点：x=-3.141593，x=0，x=3.141593\n"));
        click("缩小 −");
        assertTrue(info(), info().contains(" 等 7 个"));
        click("复位");
        // After reset the list ends again at 3.141593, the last of the three roots in [-6, 6].
        assertTrue(info(), info().contains("x=3.141593\n"));
    }

    @Test
    public void tableRowOpensThePlotWithThatRow() {
        open(1);
        List<DerivTable.Row> rows = new ArrayList<>();
        for (List<DerivTable.Row> g : DerivTable.grouped().values()) rows.addAll(g);
        int i = 0;
        while (!rows.get(i).expr.equals("2^x")) i++;
        texts("画图 ›").get(i).performClick();
        EditText et = (EditText) all(v -> v instanceof EditText).get(0);
        assertEquals("2^x", et.getText().toString());
        assertEquals(3, et.getSelectionStart());
        // 0.693147 is ln 2, the factor in the derivative of 2^x; the exponential has no zero,
        // hence the empty root line.
        assertTrue(info(), info().startsWith("f(x) = 2^x\nf′(x) = 0.693147·2^x\n零点：本窗口内没有"));
        assertTrue("the f′ curve is drawn", ((PlotView) all(v -> v instanceof PlotView).get(0)).isShowDeriv());
    }

    @Test
    public void practiceJudgesByValueAndAcceptsOtherForms() {
        open(2);
        // Draws new problems, at most 1000 times, until the shown function is x².
        for (int i = 0; i < 1000 && !((TextView) texts("f(x) =").get(0)).getText().toString().equals("f(x) =  x²"); i++) {
            click("换一题");
        }
        // 2x matches the standard form, x+x is equal in value only, and 2 is wrong, so the tally
        // is 3 done and 2 correct.
        String[] answers = {"2x", "x+x", "2"};
        String[] verdicts = {"✓ 正确，而且写法和标准答案一致：2x", "✓ 正确（写法不同但等价）。\n你写的：x + x\n标准写法：2x",
                "✗ 不对。\n正确答案：2x\n"};
        for (int i = 0; i < 3; i++) {
            ((EditText) all(v -> v instanceof EditText).get(0)).setText(answers[i]);
            click("对答案");
            assertEquals(answers[i], 1, texts(verdicts[i]).size());
        }
        assertEquals(1, texts("做了 3 题，对 2 题").size());
    }

    @Test
    public void derivativeTextReadsBackAsTheSameFunction() {
        for (String s : new String[]{"cos(3x)", "2^x"}) {
            Expr.Node d = Expr.diff(Expr.parse(s));
            Expr.Node back = Expr.parse(Expr.toText(d));
            // Values are compared at -2, -1.3 and so on up to 1.5 within 1e-5, so the re-parsed
            // text must match by value, not just by spelling.
            for (double x = -2; x <= 2; x += 0.7) {
                assertEquals(s, Expr.eval(d, x), Expr.eval(back, x), 1e-5);
            }
        }
        assertEquals("3·-sin(3x)", Expr.toText(Expr.diff(Expr.parse("cos(3x)"))));
        assertEquals("6(x²)²·x", Expr.toText(Expr.diff(Expr.parse("(x^2)^3"))));
        assertEquals("(-2)^x", Expr.toText(Expr.simplify(Expr.parse("(-2)^x"))));
    }

    @Test
    public void formulaLayoutKeepsNumbersApartAndPartsInsideTheirBoxes() {
        FormulaLayout.Metrics m = new FormulaLayout.Metrics() {
            // Fixed metrics, with 10 units per character, ascent 8 and descent 2, all scaled, so
            // the layout checks do not depend on fonts.
            public float width(String s, float scale) { return s.length() * 10 * scale; }
            public float ascent(float scale) { return 8 * scale; }
            public float descent(float scale) { return 2 * scale; }
            public float unit() { return 1; }
        };
        assertEquals("2·3^(x)", FormulaLayout.plain(FormulaLayout.layout(Expr.parse("2*3^x"), m)));
        assertEquals("(−2)^(x)", FormulaLayout.plain(FormulaLayout.layout(Expr.parse("(-2)^x"), m)));
        FormulaLayout.Box f = FormulaLayout.layout(Expr.parse("1/x"), m);
        FormulaLayout.place(f, 0, 0, m);
        // After placing at y = 0, the numerator's top must sit at the fraction's top, -asc, and
        // the denominator's bottom at its descent.
        assertEquals("numerator top", -f.asc, f.a.y - f.a.asc, 1e-4);
        assertEquals("denominator bottom", f.desc, f.b.y + f.b.desc, 1e-4);
        FormulaLayout.Box mx = FormulaLayout.layout(Expr.parse("max(x,1)"), m);
        FormulaLayout.place(mx, 0, 0, m);
        // The box must end exactly after the argument box plus one closing parenthesis.
        assertEquals("closing paren ends the box", mx.w, mx.a.x + mx.a.w + m.width(")", 1), 1e-4);

        FormulaView fv = new FormulaView(Robolectric.buildActivity(Activity.class).setup().get());
        fv.setExpr("x^2+3x+sin(x)/(x+1)");
        int wide = View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST);
        fv.measure(wide, 0);
        int full = fv.getMeasuredWidth();
        // A narrow AT_MOST pass between two wide ones must not leave the view stuck at the small
        // width.
        fv.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.AT_MOST), 0);
        fv.measure(wide, 0);
        assertEquals("full size again after a narrow pass", full, fv.getMeasuredWidth());
    }

    @Test
    public void rootsAreSortedFoundByBisectionAndSkipPoles() {
        // The grid step is 13.5 / 600 = 0.0225 and 0 falls between grid points (i ≈ 311.1), so
        // every root, 0 included, has to come from bisection.
        PlotGeom.View w = new PlotGeom.View(-7, 6.5, -3, 3, 400, 300);
        List<Double> rs = PlotGeom.roots(Expr.parse("sin(x)"), w, 600);
        double[] want = {-2 * Math.PI, -Math.PI, 0, Math.PI, 2 * Math.PI};
        assertEquals(want.length, rs.size());
        for (int i = 0; i < want.length; i++) assertEquals(want[i], rs.get(i), 1e-9);

        Expr.Node inv = Expr.parse("1/x");
        // 1/x changes sign across 0, but |f| near the pole exceeds both ends, so no root is
        // reported; sampling splits the curve into 2 segments there.
        assertTrue(PlotGeom.roots(inv, w, 600).isEmpty());
        assertEquals(2, PlotGeom.sample(inv, w, 1).size());
    }

    @Test
    public void linalgShearHasOneRepeatedRootAndRotationComplexRoots() {
        Linalg.Mat shear = Linalg.PRESETS[2], rot = Linalg.PRESETS[3];
        // The shear preset is expected to have the double eigenvalue 1 with a single direction, so
        // v2 is null; the rotation preset has the complex pair 0.71 ± 0.71i.
        assertEquals("1.00（重根）", Linalg.eigenText(shear));
        assertTrue(Linalg.describe(shear).contains("只有 1 条特征方向"));
        assertEquals(null, Linalg.eigen(shear).v2);
        assertEquals("0.71 ± 0.71i（复根）", Linalg.eigenText(rot));
        assertTrue(Linalg.describe(rot).contains("没有实数特征方向"));
    }
}
