/*
 * Builds vocabulary quiz items from a list of word entries and grades the answers. build asks make
 * for each target word in every allowed mode to find which ones it supports, picks one at random,
 * and builds the real item. The targets themselves are the distractor pool, topped up from the
 * fallback list. make hands off to one generator per mode, and each returns null when the word
 * lacks a needed field or too few distractors can be found. Choice items are graded by
 * judgeChoice; typed answers go through judgeText, whose near misses (one edit or one adjacent
 * swap) nearHint turns into a message. Every method is static and nothing is shared between calls.
 */
package com.rentavan.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 按课本训练的出题引擎（纯 Java）。
 *
 * 支持 5 种题型（见各 M_* 常量）：中英/英中选择、拼写打出、例句填空、词性判断。
 * 给定"本次要考的单词列表 + 用作干扰项的池"，逐词出题。
 */
public class EngTrain {

    /** 一个词条的最小信息。 */
    public static class W {
        public final int id;
        public final String w;
        public final String ph;
        public final String pos;
        public final String cn;
        public final String ex;        // 例句原文（可空）
        public final String exCn;      // 例句中文（可空）

        public W(int id, String word, String phonetic, String pos,
                 String meaning, String example, String exampleMeaning) {
            this.id = id;
            // Every text field goes through nz, so later code calls isEmpty, equals and contains
            // without null checks; an empty string marks a missing value.
            this.w = nz(word);
            this.ph = nz(phonetic);
            this.pos = nz(pos);
            this.cn = nz(meaning);
            this.ex = nz(example);
            this.exCn = nz(exampleMeaning);
        }

        static String nz(String s) { return s == null ? "" : s; }

        /** 仅纯英文单词（拼写题适用）：长度 3..16 且只含字母。 */
        public boolean spellable() {
            // Only ASCII letters pass, so a word with an apostrophe, hyphen, space or accented
            // letter, or one shorter than 3 or longer than 16, gets no spelling item.
            if (w.length() < 3 || w.length() > 16) return false;
            for (int i = 0; i < w.length(); i++) {
                char c = w.charAt(i);
                boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
                if (!ok) return false;
            }
            return true;
        }
    }

    /** 一道题。 */
    public static class Item {
        /**
         * Holds one of the M_* constants chosen by make.
         */
        public int mode;
        /** 题干主行（中文意思 / 单词 / 例句+空 / 词性题的单词）。 */
        public String prompt = "";
        /** 副行（音标 / 词性 / 音标+字母数+首字母 / 释义）。 */
        public String sub = "";
        /** 选择题选项；非选择题为 null。 */
        public String[] options;
        /** 选择题正确索引；非选择题为 -1。 */
        public int answer = -1;
        /** 标准答案文本（拼写/填空据此判定）。 */
        public String answerText = "";
        /** 附加说明（填空题为例句中文）。 */
        public String tail = "";
        /** 关联词条。 */
        public W word;

        /**
         * Spelling and cloze items leave options null, so this is what separates choice grading
         * from text grading.
         */
        public boolean isChoice() { return options != null && options.length > 0; }
    }

    // ---------------- 题型常量 ----------------
    public static final int M_EC = 1;      // 英译中：英文→中文意思
    public static final int M_CE = 2;      // 中译英：中文意思→选英文
    public static final int M_SPELL = 3;   // 拼写：中文意思+首字母→打出单词
    public static final int M_CLOZE = 4;   // 例句填空：例句挖空→填单词
    public static final int M_POS = 5;     // 词性：看单词→选词性

    /** 判定结果：精确=0 / 接近(几乎对，需定向提醒精确拼写)=1 / 错=2。 */
    public static final int J_RIGHT = 0;
    public static final int J_NEAR = 1;
    public static final int J_WRONG = 2;

