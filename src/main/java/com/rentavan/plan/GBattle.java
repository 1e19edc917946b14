/*
 * Runs one turn-based card fight between the player and a single enemy, keeping all battle state
 * in public mutable fields. The constructor derives HP, energy and enemy charge from the saved
 * store and the owned specials, applies any camp heal, then opens turn 1 through startTurn. Within
 * a turn the caller moves phase from CHOOSE to PLAY or KEEP and spends cards through playCard,
 * playCardOverload, onWrong, the keep calls or attackDirect. Running out of energy or cards calls
 * endTurn, which lets enemyAct charge or attack before startTurn deals the next hand. lastMsg
 * carries a text summary of the latest action, and saveHp writes HP back to the store on card-play
 * wins, losses, revives and mimic defeats.
 */
package com.rentavan.plan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 战斗规则：出牌攻击 / 保牌 / 结束回合，敌人充能满后攻击。
 *  保牌（chooseKeep → keep → endKeep）：消耗 2 点能量，选牌留到下回合，其余手牌进弃牌堆并重新补抽。
 *  纯规则类，Random 注入便于测试。能量耗尽或手牌打空都会结束回合。
 */
public class GBattle {
    private final GameData data;
    private final Random rnd;

    /**
     * Play methods remove cards from here; a spent card moves to discard unless a reforge puts it
     * back.
     */
    public final List<GCard> hand = new ArrayList<>();
    public final List<GCard> kept = new ArrayList<>();     // 保牌（暂存，下回合回手）
    /**
     * Receives spent and unkept cards; reshuffleDiscard empties it after each keep batch, and
     * nothing in this class draws from it.
     */
    public final List<GCard> discard = new ArrayList<>();

    public GameData.Enemy enemy;
    public int enemyMaxHp, enemyHp;
    /**
     * Charge rises by one per enemyAct, and the enemy attacks when it reaches enemyChargeNeed,
     * which is at least 1.
     */
    public int enemyChargeNeed, enemyCharge;

    public int playerMaxHp, playerHp;
    public int turn;
    public int energy;

    public static final int keepEnergyCost = 2;
    public static final int overloadWrongSelfDamage = 4;
    /**
     * Overload plays scale base damage by this factor and skip chain, resonance, turn multipliers,
     * flat bonuses and crits.
     */
    public static final double overloadMul = 2.2;

    public boolean wrongDoubled;
    /**
     * Correct plays this turn toward interruptNeed; wrong answers and startTurn reset it.
     */
    public int streak;
    /**
     * Once set, the streak stops counting for the rest of the turn.
     */
    public boolean interruptedThisTurn;
    public int keepBatches;

    /**
     * Holds one of the PHASE_ constants; most actions check it first, and over() treats WIN and
     * LOSE as final.
     */
    public int phase;
    public static final int LEVEL_BONUS_CAP = 10;
    /** 「至高的」 raises the max HP by this much in each fight; the saved max leaves it out. */
    public static final int SUPREME_HP = 20;
    /**
     * level() is this floor index plus one, so it drives both the damage multiplier and the bonus
     * energy.
     */
    public int levelFloor;
    public int energyMax = 3;

    /**
     * Filled by readSpecials; spLiteral switches off the multiplier, chain, Fundamental and
     * Critical effects wherever they are checked.
     */
    public boolean spLiteral, spPremier, spFundamental, spIndispensable, spRadical, spThorough;
    public boolean spSupreme, spInevitable, spEssential, spCrucial, spElementary, spMarvelous;
    public boolean spUltimate, spPermanent, spCritical;
    /**
     * Lets effectiveDamageMul triple damage in the turn the ultimate fires; startTurn clears it.
     */
    public boolean ultimateUsedThisTurn;

    // 牌库联动：场上共鸣基准词 + 本场倍率
    public GCard resonance;
    /**
     * Multiplier for the single resonance hit allowed per turn.
     */
    public double resonanceMul = 1.8;
    public boolean resonanceUsedThisTurn;

    /**
     * Set by fireUltimate and never cleared in this class, so the ultimate fires at most once per
     * GBattle.
     */
    public boolean ultimateUsedThisFloor;
    /**
     * Reset to spThorough each turn; the first adverb played while it is true costs no energy.
     */
    public boolean adverbFreeLeft;
    public boolean revivedThisBattle;

