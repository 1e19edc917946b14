/*
 * Builds a full-screen dialog of math tools entirely in code, with three tabs: a function plotter,
 * a derivative formula table and a derivative quiz. open() creates the dialog, and render()
 * highlights the chosen tab, clears the shared scrolling body and refills it from renderPlot,
 * renderTable or renderPractice, so every tab switch rebuilds that page from scratch. State that
 * must outlive a rebuild is kept in fields, not views: exprText carries the plotted expression
 * across pages (the table's draw link writes it and jumps to tab 0), and the quiz fields keep the
 * current question and score. On the plot page the keypad, templates, outline rows and buttons all
 * write exprText and call draw(), which hands the text to PlotView and then prints readouts
 * through updateInfo().
 */
package com.rentavan.plan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 数学工具弹层：函数图像、求导公式表、求导练习三个页签；全部用代码构建 View（无 XML 布局）。
 */
public class MathView {

    /* ===== 配色 ===== */
    private static final int C_BG      = 0xFF14161C;  // 底
    /**
     * All colours are ARGB with a full 0xFF alpha, so every background and text colour here is
     * opaque.
     */
    private static final int C_BG2     = 0xFF1C1F27;  // 卡片
    private static final int C_BG3     = 0xFF262A34;  // 输入框/格
    private static final int C_LINE    = 0xFF2C313C;  // 描边
    private static final int C_FG      = 0xFFE8EAF0;  // 主字
    private static final int C_FG2     = 0xFFC3C9D6;  // 次字
    private static final int C_FG3     = 0xFF6B7282;  // 弱字
    private static final int C_TEAL    = 0xFF3ECFAF;  // 青
    private static final int C_PURPLE  = 0xFF7C6CF0;  // 切线
    private static final int C_RED     = 0xFFE05A54;  // 错
    private static final int C_AMBER   = 0xFFE0A94A;  // 导数/提示

    /**
     * The host activity is the context for every view and for dp conversion; nothing is built
     * until open() runs.
     */
    private final Activity act;
    private Dialog dlg;
    private int tab = 0;              // 0 函数图像 1 求导公式 2 求导练习
    /**
     * Filled by build(), and read by render() to recolour the selected tab, so render() must not
     * run before build().
     */
    private TextView[] tabBtn = new TextView[3];
    /**
     * The single container whose children are replaced on every render(); each page-building
     * method only appends to it.
     */
    private LinearLayout body;

    /* ===== 函数图像页状态 ===== */
    private EditText etExpr;          // 函数输入框
    /**
     * The expression shown and plotted when the plot page is built; it persists across tab
     * switches and re-renders because renderPlot() seeds the new EditText from it.
     */
    private String exprText = "sin(x)";
    private PlotView plot;
    /**
     * Reset to 0 by buildKeypad() whenever the plot page is rebuilt, so a re-render always starts
     * on the first key page.
     */
    private int keyPage = 0;          // 当前键盘页：0 / 1
    /**
     * Kept so applyKey() can refill just the keys when switching pages, without rebuilding the
     * rest of the page.
     */
    private LinearLayout keyWrap;     // 键区容器引用，换页时就地重建
    private TextView tvPlotInfo;      // 零点 / 当前点读数 / 切线

    /* ===== 求导练习状态 ===== */
    private Expr.Node quizF;
    private String quizMsg = "";
    /**
     * Running totals for the session; they survive re-renders and tab switches but are not reset
     * by anything shown here.
     */
    private int quizRight = 0, quizAll = 0;
    /**
     * The previous question's source text, used by nextQuiz() only to avoid repeating the same
     * question twice in a row.
     */
    private String quizExpr = "";

    public MathView(Activity a) { this.act = a; }

    /**
     * Converts a dp size to whole pixels using the screen density, truncating the fraction: at
     * density 1.5, dp(7) gives 10.5 and returns 10.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                act.getResources().getDisplayMetrics());
    }

    /**
     * Order matters: build() must create the dialog, tab buttons and body before render() fills
     * them, and show() comes last so the first frame already has content.
     */
    public void open(int initTab) {
        // Clamps the requested tab into 0..2, so open(5) shows the practice tab and open(-1) shows
        // the plot tab.
        tab = Math.max(0, Math.min(2, initTab));
        build();
        render();
        dlg.show();
    }

    /* ===== 构建面板 ===== */
    private void build() {
        // A fresh full-screen, title-less dialog is made on every open(), replacing the previous
        // reference in dlg.
        dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(C_BG);

        // 顶栏：✕ 标题
        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(12), dp(14), dp(8));
        TextView x = new TextView(act);
        x.setText("✕");
        x.setTextSize(22);
        x.setTextColor(C_FG2);
        x.setPadding(dp(6), dp(4), dp(14), dp(4));
        // Dismisses only; the page fields keep their values, so a later open() shows the same
        // expression and quiz score.
        x.setOnClickListener(v -> dlg.dismiss());
        top.addView(x);
        TextView ttl = new TextView(act);
        ttl.setText("数学工具");
        ttl.setTextSize(15);
        ttl.setTextColor(C_FG);
        ttl.setTypeface(Typeface.DEFAULT_BOLD);
        // Width 0 with weight 1 makes the title take all space left after the close button.
        top.addView(ttl, new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(top);

        // tab 行
        LinearLayout tabs = new LinearLayout(act);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(dp(10), 0, dp(10), dp(8));
        String[] names = {"函数图像", "求导公式", "求导练习"};
        for (int i = 0; i < 3; i++) {
            TextView t = new TextView(act);
            t.setText(names[i]);
            t.setTextSize(13.5f);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, dp(8), 0, dp(8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.leftMargin = dp(3);
            lp.rightMargin = dp(3);
            t.setLayoutParams(lp);
            // A final copy of the loop index is needed because the click lambda cannot capture the
            // changing loop variable.
            final int idx = i;
            t.setOnClickListener(v -> {
                tab = idx;
                render();
            });
            tabBtn[i] = t;
            tabs.addView(t);
        }
        root.addView(tabs);

        ScrollView sc = new ScrollView(act);
        // Height 0 with weight 1 gives the scroll area all vertical space below the header and tab
        // row; fillViewport stretches short pages to fill it.
        sc.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
        sc.setFillViewport(true);
        body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(4), dp(12), dp(24));
        sc.addView(body);
        root.addView(sc);

        dlg.setContentView(root);
    }

