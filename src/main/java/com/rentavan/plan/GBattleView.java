/*
 * A vertical battle screen: a sprite on top, enemy and player status lines, a message line, and a
 * scrollable body that render rebuilds from scratch. start creates the GBattle and GQuiz for one
 * enemy. After that, every button calls a battle method and then render, which reads the battle's
 * phase to show the choose, keep or play controls along with the hand and extras. Answers are
 * counted in the store and applied to the battle. Once the battle is over, render shows the result
 * panel, and finish applies the outcome once and runs the matching callback.
 */
package com.rentavan.plan;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;

import org.json.JSONArray;

/**
 * 词汇塔战斗界面：GModeView 把它盖在地图上。驱动 GBattle，题目由 GQuiz 从手牌出，敌人由 GSprite 画。
 */
public class GBattleView extends LinearLayout {

    private static final int C_BG     = 0xFF14161C;
    private static final int C_BG2    = 0xFF1C1F27;
    private static final int C_BG3    = 0xFF262A34;
    private static final int C_LINE   = 0xFF2C313C;
    private static final int C_FG     = 0xFFE8EAF0;
    private static final int C_FG2    = 0xFFA8AEBC;
    private static final int C_FG3    = 0xFF6B7282;
    private static final int C_AMBER  = 0xFFE0A94A;
    private static final int C_RED    = 0xFFE05B5B;
    private static final int C_ORANGE = 0xFFE0873F;
    private static final int C_GREEN  = 0xFF4BBF8A;
    private static final int C_PURPLE = 0xFF7C6CF0;

    private final GStore store;
    private final GameData data;
    private final Random rnd = new Random();
    private Runnable onFinish, onDefeatSoft;
    /**
     * finished stops a second tap on Continue from paying out or resetting the run twice.
     */
    private boolean mimicFight, finished;
    /**
     * -1 means not yet computed. showResult fixes the gold once, so later renders show, and finish
     * adds, the same amount.
     */
    private int reward = -1;

    GBattle battle;
    private GQuiz quiz;
    /** 当前题目（null = 待出题） */
    GQuiz.Q q;
    /**
     * Extra line under the battle message, such as the last answer's explanation or a failed
     * overload attempt. It stays until the next one replaces it.
     */
    private String note = "";

    private final GSprite sprite;
    private final TextView enemyLine, playerLine, msg;
    private final LinearLayout body;

    public GBattleView(Context ctx, GStore store) {
        super(ctx);
        this.store = store;
        this.data = GameData.get(ctx);
        setOrientation(VERTICAL);
        setBackgroundColor(C_BG);
        setPadding(dp(12), dp(8), dp(12), 0);
        sprite = new GSprite(ctx);
        // The sprite gets a fixed 120 dp strip; the scroll body added last takes the remaining
        // height through weight 1.
        addView(sprite, new LayoutParams(-1, dp(120)));
        enemyLine = tv("", 13, C_FG);
        enemyLine.setTypeface(Typeface.DEFAULT_BOLD);
        addView(enemyLine);
        playerLine = tv("", 12.5f, C_FG2);
        playerLine.setPadding(0, dp(4), 0, 0);
        addView(playerLine);
        msg = tv("", 12, C_AMBER);
        msg.setPadding(0, dp(6), 0, dp(6));
        addView(msg);
        body = new LinearLayout(ctx);
        body.setOrientation(VERTICAL);
        body.setPadding(0, dp(4), 0, dp(24));
        ScrollView sv = new ScrollView(ctx);
        sv.addView(body);
        addView(sv, new LayoutParams(-1, 0, 1));
    }

    public void setOnFinish(Runnable r) { onFinish = r; }
    public void setOnDefeatSoft(Runnable r) { onDefeatSoft = r; }
    public void setMimicFight(boolean m) { mimicFight = m; }

    public void start(GameData.Enemy e) {
        // Each start makes a new GBattle and GQuiz; both share this view's Random.
        battle = new GBattle(data, e, rnd, store);
        quiz = new GQuiz(data, rnd);
        sprite.load(e.sprite);
        render();
    }

