/*
 * Checks the plan, the word list and the question banks shipped as assets, along with the views
 * and the Store built on them under Robolectric. Assets are read as UTF-8 through the
 * application's AssetManager, and plan() parses plan.json afresh on each call. Views that open
 * dialogs are inspected through texts(), which flattens the latest dialog's TextViews depth-first,
 * and textStarting picks the first one by prefix. The Store tests build a second Store on the same
 * application to show that state is persisted and not just held in memory, and one test seeds the
 * older zsb_state preferences to check how they are imported.
 */
package com.rentavan.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a whole asset as UTF-8 text; names are relative to the assets root, such as
     * bank/<subject>.json.
     */
    private String asset(String name) throws Exception {
        InputStream in = app.getAssets().open(name);
        String s = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return s;
    }

    private Plan plan() throws Exception { return Plan.parse(asset("plan.json")); }

    /** Every TextView in the latest dialog, in layout order. */
    private static List<TextView> texts() {
        List<TextView> out = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out;
    }
    /**
     * EditTexts and Buttons are collected too, since both extend TextView.
     */
    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
    /**
     * Throws instead of returning null, so a missing view is reported together with its prefix.
     */
    private static TextView textStarting(String prefix) {
        for (TextView t : texts()) if (t.getText().toString().startsWith(prefix)) return t;
        throw new AssertionError("no text starting with " + prefix);
    }

    @Test
    public void shippedPlanParsesIntoDaysTaskIdsVocabRangesAndBanks() throws Exception {
        Plan p = plan();
        JSONArray words = new JSONObject(asset("words.json")).getJSONArray("words");
        // Dates are compared as strings, which follows chronological order for zero-padded
        // year-month-day text; days must rise strictly, and all must come before the exam date.
        assertEquals(14, p.days.size());
        assertEquals("2026-12-14", p.days.get(0).date);
        assertTrue(p.meta.examDate.compareTo(p.days.get(13).date) > 0);
        boolean drill = false, paper = false;
        for (int i = 0; i < p.days.size(); i++) {
            Plan.Day d = p.days.get(i);
            if (i > 0) assertTrue(d.date.compareTo(p.days.get(i - 1).date) > 0);
            List<String> ids = Plan.dayTaskIds(d);
            // Task ids within a day must be unique: the list size must equal the set size, with
            // the date as the failure message.
            assertEquals(d.date, ids.size(), new HashSet<>(ids).size());
            // Each day's vocab range is half-open [vocabFrom, vocabTo) into words.json, must not
            // be empty, and must stay within bounds.
            assertTrue(d.date, 0 <= d.vocabFrom && d.vocabFrom < d.vocabTo && d.vocabTo <= words.length());
            for (Plan.Task t : d.tasks) {
                assertNotNull(p.subject(t.subject));
                if (t.bankSubject.isEmpty()) continue;
                JSONArray bank = new JSONObject(asset("bank/" + t.bankSubject + ".json")).getJSONArray("q");
                int n = 0;
                // bankYear 0 means the whole bank (a drill) and a positive year means only that
                // year's questions (a paper); either way at least one question must match.
                for (int k = 0; k < bank.length(); k++) if (t.bankYear == 0 || bank.getJSONObject(k).getInt("y") == t.bankYear) n++;
                assertTrue(d.date, n > 0);
                if (t.bankYear > 0) paper = true; else drill = true;
            }
            for (Plan.Review r : d.reviews) {
                assertNotNull(p.subject(r.subject));
                assertTrue(p.recall.containsKey(r.chapterId));
            }
            // The review data is checked only from the second day on.
            if (i > 0) {
                // pairs for WordView.openReview first, then {"w"} objects for the same words
                JSONArray vr = new JSONArray(d.vocabReviewJson);
                assertNotNull(vr.optJSONArray(0));
                // The start index of the first pair must point to the same word that the first
                // object after the pairs names, tying the two halves of the array together.
                assertEquals(words.getJSONObject(vr.getJSONArray(0).getInt(0)).getString("w"),
                        vr.getJSONObject(countPairs(vr)).getString("w"));
            }
        }
        assertTrue(drill && paper);
    }

    /**
     * Counts the leading array elements and stops at the first element that is not an array, which
     * is where the word objects begin.
     */
    private static int countPairs(JSONArray vr) {
        int n = 0;
        while (vr.optJSONArray(n) != null) n++;
        return n;
    }

    @Test
    public void shippedWordsLetEngTrainAskAllFiveModes() throws Exception {
        JSONArray arr = new JSONObject(asset("words.json")).getJSONArray("words");
        List<EngTrain.W> all = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            // W ids are 1-based (i + 1), while the plan's ranges index this list from 0.
            all.add(new EngTrain.W(i + 1, o.getString("w"), o.getString("ph"), o.getString("pos"), o.getString("cn"), o.getString("ex"), o.getString("exCn")));
        }
        Plan.Day d = plan().days.get(0);
        List<EngTrain.W> batch = all.subList(d.vocabFrom, d.vocabTo);
        // The mode constants from M_EC to M_POS are looped as a contiguous range; each mode must
        // yield a question for at least one word of the first day's batch, and the fixed seed
        // makes a failure repeatable.
        for (int m = EngTrain.M_EC; m <= EngTrain.M_POS; m++) {
            boolean made = false;
            for (EngTrain.W w : batch) made |= EngTrain.make(m, w, batch, all, new Random(1)) != null;
            assertTrue(EngTrain.modeName(m), made);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void drillAndPaperFromTheShippedBankOpenAndAWrongAnswerIsRecorded() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Store store = new Store(a);
        QuizView quiz = new QuizView(a, store);
        Plan.Task drill = null, paper = null;
        for (Plan.Day d : plan().days) for (Plan.Task t : d.tasks) {
            // The first paper task and the first whole-bank drill in plan order are the ones
            // picked.
            if (t.bankYear > 0 && paper == null) paper = t;
            if (!t.bankSubject.isEmpty() && t.bankYear == 0 && drill == null) drill = t;
        }
        JSONArray bank = new JSONObject(asset("bank/" + paper.bankSubject + ".json")).getJSONArray("q");
        int inYear = 0;
        for (int k = 0; k < bank.length(); k++) if (bank.getJSONObject(k).getInt("y") == paper.bankYear) inYear++;
        quiz.openYear(paper.bankSubject, paper.bankYear, paper.bankYear + " 年真题");
        assertTrue(quiz.isShowing());
        // The counter must read "1 / N " where N is the number of questions from that year.
        assertTrue(textStarting("1 / ").getText().toString().startsWith("1 / " + inYear + " "));

        // A drill is capped at bankLimit questions.
        quiz.openSubject(drill.bankSubject, drill.bankLimit, false, "数学 练习");
        assertTrue(textStarting("1 / ").getText().toString().startsWith("1 / " + drill.bankLimit + " "));
        // The first question's text follows the three-character prefix "1. "; its stem is looked
        // up in the bank to learn the answer index.
        String stem = textStarting("1. ").getText().toString().substring(3);
        JSONObject q = null;
        bank = new JSONObject(asset("bank/" + drill.bankSubject + ".json")).getJSONArray("q");
        for (int k = 0; k < bank.length(); k++) if (bank.getJSONObject(k).getString("q").equals(stem)) q = bank.getJSONObject(k);
        // (a + 1) % 4 always picks another option; answer 3 (D) wraps to 0 (A). Option labels are
        // a letter, a period and two spaces.
        String wrongLabel = "ABCD".charAt((q.getInt("a") + 1) % 4) + ".  ";
        textStarting(wrongLabel).performClick();
        // A wrong answer puts the question id first in the subject's wrong list, and the feedback
        // includes the solution text.
        assertEquals(q.getString("id"), store.wrongIds(drill.bankSubject).get(0));
        assertTrue(textStarting("答错了").getText().toString().contains(q.getString("sol")));

        // a fifth option that is the answer, labelled D as the options are, answered wrong
        Field cache = QuizView.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<String, List<JSONObject>>) cache.get(null)).put("five",
                List.of(new JSONObject("{\"id\":\"f1\",\"y\":2024,\"q\":\"五选一\",\"o\":[\"a\",\"b\",\"c\",\"d\",\"e\"],\"a\":4}")));
        quiz.openYear("five", 2024, "五选一");
        // A, the first option, is wrong because the answer is at index 4.
        textStarting("A.  ").performClick();
        assertTrue(textStarting("答错了").getText().toString().startsWith("答错了，正确答案是 D。"));
    }

    @Test
    public void wordViewOpensADaysRangeAndAnOldWordReview() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The day at index 4 has earlier days, so its vocabReviewJson holds review pairs.
        Plan.Day d = plan().days.get(4);
        WordView wv = new WordView(a);
        wv.open(d.vocabFrom, d.vocabTo, "今天的单词");
        assertTrue(wv.isShowing());
        assertTrue(textStarting("1 / ").getText().toString().startsWith("1 / " + (d.vocabTo - d.vocabFrom) + " "));
        JSONArray vr = new JSONArray(d.vocabReviewJson);
        int cards = 0;
        // Each pair is a half-open range and adds end minus start cards; for example [10, 30] adds
        // 20.
        for (int i = 0; i < countPairs(vr); i++) cards += vr.getJSONArray(i).getInt(1) - vr.getJSONArray(i).getInt(0);
        wv.openReview(vr, "复习旧词");
        assertTrue(textStarting("1 / ").getText().toString().startsWith("1 / " + cards + " "));
    }

    @Test
    public void bookViewToastsForAMissingBook() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A book with no asset must raise a toast; idling the main looper lets a posted toast
        // appear.
        new BookView(a).open("no_such_book", "教材", 1);
        ShadowLooper.idleMainLooper();
        assertEquals("没有这本教材", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeKeepsProgressAcrossARestartAndALevelOneEntryLeavesForGood() {
        Store s = new Store(app);
        s.setDone("2026-12-14", "L-comp-comp1-1", true);
        s.commitDay("2026-12-14");
        s.addTiming("2026-12-14", "L-comp-comp1-1", 65000);
        // Two bumps leave math2 at level 2, and one bump leaves math1 at level 1.
        s.bumpHard("math2"); s.bumpHard("math2"); s.bumpHard("math1");
        s.clearHard("math1");   // 降级 at level 1
        // A new Store on the same application reads back what the first one wrote, so the state
        // must be persisted.
        Store t = new Store(app);
        assertTrue(t.isDone("2026-12-14", "L-comp-comp1-1"));
        assertTrue(t.isDayCommitted("2026-12-14"));
        assertEquals(65000, t.timingOf("2026-12-14", "L-comp-comp1-1"));
        assertEquals(Integer.valueOf(2), t.hardLevel("math2"));
        // Once an entry is removed, hardLevel returns null, not 0.
        assertNull(t.hardLevel("math1"));
    }

    @Test
    public void olderSavedStateIsImportedOnce() {
        // Seeds the older preference file with "date|taskId" done keys, completed days and hard
        // levels; commit() writes synchronously, so the Store built next sees the data.
        app.getSharedPreferences("zsb_state", 0).edit().putString("state_json",
                "{\"done\":{\"2026-12-14|V-2026-12-14\":true},\"completed\":{\"2026-12-14\":true},\"hard\":{\"comp2\":3}}").commit();
        Store s = new Store(app);
        assertTrue(s.isDone("2026-12-14", "V-2026-12-14"));
        assertEquals(Integer.valueOf(3), s.hardLevel("comp2"));
        // The uncommit must hold in a fresh Store, so the old state is not applied again from
        // zsb_state on each construction.
        s.uncommitDay("2026-12-14");
        assertFalse(new Store(app).isDayCommitted("2026-12-14"));
    }
}
