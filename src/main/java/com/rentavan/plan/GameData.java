/*
 * Loads the game's vocabulary and card data from two JSON assets into one lazily built,
 * process-wide instance. It indexes synonym groups so word cards can be compared and drawn
 * alongside related words, and it generates the branching route map of battle, shop, camp, chest
 * and elite nodes. The constructor runs loadVocab before loadCards, and both fill the shared byId
 * map that the draw methods resolve synonym words through. Balance and economy numbers start at
 * built-in defaults and are overwritten only by keys present in the cards file. makeMap builds
 * edges first, then assigns types, then repairs one path and smooths repeated neighbouring types,
 * and each pass can change types left by the one before.
 */
package com.rentavan.plan;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 读取 JSON 数据 + 词汇/同义词索引 */
public class GameData {
    /**
     * Single shared instance, created under the class lock in get and never replaced afterwards.
     */
    private static GameData INST;

    public GStore storeRef;
    public final List<GCard> words = new ArrayList<>();
    public final List<GCard> adverbs = new ArrayList<>();
    public final List<Special> specials = new ArrayList<>();
    public final List<Enemy> enemies = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    /** 字符串单词 → 同义词组 key(pos|义项) */
    public final Map<String, Set<String>> wordKeys = new HashMap<>();
    /** pos|义项 → 组内全部英文词(含自身) */
    public final Map<String, List<String>> groupWords = new HashMap<>();
    /**
     * Card lookup by id for both word cards and adverbs; an adverb whose id equals a word card's
     * id replaces it here, while both stay in their own lists.
     */
    private final Map<String, GCard> byId = new HashMap<>();

    public int playerHp = 80, handSize = 5, baseDamage = 12;
    public double chainMultiplier = 1.5; public int keepLimit = 2;
    public double critMultiplier = 2.0; public int wrongChargeUp = 2;
    /** 写错单词时的伤害倍率（可由 cards.json balance.wrongDamageMultiplier 覆盖） */
    public double wrongDamageMultiplier = 2.0;
    public int battleGoldMin = 15, battleGoldMax = 25;
    public int eliteGold = 50, chestGoldMin = 20, chestGoldMax = 60;
    public int cardPrice = 60, itemPrice = 90;
    /** 0~100：rollMimic 的触发概率（百分比） */
    public int mimicChance = 12;

    public static synchronized GameData get(Context c) {
        // Holding the application context rather than the caller's context keeps no screen alive
        // through the static field, and the JSON is parsed only on this first call.
        if (INST == null) INST = new GameData(c.getApplicationContext());
        return INST;
    }

    private GameData(Context ctx) {
        // A failure inside either loader is logged and swallowed, so the instance can exist with
        // partly filled or empty lists, and drawCards then returns an empty list.
        loadVocab(ctx);
        loadCards(ctx);
    }

    private void loadVocab(Context ctx) {
        try {
            JSONObject root = new JSONObject(read(ctx, "game/vocab.json"));
            // words
            JSONArray wa = root.optJSONArray("words");
            if (wa != null) for (int i = 0; i < wa.length(); i++) {
                JSONObject o = wa.getJSONObject(i);
                String w = o.optString("w", "");
                // Entries without a spelling are skipped; the lowercased spelling is passed as the
                // first constructor argument, and later byId lookups by lowercased synonym words
                // depend on that.
                if (w.isEmpty()) continue;
                String pos = firstPos(o.optJSONArray("pos"));
                String cn = firstCn(o.optString("cn", ""));
                List<String> senses = readSenses(o.optJSONArray("senses"));
                GCard g = new GCard(w.toLowerCase(), w, cn, pos, 0, null,
                        o.optString("ex", ""), o.optString("exCn", ""), senses);
                words.add(g);
                byId.put(g.id, g);
            }
            // synonyms
            JSONArray sa = root.optJSONArray("synonyms");
            if (sa != null) for (int i = 0; i < sa.length(); i++) {
                JSONObject o = sa.getJSONObject(i);
                String pos = o.optString("pos", ""), cn = o.optString("cn", "");
                if (pos.isEmpty() || cn.isEmpty()) continue;
                // Part of speech and meaning form the group key, e.g. pos "adj" with cn "X" gives
                // "adj|X", the same shape readSenses builds.
                String key = pos + "|" + cn;
                JSONArray ws = o.optJSONArray("words");
                if (ws == null) continue;
                List<String> group = new ArrayList<>();
                for (int j = 0; j < ws.length(); j++) {
                    String w = ws.optString(j, "").toLowerCase();
                    if (w.isEmpty()) continue;
                    group.add(w);
                    // Each word is indexed under the key even if the group turns out too small to
                    // store, so synonym() can still compare it; two entries with the same key pool
                    // their words here, while groupWords keeps only the last list of two or more.
                    Set<String> ks = wordKeys.get(w);
                    if (ks == null) { ks = new HashSet<>(); wordKeys.put(w, ks); }
                    ks.add(key);
                }
                // Groups under two words are not stored, so synonymsOf finds nothing through such
                // a key.
                if (group.size() >= 2) groupWords.put(key, group);
            }
        } catch (Exception e) { Log.e("GameData", "vocab.json 读取失败", e); }
    }

