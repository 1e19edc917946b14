/*
 * Holds a fixed table of differentiation examples. Each row has a category label, a name, a
 * function, its derivative and a hint. The static cache is filled by build on the first call to
 * all, and grouped and title both read from it. Each Row keeps the raw expression strings and
 * display strings made by pretty, which renames the inverse-trig and log functions and rewrites
 * exp(...) and sqrt(...) calls into e^(...) and √(...) forms.
 */
package com.rentavan.plan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 求导公式表：按类别列出常见函数及其导数 */
public class DerivTable {
    public static class Row {
        /**
         * show and showDer are the display forms of expr and der. A null note becomes an empty
         * string, and a null show or showDer falls back to the raw string.
         */
        public final String group, name, expr, der, note, show, showDer;
        /**
         * The five-argument form derives both display strings by passing the raw strings through
         * pretty.
         */
        public Row(String group, String name, String expr, String der, String note) { this(group, name, expr, der, note, pretty(expr), pretty(der)); }
        public Row(String group, String name, String expr, String der, String note, String show, String showDer) {
            this.group = group; this.name = name; this.expr = expr; this.der = der;
            this.note = note == null ? "" : note; this.show = show == null ? expr : show; this.showDer = showDer == null ? der : showDer;
        }
        /**
         * A null input gives an empty string. The renames run first, then an exp pass, then a sqrt
         * pass over the exp pass's output, so a sqrt nested inside exp is rewritten too.
         */
        static String pretty(String s) {
            if (s == null) return "";
            s = s.replace("asin(", "arcsin(").replace("acos(", "arccos(").replace("atan(", "arctan(")
                 .replace("log10(", "lg(").replace("log2(", "log₂(");
            StringBuilder out = new StringBuilder(); int idx = 0;
            // exp(...) -> e^(...)
            while (idx < s.length()) {
                int p = s.indexOf("exp(", idx);
                if (p < 0) { out.append(s.substring(idx)); break; }
                out.append(s, idx, p);
                // i starts on the '(' of "exp(", so the depth count reaches 1 at once and the loop
                // stops at the matching ')'. For example, "exp(sin(x))" gives p=0 and stops at
                // index 10, so inner is "sin(x)" and the output is "e^(sin(x))".
                int i = p + 3, dep = 0;
                for (; i < s.length(); i++) { char c = s.charAt(i); if (c == '(') dep++; else if (c == ')') { if (--dep == 0) break; } }
                // With no matching ')', i reaches the string length, inner takes the rest, and idx
                // then passes the end, which ends the loop.
                String inner = s.substring(p + 4, Math.min(i, s.length()));
                out.append("e^(").append(inner).append(")");
                // idx moves past the closing parenthesis, so the search resumes after the
                // rewritten call.
                idx = i + 1;
            }
            // sqrt(...) -> √(...)
            String t = out.toString(); out = new StringBuilder(); idx = 0;
            while (idx < t.length()) {
                int p = t.indexOf("sqrt(", idx);
                if (p < 0) { out.append(t.substring(idx)); break; }
                out.append(t, idx, p);
                // p+4 is the '(' of "sqrt(". For example, "1/(2sqrt(x))" becomes "1/(2√(x))".
                int i = p + 4, dep = 0;
                for (; i < t.length(); i++) { char c = t.charAt(i); if (c == '(') dep++; else if (c == ')') { if (--dep == 0) break; } }
                String inner = t.substring(p + 5, Math.min(i, t.length()));
                out.append("√(").append(inner).append(")");
                idx = i + 1;
            }
            return out.toString();
        }
    }

    /**
     * Filled once under the lock in all. After that, the same list object is handed to every
     * caller.
     */
    private static List<Row> rows;
    /** 所有公式（首次调用时构建并缓存） */
    public static synchronized List<Row> all() { if (rows == null) rows = build(); return rows; }
    /**
     * LinkedHashMap keeps groups in the order they first appear in build. Each call makes a new
     * map whose lists hold the shared Row objects.
     */
    public static Map<String, List<Row>> grouped() { Map<String, List<Row>> m = new LinkedHashMap<>(); for (Row r : all()) { List<Row> l = m.get(r.group); if (l == null) { l = new ArrayList<>(); m.put(r.group, l); } l.add(r); } return m; }
    /**
     * Joins the name and the display expression with a full-width colon.
     */
    public static String title(Row r) { return r.name + "：" + r.show; }

