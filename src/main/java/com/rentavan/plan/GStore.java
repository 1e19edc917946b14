/*
 * Persists one tower run in its own preferences file: map text, position, layer and floor, visited
 * cells, a pending battle node, gold, health, camp heal, specials, items and answer counts. Every
 * setter writes immediately with apply, and every getter reads back with a default, so removing a
 * key returns it to its start value. Lists are stored as strings: visited cells as "r,c;" entries,
 * specials and items as JSON arrays of ids.
 */
package com.rentavan.plan;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * 词汇塔一局的存档（自己的 SharedPreferences，与 Store 的 zsb_state 分开），每次改动即保存。
 */
public class GStore {
    private final SharedPreferences sp;

    public GStore(Context c) {
        // Keeps only the application context's preferences, not the passed Context itself.
        sp = c.getApplicationContext().getSharedPreferences("tower_state", Context.MODE_PRIVATE);
    }

    private int i(String k, int d) { return sp.getInt(k, d); }
    private void put(String k, int v) { sp.edit().putInt(k, v).apply(); }
    private void put(String k, String v) { sp.edit().putString(k, v).apply(); }

    // ── 地图与位置 ──
    public String mapRaw() { return sp.getString("map", ""); }
    public void setMap(String raw) { put("map", raw == null ? "" : raw); }
    public int curRow() { return i("row", 0); }
    /**
     * -1 means no column has been chosen yet.
     */
    public int curCol() { return i("col", -1); }
    public void setPos(int r, int c) { sp.edit().putInt("row", r).putInt("col", c).apply(); }
    public int layer() { return i("layer", 0); }
    public void setLayer(int l) { put("layer", l); }
    public int floorIndex() { return i("floor", 0); }
    /**
     * The 1-based number for display, derived from the 0-based index.
     */
    public int floorNo() { return floorIndex() + 1; }
    /** 走完一步后调用（传入当前 floorIndex），楼层 +1。 */
    public void raiseFloor(int from) { put("floor", from + 1); }

    // ── 已走过的格子："r,c" 以 ; 隔开 ──
    public boolean isVisited(int r, int c) { return (";" + sp.getString("visited", "")).contains(";" + r + "," + c + ";"); }
    /**
     * isVisited prefixes ";" so every entry, including the first, is bounded on both sides. With
     * "0,1;11,2;", cell 1,2 does not match inside 11,2. markVisited skips cells already present,
     * so entries stay unique.
     */
    public void markVisited(int r, int c) { if (!isVisited(r, c)) put("visited", sp.getString("visited", "") + r + "," + c + ";"); }
    /**
     * Example: removing 0,1 from "0,1;2,3;" gives ";0,1;2,3;", then ";2,3;", then substring(1)
     * yields "2,3;". A cell not present leaves the list unchanged.
     */
    public void unmarkVisited(int r, int c) { put("visited", (";" + sp.getString("visited", "")).replace(";" + r + "," + c + ";", ";").substring(1)); }
    public void setVisitedClear() { put("visited", ""); }

    // ── 未打完的战斗节点 ──
    public String battleNode() { return sp.getString("battle", ""); }
    /**
     * Stored as "r,c"; an empty string means no pending battle.
     */
    public void setBattleNode(int r, int c) { put("battle", r + "," + c); }
    public void clearBattleNode() { put("battle", ""); }

    // ── 金币 / 生命 / 篝火 ──
    public int gold() { return i("gold", 0); }
    public void addGold(int g) { put("gold", gold() + g); }
    public boolean spend(int g) {
        // With too little gold, returns false and leaves the balance untouched.
        if (gold() < g) return false;
        put("gold", gold() - g);
        return true;
    }
    /** -1 = 满血 */
    public int curHp() { return i("hp", -1); }
    public void setCurHp(int hp) { put("hp", hp); }
    /** ≤0 = 用 GameData.playerHp */
    public int curMaxHp() { return i("maxHp", 0); }
    public void setCurMaxHp(int m) { put("maxHp", m); }
    public int campHeal() { return i("heal", 0); }
    public void addCampHeal(int h) { put("heal", campHeal() + h); }
    public void clearCampHeal() { put("heal", 0); }

    // ── 特殊词与道具（JSON 数组存 id；道具可重复） ──
    private JSONArray arr(String k) {
        // A missing or unparsable value yields an empty array instead of an error.
        try { return new JSONArray(sp.getString(k, "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    private static boolean has(JSONArray a, String id) {
        for (int j = 0; j < a.length(); j++) if (a.optString(j).equals(id)) return true;
        return false;
    }
    public JSONArray specials() { return arr("specials"); }
    public boolean hasSpecial(String id) { return has(specials(), id); }
    /**
     * Specials stay unique, while addItem appends even when the id is already there.
     */
    public void addSpecial(String id) { JSONArray a = specials(); if (!has(a, id)) put("specials", a.put(id).toString()); }
    public int specialCount() { return specials().length(); }
    public JSONArray items() { return arr("items"); }
    public boolean hasItem(String id) { return has(items(), id); }
    public void addItem(String id) { put("items", items().put(id).toString()); }
    public void removeItem(String id) {
        JSONArray a = items();
        // Removes only the first matching copy; an id that is absent rewrites the list unchanged.
        for (int j = 0; j < a.length(); j++) if (a.optString(j).equals(id)) { a.remove(j); break; }
        put("items", a.toString());
    }
    public int itemCount() { return items().length(); }

    // ── 答题统计 ──
    public int right() { return i("right", 0); }
    public int wrong() { return i("wrong", 0); }
    /**
     * Each count is a read followed by a write of the value plus one.
     */
    public void addRight() { put("right", right() + 1); }
    public void addWrong() { put("wrong", wrong() + 1); }

    /** 一局重来：除地图与战斗节点（GModeView 自己清）外全部回到开局。 */
    public void resetRun() {
        // Removing keys rather than writing values lets each getter's default take over again: col
        // returns to -1 and hp to -1, meaning full.
        SharedPreferences.Editor e = sp.edit();
        for (String k : new String[]{"row", "col", "layer", "floor", "visited", "gold", "hp", "maxHp",
                "heal", "specials", "items", "right", "wrong"}) e.remove(k);
        e.apply();
    }
}