    private void loadCards(Context ctx) {
        try {
            JSONObject root = new JSONObject(read(ctx, "game/cards.json"));
            JSONArray aa = root.optJSONArray("adverbs");
            if (aa != null) for (int i = 0; i < aa.length(); i++) {
                JSONObject o = aa.getJSONObject(i);
                // Adverbs always get the "adv" part of speech and pass 1 where word cards pass 0.
                GCard g = new GCard(o.optString("id"), o.optString("en"), o.optString("cn"),
                        "adv", 1, o.optString("desc"));
                adverbs.add(g); byId.put(g.id, g);
            }
            JSONArray sa = root.optJSONArray("specials");
            if (sa != null) for (int i = 0; i < sa.length(); i++) {
                JSONObject o = sa.getJSONObject(i);
                specials.add(new Special(o.optString("id"), o.optString("nameEn"),
                        o.optString("cn"), o.optString("effect")));
            }
            JSONArray ea = root.optJSONArray("enemies");
            if (ea != null) for (int i = 0; i < ea.length(); i++) {
                JSONObject o = ea.getJSONObject(i);
                // Missing hp or atk read as 0, while a missing charge defaults to 1.
                enemies.add(new Enemy(o.optString("id"), o.optString("name"), o.optString("nameEn"),
                        o.optInt("hp"), o.optInt("atk"),
                        o.optInt("charge", 1), o.optString("tier"), o.optString("sprite")));
            }
            JSONArray ia = root.optJSONArray("items");
            if (ia != null) for (int i = 0; i < ia.length(); i++) {
                JSONObject o = ia.getJSONObject(i);
                // A missing per-item price falls back to 90, independent of the balance itemPrice
                // value.
                items.add(new Item(o.optString("id"), o.optString("en"), o.optString("nameEn"),
                        o.optString("cn"), o.optString("desc"), o.optInt("price", 90)));
            }
            JSONObject bal = root.optJSONObject("balance");
            if (bal != null) {
                // Each opt call falls back to the field's current value, so absent keys keep the
                // defaults declared above.
                playerHp = bal.optInt("playerHp", playerHp);
                handSize = bal.optInt("handSize", handSize);
                baseDamage = bal.optInt("baseDamage", baseDamage);
                chainMultiplier = bal.optDouble("chainMultiplier", chainMultiplier);
                keepLimit = bal.optInt("keepLimit", keepLimit);
                critMultiplier = bal.optDouble("critMultiplier", critMultiplier);
                wrongChargeUp = bal.optInt("wrongChargeUp", wrongChargeUp);
                wrongDamageMultiplier = bal.optDouble("wrongDamageMultiplier", wrongDamageMultiplier);
                JSONObject e = bal.optJSONObject("economy");
                if (e != null) {
                    battleGoldMin = e.optInt("battleMin", battleGoldMin);
                    battleGoldMax = e.optInt("battleMax", battleGoldMax);
                    eliteGold = e.optInt("elite", eliteGold);
                    chestGoldMin = e.optInt("chestMin", chestGoldMin);
                    chestGoldMax = e.optInt("chestMax", chestGoldMax);
                    cardPrice = e.optInt("cardPrice", cardPrice);
                    itemPrice = e.optInt("itemPrice", itemPrice);
                }
            }
        } catch (Exception e) { Log.e("GameData", "cards.json 读取失败", e); }
    }

