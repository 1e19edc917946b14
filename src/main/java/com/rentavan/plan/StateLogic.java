/*
 * Tracks a study plan's progress in memory: ticked tasks, starred keys, notes and accumulated
 * milliseconds keyed "date|id", committed day dates, and per-concept hard levels capped at 3 when
 * bumped. Day-level queries walk a Plan's days in list order against the committed set to find the
 * progress frontier, the calendar-based default day, lag and days left. serialize/deserialize move
 * all six collections to and from one JSON object. exportJson wraps that object, and importJson
 * accepts either the wrapper or a bare object and replaces everything.
 */
package com.rentavan.plan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 纯逻辑 State。
 *
 * 职责：
 * 1) done / completed / star 三个 Set + notes / timing / hard 三个 Map
 * 2) 学习时长累计 + notes 读取/写入
 * 3) 序列化 / 反序列化 / 导入导出 JSON
 */
public class StateLogic {

    /** task 键表："date|id" */
    protected final Set<String> done = new HashSet<String>();
    /** 已完成 day.date 集合（用于 daysLeft / currentIndex） */
    protected final Set<String> completed = new HashSet<String>();
    /** 行级笔记：date|id → 文本 */
    protected final Map<String, String> notes = new HashMap<String, String>();
    /** 累计学习时长：date|id → ms */
    protected final Map<String, Long> timing = new HashMap<String, Long>();
    /** star 收藏 */
    protected final Set<String> star = new HashSet<String>();
    /** 就卡等级：id → 1..3 */
    protected final Map<String, Integer> hard = new HashMap<String, Integer>();

    /* ============ key ============ */
    public static String key(String date, String id) {
        // Neither part is escaped, so key("d1", "t3") is simply "d1|t3"; every per-task map and
        // set relies on this exact format.
        return date + "|" + id;
    }

    /* ============ done ============ */
    public boolean isDone(String date, String id) { return done.contains(key(date, id)); }
    public void setDone(String date, String id, boolean v) {
        String k = key(date, id);
        if (v) done.add(k); else done.remove(k);
    }
    /**
     * Returns the state after flipping, so callers can update the UI without a second lookup.
     */
    public boolean toggleDone(String date, String id) {
        boolean v = !isDone(date, id);
        setDone(date, id, v);
        return v;
    }
    public int doneCount() { return done.size(); }

    /* ============ day-level commit ============ */

    /**
     * 进度前沿：跳过已提交的天数，返回第一个未提交的天。
     * 全部提交完则返回末尾。
     */
    public int currentIndex(Plan p) {
        // Returns the first day whose date is not committed, even if later days are already
        // committed.
        for (int i = 0; i < p.days.size(); i++) {
            Plan.Day d = p.days.get(i);
            if (!completed.contains(d.date)) return i;
        }
        // When every day is committed this pins the last index, and for an empty plan the max
        // turns -1 into 0.
        return Math.max(0, p.days.size() - 1);
    }

    /**
     * 默认"今天"：日历上的当天，不在计划内则取当天/之前最近一天，且须未提交。
     * 与 currentIndex 的区别：currentIndex 是进度前沿（勾一天就往后走）。
     */
    public int todayIndex(Plan p) {
        if (p == null || p.days.isEmpty()) return 0;
        String today = todayIso();
        int idx = -1;
        for (int i = 0; i < p.days.size(); i++) {
            if (today.equals(p.days.get(i).date)) { idx = i; break; }
        }
        // The fallback assumes days are in ascending order: "yyyy-MM-dd" strings compare in
        // calendar order, and the loop stops at the first later day.
        if (idx < 0) { // 今日不在计划内 → 退化为日历最近一天
            idx = 0;
            for (int i = 0; i < p.days.size(); i++) {
                // If today falls between the 3rd and 4th days this leaves idx at 2; if today
                // precedes every day, idx stays 0.
                if (p.days.get(i).date.compareTo(today) <= 0) idx = i; else break;
            }
        }
        // 若今日已提交，前推到下一未提交；计划耗尽则钉末日
        for (int i = Math.max(0, idx); i < p.days.size(); i++) {
            // Moves forward past committed days, so a committed today yields the next open day,
            // not the frontier of earlier gaps.
            if (!completed.contains(p.days.get(i).date)) return i;
        }
        return Math.max(0, p.days.size() - 1);
    }

