/*
 * Holds a study plan read from one JSON document: metadata, subjects and chapters keyed by id, a
 * list of days with their tasks and reviews, and recall entries keyed by their JSON key. parse()
 * fills every part in one pass and skips subjects and chapters without an id. It wraps any JSON
 * error in a RuntimeException, so a bad document yields no Plan at all. Tasks without a uid get a
 * local id from assignId(), and dayTaskIds() combines those with vocabulary and review ids into
 * the full list of goal ids for a day.
 */
package com.rentavan.plan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 计划数据模型 + JSON 解析 */
public class Plan {

    public Meta meta = new Meta();
    /**
     * LinkedHashMap keeps JSON order. A later duplicate id replaces the earlier entry but keeps
     * the earlier position.
     */
    public Map<String, Subject> subjects = new LinkedHashMap<>();
    public Map<String, Chapter> chapters = new LinkedHashMap<>();
    public List<Day> days = new ArrayList<>();
    public Map<String, Recall> recall = new LinkedHashMap<>();

    public static class Meta {
        public String examDate = "", startDate = "";
        public int daysToExam, vocabTotal;
    }
    public static class Subject { public String id = "", name = "", color = "#888888"; }
    public static class Chapter {
        public String id = "", subject = "", name = "", tier = "";
        /**
         * pdfStart is boxed so that an absent or null value stays null rather than becoming 0.
         */
        public int startPage, endPage, estMin; public Integer pdfStart;
    }
    public static class Day {
        public String date = "", weekday = "", phase = "", round = "", reviewHint = "";
        public int daysToExam;
        public String vocab;
        /**
         * Stays -1 unless the day's vocab value is an object that carries from/to fields.
         */
        public int vocabFrom = -1, vocabTo = -1;
        /**
         * Raw JSON text of a non-empty vocabReview array, kept unparsed; null when the array is
         * absent or empty.
         */
        public String vocabReviewJson;
        public List<Task> tasks = new ArrayList<>();
        public List<Review> reviews = new ArrayList<>();
    }
    public static class Task {
        public String subject = "", chapterId = "", kind = "learn", note = "";
        public int startPage, endPage, min; public Integer pdfStart;
        public String bankSubject = "";
        public int bankLimit, bankYear;
        public String id = "";       // 任务 ID：有 uid 用 uid，否则本地生成
        public String uid = "";      // JSON 中的 uid，可能为空
    }
    public static class Recall {
        public List<String> points = new ArrayList<>();
        public String exam = "";
    }
    public static class Review { public String id="", chapterId="", subject="", kind="", due=""; public int min; }

    public static Plan parse(String json) {
        Plan p = new Plan();
        try {
            JSONObject root = new JSONObject(json);
            JSONObject m = root.optJSONObject("meta");
            if (m != null) { p.meta.examDate = m.optString("examDate","");
                p.meta.startDate = m.optString("startDate","");
                p.meta.daysToExam = m.optInt("daysToExam",0);
                p.meta.vocabTotal = m.optInt("vocabTotal",0); }
            JSONObject r = root.optJSONObject("recall");
            // Entries whose value is not an object are skipped, and blank points are dropped after
            // trimming.
            if (r != null) for (Iterator<String> ks = r.keys(); ks.hasNext();) {
                String k = ks.next(); JSONObject v = r.optJSONObject(k);
                if (v == null) continue;
                Recall rc = new Recall();
                JSONArray pa = v.optJSONArray("points");
                if (pa != null) for (int i = 0; i < pa.length(); i++) {
                    String s = pa.optString(i,"").trim(); if (!s.isEmpty()) rc.points.add(s);
                }
                rc.exam = v.optString("exam","").trim();
                p.recall.put(k, rc);
            }

            JSONArray sa = root.optJSONArray("subjects");
            if (sa != null) for (int i=0;i<sa.length();i++) {
                // getJSONObject throws on an element that is not an object, which aborts the whole
                // parse through the catch below.
                JSONObject o = sa.getJSONObject(i);
                Subject s = new Subject(); s.id=o.optString("id"); s.name=o.optString("name");
                s.color=o.optString("color","#888888");
                if (!s.id.isEmpty()) p.subjects.put(s.id, s);
            }

            JSONArray ca = root.optJSONArray("chapters");
            if (ca != null) for (int i=0;i<ca.length();i++) {
                JSONObject o = ca.getJSONObject(i);
                Chapter c = new Chapter();
                c.id=o.optString("id"); c.subject=o.optString("subject"); c.name=o.optString("name");
                c.tier=o.optString("tier"); c.startPage=o.optInt("startPage"); c.endPage=o.optInt("endPage");
                c.estMin=o.optInt("estMin");
                // isNull is true both for a missing key and for JSON null, so either case leaves
                // pdfStart null; a present non-numeric value becomes 0 through optInt.
                c.pdfStart = o.isNull("pdfStart") ? null : o.optInt("pdfStart");
                if (!c.id.isEmpty()) p.chapters.put(c.id, c);
            }

            JSONArray da = root.optJSONArray("days");
            if (da != null) for (int i=0;i<da.length();i++) {
                JSONObject o = da.getJSONObject(i);
                Day d = new Day();
                d.date=o.optString("date"); d.weekday=o.optString("weekday");
                d.phase=o.optString("phase"); d.round=o.optString("round");
                d.reviewHint=o.optString("reviewHint","");
                d.daysToExam=o.optInt("daysToExam");
                // Keeps the string form of whatever value is present, so 30 becomes "30" and an
                // object becomes its JSON text. It is null when the key is missing or JSON null,
                // which also leaves out the day's V- id in dayTaskIds().
                d.vocab = o.isNull("vocab") ? null : String.valueOf(o.opt("vocab"));
                JSONObject vo = o.optJSONObject("vocab");
                if (vo != null) { d.vocabFrom = vo.optInt("from",-1); d.vocabTo = vo.optInt("to",-1); }
                JSONArray vr = o.optJSONArray("vocabReview");
                if (vr != null && vr.length() > 0) d.vocabReviewJson = vr.toString();
                JSONArray ta = o.optJSONArray("tasks");
                if (ta != null) {
                    // Ids already given out within this day, so generated ids stay unique per day;
                    // ids are not compared across days.
                    Set<String> used = new HashSet<>();
                    for (int j=0;j<ta.length();j++) {
                        JSONObject t = ta.getJSONObject(j);
                        Task tk = new Task();
                        tk.subject=t.optString("subject"); tk.chapterId=t.optString("chapterId");
                        tk.kind=t.optString("kind","learn"); tk.note=t.optString("note","");
                        tk.startPage=t.optInt("startPage"); tk.endPage=t.optInt("endPage");
                        tk.min=t.optInt("min");
                        tk.pdfStart = t.isNull("pdfStart") ? null : t.optInt("pdfStart");
                        JSONObject bk = t.optJSONObject("bank");
                        if (bk != null) { tk.bankSubject=bk.optString("subject",tk.subject);
                            // When the bank object leaves them out, the limit defaults to 10 and
                            // the bank subject to the task's own subject.
                            tk.bankLimit=bk.optInt("limit",10); tk.bankYear=bk.optInt("year",0); }
                        // 优先用 JSON 给的 uid；为空时本地生成。
                        tk.uid = t.optString("uid","");
                        // A uid from JSON is used unchanged and is still added to used, so later
                        // generated ids on the same day avoid it.
                        tk.id = tk.uid.isEmpty()
                            ? assignId(tk, used, d.date)
                            : tk.uid;
                        used.add(tk.id);
                        d.tasks.add(tk);
                    }
                }
                JSONArray ra = o.optJSONArray("reviews");
                if (ra != null) for (int j=0;j<ra.length();j++) d.reviews.add(parseReview(ra.getJSONObject(j)));
                p.days.add(d);
            }
        } catch (Exception e) {
            // Any failure, including a malformed root or a non-object array element, discards the
            // partly built Plan and carries the cause's message.
            throw new RuntimeException("plan.json 解析失败："+e.getMessage(), e);
        }
        return p;
    }