    /** 两词是否同义（同一组 pos|义项 即同义） */
    public boolean synonym(String a, String b) {
        // Identical strings count as synonyms even when neither is in the index.
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        Set<String> ka = wordKeys.get(a), kb = wordKeys.get(b);
        if (ka == null || kb == null) return false;
        // Synonymy means sharing at least one pos|meaning key: words indexed under {"adj|X"} and
        // {"adj|X","v|Y"} match.
        for (String k : ka) if (kb.contains(k)) return true;
        return false;
    }

    /** 某英文单词在“同词性同义项”组内的其他词 */
    public List<String> synonymsOf(String word) {
        Set<String> ks = wordKeys.get(word);
        List<String> r = new ArrayList<>();
        if (ks == null) return r;
        for (String k : ks) {
            List<String> g = groupWords.get(k);
            if (g == null) continue;
            // Results skip the word itself and repeats across its groups, and their order follows
            // HashSet iteration, so it is not fixed.
            for (String w : g) if (!w.equals(word) && !r.contains(w)) r.add(w);
        }
        return r;
    }

    /** 抽 n 张不重复的词卡（按 id 不重复） */
    public List<GCard> drawCards(int n, Random rng) {
        List<GCard> r = new ArrayList<>();
        if (words.isEmpty() || n <= 0) return r;
        Set<String> picked = new HashSet<>();
        int guard = 0;
        // The attempt cap is n*20, so with fewer distinct words than n, or bad luck, the list
        // comes back shorter than n instead of looping forever.
        while (r.size() < n && guard++ < n * 20) {
            GCard c = words.get(rng.nextInt(words.size()));
            if (picked.add(c.id)) r.add(c);
        }
        return r;
    }

    /**
     * 抽 n 张不重复的词卡，并以 {@code synChance} 概率把 {@code anchor}
     * （若它没有同义词，则改用手牌中一张有同义词的卡）的某个同义词放入手牌。
     *
     * @param n         抽卡张数
     * @param rng       随机源
     * @param anchor    参照卡（可能为 null）
     * @param synChance 0~1：放入同义词的概率
     */
    public List<GCard> drawCardsWithSyn(int n, Random rng, GCard anchor, double synChance) {
        return drawCardsWithSyn(n, rng, anchor, synChance, null);
    }

    public List<GCard> drawCardsWithSyn(int n, Random rng, GCard anchor, double synChance, Set<String> avoid) {
        List<GCard> r = new ArrayList<>();
        if (words.isEmpty() || n <= 0) return r;
        Set<String> picked = new HashSet<>();
        // Ids in avoid are pre-marked as picked, so neither the draw loops nor the synonym step
        // will ever put those ids in the hand.
        if (avoid != null) picked.addAll(avoid);
        // Only n-1 random cards are drawn first, leaving the last slot for a possible synonym; n=1
        // gives limit 0 and skips this loop.
        int guard = 0, limit = Math.max(0, n - 1);
        while (r.size() < limit && guard++ < limit * 30) {
            GCard c = words.get(rng.nextInt(words.size()));
            if (picked.add(c.id)) r.add(c);
        }
        // The anchor is used only if it is a known card with synonyms; otherwise one drawn card
        // that has synonyms is picked at random, and with none, no synonym is added.
        GCard a = anchor == null ? null : byId.get(anchor.id);
        if (a == null || synonymsOf(anchor.id).isEmpty()) {
            a = null;
            List<GCard> candidates = new ArrayList<>();
            for (GCard c : r) if (!synonymsOf(c.id).isEmpty()) candidates.add(c);
            if (!candidates.isEmpty()) a = candidates.get(rng.nextInt(candidates.size()));
        }
        GCard sy = null;
        // With synChance 0.3, about three draws in ten try to add a synonym; the anchor itself is
        // never added to the hand by this step.
        if (a != null && rng.nextDouble() < synChance) {
            List<String> ss = synonymsOf(a.id);
            if (!ss.isEmpty()) {
                sy = byId.get(ss.get(rng.nextInt(ss.size())));
                // A synonym with no card, or one already in the hand or in avoid, is dropped, and
                // the slot goes to a random card.
                if (sy != null && picked.contains(sy.id)) sy = null;
                if (sy != null && avoid != null && avoid.contains(sy.id)) sy = null;
            }
        }
        guard = 0;
        while (r.size() < n && guard++ < n * 30) {
            // The chosen synonym fills the first remaining slot; later slots, and the retries
            // after duplicate picks, are random.
            GCard c = (sy != null && !picked.contains(sy.id)) ? sy : words.get(rng.nextInt(words.size()));
            if (picked.add(c.id)) r.add(c);
            // Clearing sy after its use keeps later iterations on random cards.
            if (c == sy) sy = null;
        }
        // Shuffling hides the synonym, which would otherwise always sit last, e.g. position 5 of
        // 5.
        Collections.shuffle(r, rng);
        return r;
    }


