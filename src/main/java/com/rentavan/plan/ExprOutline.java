package com.rentavan.plan;

/**
 * "Read the shape" reference. Each entry pairs a short name (抛物线/余弦…) with
 * the expression, the visual clue that names the shape, and the number-picking
 * clue that tells apart look-alikes.
 */
public class ExprOutline {

    /** One row: write this in, here is what to look for. */
    public static class Item {
        public final String write;   // expression to type in
        public final String name;    // short name (+ formal term in gloss)
        public final String shape;   // visual clue to spot it on the plot
        public final String ask;     // number-picking trick to eliminate look-alikes
        public final String sample;  // sample expression to plot
        /**
         * All colours here are opaque (alpha 0xFF), so in a signed int they show as negative
         * literals.
         */
        public final int color;      // 0xAARRGGBB

        public Item(String write, String name, String shape, String ask,
                    String sample, int color) {
            this.write = write;
            this.name = name;
            this.shape = shape;
            this.ask = ask;
            this.sample = sample;
            this.color = color;
        }
    }

    /** Group headings of the outline. */
    public static final String[] GROUPS = {
            "平方 / 开方 / 绝对值 —— 最容易被搞混的三个",
            "指数与对数 —— 长得像但方向相反",
            "三角函数 —— 会来回摆的",
            "其它常用"
    };

    /**
     * @return every item in display order; see {@link #groupOf(int)} for grouping.
     */
    public static Item[] all() {
        // A fresh array is built on every call, so callers may reorder or edit it freely. The
        // order is bound to groupOf(): 5 items for group 0, then 4, then 4, then the last 3.
        // Inserting or removing an item shifts every later group unless groupOf() changes too.
        return new Item[]{
                new Item("x^2", "平方",
                        "抛物线，左右对称，最低点在原点",
                        "x 取 3 和 −3，结果都是 9 —— 所以左右一样高",
                        "x^2", -12660819),
                new Item("sqrt(x)", "开平方（正的）",
                        "只画 x ≥ 0 那半边；从原点往上，越走越慢，像躺下的抛物线",
                        "x=9 时是 3，不是 81；x 填负数画不出来",
                        "sqrt(x)", -11622145),
                new Item("abs(x)", "绝对值",
                        "V 形，尖角在原点；左边那半是 x^2 翻转上来的，但是直的",
                        "x 取 −5 和 5 都是 5 —— 负号被吃掉了",
                        "abs(x)", -2053814),
                new Item("x", "一次函数",
                        "一条斜直线，过原点，斜率 1",
                        "x 每加 1，y 也加 1",
                        "x", -6583041),
                new Item("1/x", "倒数",
                        "两支曲线，永远不碰 x 轴和 y 轴；x 越接近 0 越往上冲",
                        "x=1000 时几乎贴住 x 轴；x=0 画不出来",
                        "1/x", -2074028),
                new Item("exp(x)", "自然指数",
                        "从左边几乎贴着 x 轴，过了原点猛往上冲，比 x^2 快得多",
                        "x=0 时 y=1（不是 0）；x 每加 1，y 乘 2.718",
                        "exp(x)", -12660819),
                new Item("2^x", "二的 x 次方",
                        "形状和 e^x 一样，但涨得慢一点",
                        "x=3 时是 8；x=−1 时是 0.5（不是负数）",
                        "2^x", -11622145),
                new Item("ln(x)", "自然对数",
                        "e^x 的镜像；只画 x > 0，x 很小时往下掉得很凶，之后平缓",
                        "x=1 时 y=0；x=e≈2.718 时 y=1",
                        "ln(x)", -2053814),
                new Item("lg(x)", "常用对数（以 10 为底）",
                        "形状同 ln，但更平；x=10 才到 1",
                        "x=100 时 y=2；x=0 画不出来",
                        "lg(x)", -6583041),
                new Item("sin(x)", "正弦",
                        "在 −1 到 1 之间来回摆，从原点出发先往上",
                        "x=0 时 y=0；最高只到 1，永远超不过",
                        "sin(x)", -12660819),
                new Item("cos(x)", "余弦",
                        "和 sin 一样的波浪，但起点在最高的 1",
                        "x=0 时 y=1（sin 是 0）—— 这是两者唯一好记的区别",
                        "cos(x)", -11622145),
                new Item("tan(x)", "正切",
                        "一段段往上冲的竖条，每段之间断开（那些位置画不出来）",
                        "x 接近 90° 时冲向无穷；它不连续",
                        "tan(x)", -2074028),
                new Item("sin(x)/x", "sinc（抽样函数）",
                        "中间鼓起一个包，两边越来越小地抖动，x=0 处取极限 1",
                        "x 越大越贴住 x 轴；x=0 那点虽然写成分式但值是 1",
                        "sin(x)/x", -2053814),
                new Item("x^3", "立方",
                        "从下往上穿原点，左边在下面、右边在上面（不是对称）",
                        "x=−2 时是 −8 —— 负号保留，和 x^2 不一样",
                        "x^3", -12660819),
                new Item("1/(1+x^2)", "钟形（洛伦兹）",
                        "中间最高 1，两边对称地滑向 0，像一口钟",
                        "x=0 时 y=1；x=±1 时降到 0.5",
                        "1/(1+x^2)", -11622145),
                new Item("x^2*sin(1/x)", "抖动（无限振荡）",
                        "越靠近原点抖得越快，快到画不出来",
                        "x 越小摆动越密；原点附近采样会失真",
                        "x^2*sin(1/x)", -2074028)
        };
    }

    /** Which group an item index falls in: 0–4, 5–8, 9–12, then the rest. */
    public static int groupOf(int index) {
        // These thresholds must match the counts in all(). Negative indexes fall into group 0, and
        // any index past the end falls into group 3.
        if (index < 5) return 0;
        if (index < 9) return 1;
        if (index < 13) return 2;
        return 3;
    }
}
