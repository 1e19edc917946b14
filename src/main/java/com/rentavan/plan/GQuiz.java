/*
 * Builds quiz questions from lists of GCard. make draws a random word card that has a non-empty
 * first sense and dispatches on the mode to the meaning, example fill-in, Chinese-to-English or
 * discrimination builder, falling back to a meaning question when a builder returns null.
 * makeOverload builds the multi-sense question from one card on its own. Distractors for the
 * discrimination and multi-sense questions come from G.words, and every random choice, from card
 * selection and mode to shuffling, uses the Random passed in, so a seeded Random repeats the same
 * questions.
 */
package com.rentavan.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 出题引擎：词义释义选择 | 例句填空 | 汉译英 | 辨析 | 多词义题。
 */
public class GQuiz {
    /** 一道题。 */
    public static class Q {
        public int mode;          // 0 词义释义选择 1 例句填空 2 汉译英 3 辨析 4 多词义（常见义之外的义项）
        public String prompt = "";     // 题干
        public String sub = "";        // 副标
        public String[] options;  // 选项（英文词，或多词义题的译文）
        /**
         * Stays -1, and options stays null, for modes 0 to 2; only the discrimination and
         * multi-sense builders fill them.
         */
        public int answer = -1;        // 正确选项下标
        public String explain = "";    // 题后释义
        public GCard card;        // 出题的词条
        public int senseIndex = -1; // 多词义题：出题的非常见义义项下标 s>=1
    }

    private final Random rnd;
    private final GameData G;

    public GQuiz(GameData g, Random r) { G = g; rnd = r; }

    /** 取译文的第一个义项：截到 ； ; ， , 、 / 之前。 */
    private static String firstSense(String cn) {
        if (cn == null) return "";
        String s = cn.trim();
        // Separators truncate in turn, in array order, and idx > 0 means a separator at index 0 is
        // not cut; e.g. "苹果；苹果树, apple" gives "苹果", while "、好；坏" gives "、好".
        char[] end = {'；', ';', '，', ',', '、', '/'};
        for (char c : end) {
            int idx = s.indexOf(c);
            if (idx > 0) s = s.substring(0, idx).trim();
        }
        return s;
    }

    /**
     * discriminateQ compares cards through this alias, so two words clash when their first senses
     * are equal.
     */
    private static String key(String cn) { return firstSense(cn); }

    /** 把译文按分号（半角/全角）拆成多个义项。 */
    private static List<String> splitSenses(String cn) {
        List<String> outs = new ArrayList<>();
        if (cn == null) return outs;
        // Only half-width and full-width semicolons split; commas stay inside a sense.
        String[] parts = cn.split("[;；]");
        for (String p : parts) { p = p.trim(); if (!p.isEmpty()) outs.add(p); }
        return outs;
    }

    /** 义项指纹：转小写 + 去词性前缀(a./adj./n./v.) + 去空白/括号/逗号/句点等符号。 */
    private static String senseKey(String s) {
        if (s == null) return "";
        String t = s.trim().toLowerCase();
        // Example: "adj. 快速的（地）" loses "adj. " here and its brackets on the next line, giving
        // "快速的地".
        t = t.replaceAll("^[a-z]+\\.\\s*", "");                                    // 去词性前缀
        t = t.replaceAll("[\\s（）()【】\\[\\]、，,。.·…\\-—/]", "");          // 去括注/逗号/句点
        return t;
    }

    private static boolean sameSense(String a, String b) {
        String ka = senseKey(a), kb = senseKey(b);
        // A sense made only of stripped symbols has an empty key and therefore never counts as a
        // duplicate.
        if (ka.isEmpty() || kb.isEmpty()) return false;
        if (ka.equals(kb)) return true;
        // Containment makes "银行" and "银行业" the same sense, so a short key matches every longer key
        // that contains it.
        return ka.contains(kb) || kb.contains(ka);                                  // 互为包含 → 视同义项
    }