    /**
     * Recolours the three tab buttons and rebuilds the current page; every click that changes tab
     * or quiz state goes through here.
     */
    private void render() {
        // tab 高亮
        for (int i = 0; i < 3; i++) {
            boolean sel = (i == tab);
            tabBtn[i].setTextColor(sel ? C_BG : C_FG3);
            tabBtn[i].setTypeface(sel ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // Each button gets a new rounded drawable: teal fill with dark bold text when
            // selected, card colour with weak text otherwise.
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(dp(8));
            gd.setColor(sel ? C_TEAL : C_BG2);
            tabBtn[i].setBackground(gd);
        }
        // Clearing first means each render builds a complete page; the page methods never look for
        // views left from a previous render.
        body.removeAllViews();
        if (tab == 0) renderPlot();
        else if (tab == 1) renderTable();
        else renderPractice();
    }

    /* ===== 通用：卡片 / 按钮 ===== */
    private LinearLayout card(String title) {
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(C_BG2);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(12));
        gd.setColor(C_BG2);
        c.setBackground(gd);
        c.setPadding(dp(12), dp(10), dp(12), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(10);
        c.setLayoutParams(lp);
        if (title != null) {
            TextView h = new TextView(act);
            h.setText(title);
            h.setTextSize(12);
            h.setTextColor(C_FG3);
            h.setTypeface(Typeface.DEFAULT_BOLD);
            h.setPadding(0, 0, 0, dp(6));
            c.addView(h);
        }
        return c;
    }

    /**
     * Returns a bold, centred label with a rounded dark fill; callers set the click action and may
     * replace the background, as the teal action buttons do.
     */
    private TextView btn(String label, int textColor) {
        TextView t = new TextView(act);
        t.setText(label);
        t.setTextSize(12.5f);
        t.setTextColor(textColor);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(8));
        gd.setColor(C_BG3);
        t.setBackground(gd);
        return t;
    }

