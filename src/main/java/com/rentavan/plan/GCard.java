/*
 * Holds one immutable vocabulary card: id, English word, Chinese translation, part of speech, a
 * kind code, description, an example sentence with its translation, and a list of "pos|text" sense
 * strings. The constructor replaces null text fields other than id, en and cn with empty strings,
 * derives exCnFirst from the example translation through firstSentence and trimTailPunct, and
 * copies the senses into an unmodifiable list. The sense accessors split each stored entry at its
 * first '|' into part of speech and text, and the quiz code builds multi-sense questions from
 * them.
 */
package com.rentavan.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 词库卡片。kind: 0 普通单词 / 1 副词 / 2 特殊卡。
 *  isWord/isAdverb/isSpecial 便于按类型分流。
 */
public class GCard {
    public static final int KIND_WORD    = 0;
    public static final int KIND_ADVERB  = 1;
    public static final int KIND_SPECIAL = 2;

    /**
     * id, en and cn are stored exactly as passed and may be null; the other strings are never null
     * after construction.
     */
    public final String id, en, cn, pos, desc, ex, exCn, exCnFirst;
    public final int kind;           // KIND_WORD / KIND_ADVERB / KIND_SPECIAL
    public final List<String> senses;

    /** 取例句中文的第一句：在 。！？．（半角/全角）处断开；再去掉句尾的英文尾巴（英文词、'、-）。不足 6 字符视为空。 */
    private static String firstSentence(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.isEmpty()) return "";
        // 1) 任一终结符处断开（CJK。！？ +半角 .!?），取第一句
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '.' || c == '!' || c == '?' || c == '。' || c == '！' || c == '？' || c == '．') {
                String head = t.substring(0, i).trim();
                if (!head.isEmpty()) { t = head; break; }
            }
        }
        // 2) 去掉尾部英文词（+ ' -）这一段英文尾巴——仅当它至少含 2 个英文字母时才切
        int n = t.length(), cut = n;
        // Walks backwards over ASCII letters, spaces, hyphens and straight or curly apostrophes,
        // so cut ends at the last character that is none of these.
        while (cut > 0) {
            char c = t.charAt(cut - 1);
            boolean word = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || c == ' ' || c == '\'' || c == '-' || c == '’';
            if (word) cut--; else break;
        }
        // Example: "他跑得很快 run fast" has a tail " run fast" with 7 letters, so it is cut to
        // "他跑得很快"; that is only 5 characters, so the method returns "".
        if (cut < n) {
            String head = t.substring(0, cut).trim();
            // Only letters are counted, so a tail of spaces, punctuation or a single letter is
            // kept.
            int eng = 0;
            for (int i = cut; i < n; i++) {
                char c = t.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) eng++;
            }
            if (eng >= 2) t = trimTailPunct(head);   // 去掉英文尾巴后尾端残留的逗号/分号/冒号
        }
        t = t.trim();
        // 兜底：几乎没剩字（<6 字符）→ 视为无译文
        return t.length() < 6 ? "" : t;
    }

    /** 剥掉末尾空格与逗号/顿号/分号/冒号（半角+全角）。 */
    private static String trimTailPunct(String s) {
        // Stops at the empty string, so an input made only of these characters returns "".
        while (!s.isEmpty()) {
            char c = s.charAt(s.length() - 1);
            if (c == ' ' || c == ',' || c == '，' || c == '、' || c == ';' || c == '；' || c == ':' || c == '：') {
                s = s.substring(0, s.length() - 1);
            } else break;
        }
        return s;
    }

    public GCard(String id, String en, String cn, String pos, int kind, String desc) {
        this(id, en, cn, pos, kind, desc, "", "", null);
    }

    public GCard(String id, String en, String cn, String pos, int kind, String desc, String ex, String exCn) {
        this(id, en, cn, pos, kind, desc, ex, exCn, null);
    }

    public GCard(String id, String en, String cn, String pos, int kind, String desc, String ex, String exCn, List<String> senses) {
        this.id = id; this.en = en; this.cn = cn; this.pos = pos == null ? "" : pos;
        this.kind = kind; this.desc = desc == null ? "" : desc;
        this.ex = ex == null ? "" : ex; this.exCn = exCn == null ? "" : exCn;
        this.exCnFirst = firstSentence(this.exCn);
        // The copy means later changes to the caller's list do not show here; null yields the
        // shared immutable empty list.
        this.senses = senses == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(senses));
    }

    public boolean isWord()    { return kind == KIND_WORD; }
    public boolean isAdverb()  { return kind == KIND_ADVERB; }
    public boolean isSpecial() { return kind == KIND_SPECIAL; }

    /** 分组键（词性|译文）；词性或译文为空时返 null。 */
    public String groupKey() {
        // Example: pos "n." and cn "苹果" give "n.|苹果".
        if (pos.isEmpty() || cn.isEmpty()) return null;
        return pos + "|" + cn;
    }

    public int senseCount() { return senses.size(); }

    /** 是否存在"常见义之外的义项"（即 s>=1 有词义）。 */
    public boolean canOverload() {
        // Index 0 is the common sense, so fewer than two entries means there is nothing beyond it;
        // returns true at the first later sense with non-empty text.
        if (senses.size() < 2) return false;
        for (int i = 1; i < senses.size(); i++) if (senseText(i).length() > 0) return true;
        return false;
    }

    /** 第 s 个义项的译文（去掉"pos|"前缀） */
    public String senseText(int s) {
        // An out-of-range index yields "" instead of an exception; e.g. "n.|银行；河岸" gives text
        // "银行；河岸" and pos "n.".
        if (s < 0 || s >= senses.size()) return "";
        String v = senses.get(s);
        int bar = v.indexOf('|');
        // Only the first '|' separates, so any later bars stay in the text.
        if (bar >= 0) v = v.substring(bar + 1);
        return v.trim();
    }

    /** 第 s 个义项的词性（'|' 前的部分，无 '|' 时为空） */
    public String sensePos(int s) {
        if (s < 0 || s >= senses.size()) return "";
        String v = senses.get(s);
        int bar = v.indexOf('|');
        return bar >= 0 ? v.substring(0, bar).trim() : "";
    }
}