    private void render() {
        GBattle b = battle;
        body.removeAllViews();
        // Both status lines are rebuilt from battle fields on every render, so they reflect the
        // state after the last action.
        enemyLine.setText(b.enemy.name + " " + b.enemy.nameEn + "　❤" + b.enemyHp + "/" + b.enemyMaxHp
                + "　充能 " + b.enemyCharge + "/" + b.enemyChargeNeed + (b.wrongDoubled ? "　⚠ 下次伤害翻倍" : ""));
        playerLine.setText("你 ❤" + b.playerHp + "/" + b.playerMaxHp + "　⚡" + b.energy + "/" + b.energyMax
                + "　第 " + b.turn + " 回合　Lv" + b.level() + "（伤害 ×" + String.format("%.2f", b.levelDamageMul())
                + "，每 " + b.floorsToNextLevel() + " 层升一级）"
                + (b.resonance != null ? "\n⚡ 共鸣词 " + b.resonance.en + "：打出它的同义词 ×" + b.resonanceMul : "")
                + (b.kept.isEmpty() ? "" : "\n已保 " + b.kept.size() + " 张，下回合回手"));
        msg.setText(b.lastMsg + (note.isEmpty() ? "" : "\n" + note));
        // Once the battle is over, only the result panel is drawn; no phase controls remain.
        if (b.over()) { showResult(); return; }

        if (b.phase == GBattle.PHASE_CHOOSE) {
            LinearLayout box = box();
            box.addView(title("第 " + b.turn + " 回合：出牌还是保牌？"));
            box.addView(bigBtn("⚔ 出牌攻击", C_PURPLE, () -> { b.chooseAttack(); render(); }));
            box.addView(smallBtn("保牌（−" + GBattle.keepEnergyCost + " 能量，选牌留到下回合）", this::keep));
            body.addView(box);
            hand(false);
            extras();
        } else if (b.phase == GBattle.PHASE_KEEP) {
            LinearLayout box = box();
            box.addView(title("点手牌留到下回合（最多 " + data.keepLimit + " 张）"));
            // Clearing q here makes the next play phase ask about the new hand.
            box.addView(bigBtn("确认保牌", C_PURPLE, () -> { q = null; b.endKeep(); render(); }));
            body.addView(box);
            hand(false);
        } else {
            // A question is reused across renders but replaced when none exists or its card has
            // left the hand, for example after being played or kept. make may still return null,
            // which leads to the end-turn hint.
            if (q == null || !b.hand.contains(q.card)) q = quiz.make(b.hand, quiz.randomMode());
            LinearLayout box = box();
            if (q == null) box.addView(sub("手里没有能出题的牌，结束回合吧。"));
            else {
                box.addView(title(q.prompt));
                box.addView(sub(q.sub));
                // Multiple-choice questions get one button per option. Whether a button is right
                // is fixed when it is built, and each closure captures the question's card.
                if (q.options != null) for (int k = 0; k < q.options.length; k++) {
                    final boolean right = k == q.answer;
                    final GCard qc = q.card;
                    box.addView(smallBtn(q.options[k], () -> answer(qc, right)));
                }
            }
            body.addView(box);
            // Questions without options are answered by tapping a card in the hand instead.
            hand(q != null && q.options == null);
            LinearLayout ops = box();
            ops.addView(smallBtn("结束回合", () -> { q = null; b.endTurn(false); render(); }));
            ops.addView(smallBtn("保牌（−" + GBattle.keepEnergyCost + " 能量）", this::keep));
            // Clears the question before attacking, so the next render does not reuse a stale one.
            ops.addView(smallBtn("直接攻击（不答题，随后结束回合）", () -> {
                q = null; b.attackDirect(); hit(); render();
            }));
            body.addView(ops);
            extras();
        }
    }

