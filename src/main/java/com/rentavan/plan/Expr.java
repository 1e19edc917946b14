/*
 * Turns a formula in x into a tree of Node objects, then evaluates, differentiates, simplifies and
 * prints that tree. Input first goes through normalize, which maps full-width and typographic
 * characters to ASCII and drops whitespace. It then goes through a recursive-descent Parser whose
 * methods share one read position and call each other from lowest precedence (sums) down to
 * numbers, names and brackets. eval, d0, simplify and text all switch on the node's type tag, and
 * each treats any tag it does not list as a function call. Trees built by d0 and simplify reuse
 * subtrees of their input instead of copying them, and Node fields other than t are public and
 * mutable, so changing a node in one tree can change another.
 */
package com.rentavan.plan;

/**
 * 简易数学表达式引擎：解析字符串形式的单变量表达式，支持代入求值、以及求导。
 *
 * <p>支持语法：变量 {@code x}；数字与小数；{@code + - * / ^}；括号；
 * 常数 {@code pi}、{@code e}；函数 sin cos tan cot sec csc asin acos atan
 * sinh cosh tanh ln lg log10 log2 exp sqrt abs sign floor ceil pow(a,b) min(a,b) max(a,b)。</p>
 *
 * <p>求导为标准符号求导（对 {@code x} 求导），结果再化简常数与 0/1 项。</p>
 */
public class Expr {

    // ---------------------------------------------------------------- 表达式树

    public static final int T_NUM = 1;
    /**
     * Type tags stored in Node.t. T_FUNC is never a case label in eval, d0, simplify or text; it
     * reaches their default branches, which read fn, a and b.
     */
    public static final int T_VAR = 2;
    public static final int T_ADD = 3;
    public static final int T_SUB = 4;
    public static final int T_MUL = 5;
    public static final int T_DIV = 6;
    public static final int T_POW = 7;
    public static final int T_NEG = 8;
    public static final int T_FUNC = 9;

    /** 表达式树节点。用"类型标签 + 字段直接访问"的方式。 */
    public static class Node {
        public final int t;
        public double v;         // 仅 T_NUM
        public String fn;        // 仅 T_FUNC，存函数名（如 "sin"）
        public Node a, b;        // 单参函数和取负用 a，二元运算和两参函数用 a/b

        /**
         * The constructor is package-private, so code outside the package builds nodes only
         * through num, var, bin, neg and fn.
         */
        Node(int t) { this.t = t; }
    }

    /** 表达式写错了。 */
    public static class ExprError extends RuntimeException {
        /**
         * Unchecked, so parse and diff can throw it without callers declaring it.
         */
        public ExprError(String msg) { super(msg); }
    }

    /** 建一个数字节点。 */
    public static Node num(double v) {
        Node n = new Node(T_NUM);
        n.v = v;
        return n;
    }

    /** 建一个变量 x 节点。 */
    public static Node var() {
        return new Node(T_VAR);
    }

    /** 建一个二元节点（t 是 T_ADD / T_SUB / T_MUL / T_DIV / T_POW 之一）。 */
    public static Node bin(int t, Node l, Node r) {
        // The children are stored as given, not copied, so one subtree can sit under several
        // parents.
        Node n = new Node(t);
        n.a = l;
        n.b = r;
        return n;
    }

    /** 建一个取负节点。 */
    public static Node neg(Node x) {
        Node n = new Node(T_NEG);
        n.a = x;
        return n;
    }

    /** 建一个单参函数节点。 */
    public static Node fn(String name, Node arg) {
        // Sets only a; two-argument function nodes are built field by field in parseName and
        // simplify instead.
        Node n = new Node(T_FUNC);
        n.fn = name;
        n.a = arg;
        return n;
    }

    // ----------------------------------------------------- 把字符串读成表达式树

    /**
     * 把字符串解析成表达式树。发现写错了，就抛出带中文提示的 ExprError。
     *
     * @param text 要解析的式子
     * @return 读懂后的表达式树根节点
     */
    public static Node parse(String text) {
        // Null is rejected here; an empty string gets through and fails inside parsePrimary.
        if (text == null) throw new ExprError("表达式为空");
        // normalize has already dropped spaces, so the parser's skipSpace calls find none in text
        // that arrives this way. Error positions therefore count characters of the normalized
        // text, not of the original.
        Parser p = new Parser(normalize(text));
        Node root = p.parseSum();
        p.skipSpace();
        // parseSum stops at the first character it cannot use, so anything left over is an error.
        // For example, "x)" returns x at position 1, and the message reports character 2.
        if (!p.eof()) {
            throw new ExprError("第 " + (p.pos + 1) + " 个字符看不懂：" + p.rest());
        }
        return root;
    }

