/*
 * Drives MainActivity under Robolectric only through its views: helpers walk the decor view tree
 * to find visible TextViews by text prefix, click them and answer the latest AlertDialog, idling
 * the main looper after each step so the rebuilt screen can be read. launch parses plan.json from
 * the app's assets and takes today's index from Store, so expected dates and counts come from the
 * bundled plan rather than fixed numbers. Each test then checks one flow: day navigation,
 * confirming and undoing a day, the timer, 错题库, progress codes, the linear-transform dialog and
 * the update check.
 */
package com.rentavan.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.PlanServer;

/** The app as a user runs it: MainActivity started, its real views clicked. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity a;
    private Plan plan;
    /**
     * n is the number of plan days and today the index Store reports, both read right after
     * launch.
     */
    private int n, today;

    @Before
    public void launch() throws Exception {
        // setup() runs the activity through its lifecycle; idling then lets posted work finish
        // before anything is read.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        plan = Plan.parse(new String(a.getAssets().open("plan.json").readAllBytes(), "UTF-8"));
        n = plan.days.size();
        today = new Store(a).todayIndex(plan);
    }

    /**
     * Depth-first, returning the first visible match in tree order, so view order decides which of
     * several matches is used.
     */
    static TextView find(View v, String prefix) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        return null;
    }

    /** The texts on screen that contain part. */
    private String shown(String part) { return shown(a.getWindow().getDecorView(), part); }

    private static String shown(View v, String part) {
        String s = v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(part)
                ? ((TextView) v).getText().toString() : "";
        // Concatenates every matching visible text in tree order; an empty string means none is
        // shown.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += shown(((ViewGroup) v).getChildAt(i), part);
        return s;
    }

    private TextView find(String prefix) { return find(a.getWindow().getDecorView(), prefix); }

    private static void click(View v) {
        // Fails the test when the view handles no click, then idles so the changes the click posts
        // are applied.
        assertTrue(v.performClick());
        ShadowLooper.idleMainLooper();
    }

    private void click(String prefix) {
        TextView t = find(prefix);
        assertNotNull(prefix, t);
        click(t);
    }

    /** The value beside a label: the header's day count, or a 数据 overview row. */
    private String beside(String label) {
        TextView t = find(label);
        ViewGroup row = (ViewGroup) t.getParent();
        // The value is taken to be the label's next sibling in the same parent.
        return ((TextView) row.getChildAt(row.indexOfChild(t) + 1)).getText().toString();
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The first visible text starting with "20", cut to its first 10 characters to compare with
     * Plan.Day.date.
     */
    private String shownDate() { return find("20").getText().toString().substring(0, 10); }

    /** Opens a day through the 全表 tab, as a user taps its row. */
    private void openDay(int i) {
        click("全表");
        Plan.Day d = plan.days.get(i);
        // Clicks the grandparent of the row's date text; click asserts that it handles the click.
        click((View) find(d.date + "  周" + d.weekday).getParent().getParent());
        assertEquals(d.date, shownDate());
    }

    /** Ticks every unticked box (the 24dp squares) of the shown day. */
    private void tickAll() {
        // 24dp converted to pixels with the display density, to match a box's layout width.
        int side = Math.round(24 * a.getResources().getDisplayMetrics().density);
        // Searches again from the root after each click because the views may have been rebuilt;
        // the loop ends only when no empty box of that width is left.
        for (TextView box; (box = box(a.getWindow().getDecorView(), side)) != null; ) click(box);
    }

    private static TextView box(View v, int side) {
        if (v instanceof TextView && v.getLayoutParams() != null && v.getLayoutParams().width == side
                && ((TextView) v).getText().length() == 0) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = box(((ViewGroup) v).getChildAt(i), side);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void launchShowsDaysLeftConfirmedAndTabs() {
        assertEquals(String.valueOf(n), beside("剩余 "));
        assertNotNull(find("已确认 0 / " + n + " 天"));
        for (String t : new String[] {"今日", "错题库", "全表", "词汇塔", "数据"}) assertNotNull(t, find(t));
        assertEquals(plan.days.get(today).date, shownDate());
    }

    @Test
    public void dayArrowsAndBackToToday() {
        // The next day, or the previous one when today is the last, so an arrow exists either way.
        int other = today < n - 1 ? today + 1 : today - 1;
        click(other > today ? "下一天 ›" : "‹ 上一天");
        assertEquals(plan.days.get(other).date, shownDate());
        click("回到今天");
        assertEquals(plan.days.get(today).date, shownDate());
        assertNull(find("回到今天"));
    }

    @Test
    public void tickingADayEnablesConfirmThenUndoAndTheOverviewCounts() {
        assertNotNull(find("把上面全部勾完才能推进"));
        tickAll();
        // Recorded before confirming; the loop below finds this date's index to reopen the
        // confirmed day.
        String date = shownDate();
        click("今日完成 · 推进到下一天");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(String.valueOf(n - 1), beside("剩余 "));
        assertNotNull(find("已确认 1 / " + n + " 天"));

        click("数据");
        assertEquals(n + " 天", beside("学习日总数"));
        assertEquals("1 天", beside("已确认完成"));
        // Every task id of today counts as ticked, since tickAll ticked the shown day.
        assertEquals(Plan.dayTaskIds(plan.days.get(today)).size() + " 项", beside("已勾选条目"));
        assertEquals(plan.meta.examDate, beside("考试日"));

        int i = 0;
        while (!plan.days.get(i).date.equals(date)) i++;
        openDay(i);
        click("已确认完成 · 点此撤销");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(String.valueOf(n), beside("剩余 "));
    }

    @Test
    public void timerKeepsTheTimeAndLabelsTheRowOnScreen() throws InterruptedException {
        assertTrue(shown("已计时").isEmpty());
        click("▶");
        // Real sleep plus one second of looper time, so the label is expected to read 2 or 3
        // seconds.
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("live label on the rebuilt row", shown("已计时").matches(".*已计时 [23] 秒"));
        click("■");
        assertNull(find("■"));
        assertTrue("kept after stop", shown("已计时").contains("已计时 "));
    }

    @Test
    public void forgottenReviewGoesToTheHardListWhereItIsLoweredThenRemoved() {
        int day = 0;
        while (plan.days.get(day).reviews.isEmpty()) day++;
        openDay(day);
        Plan.Review rv = plan.days.get(day).reviews.get(0);
        click("记不住");
        click("记不住");
        assertEquals("已进错题库，明天再看一遍", ShadowToast.getTextOfLatestToast());

        click("错题库");
        String name = plan.subject(rv.subject).name + " · " + plan.chapter(rv.chapterId).name;
        // Two 记不住 taps are expected to leave the chapter at level 2 of 3, and two 降级 taps to empty
        // the list and clear its stored level.
        assertNotNull(find(name + "    等级 2 / 3"));
        click("降级");
        assertNotNull(find(name + "    等级 1 / 3"));
        click("降级");
        assertNotNull(find("错题库是空的"));
        assertNull(new Store(a).hardLevel(rv.chapterId));
    }

    @Test
    public void progressCodeBringsTicksBackAndAMistypedCodeIsRefused() {
        tickAll();
        int ticks = Plan.dayTaskIds(plan.days.get(today)).size();
        click("数据");
        click("生成进度码");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The code the positive button of the 生成进度码 dialog put on the clipboard.
        String code = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();

        click("清空全部进度");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0 项", beside("已勾选条目"));

        importCode(code);
        assertEquals("已导入 " + ticks + " 条勾选", ShadowToast.getTextOfLatestToast());
        assertEquals(ticks + " 项", beside("已勾选条目"));

        // The character two past the first '-' is switched between 'A' and 'B', a one-character
        // typo the import must refuse.
        int i = code.indexOf('-') + 2;
        importCode(code.substring(0, i) + (code.charAt(i) == 'A' ? 'B' : 'A') + code.substring(i + 1));
        assertEquals("导入失败：内容无效（进度码可能抄错）", ShadowToast.getTextOfLatestToast());
    }

    private void importCode(String code) {
        click("导入进度码");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The EditText is searched in the dialog's own decor view, not the activity's.
        EditText et = edit(d.getWindow().getDecorView());
        et.setText(code);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void linearTransformPresetShowsDetAndEigenvalues() {
        click("数据");
        click("🔄");
        View dlg = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        click(find(dlg, "翻面"));
        // Lets delayed main-looper work run before the matrix text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String info = find(dlg, "矩阵 A").getText().toString();
        assertTrue(info, info.contains("行列式 -1"));
        assertTrue(info, info.contains("特征值 λ = 1.00, -1.00"));
    }

    @Test
    public void updateButtonShowsNewerSameOrUnreachable() throws Exception {
        HttpServer server = PlanServer.start(0);
        // Port 0 takes a free port; plan.server is set to that address before the 数据 tab is
        // opened.
        System.setProperty("plan.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            System.setProperty("stub.latest", "1.0.0");
            assertEquals("检查更新 · 当前 v1.0.0（已是最新）", updateLabel());
            System.setProperty("stub.latest", "1.2.0");
            assertEquals("检查更新 · 当前 v1.0.0 → 可升级 v1.2.0", updateLabel());
        } finally {
            server.stop(0);
            System.clearProperty("stub.latest");
        }
        // With the server stopped, the same label must report the failed query.
        assertEquals("检查更新 · 当前 v1.0.0（线上查询失败，点击重试）", updateLabel());
        System.clearProperty("plan.server");
    }

    private String updateLabel() throws InterruptedException {
        click("数据");
        // Polls up to 100 times, 50 ms apart, while the label is still exactly the bare prefix,
        // that is, before any status has been appended.
        for (int i = 0; i < 100 && find("检查更新 · 当前 v1.0.0").getText().length() == "检查更新 · 当前 v1.0.0".length(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return find("检查更新").getText().toString();
    }
}
