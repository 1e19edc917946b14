/*
 * Runs a vocabulary-tower route map inside one vertical layout. A top bar and status line stay
 * fixed while a scrolling body is redrawn for the map, shop, campfire, chest, bag and message
 * screens. Run progress lives in GStore, and the map is saved as node types only: loadOrMakeMap
 * parses it and rebuildEdges derives the links, so every render uses rebuilt links. Tapping a
 * reachable node calls enterNode, which either shows a panel or hides the scroller and lays a
 * GBattleView over the map. Nodes end through advanceStep, which keeps the finished node current
 * or swaps in a new map, followed by a redraw. A battle marker in the store lets show() restart an
 * unfinished fight when no battle view exists.
 */
package com.rentavan.plan;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;

import com.rentavan.plan.GameData.Node;
import com.rentavan.plan.GameData.RouteMap;

/**
 * 词汇塔：树枝状路线地图，进入战斗时由 GBattleView 盖住地图。
 */
public class GModeView extends LinearLayout {

    /**
     * Dark palette shared by every screen; the accent colors tag node types in nodeChip and color
     * the buttons.
     */
    private static final int C_BG     = 0xFF14161C;
    private static final int C_BG2    = 0xFF1C1F27;
    private static final int C_BG3    = 0xFF262A34;
    private static final int C_LINE   = 0xFF2C313C;
    private static final int C_FG     = 0xFFE8EAF0;
    private static final int C_FG2    = 0xFFA8AEBC;
    private static final int C_FG3    = 0xFF6B7282;
    private static final int C_TEAL   = 0xFF2FA8A0; // 宝箱
    private static final int C_AMBER  = 0xFFE0A94A; // 商店
    private static final int C_RED    = 0xFFE05B5B; // 精英 / 残血
    private static final int C_ORANGE = 0xFFE0873F; // 篝火
    private static final int C_GREEN  = 0xFF4BBF8A;
    private static final int C_PURPLE = 0xFF7C6CF0;

    /**
     * Holds all run state (map text, position, visited cells, gold, HP, specials, items, floor);
     * each screen reads it fresh when drawn.
     */
    private final GStore store;
    private final GameData data;
    /**
     * One generator shared by map creation, enemy choice, chest gold, mimic rolls and the shop's
     * special pick.
     */
    private final Random rnd = new Random();
    /**
     * Run by the back button; if it was never set, the button does nothing.
     */
    private Runnable onExit;

    // 内容区
    private LinearLayout body;
    /**
     * Wraps body; startBattle hides it while a battle view is attached, and endBattle or show()
     * makes it visible again.
     */
    private ScrollView scroller;

    // 战斗视图（覆盖地图）
    private GBattleView battleView;

    /**
     * build must run before show, because renderMap and updateHead rely on body and the status
     * TextView it creates.
     */
    public GModeView(Context ctx, GStore store) {
        super(ctx);
        this.store = store;
        this.data = GameData.get(ctx);
        setOrientation(VERTICAL);
        setBackgroundColor(C_BG);
        build();
    }

    public void setOnExit(Runnable r) { this.onExit = r; }

    private void build() {
        // Clearing first keeps the bar, status line and scroller from being added twice if build
        // runs again.
        removeAllViews();

        // ── 顶栏（返回 + 标题）──
        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(14), dp(12), dp(14), dp(8));
        TextView back = tv("← 返回", 13, C_FG3);
        back.setPadding(0, dp(4), dp(12), dp(4));
        back.setOnClickListener(v -> { if (onExit != null) onExit.run(); });
        bar.addView(back);
        TextView title = tv("词汇塔", 17, C_FG);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        bar.addView(title);
        addView(bar);

        // ── 头部状态（生命/金币/层）──
        TextView head = tv("", 12, C_AMBER);
        // The fixed id lets updateHead find this TextView later without keeping a field for it.
        head.setId(android.R.id.text1);
        LinearLayout headWrap = new LinearLayout(getContext());
        headWrap.setOrientation(HORIZONTAL);
        headWrap.setPadding(dp(14), 0, dp(14), dp(9));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        headWrap.addView(head, new LayoutParams(-1, -2));
        addView(headWrap);

        View line = new View(getContext());
        line.setBackgroundColor(C_LINE);
        addView(line, new LayoutParams(-1, dp(1)));