    public GCard byId(String id) { return byId.get(id); }

    // ==================== 节点地图 ====================
    public static final int N_BATTLE = 0, N_SHOP = 1, N_CAMP = 2, N_CHEST = 3, N_ELITE = 4;
    /**
     * next holds column indices into the row below, so edges only ever go one row down.
     */
    public static class Node {
        public int type, row, col; public boolean done; public Enemy enemy;
        public final List<Integer> next = new ArrayList<>(); // 下一层相邻列
        public Node(int t) { this(t, 0, 0); }
        public Node(int t, int row, int col) { type = t; this.row = row; this.col = col; }
    }
    public static final class RouteMap {
        public final List<List<Node>> nodes = new ArrayList<>();
        public int rows() { return nodes.size(); }
        public List<Node> row(int r) { return nodes.get(r); }
        /**
         * Row 0 always has exactly one column, so this is the single entry node.
         */
        public Node start() { return nodes.get(0).get(0); }
    }
    public static RouteMap makeMap(Random rng) {
        RouteMap m = new RouteMap();
        // Maps have 12 to 14 rows, with a single node in the first and last rows.
        int rows = 12 + rng.nextInt(3);
        List<Integer> cols = new ArrayList<>();
        cols.add(1);
        for (int r = 1; r < rows - 1; r++) {
            int roll = rng.nextInt(100);
            // Middle rows get 1 column at 18%, 2 at 44% and 3 at 38%.
            cols.add(roll < 18 ? 1 : roll < 62 ? 2 : 3);
        }
        cols.add(1);

        for (int r = 0; r < rows; r++) {
            List<Node> row = new ArrayList<>();
            int count = cols.get(r);
            for (int c = 0; c < count; c++) row.add(new Node(N_BATTLE, r, c));
            m.nodes.add(row);
        }
        for (int r = 0; r < rows - 1; r++) {
            List<Node> cur = m.nodes.get(r), next = m.nodes.get(r + 1);
            int nextCount = next.size();
            List<List<Integer>> incoming = new ArrayList<>();
            for (int i = 0; i < nextCount; i++) incoming.add(new ArrayList<>());
            for (int c = 0; c < cur.size(); c++) {
                // Each node gets one proportional edge: 3 nodes over 2 map to columns 0, 1 and 1,
                // since Math.round(0.5) is 1; a lone node links to a random column.
                int direct = cur.size() == 1
                        ? rng.nextInt(nextCount)
                        : (int) Math.round(c * (nextCount - 1.0) / Math.max(1, cur.size() - 1));
                int a = Math.max(0, Math.min(nextCount - 1, direct));
                cur.get(c).next.add(a);
                incoming.get(a).add(c);
            }
            // Columns still without an incoming edge get one from the proportional source: 2 nodes
            // over 3 leave column 1 bare, so node round(0.5)=1 links columns 1 and 2, and every
            // node can be reached.
            for (int c = 0; c < nextCount; c++) {
                if (!incoming.get(c).isEmpty()) continue;
                int src = cur.size() == 1
                        ? 0
                        : Math.max(0, Math.min(cur.size() - 1,
                                (int) Math.round(c * (cur.size() - 1.0) / Math.max(1, nextCount - 1))));
                if (!cur.get(src).next.contains(c)) cur.get(src).next.add(c);
            }
            // Sorting makes clearOneElitePath try children left to right.
            for (Node n : cur) Collections.sort(n.next);
        }
        assignTypes(m, rng);
        clearOneElitePath(m, rng);
        smoothAdjacent(m);
        return m;
    }