    /** s 是否与 senses 中任一义项同义。 */
    private static boolean hasSame(List<String> senses, String s) {
        for (String x : senses) if (sameSense(x, s)) return true;
        return false;
    }

    public static String firstSensePublic(String cn) { return firstSense(cn); }
    public static boolean sameSensePublic(String a, String b) { return sameSense(a, b); }

    /** 随机抽题模式：40%词义释义 / 30%例句填空 / 15%汉译英 / 15%辨析 */
    public int randomMode() { int r = rnd.nextInt(100); return r < 40 ? 0 : r < 70 ? 1 : r < 85 ? 2 : 3; }

    /** 随机抽一个 card 按 mode 出题，出不成时退回词义释义题 */
    public Q make(List<GCard> words, int mode) {
        if (words == null || words.isEmpty()) return null;
        List<GCard> pool = new ArrayList<>();
        // Adverb and special cards, and words whose first sense is empty, are never asked about.
        for (GCard c : words) if (c != null && c.isWord() && !firstSense(c.cn).isEmpty()) pool.add(c);
        if (pool.isEmpty()) return null;
        GCard card = pool.get(rnd.nextInt(pool.size()));
        // The whole words list goes to discriminateQ, so every card in the current group is kept
        // out of the distractors.
        if (mode == 3) { Q q = discriminateQ(card, words); return q != null ? q : meaningQ(card); }
        if (mode == 2) { Q q = cnToEnQ(card); return q != null ? q : meaningQ(card); }
        if (mode == 1) { // 例句填空：选出能填进该词例句空格的词
            List<GCard> shuffled = new ArrayList<>(pool);
            Collections.shuffle(shuffled, rnd);
            // Tries each eligible card in random order, so the returned question can be about a
            // card other than the one drawn above.
            for (GCard c : shuffled) { Q q = exampleQ(c, words); if (q != null) return q; }
            return meaningQ(card); // 没有唯一能填进的词 → 退回释义
        }
        return meaningQ(card);
    }

    private Q meaningQ(GCard card) {
        Q q = new Q(); q.card = card; q.mode = 0;
        // The prompt shows only the first sense, while explain shows the full translation.
        q.prompt = firstSense(card.cn);
        q.sub = "选出对应的单词" + (card.pos.isEmpty()?"":"（"+card.pos+"）");
        q.explain = card.en + " = " + card.cn;
        return q;
    }

    /** 例句填空：把该词从例句中挖空；若同组其它词也能填进同一例句则不出题。 */
    private Q exampleQ(GCard card, List<GCard> words) {
        String ex = card.ex == null ? "" : card.ex.trim();
        if (ex.isEmpty()) return null;
        String blanked = blankOut(ex, card.en);
        if (blanked == null) return null;
        // 别的卡若在同一例句里也能挖空 → 跳过（答案不唯一）
        for (GCard o : words) {
            if (o == null || o == card || !o.isWord()) continue;
            if (blankOut(ex, o.en) != null) return null;
        }
        Q q = new Q(); q.card = card; q.mode = 1;
        q.prompt = blanked;
        q.sub = "选出能填进空格的单词";
        q.explain = card.en + " = " + card.cn + "　例：" + ex;
        return q;
    }