    // —— 背包道具（本场消耗）——
    public boolean itemShield;      // 免疫下一次伤害
    public int itemFlatBonus;       // 本场每次答对额外 +N 伤害
    public int itemHandBonus;       // 本场手牌上限 +N

    // —— 临时效果槽（副词/环境效果）——
    public double    turnDamageMul = 1.0;
    /**
     * Flat damage added to each playCard total, built up by adverbs and reset by startTurn.
     */
    public int       turnFlatBonus = 0;
    public boolean   critReady;
    /**
     * When true, the next enemyAct resets charge to 0 and does not attack.
     */
    public boolean   skipEnemyCharge;
    /**
     * Makes attackBlocked true, so playCard and overload deal 0 for the rest of the turn.
     */
    public boolean   noAttackThisTurn;
    /**
     * Added to the hand limit in every draw; no method here changes it.
     */
    public int       extraDraw;

    public GBattle(GameData g, GameData.Enemy enemy, Random rnd, GStore storeRef) {
        data = g; this.rnd = rnd;
        // A non-null store is put on the GameData, and every store lookup below reads it from
        // there.
        if (g != null && storeRef != null) g.storeRef = storeRef;
        this.enemy = enemy;
        // A null enemy gets default stats: 60 HP here, a charge need of 1 below and 10 attack in
        // enemyAct.
        enemyMaxHp = (enemy == null) ? 60 : enemy.hp;
        enemyHp = enemyMaxHp;
        enemyChargeNeed = (enemy == null) ? 1 : Math.max(1, enemy.charge);
        enemyCharge = 0;
        int storeMax = (g == null || g.storeRef == null) ? 0 : g.storeRef.curMaxHp();
        // A saved max of 0 or less falls back to the GameData default.
        playerMaxHp = (storeMax > 0) ? storeMax : g.playerHp;
        int storeCur = (g == null || g.storeRef == null) ? -1 : g.storeRef.curHp();
        // A saved HP above 0 is capped to the max; 0 or less, or no store (-1), starts at full.
        // For example, saved max 80 and HP 50 start at 50/80.
        playerHp = (storeCur > 0) ? Math.min(playerMaxHp, storeCur) : playerMaxHp;
        turn = 1;
        readSpecials();
        levelFloor = (g == null || g.storeRef == null) ? 0 : g.storeRef.floorIndex();
        // Levels 1–2 give 3 energy, 3–5 give 4, and 6 or higher give 5.
        energyMax = 3 + levelEnergyBonus();
        // Adjustments run in a fixed order: Inevitable raises the charge needed, Supreme raises
        // the max by 20 and caps a saved HP against that raised max (no saved HP stays at the kept
        // max), and Essential then adds 10 capped against that raised max. The camp heal comes
        // after these so it is also capped against the final max.
        if (spInevitable) enemyChargeNeed = Math.max(1, enemyChargeNeed + 1);
        // Continuing the example, Supreme turns 50/80 into 50/100, and Essential then makes it
        // 60/100.
        if (spSupreme) {
            playerMaxHp = playerMaxHp + SUPREME_HP;
            if (storeCur > 0) playerHp = Math.min(playerMaxHp, storeCur);
        }
        if (spEssential) {
            int base = (storeCur > 0) ? Math.min(playerMaxHp, storeCur) : playerMaxHp;
            playerHp = Math.min(playerMaxHp, base + 10);
        }
        // 营火/治疗：开局生效一次后清空
        consumeCampHeal();
        // startTurn runs last so the first hand is dealt with the final specials, level and HP in
        // place.
        startTurn();
    }

    public GBattle(GameData g, GameData.Enemy enemy, Random rnd) { this(g, enemy, rnd, null); }

    /** 读取已拥有的特殊词条；无存档时全部当作未拥有。 */
    private void readSpecials() {
        GStore s = (data == null) ? null : data.storeRef;
        if (s == null) return;
        spCrucial        = s.hasSpecial("crucial");
        spEssential      = s.hasSpecial("essential");
        spFundamental    = s.hasSpecial("fundamental");
        spUltimate       = s.hasSpecial("ultimate");
        spSupreme        = s.hasSpecial("supreme");
        spInevitable     = s.hasSpecial("inevitable");
        spIndispensable  = s.hasSpecial("indispensable");
        spPermanent      = s.hasSpecial("permanent");
        spThorough       = s.hasSpecial("thorough");
        spCritical       = s.hasSpecial("critical");
        spRadical        = s.hasSpecial("radical");
        spElementary     = s.hasSpecial("elementary");
        spMarvelous      = s.hasSpecial("marvelous");
        spLiteral        = s.hasSpecial("literal");
        spPremier        = s.hasSpecial("premier");
    }