    /** 轻微预处理：去空白、全角字符转半角、运算符统一化、π 转 pi、x² 转 x^2。 */
    public static String normalize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // Whitespace is removed outright, not treated as a separator. "2 3" therefore
                // becomes the single number 23, not 2 times 3.
                case ' ': case '\t': case '\n': case '\r': case '　': break; // 空白丢掉
                case '＋': sb.append('+'); break;
                // Three dash and minus variants all become the ASCII hyphen the parser recognizes.
                case '\u2013': case '—': case '−': sb.append('-'); break;
                case '×': case '·': case '⋅': case '*': sb.append('*'); break;
                case '÷': sb.append('/'); break;
                case '（': sb.append('('); break;
                case '）': sb.append(')'); break;
                case '，': sb.append(','); break;
                // Expanded to the name "pi", which parseName then resolves to Math.PI.
                case 'π': sb.append("pi"); break;
                // A superscript right after a factor becomes an explicit power: "x²" turns into
                // "x^2".
                case '²': sb.append("^2"); break;
                case '³': sb.append("^3"); break;
                default:
                    // Full-width digits are consecutive code points, so subtracting the full-width
                    // zero gives the digit's offset; '３' becomes '3'.
                    if (c >= '０' && c <= '９') {
                        sb.append((char) ('0' + (c - '０')));
                    } else {
                        // Any other character passes through unchanged. Characters the parser does
                        // not know, such as full-width letters, then fail in parsePrimary.
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    // 就这几个常数名和函数名，区分大小写。
    static boolean isKnownName(String n) {
        // The candidates parseName accepts as a prefix. Matching is case-sensitive, so "Sin" or
        // "X" has no known prefix and is rejected.
        return "x".equals(n) || "pi".equals(n) || "e".equals(n) || isFunc(n);
    }

    public static boolean isFunc(String n) {
        return "sin".equals(n) || "cos".equals(n) || "tan".equals(n)
                || "cot".equals(n) || "sec".equals(n) || "csc".equals(n)
                || "asin".equals(n) || "acos".equals(n) || "atan".equals(n)
                || "sinh".equals(n) || "cosh".equals(n) || "tanh".equals(n)
                || "ln".equals(n) || "lg".equals(n) || "log10".equals(n)
                || "log2".equals(n) || "exp".equals(n) || "sqrt".equals(n)
                || "abs".equals(n) || "sign".equals(n) || "floor".equals(n)
                || "ceil".equals(n) || "pow".equals(n) || "min".equals(n) || "max".equals(n);
    }

    // -------------------------------------------------------------- 代入求值

    /**
     * 把变量 x 替成 v，把整个算式算出一个数来。
     * 函数定义域之外（比如 ln(-1)、sqrt(-1)）返回 NaN，不抛异常。
     *
     * @param n 表达式树
     * @param v 要算的 x 值
     * @return 这个算式在 x=v 时的函数值；无定义时是 NaN
     */
    public static double eval(Node n, double v) {
        // A missing child evaluates to NaN, so a node with a null operand gives NaN for the whole
        // expression.
        if (n == null) return Double.NaN;
        switch (n.t) {
            case T_NUM: return n.v;
            case T_VAR: return v;
            case T_ADD: return eval(n.a, v) + eval(n.b, v);
            case T_SUB: return eval(n.a, v) - eval(n.b, v);
            case T_MUL: return eval(n.a, v) * eval(n.b, v);
            // Plain double arithmetic: 1/x at x=0 gives Infinity and 0/0 gives NaN, with no
            // exception.
            case T_DIV: return eval(n.a, v) / eval(n.b, v);
            case T_POW: return Math.pow(eval(n.a, v), eval(n.b, v));
            case T_NEG: return -eval(n.a, v);
            default:
                double a = eval(n.a, v);
                // One-argument functions get NaN as b, and callFn never reads b for them.
                double b = n.b != null ? eval(n.b, v) : Double.NaN;
                return callFn(n.fn, a, b);
        }
    }

    /** 按函数名计算；不认识的函数返回 NaN。 */
    static double callFn(String f, double a, double b) {
        if ("sin".equals(f)) return Math.sin(a);
        if ("cos".equals(f)) return Math.cos(a);
        if ("tan".equals(f)) return Math.tan(a);
        // cot, sec and csc are reciprocals, so at a zero of tan, cos or sin they give an infinity
        // instead of NaN.
        if ("cot".equals(f)) return 1.0 / Math.tan(a);
        if ("sec".equals(f)) return 1.0 / Math.cos(a);
        if ("csc".equals(f)) return 1.0 / Math.sin(a);
        if ("asin".equals(f)) return (a > 1 || a < -1) ? Double.NaN : Math.asin(a);
        if ("acos".equals(f)) return (a > 1 || a < -1) ? Double.NaN : Math.acos(a);
        if ("atan".equals(f)) return Math.atan(a);
        if ("sinh".equals(f)) return Math.sinh(a);
        if ("cosh".equals(f)) return Math.cosh(a);
        if ("tanh".equals(f)) return Math.tanh(a);
        // The a > 0 test makes ln(0) NaN, where Math.log alone would give negative infinity; lg
        // and log2 follow the same rule.
        if ("ln".equals(f)) return a > 0 ? Math.log(a) : Double.NaN;
        if ("lg".equals(f) || "log10".equals(f)) return a > 0 ? Math.log10(a) : Double.NaN;
        // The base-2 log is the ratio of natural logs, so log2(8) comes out as about 3.
        if ("log2".equals(f)) return a > 0 ? Math.log(a) / Math.log(2) : Double.NaN;
        if ("exp".equals(f)) return Math.exp(a);
        if ("sqrt".equals(f)) return a >= 0 ? Math.sqrt(a) : Double.NaN;
        if ("abs".equals(f)) return Math.abs(a);
        // A NaN argument fails both comparisons and yields 0.
        if ("sign".equals(f)) return a > 0 ? 1 : (a < 0 ? -1 : 0);
        if ("floor".equals(f)) return Math.floor(a);
        if ("ceil".equals(f)) return Math.ceil(a);
        // Only min and max read b. A one-argument min(x) gets NaN as b, and Math.min returns NaN.
        if ("min".equals(f)) return Math.min(a, b);
        if ("max".equals(f)) return Math.max(a, b);
        return Double.NaN;
    }

    // ------------------------------------------------------------ 对 x 求导

    /**
     * 对 x 求导得到导数表达式树，然后再化简一遍（能合并常数、约掉 0/1 就做）。
     */
    public static Node diff(Node n) {
        // d0 builds the derivative with every rule applied literally, for example 3·x^(3−1)·1 for
        // x^3. simplify then folds that into 3·x², which text prints as "3x²".
        return simplify(d0(n));
    }

    static Node d0(Node n) {
        // A null node counts as a constant with derivative 0, matching isConst(null) being true.
        if (n == null) return num(0);
        switch (n.t) {
            case T_NUM: return num(0);
            case T_VAR: return num(1);
            case T_NEG: return neg(d0(n.a));
            case T_ADD: return bin(T_ADD, d0(n.a), d0(n.b));
            case T_SUB: return bin(T_SUB, d0(n.a), d0(n.b));
            // The result links to the original n.a and n.b nodes, not copies.
            case T_MUL: {
                // (fg)' = f'g + fg'
                return bin(T_ADD,
                        bin(T_MUL, d0(n.a), n.b),
                        bin(T_MUL, n.a, d0(n.b)));
            }
            case T_DIV: {
                // (f/g)' = (f'g - fg') / g^2
                return bin(T_DIV,
                        bin(T_SUB, bin(T_MUL, d0(n.a), n.b),
                                bin(T_MUL, n.a, d0(n.b))),
                        bin(T_POW, n.b, num(2)));
            }
            case T_POW: {
                // isConst means "contains no x", so the rule chosen depends on which side holds
                // the variable.
                boolean leftConst = isConst(n.a);
                boolean rightConst = isConst(n.b);
                // Tested first, so a power with both sides constant, such as 2^3, takes this
                // branch. Its d0(n.a) is 0, and simplify reduces the whole product to 0.
                if (rightConst) {
                    // f^c: (f^c)' = c * f^(c-1) * f'
                    return bin(T_MUL, bin(T_MUL, n.b,
                                    bin(T_POW, n.a, bin(T_SUB, n.b, num(1)))),
                            d0(n.a));
                } else if (leftConst) {
                    // a^g: (a^g)' = a^g * ln(a) * g'
                    return bin(T_MUL,
                            bin(T_MUL, n,
                                    fn("ln", n.a)),
                            d0(n.b));
                } else {
                    // f^g: (f^g)' = f^g * (g' ln f + g f'/f)
                    return bin(T_MUL, n,
                            bin(T_ADD,
                                    bin(T_MUL, d0(n.b), fn("ln", n.a)),
                                    bin(T_DIV, bin(T_MUL, n.b, d0(n.a)), n.a)));
                }
            }
            default: {
                String f = n.fn;
                Node a = n.a;
                // The inner derivative is computed before the name is checked, so an unsupported
                // name first differentiates its argument and then throws.
                Node da = d0(a);
                if ("sin".equals(f)) return bin(T_MUL, fn("cos", a), da);
                if ("cos".equals(f)) return bin(T_MUL, neg(fn("sin", a)), da);
                if ("tan".equals(f)) return bin(T_DIV, da, bin(T_POW, fn("cos", a), num(2)));
                if ("cot".equals(f)) return neg(bin(T_DIV, da, bin(T_POW, fn("sin", a), num(2))));
                if ("sec".equals(f)) return bin(T_MUL, bin(T_MUL, fn("sec", a), fn("tan", a)), da);
                if ("csc".equals(f)) return neg(bin(T_MUL, bin(T_MUL, fn("csc", a), fn("cot", a)), da));
                if ("asin".equals(f)) return bin(T_DIV, da, fn("sqrt",
                        bin(T_SUB, num(1), bin(T_POW, a, num(2)))));
                if ("acos".equals(f)) return neg(bin(T_DIV, da, fn("sqrt",
                        bin(T_SUB, num(1), bin(T_POW, a, num(2))))));
                if ("atan".equals(f)) return bin(T_DIV, da, bin(T_ADD, num(1), bin(T_POW, a, num(2))));
                if ("sinh".equals(f)) return bin(T_MUL, fn("cosh", a), da);
                if ("cosh".equals(f)) return bin(T_MUL, fn("sinh", a), da);
                if ("tanh".equals(f)) return bin(T_DIV, da, bin(T_POW, fn("cosh", a), num(2)));
                if ("ln".equals(f)) return bin(T_DIV, da, a);
                // ln(10) is left as a function of a constant; simplify evaluates it to a number.
                if ("lg".equals(f) || "log10".equals(f)) return bin(T_DIV, da, bin(T_MUL, a, fn("ln", num(10))));
                if ("log2".equals(f)) return bin(T_DIV, da, bin(T_MUL, a, fn("ln", num(2))));
                if ("exp".equals(f)) return bin(T_MUL, fn("exp", a), da);
                if ("sqrt".equals(f)) return bin(T_DIV, da, bin(T_MUL, num(2), fn("sqrt", a)));
                if ("abs".equals(f)) return bin(T_MUL, fn("sign", a), da); // x/|x| 在 x=0 处无定义，用 sign
                // These are treated as having derivative 0 everywhere, including at their jumps.
                if ("sign".equals(f) || "floor".equals(f) || "ceil".equals(f)) return num(0);
                if ("min".equals(f) || "max".equals(f)) return num(Double.NaN); // 分段，先不处理
                // Any other function name throws, so diff can fail on a tree that eval accepts.
                throw new ExprError("这个函数不支持求导：" + f);
            }
        }
    }

    /** 这个节点里有没有变量 x（没有就当常数）。 */
    public static boolean isConst(Node n) {
        // Leaves have null children, so a number is constant and the recursion only ends at T_VAR
        // or nulls. Every node of the subtree is visited.
        if (n == null) return true;
        if (n.t == T_VAR) return false;
        return isConst(n.a) && isConst(n.b);
    }

    // --------------------------------------------------------- 化简常数与 0/1

    /**
     * 把表达式化简一下：合并常数、约掉 0/1、归一化幂。
     * 不追求"最漂亮"的写法，只追求"真正算出来的东西看着别太吓人"。
     */
    public static Node simplify(Node n) {
        // Works bottom-up and returns new nodes, except that number and variable leaves, and some
        // children, are returned as they are.
        if (n == null) return num(0);
        switch (n.t) {
            case T_NUM:
            case T_VAR:
                return n;
            case T_NEG: {
                Node c = simplify(n.a);
                if (c.t == T_NUM) return num(-c.v);
                // Double negation cancels: -(-x) becomes x.
                if (c.t == T_NEG) return c.a;
                return neg(c);
            }
            case T_ADD: {
                Node l = simplify(n.a);
                Node r = simplify(n.b);
                // Only two numbers that are direct children are folded. (1 + x) + 2 stays as
                // written, because the left side is an addition, not a number.
                if (isZero(l)) return r;
                if (isZero(r)) return l;
                if (l.t == T_NUM && r.t == T_NUM) return num(l.v + r.v);
                return bin(T_ADD, l, r);
            }
            case T_SUB: {
                Node l = simplify(n.a);
                Node r = simplify(n.b);
                if (isZero(r)) return l;
                // Checked before the number fold, so 0 − 3 becomes a negation of 3 rather than the
                // number −3; text prints both as "-3".
                if (isZero(l)) return neg(r);
                if (l.t == T_NUM && r.t == T_NUM) return num(l.v - r.v);
                // Uses structural equality, so sin(x) − sin(x) becomes 0, but x + 1 − (1 + x) does
                // not.
                if (same(l, r)) return num(0);
                return bin(T_SUB, l, r);
            }
            case T_MUL: {
                return simplifyMul(n);
            }
            case T_DIV: {
                Node l = simplify(n.a);
                Node r = simplify(n.b);
                // A zero numerator yields 0 whatever the denominator is, for example 0/x.
                if (isZero(l)) return num(0);
                if (isOne(r)) return l;
                if (same(l, r)) return num(1);
                // Two numbers are divided only when the quotient is a whole number below 1e9. 6/3
                // becomes 2, but 1/3 stays a division and prints as "1 / 3".
                if (l.t == T_NUM && r.t == T_NUM && r.v != 0) {
                    double q = l.v / r.v;
                    // 能约出整数就约
                    if (Math.rint(q) == q && Math.abs(q) < 1e9) return num(q);
                }
                // A negation is pulled out of the numerator, so (-a)/r becomes -(a/r). The new
                // negation is not simplified again.
                if (l.t == T_NEG) return neg(bin(T_DIV, l.a, r));
                return bin(T_DIV, l, r);
            }
            case T_POW: {
                Node l = simplify(n.a);
                Node r = simplify(n.b);
                // The exponent tests come before the base tests, so 0^0 becomes 1.
                if (isZero(r)) return num(1);
                if (isOne(r)) return l;
                if (isZero(l)) return num(0);
                if (isOne(l)) return num(1);
                // With exponents 0 and 1 already handled, only whole exponents from 2 to 12 are
                // computed: 2^3 becomes 8, while 2^0.5 and 2^13 stay powers.
                if (l.t == T_NUM && r.t == T_NUM &&
                        Math.rint(r.v) == r.v && Math.abs(r.v) <= 12 && r.v >= 0) {
                    return num(Math.pow(l.v, r.v));
                }
                return bin(T_POW, l, r);
            }
            default: {
                Node a = simplify(n.a);
                Node b = n.b == null ? null : simplify(n.b);
                // 常数参数的常数函数直接算出来
                if (a.t == T_NUM && (b == null || b.t == T_NUM) && !Double.isNaN(a.v)) {
                    double v = callFn(n.fn, a.v, b == null ? Double.NaN : b.v);
                    if (!Double.isNaN(v)) return num(v);
                }
                // Built field by field because fn() would drop the second argument b.
                Node out = new Node(T_FUNC);
                out.fn = n.fn;
                out.a = a;
                out.b = b;
                return out;
            }
        }
    }

    // 把一个乘法节点里所有乘积项一次摊平，再把数字挑出来合并，剩下的依次乘起来。
    static Node simplifyMul(Node n) {
        // 先摊平
        java.util.List<Node> factors = new java.util.ArrayList<>();
        // Both sides are simplified first. A simplified side may itself be a product from
        // simplifyMul, and flattening reaches into it.
        flattenMul(simplify(n.a), factors);
        flattenMul(simplify(n.b), factors);
        // 常数合并
        double k = 1.0;
        java.util.List<Node> rest = new java.util.ArrayList<>();
        // Numbers are multiplied into k, and all other factors are kept in their original
        // left-to-right order.
        for (Node f : factors) {
            if (f.t == T_NUM) k *= f.v;
            else if (!isOne(f)) rest.add(f);
        }
        // A zero coefficient discards every factor: 0·sin(x) becomes 0.
        if (k == 0) return num(0);
        if (rest.isEmpty()) return num(k);
        Node out;
        // The coefficient always goes first, which text() prints without a dot before a letter or
        // '('; the other factors keep their left-to-right order.
        if (k == 1) out = rest.get(0);
        else if (k == -1) out = neg(rest.get(0));
        else out = bin(T_MUL, num(k), rest.get(0));
        for (int i = 1; i < rest.size(); i++) {
            out = bin(T_MUL, out, rest.get(i));
        }
        return out;
    }

    /**
     * Depth-first, left before right, so the factors keep the order they had in the written
     * product. Division and negation nodes are not opened.
     */
    static void flattenMul(Node n, java.util.List<Node> out) {
        if (n == null) return;
        if (n.t == T_MUL) {
            flattenMul(n.a, out);
            flattenMul(n.b, out);
        } else {
            out.add(n);
        }
    }

    /**
     * Exact comparison; -0.0 also counts as zero.
     */
    static boolean isZero(Node n) {
        return n != null && n.t == T_NUM && n.v == 0;
    }

    static boolean isOne(Node n) {
        return n != null && n.t == T_NUM && n.v == 1;
    }

    /**
     * Structural equality with no reordering, so x + 1 and 1 + x differ. Numbers compare with ==,
     * so two NaN nodes are never the same.
     */
    static boolean same(Node l, Node r) {
        if (l == null || r == null) return l == r;
        if (l.t != r.t) return false;
        if (l.t == T_NUM) return l.v == r.v;
        if (l.t == T_VAR) return true;
        if (l.t == T_FUNC) {
            if (!l.fn.equals(r.fn)) return false;
        }
        return same(l.a, r.a) && same(l.b, r.b);
    }

    // ----------------------------------------------------- 写回公式（显示用）

    /**
     * 把表达式树写回一串文本，用来显示，例如"x² + 2x + 1"。
     * 0 到 9 的整数指数用 Unicode 上标，减号用 −，乘号用 ·。
     */
    public static String toText(Node n) {
        // Starts at precedence 0, so the outermost expression is never wrapped in brackets.
        return text(n, 0);
    }

    // prec：上一层运算符要求的优先级，数值越大越需要加括号。
    static String text(Node n, int prec) {
        // Precedence levels passed down: 1 for the left side of + and −, 2 for their right side
        // and for product operands, 3 for the numerator and the negated operand, 4 for the
        // denominator and the exponent, 5 for a power base. Each case brackets itself when the
        // level it receives is above its own.
        if (n == null) return "0";
        switch (n.t) {
            case T_NUM: return fmtNum(n.v);
            case T_VAR: return "x";
            case T_ADD: {
                // The right operand gets level 2, so x − (1 + x) keeps its brackets. A left-nested
                // (a + b) + c prints as "a + b + c".
                String s = text(n.a, 1) + " + " + text(n.b, 2);
                return prec > 1 ? "(" + s + ")" : s;
            }
            case T_SUB: {
                // The minus sign written here is one of the characters normalize maps back to '-'.
                String s = text(n.a, 1) + " \u2212 " + text(n.b, 2);
                return prec > 1 ? "(" + s + ")" : s;
            }
            case T_MUL: {
                // 2x 这种数字和东西挨着写，省略 *
                String a = text(n.a, 2), b = text(n.b, 2);
                String s;
                // 后项以数字或负号开头、或是分式时照写 ·，免得读回成 3−sin(3x)、0.6931472^x
                if (n.a.t == T_NUM && n.b.t != T_DIV && !b.matches("[-0-9].*")) {
                    s = a + b; // 2x, -3x
                } else {
                    s = a + "\u00B7" + b;
                }
                return prec > 2 ? "(" + s + ")" : s;
            }
            case T_DIV: {
                // The denominator gets level 4, so a product there is bracketed: 1/(2·x) prints as
                // "1 / (2x)".
                String s = text(n.a, 3) + " / " + text(n.b, 4);
                return prec > 3 ? "(" + s + ")" : s;
            }
            case T_POW: {
                // Level 5 brackets sums, products, quotients and negations used as a base. The POW
                // case never brackets itself, which is why the next line handles nested powers.
                String a = text(n.a, 5);
                // A power or a negative number as the base keeps brackets: (x²)³, (-2)^x.
                if (n.a.t == T_POW || (n.a.t == T_NUM && n.a.v < 0)) a = "(" + a + ")";
                // Whole exponents from 0 to 9 become superscripts: x^2 prints as "x²". x^12 or
                // x^-1 fall back to "^", because sup returns null for them.
                if (n.b.t == T_NUM && Math.rint(n.b.v) == n.b.v) {
                    String sv = sup((long) n.b.v);
                    if (sv != null) return a + sv;
                }
                return a + "^" + text(n.b, 4);
            }
            case T_NEG: {
                // Level 3 brackets a sum or product being negated, as in "-(2x)". The negation
                // itself is bracketed under a quotient or power.
                String s = "-" + text(n.a, 3);
                return prec > 2 ? "(" + s + ")" : s;
            }
            default: {
                // 两参
                if (n.b != null) {
                    // Arguments get level 0 because the function's own brackets already enclose
                    // them.
                    return n.fn + "(" + text(n.a, 0) + ", " + text(n.b, 0) + ")";
                }
                return n.fn + "(" + text(n.a, 0) + ")";
            }
        }
    }

    // Unicode 上标 ⁰¹²...⁹
    static final String[] SUP = {"\u2070", "\u00B9", "\u00B2", "\u00B3", "\u2074",
                                 "\u2075", "\u2076", "\u2077", "\u2078", "\u2079"};
    /**
     * Only single digits have a superscript. Null tells text to fall back to '^' notation.
     */
    static String sup(long v) {
        if (v >= 0 && v <= 9) return SUP[(int) v];
        return null;
    }

    /**
     * 用 Unicode 上标和数学符号写回文本。
     */
    public static String mathText(Node n) {
        // 目前和 toText 一样，上标在 text() 里生成。
        return toText(n);
    }

    public static String fmtNum(double d) {
        if (Double.isNaN(d)) return "无定义";
        if (Double.isInfinite(d)) return d > 0 ? "+∞" : "−∞";
        // 整数显示成整数，不要 .0
        if (Math.rint(d) == d && Math.abs(d) < 1e15) return String.valueOf((long) d);
        // Locale.US makes the decimal separator a '.', whatever the default locale is.
        String s = String.format(java.util.Locale.US, "%.6f", d);
        // 去掉尾部多余的 0
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    // -------------------------------------------------------------- 内部解析器

    static class Parser {
        final String s;
        /**
         * The shared read position, advanced by every parse method. Each one leaves it just after
         * what it consumed.
         */
        int pos;

        Parser(String s) { this.s = s; }

        boolean eof() { return pos >= s.length(); }
        /**
         * Returns '\0' past the end, which matches no operator, so every loop ends at end of
         * input.
         */
        char peek() { return pos < s.length() ? s.charAt(pos) : '\0'; }
        char peek2() { return pos + 1 < s.length() ? s.charAt(pos + 1) : '\0'; }

        void skipSpace() {
            while (pos < s.length() && s.charAt(pos) == ' ') pos++;
        }

        /**
         * At most 8 characters from the current position, for error messages.
         */
        String rest() {
            return s.substring(pos, Math.min(s.length(), pos + 8));
        }

        // sum := term (('+' | '-') term)*
        Node parseSum() {
            // Builds a left-nested tree, so x-1-2 is (x-1)-2.
            Node left = parseTerm();
            while (true) {
                skipSpace();
                char c = peek();
                if (c == '+') { pos++; left = bin(T_ADD, left, parseTerm()); }
                else if (c == '-') { pos++; left = bin(T_SUB, left, parseTerm()); }
                else return left;
            }
        }

        // term := unary (('*' | '/' | juxtaposition-implied*) unary)*
        // 隐含乘法：2x、3(x+1)、xsin(x) 都按乘法处理。
        Node parseTerm() {
            Node left = parseUnary();
            while (true) {
                skipSpace();
                char c = peek();
                // Explicit and implied multiplication share one level and nest to the left, so
                // "x/2x" parses as (x/2)·x, not x/(2·x).
                if (c == '*') { pos++; left = bin(T_MUL, left, parseUnary()); }
                else if (c == '/') { pos++; left = bin(T_DIV, left, parseUnary()); }
                else if (startsPrimary(c)) {
                    // 隐含乘法：下一个字符能开始一个原子值就乘下去
                    left = bin(T_MUL, left, parseUnary());
                } else {
                    return left;
                }
            }
        }

        // 原子或数字/括号开头——意味着后面可以接隐含乘法或函数名
        boolean startsPrimary(char c) {
            // '-' and '+' are excluded, so "2-x" stays a subtraction. '(' is included, so "3(x+1)"
            // and "(x)(x)" multiply.
            return (c >= '0' && c <= '9') || c == '.' || c == '(' || isAlpha(c);
        }

        static boolean isAlpha(char c) {
            // ASCII letters only; any other letter fails in parsePrimary.
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        }

        // unary := ('-' | '+') unary | power
        Node parseUnary() {
            skipSpace();
            // A sign applies to a whole power, so "-x^2" is -(x^2), not (-x)^2.
            if (peek() == '-') {
                pos++;
                return neg(parseUnary());
            }
            if (peek() == '+') {
                pos++;
                return parseUnary();
            }
            return parsePower();
        }

        // power := primary ('^' unary)?
        Node parsePower() {
            Node base = parsePrimary();
            skipSpace();
            if (peek() == '^') {
                pos++;
                // The exponent is parsed as a unary, so powers group to the right and may carry a
                // sign: "2^3^2" is 2^9, and "x^-2" is x^(-2).
                return bin(T_POW, base, parseUnary());
            }
            return base;
        }

        // primary := number | name | name '(' sum [',' sum] ')' | '(' sum ')'
        Node parsePrimary() {
            skipSpace();
            // Reached when input ends after an operator, as in "x+", or is empty.
            if (eof()) throw new ExprError("表达式不完整");
            char c = peek();
            if (c == '(') {
                pos++;
                Node inner = parseSum();
                skipSpace();
                if (peek() != ')') throw new ExprError("括号没有配对");
                pos++;
                return inner;
            }
            // A leading '.' starts a number too, so ".5" is read as 0.5.
            if ((c >= '0' && c <= '9') || c == '.') return parseNumber();
            if (isAlpha(c)) return parseName();
            throw new ExprError("第 " + (pos + 1) + " 个字符看不懂：" + c);
        }

        Node parseNumber() {
            int start = pos;
            while (pos < s.length() && ((s.charAt(pos) >= '0' && s.charAt(pos) <= '9') || s.charAt(pos) == '.')) pos++;
            // 可选科学计数 E
            if (pos < s.length() && s.charAt(pos) == 'E') {
                int save = pos;
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
                if (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                    while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') pos++;
                } else {
                    // Without digits after E, the E is left unread. parseTerm then reads it as a
                    // name, which fails as unknown.
                    pos = save;
                }
            }
            String tok = s.substring(start, pos);
            try {
                return num(Double.parseDouble(tok));
            } catch (Exception e) {
                throw new ExprError("数字写错了：" + tok);
            }
        }

        // name 或 函数 name(args)
        Node parseName() {
            int start = pos;
            while (pos < s.length() && (isAlpha(s.charAt(pos)) || (s.charAt(pos) >= '0' && s.charAt(pos) <= '9'))) pos++;
            String name = s.substring(start, pos);
            // 最长已知名字前缀匹配（区分大小写；处理 "pi"/"sin" 等）
            String best = null;
            // Longest first: "exp" wins over "e", and "log10" is found whole. "xsin(x)" keeps only
            // "x", "x2" reads as x·2, and "sinx" finds "sin" with no '(' after it.
            for (int i = name.length(); i >= 1; i--) {
                String candidate = name.substring(0, i);
                if (isKnownName(candidate)) {
                    best = candidate;
                    break;
                }
            }
            if (best == null) {
                throw new ExprError("不认识的名字：" + name + "（变量只有 x）");
            }
            // best 就是最长的已知名字
            pos = start + best.length(); // 把多读的字符退回
            // Constants and x return at once, so "pi(2)" becomes π·2 through implied
            // multiplication.
            if ("pi".equals(best)) return num(Math.PI);
            if ("e".equals(best)) return num(Math.E);
            if ("x".equals(best)) return var();
            // 函数：必须紧跟 '('
            skipSpace();
            if (peek() != '(') {
                throw new ExprError(best + " 后面要跟括号，例如 " + best + "(x)");
            }
            pos++;
            // Each argument is a full sum. A third argument leaves a ',' where ')' is expected and
            // fails.
            Node a = parseSum();
            skipSpace();
            Node b = null;
            if (peek() == ',') {
                pos++;
                b = parseSum();
                skipSpace();
            }
            if (peek() != ')') throw new ExprError(best + " 的括号没有配对");
            pos++;
            // pow(a,b) 当乘方处理
            if (b != null) {
                // pow(a,b) builds the same tree as a^b, so eval, diff and text cannot tell them
                // apart.
                if ("pow".equals(best)) return bin(T_POW, a, b);
                // Any name given two arguments keeps both. callFn reads b only for min and max.
                Node f = new Node(T_FUNC);
                f.fn = best;
                f.a = a;
                f.b = b;
                return f;
            }
            Node f = new Node(T_FUNC);
            f.fn = best;
            f.a = a;
            return f;
        }
    }
}