    /**
     * 生成一道题。
     * @param mode 题型常量(M_*)
     * @param w 目标词
     * @param dist 用作干扰项/词性选项的池（不足自动用 fallbackDist）
     * @param fallbackDist 降级池（如全局词库）；可与 dist 相同
     * @param rng 随机源（可注入固定种子便于测试）
     * @return 出题结果；该词无法支持此题型时返回 null
     */
    public static Item make(int mode, W w, List<W> dist, List<W> fallbackDist, Random rng) {
        // Any mode value outside the five constants also yields null.
        if (w == null) return null;
        switch (mode) {
            case M_EC: return ec(w, dist, fallbackDist, rng);
            case M_CE: return ce(w, dist, fallbackDist, rng);
            case M_SPELL: return spell(w);
            case M_CLOZE: return cloze(w);
            case M_POS: return posQ(w, dist, fallbackDist, rng);
            default: return null;
        }
    }

    /** 英译中：4 选 1（4 个中文意思）。要求目标与干扰均有释义。 */
    static Item ec(W w, List<W> dist, List<W> fb, Random rng) {
        if (w.cn.isEmpty()) return null;
        // true selects the distractor branch that filters by Chinese meaning instead of by English
        // word and part of speech.
        List<W> dm = distractors(w, dist, fb, rng, 3, true);
        if (dm.size() < 3) return null;
        Item q = new Item();
        q.mode = M_EC;
        q.word = w;
        q.prompt = w.w;
        q.sub = w.ph.isEmpty() ? "" : "/" + w.ph + "/";
        q.options = new String[4];
        // The correct option goes into a random slot from 0 to 3, and the other three slots take
        // the distractors in the order they came back.
        q.answer = rng.nextInt(4);
        q.options[q.answer] = w.cn;
        q.answerText = w.cn;
        int k = 0;
        // k advances only when a slot is filled; with answer 2, slots 0, 1 and 3 get dm[0], dm[1]
        // and dm[2].
        for (int i = 0; i < 4; i++) if (i != q.answer) q.options[i] = dm.get(k++).cn;
        return q;
    }

    /** 中译英：4 选 1（4 个英文词）。要求目标与干扰均有单词。 */
    static Item ce(W w, List<W> dist, List<W> fb, Random rng) {
        if (w.cn.isEmpty() || w.w.isEmpty()) return null;
        // false selects the English-word branch, which prefers distractors with the target's part
        // of speech.
        List<W> dw = distractors(w, dist, fb, rng, 3, false);
        if (dw.size() < 3) return null;
        Item q = new Item();
        q.mode = M_CE;
        q.word = w;
        q.prompt = w.cn;
        q.sub = w.pos.isEmpty() ? "" : "（" + w.pos + "）";
        q.options = new String[4];
        q.answer = rng.nextInt(4);
        q.options[q.answer] = w.w;
        q.answerText = w.w;
        int k = 0;
        for (int i = 0; i < 4; i++) if (i != q.answer) q.options[i] = dw.get(k++).w;
        return q;
    }

    /** 拼写：给中文意思 + 首字母 + 字母数，要求打出完整单词。 */
    static Item spell(W w) {
        if (!w.spellable() || w.cn.isEmpty()) return null;
        Item q = new Item();
        q.mode = M_SPELL;
        q.word = w;
        q.prompt = w.cn;
        StringBuilder hint = new StringBuilder();
        // The hint is the first letter followed by one middle dot per remaining letter; for
        // "apple" the hint is "a" plus four dots and the line reports 5 letters.
        hint.append(w.w.charAt(0));
        for (int i = 1; i < w.w.length(); i++) hint.append('·');
        q.sub = (w.ph.isEmpty() ? "" : "/" + w.ph + "/   ")
                + w.w.length() + " 个字母   " + hint;
        q.answerText = w.w;
        return q;
    }

    /** 例句填空：把例句中目标词挖空，要求填上单词。 */
    static Item cloze(W w) {
        if (w.ex.isEmpty() || w.w.isEmpty()) return null;
        // Returns null when the word never appears as a whole word; an example that only contains
        // "apples" gives no cloze for "apple".
        String blanked = blankOut(w.ex, w.w);
        if (blanked == null) return null;
        Item q = new Item();
        q.mode = M_CLOZE;
        q.word = w;
        q.prompt = blanked;
        q.sub = w.cn;                  // 提示词义
        q.answerText = w.w;
        // May be empty when the entry has no translated example.
        q.tail = w.exCn;               // 例句中文
        return q;
    }

