/*
 * Shows a full-screen leaderboard dialog. show builds a fresh dialog, displays a loading line,
 * then fetches the board on a background thread using the stored token and passes the result back
 * to the UI thread. There, fill shows an error or an empty-state message, or replaces the content
 * with one row per entry. The current user's row is found by comparing uid and gets a teal
 * background and teal text. box is the only view the later steps touch; status and fill both clear
 * it before adding content.
 */
package com.rentavan.plan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 排行榜对话框：按英语轮成绩（答对题数）排名，自己那一行标出来。
 */
public class BoardView {
    private final Activity act;
    /**
     * Both are recreated by build on every show, so each call gets a new dialog rather than
     * reusing an old one.
     */
    private Dialog dlg;
    private LinearLayout box;

    // —— 主题色（同 LoginView）——
    private static final int C_BG     = 0xFF14161C;
    private static final int C_BG2    = 0xFF1C1F27;
    private static final int C_FG     = 0xFFE8EAF0;
    private static final int C_FG2    = 0xFFC3C9D6;
    private static final int C_FG3    = 0xFF6B7282;
    private static final int C_TEAL   = 0xFF3ECFAD;
    private static final int C_RED    = 0xFFE05A54;

    public BoardView(Activity act) {
        this.act = act;
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics());
    }

    public void show() {
        build();
        dlg.show();
        // Loaded once before the worker starts, so the same snapshot supplies both the token sent
        // and the uid used to mark my row.
        final Account me = Account.load(act);
        status("正在加载…", C_FG3);
        new Thread(() -> {
            // Api.board blocks, hence the worker thread; fill has to run on the UI thread because
            // it touches views.
            Api.R r = Api.board(me.token);
            act.runOnUiThread(() -> fill(r, me));
        }).start();
    }

    private void build() {
        // Fullscreen theme with no title bar; the top bar below is drawn by hand.
        dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(C_BG);

        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(12), dp(14), dp(8));
        TextView close = new TextView(act);
        close.setText("✕");
        close.setTextSize(22);
        close.setTextColor(C_FG2);
        close.setPadding(dp(6), dp(4), dp(14), dp(4));
        close.setOnClickListener(v -> dlg.dismiss());
        top.addView(close);
        TextView ttl = new TextView(act);
        ttl.setText("排行榜");
        ttl.setTextSize(17);
        ttl.setTextColor(C_FG);
        ttl.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take the rest of the row after the close button.
        top.addView(ttl, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(top);

        ScrollView sv = new ScrollView(act);
        box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(6), dp(18), dp(24));
        sv.addView(box);
        // Zero height with weight 1 makes the scroll area fill whatever is left below the top bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        dlg.setContentView(root);
    }

    private void status(String s, int color) {
        // Clears earlier content so the loading, error and list states never stack.
        box.removeAllViews();
        TextView t = new TextView(act);
        t.setText(s);
        t.setTextSize(13);
        t.setTextColor(color);
        box.addView(t);
    }

    private void fill(Api.R r, Account me) {
        // Falls back to a generic text when msg came back empty.
        if (!r.ok) { status(r.msg.isEmpty() ? "排行榜加载失败" : r.msg, C_RED); return; }
        JSONArray rows = r.body.optJSONArray("board");
        // A missing board key and an empty array get the same empty-state message.
        if (rows == null || rows.length() == 0) { status("还没有人上传成绩，做完一轮英语五练就能上榜。", C_FG3); return; }
        box.removeAllViews();
        TextView hint = new TextView(act);
        hint.setText("按英语五练答对的题数排名");
        hint.setTextSize(12);
        hint.setTextColor(C_FG3);
        box.addView(hint);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            // Non-object entries are skipped, but i still advances past them, so they shift the
            // i+1 fallback rank.
            if (o == null) continue;
            boolean mine = me.uid.equals(o.optString("uid"));
            // total is the number answered and feeds the accuracy figure below.
            long right = o.optLong("right"), total = right + o.optLong("wrong");
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(mine ? 0xFF1E3A34 : C_BG2);
            bg.setCornerRadius(dp(12));
            row.setBackground(bg);
            row.setPadding(dp(14), dp(12), dp(14), dp(12));
            TextView rank = new TextView(act);
            // Uses the server's rank, falling back to position i+1 when the field is missing.
            rank.setText("#" + o.optInt("rank", i + 1));
            rank.setTextSize(15);
            rank.setTypeface(Typeface.DEFAULT_BOLD);
            rank.setTextColor(mine ? C_TEAL : C_FG2);
            row.addView(rank, new LinearLayout.LayoutParams(dp(48), -2));
            TextView name = new TextView(act);
            name.setText(o.optString("username") + (mine ? "（我）" : ""));
            name.setTextSize(15);
            name.setTextColor(mine ? C_TEAL : C_FG);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView fig = new TextView(act);
            // Integer division truncates: 2 right and 1 wrong gives 200/3 = 66%. A zero total
            // shows 0% instead of dividing by zero.
            fig.setText("答对 " + right + " 题 · " + o.optLong("rounds") + " 轮 · 正确率 " + (total > 0 ? right * 100 / total : 0) + "%");
            fig.setTextSize(12);
            fig.setTextColor(C_FG3);
            row.addView(fig);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = dp(8);
            box.addView(row, p);
        }
    }
}
