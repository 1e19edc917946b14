package com.rentavan.plan;

/**
 * Calculator-style keyboard model for function expression input.
 *
 * Each key is {display label, insertToken}. Inserting a token INSERTS at
 * the cursor (it does not append), so editing mid-expression works. A single
 * backspace removes one textual unit (a function name like "sqrt(", otherwise
 * one character/symbol).
 *
 * Tokens: "\f" = panel-switch sentinel, "\n" = back-to-number-pad sentinel,
 * "@" = cursor placement inside an inserted wrapper (e.g. sin(@)); the '@'
 * is consumed and the cursor lands there.
 */
public class ExprInput {

    /** Cursor placeholder inside an inserted wrapper token; stripped on insert. */
    public static final String CARET = "@";
    /** Panel-switch sentinels. */
    public static final String SWITCH = "\f";
    /**
     * Both sentinels are control characters a user cannot type, so insert() can recognise them and
     * return the text unchanged instead of inserting them.
     */
    public static final String BACK_TO_NUM = "\n";

    /** Quick-template expressions. */
    public static final String[] TEMPLATES = {
            "x^2", "x^3-3x", "1/x", "sin(x)", "cos(x)", "tan(x)",
            "ln(x)", "sqrt(x)", "exp(x)", "abs(x)", "atan(x)",
            "sin(x)/x", "2x+1", "(x+1)(x-1)", "x^3", "1/(1+x^2)"
    };
    /** Human names for the templates, one per entry of TEMPLATES. */
    public static final String[] TEMPLATE_NAMES = {
            "抛物线", "三次函数", "双曲线", "正弦", "余弦", "正切",
            "对数", "根号", "指数", "绝对值", "反正切", "sinc",
            "直线", "双根", "立方", "钟形"
    };

    /** Panel A: number pad. */
    public static final String[][] KEYS_NUM = {
            {"7", "7"}, {"8", "8"}, {"9", "9"}, {"(", "("}, {")", ")"}, {"DEL", "\b"},
            {"4", "4"}, {"5", "5"}, {"6", "6"}, {"x", "x"}, {"^", "^"}, {"÷", "/"},
            {"1", "1"}, {"2", "2"}, {"3", "3"}, {"+", "+"}, {"−", "-"}, {"×", "*"},
            {"0", "0"}, {".", "."}, {"π", "pi"}, {"x²", "x^2"}, {"x³", "x^3"}, {"fn", SWITCH}
    };

    /** Panel B: function library. */
    public static final String[][] KEYS_FN = {
            {"sin", "sin(@)"}, {"cos", "cos(@)"}, {"tan", "tan(@)"}, {"ln", "ln(@)"},
            {"lg", "lg(@)"}, {"√", "sqrt(@)"}, {"asin", "asin(@)"}, {"acos", "acos(@)"},
            {"atan", "atan(@)"}, {"|x|", "abs(@)"}, {"eˣ", "exp(@)"}, {"1/x", "1/(@)"},
            {"x²", "x^2"}, {"x³", "x^3"}, {"pi", "pi"}, {"e", "e"},
            {"·", "*"}, {"DEL", "\b"}, {"123", BACK_TO_NUM}, {"sin(x)", "sin(@)"},
            {"√x", "sqrt(@)"}, {"(x+1)", "(x+1)"}, {"x-1", "x-1"}, {"( )", "(@)"}
    };

    /** Default key grid (the number pad). */
    public static final String[][] KEYS = KEYS_NUM;

    /** Keypad page 0 = number pad, page 1 = function library. */
    public static String[][] page(int which) {
        // Any value other than 0, including negatives, selects the function page.
        return which == 0 ? KEYS_NUM : KEYS_FN;
    }

    /**
     * Pad the page up to the next {perRow} multiple with empty keys; a page that
     * already fills whole rows is returned as is.
     */
    public static String[][] paddedKeys(int perRow, int which) {
        String[][] src = page(which);
        int n = src.length;
        // Rounds n up to a multiple of perRow, e.g. 24 keys with perRow 5 gives 25, one pad cell.
        // perRow must be positive; 0 throws ArithmeticException.
        int total = ((n + perRow - 1) / perRow) * perRow;
        // This returns the shared static array itself, not a copy, so writing into the result
        // changes the page for every caller.
        if (total == n) return src;
        String[][] out = new String[total][];
        System.arraycopy(src, 0, out, 0, n);
        // Pad cells have an empty label, which is what isPad() detects.
        for (int i = n; i < total; i++) out[i] = new String[]{"", ""};
        return out;
    }

    /** True for a missing, malformed or empty padding cell. */
    public static boolean isPad(String[] k) {
        return k == null || k.length < 2 || k[0].isEmpty();
    }

    /**
     * Result of an edit: the new text and the cursor as a char offset into it.
     */
    public static class R {
        public final String text;
        public final int cursor;

        public R(String text, int cursor) {
            this.text = text;
            this.cursor = cursor;
        }
    }