    /**
     * The order of rows here sets both the group order and the order of rows within each group in
     * grouped.
     */
    static List<Row> build() {
        List<Row> r = new ArrayList<>();
        // Every row uses the five-argument constructor, so all display strings come from pretty.
        // For example, "asin(x)" shows as "arcsin(x)".
        r.add(new Row("基本初等函数", "常函数", "5", "0", "常数求导为 0（C 视为常系数）"));
        r.add(new Row("基本初等函数", "幂函数 xⁿ", "x^3", "3x^2", "n 次方降一次，系数提前"));
        r.add(new Row("基本初等函数", "根式 √x 与 √(1+x²)", "sqrt(x)", "1/(2sqrt(x))", "√x = x^(1/2)，用幂函数法则"));
        r.add(new Row("基本初等函数", "倒数 1⁄x", "1/x", "-1/x^2", "x^(-1) 求导"));
        r.add(new Row("基本初等函数", "指数 eˣ", "exp(x)", "exp(x)", "唯一求导等于自己的函数"));
        r.add(new Row("基本初等函数", "一般指数 aˣ", "2^x", "2^x·ln(2)", "别漏掉 ln a"));
        r.add(new Row("基本初等函数", "对数 ln x", "ln(x)", "1/x", "定义域 x>0"));
        // pretty renames only "log10(", so "lg(x)" is shown as written.
        r.add(new Row("基本初等函数", "常用对数 lg x", "lg(x)", "1/(x·ln(10))", "lg 是底 10，别当成 ln"));
        r.add(new Row("基本初等函数", "以 2 为底", "log2(x)", "1/(x·ln(2))", "底数越换越要乘 ln a"));
        r.add(new Row("三角函数", "sin", "sin(x)", "cos(x)", "正弦导余弦，符号为正"));
        r.add(new Row("三角函数", "cos", "cos(x)", "-sin(x)", "余弦导负正弦，负号最容易漏"));
        r.add(new Row("三角函数", "tan", "tan(x)", "1/cos(x)^2", "= sec²x = 1+tan²x"));
        r.add(new Row("三角函数", "cot", "cot(x)", "-1/sin(x)^2", "= -csc²x，负号在这"));
        r.add(new Row("三角函数", "sec", "sec(x)", "sec(x)·tan(x)", "sec 求导带 tan"));
        r.add(new Row("三角函数", "csc", "csc(x)", "-csc(x)·cot(x)", "csc 求导带负号"));
        r.add(new Row("三角函数", "arcsin", "asin(x)", "1/sqrt(1-x^2)", "根号里是 1-x²，别写反"));
        r.add(new Row("三角函数", "arccos", "acos(x)", "-1/sqrt(1-x^2)", "与 arcsin 差一个负号"));
        r.add(new Row("三角函数", "arctan", "atan(x)", "1/(1+x^2)", "分母是 1+x²，没有根号"));
        r.add(new Row("双曲函数", "sinh", "sinh(x)", "cosh(x)", "与 sin/cos 不同：这里没有负号"));
        r.add(new Row("双曲函数", "cosh", "cosh(x)", "sinh(x)", "cosh 求导为正"));
        r.add(new Row("双曲函数", "tanh", "tanh(x)", "1/cosh(x)^2", "= sech²x"));
        r.add(new Row("四则运算", "和差", "sin(x)+x^2", "cos(x)+2x", "逐项求导即可"));
        r.add(new Row("四则运算", "数乘", "5·sin(x)", "5·cos(x)", "常数可以提出来"));
        r.add(new Row("四则运算", "乘积法则", "x^2·exp(x)", "2x·exp(x)+x^2·exp(x)", "(uv)′ = u′v + uv′，两项都要写"));
        r.add(new Row("四则运算", "乘积法则·三角", "x·sin(x)", "sin(x)+x·cos(x)", "常见考法"));
        r.add(new Row("四则运算", "商的法则", "sin(x)/x", "(cos(x)·x-sin(x))/x^2", "(u/v)′ = (u′v − uv′)/v²"));
        r.add(new Row("四则运算", "商的法则·常数", "1/(1+x^2)", "-2x/(1+x^2)^2", "分母平方，分子减"));
        r.add(new Row("复合函数（链式）", "sin 套一次", "sin(2x)", "2cos(2x)", "外层导数 × 内层导数"));
        r.add(new Row("复合函数（链式）", "cos 套一次", "cos(x^2)", "-2x·sin(x^2)", "别忘内层 2x"));
        r.add(new Row("复合函数（链式）", "指数套一次", "exp(3x)", "3exp(3x)", "内层系数提前"));
        r.add(new Row("复合函数（链式）", "对数套一次", "ln(1+x^2)", "2x/(1+x^2)", "内层 2x 进分子"));
        r.add(new Row("复合函数（链式）", "根号套一次", "sqrt(1+x^2)", "x/sqrt(1+x^2)", "内层 2x 与 1/2 约掉"));
        r.add(new Row("复合函数（链式）", "arctan 套一次", "atan(2x)", "2/(1+4x^2)", "内层 2x 平方得 4x²"));
        r.add(new Row("复合函数（链式）", "三层复合", "sin(ln(x))", "cos(ln(x))/x", "由外向内逐层剥"));
        r.add(new Row("复合函数（链式）", "三层复合·指数", "exp(sin(x))", "cos(x)·exp(sin(x))", "外层 e^u 不变"));
        r.add(new Row("幂指函数", "xˣ", "x^x", "x^x·(ln(x)+1)", "底和指数都含 x：取对数或写成 e^(x ln x)"));
        r.add(new Row("幂指函数", "x^(sin x)", "x^sin(x)", "x^sin(x)·(cos(x)·ln(x)+sin(x)/x)", "(u^v)′ = u^v (v′ln u + v·u′/u)"));
        r.add(new Row("常考结论", "一阶导为 0", "x^2-4x", "2x-4", "令 f′=0 找驻点：x=2"));
        r.add(new Row("常考结论", "二阶导", "x^3", "3x^2", "再求一次得 6x，可判凹凸"));
        // Both expressions contain exp, so "1/(1+exp(-x))" displays as "1/(1+e^(-x))".
        r.add(new Row("常考结论", "水平渐近线素材", "1/(1+exp(-x))", "exp(-x)/(1+exp(-x))^2", "S 型函数，导数恒正"));
        r.add(new Row("常考结论", "偶函数求导", "cos(x^2)", "-2x·sin(x^2)", "偶函数求导得奇函数，可自查"));
        return r;
    }
}