    /** Literal 让所有词条特效失效 → 倍率恒 1。 */
    public double effectiveDamageMul() {
        if (spLiteral) return 1.0;
        double m = turnDamageMul;
        // Factors stack multiplicatively: turnDamageMul 2.0 on turn 2 with Elementary and a fired
        // ultimate gives 2 × 1.5 × 3 = 9.
        if (spElementary && turn <= 3) m *= 1.5;
        if (spUltimate && ultimateUsedThisTurn) m *= 3.0;
        return m;
    }

    public boolean canUltimate() { return spUltimate && !ultimateUsedThisFloor; }
    public boolean fireUltimate() {
        if (!canUltimate()) return false;
        ultimateUsedThisFloor = true;
        ultimateUsedThisTurn = true;
        lastMsg = "【终极】本回合伤害 ×3";
        return true;
    }
    /** 连锁倍率（Crucial 额外 ×1.25；Literal 恒为 1）。 */
    public double chainMul() {
        // Chain 0 gives 1; with a chainMultiplier of 1.2, chain 2 gives 1.44, and Crucial lifts
        // that to 1.8; chains above 3 score like 3.
        int hits = Math.min(chain, 3);  // 连锁计数上限 3
        if (hits <= 0) return 1.0;
        double base = Math.pow(data.chainMultiplier, hits);
        if (spLiteral) return 1.0;
        if (spCrucial) return base * 1.25;
        return base;
    }
    /**
     * Checked by enemyAct when an attack drops HP to 0 or below.
     */
    public boolean canRevive() { return spMarvelous && !revivedThisBattle; }

    /** 使用背包道具。返回 false = 不可用（没有/不适用/无效）。 */
    public boolean useItem(String id) {
        // An unknown id returns false and leaves the item in the store; each known id applies its
        // effect before calling removeItem.
        if (id == null || id.isEmpty()) return false;
        GStore s = (data == null) ? null : data.storeRef;
        if (s == null || !s.hasItem(id)) return false;
        switch (id) {
            case "nevertheless":            // 护盾：本场免疫下一次伤害
                itemShield = true;
                s.removeItem(id);
                lastMsg = "【道具】Nevertheless：本场免疫一次伤害";
                return true;
            case "anyhow":                  // 本场手牌上限 +2
                itemHandBonus += 2;
                s.removeItem(id);
                lastMsg = "【道具】Anyhow：本场手牌上限 +2";
                return true;
            case "anyway":                  // 立即抽 3 张牌
                // Drawn with plain drawCards, so these cards skip synonym avoidance, and nothing
                // here caps the hand at its limit.
                hand.addAll(data.drawCards(3, rnd));
                s.removeItem(id);
                lastMsg = "【道具】Anyway：抽 3 张牌";
                return true;
            case "further":                 // 本场每次答对额外 +5 伤害
                itemFlatBonus += 5;
                s.removeItem(id);
                lastMsg = "【道具】Further：本场每次答对额外 +5 伤害";
                return true;
            default:
                return false;
        }
    }

    /**
     * Resets per-turn effects and counters, refills energy and deals the new hand; it is reached
     * from the constructor, endTurn and startTurnPublic.
     */
    private void startTurn() {
        // 清空上回合的临时效果与计数
        turnDamageMul = 1.0; turnFlatBonus = 0; critReady = false;
        skipEnemyCharge = false; noAttackThisTurn = false;
        lastPlayed = null; chain = 0; resonanceUsedThisTurn = false;
        streak = 0; interruptedThisTurn = false; reforgedThisTurn = 0;
        lastWasOverload = false; keepBatches = 0; keptNow = 0; lastWasResonance = false;
        adverbFreeLeft = spThorough;
        ultimateUsedThisTurn = false;

        energy = energyMax;
        hand.clear();
        // Kept cards return before drawing, so they count against the hand limit.
        if (!kept.isEmpty()) { hand.addAll(kept); kept.clear(); }
        // Limit is handSize + extraDraw + itemHandBonus, plus 1 with Radical. With handSize 5,
        // itemHandBonus 2, Radical and 2 kept cards, 8 − 2 = 6 cards are drawn.
        int draw = Math.max(0, data.handSize + extraDraw + itemHandBonus + (spRadical ? 1 : 0) - hand.size());
        if (draw > 0) {
            Set<String> avoid = new HashSet<>();
            for (GCard hc : hand) avoid.add(hc.id);   // 入手轮替避免补抽同义词
            hand.addAll(data.drawCardsWithSyn(draw, rnd, resonance, 0.55, avoid));
        }
        phase = PHASE_CHOOSE;
    }