        // ── 内容滚动区 ──
        body = new LinearLayout(getContext());
        body.setOrientation(VERTICAL);
        body.setPadding(dp(12), dp(10), dp(12), dp(24));
        scroller = new ScrollView(getContext());
        scroller.setFillViewport(true);
        scroller.addView(body);
        // Height 0 with weight 1 makes the scroller take all space left below the bar; startBattle
        // gives the battle view the same params so it fills the same area.
        scroller.setLayoutParams(new LayoutParams(-1, 0, 1));
        addView(scroller);
    }

    /** 入口：进入词汇塔（展示地图） */
    public void show() {
        // 如果有未结束的战斗，直接再进战斗
        if (battleView != null) {
            // An existing battle view is only shown again, so its fight goes on instead of a new
            // one being started.
            if (scroller != null) scroller.setVisibility(View.GONE);
            battleView.setVisibility(View.VISIBLE);
            updateHead();
            return;
        }
        if (scroller != null) scroller.setVisibility(View.VISIBLE);
        // Restore runs before renderMap; if it starts a fight, renderMap still fills the hidden
        // body and the battle view stays on top.
        restoreUnfinishedFight();
        renderMap();
    }

    /**
     * 从 store 读取未完成的战斗节点位置，恢复战斗。
     * 仅在 battleView == null 时生效（首次进入）。
     */
    private void restoreUnfinishedFight() {
        // The marker has the form "row,col", e.g. "2,1"; any malformed or out-of-range value is
        // dropped so the plain map shows instead.
        String saved = store.battleNode();
        if (saved == null || saved.isEmpty()) return;
        String[] parts = saved.split(",");
        if (parts.length != 2) { store.clearBattleNode(); return; }
        int r, c;
        try { r = Integer.parseInt(parts[0].trim()); c = Integer.parseInt(parts[1].trim()); }
        catch (NumberFormatException e) { store.clearBattleNode(); return; }
        // 验证位置仍然有效
        RouteMap map = loadOrMakeMap();
        // Checking against the saved map means a marker whose row or column no longer exists on it
        // is discarded.
        if (map == null || r < 0 || r >= map.rows()) { store.clearBattleNode(); return; }
        List<Node> row = map.row(r);
        if (row == null || c < 0 || c >= row.size()) { store.clearBattleNode(); return; }
        Node n = row.get(c);
        // 恢复战斗
        store.setPos(r, c);
        store.unmarkVisited(r, c);
        // The old marker is cleared before a new enemy is chosen; if no fight follows, nothing is
        // left to restore next time.
        store.clearBattleNode();
        setFightNode(r, c);
        // enterNode never saves a marker for shop, camp or chest cells; for these the fight
        // position is cleared and show goes on to draw the map.
        if (n.type == GameData.N_SHOP || n.type == GameData.N_CAMP || n.type == GameData.N_CHEST) {
            // 非战斗节点，清除状态，直接渲染地图
            clearFightNode();
            return;
        }
        // A new enemy is drawn by the same rule as enterNode, so the restored fight may face a
        // different enemy from before.
        GameData.Enemy e = data.pickEnemy(n.type, store.floorIndex(), rnd);
        if (e == null) { clearFightNode(); return; }
        // The marker is saved again, so a restored fight is restored once more if the app closes
        // during it.
        store.setBattleNode(r, c);
        startBattle(e);
    }

    /** 移除战斗视图，回到地图 */
    private void endBattle() {
        // Removing the view and nulling the field lets show() and inBattle() treat the run as out
        // of battle again.
        if (battleView != null) { removeView(battleView); battleView = null; }
        if (scroller != null) scroller.setVisibility(View.VISIBLE);
        renderMap();
    }

    /* ═══════════════════════════════════════
       头部状态
       ═══════════════════════════════════════ */
    private void updateHead() {
        TextView head = findViewById(android.R.id.text1);
        if (head == null) return;
        // A curMaxHp of 0 or less falls back to data.playerHp, and a curHp of 0 or less means that
        // kept max, as GBattle reads them; supreme raises the max shown, as in the fight.
        int keptMax = store.curMaxHp() > 0 ? store.curMaxHp() : data.playerHp;
        int maxHp = keptMax + (store.hasSpecial("supreme") ? GBattle.SUPREME_HP : 0);
        int hp = store.curHp() > 0 ? store.curHp() : keptMax;
        // Shown hp is capped at maxHp, and the map number is layer + 1 because layers count from
        // 0.
        String txt = "❤" + Math.min(hp, maxHp) + "/" + maxHp
                + "　✦" + store.gold()
                + "　第" + store.floorNo() + "层　第" + (store.layer() + 1) + "图"
                + "　特殊" + store.specialCount() + "　道具" + store.itemCount();
        head.setText(txt);
        // 残血变色
        boolean low = hp * 100 < maxHp * 30;
        boolean mid = hp * 100 < maxHp * 60;
        head.setTextColor(low ? C_RED : (mid ? C_AMBER : C_FG));
    }

    /* ═══════════════════════════════════════
       地图
       ═══════════════════════════════════════ */
    private void renderMap() {
        // Each call rebuilds the whole body from store state, which makes it the redraw point
        // after any change.
        body.removeAllViews();
        updateHead();
        RouteMap map = loadOrMakeMap();
        // No saved map means no run is under way, so only an intro with the generate button is
        // shown.
        if (map == null) {
            LinearLayout intro = box();
            intro.addView(title("开始一局"));
            intro.addView(sub("树枝状地图：每层 1~3 个节点，走哪条由你决定。"));
            intro.addView(sub("战斗 / 商店 / 篝火 / 宝箱 / 精英，五种格子各有用途。"));
            intro.addView(bigBtn("生成地图", C_PURPLE, this::newMap));
            body.addView(intro);
            return;
        }
        int curRow = store.curRow();
        int curCol = store.curCol();
        // 校验位置
        if (curRow < 0 || curRow >= map.rows()) { curRow = 0; curCol = 0; store.setPos(0, 0); }
        List<Node> curNodes = map.row(curRow);
        // Column -1 (outside the row) is a new map's start state: the whole row is clickable. After
        // a node advanceStep keeps its column, so only that node's links in the next row are open,
        // as when the map is redrawn after leaving mid-node.
        boolean inStart = (curCol < 0 || curCol >= curNodes.size());
        Node curNode = inStart ? null : curNodes.get(curCol);
        // Columns of the row below that may be entered; in start state they are the columns of the
        // current row instead.
        Set<Integer> nexts = new HashSet<>();
        if (inStart) {
            for (int i = 0; i < curNodes.size(); i++) nexts.add(i);
        } else {
            for (Integer n : curNode.next) nexts.add(n);
        }

        // 信息面板
        LinearLayout info = box();
        info.addView(title("第 " + store.floorNo() + " 层"));
        info.addView(sub("第 " + (store.layer() + 1) + " 张图 · 第 " + (curRow + 1) + "/" + map.rows() + " 行"));
        info.addView(sub("金币 " + store.gold() + "    答对 " + store.right() + " / 答错 " + store.wrong()));
        body.addView(info);

        // 地图本体
        for (int r = 0; r < map.rows(); r++) {
            List<Node> nodes = map.row(r);
            LinearLayout rowBox = new LinearLayout(getContext());
            rowBox.setOrientation(HORIZONTAL);
            rowBox.setGravity(Gravity.CENTER);
            rowBox.setPadding(0, dp(4), 0, dp(4));
            for (int c = 0; c < nodes.size(); c++) {
                Node n = nodes.get(c);
                boolean isCur = !inStart && r == curRow && c == curCol;
                boolean isNext = !inStart ? (r == curRow + 1 && nexts.contains(c)) : false;
                // 起始态：当前行全部可点
                if (inStart) isNext = (r == curRow);
                boolean visited = store.isVisited(r, c);
                TextView nd = nodeChip(n.type, isCur, isNext, visited);
                LayoutParams lp = new LayoutParams(dp(46), dp(46));
                lp.leftMargin = dp(7); lp.rightMargin = dp(7);
                nd.setLayoutParams(lp);
                // Only reachable chips get a listener, so taps on the others do nothing.
                if (isNext) {
                    final int rr = r, cc = c;
                    // Each listener captures its own node type along with rr and cc, so the tapped
                    // cell is entered with the right type.
                    nd.setOnClickListener(v -> enterNode(rr, cc, n.type));
                }
                rowBox.addView(nd);
            }
            body.addView(rowBox);
            // 上下连接线
            if (r < map.rows() - 1) {
                View vline = new View(getContext());
                vline.setBackgroundColor(C_LINE);
                vline.setLayoutParams(new LayoutParams(dp(1), dp(10)));
                LinearLayout lineRow = new LinearLayout(getContext());
                lineRow.setGravity(Gravity.CENTER);
                lineRow.addView(vline);
                body.addView(lineRow);
            }
        }

        // 图例
        LinearLayout legend = box();
        legend.addView(sub("战=战斗  精=精英  店=商店  火=篝火  箱=宝箱"));
        legend.addView(sub("亮色描边 = 下一步可去，暗色 = 已走过或去不了"));
        body.addView(legend);

        // 操作按钮
        LinearLayout ops = box();
        ops.addView(smallBtn("🎒 背包 / 我的特殊词与道具（看效果）", this::showBag));
        // Resets run data, drops any battle marker and battle view, and empties the map so
        // renderMap falls back to the intro.
        ops.addView(smallBtn("重新生成地图（进度清零）", () -> {
            store.resetRun(); store.clearBattleNode(); clearFightNode();
            if (battleView != null) { removeView(battleView); battleView = null; }
            store.setMap(""); // 清除地图，回到开始界面
            renderMap();
        }));
        body.addView(ops);
    }

    /* 加载已保存的地图，没有则返回 null */
    private RouteMap loadOrMakeMap() {
        // The saved form is rows split by "|" and node types split by ","; for example
        // "0,1|2|0,3,1" gives rows of 2, 1 and 3 nodes.
        String raw = store.mapRaw();
        if (raw != null && !raw.isEmpty()) {
            try {
                RouteMap m = new RouteMap();
                // split drops trailing empty strings, while an empty row between two separators
                // becomes an empty node list.
                String[] rows = raw.split("\\|");
                for (int r = 0; r < rows.length; r++) {
                    String row = rows[r];
                    List<Node> list = new ArrayList<>();
                    if (!row.isEmpty()) {
                        String[] parts = row.split(",");
                        for (int c = 0; c < parts.length; c++) {
                            // A part that is not a number becomes type 0 instead of failing the
                            // load.
                            int t = parseInt(parts[c]);
                            list.add(new Node(t, r, c));
                        }
                    }
                    m.nodes.add(list);
                }
                // 重建 next 连线（按比例向下连）
                rebuildEdges(m);
                return m;
            } catch (Exception e) { return null; }
        }
        return null;
    }

    /** 读档后重建 next 连线：按位置比例向下连（位置乘比例四舍五入） */
    private static void rebuildEdges(RouteMap m) {
        // Each pass links row r to row r + 1, so the last row gets no outgoing links; old links
        // are cleared first, so repeated calls give the same result.
        for (int r = 0; r < m.rows() - 1; r++) {
            List<Node> cur = m.row(r);
            List<Node> nxt = m.row(r + 1);
            for (Node n : cur) n.next.clear();
            // 当前每列→下一列比例映射
            for (int c = 0; c < cur.size(); c++) {
                int target;
                if (cur.size() == 1) target = 0;
                else target = (int) Math.round(c * (double)(nxt.size() - 1) / Math.max(1, cur.size() - 1));
                // Clamping keeps the target inside the bounds of the next row.
                target = Math.max(0, Math.min(nxt.size() - 1, target));
                if (!cur.get(c).next.contains(target)) cur.get(c).next.add(target);
            }
            // 下一行每个节点至少从某一个父节点连过来
            for (int t = 0; t < nxt.size(); t++) {
                boolean hasParent = false;
                for (Node n : cur) if (n.next.contains(t)) { hasParent = true; break; }
                if (!hasParent) {
                    int from;
                    // A single parent takes every orphan, so 1 node over 3 links to all of 0, 1
                    // and 2.
                    if (cur.size() == 1) from = 0;
                    else from = (int) Math.round(t * (double)(cur.size() - 1) / Math.max(1, nxt.size() - 1));
                    from = Math.max(0, Math.min(cur.size() - 1, from));
                    cur.get(from).next.add(t);
                }
            }
            // Sorting keeps each node's links in column order, whatever order they were added in.
            for (Node n : cur) Collections.sort(n.next);
        }
    }

    /**
     * Unparsable text yields 0 instead of throwing.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    /* 地图格子视图 */
    private TextView nodeChip(int type, boolean cur, boolean next, boolean visited) {
        String label;
        int color;
        // Types not listed here get the plain battle label and color.
        switch (type) {
            case GameData.N_ELITE: label = "精"; color = C_RED; break;
            case GameData.N_SHOP:  label = "店"; color = C_AMBER; break;
            case GameData.N_CAMP:  label = "火"; color = C_ORANGE; break;
            case GameData.N_CHEST: label = "箱"; color = C_TEAL; break;
            default: label = "战"; color = C_FG2; break;
        }
        TextView t = tv(label, 13, (next || cur) ? 0xFFFFFFFF : C_FG3);
        t.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        // Reachable takes precedence over current, then visited, then plain; in start state no
        // chip is current and every chip of the first row is filled with its type color.
        if (next) { bg.setColor(color); bg.setStroke(dp(2), 0xFFFFFFFF); }
        else if (cur) { bg.setColor(C_BG3); bg.setStroke(dp(2), color); }
        else if (visited) { bg.setColor(0xFF191C22); bg.setStroke(dp(1), C_LINE); }
        else { bg.setColor(C_BG2); bg.setStroke(dp(1), C_LINE); }
        t.setBackground(bg);
        // Chips that are neither reachable, current nor visited are dimmed to 45% opacity.
        t.setAlpha(next || cur || visited ? 1f : 0.45f);
        return t;
    }

    /* 生成新地图 */
    private void newMap() {
        // A new map replaces the old one and clears visited marks; gold, floor and the rest of the
        // run data are left as they are.
        store.setMap(mapToRaw(GameData.makeMap(rnd)));
        store.setVisitedClear();
        // 起点在第 0 行，可选任意列 → 进入态
        store.setPos(0, -1); // -1 = 起始态
        renderMap();
    }

    /**
     * Writes only node types, in the format loadOrMakeMap reads; links are dropped and rebuilt on
     * load.
     */
    private static String mapToRaw(RouteMap m) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < m.rows(); r++) {
            if (r > 0) sb.append("|");
            List<Node> list = m.row(r);
            for (int c = 0; c < list.size(); c++) {
                if (c > 0) sb.append(",");
                sb.append(list.get(c).type);
            }
        }
        return sb.toString();
    }

    /* ═══════════════════════════════════════
       进入格子 → 分发
       ═══════════════════════════════════════ */
    private void enterNode(int r, int c, int type) {
        // Position and visited mark are saved before the panel or fight opens, so leaving mid-node
        // keeps this node as the current one.
        store.setPos(r, c);
        // 标记已访问
        store.markVisited(r, c);
        switch (type) {
            case GameData.N_SHOP:  showShop(); break;
            case GameData.N_CAMP:  showCamp(); break;
            case GameData.N_CHEST: openChest(); break;
            default: {
                // Every type other than shop, camp and chest is fought; if no enemy fits, the node
                // is passed without a fight.
                GameData.Enemy e = data.pickEnemy(type, store.floorIndex(), rnd);
                if (e == null) { advanceAfterNode(); break; }
                setFightNode(r, c);
                // 保存战斗节点，便于中途退出后恢复
                store.setBattleNode(r, c);
                startBattle(e);
                break;
            }
        }
    }

    /* ── ② 篝火（休息回血） ── */
    private void showCamp() {
        body.removeAllViews();
        updateHead();
        // Healing is based on the base player HP from game data, not the kept max. With 80 it is
        // round(24.0) = 24; with 20 it is round(6.0) = 6, raised to the minimum of 10.
        int maxHp = data.playerHp;
        int heal = Math.max(10, Math.round(maxHp * 0.30f));
        LinearLayout box = box();
        box.addView(title("🔥 篝火"));
        box.addView(sub("你在火堆边坐下休息。"));
        box.addView(sub("生命上限 " + maxHp + "，这次休息可回复 " + heal + " 点。"));
        body.addView(box);

        LinearLayout ops = box();
        ops.addView(bigBtn("休息 · 回复 " + heal + " 生命", C_ORANGE, () -> {
            // The heal is stored for the next fight rather than added to current HP, as the
            // message says.
            store.addCampHeal(heal);
            flashThen("🔥 已休息：下一场战斗 +" + heal + " 生命", this::advanceAfterNode);
        }));
        ops.addView(smallBtn("不休息，直接前进", this::advanceAfterNode));
        body.addView(ops);
    }

    /* ── ① 商店（买特殊词 + 道具 + 补给） ── */
    private void showShop() {
        body.removeAllViews();
        updateHead();
        boolean hasPremier = store.hasSpecial("premier");
        double discount = hasPremier ? 0.70 : 1.00;

        LinearLayout box = box();
        box.addView(title("🏪 商店"));
        box.addView(sub("当前金币 " + store.gold() + (hasPremier ? "　（Premier 价格 −30%）" : "")));
        body.addView(box);

        LinearLayout shop = box();
        // 特殊词
        int basePrice = store.floorIndex() * 10 + 30;
        GameData.Special pick = data.randomUnownedSpecial(store, rnd);
        if (pick != null) {
            int price = (int) Math.round((basePrice + 40) * discount);
            shop.addView(buyRow("特殊词 · " + pick.nameEn, price, () -> {
                store.addSpecial(pick.id);
                // Each purchase ends the visit through advanceAfterNode, so only one thing can be
                // bought per shop visit.
                flashThen("🏪 买到特殊词【" + pick.nameEn + "】\n效果：" + pick.effect + "\n（永久生效，可在背包查看）", this::advanceAfterNode);
            }));
            shop.addView(sub("　效果：" + pick.effect));
            shop.addView(sub("　（永久被动，买了立刻生效）"));
        } else {
            shop.addView(sub("特殊词已集齐，没得卖了。"));
        }
        // 道具
        shop.addView(sub("──────── 道具（一次性，战斗中手动使用）────────"));
        int shown = 0;
        // The first two entries of data.items are offered, in list order; fewer are shown if the
        // list is shorter.
        for (GameData.Item it : data.items) {
            if (shown >= 2) break;
            int p = (int) Math.round(it.price * discount);
            shop.addView(buyRow("道具 · " + it.nameEn + "（" + it.en + "）", p, () -> {
                store.addItem(it.id);
                flashThen("🏪 买到道具【" + it.nameEn + "】\n效果：" + it.desc + "\n（一次性，战斗里点道具使用）", this::advanceAfterNode);
            }));
            shop.addView(sub("　效果：" + it.desc));
            shown++;
        }
        // 补给
        shop.addView(sub("──────── 补给 ────────"));
        shop.addView(buyRow("回复 25 生命", (int) Math.round(basePrice * discount), () -> {
            store.addCampHeal(25);
            flashThen("🏪 已购买治疗：下一场战斗 +25 生命", this::advanceAfterNode);
        }));
        shop.addView(smallBtn("离开商店", this::advanceAfterNode));
        body.addView(shop);
        // 展示已拥有的特殊词
        showOwnedSpecials();
    }

    /**
     * Ids with no matching Special are skipped, so the count in the heading can exceed the number
     * of lines shown.
     */
    private void showOwnedSpecials() {
        JSONArray arr = store.specials();
        if (arr.length() == 0) return;
        LinearLayout box = box();
        box.addView(title("✦ 已拥有的特殊词（" + arr.length() + "）"));
        for (int i = 0; i < arr.length(); i++) {
            String id = arr.optString(i);
            // 简单反查名称
            GameData.Special found = null;
            for (GameData.Special s : data.specials) if (s.id.equals(id)) { found = s; break; }
            if (found != null) box.addView(sub("✦ " + found.nameEn + "　" + found.effect));
        }
        body.addView(box);
    }

    private View buyRow(String label, int price, Runnable act) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        // Affordability is checked when the row is drawn; a tap checks again through spend and
        // shows a toast if spend returns false.
        boolean ok = store.gold() >= price;
        TextView lb = tv(label + "　" + price + " 金", 13, C_FG);
        lb.setLayoutParams(new LayoutParams(0, -2, 1));
        row.addView(lb);
        TextView btn = tv(ok ? "Buy" : "Not enough gold", 12, ok ? C_AMBER : C_FG3);
        btn.setPadding(dp(14), dp(7), dp(14), dp(7));
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(8));
        g.setColor(C_BG3);
        g.setStroke(dp(1), ok ? C_AMBER : C_LINE);
        btn.setBackground(g);
        if (ok) btn.setOnClickListener(v -> {
            if (store.spend(price)) act.run(); else toast("金币不足");
        });
        row.addView(btn);
        return row;
    }

    /* ── ③ 背包（查看特殊词效果 + 道具） ── */
    private void showBag() {
        // View only: the back button calls renderMap without advancing or changing progress.
        body.removeAllViews();
        updateHead();
        LinearLayout box = box();
        box.addView(title("🎒 背包"));
        box.addView(sub("金币 " + store.gold() + "　特殊词 " + store.specialCount() + "　道具 " + store.itemCount()));
        body.addView(box);

        // 特殊词
        LinearLayout sBox = box();
        sBox.addView(title("✦ 特殊词（永久被动，买了就一直在）"));
        sBox.addView(sub("效果永久生效，可以在「店」节点花金币买。"));
        JSONArray arr = store.specials();
        if (arr.length() == 0) {
            sBox.addView(sub("还没有特殊词。"));
        } else {
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i);
                GameData.Special found = null;
                for (GameData.Special s : data.specials) if (s.id.equals(id)) { found = s; break; }
                if (found != null) {
                    sBox.addView(sub("✦ " + found.nameEn + "（" + found.id + "）"));
                    sBox.addView(sub("　　效果：" + found.effect));
                }
            }
        }
        body.addView(sBox);

        // 道具
        LinearLayout iBox = box();
        iBox.addView(title("🎒 道具（一次性，战斗里手动点用）"));
        iBox.addView(sub("用掉就消失，战斗里点道具那一行使用。"));
        JSONArray items = store.items();
        if (items.length() == 0) {
            iBox.addView(sub("还没有道具。"));
        } else {
            for (int i = 0; i < items.length(); i++) {
                String id = items.optString(i);
                GameData.Item found = null;
                for (GameData.Item it : data.items) if (it.id.equals(id)) { found = it; break; }
                if (found != null) {
                    iBox.addView(sub("🎒 " + found.nameEn + "（" + found.en + "）　售价 " + found.price + " 金"));
                    iBox.addView(sub("　　效果：" + found.desc));
                }
            }
        }
        body.addView(iBox);

        LinearLayout ops = box();
        ops.addView(smallBtn("← 返回地图", () -> renderMap()));
        body.addView(ops);
    }

    /* ── ④ 宝箱（打开得金币，可能是拟态怪） ── */
    private void openChest() {
        body.removeAllViews();
        updateHead();
        // Gold is 20 to 49 plus 5 per map layer; on layer 2 it ranges from 30 to 59.
        int gold = 20 + rnd.nextInt(30) + store.layer() * 5;
        LinearLayout box = box();
        box.addView(title("📦 宝箱"));
        box.addView(sub("闪闪发光的箱子。打开可获得 " + gold + " 金币。"));
        body.addView(box);
        LinearLayout ops = box();
        ops.addView(bigBtn("打开 · 拿 " + gold + " 金币", C_TEAL, () -> {
            // The mimic roll happens only on opening, so skipping the chest never leads to a
            // fight.
            if (data.rollMimic(rnd)) {
                startMimicFight(gold);
            } else {
                store.addGold(gold);
                flashThen("📦 获得 " + gold + " 金币", this::advanceAfterNode);
            }
        }));
        ops.addView(smallBtn("不打开，直接前进", this::advanceAfterNode));
        body.addView(ops);
    }

    /* 拟态怪：打赢后才拿到宝箱金币 */
    private void startMimicFight(int pendingGold) {
        // If the mimic enemy is absent from game data, the chest simply pays out as a normal chest
        // would.
        GameData.Enemy m = data.enemyById("mimic");
        if (m == null) {
            // 兜底：直接给金币再继续
            store.addGold(pendingGold);
            flashThen("📦 获得 " + pendingGold + " 金币", this::advanceAfterNode);
            return;
        }
        // Stored before the fight so advanceAfterBattle can pay it out when the battle finishes.
        this.pendingChestGold = pendingGold;
        startBattle(m);
        // Both settings go on the new battle view after start; a soft defeat pays nothing but
        // still moves the run on, as a finished node would.
        if (battleView != null) {
            battleView.setMimicFight(true);
            // 拟态怪战败 = 软失败：不给金币，直接前进
            battleView.setOnDefeatSoft(() -> {
                pendingChestGold = -1;
                clearFightNode();
                store.clearBattleNode();
                endBattle();
                // endBattle has already redrawn the map and advanceStep may replace it, so
                // renderMap runs again to show the updated state.
                advanceStep();
                renderMap();
            });
        }
    }

    /**
     * -1 means no chest gold is pending; advanceAfterBattle pays a positive value once and then
     * resets it.
     */
    private int pendingChestGold = -1;

    /* ── 显示一条提示，点「继续」后执行下一步 ── */
    private void flashThen(String msg, Runnable next) {
        // The next step runs only when Continue is tapped; until then the body shows just the
        // message.
        body.removeAllViews();
        updateHead();
        LinearLayout box = box();
        box.addView(title(msg));
        body.addView(box);
        body.addView(bigBtn("继续", C_PURPLE, next));
    }

    /* 非战斗格子结束后 → 推进到下一行 */
    private void advanceAfterNode() {
        advanceStep();
        renderMap();
    }

    /* ── 战斗 ── */

    // 当前战斗节点位置
    private int fightRow = -1, fightCol = -1;

    /**
     * True while a battle view is attached, including a restored fight.
     */
    public boolean inBattle() { return battleView != null; }
    public int getFightRow() { return fightRow; }
    public int getFightCol() { return fightCol; }

    /** 记录战斗节点位置 */
    public void setFightNode(int r, int c) {
        fightRow = r; fightCol = c;
    }

    /**
     * -1, -1 means no fight node is tracked.
     */
    public void clearFightNode() {
        fightRow = -1; fightCol = -1;
    }

    private void startBattle(GameData.Enemy e) {
        body.removeAllViews();
        // Any older battle view is removed first, so at most one is attached at a time.
        if (battleView != null) { removeView(battleView); battleView = null; }
        if (scroller != null) scroller.setVisibility(View.GONE);
        battleView = new GBattleView(getContext(), store);
        // When the battle reports it is finished, advanceAfterBattle pays pending chest gold and
        // moves the run on.
        battleView.setOnFinish(this::advanceAfterBattle);
        battleView.setLayoutParams(new LayoutParams(-1, 0, 1));
        addView(battleView);
        // start runs after the view is attached; callers such as startMimicFight adjust the view
        // only after this returns.
        battleView.start(e);
    }

    /* 战斗结束 → 推进格子 */
    private void advanceAfterBattle() {
        // Only positive amounts are paid, so a fight with no chest behind it adds no gold.
        if (pendingChestGold > 0) {
            store.addGold(pendingChestGold);
            pendingChestGold = -1;
        }
        clearFightNode();
        store.clearBattleNode();
        // advanceStep runs before endBattle, so the map that endBattle draws already reflects the
        // new position or the new map.
        advanceStep();
        endBattle();
    }

    /** 前进一行；走完最后一行后换一张新图。每次前进都会提升楼层并提示强化。 */
    private void advanceStep() {
        RouteMap m = loadOrMakeMap();
        // No saved map means there is nothing to advance on; the intro is shown instead.
        if (m == null) { renderMap(); return; }
        int rows = m.rows();
        int row = store.curRow() + 1;
        // Example with 5 rows: finishing a node on row 4 gives row 5, past the end, so the layer
        // rises and a fresh map opens in start state.
        if (row >= rows) {
            // 到末尾 → 进下一张图（新地图）
            store.setLayer(store.layer() + 1);
            store.setMap(mapToRaw(GameData.makeMap(rnd)));
            store.setVisitedClear();
            store.setPos(0, -1);
        } else {
            // The finished node stays the current one, so its links open the next row.
            store.setPos(row - 1, store.curCol());
        }
        // raiseFloor is called on every step, whichever branch ran above.
        store.raiseFloor(store.floorIndex());
        // 提示当前强化
        int levelUps = Math.min(store.floorIndex(), 10);
        if (levelUps >= 2) {
            String extra = (levelUps == 2 || levelUps == 5) ? "，能量上限 +1" : "";
            // The same bonus as GBattle.levelDamageMul: 8% per floor, up to its cap.
            toast("⚡ 你变强了：伤害 +" + (Math.min(levelUps, GBattle.LEVEL_BONUS_CAP - 1) * 8) + "%" + extra);
        }
    }

    private void toast(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    /* ═══ 公共小工具 ═══ */

    private LinearLayout box() {
        // Card container used by every panel, spanning the full width with an 11 dp gap below.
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
        // Bold heading text used as the first line of each card.
        TextView v = tv(t, 15.5f, C_FG);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }
    private TextView sub(String t) {
        TextView v = tv(t, 12, C_FG3);
        v.setPadding(0, dp(4), 0, 0);
        return v;
    }
    /**
     * Full-width filled button; the click runs the given Runnable directly.
     */
    private TextView bigBtn(String t, int color, Runnable r) {
        TextView v = tv(t, 15, 0xFFFFFFFF);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, dp(12), 0, dp(12));
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(11));
        g.setColor(color);
        v.setBackground(g);
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.topMargin = dp(10);
        v.setLayoutParams(lp);
        v.setOnClickListener(x -> r.run());
        return v;
    }
    private TextView smallBtn(String t, Runnable r) {
        TextView v = tv(t, 12.5f, C_FG2);
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, dp(10), 0, dp(10));
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(9));
        g.setColor(C_BG3);
        v.setBackground(g);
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
        // A stroke color of 0 means the card gets no border.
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
    /**
     * Converts dp to pixels for this screen and rounds to whole pixels, e.g. 10 dp at density 2
     * gives 20.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics()));
    }
}
