/*
 * Runs a full-screen flashcard session for memorizing words from a JSON word list bundled in the
 * app's assets. open or openReview loads the list once through loadAll, fills queue with one range
 * or several shuffled ranges, resets the counters, builds the views with buildDialog and shows the
 * first card with render. Tapping the card or the reveal button calls flip, which shows the
 * meaning and swaps in two answer buttons; each answer goes to mark, which advances idx and
 * collects missed words in again. At the end of each pass the missed words are appended for
 * another pass, and finish shows a summary only once a pass has no misses. All session state lives
 * in the instance; only the parsed word list is static and shared.
 */
package com.rentavan.plan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WordView —— 内置背单词
 *
 * ▸ 词库打进 APK（assets/words.json）。
 * ▸ 在本应用内全屏弹出背词流程（Dialog），背完回到计划。
 * ▸ 方式：先看英文，点一下翻看释义+例句；认识/不认识二分，不认识的一轮后再过一遍。
 * ▸ 调用：new WordView(this).open(start, end, title)
 */
public class WordView {

    /**
     * Backgrounds C_BG to C_BG3 go from darkest to lightest, and text colours C_FG to C_FG3 go
     * from brightest to dimmest; all are opaque ARGB values.
     */
    private static final int C_BG      = 0xFF14161C;
    private static final int C_BG2     = 0xFF1C1F27;
    private static final int C_BG3     = 0xFF262A34;
    private static final int C_FG      = 0xFFE8EAF0;
    private static final int C_FG2     = 0xFFC3C9D6;
    private static final int C_FG3     = 0xFF6B7282;
    private static final int C_AMBER   = 0xFFE0A94A;
    private static final int C_TEAL    = 0xFF3ECFAF;
    private static final int C_RED     = 0xFFE05A54;

    private final Activity act;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Static, so every WordView shares one parsed list; it is null until the first loadAll and
     * never null afterwards, even when loading failed.
     */
    private static List<JSONObject> allWords = null;   // 缓存，整表随包
    /**
     * Holds the words of the current session in play order and grows during the session as missed
     * words are appended for another pass.
     */
    private final List<JSONObject> queue = new ArrayList<>();
    /**
     * Words marked unknown during the current pass; mark moves them into queue when the pass ends.
     */
    private final List<JSONObject> again = new ArrayList<>();
    /**
     * idx is the queue position of the card on screen; known and unknown add up across all passes,
     * so a word missed once and then recognized counts in both.
     */
    private int idx = 0, known = 0, unknown = 0;
    private boolean flipped = false;

    private Dialog dlg;
    private TextView tvWord, tvPhon, tvFace, tvExample, tvProgress;
    /**
     * Before the flip answerBar holds the reveal button, and after it bottomBar holds the two
     * answer buttons; render and flip empty both bars first.
     */
    private LinearLayout answerBar, bottomBar;

    public WordView(Activity act) { this.act = act; }