    /**
     * First and last rows stay battles; middle types depend on relative depth, and elites appear
     * only from depth 0.25 on.
     */
    private static void assignTypes(RouteMap m, Random rng) {
        int rows = m.rows();
        for (int r = 0; r < rows; r++) {
            for (Node n : m.nodes.get(r)) {
                if (r == 0 || r == rows - 1) { n.type = N_BATTLE; continue; }
                // In a 13-row map, row 3 gives depth 3/12 = 0.25, which already uses the middle
                // table.
                double depth = rows <= 1 ? 0 : (double) r / (rows - 1);
                int roll = rng.nextInt(100);
                if (depth < 0.25) {
                    if (roll < 72) n.type = N_BATTLE;
                    else if (roll < 88) n.type = N_CHEST;
                    else if (roll < 96) n.type = N_SHOP;
                    else n.type = N_CAMP;
                } else if (depth < 0.60) {
                    if (roll < 52) n.type = N_BATTLE;
                    else if (roll < 68) n.type = N_CAMP;
                    else if (roll < 80) n.type = N_SHOP;
                    else if (roll < 90) n.type = N_CHEST;
                    else n.type = N_ELITE;
                } else {
                    if (roll < 44) n.type = N_BATTLE;
                    else if (roll < 60) n.type = N_CAMP;
                    else if (roll < 72) n.type = N_SHOP;
                    else if (roll < 80) n.type = N_CHEST;
                    else n.type = N_ELITE;
                }
            }
        }
        if (rows >= 3) {
            boolean hasCamp = false;
            List<Node> second = m.nodes.get(rows - 2);
            for (Node n : second) if (n.type == N_CAMP) hasCamp = true;
            // If the row before the last has no camp, a random node there becomes one;
            // smoothAdjacent may still turn it into a battle if a camp sits directly above.
            if (!hasCamp) second.get(rng.nextInt(second.size())).type = N_CAMP;
        }
    }

    /** 从起点沿 next 走出一条路径，下一层可达节点全是精英时把其中一个改为普通战或营地。 */
    private static void clearOneElitePath(RouteMap m, Random rng) {
        int rows = m.rows();
        Node cur = m.start();
        List<Node> path = new ArrayList<>();
        path.add(cur);
        for (int r = 0; r < rows - 1; r++) {
            List<Node> next = m.nodes.get(r + 1);
            int chosen = -1;
            // The walk takes the leftmost non-elite child at each step, so one path from the start
            // is guaranteed to avoid all-elite choices.
            for (int idx : cur.next) {
                if (idx < 0 || idx >= next.size()) continue;
                if (next.get(idx).type != N_ELITE) { chosen = idx; break; }
            }
            if (chosen < 0) {
                int idx = cur.next.isEmpty() ? 0 : cur.next.get(0);
                if (idx >= 0 && idx < next.size()) {
                    // When every child is elite, the first one becomes a battle (55%) or a camp,
                    // and the walk continues through it.
                    next.get(idx).type = rng.nextInt(100) < 55 ? N_BATTLE : N_CAMP;
                    chosen = idx;
                }
            }
            if (chosen < 0 || chosen >= next.size()) break;
            cur = next.get(chosen);
            path.add(cur);
        }
    }

    /** 相邻层如果类型相同（且非普通战），就把下层节点换成普通战。 */
    private static void smoothAdjacent(RouteMap m) {
        for (int r = 0; r < m.rows() - 1; r++) {
            for (Node cur : m.nodes.get(r)) {
                for (int idx : cur.next) {
                    List<Node> next = m.nodes.get(r + 1);
                    if (idx < 0 || idx >= next.size()) continue;
                    Node down = next.get(idx);
                    // Rows are processed top-down, so camp over camp becomes camp over battle, and
                    // the new battle then stops any further change below it.
                    if (cur.type == down.type && cur.type != N_BATTLE && down.type != N_BATTLE) {
                        down.type = N_BATTLE;
                    }
                }
            }
        }
    }