    public void chooseAttack() { phase = PHASE_PLAY; lastMsg = "选择一张牌出击"; }

    /**
     * Allowed from CHOOSE or PLAY, so the player can keep again mid-turn while energy lasts: 5
     * energy allows two keeps, 3 only one.
     */
    public boolean chooseKeep() {
        if (phase != PHASE_PLAY && phase != PHASE_CHOOSE) return false;
        if (energy < keepEnergyCost) { lastMsg = "能量不足：保牌需要 2 点能量"; return false; }
        if (phase == PHASE_KEEP) return false;
        // Energy is paid before any card is chosen, so ending a keep with nothing kept still costs
        // 2.
        energy -= keepEnergyCost;
        keepBatches++;
        phase = PHASE_KEEP;
        lastMsg = "保牌　−2 能量　选最多 " + data.keepLimit + " 张留下（余 " + energy + " 能量）";
        return true;
    }

    /**
     * Cards kept in the current batch; endKeep and startTurn reset it, so keepLimit applies per
     * batch while kept can grow across batches.
     */
    public int keptNow;

    public boolean keep(GCard c) {
        if (phase != PHASE_KEEP) return false;
        if (keptNow >= data.keepLimit) return false;
        if (!hand.remove(c)) return false;
        // The card must still be in hand; it returns to hand at the next startTurn.
        kept.add(c); keptNow++; return true;
    }

    /**
     * Tops the hand up with the same draw rules as startTurn, without resetting any turn state.
     */
    void refillForTest() {
        int draw = Math.max(0, data.handSize + extraDraw + itemHandBonus + (spRadical ? 1 : 0) - hand.size());
        if (draw > 0) {
            Set<String> avoid = new HashSet<>();
            for (GCard hc : hand) avoid.add(hc.id);   // 入手轮替避免补抽同义词
            hand.addAll(data.drawCardsWithSyn(draw, rnd, resonance, 0.55, avoid));
        }
    }

    /** 保牌后确认：未保的牌进弃牌堆并洗回；补抽至手牌上限减去已保张数；
     *  若能量已空，直接结束回合；否则回到出牌阶段继续用剩余能量。 */
    public void endKeep() {
        if (phase != PHASE_KEEP) return;
        discard.addAll(hand); hand.clear();
        reshuffleDiscard();
        // 补抽至上限（基础 + 额外抽牌 + 道具 + Radical），扣去已保张数
        int draw = Math.max(0, data.handSize + extraDraw + itemHandBonus + (spRadical ? 1 : 0) - kept.size() - hand.size());
        if (draw > 0) {
            Set<String> avoid = new HashSet<>();
            // The kept ids feed synonym avoidance because the hand has just been emptied.
            for (GCard hc : kept) avoid.add(hc.id);   // 入手轮替避免补抽同义词
            hand.addAll(data.drawCardsWithSyn(draw, rnd, resonance, 0.55, avoid));
        }
        keptNow = 0;
        phase = PHASE_PLAY;
        lastMsg = "已保 " + kept.size() + " 张（下回合回手）　手牌已重洗 " + hand.size() + " 张　余 " + energy + " 能量";
        // When the keep used the last energy, the turn ends at once; kept cards survive because
        // endTurn only discards the hand.
        if (energy <= 0) endTurn(false);
    }

    public int reshuffledCards;
    private void reshuffleDiscard() {
        reshuffledCards = discard.size();   // 记录洗回张数
        discard.clear();
    }