    /* ===== 函数图像页：键区 =====
     * 按 6 列排布，按键由 ExprInput 按当前页给出。 */
    private LinearLayout buildKeypad() {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, dp(2), 0, dp(6));
        keyPage = 0;
        keyWrap = box;
        buildKeysInto(box, 6);
        return box;
    }

    /** 把容器清空后重填当前页的按键，不整页重渲染。 */
    private void buildKeysInto(LinearLayout into, int span) {
        // Emptying the container first lets the same method serve both the first build and each
        // page switch.
        into.removeAllViews();
        // Each entry is a pair: element 0 is the key label shown, element 1 is the text passed to
        // applyKey() when tapped.
        String[][] keys = ExprInput.paddedKeys(span, keyPage);
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            // A new row starts at indices 0, span, 2·span and so on; with span 6 that is 0, 6, 12,
            // and only rows after the first get a top margin.
            if (i % span == 0) {
                row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                if (i > 0) rp.topMargin = dp(5);
                row.setLayoutParams(rp);
                into.addView(row);
            }
            String[] k = keys[i];
            // 占位空槽：画成等宽空白 View
            if (ExprInput.isPad(k)) {
                View spacer = new View(act);
                // The spacer has the same weight and margins as a real key, so a partly filled row
                // keeps its keys at the same width as full rows.
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, dp(36), 1f);
                sp.leftMargin = dp(2);
                sp.rightMargin = dp(2);
                spacer.setLayoutParams(sp);
                row.addView(spacer);
                continue;
            }
            final String ins = k[1];
            // A backspace key is recognised by its inserted text being a single "\b" character,
            // which also decides its red, slightly larger label.
            boolean isDel = "\b".equals(ins);                   // 退格键用红色
            TextView key = new TextView(act);
            key.setText(k[0]);
            key.setTextSize(isDel ? 15 : 14);
            key.setTextColor(isDel ? C_RED : C_FG);
            key.setTypeface(Typeface.DEFAULT_BOLD);
            key.setGravity(Gravity.CENTER);
            key.setPadding(0, dp(9), 0, dp(9));
            key.setBackground(pressable(dp(7)));                 // 按下有反馈
            key.setClickable(true);
            key.setFocusable(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.leftMargin = dp(2);
            lp.rightMargin = dp(2);
            key.setLayoutParams(lp);
            // ins is final so each key's lambda keeps its own insert text.
            key.setOnClickListener(v -> applyKey(ins));
            row.addView(key);
        }
    }

    /* ===== 常用图形模板 =====
     * 3 列排布，模板数据来自 ExprInput；每行在布局完成后拉齐等高。 */
    private static final int TEMPLATE_CELL_H_MIN = 52;
    /**
     * Builds a three-per-row grid of expression templates; tapping one replaces the input text,
     * moves the cursor to its end and plots it.
     */
    private LinearLayout buildTemplates() {
        LinearLayout wrap = new LinearLayout(act);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, 0, 0, dp(6));

        TextView head = new TextView(act);
        head.setText("常用图形（点一下直接画）");
        head.setTextSize(11);
        head.setTextColor(C_FG3);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, dp(4), 0, dp(5));
        wrap.addView(head);

        LinearLayout row = null;
        int n = ExprInput.TEMPLATES.length;
        for (int i = 0; i < n; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                if (i > 0) rp.topMargin = dp(5);
                row.setLayoutParams(rp);
                wrap.addView(row);
            }
            final String expr = ExprInput.TEMPLATES[i];
            // The names array may be shorter than the templates array; a template with no name
            // gets an empty label, which the check below leaves out.
            String namedLabel = i < ExprInput.TEMPLATE_NAMES.length ? ExprInput.TEMPLATE_NAMES[i] : "";
            // 单元格显示公式和名称；点一下填入输入框并画图
            LinearLayout cell = new LinearLayout(act);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(3), dp(8), dp(3), dp(8));
            cell.setMinimumHeight(dp(46));
            cell.setBackground(pressable(dp(7)));   // 整格可点 + 按下反馈
            cell.setClickable(true);
            cell.setFocusable(true);
            FormulaView fv = new FormulaView(act);
            fv.setTextSize(12.5f);
            fv.setTextColor(C_FG);
            // A template that FormulaView cannot display leaves the formula blank, but the cell
            // stays clickable and still plots.
            try { fv.setExpr(expr); } catch (Exception ignore) { }
            cell.addView(fv);
            if (!namedLabel.isEmpty()) {
                TextView lbl = new TextView(act);
                lbl.setText(namedLabel);
                lbl.setTextSize(9.5f);
                lbl.setTextColor(C_FG3);
                lbl.setPadding(0, dp(1), 0, 0);
                cell.addView(lbl);
            }
            cell.setMinimumHeight(dp(TEMPLATE_CELL_H_MIN));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.leftMargin = dp(2);
            lp.rightMargin = dp(2);
            cell.setLayoutParams(lp);
            cell.setOnClickListener(v -> {
                // etExpr is set by renderPlot() before this grid is built, so the guard only
                // matters if a tap arrives without a plot page.
                if (etExpr == null) return;
                etExpr.setText(expr);
                etExpr.setSelection(expr.length());
                exprText = expr;
                draw();
            });
            row.addView(cell);
        }
        // 布局完成后把每行拉到一样高
        equalizeRows(wrap);
        return wrap;
    }

    /** 每行子项等高：post 一帧后取真实测量高度，统一撑到该行最大。 */
    private void equalizeRows(LinearLayout wrap) {
        // Posting defers the work until after the first layout pass, when getHeight() returns
        // measured sizes instead of 0.
        wrap.post(() -> {
            for (int ri = 0; ri < wrap.getChildCount(); ri++) {
                View rv = wrap.getChildAt(ri);
                if (!(rv instanceof LinearLayout)) continue;
                LinearLayout r = (LinearLayout) rv;
                int max = 0;
                for (int i = 0; i < r.getChildCount(); i++) {
                    max = Math.max(max, r.getChildAt(i).getHeight());
                }
                // A row whose children all still report height 0 (not yet laid out) is left alone
                // rather than collapsed to zero.
                if (max <= 0) continue;
                for (int i = 0; i < r.getChildCount(); i++) {
                    View c = r.getChildAt(i);
                    ViewGroup.LayoutParams lp = c.getLayoutParams();
                    // Children already at the row maximum are skipped, which avoids needless
                    // layout requests.
                    if (lp != null && lp.height != max) {
                        lp.height = max;
                        c.setLayoutParams(lp);
                    }
                }
            }
        });
    }

    /* ===== 写法示例：这些写法画出来是什么样 =====
     * 按组列出，每条带一张真实画出的小图；点一下填入输入框并立即画图。 */
    private LinearLayout buildOutline() {
        LinearLayout wrap = new LinearLayout(act);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, dp(10), 0, dp(4));

        TextView head = new TextView(act);
        head.setText("这些写法画出来是什么样");
        head.setTextSize(11);
        head.setTextColor(C_FG3);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, 0, 0, dp(2));
        wrap.addView(head);
        TextView exp = new TextView(act);
        exp.setText("点任意一行直接画。曲线就是它真实的形状，不是示意图。");
        exp.setTextSize(10.5f);
        exp.setTextColor(C_FG3);
        exp.setPadding(0, 0, 0, dp(7));
        wrap.addView(exp);

        ExprOutline.Item[] all = ExprOutline.all();
        int lastGroup = -1;
        for (int i = 0; i < all.length; i++) {
            ExprOutline.Item it = all[i];
            int g = ExprOutline.groupOf(i);
            // Headings follow changes in group index, so a group's items must be contiguous in
            // all() or the same heading would appear again.
            if (g != lastGroup) {
                TextView gh = new TextView(act);
                gh.setText(ExprOutline.GROUPS[g]);
                gh.setTextSize(11.5f);
                gh.setTextColor(C_TEAL);
                gh.setTypeface(Typeface.DEFAULT_BOLD);
                // The first heading gets a smaller top gap because it sits directly under the
                // explanation text.
                gh.setPadding(0, dp(i == 0 ? 2 : 9), 0, dp(4));
                wrap.addView(gh);
                lastGroup = g;
            }
            wrap.addView(outlineRow(it));
        }
        return wrap;
    }

    /** 一条：左侧小图 + 右侧写法、名称、形状说明和提示；点整行填入输入框并画图 */
    private View outlineRow(ExprOutline.Item it) {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setPadding(dp(8), dp(8), dp(8), dp(8));
        r.setBackground(pressable(dp(8)));   // 整行可点 + 按下反馈
        r.setClickable(true);
        r.setFocusable(true);

        MiniPlot mp = new MiniPlot(act);
        // If the sample cannot be parsed or plotted, the exception is dropped and the mini plot
        // stays empty while the row stays usable.
        try { mp.set(Expr.parse(it.sample), it.color); } catch (Exception ignore) { }
        LinearLayout.LayoutParams mpLp = new LinearLayout.LayoutParams(dp(78), dp(56));
        mpLp.rightMargin = dp(10);
        r.addView(mp, mpLp);

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);

        TextView fx = new TextView(act);   // 写法
        fx.setText(it.write);
        fx.setTextSize(14);
        fx.setTextColor(C_FG);
        fx.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        col.addView(fx);

        TextView nm = new TextView(act);
        nm.setText(it.name);
        nm.setTextSize(11.5f);
        nm.setTextColor(it.color);
        nm.setPadding(0, dp(1), 0, 0);
        col.addView(nm);

        TextView shp = new TextView(act);
        shp.setText(it.shape);
        shp.setTextSize(11);
        shp.setTextColor(C_FG2);
        shp.setPadding(0, dp(4), 0, 0);
        col.addView(shp);

        TextView ask = new TextView(act);
        ask.setText("试试：" + it.ask);
        ask.setTextSize(10.5f);
        ask.setTextColor(C_FG3);
        ask.setPadding(0, dp(3), 0, 0);
        col.addView(ask);

        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));

        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.topMargin = dp(4);
        r.setLayoutParams(rlp);

        // Tapping writes the item's written form, not its sample, into the input and exprText, so
        // what is plotted is exactly what the user sees.
        r.setOnClickListener(v -> {
            if (etExpr == null) return;
            etExpr.setText(it.write);
            etExpr.setSelection(it.write.length());
            exprText = it.write;
            draw();
        });
        return r;
    }

    /**
     * Handles one keypad tap: page-switch keys only rebuild the keys; any other key edits the text
     * at the selection, refreshes the bracket hint and redraws unless it was backspace.
     */
    private void applyKey(String ins) {
        if (etExpr == null) return;
        // 切到第 2 页键盘（不动文本）
        if (ExprInput.SWITCH.equals(ins)) { keyPage = 1; buildKeysInto(keyWrap, 6); return; }
        // 切回第 1 页键盘
        if (ExprInput.BACK_TO_NUM.equals(ins)) { keyPage = 0; buildKeysInto(keyWrap, 6); return; }
        // A missing selection reports -1; it then becomes an insertion at the end of the text,
        // with end following start.
        int start = etExpr.getSelectionStart();
        int end = etExpr.getSelectionEnd();
        if (start < 0) start = etExpr.getText().length();
        if (end < 0) end = start;
        ExprInput.R r = ExprInput.insert(etExpr.getText().toString(), start, end, ins);
        etExpr.setText(r.text);
        // The cursor returned by the insert is clamped to 0..text length so setSelection cannot
        // throw on an out-of-range position.
        etExpr.setSelection(Math.max(0, Math.min(r.cursor, etExpr.getText().length())));
        // 括号提醒：任何动作后按当前文本重算缺口，就地更新
        int gap = ExprInput.unclosedParens(r.text);
        updateKeyHint(gap);
        // 退格只改文本，不重画
        if (!"\b".equals(ins)) {
            exprText = etExpr.getText().toString();
            draw();
        }
    }

    /** 括号缺口提示：缺右括号或多出右括号时显示，否则清空 */
    private TextView keyHint;
    /**
     * A positive gap is shown in amber as missing closing brackets, a negative one in red as extra
     * closing brackets, and zero clears the text.
     */
    private void updateKeyHint(int gap) {
        if (keyHint == null) return;
        if (gap > 0) {
            keyHint.setText("缺 " + gap + " 个右括号");
            keyHint.setTextColor(C_AMBER);
        } else if (gap < 0) {
            keyHint.setText("右括号多了 " + (-gap) + " 个");
            keyHint.setTextColor(C_RED);
        } else {
            keyHint.setText("");
        }
    }

    /**
     * Builds the plot page top to bottom (input card, plot card, display toggles, quick
     * templates), then draws exprText and wires the plot's pick callback.
     */
    private void renderPlot() {
        // 表达式输入卡
        LinearLayout exprCard = card("函数表达式");
        EditText et = new EditText(act);
        et.setText(exprText);
        et.setTextColor(C_FG);
        et.setTextSize(15);
        et.setBackgroundColor(C_BG3);
        et.setPadding(dp(10), dp(8), dp(10), dp(8));
        et.setMinHeight(dp(42));
        et.setMaxLines(1);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);   // 文本输入，关闭输入建议
        et.setPrivateImeOptions("nm");
        // Puts the cursor after the restored expression so keypad input appends by default.
        et.setSelection(exprText.length());
        // Stored before the keypad, template and outline builders run, because their taps write
        // into this field.
        etExpr = et;
        exprCard.addView(et);
        TextView hint = new TextView(act);
        hint.setText("可以写 x、pi、e；sin cos tan ln lg sqrt abs exp；2x、3sin(x)、(x+1)(x-1) 都认。\n下面有按键，不用切输入法符号页。");
        hint.setTextSize(11);
        hint.setTextColor(C_FG3);
        hint.setPadding(0, dp(6), 0, dp(8));
        exprCard.addView(hint);
        keyHint = new TextView(act);
        keyHint.setTextSize(11);
        keyHint.setTextColor(C_AMBER);
        keyHint.setPadding(0, dp(2), 0, 0);
        exprCard.addView(keyHint);
        // Sets the bracket hint for the restored text right away instead of waiting for the first
        // key press.
        updateKeyHint(ExprInput.unclosedParens(exprText));
        exprCard.addView(buildKeypad());
        exprCard.addView(buildTemplates());
        exprCard.addView(buildOutline());
        LinearLayout btnRow = new LinearLayout(act);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView go = btn("画出来", C_BG);
        GradientDrawable ggd = new GradientDrawable();
        ggd.setCornerRadius(dp(8));
        ggd.setColor(C_TEAL);
        go.setBackground(ggd);
        go.setOnClickListener(v -> {
            // Reads the field because typing with the system keyboard changes only the EditText;
            // exprText is synced from it here.
            exprText = etExpr.getText().toString();
            draw();
        });
        btnRow.addView(go, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView reset = btn("复位", C_FG2);
        reset.setOnClickListener(v -> {
            // Resets the plot's view and then redraws, so the roots in the readout are recomputed
            // for the reset window.
            if (plot != null) {
                plot.resetView();
                draw();
            }
        });
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, -2, 1f);
        rlp.leftMargin = dp(8);
        reset.setLayoutParams(rlp);
        btnRow.addView(reset);
        exprCard.addView(btnRow);
        // 缩放条
        LinearLayout z = new LinearLayout(act);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setPadding(0, dp(8), 0, 0);
        TextView zp = btn("放大 +", C_FG2);
        zp.setOnClickListener(v -> {
            if (plot != null) plot.zoomBy(0.6);
        });
        z.addView(zp, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView zm = btn("缩小 −", C_FG2);
        LinearLayout.LayoutParams zl = new LinearLayout.LayoutParams(0, -2, 1f);
        zl.leftMargin = dp(8);
        zm.setLayoutParams(zl);
        zm.setOnClickListener(v -> {
            if (plot != null) plot.zoomBy(1.6);
        });
        z.addView(zm);
        exprCard.addView(z);
        body.addView(exprCard);

        // 绘图区卡片
        LinearLayout plotCard = new LinearLayout(act);
        plotCard.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pgd = new GradientDrawable();
        pgd.setCornerRadius(dp(12));
        pgd.setColor(0xFF101319);
        plotCard.setBackground(pgd);
        // Clipping to the rounded background keeps the plot from drawing over the card's corners.
        plotCard.setClipToOutline(true);
        LinearLayout.LayoutParams pcl = new LinearLayout.LayoutParams(-1, dp(300));
        pcl.bottomMargin = dp(10);
        plotCard.setLayoutParams(pcl);
        // A new PlotView is made on every render of this page, replacing the old reference; draw()
        // and the buttons all act on this one.
        plot = new PlotView(act);
        plot.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        plotCard.addView(plot);
        body.addView(plotCard);

        // 显示开关 + 读数 卡
        LinearLayout infoCard = card("显示");
        LinearLayout sw = new LinearLayout(act);
        sw.setOrientation(LinearLayout.HORIZONTAL);
        TextView btnDeriv = btn("导数曲线 f′", C_FG3);
        // Flips the plot's derivative display and matches the button colour to the new state
        // (amber when on), then refreshes the readout.
        btnDeriv.setOnClickListener(v -> {
            if (plot == null) return;
            boolean nv = !plot.isShowDeriv();
            plot.setShowDeriv(nv);
            btnDeriv.setTextColor(nv ? C_AMBER : C_FG3);
            updateInfo();
        });
        sw.addView(btnDeriv, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView btnTan = btn("切线（点图选点）", C_FG3);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f);
        tlp.leftMargin = dp(8);
        btnTan.setLayoutParams(tlp);
        // Same pattern as the derivative toggle: purple when tangents are on, and the readout then
        // includes the picked point's values.
        btnTan.setOnClickListener(v -> {
            if (plot == null) return;
            boolean nv = !plot.isShowTangent();
            plot.setShowTangent(nv);
            btnTan.setTextColor(nv ? C_PURPLE : C_FG3);
            updateInfo();
        });
        sw.addView(btnTan);
        infoCard.addView(sw);
        tvPlotInfo = new TextView(act);
        tvPlotInfo.setTextSize(12);
        tvPlotInfo.setTextColor(C_FG2);
        tvPlotInfo.setPadding(0, dp(8), 0, 0);
        tvPlotInfo.setLineSpacing(dp(3), 1f);
        infoCard.addView(tvPlotInfo);
        body.addView(infoCard);

        // 常用函数
        LinearLayout tplCard = card("常用图像（点一下直接画）");
        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout tr = new LinearLayout(act);
        tr.setOrientation(LinearLayout.HORIZONTAL);
        // A horizontally scrolling row of quick expressions; each button writes its text into both
        // exprText and the field, then plots.
        String[] tpls = {"x^2", "x^3", "1/x", "sqrt(x)", "ln(x)", "exp(x)",
                "sin(x)", "cos(x)", "tan(x)", "abs(x)", "x^2-4", "sin(x)/x", "x^x", "atan(x)"};
        for (String tp : tpls) {
            TextView b = btn(tp, C_TEAL);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-2, -2);
            bl.rightMargin = dp(6);
            b.setLayoutParams(bl);
            b.setOnClickListener(v -> {
                exprText = tp;
                if (etExpr != null) { etExpr.setText(tp); etExpr.setSelection(tp.length()); }
                draw();
            });
            tr.addView(b);
        }
        hs.addView(tr);
        tplCard.addView(hs);
        body.addView(tplCard);

        // Drawn only after plot and tvPlotInfo exist, since draw() returns early without a plot
        // and updateInfo() returns early without the info view.
        draw();
        // Brings the toggle colours in line with whatever state the new PlotView starts in, since
        // the buttons were created grey.
        if (btnDeriv != null && plot != null && plot.isShowDeriv()) btnDeriv.setTextColor(C_AMBER);
        if (btnTan != null && plot != null && plot.isShowTangent()) btnTan.setTextColor(C_PURPLE);
        // The callback's three arguments are ignored; any pick on the plot just rebuilds the
        // readout, which reads the picked point back from the plot.
        plot.setOnPick((a, b, c) -> updateInfo());
    }

    /**
     * Hands exprText to the plot; a non-null return is an error message shown in red, and on
     * success the readout is rebuilt.
     */
    private void draw() {
        if (plot == null) return;
        String err = plot.setExpr(exprText);
        if (err != null) {
            if (tvPlotInfo != null) {
                tvPlotInfo.setTextColor(C_RED);
                tvPlotInfo.setText("画不出来：" + err);
            }
            return;
        }
        // updateInfo() also resets the text colour, clearing the red left by an earlier error.
        updateInfo();
    }

    /**
     * Rebuilds the readout from the plot's current expression: the function, its derivative if the
     * plot has one, roots inside the visible window, and tangent values at the picked point.
     */
    private void updateInfo() {
        if (tvPlotInfo == null || plot == null) return;
        Expr.Node f = plot.expr();
        if (f == null) {
            tvPlotInfo.setText("还没输入函数");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("f(x) = ").append(exprText);
        Expr.Node d = plot.deriv();
        if (d != null) {
            sb.append("\nf′(x) = ").append(Expr.toText(d));
        }
        List<Double> rs = PlotGeom.roots(f, plot.window(), 600);
        if (rs.isEmpty()) {
            sb.append("\n零点：本窗口内没有");
        } else {
            sb.append("\n零点：");
            // At most five roots are listed; with seven found, the first five are shown followed
            // by a note giving the total of 7.
            for (int i = 0; i < rs.size() && i < 5; i++) {
                if (i > 0) sb.append("，");
                sb.append("x=").append(Expr.fmtNum(rs.get(i)));
            }
            if (rs.size() > 5) sb.append(" 等 ").append(rs.size()).append(" 个");
        }
        Double px = plot.tangentX();
        // The picked point is reported only while tangents are shown, even if the plot still holds
        // a point from before they were turned off.
        if (px != null && plot.isShowTangent()) {
            double fv = PlotGeom.safeEval(f, px);
            double k = PlotGeom.slope(f, px);
            sb.append("\n点 x=").append(Expr.fmtNum(px)).append("：f(x)=").append(Expr.fmtNum(fv))
                    .append("，f′=").append(Expr.fmtNum(k));
            // Slopes with magnitude at most 1e-9 count as zero and are described as a horizontal
            // line at the height f(x).
            if (PlotGeom.isFinite(k) && Math.abs(k) > 1e-9) {
                sb.append("，切线 y=").append(Expr.fmtNum(k)).append("x");
                // Intercept from y = kx + b through the point: with x=1, f(x)=1 and slope 2, b = 1
                // − 2 = −1, printed as y=2x−1.
                double b = fv - k * px;
                if (b >= 0) sb.append("+").append(Expr.fmtNum(b));
                else sb.append("−").append(Expr.fmtNum(-b));
            } else if (PlotGeom.isFinite(k)) {
                sb.append("，切线水平 y=").append(Expr.fmtNum(fv));
            }
        }
        tvPlotInfo.setTextColor(C_FG2);
        tvPlotInfo.setText(sb.toString());
    }

    /* ===== 求导公式表：按分组列出，每条可直接画图 ===== */
    private void renderTable() {
        TextView tip = new TextView(act);
        tip.setText("点任意一行 → 直接画它的图像，并叠出它的导数曲线。\n表里每一条都由 MathTest 用「符号求导 + 数值差分」双重验证过，抄错会当场报错。");
        tip.setTextSize(11.5f);
        tip.setTextColor(C_FG3);
        tip.setPadding(dp(4), 0, dp(4), dp(10));
        tip.setLineSpacing(dp(3), 1f);
        body.addView(tip);
        for (Map.Entry<String, List<DerivTable.Row>> e : DerivTable.grouped().entrySet()) {
            LinearLayout c = card(e.getKey() + " · " + e.getValue().size() + " 条");
            for (DerivTable.Row r : e.getValue()) {
                c.addView(rowView(r));
            }
            body.addView(c);
        }
    }

    /** 按下有反馈的背景：按下或聚焦时加深底色并加青色描边，平时为普通底色。 */
    private Drawable pressable(int corner) {
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(corner);
        normal.setColor(C_BG3);
        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadius(corner);
        pressed.setColor(0xFF3C4250);
        pressed.setStroke(dp(1), C_TEAL);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sld.addState(new int[]{android.R.attr.state_focused}, pressed);
        // StateListDrawable uses the first state set that matches, so the empty, catch-all set
        // must be added last or it would hide the pressed and focused looks.
        sld.addState(new int[]{}, normal);
        return sld;
    }

    /** 用 FormulaView 画一个公式；解析失败时退成纯文本。 */
    private View formula(String src, int color, float sp) {
        FormulaView fv = new FormulaView(act);
        fv.setTextSize(sp);
        fv.setTextColor(color);
        fv.setPadding(0, dp(3), 0, 0);
        try {
            fv.setExpr(src);
            return fv;
        } catch (Exception e) {
            TextView tv = new TextView(act);
            tv.setText(src);
            tv.setTextSize(sp);
            tv.setTextColor(color);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            return tv;
        }
    }

    private TextView hintLabel(String s) {
        TextView v = new TextView(act);
        v.setText(s);
        v.setTextSize(10.5f);
        v.setTextColor(C_FG3);
        v.setPadding(dp(6), dp(2), 0, dp(2));
        return v;
    }

    /**
     * Builds one table entry: name with a draw link, the function, a "derivative" marker, the
     * derivative in amber, and an optional note.
     */
    private View rowView(DerivTable.Row r) {
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(8));
        gd.setColor(C_BG3);
        c.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(6);
        c.setLayoutParams(lp);

        LinearLayout nameRow = new LinearLayout(act);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView n = new TextView(act);
        n.setText(r.name);
        n.setTextSize(12);
        n.setTextColor(C_FG3);
        nameRow.addView(n, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView go = new TextView(act);
        go.setText("画图 ›");
        go.setTextSize(11.5f);
        go.setTextColor(C_TEAL);
        go.setTypeface(Typeface.DEFAULT_BOLD);
        go.setPadding(dp(8), 0, dp(2), 0);
        // The draw link only sets exprText and tab 0; render() then builds the plot page, whose
        // input and first draw read that expression.
        go.setOnClickListener(v -> {
            exprText = r.expr;
            tab = 0;
            render();
        });
        nameRow.addView(go);
        c.addView(nameRow);

        c.addView(formula(r.expr, C_FG, 16));
        c.addView(hintLabel("↓ 求导"));
        c.addView(formula(r.der, C_AMBER, 16));
        // An empty note adds nothing; note must not be null since isEmpty() is called on it
        // directly.
        if (!r.note.isEmpty()) {
            TextView nt = new TextView(act);
            nt.setText("· " + r.note);
            nt.setTextSize(11);
            nt.setTextColor(C_FG3);
            nt.setPadding(0, dp(4), 0, 0);
            c.addView(nt);
        }
        return c;
    }

    /* ===== 求导练习：随机抽函数，数值校验答案 ===== */
    private void renderPractice() {
        // Only the first visit creates a question; later renders keep the same one until the next
        // button is pressed.
        if (quizF == null) nextQuiz();

        LinearLayout q = card("算它的导数");
        TextView qf = new TextView(act);
        qf.setText("f(x) =  " + Expr.mathText(quizF));
        qf.setTextSize(19);
        qf.setTextColor(C_FG);
        qf.setTypeface(Typeface.DEFAULT_BOLD);
        qf.setPadding(0, dp(4), 0, dp(10));
        q.addView(qf);

        TextView qit = new TextView(act);
        qit.setText("写下 f′(x)：");
        qit.setTextSize(12);
        qit.setTextColor(C_FG3);
        q.addView(qit);

        EditText ans = new EditText(act);
        ans.setHint("例如 2x+1、cos(x)、1/x");
        ans.setHintTextColor(0xFF4E5565);
        ans.setTextColor(C_FG);
        ans.setTextSize(16);
        ans.setBackgroundColor(C_BG3);
        ans.setPadding(dp(10), dp(8), dp(10), dp(8));
        ans.setMaxLines(1);
        ans.setMinHeight(dp(44));
        ans.setInputType(InputType.TYPE_CLASS_TEXT);
        q.addView(ans);

        LinearLayout br = new LinearLayout(act);
        br.setOrientation(LinearLayout.HORIZONTAL);
        br.setPadding(0, dp(8), 0, 0);
        TextView chk = btn("对答案", C_BG);
        GradientDrawable cgd = new GradientDrawable();
        cgd.setCornerRadius(dp(8));
        cgd.setColor(C_TEAL);
        chk.setBackground(cgd);
        chk.setOnClickListener(v -> {
            String a = ans.getText().toString();
            // Correctness is read from the message prefix, so the ✓ marks in judgeDeriv's results
            // and this check must stay in step.
            quizMsg = judgeDeriv(quizF, a);
            if (quizMsg.startsWith("✓")) quizRight++;
            quizAll++;
            // The whole page is rebuilt to show the result and the new score; the answer field is
            // created again, empty.
            render();
        });
        br.addView(chk, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView nxt = btn("换一题", C_FG2);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(0, -2, 1f);
        nl.leftMargin = dp(8);
        nxt.setLayoutParams(nl);
        // Draws a new question and clears the old result before rebuilding, so the previous
        // verdict does not show under the new function.
        nxt.setOnClickListener(v -> {
            nextQuiz();
            quizMsg = "";
            render();
        });
        br.addView(nxt);
        q.addView(br);
        body.addView(q);

        if (!quizMsg.isEmpty()) {
            LinearLayout res = card("结果");
            TextView r = new TextView(act);
            r.setText(quizMsg);
            r.setTextSize(13);
            r.setTextColor(quizMsg.startsWith("✓") ? C_TEAL : C_RED);
            r.setLineSpacing(dp(4), 1f);
            res.addView(r);
            body.addView(res);
        }

        LinearLayout st = card("本轮");
        TextView s = new TextView(act);
        s.setText("做了 " + quizAll + " 题，对 " + quizRight + " 题"
                + (quizAll > 0 ? ("（正确率 " + (quizRight * 100 / quizAll) + "%）") : ""));
        s.setTextSize(12.5f);
        s.setTextColor(C_FG2);
        st.addView(s);
        body.addView(st);
    }

    /**
     * Picks a random pool entry; if it equals the previous question it moves to the next index,
     * wrapping from the last entry to the first, so the same question never appears twice in a
     * row.
     */
    private void nextQuiz() {
        String[] pool = {"x^2", "x^3", "x^4", "sin(x)", "cos(x)", "tan(x)",
                "exp(x)", "ln(x)", "sqrt(x)", "1/x", "sin(2x)", "cos(3x)",
                "exp(2x)", "ln(1+x^2)", "sqrt(1+x^2)", "x·sin(x)", "x^2·exp(x)",
                "sin(x)/x", "x^2-4x", "atan(x)", "x^3-3x", "exp(sin(x))", "tan(x)/2", "2^x"};
        // Math.random() is below 1, so the index runs from 0 to pool length − 1.
        int i = (int) (Math.random() * pool.length);
        if (pool[i].equals(quizExpr)) i = (i + 1) % pool.length;
        quizExpr = pool[i];
        try {
            quizF = Expr.parse(quizExpr);
        } catch (Exception e) {
            // If a pool entry fails to parse, the question falls back to plain x so quizF is never
            // left null.
            quizF = Expr.parse("x");
        }
    }

    /** 判定 f' 对不对：在若干采样点上比较用户答案与符号求导结果的数值 */
    private String judgeDeriv(Expr.Node f, String userExpr) {
        // Null or blank input returns a message without ✓, so the caller counts it as an attempt
        // but not as correct.
        if (userExpr == null || userExpr.trim().isEmpty()) return "还没写";
        Expr.Node u;
        try {
            u = Expr.parse(userExpr);
        } catch (Expr.ExprError e) {
            return "表达式看不懂：" + e.getMessage();
        }
        Expr.Node tr = Expr.diff(f);
        double[] probes = {-2.3, -1.1, -0.4, 0.6, 1.4, 2.2};
        int ok = 0;
        for (double x : probes) {
            double a = Expr.eval(tr, x);
            double b = Expr.eval(u, x);
            // Points where either value is not finite, or exceeds 1e6 in size, are skipped rather
            // than failed, so asymptotes and domain edges do not decide the verdict.
            if (!PlotGeom.isFinite(a) || !PlotGeom.isFinite(b)) continue;
            if (Math.abs(a) > 1e6 || Math.abs(b) > 1e6) continue;
            ok++;
            // The tolerance is relative for large values and absolute for small ones: with values
            // near 0.5 it is 1e-6, with values near 200 it is 2e-4.
            double mag = Math.max(1, Math.max(Math.abs(a), Math.abs(b)));
            if (Math.abs(a - b) > 1e-6 * mag) {
                return "✗ 不对。\n正确答案：" + Expr.toText(tr)
                        + "\n（你在 x=" + Expr.fmtNum(x) + " 处得到 " + Expr.fmtNum(b) + "，正确是 " + Expr.fmtNum(a) + "）";
            }
        }
        // If every probe was skipped, the answer could not be checked anywhere and is reported as
        // undecidable together with the correct derivative.
        if (ok == 0) return "✗ 无法判定：你的表达式和标准答案没有公共定义域。\n正确答案：" + Expr.toText(tr);
        // When the printed form of the answer matches the printed form of the symbolic derivative,
        // a stronger same-form message is returned; otherwise the answer is accepted as
        // equivalent.
        if (Expr.toText(u).equals(Expr.toText(tr))) return "✓ 正确，而且写法和标准答案一致：" + Expr.toText(tr);
        return "✓ 正确（写法不同但等价）。\n你写的：" + Expr.toText(u) + "\n标准写法：" + Expr.toText(tr);
    }
}