    /** 词性缩写 → 中文名（n.→名词 等）。 */
    public static String posName(String pos) {
        if (pos == null) return "";
        // Dots are removed after trimming, so "n.", "n" and " n. " all match, and "v.t." becomes
        // "vt"; the comparison is case-sensitive, so "N." gives an empty result.
        String p = pos.trim().replace(".", "");
        if (p.equals("n")) return "名词";
        if (p.equals("v")) return "动词";
        if (p.equals("vt")) return "及物动词";
        if (p.equals("vi")) return "不及物动词";
        if (p.equals("adj")) return "形容词";
        if (p.equals("adv")) return "副词";
        if (p.equals("prep")) return "介词";
        if (p.equals("conj")) return "连词";
        if (p.equals("pron")) return "代词";
        if (p.equals("num")) return "数词";
        if (p.equals("art")) return "冠词";
        if (p.equals("int")) return "感叹词";
        if (p.equals("aux")) return "助动词";
        if (p.equals("abbr")) return "缩写";
        return "";
    }

    /** 词性判断：问词性，选项为常见词性。 */
    static Item posQ(W w, List<W> dist, List<W> fb, Random rng) {
        if (w.pos.isEmpty()) return null;
        // Used to fill up the wrong options when the pool offers fewer than three other tags.
        String[] all = {"n.", "v.", "adj.", "adv.", "prep.", "conj.", "pron.", "num."};
        // 选项：本池出现过的词性 + 常见词性，去重，取 3 个错项
        List<String> wrong = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // The pool is used alone once it has at least 20 entries, otherwise only the fallback list
        // is scanned; the two are not merged here.
        List<W> src = dist.size() >= 20 ? dist : fb;
        for (W s : src) {
            // Collects distinct raw tag strings in pool order, so "n." and "n" count as different
            // tags.
            if (!s.pos.isEmpty() && !seen.contains(s.pos)) seen.add(s.pos);
        }
        for (String p : seen) {
            // Exact string comparison with the target tag; the first three differing tags seen are
            // kept.
            if (!p.equals(w.pos) && wrong.size() < 3) wrong.add(p);
        }
        for (String p : all) {
            if (!p.equals(w.pos) && wrong.size() < 3 && !wrong.contains(p)) wrong.add(p);
        }
        if (wrong.size() < 3) return null;
        Item q = new Item();
        q.mode = M_POS;
        q.word = w;
        q.prompt = w.w;
        q.sub = w.cn;                  // 提示词义
        q.options = new String[4];
        q.answer = rng.nextInt(4);
        // The raw tag text is both the option and the answer, for example "n.", not the name from
        // posName.
        q.options[q.answer] = w.pos;
        q.answerText = w.pos;
        int k = 0;
        for (int i = 0; i < 4; i++) if (i != q.answer) q.options[i] = wrong.get(k++);
        return q;
    }

    // ---------------- 干扰项 ----------------