    public GCard lastPlayed;
    public int chain;
    public boolean lastWasResonance;
    public String lastMsg = "";
    public int interruptNeed = 3;
    public int reforgedThisTurn;
    public static final double reforgeChance = 0.5;

    /**
     * True for a word card whose lowercased English is longer than two characters and starts with
     * "re" followed by a letter: "redo" qualifies, "re" and "re-do" do not.
     */
    public static boolean isReWord(GCard c) {
        if (c == null || !c.isWord()) return false;
        String en = (c.en == null) ? "" : c.en.toLowerCase();
        return en.length() > 2 && en.startsWith("re") && Character.isLetter(en.charAt(2));
    }

    /**
     * 打出一张牌攻击（连锁 / 共鸣 / 词条特效 / 暴击 / 重铸 / 三连打断）。
     */
    public int playCard(GCard c) {
        // Only in PLAY and only for a card actually in hand; otherwise nothing changes and 0 is
        // returned.
        if (phase != PHASE_PLAY) return 0;
        if (!hand.remove(c)) return 0;

        // A blocked turn starts from 0, so the multipliers keep it at 0.
        int dmg = attackBlocked() ? 0 : data.baseDamage;
        lastWasResonance = false;
        boolean hitChain = false;
        // A chain needs a previous card this turn that is a synonym or, with Fundamental and
        // without Literal, has the same part of speech.
        if (lastPlayed != null && (data.synonym(lastPlayed.id, c.id)
                || (spFundamental && !spLiteral && lastPlayed.pos != null && lastPlayed.pos.equals(c.pos)))) {
            hitChain = true;
        }
        // Resonance takes precedence over a chain: the hit uses resonanceMul instead of chainMul,
        // though chain still grows.
        if (resonance != null && !resonanceUsedThisTurn && data.synonym(resonance.id, c.id)) {
            dmg = (int) Math.round(dmg * resonanceMul);
            lastWasResonance = true;
            resonanceUsedThisTurn = true;
            resonance = null;
            chain++;
        } else if (hitChain) {
            chain++;
            dmg = (int) Math.round(dmg * chainMul());
        } else {
            chain = 0;
        }
        // A card with synonyms becomes the next resonance base whenever none is set, including
        // right after a resonance hit clears it; resonanceUsedThisTurn still blocks a second hit
        // this turn.
        if (resonance == null && !data.synonymsOf(c.id).isEmpty()) resonance = c;

        // With baseDamage 10, a resonance hit gives 18; at level 3 (×1.16) with turn multiplier 1,
        // 20.88 rounds to 21, and a Further item adds 5 for 26.
        int total = (int) Math.round(dmg * effectiveDamageMul() * levelDamageMul()) + turnFlatBonus;
        if (itemFlatBonus > 0) total += itemFlatBonus;
        if (attackBlocked()) total = 0;   // a blocked turn deals no damage, flat bonuses included
        // Critical rolls a 20% chance per play unless a crit is pending or Literal is owned, and a
        // successful roll multiplies this same hit.
        if (!critReady && spCritical && !spLiteral && rnd.nextDouble() < 0.20) critReady = true;
        if (critReady) { total = (int) Math.round(total * data.critMultiplier); critReady = false; }
        enemyHp -= total;
        lastPlayed = c;

        // Thorough：每回合头一张副词不耗能量
        if (spThorough && c.isAdverb() && adverbFreeLeft) {
            adverbFreeLeft = false;
        } else {
            energy -= 1;
        }

        boolean reforged = false;
        // A re-word has a reforgeChance chance to go back to hand instead of discard; this uses a
        // second random draw.
        if (isReWord(c) && rnd.nextDouble() < reforgeChance) {
            hand.add(c);
            reforged = true; reforgedThisTurn++;
        } else {
            discard.add(c);
        }

        StringBuilder sb = new StringBuilder();
        if (lastWasResonance) sb.append("⚡ 共鸣暴击  ");
        else if (hitChain) sb.append("同义连锁 ×").append(chain).append("  ");
        sb.append(c.en).append("  造成 ").append(total).append(" 伤害");
        if (reforged) sb.append("　♻ 重铸：回到手牌");

        // 三连打断：本回合连续答对达到 interruptNeed 次 → 截下敌人本次攻击
        if (!interruptedThisTurn) {
            // After the interrupt fires, skipEnemyCharge makes the coming enemyAct skip its
            // attack.
            streak++;
            if (streak >= interruptNeed) {
                interruptedThisTurn = true;
                skipEnemyCharge = true;
                sb.append("　🛡 三连打断：敌人本次攻击被截下");
            } else {
                sb.append("　连对 ").append(streak).append("/").append(interruptNeed);
            }
        }
        lastMsg = sb.toString();

        // The win is checked before the turn-end tests so a killing blow never triggers enemyAct.
        if (enemyHp <= 0) { enemyHp = 0; phase = PHASE_WIN; saveHp(); return total; }
        // A reforged card keeps the hand non-empty, so only spent energy ends the turn in that
        // case.
        if (energy <= 0) endTurn(false);
        else if (hand.isEmpty()) endTurn(false);
        return total;
    }