    /** 手牌：出牌阶段点牌作答（tapToAnswer），保牌阶段点牌保留；能过载的牌带「僻义」按钮。 */
    private void hand(boolean tapToAnswer) {
        GBattle b = battle;
        LinearLayout box = box();
        box.addView(sub("手牌 " + b.hand.size() + " 张" + (tapToAnswer ? "　点出正确的那张" : "")));
        // Iterates over a snapshot array of the hand taken at build time.
        for (GCard c : b.hand.toArray(new GCard[0])) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, 0);
            TextView card = tv(c.en, 15, C_FG);
            card.setTypeface(Typeface.DEFAULT_BOLD);
            card.setPadding(dp(12), dp(8), dp(12), dp(8));
            card.setBackground(round(C_BG3, dp(9), C_LINE));
            // In the keep phase a tap keeps the card. In play with a tap-to-answer question a tap
            // answers. Otherwise the card does nothing.
            if (b.phase == GBattle.PHASE_KEEP) card.setOnClickListener(v -> { b.keep(c); render(); });
            else if (tapToAnswer) card.setOnClickListener(v -> answer(c, isAnswer(c)));
            row.addView(card);
            TextView pos = tv("  " + c.pos + (GBattle.isReWord(c) ? "　♻ 可能重铸" : ""), 12, C_FG3);
            pos.setLayoutParams(new LayoutParams(0, -2, 1));
            row.addView(pos);
            // The overload button appears only in play for cards that allow it. It replaces the
            // current question, or leaves it and sets a note when no overload question can be
            // built.
            if (b.phase == GBattle.PHASE_PLAY && c.canOverload()) {
                TextView ov = tv("🔥 僻义", 12, C_ORANGE);
                ov.setPadding(dp(10), dp(7), dp(10), dp(7));
                ov.setBackground(round(C_BG3, dp(8), C_ORANGE));
                ov.setOnClickListener(v -> {
                    GQuiz.Q oq = quiz.makeOverload(c);
                    if (oq == null) { note = c.en + " 凑不出僻义题"; } else q = oq;
                    render();
                });
                row.addView(ov);
            }
            box.addView(row);
        }
        body.addView(box);
    }

    /** 点选作答：出题的那张，或（非填空题）首义项与题干同义的牌。 */
    private boolean isAnswer(GCard c) {
        // The question's own card is always right. For modes other than 1, a card whose first
        // sense matches the prompt also counts. Only reached from tap-to-answer cards, which exist
        // only while q is non-null.
        return c == q.card || (q.mode != 1 && GQuiz.sameSensePublic(GQuiz.firstSensePublic(c.cn), q.prompt));
    }

    private void answer(GCard c, boolean right) {
        // The question is copied and then cleared, so the next render asks a fresh one while cur
        // still supplies explain, mode and card.
        GQuiz.Q cur = q;
        q = null;
        if (right) store.addRight(); else store.addWrong();
        note = (right ? "✓ " : "✗ ") + cur.explain;
        // Mode 4 is the overload path: right plays the card with the question's sense index, wrong
        // goes to onOverloadWrong. In other modes a right answer plays the tapped card c, which
        // may be a matching card rather than cur.card, while a wrong answer is charged to
        // cur.card.
        if (cur.mode == 4) {
            if (right) { battle.playCardOverload(cur.card, cur.senseIndex); hit(); }
            else battle.onOverloadWrong(cur.card);
        } else if (right) { battle.playCard(c); hit(); }
        else battle.onWrong(cur.card);
        render();
    }

    /**
     * Skips the hit animation while the sprite is still busy, rather than restarting it.
     */
    private void hit() { if (!sprite.busy()) sprite.play("hit"); }

    private void keep() {
        // q is cleared only when chooseKeep returns true; the view re-renders either way.
        if (battle.chooseKeep()) q = null;
        render();
    }

    /** 背包道具 + 终极 */
    private void extras() {
        GBattle b = battle;
        JSONArray items = store.items();
        // With no items and no ultimate, no box is added, so no empty panel appears.
        if (items.length() == 0 && !b.canUltimate()) return;
        LinearLayout box = box();
        if (b.canUltimate()) box.addView(bigBtn("✦ 终极：本回合伤害 ×3", C_RED, () -> { b.fireUltimate(); render(); }));
        for (int k = 0; k < items.length(); k++) {
            String id = items.optString(k);
            // Stored ids are matched against data.items. An id with no match gets no button, and
            // an id stored twice gets one button per copy.
            for (GameData.Item it : data.items) if (it.id.equals(id)) {
                box.addView(smallBtn("🎒 " + it.nameEn + "（" + it.cn + "）：" + it.desc, () -> { b.useItem(id); render(); }));
                break;
            }
        }
        body.addView(box);
    }

    private void showResult() {
        boolean won = battle.won();
        // Computed only on the first winning render, thanks to the -1 check.
        if (won && reward < 0) reward = battle.goldReward();
        LinearLayout box = box();
        box.addView(title(won ? "🏆 胜利" : "💀 战败"));
        // Three texts: a win with its gold, a mimic loss, or a loss that ends the whole run.
        box.addView(sub(won ? "获得 " + reward + " 金币。"
                : mimicFight ? "宝箱怪抢走你一半的生命上限，宝箱里的金币也没了。"
                : "这一局结束了：金币、特殊词、道具和地图全部清空。"));
        body.addView(box);
        body.addView(bigBtn("继续", won ? C_GREEN : C_PURPLE, this::finish));
    }

    private void finish() {
        if (finished) return;
        finished = true;
        // A win adds the fixed reward. A mimic loss hands off to onMimicDefeat and onDefeatSoft
        // without resetting. Any other loss clears the run and the map before onFinish.
        if (battle.won()) {
            store.addGold(reward);
            if (onFinish != null) onFinish.run();
        } else if (mimicFight) {
            battle.onMimicDefeat();
            if (onDefeatSoft != null) onDefeatSoft.run();
        } else {
            store.resetRun();
            store.setMap("");
            if (onFinish != null) onFinish.run();
        }
    }

    /* ═══ 小工具（同 GModeView） ═══ */
    private LinearLayout box() {
        LinearLayout b = new LinearLayout(getContext());
        b.setOrientation(VERTICAL);
        b.setBackground(round(C_BG2, 14, C_LINE));
        b.setPadding(dp(14), dp(13), dp(14), dp(13));
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.bottomMargin = dp(11);
        b.setLayoutParams(lp);
        return b;
    }
    private TextView title(String t) {
        TextView v = tv(t, 15.5f, C_FG);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }
    private TextView sub(String t) {
        TextView v = tv(t, 12, C_FG3);
        v.setPadding(0, dp(4), 0, 0);
        return v;
    }
    private TextView bigBtn(String t, int color, Runnable r) {
        TextView v = tv(t, 15, 0xFFFFFFFF);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, dp(12), 0, dp(12));
        v.setBackground(round(color, dp(11), 0));
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.topMargin = dp(10);
        v.setLayoutParams(lp);
        // Wraps the Runnable so callers pass plain method references or lambdas.
        v.setOnClickListener(x -> r.run());
        return v;
    }
    private TextView smallBtn(String t, Runnable r) {
        TextView v = tv(t, 12.5f, C_FG2);
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, dp(10), 0, dp(10));
        v.setBackground(round(C_BG3, dp(9), 0));
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.topMargin = dp(8);
        v.setLayoutParams(lp);
        v.setOnClickListener(x -> r.run());
        return v;
    }
    private GradientDrawable round(int fill, float radius, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        // A stroke of 0 means no border; bigBtn and smallBtn pass 0.
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }
    private TextView tv(String t, float sp, int color) {
        TextView v = new TextView(getContext());
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(color);
        return v;
    }
    private int dp(float v) {
        // Rounds to the nearest pixel instead of truncating.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics()));
    }
}