    /**
     * 从 dist 中挑 k 个干扰项（排除目标自身、去重、意思/拼写不与目标相同或子串包含）。
     * dist 不足 4k 时追加 fb。干扰项彼此也不重复。
     */
    static List<W> distractors(W w, List<W> dist, List<W> fb,
                               Random rng, int k, boolean checkMeaning) {
        List<W> out = new ArrayList<>();
        // Working on a copy keeps the caller's list unchanged when the fallback is appended.
        List<W> pool = new ArrayList<>(dist);
        // With k = 3, the fallback is added when dist has fewer than 12 entries; entries present
        // in both lists are then caught by the duplicate checks below.
        if (pool.size() < k * 4) pool.addAll(fb);
        // A fresh random visiting order per call, so different distractors come up each time; the
        // loop stops as soon as k are collected.
        int[] order = shuffled(pool.size(), rng);
        for (int oi : order) {
            if (out.size() >= k) break;
            W cand = pool.get(oi);
            // The target is excluded both by id and by a case-insensitive match on its word, which
            // also covers a copy of it coming from the fallback.
            if (cand.id == w.id) continue;
            if (cand.w.equalsIgnoreCase(w.w)) continue;
            if (checkMeaning) {
                if (cand.cn.isEmpty()) continue;
                if (cand.cn.equals(w.cn)) continue;
                // Containment in either direction rejects near synonyms: with a target meaning
                // that is a substring of a candidate's meaning, that candidate is skipped.
                if (cand.cn.contains(w.cn) || w.cn.contains(cand.cn)) continue;
                if (containsCn(out, cand.cn)) continue;
            } else {
                if (cand.w.isEmpty()) continue;
                // 优先用与目标"同词性"的词做英选干扰项
                // 目标无词性时放行；不足 k 个同词性时，最后一个名额才允许异词性兜底
                boolean samePos = samePos(w.pos, cand.pos);
                if (!samePos) {
                    // With k = 3, the first two distractors must share the target's part of
                    // speech, and only the third slot accepts a different one; a candidate of
                    // another part of speech skips the meaning-containment check.
                    if (out.size() < k - 1) continue; // 还有 ≥2 个名额，严格卡词性
                } else if (!cand.cn.isEmpty() && !w.cn.isEmpty()
                        && (cand.cn.contains(w.cn) || w.cn.contains(cand.cn))) {
                    // 同词性也不能跟目标中文"相互包含"（防 absorb/absorption、忠/忠于 这类同义）
                    continue;
                }
                if (containsW(out, cand.w)) continue;
            }
            out.add(cand);
        }
        // May hold fewer than k entries; every caller treats that as "cannot build" and returns
        // null.
        return out;
    }