    public int playCardOverload(GCard c, int senseIndex) {
        if (phase != PHASE_PLAY) return 0;
        if (!hand.remove(c)) return 0;

        // Rounded once: baseDamage 10 at level 1 gives 22. Chain, lastPlayed and resonance stay
        // untouched, and Thorough never waives the energy cost.
        double dmg = (attackBlocked() ? 0 : data.baseDamage) * overloadMul;
        int total = (int) Math.round(dmg * levelDamageMul());
        enemyHp -= total;
        energy -= 1;
        lastWasOverload = true;
        if (!interruptedThisTurn) streak++;
        if (!interruptedThisTurn && streak >= interruptNeed) {
            interruptedThisTurn = true;
            skipEnemyCharge = true;
        }
        discard.add(c);
        lastMsg = "🔥 僻义过载  " + c.en + "（" + c.senseText(senseIndex) + "）  真实伤害 " + total;
        if (enemyHp <= 0) { enemyHp = 0; phase = PHASE_WIN; saveHp(); return total; }
        if (energy <= 0 || hand.isEmpty()) endTurn(false);
        return total;
    }

    /**
     * There is no phase check; a given card is discarded, and the player takes 4 damage.
     */
    public void onOverloadWrong(GCard c) {
        if (c != null) { hand.remove(c); discard.add(c); }
        playerHp -= overloadWrongSelfDamage;
        lastWasOverload = true;
        streak = 0;
        lastMsg = "✗ 僻义答错：" + (c == null ? "" : c.en) + "  自伤 " + overloadWrongSelfDamage;
        // Self-damage goes straight to the loss state; the shield and the revive are handled only
        // in enemyAct.
        if (playerHp <= 0) { playerHp = 0; phase = PHASE_LOSE; saveHp(); }
        else if (hand.isEmpty()) endTurn(false);
    }
    public boolean lastWasOverload;

    /** 答错：敌人充能 +wrongChargeUp，敌人下次伤害加倍；该牌进弃牌堆，手牌打空则结束回合。 */
    public void onWrong(GCard c) {
        // Added charge can exceed enemyChargeNeed; the next enemyAct still attacks, since it only
        // compares with <, and then resets charge to 0.
        enemyCharge += data.wrongChargeUp;
        // Stays set until an enemy attack lands or is shielded, or the enemyNextHalf_noAttack
        // adverb clears it.
        wrongDoubled = true;
        streak = 0;   // 答错：连对清零
        if (c != null) { hand.remove(c); discard.add(c); }   // spend the card
        lastMsg = "答错：" + (c == null ? "" : c.en) + "  敌人充能 +" + data.wrongChargeUp + "，下次伤害翻倍";
        if (hand.isEmpty()) endTurn(false);
    }

    public int attackDirect() {
        // Integer division with a floor of 4: baseDamage 10 gives 4, and 30 gives 10. Phase,
        // attackBlocked and multipliers are ignored, and the turn ends unless the hit wins.
        int dmg = Math.max(4, data.baseDamage / 3);
        enemyHp -= dmg;
        lastMsg = "直接攻击 " + dmg + " 伤害";
        if (enemyHp <= 0) { enemyHp = 0; phase = PHASE_WIN; saveHp(); }
        else endTurn(false);
        return dmg;
    }