    /* ---------- 词库载入（assets/words.json，整表按序缓存） ---------- */
    private List<JSONObject> loadAll() {
        // Once cached, even an empty list from a failed read is returned, so a failed load is not
        // retried while the process lives.
        if (allWords != null) return allWords;
        List<JSONObject> list = new ArrayList<JSONObject>();
        try {
            InputStream in = act.getAssets().open("words.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            // Decodes explicitly as UTF-8 rather than the platform default; the root must be an
            // object with a "words" array whose elements carry the w, ph, pos, cn, ex, exCn and
            // phr fields read later.
            JSONObject root = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
            JSONArray arr = root.getJSONArray("words");
            for (int i = 0; i < arr.length(); i++) list.add(arr.getJSONObject(i));
        } catch (Exception e) {
            // 静默失败，返回已读到的部分（可能为空表）
        }
        allWords = list;
        return list;
    }

    /**
     * 背本组单词的入口
     * @param start   起始下标（从 0 开始）
     * @param end     结束下标（不含）—— 背 start <= i < end
     * @param title   顶栏标题
     */
    public void open(int start, int end, String title) {
        List<JSONObject> all = loadAll();
        // An empty list means the asset could not be read or holds no words, so no dialog is
        // built.
        if (all.isEmpty()) { toast("\u8bcd\u5e93\u672a\u52a0\u8f7d"); return; }
        // Resets all session state so one WordView can run several sessions in turn.
        queue.clear(); again.clear(); idx = 0; known = 0; unknown = 0;
        // Clamps both ends into [0, size] and keeps end at least start: with 100 words, open(90,
        // 130) gives words 90 to 99, and open(50, 20) gives an empty range and the toast below.
        int s = Math.max(0, Math.min(start, all.size()));
        int e = Math.max(s, Math.min(end, all.size()));
        for (int i = s; i < e; i++) queue.add(all.get(i));
        if (queue.isEmpty()) { toast("\u8fd9\u7ec4\u6ca1\u6709\u5355\u8bcd"); return; }
        // The dialog and all its views are built anew on every open.
        buildDialog(title);
        render();
        dlg.show();
    }

    /**
     * 交叉复习：把多组乱序混背
     * @param group 形如 [[0,60],[102,162]] 的下标区间
     */
    public void openReview(JSONArray group, String title) {
        List<JSONObject> all = loadAll();
        if (all.isEmpty()) { toast("\u8bcd\u5e93\u672a\u52a0\u8f7d"); return; }
        queue.clear(); again.clear(); idx = 0; known = 0; unknown = 0;
        try {
            for (int t = 0; t < group.length(); t++) {
                JSONArray seg = group.getJSONArray(t);
                // Each segment is a half-open [start, end) range; start is clamped at 0 and end at
                // the list size, and a segment with end at or below start adds nothing. With 150
                // words, [[0,60],[102,162]] adds words 0 to 59 and 102 to 149, 108 in all;
                // overlapping segments add a word twice.
                int s = Math.max(0, seg.getInt(0));
                int e = Math.min(all.size(), seg.getInt(1));
                for (int i = s; i < e; i++) queue.add(all.get(i));
            }
        } catch (Exception ex) { /* 解析失败保留已加入的部分 */ }
        if (queue.isEmpty()) { toast("\u6ca1\u6709\u9700\u8981\u590d\u4e60\u7684\u5355\u8bcd"); return; }
        // Shuffled once before the first pass; missed words appended later keep the order in which
        // they were missed.
        Collections.shuffle(queue);   // 交叉：多组词乱在一起背
        buildDialog(title);
        render();
        dlg.show();
    }

    /* =================================================================== */

    private int dp(float v) {
        // Converts dp to pixels by screen density and truncates toward zero: at density 2.0,
        // dp(14) gives 28.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics());
    }

    private void buildDialog(String title) {
        dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(C_BG);

        // 顶栏：关闭 + 标题 + 进度
        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(12), dp(14), dp(8));
        TextView close = new TextView(act);
        close.setText("\u2715");
        close.setTextSize(22); close.setTextColor(C_FG2); close.setPadding(dp(6), dp(4), dp(14), dp(4));
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dismiss(); } });
        top.addView(close);
        TextView ttl = new TextView(act);
        ttl.setText(title);
        ttl.setTextSize(15); ttl.setTextColor(C_FG2); ttl.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take all spare width and pushes tvProgress to
        // the right edge.
        top.addView(ttl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tvProgress = new TextView(act);
        tvProgress.setTextSize(13); tvProgress.setTextColor(C_FG3);
        top.addView(tvProgress);
        root.addView(top);

        // 卡片区（占满剩余空间，点击翻面）
        FrameLayout cardHost = new FrameLayout(act);
        // Zero height with weight 1 makes the card area fill whatever height the top bar, action
        // area and hint leave.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        clp.setMargins(dp(16), dp(6), dp(16), dp(6));
        root.addView(cardHost, clp);

        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(20), dp(20), dp(20), dp(20));
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(C_BG2); cbg.setCornerRadius(dp(20));
        cbg.setStroke(dp(1), C_BG3);
        card.setBackground(cbg);
        // -1 is MATCH_PARENT, so the card fills its host in both directions.
        cardHost.addView(card, new FrameLayout.LayoutParams(-1, -1));

        tvWord = new TextView(act);
        tvWord.setTextSize(40); tvWord.setTextColor(C_FG);
        tvWord.setTypeface(Typeface.DEFAULT_BOLD); tvWord.setGravity(Gravity.CENTER);
        card.addView(tvWord);
        tvPhon = new TextView(act);
        tvPhon.setTextSize(15); tvPhon.setTextColor(C_FG3); tvPhon.setGravity(Gravity.CENTER);
        tvPhon.setPadding(0, dp(8), 0, 0);
        card.addView(tvPhon);
        tvFace = new TextView(act);
        tvFace.setTextSize(19); tvFace.setTextColor(C_FG); tvFace.setGravity(Gravity.CENTER);
        tvFace.setPadding(0, dp(22), 0, 0);
        card.addView(tvFace);
        tvExample = new TextView(act);
        tvExample.setTextSize(14); tvExample.setTextColor(C_FG2); tvExample.setGravity(Gravity.CENTER);
        tvExample.setPadding(dp(6), dp(16), dp(6), 0);
        tvExample.setLineSpacing(dp(4), 1f);
        card.addView(tvExample);

        // 整卡可点（翻面）
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { flip(); }
        });

        // 底部动作区
        bottomBar = new LinearLayout(act);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setPadding(dp(16), dp(6), dp(16), dp(6));
        answerBar = new LinearLayout(act);
        answerBar.setOrientation(LinearLayout.HORIZONTAL);
        answerBar.setGravity(Gravity.CENTER);
        answerBar.setPadding(dp(16), dp(6), dp(16), dp(6));
        // Stacks the two bars so the reveal button and the answer buttons appear in the same
        // region at different times.
        LinearLayout actWrap = new LinearLayout(act);
        actWrap.setOrientation(LinearLayout.VERTICAL);
        actWrap.addView(answerBar);
        actWrap.addView(bottomBar);
        root.addView(actWrap);

        TextView hint = new TextView(act);
        hint.setText("\u70b9\u5361\u7247\u7ffb\u9762 \u00b7 \u8ba4\u8bc6\u5c31\u4e0d\u7528\u518d\u80cc");
        hint.setTextSize(12); hint.setTextColor(0xFF4A5060); hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 0, 0, dp(14));
        root.addView(hint);

        dlg.setContentView(root);
    }

    private TextView mkBtn(String text, int color, View.OnClickListener cb) {
        TextView b = new TextView(act);
        b.setText(text); b.setTextSize(16); b.setTextColor(color);
        b.setTypeface(Typeface.DEFAULT_BOLD); b.setGravity(Gravity.CENTER);
        b.setPadding(0, dp(15), 0, dp(15));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(C_BG3); bg.setCornerRadius(dp(13));
        b.setBackground(bg);
        b.setOnClickListener(cb);
        return b;
    }

    private void render() {
        // Past the last card there is nothing to show, so the summary replaces the card instead of
        // reading beyond the queue.
        if (idx >= queue.size()) { finish(); return; }
        JSONObject w = queue.get(idx);
        flipped = false;
        // Counts against the current queue size, which grows between passes: 10 words with 3
        // missed shows 11 / 13 on the first retry card.
        tvProgress.setText((idx + 1) + " / " + queue.size() + "   \u2713" + known + "  \u2715" + unknown);
        tvWord.setText(w.optString("w", ""));
        String ph = w.optString("ph", "");
        // GONE rather than blank, so a word without a phonetic leaves no gap on the card.
        tvPhon.setText(ph); tvPhon.setVisibility(ph.isEmpty() ? View.GONE : View.VISIBLE);
        // The front shows a dim, smaller placeholder where the meaning goes; flip restores the
        // full colour and size.
        tvFace.setText("\u2026"); tvFace.setTextColor(C_FG3); tvFace.setTextSize(15);
        tvExample.setText("");
        answerBar.removeAllViews(); bottomBar.removeAllViews();
        TextView reveal = mkBtn("\u770b\u91ca\u4e49", C_TEAL, new View.OnClickListener() {
            public void onClick(View v) { flip(); }
        });
        answerBar.addView(reveal, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    private void flip() {
        // With no current card there is nothing to reveal, so the tap is ignored.
        if (idx >= queue.size()) return;
        JSONObject w = queue.get(idx);
        flipped = true;
        tvFace.setTextColor(C_FG); tvFace.setTextSize(19);
        String pos = w.optString("pos", "");
        String cn = w.optString("cn", "");
        // The part of speech goes before the meaning with two spaces between; without one, only
        // the meaning shows.
        tvFace.setText(pos.isEmpty() ? cn : pos + "  " + cn);
        String ex = w.optString("ex", ""), exCn = w.optString("exCn", "");
        // The example goes on one line and its translation below it; when there is no example the
        // phrase field is shown instead, possibly empty, and a translation without an example is
        // not shown.
        if (!ex.isEmpty()) {
            StringBuilder sb = new StringBuilder(ex);
            if (!exCn.isEmpty()) sb.append("\n").append(exCn);
            tvExample.setText(sb.toString());
        } else {
            String phr = w.optString("phr", "");   // 无例句时用词组
            tvExample.setText(phr);
        }
        // 切到认识/不认识二分
        answerBar.removeAllViews(); bottomBar.removeAllViews();
        TextView wrong = mkBtn("\u4e0d\u8ba4\u8bc6", C_RED, new View.OnClickListener() {
            public void onClick(View v) { mark(false); }
        });
        TextView right = mkBtn("\u8ba4\u8bc6", C_TEAL, new View.OnClickListener() {
            public void onClick(View v) { mark(true); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(0, 0, dp(5), 0);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        rp.setMargins(dp(5), 0, 0, 0);
        // Equal weights split the width; the 5 dp margins on each side leave a 10 dp gap between
        // the missed button on the left and the known button on the right.
        bottomBar.addView(wrong, lp);
        bottomBar.addView(right, rp);
    }

    private void mark(boolean knew) {
        if (idx >= queue.size()) return;
        JSONObject w = queue.get(idx);
        if (knew) known++;
        else { unknown++; again.add(w); }
        idx++;
        if (idx >= queue.size()) {
            // 走完一轮，不认识的再过一遍
            if (!again.isEmpty()) {
                int n = again.size();
                // idx already equals the old size, so after appending it points at the first retry
                // word: a queue of 10 with 3 misses becomes 13 with idx at 10.
                queue.addAll(again); again.clear();
                render();
                // Shown after render so the first retry card is already on screen with the
                // message.
                toast("\u8fd8\u6709 " + n + " \u4e2a\u8981\u518d\u8fc7\u4e00\u904d");
                return;
            }
            finish();
            return;
        }
        render();
    }

    private void finish() {
        // The summary replaces the whole content view, so the card and its buttons can no longer
        // be tapped.
        LinearLayout done = new LinearLayout(act);
        done.setOrientation(LinearLayout.VERTICAL);
        done.setGravity(Gravity.CENTER);
        done.setBackgroundColor(C_BG);
        TextView t1 = new TextView(act);
        t1.setText("\u8fd9\u4e00\u7ec4\u80cc\u5b8c\u4e86");
        t1.setTextSize(22); t1.setTextColor(C_TEAL); t1.setTypeface(Typeface.DEFAULT_BOLD);
        t1.setGravity(Gravity.CENTER);
        done.addView(t1);
        TextView t2 = new TextView(act);
        // These totals cover all passes, so retried words are counted each time they were
        // answered.
        t2.setText("\u8ba4\u8bc6 " + known + " \u4e2a \u00b7 \u4e0d\u8ba4\u8bc6 " + unknown + " \u4e2a");
        t2.setTextSize(15); t2.setTextColor(C_FG2); t2.setGravity(Gravity.CENTER);
        t2.setPadding(0, dp(14), 0, dp(28));
        done.addView(t2);
        TextView ok = mkBtn("\u5b8c\u6210", C_FG, new View.OnClickListener() {
            public void onClick(View v) { dismiss(); }
        });
        done.addView(ok, new LinearLayout.LayoutParams(dp(180), LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout wrap = new FrameLayout(act);
        wrap.addView(done, new FrameLayout.LayoutParams(-1, -1));
        dlg.setContentView(wrap);
    }

    private void toast(String s) { android.widget.Toast.makeText(act, s, android.widget.Toast.LENGTH_SHORT).show(); }

    private void dismiss() {
        // Checking isShowing makes a repeated call harmless, and clearing dlg makes isShowing
        // report false until the next open.
        if (dlg != null && dlg.isShowing()) dlg.dismiss();
        dlg = null;
    }

    public boolean isShowing() { return dlg != null && dlg.isShowing(); }
}