    /**
     * Insert {@code token} into {@code text} at {@code [selStart,selEnd]} and
     * return the new text + new cursor. Handles DEL and CARET placement.
     */
    public static R insert(String text, int selStart, int selEnd, String token) {
        if (text == null) text = "";
        int len = text.length();
        // The selection may come reversed and out of range; e.g. selStart 10 on a 4-char text
        // clamps to 4.
        int a = clamp(Math.min(selStart, selEnd), 0, len);
        int b = clamp(Math.max(selStart, selEnd), 0, len);

        if ("\b".equals(token)) return backspace(text, a, b);

        // Sentinels and noise are never inserted.
        if (SWITCH.equals(token) || BACK_TO_NUM.equals(token) || token == null || token.isEmpty()) {
            // The cursor collapses to the selection start, and any selected text is kept.
            return new R(text, a);
        }

        String left = text.substring(0, a);
        String right = text.substring(b);
        // Only the first '@' is consumed; any later one stays as literal text.
        int caretIdx = token.indexOf(CARET);
        String ins;
        int caretPos;
        if (caretIdx >= 0) {
            ins = token.substring(0, caretIdx) + token.substring(caretIdx + CARET.length());
            // The caret offset inside the token is still correct after the '@' is cut out. For
            // example, "sin(@)" at a=2 inserts "sin()" with the cursor at 6, between the parens.
            caretPos = a + caretIdx;
        } else {
            ins = token;
            // With no caret the cursor lands after the insert, e.g. "x^2" at 0 gives 3.
            caretPos = a + ins.length();
        }
        return new R(left + ins + right, caretPos);
    }

    /**
     * Delete-one: a selection is deleted wholesale; otherwise remove the textual
     * unit immediately before the cursor (whole function name + its trailing
     * "(", else a single char/symbol). Codepoint-safe for astral glyphs.
     */
    public static R backspace(String text, int selStart, int selEnd) {
        if (text == null) text = "";
        int len = text.length();
        int a = clamp(Math.min(selStart, selEnd), 0, len);
        int b = clamp(Math.max(selStart, selEnd), 0, len);

        if (a != b) {
            return new R(text.substring(0, a) + text.substring(b), a);
        }
        if (a == 0) return new R(text, 0);

        String left = text.substring(0, a);
        // Only text left of the cursor is checked, so a cursor right after "sin(" deletes all 4
        // chars.
        int fnLen = funcPrefixLen(left);
        if (fnLen > 0) {
            int start = a - fnLen;
            return new R(text.substring(0, start) + text.substring(a), start);
        }
        // An astral glyph is a surrogate pair; charCount returns 2 there, so half a pair is never
        // left behind.
        int cpLen = Character.charCount(left.codePointBefore(left.length()));
        int start = a - cpLen;
        return new R(text.substring(0, start) + text.substring(a), start);
    }

    /**
     * If {@code s} ends with a built-in function name immediately followed by
     * "(", return the length of that whole token ("sqrt("=5, "log("=4) so it is
     * deleted as one unit; otherwise 0. Longer names are tried first; a left word
     * boundary is enforced so "xsin(" is NOT eaten — the last char before the
     * name must not be a letter.
     */
    static int funcPrefixLen(String s) {
        if (s == null || s.isEmpty() || !s.endsWith("(")) return 0;
        String head = s.substring(0, s.length() - 1);
        // Matching ignores case, so "SIN(" is also removed as one unit.
        String lower = head.toLowerCase();
        for (String f : FUNCS) {
            if (lower.endsWith(f)) {
                int start = head.length() - f.length();
                // A name at the very start of s needs no boundary check.
                if (start > 0) {
                    char prev = head.charAt(start - 1);
                    // Digits, operators and non-ASCII characters count as a boundary, so "2sin("
                    // loses "sin(". "xsin(" matches nothing and backspace removes only "(".
                    if (isLetter(prev)) continue; // e.g. "xsin" — not our word boundary
                }
                // The +1 covers the trailing "(".
                return f.length() + 1;
            }
        }
        return 0;
    }

    /**
     * A name that ends with a shorter one is listed before it (arcsin, asin, then sin). The letter
     * check in funcPrefixLen also rejects the shorter match.
     */
    private static final String[] FUNCS = {
            "arcsin", "arccos", "arctan",
            "asin", "acos", "atan", "sqrt", "abs", "exp",
            "sin", "cos", "tan", "log", "ln", "lg"
    };

    private static boolean isLetter(char c) {
        // ASCII only; other letters count as a word boundary.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Open-minus-close "(" balance in {@code s} (nonneg on well-formed input).
     * ASCII and full-width parens both count.
     */
    public static int unclosedParens(String s) {
        if (s == null) return 0;
        int bal = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Full-width parens count here, but closeParens appends only ASCII ')'.
            if (c == '(' || c == '\uFF08') bal++;
            else if (c == ')' || c == '\uFF09') bal--;
        }
        return bal;
    }

    /**
     * Auto-complete: append the missing closing parens so "(3-1" becomes "(3-1)".
     * Empty/balanced input is returned unchanged.
     */
    public static String closeParens(String s) {
        if (s == null) s = "";
        int n = unclosedParens(s);
        // Surplus closers (negative balance) are left as is, not removed.
        if (n <= 0) return s;
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < n; i++) sb.append(')');
        return sb.toString();
    }

    /**
     * Assumes lo <= hi.
     */
    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
