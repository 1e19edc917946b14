/*
 * Exercises the tower game through clicks on views found by their labels: the map screen
 * GModeView, the GBattleView it embeds, the run persisted in GStore, and the battle rules in
 * GBattle. GameData.get supplies tuning values, and tests set mimicChance on that object directly
 * to force or rule out a mimic. A map is a string of rows split by "|", with nodes split by ","; a
 * column of -1 means no node has been entered yet, which is also where resetRun leaves curCol.
 * fight steps through the choose, question and end-turn phases until the battle ends. Several
 * GStore objects on one context see the same run, and the tests use this to check persistence.
 */
package com.rentavan.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TowerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final GameData data = GameData.get(ctx);

    /** The first clickable text view whose text equals (or, with prefix, starts with) text. */
    private static TextView find(View v, String text, boolean prefix) {
        // Only views with click listeners count, so a plain label with the same text is skipped;
        // the search is depth-first and the first match wins.
        if (v instanceof TextView && v.hasOnClickListeners()) {
            String s = ((TextView) v).getText().toString();
            if (prefix ? s.startsWith(text) : s.equals(text)) return (TextView) v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text, prefix);
            if (t != null) return t;
        }
        return null;
    }
    private static void click(View root, String text) {
        TextView t = find(root, text, false);
        // The exact match is tried first, so a short label is not caught by a longer one that
        // starts with it; the prefix search is the fallback.
        if (t == null) t = find(root, text, true);
        assertNotNull(text, t);
        t.performClick();
    }
    /**
     * Checks only direct children of the map view, and returns null when no battle is open.
     */
    private static GBattleView battleView(GModeView gm) {
        for (int i = 0; i < gm.getChildCount(); i++) if (gm.getChildAt(i) instanceof GBattleView) return (GBattleView) gm.getChildAt(i);
        return null;
    }
    /** Plays until the battle is over: right answers (trying one overload), or only ending turns. */
    private static void fight(GBattleView bv, boolean right) {
        boolean overloaded = false;
        // The cap of 300 steps bounds the loop; the assert after it fails if the battle has not
        // ended by then.
        for (int i = 0; i < 300 && !bv.battle.over(); i++) {
            if (bv.battle.phase == GBattle.PHASE_CHOOSE) { click(bv, "⚔ 出牌攻击"); continue; }
            // When losing on purpose, or when no question is pending, the turn is simply ended.
            if (!right || bv.q == null) { click(bv, "结束回合"); continue; }
            // The overload is tried at most once per fight, and only while its clickable button is
            // present.
            if (!overloaded && find(bv, "🔥 僻义", false) != null) {
                overloaded = true;
                click(bv, "🔥 僻义");
            }
            // A multiple-choice question is answered with the option at the answer index;
            // otherwise the answer is the English word on the question's card, clicked among the
            // hand cards.
            click(bv, bv.q.options != null ? bv.q.options[bv.q.answer] : bv.q.card.en);
        }
        assertTrue(bv.battle.over());
    }

    @Test
    public void routeThroughShopCampChestAndAFightWonByRightAnswers() {
        GStore st = new GStore(ctx);
        GModeView gm = new GModeView(ctx, st);
        gm.show();
        click(gm, "生成地图");
        // Generating a map must store a non-empty raw map before it is replaced by a fixed one.
        assertFalse(st.mapRaw().isEmpty());

        // a fixed route: shop, camp, chest, fight, last row
        st.setMap("1|2|3|0|0");
        st.setPos(0, -1);
        st.addGold(200);
        st.addItem("further");
        st.addSpecial("ultimate");
        // With mimicChance at 0, the chest opens normally instead of starting a fight.
        data.mimicChance = 0;
        gm.show();
        click(gm, "店");
        click(gm, "Buy");
        click(gm, "继续");
        assertEquals(2, st.specialCount());
        // The purchase adds a second special and costs 70 gold: 200 − 70 = 130.
        assertEquals(130, st.gold());
        click(gm, "火");
        click(gm, "休息");
        click(gm, "继续");
        assertEquals("⚡ 你变强了：伤害 +16%，能量上限 +1", ShadowToast.getTextOfLatestToast());
        // Resting leaves campHeal at 24; by the time the item and special have been used in
        // battle, it reads 0.
        assertEquals(24, st.campHeal());
        click(gm, "箱");
        click(gm, "打开");
        click(gm, "继续");
        int gold = st.gold();
        // The chest must raise gold from 130 to at least 150, and after nodes on rows 0 to 2,
        // curRow reads 2.
        assertTrue(gold >= 150);
        assertEquals(2, st.curRow());

        click(gm, "战");
        assertTrue(gm.inBattle());
        GBattleView bv = battleView(gm);
        click(bv, "🎒 Further");
        click(bv, "✦ 终极");
        assertEquals(0, st.itemCount());
        assertEquals(0, st.campHeal());
        fight(bv, true);
        assertTrue(bv.battle.won());
        assertTrue(st.right() > 0);
        assertEquals(0, st.wrong());
        click(bv, "继续");
        assertFalse(gm.inBattle());
        // The win reward must lie between battleGoldMin and eliteGold, and the row moves on to 3.
        assertTrue(st.gold() >= gold + data.battleGoldMin && st.gold() <= gold + data.eliteGold);
        assertEquals(3, st.curRow());
    }

    @Test
    public void aLostFightEndsTheRun() {
        GStore st = new GStore(ctx);
        st.setMap("0|0");
        st.setPos(0, -1);
        // With 1 HP, one wrong answer followed by only ending turns is enough to lose.
        st.setCurHp(1);
        st.addGold(50);
        GModeView gm = new GModeView(ctx, st);
        gm.show();
        click(gm, "战");
        GBattleView bv = battleView(gm);
        click(bv, "⚔ 出牌攻击");
        // one wrong answer: a wrong option, or a hand card that is not the answer
        GQuiz.Q q = bv.q;
        String wrong = null;
        // For a multiple-choice question the next option, wrapping round, is wrong; otherwise a
        // hand card other than the question's card is taken, and only one whose first sense
        // differs from the prompt, so a synonym is never picked by mistake (the loop keeps the
        // last such card).
        if (q.options != null) wrong = q.options[(q.answer + 1) % q.options.length];
        else for (GCard c : bv.battle.hand)
            if (c != q.card && !GQuiz.sameSensePublic(GQuiz.firstSensePublic(c.cn), q.prompt)) wrong = c.en;
        click(bv, wrong);
        assertEquals(1, st.wrong());
        assertTrue(bv.battle.wrongDoubled);
        fight(bv, false);
        assertFalse(bv.battle.won());
        click(bv, "继续");
        assertFalse(gm.inBattle());
        // Losing an ordinary fight wipes the run: the map is empty, gold is 0, and the
        // map-generation button is back.
        assertEquals("", st.mapRaw());
        assertEquals(0, st.gold());
        assertNotNull(find(gm, "生成地图", false));
    }

    @Test
    public void aLostMimicFightGoesOn() {
        GStore st = new GStore(ctx);
        st.setMap("3|0");
        st.setPos(0, -1);
        st.setCurHp(1);
        // At 100, the chest is forced to hold the mimic.
        data.mimicChance = 100;
        GModeView gm = new GModeView(ctx, st);
        gm.show();
        click(gm, "箱");
        click(gm, "打开");
        GBattleView bv = battleView(gm);
        assertEquals("mimic", bv.battle.enemy.id);
        fight(bv, false);
        click(bv, "继续");
        assertFalse(gm.inBattle());
        // Losing to the mimic keeps the map and the fight node but halves max HP to playerHp / 2
        // and takes the gold; the text1 header must show that current/max.
        assertEquals("3|0", st.mapRaw());
        assertNotNull(find(gm, "战", false));
        assertEquals(data.playerHp / 2, st.curMaxHp());
        assertEquals(0, st.gold());
        String head = ((TextView) gm.findViewById(android.R.id.text1)).getText().toString();
        assertTrue(head, head.startsWith("❤" + data.playerHp / 2 + "/" + data.playerHp / 2));
    }

    @Test
    public void branchLinksLimitTheNextRowAndAFightLeftTwiceComesBack() {
        GStore st = new GStore(ctx);
        st.setMap("2,2|0,0,0");   // (0,0) links to (1,0) alone, (0,1) to (1,1) and (1,2)
        st.setPos(0, -1);
        GModeView gm = new GModeView(ctx, st);
        gm.show();
        click(gm, "火");
        click(gm, "不休息");
        // The camp at (0,0) links only to (1,0), so exactly one clickable fight node is offered.
        assertEquals(1, clickable(gm, "战"));
        click(gm, "战");
        // The battle node is stored as "row,col".
        assertEquals("1,0", st.battleNode());
        // A new map view on the same store is opened twice, and it must come back into the battle
        // both times.
        for (int closed = 0; closed < 2; closed++) {
            gm = new GModeView(ctx, st);
            gm.show();
            assertTrue("restored after closing " + (closed + 1) + " time(s)", gm.inBattle());
        }
    }

    /**
     * Counts every clickable TextView with exactly this text, unlike find, which stops at the
     * first one.
     */
    private static int clickable(View v, String text) {
        int n = v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().toString().equals(text) ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += clickable(((ViewGroup) v).getChildAt(i), text);
        return n;
    }

    @Test
    public void storeKeepsTheRunAcrossANewStore() {
        GStore a = new GStore(ctx);
        a.setMap("0|1");
        a.setPos(1, 0);
        // After raiseFloor(floorIndex()), the new store reads floorNo 2.
        a.raiseFloor(a.floorIndex());
        a.markVisited(1, 0);
        a.setBattleNode(1, 0);
        a.addGold(30);
        a.addItem("anyway");
        // Two adds and one remove leave one item; with 30 gold, spend refuses 31 and accepts
        // exactly 30.
        a.addItem("anyway");
        a.removeItem("anyway");
        GStore b = new GStore(ctx);
        assertEquals("0|1", b.mapRaw());
        assertEquals(0, b.curCol());
        assertEquals(2, b.floorNo());
        assertTrue(b.isVisited(1, 0));
        assertEquals("1,0", b.battleNode());
        assertEquals(1, b.itemCount());
        assertFalse(b.spend(31));
        assertTrue(b.spend(30));
        // resetRun keeps the map string but puts the floor index back to 0, the column to -1 and
        // the items to none.
        b.resetRun();
        GStore c = new GStore(ctx);
        assertEquals("0|1", c.mapRaw());
        assertEquals(0, c.floorIndex());
        assertEquals(-1, c.curCol());
        assertEquals(0, c.itemCount());
    }

    @Test
    public void battleRulesChainKeepAndWrongAnswer() {
        GameData.Enemy slime = data.enemyById("slime");
        GBattle b = new GBattle(data, slime, new Random(7), new GStore(ctx));
        b.chooseAttack();
        // The dealt hand is replaced with three fixed cards, so the damage comparisons do not
        // depend on the draw; after three plays chain reads 2.
        b.hand.clear();
        b.hand.add(data.byId("huge"));
        b.hand.add(data.byId("enormous"));
        b.hand.add(data.byId("vast"));
        int first = b.playCard(data.byId("huge"));
        assertTrue(b.playCard(data.byId("enormous")) > first);  // resonance
        assertTrue(b.playCard(data.byId("vast")) > first);      // chain
        assertEquals(2, b.chain);

        b = new GBattle(data, slime, new Random(7), new GStore(ctx));
        // Choosing keep costs keepEnergyCost energy; after endKeep, chooseKeep returns false.
        assertTrue(b.chooseKeep());
        assertEquals(b.energyMax - GBattle.keepEnergyCost, b.energy);
        assertTrue(b.keep(b.hand.get(0)));
        b.endKeep();
        assertFalse(b.chooseKeep());

        // A wrong answer sets enemyCharge to wrongChargeUp, and the next enemy turn hits for twice
        // slime.atk.
        b.onWrong(b.hand.get(0));
        assertEquals(data.wrongChargeUp, b.enemyCharge);
        b.endTurn(false);
        assertEquals(b.playerMaxHp - 2 * slime.atk, b.playerHp);

        GStore run = new GStore(ctx);
        b = new GBattle(data, slime, new Random(7), run);
        b.playerHp = 33;
        b.enemyHp = 1;
        // With enemyHp at 1, attackDirect kills the enemy, and the run must then hold the 33 HP
        // the fight ended with.
        b.attackDirect();
        assertEquals("a direct killing blow keeps the HP", 33, run.curHp());

        // Supreme's +20 counts once a fight, also on top of a max halved by the mimic.
        run.addSpecial("supreme");
        b = new GBattle(data, slime, new Random(7), run);
        b.playerHp = b.playerMaxHp;
        b.enemyHp = 1;
        // One win with supreme owned records its bonus; a new GBattle on the same run starts with
        // playerHp + 20 as both max and current HP, and the header shows the same.
        b.attackDirect();
        b = new GBattle(data, slime, new Random(7), run);
        assertEquals(data.playerHp + 20, b.playerMaxHp);
        assertEquals("HP above the kept max stays", data.playerHp + 20, b.playerHp);
        GModeView gm = new GModeView(ctx, run);
        gm.show();
        String head = ((TextView) gm.findViewById(android.R.id.text1)).getText().toString();
        assertTrue(head, head.startsWith("❤" + (data.playerHp + 20) + "/" + (data.playerHp + 20)));
        // After the mimic defeat the max becomes playerHp / 2 + 20: the halving applies to the
        // base, and the +20 is added once on top.
        b.onMimicDefeat();
        assertEquals(data.playerHp / 2 + 20, new GBattle(data, slime, new Random(7), run).playerMaxHp);
    }
}