    /** 把例句里该词及其常见词形换成 ＿＿＿；找不到独立词形返回 null。 */
    private static String blankOut(String ex, String word) {
        if (word == null || word.isEmpty()) return null;
        String low = ex.toLowerCase(), w = word.toLowerCase();
        List<String> variants = new ArrayList<>();
        // The first variant found wins, so the base form is tried before inflections; e.g. "make"
        // in "She is making tea" fails its first six forms and then matches "making" through the
        // drop-e rule.
        variants.add(w); variants.add(w + "s"); variants.add(w + "es"); variants.add(w + "ed");
        variants.add(w + "d"); variants.add(w + "ing");
        if (w.endsWith("e")) variants.add(w.substring(0, w.length() - 1) + "ing");
        if (w.endsWith("y")) variants.add(w.substring(0, w.length() - 1) + "ies");
        // Example: "walk" adds "wal"; words of three letters or fewer get no stem.
        if (w.length() > 3) variants.add(w.substring(0, w.length() - 1)); // 去掉末字母的粗略词干
        String hit = null;
        for (String v : variants) if (indexWord(low, v) >= 0) { hit = v; break; }
        if (hit == null) return null;
        int s = indexWord(low, hit);
        if (s < 0) return null;
        // Only the first standalone occurrence is replaced, and slicing the original ex keeps its
        // casing elsewhere.
        return ex.substring(0, s) + "＿＿＿" + ex.substring(s + hit.length());
    }

    /** 在 low 里找独立单词出现位置（两侧不能是字母），找不到 -1。 */
    private static int indexWord(String low, String w) {
        int i = 0;
        while (true) {
            i = low.indexOf(w, i);
            if (i < 0) return -1;
            // Rejects letters on either side, so "run" does not match inside "running" but does
            // match in "run-down".
            boolean leftOk = i == 0 || !Character.isLetter(low.charAt(i - 1));
            int e = i + w.length();
            boolean rightOk = e >= low.length() || !Character.isLetter(low.charAt(e));
            if (leftOk && rightOk) return i;
            // Advances one character so that overlapping candidates are still checked.
            i++;
        }
    }

    /** 汉译英：看译文，从手牌中选出英文词。 */
    private Q cnToEnQ(GCard card) {
        Q q = new Q(); q.card = card; q.mode = 2;
        q.prompt = firstSense(card.cn);
        q.sub = (card.pos.isEmpty()?"":card.pos+"　") + "从手牌中选出正确的词";
        q.explain = card.cn + " = " + card.en;
        return q;
    }