    /**
     * Writes into the turn-scoped slots that startTurn resets; null or unknown keys do nothing.
     */
    public void applyAdverb(String key) {
        if (key == null) return;
        switch (key) {
            case "singleX3":                  turnDamageMul *= 3.0; break;
            case "allFixed12":                turnDamageMul = 1.0; turnFlatBonus = 0; break;
            case "guaranteedCrit_chargeUp1":  critReady = true; enemyCharge += 1; break;
            // This HP cost never kills: HP stops at 1.
            case "ramp30_hp5":                turnFlatBonus += 4; playerHp = Math.max(1, playerHp - 5); break;
            case "nextCardX2_single":         turnDamageMul *= 2.0; break;
            case "enemyNextHalf_noAttack":    noAttackThisTurn = true; wrongDoubled = false; break;
            // The bonus is counted before discarding: 4 cards in hand give +32 flat for the turn
            // and leave an empty hand.
            case "discardAll_plus8":          turnFlatBonus += hand.size() * 8; discard.addAll(hand); hand.clear(); break;
            // The 20 damage bypasses all multipliers; a kill sets WIN here without calling saveHp.
            case "true20_discard1":           enemyHp -= 20; if (!hand.isEmpty()) discard.add(hand.remove(0)); if (enemyHp <= 0) { enemyHp = 0; phase = PHASE_WIN; } break;
            case "draw2_dmgHalf":             hand.addAll(data.drawCards(2, rnd)); turnDamageMul *= 0.5; break;
            // A coin flip chooses between healing up to the max and clearing enemy charge.
            case "heal15orClearCharge":       if (rnd.nextBoolean()) playerHp = Math.min(playerMaxHp, playerHp + 15); else enemyCharge = 0; break;
            // Scales with the turn number: turn 4 adds 8.
            case "rampPerTurn2":              turnFlatBonus += turn * 2; break;
            case "chargeDownPerCard_dmg40":   enemyCharge = Math.max(0, enemyCharge - 1); turnDamageMul *= 0.6; break;
            case "chargeDown1_dmgDown30":     enemyCharge = Math.max(0, enemyCharge - 1); turnDamageMul *= 0.7; break;
            case "skipCharge_chargeUp1":      skipEnemyCharge = true; enemyCharge = Math.max(0, enemyCharge - 1); break;
            case "skipTurn_nextX2":           turnDamageMul *= 2.0; break;
            case "noCharge_noAttack":         skipEnemyCharge = true; break;
            case "redrawHand_chargeUp1":      discard.addAll(hand); hand.clear(); hand.addAll(data.drawCards(data.handSize, rnd)); enemyCharge += 1; break;
            case "noConsume_halfDmg":         turnDamageMul *= 0.5; break;
            // Leaves charge one short, so the next enemyAct's increment reaches the need and
            // attacks unless skipEnemyCharge is set.
            case "enemyFullChargeNext":       enemyCharge = Math.max(0, enemyChargeNeed - 1); break;
            case "firstX2_5_restHalf":        turnDamageMul *= 2.5; break;
            case "handPlus3_unusable":        hand.addAll(data.drawCards(3, rnd)); break;
            case "randomRareCard":            hand.addAll(data.drawCards(1, rnd)); break;
            default: break;
        }
    }

    /**
     * Calls startTurn directly, which clears any hand without discarding it.
     */
    void startTurnPublic() { startTurn(); }
    public boolean attackBlocked() { return noAttackThisTurn; }   // 本回合禁止造成伤害

    /** 结束回合。keepHand=true 时手牌不进弃牌堆。 */
    public void endTurn(boolean keepHand) {
        // Does nothing once the battle is over, so late calls cannot advance turns.
        if (phase == PHASE_WIN || phase == PHASE_LOSE) return;
        if (!keepHand) discard.addAll(hand);
        hand.clear();
        enemyAct();
        // A loss during enemyAct stops here, so no new hand is dealt.
        if (phase == PHASE_LOSE) return;
        turn++;
        startTurn();
    }

