/*
 * Runs a full-screen English vocabulary quiz in a dialog, using a word bank read once from the
 * words.json asset. The open and openList methods pick the round's words into queue, reset the
 * round counters, rebuild the views and call next(). next() asks EngTrain for a question on the
 * word at idx with a randomly chosen mode. renderQuestion() then redraws the card with either
 * options or a text box, and after an answer the same method redraws it locked with feedback. When
 * the queue runs out, renderSummary() saves the round through Store and uploads pending rounds on
 * a worker thread. The state fields idx, right, wrong, cur, answered, picked and verdict are
 * shared by every render method and are changed only from click handlers and the open methods.
 */
package com.rentavan.plan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 英语训练 —— 原生全屏弹窗。
 * 五种题型（英译中/中译英/拼写/填空/词性）。
 */
public class EngView {

    /**
     * Supplies resources, assets and view contexts, and is used to post results back to the UI
     * thread.
     */
    private final Activity act;

    private static final int C_BG = 0xFF14161C, C_BG2 = 0xFF1C1F27, C_BG3 = 0xFF262A34;
    private static final int C_FG = 0xFFE8EAF0, C_FG2 = 0xFFC3C9D6, C_FG3 = 0xFF6B7282;
    private static final int C_TEAL = 0xFF3ECFAF, C_AMBER = 0xFFE0A94A, C_RED = 0xFFE05A54, C_PURPLE = 0xFF7C6CF0;

    private Dialog dlg;
    private LinearLayout root, cardBody;
    private TextView tvProgress;
    /**
     * The whole word bank. It is filled only by loadWords and never cleared, so later opens reuse
     * it as the pool for distractor options.
     */
    private final List<EngTrain.W> all = new ArrayList<EngTrain.W>();
    /**
     * Words for the current round in play order, indexed by idx.
     */
    private List<EngTrain.W> queue = new ArrayList<EngTrain.W>();
    /**
     * Pool of question types to draw from at random. A chip tap narrows it to one value, and
     * neither open method resets it, so the narrowing lasts for the life of this instance.
     */
    private int[] modes = new int[]{EngTrain.M_EC, EngTrain.M_CE, EngTrain.M_SPELL, EngTrain.M_CLOZE, EngTrain.M_POS};
    private String title = "英语训练";
    private int idx = 0;
    /**
     * The question on screen, or null before the first question or when EngTrain.make gave
     * nothing.
     */
    private EngTrain.Item cur;
    /**
     * Non-null once the current question is answered; render methods use it to switch to the
     * locked, read-only view with feedback.
     */
    private EngTrain.Item answered;
    /**
     * Kept so that the redraw after answering can show what the user typed.
     */
    private String typedText = "";
    /**
     * picked is the tapped option index, and -1 means none; verdict stays -1 until the question is
     * judged.
     */
    private int picked = -1, verdict = -1;
    private String feedback = "";
    private int right = 0, wrong = 0;
    private final Store store;     // 可空；篇成绩存本地 + 上传云端
    private final Random rnd = new Random();
    /**
     * roundStart is the round's start time in milliseconds; roundRev is its upload key, empty
     * until the first save.
     */
    private long roundStart = 0; private String roundRev = "";
    /** store 可 null（不进成绩/错题本）。 */
    public EngView(Activity act, Store store) { this.act = act; this.store = store; }