    /** 词性主类等同（取 , ; / 分隔的首段）。任一为空视为匹配。 */
    static boolean samePos(String a, String b) {
        // Only the first segment before a comma, semicolon or slash is compared, trimmed and
        // case-sensitive: "n., v." and "n." match, "v." and "vt." do not.
        if (a.isEmpty() || b.isEmpty()) return true;
        return a.split("[,;/]")[0].trim().equals(b.split("[,;/]")[0].trim());
    }
    /** 中文意思是否已在列表中（完全相等）。 */
    static boolean containsCn(List<W> list, String m) {
        for (W o : list) if (o.cn.equals(m)) return true;
        return false;
    }
    static boolean containsW(List<W> list, String w) {
        for (W o : list) if (o.w.equalsIgnoreCase(w)) return true;
        return false;
    }
    static int[] shuffled(int n, Random rng) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = i;
        // Fisher–Yates shuffle: each step swaps position i with a random position from 0 to i; n =
        // 0 gives an empty array.
        for (int i = n - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int t = a[i]; a[i] = a[j]; a[j] = t;
        }
        return a;
    }

    // ---------------- 例句挖空 ----------------

    /** 把例句中（不区分大小写、整词边界）的目标词替换为 ______。找不到返 null。 */
    public static String blankOut(String example, String word) {
        if (example == null || word == null || word.isEmpty()) return null;
        int idx = findWord(example, word);
        if (idx < 0) return null;
        // Only the first whole-word occurrence is blanked, and the text around it keeps its
        // original case.
        return example.substring(0, idx) + "______" + example.substring(idx + word.length());
    }

    /** 在 s 中查找独立的 word（整词，大小写不敏感），返回起始索引，找不到 -1。 */
    static int findWord(String s, String word) {
        String ls = s.toLowerCase();
        String lw = word.toLowerCase();
        int i = 0;
        while (true) {
            i = ls.indexOf(lw, i);
            if (i < 0) return -1;
            // Boundaries are checked on the original string and only ASCII letters count as word
            // characters, so in "apple's" the word "apple" still matches.
            boolean bL = i == 0 || !isLetter(s.charAt(i - 1));
            boolean bR = i + word.length() >= s.length() || !isLetter(s.charAt(i + word.length()));
            if (bL && bR) return i;
            // Moving on by one after a match inside a longer word: in "pineapple apple", the hit
            // at 4 fails the left boundary and the hit at 10 is returned.
            i++;
        }
    }
    static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    // ---------------- 判定 ----------------

    /** 选择题判定。返 J_RIGHT/J_WRONG。 */
    public static int judgeChoice(Item it, int pick) {
        // A null item or one without options always grades as wrong.
        if (it == null || !it.isChoice()) return J_WRONG;
        return pick == it.answer ? J_RIGHT : J_WRONG;
    }

    /** 拼写/填空判定：精确=J_RIGHT；接近(1 字符内容差错)=J_NEAR；其它=J_WRONG。 */
    public static int judgeText(Item it, String input) {
        if (it == null) return J_WRONG;
        // Both sides are normalized, so "Apple." typed for "apple" is exact.
        String t = norm(it.answerText);
        String in = norm(input);
        // An empty answer text is never right, even when the input is empty too.
        if (t.isEmpty()) return J_WRONG;
        if (t.equals(in)) return J_RIGHT;
        // Answer "apple" with input "aple" passes edit1; "appel" needs two substitutions and fails
        // here, but the swap check on the next branch catches it.
        if (Math.abs(t.length() - in.length()) <= 1 && edit1(t, in)) return J_NEAR;
        // 邻位颠倒：长度一致且仅差相邻两字母（单次 swap1）；避免双 swap 误判为"接近"
        if (t.length() == in.length() && swap1(t, in)) return J_NEAR;
        return J_WRONG;
    }

    /** 两串长度相同且仅有一对相邻字符颠倒 → true（判"写反了"，如 exmaple↔example）。 */
    static boolean swap1(String t, String in) {
        if (t == null || in == null || t.length() != in.length()) return false;
        int n = t.length(), i = 0;
        while (i < n && t.charAt(i) == in.charAt(i)) i++;
        if (i >= n - 1) return false;
        // "example" against "exmaple": i = 2, the 'a'/'m' pair is crossed, and the remaining "ple"
        // must match exactly.
        if (t.charAt(i) == in.charAt(i + 1) && t.charAt(i + 1) == in.charAt(i)) {
            // 校验余下部分一致
            for (int j = i + 2; j < n; j++) {
                if (t.charAt(j) != in.charAt(j)) return false;
            }
            return true;
        }
        return false;
    }

    /** 规范化：去零宽/全角→半角/去标点/小写/压缩空白。 */
    public static String norm(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        boolean sp = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Zero-width characters, the byte-order mark and soft hyphens are dropped entirely.
            if (c == '\u200b' || c == '\u200c' || c == '\u200d' || c == '\ufeff' || c == '\u00ad') continue;
            // Maps the fullwidth block U+FF01–U+FF5E onto ASCII 0x21–0x7E, so fullwidth 'Ａ'
            // becomes 'A' and is lowercased on the next step.
            if (c >= '\uff01' && c <= '\uff5e') c = (char) (c - (0xFF01 - 0x21));
            else if (c == '\u3000') c = ' ';
            else if (c == '\u00a0' || c == '\u202f' || c == '\u2007') c = ' ';
            // Lowercasing covers ASCII only; other letters keep their case.
            if (c >= 'A' && c <= 'Z') c = (char) (c - 'A' + 'a');
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                // Runs of whitespace become one space, and leading whitespace is dropped because
                // nothing has been appended yet.
                if (!sp && sb.length() > 0) sb.append(' ');
                sp = true; continue;
            }
            // 标点直接跳过，不影响空白压缩状态
            if (c == '.' || c == ',' || c == ';' || c == ':' || c == '!' || c == '?'
                    || c == '"' || c == '\'' || c == '`' || c == '\u2018' || c == '\u2019'
                    || c == '\u201c' || c == '\u201d') continue;
            sp = false;
            sb.append(c);
        }
        // trim removes the single space a trailing whitespace run leaves behind.
        return sb.toString().trim();
    }

    /** 两串编辑距离 ≤1。 */
    static boolean edit1(String a, String b) {
        int la = a.length(), lb = b.length();
        if (Math.abs(la - lb) > 1) return false;
        if (la == lb) {
            int neq = 0;
            for (int i = 0; i < la; i++) {
                if (a.charAt(i) != b.charAt(i)) { neq++; if (neq > 1) return false; }
            }
            // Identical strings of equal length return false; only exactly one substitution
            // counts.
            return neq == 1;
        }
        // For lengths differing by one, the longer string may skip one character; "aple" against
        // "apple" skips the second 'p', and a trailing extra character passes because the loop
        // ends first.
        String lo = la < lb ? a : b, hi = la < lb ? b : a;
        int i = 0, j = 0, err = 0;
        while (i < lo.length() && j < hi.length()) {
            if (lo.charAt(i) == hi.charAt(j)) { i++; j++; continue; }
            err++; if (err > 1) return false;
            j++;
        }
        return true;
    }

    /**
     * 描述"接近"的具体差异（供纠错定向提醒）。仅在 judgeText==J_NEAR 时调用才有意义。
     */
    public static String nearHint(String typed, String answer) {
        String t = norm(typed), a = norm(answer);
        int lt = t.length(), la = a.length();
        // 邻位颠倒最具体，优先判
        if (lt == la && swap1(t, a)) {
            int i = 0, n = t.length();
            while (i < n && t.charAt(i) == a.charAt(i)) i++;
            return "字母写反了：第 " + (i + 1) + " 和第 " + (i + 2) + " 个字母顺序颠倒（共 " + n + " 个字母）";
        }
        if (t.length() != a.length()) {
            // "少" (missing) when the answer is longer than the input, "多" (extra) when shorter.
            return (a.length() > t.length() ? "少" : "多") + "了一个字母（共 " + a.length() + " 个字母）";
        }
        int i = 0, n = t.length();
        while (i < n && t.charAt(i) == a.charAt(i)) i++;
        if (i < n) {
            return "差一个字母：第 " + (i + 1) + " 个字母不对（共 " + n + " 个字母）";
        }
        // Reached only when the normalized strings are identical.
        return "少/多了一个字母（共 " + n + " 个字母）";
    }

    // ---------------- 组题 ----------------

    /**
     * 把一组词组装成题。每词从 modes 中该词可用的题型里随机取一种，自动跳过无法支持的题型。
     * 干扰池为要考的词本身，不足时用 fallback。
     * @param targets 要考的词
     * @param fallback 干扰池不足时的降级（全局词库）
     * @param modes 允许的题型列表
     * @param rng 随机源
     */
    public static List<Item> build(List<W> targets, List<W> fallback,
                                   int[] modes, Random rng) {
        List<Item> out = new ArrayList<>();
        // A null or empty target list gives an empty result, not null.
        if (targets == null || targets.isEmpty()) return out;
        for (W w : targets) {
            // 收集该词可用的题型
            List<Integer> avail = new ArrayList<>();
            for (int m : modes) {
                // The probe uses its own fixed-seed Random, so checking availability draws nothing
                // from the caller's rng.
                if (make(m, w, targets, fallback, new Random(1)) != null) avail.add(m);
            }
            if (avail.isEmpty()) continue;
            int chosen = avail.get(rng.nextInt(avail.size()));
            // The real call shuffles with rng, and for the English-choice mode the distractor
            // search depends on visiting order, so it can still return null after a successful
            // probe; the word is then left out.
            Item it = make(chosen, w, targets, fallback, rng);
            if (it != null) out.add(it);
        }
        return out;
    }

    /** 题型简称（用于界面/设置）。 */
    public static String modeName(int m) {
        // Any unknown value, such as 0, gets the mixed-mode name.
        switch (m) {
            case M_EC: return "英译中";
            case M_CE: return "中译英";
            case M_SPELL: return "拼写";
            case M_CLOZE: return "例句填空";
            case M_POS: return "词性";
            default: return "混合";
        }
    }

    /** 题型说明短语（混在题目里做提示用）。 */
    public static String modeHint(int m) {
        switch (m) {
            case M_EC: return "选正确的意思";
            case M_CE: return "选正确的单词";
            case M_SPELL: return "按中文和首字母敲出单词";
            case M_CLOZE: return "把例句里缺的词填上";
            case M_POS: return "这个词是什么词性";
            default: return "五种题型混着来";
        }
    }
}