    void enemyAct() {
        // A skip resets charge to 0 rather than pausing it.
        if (skipEnemyCharge) { enemyCharge = 0; skipEnemyCharge = false; return; }
        enemyCharge++;
        // With no skips or wrong answers, a need of 2 attacks every second turn; Inevitable makes
        // it every third.
        if (enemyCharge < enemyChargeNeed) return;
        enemyCharge = 0;
        int atk = (enemy == null) ? 10 : enemy.atk;
        // wrongDoubled is used up here even when the shield then absorbs the hit.
        if (wrongDoubled) { atk = (int) Math.round(atk * data.wrongDamageMultiplier); wrongDoubled = false; }
        if (itemShield) {   // 「尽管如此」护盾：免疫本次伤害
            itemShield = false;
            lastMsg = (enemy == null ? "敌人" : enemy.name) + " 攻击  " + atk + " 伤害　🛡 被【尽管如此】完全免疫";
            return;
        }
        playerHp -= atk;
        lastMsg = (enemy == null ? "敌人" : enemy.name) + " 攻击  " + atk + " 伤害";
        if (playerHp <= 0) {
            if (canRevive()) {
                revivedThisBattle = true;
                // Revive restores half the max, at least 1: max 75 gives 37.
                playerHp = Math.max(1, playerMaxHp / 2);
                lastMsg += "　✨ 【非凡的】复活：" + playerHp + " 生命";
                saveHp();
            } else { playerHp = 0; phase = PHASE_LOSE; saveHp(); }
        }
    }
    /** 把当前血量与上限写回存档；上限存不含「至高的」+20 的值，下一场开局再加一次。 */
    private void saveHp() {
        if (data == null || data.storeRef == null) return;
        data.storeRef.setCurHp(playerHp);
        // With Supreme, a max of 100 is saved as 80, so the constructor's +20 restores it next
        // battle.
        data.storeRef.setCurMaxHp(spSupreme ? playerMaxHp - SUPREME_HP : playerMaxHp);
    }
    /** 宝箱怪战败：最大生命减半（至少 1）。 */
    public void onMimicDefeat() {
        // Halving rounds down with a minimum of 1. For example, max 61 becomes 30, and current HP
        // is capped to match. Supreme's +20 is not halved: it stays on top of the halved max.
        int bonus = spSupreme ? SUPREME_HP : 0;
        playerMaxHp = Math.max(1, (playerMaxHp - bonus) / 2) + bonus;
        // Current HP is only lowered to the new max, never raised.
        playerHp = Math.min(playerHp, playerMaxHp);
        lastMsg = "📦 宝箱怪抢走了你的力量：生命上限减半至 " + playerMaxHp;
        saveHp();
    }

    /** 进战场时一次性消费营火/治疗回血。 */
    private void consumeCampHeal() {
        if (data == null || data.storeRef == null) return;
        int h = data.storeRef.campHeal();
        // The heal is cleared only when positive and is capped at the max: 90/100 plus 25 gives
        // 100.
        if (h <= 0) return;
        playerHp = Math.min(playerMaxHp, playerHp + h);
        data.storeRef.clearCampHeal();
        lastMsg = "🔥 篝火/治疗 +" + h + " 生命";
    }

    public boolean over() { return phase == PHASE_WIN || phase == PHASE_LOSE; }
    public boolean won() { return phase == PHASE_WIN; }

    public int goldReward() {
        if (enemy == null) return data.battleGoldMin;
        if (enemy.tier.startsWith("elite")) return data.eliteGold;
        // Tiers starting with "elite" get a fixed amount. Otherwise the range is inclusive: min 10
        // and max 20 give nextInt(11), so 10–20; a max below min makes the bound 1 and returns
        // min.
        return data.battleGoldMin + rnd.nextInt(Math.max(1, data.battleGoldMax - data.battleGoldMin + 1));
    }

    public double levelDamageMul() {
        int level = level();
        // Adds 8% per level above 1, capped at level 10: level 1 gives 1.0, level 4 gives 1.24,
        // and level 10 or higher gives 1.72.
        return 1.0 + (Math.min(level, LEVEL_BONUS_CAP) - 1) * 0.08;
    }

    public int levelEnergyBonus() {
        int level = level();
        return (level >= 3 ? 1 : 0) + (level >= 6 ? 1 : 0);
    }

    public int level() {
        // A negative floor index counts as 0, so the level is at least 1.
        return Math.max(0, levelFloor) + 1;
    }

    /**
     * The level rises by one per floor index, so the next level is always one floor away.
     */
    public int floorsToNextLevel() { return 1; }

    public static final int PHASE_CHOOSE = 0;
    public static final int PHASE_PLAY = 1;
    public static final int PHASE_KEEP = 2;
    public static final int PHASE_QUIZ = 3;
    public static final int PHASE_WIN = 4;
    public static final int PHASE_LOSE = 5;
}