    static Review parseReview(JSONObject o) {
        Review rv = new Review();
        rv.id=o.optString("id"); rv.chapterId=o.optString("chapterId");
        rv.subject=o.optString("subject"); rv.kind=o.optString("kind");
        rv.due=o.optString("due"); rv.min=o.optInt("min");
        return rv;
    }

    /**
     * Linear scan that returns the first day whose date string is exactly equal, or null.
     */
    public Day dayByDate(String date) {
        for (Day d : days) if (d.date.equals(date)) return d;
        return null;
    }
    public Chapter chapter(String id) { return chapters.get(id); }
    public Subject subject(String id) { return subjects.get(id); }

    /** 本地生成任务 ID：
     *    • learn 且有起始页：L-{subject}-{chapterId}-{startPage}。
     *    • 其它：O-{subject}-{fnv("note|startPage-endPage")}。
     *    • 同一天内重复的 ID 依次追加 #2、#3...，并记入 used。 */
    static String assignId(Task t, Set<String> used, String date) {
        String base;
        // A startPage of 0 or below, as when the field is missing, sends even a learn task to the
        // hashed O- form.
        if ("learn".equals(t.kind) && t.startPage > 0) {
            base = "L-" + t.subject + "-" + t.chapterId + "-" + t.startPage;
        } else {
            base = "O-" + t.subject + "-" +
                   fnv(t.note + "|" + t.startPage + "-" + t.endPage);
        }
        // Example: two learn tasks on one day for subject math, chapter c3, page 12 get
        // L-math-c3-12 and then L-math-c3-12#2; a third would get #3.
        String id = base; int n = 2;
        while (used.contains(id)) id = base + "#" + (n++);  // 同 day 撞车兜底
        used.add(id);
        return id;
    }

    /** FNV-1a 32 位哈希，输出 8 位十六进制 */
    static String fnv(String s) {
        // Standard FNV-1a offset basis and prime. Int multiplication wraps modulo 2^32 as the
        // 32-bit hash needs, and %08x prints the bits unsigned with leading zeros. Input is hashed
        // per UTF-16 char, not per byte.
        int h = 0x811c9dc5;
        for (int i = 0; i < s.length(); i++) {
            h ^= s.charAt(i); h *= 0x01000193;
        }
        return String.format("%08x", h);
    }

    /** 任务的 ID */
    public static String taskId(Task t) { return t.id; }

    /** 某天全部目标 ID 列表（含词汇 + 复习） */
    public static List<String> dayTaskIds(Day d) {
        // Order is all task ids first, then V-{date} when the day has vocab, then R-{review id}
        // for each review.
        List<String> ids = new ArrayList<>();
        for (Task t : d.tasks) ids.add(taskId(t));
        if (d.vocab != null) ids.add("V-" + d.date);
        for (Review r : d.reviews) ids.add("R-" + r.id);
        return ids;
    }
}