    /** 领先/落后多少天（0 = 持平，负数 = 落后，单位"天"）。 */
    public int aheadBehind(Plan p, int todayIdx) {
        // Only days before todayIdx are counted, so for a non-negative todayIdx the result lies
        // between -todayIdx and 0. For example, todayIdx 4 with 2 of days 0..3 committed gives -2.
        int committed = 0;
        for (int i = 0; i < todayIdx && i < p.days.size(); i++) {
            if (completed.contains(p.days.get(i).date)) committed++;
        }
        // (todayIdx 之前已提交天数) - (应到第 todayIdx 天)
        return committed - todayIdx;
    }

    /**
     * 真实日历余日 = exam 日期 − 今天。
     * meta.examDate 存在则取日差，否则为 0。
     */
    public int realDaysToExam(Plan p) {
        if (p == null || p.meta == null) return 0;
        String ed = p.meta.examDate;
        // Only the first ten characters are parsed, so a full timestamp in examDate still works,
        // while shorter strings give 0.
        if (ed == null || ed.length() < 10) return 0;
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // Non-lenient parsing rejects impossible dates such as month 13, which then fall into
            // the catch and give 0.
            fmt.setLenient(false);
            Date today = fmt.parse(todayIso());
            Date exam = fmt.parse(ed.substring(0, 10));
            if (today == null || exam == null) return 0;
            // Both dates are midnight in the default time zone; the millisecond gap is divided by
            // one day and truncated, so an exam 3 days away gives 259200000 / 86400000 = 3.
            long diff = (exam.getTime() - today.getTime()) / 86400000L;
            // A past exam date yields 0, never a negative count.
            return (int) Math.max(0, diff);
        } catch (Exception e) {
            return 0;
        }
    }

    /** 剩余天数（已提交的天不计入） */
    public int daysLeft(Plan p) {
        int left = 0;
        for (Plan.Day d : p.days) {
            // Committed dates that are not in the plan do not reduce this count, unlike
            // completedCount, which counts every committed date.
            if (!completed.contains(d.date)) left++;
        }
        return left;
    }

    /** 该日是否已标"提交" */
    public boolean isDayCommitted(String dayDate) { return completed.contains(dayDate); }
    public void commitDay(String dayDate) { completed.add(dayDate); }
    public void uncommitDay(String dayDate) { completed.remove(dayDate); }
    /** 已提交天数 */
    public int completedCount() { return completed.size(); }

    /* ============ timing ============ */
    public long timingOf(String date, String id) {
        Long v = timing.get(key(date, id));
        // A task never timed reads as 0, so addTiming can always add to the previous total.
        return v == null ? 0L : v;
    }
    public void addTiming(String date, String id, long msDelta) {
        String k = key(date, id);
        long prev = timingOf(date, id);
        // The delta is not checked, so a negative value lowers the total.
        timing.put(k, prev + msDelta);
    }

    /* ============ notes ============ */
    public String noteOf(String date, String id) {
        String v = notes.get(key(date, id));
        return v == null ? "" : v;
    }
    public void setNote(String date, String id, String text) {
        String k = key(date, id);
        // Null or empty text deletes the entry, keeping the map free of blank notes; noteOf
        // returns "" either way.
        if (text == null || text.isEmpty()) notes.remove(k);
        else notes.put(k, text);
    }

    /* ============ hard (就卡等级) ============ */
    /** 累加就卡等级 +1，封顶 3 */
    public void bumpHard(String conceptId) {
        Integer cur = hard.get(conceptId);
        // Levels go 1, 2, 3 and then stay at 3; a larger level loaded from JSON drops to 3 on its
        // next bump.
        hard.put(conceptId, cur == null ? 1 : Math.min(3, cur + 1));
    }
    public void clearHard(String conceptId) { hard.remove(conceptId); }
    public int hardCount() { return hard.size(); }
    /** 该 concept 的就卡等级；未标记返回 null */
    public Integer hardLevel(String conceptId) { return hard.get(conceptId); }

    /** 就卡的 concept id 集合快照 */
    public Set<String> hardIds() {
        // Returns a copy, so callers can iterate it while levels are bumped or cleared.
        return new HashSet<String>(hard.keySet());
    }

    /* ============ serialize ============ */
    /**
     * 导出 JSON：
     * { done:{key:true}, completed:{date:true}, star:{key:true}, notes:{key:text}, hard:{id:level}, timing:{key:ms}, updatedAt:ISO }
     * 失败返回 null。
     */
    public String serialize() {
        try {
            JSONObject root = new JSONObject();
            // Sets are written as objects mapping each member to true, matching what readSet reads
            // back.
            root.put("done", toObj(done));
            root.put("completed", toObj(completed));
            root.put("star", toObj(star));
            root.put("notes", new JSONObject(notes));
            root.put("hard", new JSONObject(hard));
            JSONObject t = new JSONObject();
            for (Map.Entry<String, Long> e : timing.entrySet()) t.put(e.getKey(), e.getValue());
            root.put("timing", t);
            // Local time with no zone offset.
            root.put("updatedAt", nowIso());
            return root.toString();
        } catch (Exception e) {
            // Any failure gives null instead of partial JSON.
            return null;
        }
    }

    public void deserialize(String raw) {
        // Merges into the current collections without clearing them, so keys absent from raw
        // remain; a failure partway leaves earlier sections already merged.
        if (raw == null || raw.isEmpty()) return;
        try {
            JSONObject o = new JSONObject(raw);
            readSet(o.optJSONObject("done"), done);
            readSet(o.optJSONObject("completed"), completed);
            readSet(o.optJSONObject("star"), star);
            readMap(o.optJSONObject("notes"), notes);
            readIntMap(o.optJSONObject("hard"), hard);
            JSONObject t = o.optJSONObject("timing");
            if (t != null) {
                Iterator<String> it = t.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // A value that is not numeric is stored as 0.
                    timing.put(k, t.optLong(k));
                }
            }
        } catch (Exception ignore) {}
    }

    private static void readSet(JSONObject o, Set<String> target) {
        if (o == null) return;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            // Only entries whose value reads as true become members; false or unreadable values
            // are dropped.
            if (o.optBoolean(k, false)) target.add(k);
        }
    }
    private static void readMap(JSONObject o, Map<String, String> target) {
        if (o == null) return;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            target.put(k, o.optString(k, ""));
        }
    }
    private static void readIntMap(JSONObject o, Map<String, Integer> target) {
        if (o == null) return;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            // A level that is not numeric defaults to 1; no range check is applied here.
            target.put(k, o.optInt(k, 1));
        }
    }
    private static JSONObject toObj(Set<String> s) throws Exception {
        JSONObject o = new JSONObject();
        for (String x : s) o.put(x, true);
        return o;
    }

    /* ============ export / import ============ */
    public String exportJson() {
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put("_app", "zsb-plan");
            wrapper.put("_version", 1);
            wrapper.put("_exportedAt", nowIso());
            // Re-parses serialize's output so the state is nested as an object, not a string; any
            // failure returns "{}".
            wrapper.put("state", new JSONObject(serialize()));
            return wrapper.toString(2);
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * 导入（替换模式）：读取外部文件里的 done/completed/star/notes/hard/timing，
     * 整体替换现有数据。返回导入后 done 集合大小。
     */
    public int importJson(String raw) throws Exception {
        // Malformed input throws here, before any current data is touched.
        JSONObject parsed = new JSONObject(raw);
        JSONObject payload;
        // Accepts exportJson's wrapper or a bare serialized state.
        if (parsed.has("state") && parsed.optJSONObject("state") != null) {
            payload = parsed.getJSONObject("state");
        } else {
            payload = parsed;
        }
        // Everything is parsed into fresh collections first, so existing data is replaced only
        // after the whole payload has been read.
        Set<String> incDone = new HashSet<String>();
        Set<String> incCompleted = new HashSet<String>();
        Set<String> incStar = new HashSet<String>();
        Map<String, String> incNotes = new HashMap<String, String>();
        Map<String, Integer> incHard = new HashMap<String, Integer>();
        Map<String, Long> incTiming = new HashMap<String, Long>();
        readSet(payload.optJSONObject("done"), incDone);
        readSet(payload.optJSONObject("completed"), incCompleted);
        readSet(payload.optJSONObject("star"), incStar);
        readMap(payload.optJSONObject("notes"), incNotes);
        readIntMap(payload.optJSONObject("hard"), incHard);
        JSONObject t = payload.optJSONObject("timing");
        if (t != null) {
            Iterator<String> it = t.keys();
            while (it.hasNext()) {
                String k = it.next();
                incTiming.put(k, t.optLong(k));
            }
        }
        // 整体替换为导入内容
        done.clear(); done.addAll(incDone);
        completed.clear(); completed.addAll(incCompleted);
        star.clear(); star.addAll(incStar);
        notes.clear(); notes.putAll(incNotes);
        hard.clear(); hard.putAll(incHard);
        timing.clear(); timing.putAll(incTiming);
        return done.size();
    }

    /* ============ reset ============ */
    public void resetAll() {
        done.clear(); completed.clear(); star.clear();
        notes.clear(); timing.clear(); hard.clear();
    }

    /* ============ helpers ============ */
    public static String todayIso() {
        // Uses the default time zone; the "yyyy-MM-dd" form is what the day lookups compare
        // against plan dates.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return fmt.format(new Date());
    }
    static String nowIso() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
        return fmt.format(new Date());
    }
}