    /**
     * Converts dp to pixels and truncates the result, e.g. dp(14) at density 2.0 gives 28.
     */
    private int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics()); }

    /**
     * from 0 and to -1 select the whole bank.
     */
    public void open() { open(0, -1, "英语训练"); }

    /** 背单词：按 from~to 范围（含端点，1 起算），用全库干扰项。 */
    public void open(int from, int to, String title) {
        // A null or empty title falls back to the default heading.
        this.title = (title == null || title.isEmpty()) ? "英语训练" : title;
        loadWords();
        queue.clear();
        // Example with 100 words: from=3 and to=5 give k=2..4, which are words 3 to 5. A to of 0
        // or less means the end, and a to past the end is clamped to the bank size.
        int f = Math.max(1, from);
        int t = to <= 0 ? all.size() : Math.min(to, all.size());
        for (int k = f - 1; k < t && k < all.size(); k++) queue.add(all.get(k));
        // A range that selects nothing, such as from beyond the end, falls back to the whole bank.
        if (queue.isEmpty()) queue.addAll(all);
        // Resets the whole round so no feedback from a previous session shows. build() must run
        // before next(), because next() writes into cardBody and tvProgress.
        idx = 0; right = 0; wrong = 0; roundStart = System.currentTimeMillis(); roundRev = ""; cur = null; answered = null; feedback = "";
        build();
        next();
        dlg.show();
    }

    /** 只练给定单词名的子集（按单词文本匹配，忽略大小写），用全库干扰项。 */
    public void openList(List<String> wordTexts, String title) {
        // Unlike open, the title here is used as given.
        this.title = title; loadWords();
        queue.clear();
        // The queue keeps bank order, not the order of wordTexts, and each bank entry is added at
        // most once even if its text repeats in wordTexts.
        for (EngTrain.W w : all) for (String t : wordTexts) if (w.w.equalsIgnoreCase(t)) { queue.add(w); break; }
        if (queue.isEmpty()) queue.addAll(all);
        idx = 0; right = 0; wrong = 0; roundStart = System.currentTimeMillis(); roundRev = ""; cur = null; answered = null; feedback = "";
        build(); next(); dlg.show();
    }

    private void loadWords() {
        // Loads only once per instance; if a load left the bank empty, the next call tries again.
        if (!all.isEmpty()) return;
        try {
            InputStream is = act.getAssets().open("words.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int r;
            while ((r = is.read(b)) > 0) bos.write(b, 0, r);
            is.close();
            // The asset is decoded as UTF-8 before parsing.
            JSONObject o = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
            JSONArray arr = o.optJSONArray("words");
            // Without a "words" array the bank stays empty, and next() then returns at once on the
            // empty queue.
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject w = arr.optJSONObject(i);
                if (w == null) continue;
                // The id is the 1-based array position, counted over skipped non-object entries
                // too. Missing fields become empty strings.
                all.add(new EngTrain.W(i + 1, w.optString("w", ""), w.optString("ph", ""),
                        w.optString("pos", ""), w.optString("cn", ""), w.optString("ex", ""), w.optString("exCn", "")));
            }
        } catch (Exception e) { toast("词库读取失败：" + e.getMessage()); }
    }

    private void build() {
        // A new dialog and view tree is made on every open.
        dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(C_BG);

        // 顶栏
        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(12), dp(14), dp(8));
        TextView x = new TextView(act); x.setText("✕"); x.setTextSize(22f); x.setTextColor(C_FG2); x.setPadding(dp(6), dp(4), dp(14), dp(4));
        // Closing only dismisses the dialog; a round cut short is never saved, because only
        // renderSummary calls saveRound.
        x.setOnClickListener(v -> dlg.dismiss()); top.addView(x);
        TextView tTitle = new TextView(act); tTitle.setText(title); tTitle.setTextSize(15f); tTitle.setTextColor(C_FG); tTitle.setTypeface(Typeface.DEFAULT_BOLD);
        // Weight 1 lets the title take the free width and pushes the progress text to the right
        // edge.
        top.addView(tTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvProgress = new TextView(act); tvProgress.setTextSize(12f); tvProgress.setTextColor(C_FG3);
        top.addView(tvProgress);
        root.addView(top);

        // 题型筛选
        LinearLayout modeRow = new LinearLayout(act);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        modeRow.setPadding(dp(10), 0, dp(10), dp(8));
        String[] mn = {"英译中", "中译英", "拼写", "填空", "词性"};
        for (int m = 0; m < 5; m++) {
            // Each chip passes its 1-based position as the mode number.
            final int mi = m + 1;
            TextView c = new TextView(act); c.setText(mn[m]); c.setTextSize(11.5f); c.setGravity(Gravity.CENTER);
            c.setPadding(0, dp(6), 0, dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.leftMargin = dp(2); lp.rightMargin = dp(2); c.setLayoutParams(lp);
            // The tap narrows modes to this chip and replaces the current question through next()
            // without moving idx, so the same word is asked again in the chosen mode.
            c.setOnClickListener(v -> { setOnlyMode(mi); renderChips(modeRow, mn, mi); next(); });
            modeRow.addView(c);
        }
        // Highlights the chip only when a single mode is active; 0 matches no chip, so none is lit
        // while all modes are in play.
        renderChips(modeRow, mn, modes.length == 1 ? modes[0] : 0);
        root.addView(modeRow);

        ScrollView sv = new ScrollView(act);
        // Zero height with weight 1 gives the scroll area all the space left below the two bars.
        LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        sv.setLayoutParams(svp);
        cardBody = new LinearLayout(act); cardBody.setOrientation(LinearLayout.VERTICAL);
        cardBody.setPadding(dp(12), dp(4), dp(12), dp(24));
        sv.addView(cardBody);
        root.addView(sv);
        dlg.setContentView(root);
    }

    private void setOnlyMode(int m) { modes = new int[]{m}; }

    private void renderChips(LinearLayout row, String[] mn, int sel) {
        for (int m = 0; m < row.getChildCount() && m < mn.length; m++) {
            TextView c = (TextView) row.getChildAt(m);
            // sel is a 1-based mode number, so it is compared with m+1.
            boolean on = (m + 1) == sel;
            c.setTextColor(on ? C_BG : C_FG3); c.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(7)); g.setColor(on ? C_TEAL : C_BG2);
            c.setBackground(g);
        }
    }

    private void next() {
        // An empty queue shows nothing at all, not even a summary.
        if (queue.isEmpty()) return;
        // Past the last word, the round ends with the summary.
        if (idx >= queue.size()) { renderSummary(); return; }
        answered = null; picked = -1; verdict = -1; feedback = ""; cur = null;
        // Up to 12 tries. Each time make returns null, idx moves to the next word, so that word is
        // skipped instead of being tried in another mode. Example: a null on word 4 makes the next
        // try use word 5 with a fresh random mode.
        for (int tries = 0; tries < 12 && cur == null; tries++) {
            EngTrain.W w = queue.get(idx % queue.size());
            int mode = modes[rnd.nextInt(modes.length)];
            cur = EngTrain.make(mode, w, queue, all, rnd);
            if (cur == null) idx++;
            // Stops at the end of the queue so that queue.get is never reached with an
            // out-of-range idx.
            if (idx >= queue.size()) break;
        }
        // Ending after repeated misses still shows the summary, even if words are left.
        if (cur == null) { renderSummary(); return; }
        renderQuestion();
    }

    private void renderQuestion() {
        cardBody.removeAllViews();
        // Shows the 1-based position and the tallies, e.g. "3 / 20 ✓2 ✗0".
        tvProgress.setText((idx + 1) + " / " + queue.size() + "　✓" + right + " ✗" + wrong);

        /* 题干卡 */
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cg = new GradientDrawable(); cg.setCornerRadius(dp(12)); cg.setColor(C_BG2);
        card.setBackground(cg); card.setPadding(dp(14), dp(14), dp(14), dp(16));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.bottomMargin = dp(10);
        card.setLayoutParams(cp);

        TextView tag = new TextView(act); tag.setText(EngTrain.modeName(cur.mode)); tag.setTextSize(11f);
        tag.setTextColor(C_TEAL); tag.setTypeface(Typeface.DEFAULT_BOLD); card.addView(tag);
        TextView hint = new TextView(act); hint.setText(EngTrain.modeHint(cur.mode)); hint.setTextSize(11f);
        hint.setTextColor(C_FG3); hint.setPadding(0, dp(2), 0, dp(10)); card.addView(hint);
        // Cloze prompts are drawn at 16sp, all other modes at 22sp.
        TextView prompt = new TextView(act); prompt.setText(cur.prompt); prompt.setTextSize(cur.mode == EngTrain.M_CLOZE ? 16f : 22f);
        prompt.setTextColor(C_FG); prompt.setTypeface(Typeface.DEFAULT_BOLD); prompt.setLineSpacing(dp(5), 1f); card.addView(prompt);
        if (cur.sub != null && !cur.sub.isEmpty()) {
            TextView sub = new TextView(act); sub.setText(cur.sub); sub.setTextSize(cur.mode == EngTrain.M_POS ? 13f : 12.5f);
            sub.setTextColor(C_FG3); sub.setPadding(0, dp(6), 0, 0); card.addView(sub);
        }
        cardBody.addView(card);

        // The card is rebuilt from scratch on every call, and the feedback block is added only
        // once an answer exists.
        if (cur.isChoice()) renderChoices(); else renderInput();
        if (answered != null) renderFeedback();
    }

    private void renderChoices() {
        for (int i = 0; i < cur.options.length; i++) {
            final int oi = i;
            TextView o = new TextView(act);
            String optText = cur.options[i];
            // In part-of-speech mode the option gets a Chinese label when posName returns one.
            if (cur.mode == EngTrain.M_POS) { String zh = EngTrain.posName(optText); if (!zh.isEmpty()) optText = optText + "　" + zh; }
            // Labels run A, B, C… from the option index.
            o.setText((char) ('A' + i) + "． " + optText);
            o.setTextSize(15f); o.setTextColor(C_FG); o.setPadding(dp(14), dp(13), dp(14), dp(13));
            o.setLineSpacing(dp(3), 1f);
            GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(10));
            // After answering, the right option turns teal and a wrongly picked one red. If the
            // pick was right, the first branch wins and it shows as correct.
            if (answered != null) {
                if (i == cur.answer) { bg.setColor(0xFF1E3A34); o.setTextColor(C_TEAL); }
                else if (i == picked) { bg.setColor(0xFF3A2020); o.setTextColor(C_RED); }
                else { bg.setColor(C_BG2); o.setTextColor(C_FG3); }
            } else bg.setColor(C_BG2);
            o.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(8); o.setLayoutParams(lp);
            // verdict 0 = 正确
            if (answered == null) o.setOnClickListener(v -> {
                picked = oi; verdict = EngTrain.judgeChoice(cur, oi); answered = cur;
                // Choice questions have no near-miss hint, so feedback is cleared.
                if (verdict == EngTrain.J_RIGHT) right++; else { wrong++; recordWrong(cur); } feedback = "";
                renderQuestion();
            });
            cardBody.addView(o);
        }
    }

    private void renderInput() {
        EditText in = new EditText(act);
        in.setHint(cur.mode == EngTrain.M_SPELL ? "敲出这个单词" : "填这一空");
        in.setHintTextColor(0xFF4E5565); in.setTextColor(C_FG); in.setTextSize(17f);
        in.setBackgroundColor(C_BG2); in.setPadding(dp(14), dp(12), dp(14), dp(12));
        in.setSingleLine(true);
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // no suggestions
        // The rebuilt field shows the saved text disabled. A near miss is coloured red, the same
        // as a wrong answer.
        if (answered != null) {
            in.setText(typedText); in.setEnabled(false);
            in.setTextColor(verdict == EngTrain.J_RIGHT ? C_TEAL : C_RED);
        }
        cardBody.addView(in);
        if (answered == null) {
            TextView go = new TextView(act); go.setText("确认"); go.setTextSize(14f);
            go.setTextColor(C_BG); go.setTypeface(Typeface.DEFAULT_BOLD); go.setGravity(Gravity.CENTER);
            go.setPadding(0, dp(11), 0, dp(11));
            GradientDrawable gg = new GradientDrawable(); gg.setCornerRadius(dp(10)); gg.setColor(C_TEAL);
            go.setBackground(gg);
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2); gp.topMargin = dp(10); go.setLayoutParams(gp);
            // verdict 0 = 正确，1 = 差一点
            go.setOnClickListener(v -> {
                String userInput = in.getText().toString();
                // Input that normalises to empty is ignored and not counted.
                if (EngTrain.norm(userInput).isEmpty()) return;
                typedText = userInput; verdict = EngTrain.judgeText(cur, userInput); answered = cur;
                // A near miss counts as wrong and is also added to the wrong-word book.
                if (verdict == EngTrain.J_RIGHT) right++; else { wrong++; recordWrong(cur); }
                // The hint text is built only for near misses.
                feedback = (verdict == EngTrain.J_NEAR) ? EngTrain.nearHint(userInput, cur.answerText) : "";
                renderQuestion();
            });
            cardBody.addView(go);
        }
    }

    private void renderFeedback() {
        LinearLayout fb = new LinearLayout(act);
        fb.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(12)); g.setColor(C_BG2);
        fb.setBackground(g); fb.setPadding(dp(14), dp(12), dp(14), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(10); lp.bottomMargin = dp(10); fb.setLayoutParams(lp);

        TextView vd = new TextView(act); vd.setTextSize(15f); vd.setTypeface(Typeface.DEFAULT_BOLD);
        if (verdict == EngTrain.J_RIGHT) { vd.setText("✓ 正确"); vd.setTextColor(C_TEAL); }
        else if (verdict == EngTrain.J_NEAR) { vd.setText("✗ 差一点。" + feedback); vd.setTextColor(C_AMBER); }
        else { vd.setText("✗ 不对"); vd.setTextColor(C_RED); }
        fb.addView(vd);

        TextView ans = new TextView(act); String disp = cur.answerText;
        if (cur.mode == EngTrain.M_POS) { String zh = EngTrain.posName(disp); if (!zh.isEmpty()) disp = disp + "（" + zh + "）"; }
        // The phonetic is appended between slashes when the word has one.
        ans.setText("答案：" + disp + ((cur.word != null && !cur.word.ph.isEmpty()) ? "　/" + cur.word.ph + "/" : ""));
        ans.setTextSize(14f); ans.setTextColor(C_FG); ans.setPadding(0, dp(6), 0, 0); fb.addView(ans);
        if (cur.word != null && !cur.word.cn.isEmpty()) {
            TextView mn = new TextView(act); mn.setText("释义：" + cur.word.cn); mn.setTextSize(13f); mn.setTextColor(C_FG2); mn.setPadding(0, dp(3), 0, 0); fb.addView(mn);
        }
        if (cur.word != null && !cur.word.ex.isEmpty()) {
            TextView ex = new TextView(act); ex.setText("例句：" + cur.word.ex); ex.setTextSize(12.5f); ex.setTextColor(C_FG3); ex.setPadding(0, dp(5), 0, 0); ex.setLineSpacing(dp(3), 1f); fb.addView(ex);
            if (!cur.word.exCn.isEmpty()) {
                TextView ec = new TextView(act); ec.setText(cur.word.exCn); ec.setTextSize(12f); ec.setTextColor(C_FG3); fb.addView(ec);
            }
        }
        cardBody.addView(fb);

        // The label depends only on idx; the tap calls next(), which shows the summary once idx
        // passes the end.
        TextView next = new TextView(act); boolean last = (idx + 1) >= queue.size();
        next.setText(last ? "看总结" : "下一题 ›"); next.setTextSize(14f); next.setTextColor(C_BG);
        next.setTypeface(Typeface.DEFAULT_BOLD); next.setGravity(Gravity.CENTER); next.setPadding(0, dp(12), 0, dp(12));
        GradientDrawable ng = new GradientDrawable(); ng.setCornerRadius(dp(10)); ng.setColor(C_TEAL);
        next.setBackground(ng);
        next.setOnClickListener(v -> { idx++; next(); });
        cardBody.addView(next);
    }

    private void renderSummary() {
        cardBody.removeAllViews();
        tvProgress.setText("已完成");
        LinearLayout s = new LinearLayout(act); s.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(12)); g.setColor(C_BG2);
        s.setBackground(g); s.setPadding(dp(16), dp(16), dp(16), dp(16));
        s.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // Runs on every summary render. The round keeps the same roundRev across repeated renders.
        saveRound();
        int total = right + wrong;
        TextView h = new TextView(act); h.setText("这一轮做完了"); h.setTextSize(18f); h.setTextColor(C_FG); h.setTypeface(Typeface.DEFAULT_BOLD); s.addView(h);
        // Integer percentage, truncated: 7 right out of 9 gives 700/9 = 77%.
        TextView st = new TextView(act); st.setText("答对 " + right + " 题，答错 " + wrong + " 题" + (total > 0 ? "\n正确率 " + (right * 100 / total) + "%" : ""));
        st.setTextSize(14f); st.setTextColor(C_FG2); st.setPadding(0, dp(8), 0, 0); st.setLineSpacing(dp(5), 1f); s.addView(st);
        // Example: 6 right out of 9 is 66%, which shows the warning.
        if (total > 0 && (right * 100 / Math.max(1, total)) < 70) {
            TextView warn = new TextView(act); warn.setText("低于 70%。建议先回单词卡把这一批词过一遍，再回来做。");
            warn.setTextSize(12.5f); warn.setTextColor(C_AMBER); warn.setPadding(0, dp(8), 0, 0); warn.setLineSpacing(dp(3), 1f); s.addView(warn);
        }
        cardBody.addView(s);
        TextView again = new TextView(act); again.setText("再来一轮"); again.setTextSize(14f); again.setTextColor(C_BG);
        again.setTypeface(Typeface.DEFAULT_BOLD); again.setGravity(Gravity.CENTER); again.setPadding(0, dp(12), 0, dp(12));
        GradientDrawable ag = new GradientDrawable(); ag.setCornerRadius(dp(10)); ag.setColor(C_TEAL);
        again.setBackground(ag);
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(-1, -2); al.topMargin = dp(12); again.setLayoutParams(al);
        // Replays the same queue and modes. A new start time and an empty rev make it a separate
        // round for saving, and next() clears the old answer state.
        again.setOnClickListener(v -> { idx = 0; right = 0; wrong = 0; roundStart = System.currentTimeMillis(); roundRev = ""; next(); });
        cardBody.addView(again);
    }

    /** 轮成绩：本地 Store + 上传云端。每轮生成幂等 rev，重入时沿用已生成的 rev。 */
    private void saveRound() {
        if (store == null) return;
        int attempted = right + wrong;
        // Rounds with no answers are not saved.
        if (attempted <= 0) return;
        // The rev is set once per round. For example, a roundStart of 255 with 10 answered and 7
        // right gives "ff-10-7".
        if (roundRev.isEmpty()) roundRev = Long.toHexString(roundStart) + "-" + attempted + "-" + right;
        try {
            Store.EngRound er = new Store.EngRound();
            er.day = StateLogic.todayIso();
            // Records the first entry of modes, which with all five active is the first of them.
            er.mode = modes.length > 0 ? modes[0] : 0;
            er.right = right; er.wrong = wrong;
            // Clamped to zero if the clock moved backwards.
            er.ms = Math.max(0, System.currentTimeMillis() - roundStart);
            er.started = roundStart; er.rev = roundRev;
            store.addEngRound(er);
        } catch (Exception ignored) { }
        uploadPending();
    }

    /** 上传本地未同步轮（已登录才传；幂等 rev）。 */
    private void uploadPending() {
        if (store == null) return;
        final Account a = Account.load(act);
        if (!a.loggedIn()) return;
        // The pending list is read on the UI thread before the worker thread starts.
        final List<Store.EngRound> pen = store.pendingEngRounds();
        if (pen.isEmpty()) return;
        // The network posts run off the UI thread.
        new Thread(() -> {
            int sent = 0;
            for (Store.EngRound p : pen) {
                Api.R r = Api.postRound(a.token, p.right, p.wrong, p.ms, p.started, p.rev);
                // A response body carrying ignored=true also marks the round uploaded. Rounds go
                // in order, and the first failure stops the loop, so later rounds wait for the
                // next save.
                if (r.ok || (r.body != null && r.body.optBoolean("ignored"))) { store.markEngUploaded(p.rev); sent++; }
                else break; // 上传失败：留着下次
            }
            final int s = sent;
            // The toast is posted to the UI thread, and only when something was sent.
            if (s > 0) act.runOnUiThread(() -> toast("已上传 " + s + " 轮成绩"));
        }).start();
    }

    /** 答错记入错词本。 */
    private void recordWrong(EngTrain.Item it) {
        // Items without a word cannot be keyed, so they are skipped.
        if (it == null || it.word == null) return;
        try {
            if (store == null) return;
            // The key is "eng:" plus the word text, and the note joins the mode name and the
            // meaning with ｜.
            store.addWrong("eng:" + it.word.w, "eng", it.word.w, EngTrain.modeName(it.mode) + "｜" + it.word.cn);
            // Uses the same key as the wrong-book entry, so the two records refer to the same
            // word.
            store.bumpHard("eng:" + it.word.w);
        } catch (Exception ignored) { }
    }

    /**
     * Must be called on the UI thread, which is why uploadPending posts its toast through
     * runOnUiThread.
     */
    private void toast(String s) { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); }
}