    /** 按 mimicChance（百分比）掷一次。 */
    public boolean rollMimic(Random rng) {
        if (mimicChance <= 0) return false;
        // Values of 100 or more always hit; 0 or less never do.
        return rng.nextInt(100) < mimicChance;
    }

    /** 按 id 查找敌人 */
    public Enemy enemyById(String id) {
        if (id == null) return null;
        for (Enemy e : enemies) if (id.equals(e.id)) return e;
        return null;
    }

    /** 按节点类型+层数选敌 */
    public Enemy pickEnemy(int type, int row, Random rng) {
        String want;
        // Elite nodes draw from "elite" tiers; from row 2 on, other nodes have a 14% chance of a
        // "boss" tier, else a random tier from mob1 to mob3.
        if (type == N_ELITE) want = "elite";
        else if (row >= 2 && rng.nextInt(100) < 14) want = "boss";
        else want = "mob" + (1 + rng.nextInt(3)); // mob1..3
        List<Enemy> pool = new ArrayList<>();
        // Matching is by tier prefix, and if nothing matches, any mob tier is used; null comes
        // back only when no enemy has a mob tier either.
        for (Enemy e : enemies) if (e.tier.startsWith(want) || (want.startsWith("mob") && e.tier.equals(want))) pool.add(e);
        if (pool.isEmpty()) for (Enemy e : enemies) if (e.tier.startsWith("mob")) pool.add(e);
        return pool.isEmpty() ? null : pool.get(rng.nextInt(pool.size()));
    }

    /** 返回一个尚未拥有的随机特殊卡 */
    public Special randomUnownedSpecial(GStore store, Random rng) {
        List<Special> pool = new ArrayList<>();
        // Specials with a null or empty id are never offered.
        for (Special s : specials) if (s != null && s.id != null && !s.id.isEmpty() && !store.hasSpecial(s.id)) pool.add(s);
        if (pool.isEmpty()) return null;
        return pool.get(rng.nextInt(pool.size()));
    }

    public static class Special {
        public final String id, nameEn, cn, effect;
        public Special(String id, String nameEn, String cn, String effect) {
            this.id = id; this.nameEn = nameEn; this.cn = cn; this.effect = effect;
        }
    }
    public static class Enemy {
        public final String id, name, nameEn, tier, sprite;
        public final int hp, atk, charge;
        public Enemy(String id, String name, String nameEn, int hp, int atk, int charge, String tier, String sprite) {
            this.id = id; this.name = name; this.nameEn = nameEn;
            // Tier and sprite are normalised to "" so pickEnemy's startsWith calls need no null
            // checks.
            this.hp = hp; this.atk = atk; this.charge = charge; this.tier = tier == null ? "" : tier; this.sprite = sprite == null ? "" : sprite;
        }
    }
    public class Item {
        public final String id, en, nameEn, cn, desc; public final int price;
        public Item(String id, String en, String nameEn, String cn, String desc, int price) {
            this.id = id; this.en = en; this.nameEn = nameEn; this.cn = cn; this.desc = desc; this.price = price;
        }
    }

    private static String firstPos(JSONArray a) { return (a == null || a.length() == 0) ? "" : a.optString(0, ""); }
    private static List<String> readSenses(JSONArray a) {
        if (a == null || a.length() == 0) return Collections.emptyList();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String cn = o.optString("cn", "").trim();
            if (cn.isEmpty()) continue;
            // Each sense becomes "pos|meaning" with both parts trimmed, matching the synonym key
            // format; senses without a meaning are dropped.
            r.add(o.optString("pos", "").trim() + "|" + cn);
        }
        return r;
    }
    private static String firstCn(String cn) {
        if (cn == null) return "";
        int i = cn.indexOf(';');
        if (i < 0) i = cn.indexOf('；');
        // Only the first meaning is kept: "a; b" becomes "a", cutting at an ASCII semicolon first,
        // else at a full-width one.
        return (i >= 0 ? cn.substring(0, i) : cn).trim();
    }
    static String read(Context c, String path) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getAssets().open(path), "UTF-8"));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln = r.readLine()) != null) sb.append(ln);
            r.close(); return sb.toString();
        } catch (Exception e) { throw new RuntimeException("读不到 assets/" + path + "：" + e.getMessage(), e); }
    }
}