    /** 多词义题：给出常见义，选出常见义之外的义项（3~4 选 1）。 */
    public Q makeOverload(GCard card) {
        // canOverload guarantees at least two senses with a non-empty one at index 1 or later.
        if (card == null || !card.canOverload()) return null;
        List<Integer> pool = new ArrayList<>();
        for (int s = 1; s < card.senseCount(); s++) if (!card.senseText(s).isEmpty()) pool.add(s);
        if (pool.isEmpty()) return null;
        List<String> commonSenses = splitSenses(card.senseText(0));
        // 只留与常见义没有重叠的义项
        List<Integer> uniquePool = new ArrayList<>();
        for (int s : pool) {
            boolean dup = false;
            // A sense is dropped entirely if any one of its semicolon parts overlaps a common
            // sense.
            for (String p : splitSenses(card.senseText(s))) if (hasSame(commonSenses, p)) { dup = true; break; }
            if (!dup) uniquePool.add(s);
        }
        if (uniquePool.isEmpty()) return null;
        int si = uniquePool.get(rnd.nextInt(uniquePool.size()));
        List<String> senses = splitSenses(card.senseText(si));
        if (senses.isEmpty()) return null;
        // The correct answer is one randomly chosen part of the chosen sense.
        String other = senses.get(rnd.nextInt(senses.size()));
        Q q = new Q(); q.card = card; q.mode = 4; q.senseIndex = si;
        q.prompt = card.en + (commonSenses.isEmpty() ? "" : "　─ 常见义：" + String.join(" / ", commonSenses));
        // 干扰项先取该词的其余义项（不与常见义重叠）
        List<String> opts = new ArrayList<>();
        opts.add(other);
        // Starting at 0 is harmless because every part of sense 0 overlaps commonSenses; the parts
        // of si are skipped so the answer's sibling parts never appear as wrong options.
        for (int s2 = 0; s2 < card.senseCount() && opts.size() < 4; s2++) {
            if (s2 == si) continue;
            for (String p : splitSenses(card.senseText(s2))) {
                if (opts.size() >= 4) break;
                if (!hasSame(opts, p) && !hasSame(commonSenses, p)) opts.add(p);
            }
        }
        if (opts.size() < 4) {
            // 不够时从其它卡片补：词性相符的义项优先
            String tPos = card.sensePos(si);
            List<String> posMatch = new ArrayList<>();
            List<String> anyOther = new ArrayList<>();
            // Collects parts from every other card, sorting them into those whose sense pos equals
            // the target pos and all the rest; with an empty target pos everything goes to
            // anyOther.
            for (GCard w : G.words) {
                if (w == null || w == card) continue;
                for (int s = 0; s < w.senseCount(); s++) {
                    for (String p : splitSenses(w.senseText(s))) {
                        if (hasSame(opts, p) || hasSame(commonSenses, p)) continue;
                        if (!tPos.isEmpty() && w.sensePos(s).equals(tPos)) {
                            if (!hasSame(posMatch, p)) posMatch.add(p);
                        } else {
                            if (!hasSame(anyOther, p)) anyOther.add(p);
                        }
                    }
                }
            }
            Collections.shuffle(posMatch, rnd);
            Collections.shuffle(anyOther, rnd);
            // Shuffled same-pos parts fill first, then the others, until there are four options.
            for (String x : posMatch) {
                if (opts.size() >= 4) break;
                if (!hasSame(opts, x)) opts.add(x);
            }
            for (String x : anyOther) {
                if (opts.size() >= 4) break;
                if (!hasSame(opts, x)) opts.add(x);
            }
        }
        // Between three and four options are allowed.
        if (opts.size() < 3) return null; // 凑不够 3 个选项，不出题
        Collections.shuffle(opts, rnd);
        q.options = opts.toArray(new String[0]);
        q.answer = opts.indexOf(other);
        if (q.answer < 0) return null;
        String tPos = card.sensePos(si);
        // The subtitle quotes GBattle.overloadWrongSelfDamage as the self-damage for a wrong
        // answer.
        q.sub = (tPos.isEmpty() ? "" : tPos+"　") + "选出常见义之外的义项 · 答对 2.2 倍真实伤害，答错自伤 " + GBattle.overloadWrongSelfDamage;
        q.explain = card.en + " = " + other + (card.cn.isEmpty()? "" : "（常见义："+card.cn+"）");
        return q;
    }

    /** 辨析：以同词性、首义项不同的词作干扰项，最多四选一。 */
    private Q discriminateQ(GCard card, List<GCard> words) {
        // 当前这组里已有的词不作干扰项
        Set<String> learned = new HashSet<>();
        // Includes the asked card itself, compared in lower case.
        for (GCard w : words) if (w != null && w.en != null) learned.add(w.en.toLowerCase());
        List<String> opts = new ArrayList<>();
        opts.add(card.en);
        List<GCard> cand = new ArrayList<>();
        for (GCard w : G.words) {
            // A distractor must have a different id, not belong to the current list, have a
            // different first sense and exactly the same pos string.
            if (w.id.equals(card.id) || learned.contains(w.en.toLowerCase())) continue;
            if (key(w.cn).equals(key(card.cn))) continue;      // 不能与正确中文义项撞车，否则答案不唯一
            if (!w.pos.equals(card.pos)) continue;             // 只取同词性的干扰项
            cand.add(w);
        }
        Collections.shuffle(cand, rnd);
        for (GCard w : cand) { if (opts.size() >= 4) break; if (!opts.contains(w.en)) opts.add(w.en); }
        // Needs at least one distractor; null makes make fall back to a meaning question.
        if (opts.size() < 2) return null;
        Collections.shuffle(opts, rnd);
        Q q = new Q(); q.card = card; q.mode = 3; // discriminate
        q.prompt = firstSense(card.cn);
        q.sub = "选出正确的单词";
        q.options = opts.toArray(new String[0]);
        q.answer = opts.indexOf(card.en);
        q.explain = card.cn + " = " + card.en;
        return q;
    }
}
