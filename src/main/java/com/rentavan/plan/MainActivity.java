/*
 * Builds the whole app screen in code: a header with days left and confirmed days, a five-tab bar,
 * and a scrolling content column that render() clears and refills for the selected tab. The plan
 * is parsed once from an asset, and progress is read from and written to Store. Nearly every click
 * changes Store and then calls render(), so views are thrown away and rebuilt rather than patched.
 * The fields tab and idx decide what render() draws. One task at a time can be timed; startTimer
 * and stopTimer share timingKey, timingStart and timingLabel, tick through a main-looper Handler,
 * and add elapsed time to Store when stopped, including on pause.
 */
package com.rentavan.plan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 五个入口：今日（默认）/ 错题库 / 全表 / 词汇塔 / 数据。 */
public class MainActivity extends Activity {
    /** Colours are ARGB ints, all fully opaque. */
    static final int C_AMBER = 0xFFE0A94A;
    static final int C_BG = 0xFF14161C;
    static final int C_BG2 = 0xFF1C1F27;
    static final int C_BG3 = 0xFF262A34;
    static final int C_FG = 0xFFE8EAF0;
    static final int C_FG2 = 0xFFA8AEBC;
    static final int C_FG3 = 0xFF6B7282;
    static final int C_GREEN = 0xFF4BBF8A;
    static final int C_LINE = 0xFF2C313C;
    static final int C_ORANGE = 0xFFE0873F;
    static final int C_PINK = 0xFFE89A9D;
    static final int C_PURPLE = 0xFF7C6CF0;
    static final int C_TEAL = 0xFF2FA8A0;

    /**
     * The order here fixes the tab indices that render() switches on: 0 today, 1 hard list, 2 full
     * plan, 3 game, and anything else draws stats. navBtn is sized from this array, so adding a
     * name also adds a nav button.
     */
    private static final String[] TAB_NAMES = {"今日", "错题库", "全表", "词汇塔", "数据"};

    /**
     * plan is only read after onCreate; store holds all progress (checks, committed days, hard
     * list, timings) and is the only state that survives a re-render.
     */
    private Plan plan; private Store store;
    private BookView book; private QuizView quizView; private WordView wordView;
    /**
     * updater is assigned only after the first render() in onCreate. renderStats dereferences it,
     * which works only because the first render draws tab 0.
     */
    private MathView mathView; private EngView engView; private BoardView boardView; private LinalgView linalgView; private Update updater;
    private GModeView gameView; private GStore gameStore;

    // 导航
    private LinearLayout navBar;
    /**
     * Filled once in buildRoot; render() restyles each button to mark the current tab.
     */
    private final TextView[] navBtn = new TextView[TAB_NAMES.length];

    /**
     * Cleared with removeAllViews on every render(), so nothing added to it keeps its own state
     * between renders.
     */
    private LinearLayout content;
    private TextView tvLeftLabel, tvDays;
    /**
     * tab indexes TAB_NAMES; idx is the viewed day in plan.days, clamped in renderToday and reset
     * to store.todayIndex after commit, undo, import and reset.
     */
    private int tab = 0, idx = 0;

    // 计时：同一时刻只有一个任务在计时，停止或暂停时落账
    private String timingKey = null;
    /**
     * Wall-clock milliseconds when the current timing run began; 0 while nothing is timed.
     */
    private long timingStart = 0;
    /**
     * The subtitle view the tick rewrites. It is replaced by each rebuild of the timed task's row,
     * so it always points at a view on screen.
     */
    private TextView timingLabel = null;
    /**
     * Bound to the main looper so the tick Runnable can update views on the UI thread.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so stopTimer can remove exactly the pending tick.
     */
    private Runnable tickRun;

    /**
     * The order matters: the plan must be parsed before store.todayIndex can use it, and readAsset
     * throws a RuntimeException if the asset cannot be read, which stops the activity from
     * starting. Leaving the game returns to the today tab.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        plan = Plan.parse(readAsset("plan.json"));
        store = new Store(this);
        book = new BookView(this);
        quizView = new QuizView(this, store);
        wordView = new WordView(this);
        mathView = new MathView(this);
        engView = new EngView(this, store);
        boardView = new BoardView(this);
        linalgView = new LinalgView(this);
        gameStore = new GStore(this);
        gameView = new GModeView(this, gameStore);
        gameView.setOnExit(() -> { tab = 0; render(); });
        idx = store.todayIndex(plan);

        // 状态栏、导航栏与背景同色
        Window w = getWindow();
        w.setStatusBarColor(C_BG);
        w.setNavigationBarColor(C_BG);

        // buildRoot must run before render(), because render() writes into tvDays, tvLeftLabel,
        // navBtn and content, which buildRoot creates.
        setContentView(buildRoot());
        render();
        updater = new Update(this);
        // Startup passes true; the stats button passes false for a check the user asks for.
        updater.check(true);
    }

    // ---------- 布局 ----------
    private View buildRoot() {
        // The root column stacks the header, the nav bar, a 1dp divider and the scroll view that
        // hosts content.
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(C_BG);

        // 顶部剩余信息条（纯事实数字，不装饰）
        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(C_BG); top.setPadding(dp(14),dp(10),dp(14),dp(8));
        LinearLayout tr=new LinearLayout(this); tr.setOrientation(LinearLayout.HORIZONTAL); tr.setGravity(Gravity.CENTER_VERTICAL);
        TextView lbl=new TextView(this); lbl.setText("剩余 "); lbl.setTextColor(C_FG2); lbl.setTextSize(13); tr.addView(lbl);
        tvDays=new TextView(this); tvDays.setTextColor(C_FG); tvDays.setTextSize(22); tvDays.setTypeface(Typeface.DEFAULT_BOLD); tr.addView(tvDays);
        TextView lbl2=new TextView(this); lbl2.setText(" 天"); lbl2.setTextColor(C_FG2); lbl2.setTextSize(13); tr.addView(lbl2);
        tvLeftLabel=new TextView(this); tvLeftLabel.setTextColor(C_FG3); tvLeftLabel.setTextSize(11);
        // Width 0 with weight 1 makes the label take the rest of the row after the days figure; -2
        // is WRAP_CONTENT.
        tvLeftLabel.setPadding(dp(8),dp(3),0,0); tvLeftLabel.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        tr.addView(tvLeftLabel); top.addView(tr); root.addView(top);

        // 导航（五等分）
        navBar=new LinearLayout(this); navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setBackgroundColor(C_BG); navBar.setPadding(dp(4),0,dp(4),dp(2));
        // fi is a final copy of the loop index, so each button's listener selects its own tab.
        for(int i=0;i<TAB_NAMES.length;i++){ final int fi=i;
            TextView t=new TextView(this); t.setText(TAB_NAMES[i]); t.setTextSize(14);
            t.setGravity(Gravity.CENTER); t.setPadding(0,dp(11),0,dp(11));
            t.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
            // Tapping a tab only sets tab and re-renders; idx is kept, so returning to the today
            // tab shows the same day.
            t.setOnClickListener(v->{ tab=fi; render(); }); navBtn[i]=t; navBar.addView(t); }
        root.addView(navBar);
        // 导航下分隔线
        View ln=new View(this); ln.setBackgroundColor(C_LINE);
        root.addView(ln, new LinearLayout.LayoutParams(-1, dp(1)));

        ScrollView sv=new ScrollView(this);
        // Height 0 with weight 1 gives the scroll view all vertical space left below the header
        // and nav.
        sv.setLayoutParams(new LinearLayout.LayoutParams(-1,0,1));
        // fillViewport lets short content stretch to the full height, for example the game tab's
        // MATCH_PARENT view.
        sv.setFillViewport(true); sv.setClipToPadding(false);
        content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setBackgroundColor(C_BG);
        content.setPadding(dp(12),dp(12),dp(12),dp(28)); sv.addView(content); root.addView(sv);
        return root;
    }

    /**
     * Back is refused during a game battle, returns to the today tab from any other tab, and on
     * the today tab sends the task to the background instead of finishing the activity.
     */
    @Override public void onBackPressed() {
        if(tab==3 && gameView!=null && gameView.inBattle()){ Toast.makeText(this,"战斗中不能退出 —— 打完这一场再用「继续」推进",Toast.LENGTH_SHORT).show(); return; }
        if(tab!=0){ tab=0; render(); return; }
        moveTaskToBack(true);
    }

    /**
     * Rebuilds the header, the nav styles and the whole content column for the current tab; every
     * state change in this class ends by calling it.
     */
    private void render(){
        tvDays.setText(String.valueOf(store.daysLeft(plan)));
        tvLeftLabel.setText("已确认 "+store.completed.size()+" / "+plan.days.size()+" 天");
        for(int i=0;i<navBtn.length;i++){
            navBtn[i].setTextColor(i==tab? C_FG : C_FG3);
            navBtn[i].setTypeface(i==tab? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        content.removeAllViews();
        // 词汇塔 Tab 不要外层 padding；其它 Tab 保持原间距
        if(tab==3) content.setPadding(0,0,0,0); else content.setPadding(dp(12),dp(10),dp(12),dp(10));
        switch(tab){
            case 0: renderToday(); break;
            case 1: renderHard(); break;
            case 2: renderPlanList(); break;
            case 3: renderGame(); break;
            default: renderStats(); break;
        }
    }

    // ================= Tab：今日 =================
    private void renderToday(){
        if(plan.days.isEmpty()){ content.addView(hint("计划数据为空")); return; }
        // Clamps idx into the plan's range before use, e.g. with 10 days idx 12 becomes 9 and -1
        // becomes 0. The cards then follow in order: header, must-recall, tasks, reviews,
        // vocabulary, commit.
        idx=Math.max(0,Math.min(idx,plan.days.size()-1));
        Plan.Day d=plan.days.get(idx);
        content.addView(dayHeader(d));
        addRecallTop();   // 今日必背置顶

        if(!d.tasks.isEmpty()){
            LinearLayout b=card("今日任务",null);
            for(Plan.Task t:d.tasks) b.addView(taskRow(d.date,t));
            content.addView(b);
        }
        if(!d.reviews.isEmpty()){
            // Review completion uses the key "R-"+id, the same key reviewRow toggles, so this
            // count matches the check boxes below.
            int done=0; for(Plan.Review r:d.reviews) if(store.isDone(d.date,"R-"+r.id)) done++;
            int left=d.reviews.size()-done;
            String sub = left==0 ? "今天要回忆的都看过了" : ("还剩 "+left+" 项没看 · 点开直接看答案，不用默写");
            LinearLayout b=card("今日回忆 · "+d.reviews.size()+" 章", sub);
            for(Plan.Review rv:d.reviews) b.addView(reviewRow(d.date,rv));
            content.addView(b);
        }
        // 英语：今天的新词 + 可选的旧词复习
        if(d.vocabFrom>=0 && d.vocabTo>d.vocabFrom){
            int from=d.vocabFrom, to=d.vocabTo; int newCount=to-from;
            LinearLayout b=card("英语 · 背单词", null);
            TextView st=new TextView(this); st.setText("今天 "+newCount+" 个新词"); st.setTextColor(C_FG); st.setTextSize(17); st.setTypeface(Typeface.DEFAULT_BOLD); b.addView(st);
            TextView s=new TextView(this); s.setText("第 "+(from+1)+" – "+to+" 个"+(d.vocabReviewJson!=null?" · 另有旧词要复习":"")); s.setTextColor(C_FG3); s.setTextSize(12); s.setPadding(0,dp(3),0,0); b.addView(s);
            TextView go=new TextView(this); go.setText("开始背这 "+newCount+" 个 →"); go.setTextColor(C_TEAL); go.setTextSize(13.5f); go.setTypeface(Typeface.DEFAULT_BOLD); go.setPadding(0,dp(10),0,dp(2));
            // wordView gets the raw pair, while engView below gets from+1, the same 1-based
            // inclusive range the label shows.
            go.setOnClickListener(v->wordView.open(from,to,"今天的单词")); b.addView(go);
            TextView qz=new TextView(this); qz.setText("✎ 练一练这 "+newCount+" 个词（五种题型）→"); qz.setTextColor(C_PURPLE); qz.setTextSize(13.5f); qz.setTypeface(Typeface.DEFAULT_BOLD); qz.setPadding(0,dp(9),0,dp(2));
            qz.setOnClickListener(v->engView.open(from+1,to,"练今天这批词")); b.addView(qz);
            String rj=d.vocabReviewJson;
            if(rj!=null){
                // 旧词：卡片复习，或把词表交给 openList 做练习
                TextView old=new TextView(this); old.setText("复习旧词 →"); old.setTextColor(C_AMBER); old.setTextSize(13.5f); old.setTypeface(Typeface.DEFAULT_BOLD); old.setPadding(0,dp(6),0,dp(2));
                // The review JSON is parsed only when tapped; text that does not parse shows a
                // toast instead of opening.
                old.setOnClickListener(v->{ try{ wordView.openReview(new JSONArray(rj),"复习旧词"); }catch(Exception e){ Toast.makeText(this,"复习数据读取失败",Toast.LENGTH_SHORT).show(); } });
                b.addView(old);
                TextView oz=new TextView(this); oz.setText("✎ 练这批旧词 →"); oz.setTextColor(C_PURPLE); oz.setTextSize(13.5f); oz.setTypeface(Typeface.DEFAULT_BOLD); oz.setPadding(0,dp(6),0,dp(2));
                oz.setOnClickListener(v->{
                    try{
                        JSONArray arr=new JSONArray(rj); List<String> ws=new ArrayList<>();
                        // Collects each non-empty "w" field; entries that are not objects or lack
                        // a word are skipped. If no word is found, or parsing throws, the general
                        // practice screen opens instead.
                        for(int i=0;i<arr.length();i++){ JSONObject o=arr.optJSONObject(i); if(o!=null){ String w=o.optString("w",""); if(!w.isEmpty()) ws.add(w); } }
                        if(ws.isEmpty()) engView.open(); else engView.openList(ws,"练旧词");
                    }catch(Exception e){ engView.open(); }
                });
                b.addView(oz);
            }
            // The vocabulary check uses the id "V-"+date.
            b.addView(checkRow(d.date,"V-"+d.date,"今天的单词过完了"));
            content.addView(b);
        }
        // Placed last so the progress count sits below every item it counts.
        content.addView(commitBlock(d));   // 日推进：确认完成并推进到下一天
    }

    private View dayHeader(Plan.Day d){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0,0,0,dp(10));
        // A plain string compare, so the day is marked as today only when Store.todayIso() returns
        // the same text format as the plan's dates.
        boolean isToday=Store.todayIso().equals(d.date);
        String headTag = isToday? "   · 今天" : "";
        TextView t1=new TextView(this); t1.setText(d.date+"  周"+d.weekday+headTag);
        t1.setTextColor(isToday?C_TEAL:C_FG); t1.setTextSize(19); t1.setTypeface(Typeface.DEFAULT_BOLD); box.addView(t1);
        TextView t2=new TextView(this);
        String sub="第 "+(idx+1)+" / "+plan.days.size()+" 学习日";
        if(!TextUtils.isEmpty(d.phase)) sub+="   ·   "+d.phase;
        int toExam = store.realDaysToExam(plan);
        // The days-to-exam part is added only for a positive count, so it disappears on and after
        // the exam day.
        if(toExam>0) sub+="   ·   距考 "+toExam+" 天";
        t2.setText(sub);
        t2.setTextColor(C_FG3); t2.setTextSize(12); t2.setPadding(0,dp(4),0,0); box.addView(t2);

        LinearLayout nav=new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); nav.setPadding(0,dp(9),0,0);
        // The timer is stopped before changing day so its time is added to the task it started on
        // and timingLabel never points at a row that is no longer shown.
        nav.addView(smallBtn("‹ 上一天",()->{ if(idx>0){ idx--; stopTimer(); render(); } }, idx>0));
        nav.addView(smallBtn("下一天 ›",()->{ if(idx<plan.days.size()-1){ idx++; stopTimer(); render(); } }, idx<plan.days.size()-1));
        // "Back to today" appears only when the viewed day differs from today's index.
        if(idx!=store.todayIndex(plan)) nav.addView(smallBtn("回到今天",()->{ idx=store.todayIndex(plan); stopTimer(); render(); }, true));
        box.addView(nav);
        return box;
    }

    /** 学科显示名——供「做题」按钮文案用 */
    static String subjectName(String id){
        // Known ids map to display names; any other id is returned unchanged and null becomes the
        // empty string.
        if("math".equals(id)) return "数学"; if("comp".equals(id)) return "计算机"; if("eng".equals(id)) return "英语";
        return id==null? "" : id;
    }

    /** 任务绑定的教材书签：有 pdfStart 优先用它；没有时回退到 startPage+1。 */
    static class BookRef { String id, title, shortName; int page; }

    /** 返回这项任务对应的教材书签；没有时返回 null，调用方据此决定要不要画「打开教材」按钮 */
    private BookRef bookRefOf(Plan.Task t){
        // Only the comp and eng subjects have a book; any other subject gives no bookmark.
        if(t==null) return null;
        String subj = t.subject==null? "" : t.subject;
        String bid, title, shortName;
        if("comp".equals(subj)){ bid="comp_book"; title="计算机基础教材"; shortName="计算机教材"; }
        else if("eng".equals(subj)){ bid="eng_book"; title="大学英语基础教材"; shortName="英语教材"; }
        else return null;
        int page;
        // pdfStart is nullable and wins whenever it is present. Otherwise the printed start page
        // is shifted by one, e.g. startPage 12 opens page 13. With neither, or with a resulting
        // page of 0 or less, null is returned and no book button is drawn.
        if(t.pdfStart!=null) page = t.pdfStart;
        else if(t.startPage>0) page = t.startPage+1;
        else return null;
        if(page<=0) return null;
        BookRef r = new BookRef();
        r.id=bid; r.title=title; r.shortName=shortName; r.page=page;
        return r;
    }

    private View taskRow(String date,Plan.Task t){
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0,dp(10),0,dp(10)); row.setGravity(Gravity.TOP);
        // The done state is read once here; after a toggle the row is rebuilt by render() rather
        // than updated in place.
        String id=Plan.taskId(t); boolean done=store.isDone(date,id);

        TextView box=new TextView(this); box.setText(done?"✓":"");
        box.setTextSize(13); box.setGravity(Gravity.CENTER); box.setTextColor(0xFFFFFFFF);
        GradientDrawable gd=new GradientDrawable(); gd.setCornerRadius(dp(6));
        gd.setStroke(dp(2), done?C_PURPLE:C_FG3); gd.setColor(done?C_PURPLE:0x00000000); box.setBackground(gd);
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(dp(24),dp(24)); bp.topMargin=dp(1); box.setLayoutParams(bp);
        // toggleDone returns the new state, which redraws the box at once; the header and then the
        // whole tab are rebuilt so the commit progress and button reflect the change.
        box.setOnClickListener(v->{ boolean now=store.toggleDone(date,id);
            box.setText(now?"✓":"");
            GradientDrawable g=new GradientDrawable(); g.setCornerRadius(dp(6));
            g.setStroke(dp(2), now?C_PURPLE:C_FG3); g.setColor(now?C_PURPLE:0x00000000);
            box.setBackground(g);
            renderHeaderOnly();
            render();
        });
        row.addView(box);

        LinearLayout mid=new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(0,-2,1); mp.leftMargin=dp(11); mid.setLayoutParams(mp);
        Plan.Subject sub=plan.subject(t.subject); Plan.Chapter ch=plan.chapter(t.chapterId);
        TextView title=new TextView(this);
        String t1;
        // A learn task with a known chapter is titled "subject · chapter"; every other task uses
        // its note, or the subject name when the note is empty.
        if("learn".equals(t.kind) && ch!=null) t1=sub.name+" · "+ch.name;
        else t1=TextUtils.isEmpty(t.note)? sub.name : t.note;
        title.setText(t1);
        title.setTextColor(done?C_FG3:C_FG); title.setTextSize(14.5f);
        if(!done) title.setTypeface(Typeface.DEFAULT_BOLD);
        mid.addView(title);

        List<String> sub2=new ArrayList<>();
        // The page range is listed only when startPage is positive and endPage is not below it.
        if(t.startPage>0 && t.endPage>=t.startPage) sub2.add("p"+t.startPage+"-"+t.endPage);
        if(t.min>0) sub2.add(t.min+" 分钟");
        // Stored time is shown only above one second, which matches fmtDur returning an empty
        // string below 1000 ms.
        long acc=store.timingOf(date,id); if(acc>1000) sub2.add("已计时 "+fmtDur(acc));
        final TextView sub2View=new TextView(this);
        sub2View.setText(TextUtils.join("   ",sub2));
        sub2View.setTextColor(C_FG3); sub2View.setTextSize(11.5f); sub2View.setPadding(0,dp(3),0,0); mid.addView(sub2View);

        // For learn tasks the title used the chapter, so the note is shown here as a separate dim
        // line.
        if(!TextUtils.isEmpty(t.note) && "learn".equals(t.kind)){
            TextView nt=new TextView(this); nt.setText(t.note); nt.setTextColor(0xFF5C6373); nt.setTextSize(11); nt.setPadding(0,dp(2),0,0); mid.addView(nt);
        }

        // 教材按钮：能算出书签的任务都能点
        BookRef bk = bookRefOf(t);
        if(bk!=null){
            TextView openBook=new TextView(this); openBook.setText("📖 打开"+bk.shortName+" p"+bk.page);
            openBook.setTextColor(C_TEAL); openBook.setTextSize(12.5f); openBook.setTypeface(Typeface.DEFAULT_BOLD); openBook.setPadding(0,dp(7),0,dp(1));
            openBook.setOnClickListener(v->book.open(bk.id,bk.title,bk.page)); mid.addView(openBook); }

        // 练习任务——点一个按钮直接做题（科目对应题库）
        if(!TextUtils.isEmpty(t.bankSubject)){
            TextView quiz=new TextView(this);
            // A positive bankYear opens that year's exam paper; otherwise a practice set of
            // bankLimit questions, or 10 when the limit is 0 or less.
            quiz.setText(t.bankYear>0 ? "✎ 做 "+t.bankYear+" 年真题" : "✎ 做题（"+ (t.bankLimit>0?t.bankLimit:10) +" 道）");
            quiz.setTextColor(C_AMBER); quiz.setTextSize(12.5f); quiz.setTypeface(Typeface.DEFAULT_BOLD); quiz.setPadding(0,dp(6),0,dp(1));
            final int lim = t.bankLimit>0? t.bankLimit : 10;
            quiz.setOnClickListener(v->{
                if(t.bankYear>0) quizView.openYear(t.bankSubject, t.bankYear, t.bankYear+" 年真题");
                else quizView.openSubject(t.bankSubject, lim, false, subjectName(t.bankSubject)+" 练习");
            });
            mid.addView(quiz);
        }
        row.addView(mid);

        // 计时按钮：▶ 开始 / ■ 停止
        final String tkey=Store.key(date,id);
        TextView tk=new TextView(this);
        boolean active = tkey.equals(timingKey);
        // The timed row, rebuilt by render(), takes over as the live label.
        if(active) timingLabel=sub2View;
        tk.setText(active? "■" : "▶"); tk.setTextSize(13); tk.setTextColor(active?C_PINK:C_FG3);
        tk.setGravity(Gravity.CENTER);
        GradientDrawable tg=new GradientDrawable(); tg.setCornerRadius(dp(8)); tg.setColor(C_BG3); tk.setBackground(tg);
        LinearLayout.LayoutParams tpl=new LinearLayout.LayoutParams(dp(34),dp(30)); tpl.leftMargin=dp(6); tk.setLayoutParams(tpl);
        tk.setOnClickListener(v->{
            // Tapping the running task stops it; tapping another starts it, and startTimer first
            // stops and records the previous run. render() then rebuilds the rows, and the new
            // row's subtitle replaces the one passed here as the live label.
            if(tkey.equals(timingKey)) stopTimer(); else startTimer(tkey, sub2View);
            render();
        });
        row.addView(tk);

        return row;
    }

    /** 今日最顶端「今日必背」卡：优先今天到期的复习章节；没有就用今天任务的章节；
     *  再没有就往前找最近一个有可背章节的学习日。按 chapterId 去重。 */
    private void addRecallTop(){
        if(idx<0 || idx>=plan.days.size()) return;
        Plan.Day d = plan.days.get(idx);
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for(Plan.Review rv : d.reviews) if(plan.recall.containsKey(rv.chapterId)) ids.add(rv.chapterId);
        // The due count is taken before the two fallbacks fill ids, so the subtitle can tell
        // reviews due today from fallback chapters.
        int dueCount = ids.size();   // 今天到期的复习章数
        if(ids.isEmpty()) for(Plan.Task t : d.tasks) if(plan.recall.containsKey(t.chapterId)) ids.add(t.chapterId);
        // Walks back from the viewed day towards day 0 and stops at the first day that adds any
        // chapter. For example, if days 5 and 4 give none and day 3 has two recall chapters, those
        // two are shown.
        if(ids.isEmpty()) for(int i=idx; i>=0 && ids.isEmpty(); i--) for(Plan.Task t : plan.days.get(i).tasks) if(plan.recall.containsKey(t.chapterId)) ids.add(t.chapterId);
        if(ids.isEmpty()) return;
        String sub;
        if(dueCount>0)                sub = "今天到期的 "+dueCount+" 章 · 答案直接摊开，不用默写";
        else if(hasLearnedOn(d))      sub = "今天新学的 "+ids.size()+" 章 · 先背住这些结论";
        else                          sub = "最近学过的 "+ids.size()+" 章 · 综合练习日再看一遍";
        LinearLayout card = card("今日必背 · "+ids.size()+" 章", sub);
        int n=0; for(String cid : ids){
            Plan.Chapter ch = plan.chapter(cid); String name = ch!=null ? ch.name : cid;
            TextView t=new TextView(this); t.setText((++n)+".  "+name);
            t.setTextColor(C_AMBER); t.setTextSize(14.5f); t.setTypeface(Typeface.DEFAULT_BOLD);
            // The first heading gets a smaller top gap than the rest, which are spaced 12dp apart.
            t.setPadding(0, dp(n==1?2:12), 0, dp(2)); card.addView(t);
            addRecallPoints(card, cid);
        }
        content.addView(card);
    }

    /**
     * True when any task of the day points at a chapter that has recall content, i.e. exactly when
     * the task fallback in addRecallTop can fill ids.
     */
    private boolean hasLearnedOn(Plan.Day d){
        for(Plan.Task t : d.tasks) if(plan.recall.containsKey(t.chapterId)) return true;
        return false;
    }

    private void addRecallPoints(LinearLayout parent, String chapterId){
        // Chapters without recall content add nothing. Otherwise each point becomes a bullet line,
        // and the exam line is added only when its text is not empty.
        Plan.Recall r = plan.recall.get(chapterId); if(r==null) return;
        for(String p : r.points){
            TextView pt=new TextView(this); pt.setText("· "+p);
            pt.setTextColor(C_FG2); pt.setTextSize(13.5f); pt.setLineSpacing(dp(3),1); pt.setPadding(dp(2),dp(2),0,dp(2));
            parent.addView(pt);
        }
        if(!r.exam.isEmpty()){
            TextView ex=new TextView(this); ex.setText("考点： "+r.exam);
            ex.setTextColor(C_TEAL); ex.setTextSize(13); ex.setTypeface(Typeface.DEFAULT_BOLD);
            ex.setLineSpacing(dp(3),1); ex.setPadding(dp(2),dp(4),0,dp(3));
            parent.addView(ex);
        }
    }

    private View reviewRow(String date,Plan.Review rv){
        LinearLayout wrap=new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0,dp(9),0,dp(9));
        // The same "R-"+id key that renderToday counts and that the grade buttons set.
        String key = "R-"+rv.id;
        boolean done = store.isDone(date,key);

        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView box=new TextView(this); box.setText(done?"✓":""); box.setTextSize(13); box.setGravity(Gravity.CENTER); box.setTextColor(0xFFFFFFFF);
        GradientDrawable gd=new GradientDrawable(); gd.setCornerRadius(dp(6)); gd.setStroke(dp(2), done?C_PURPLE:C_FG3);
        gd.setColor(done?C_PURPLE:0x00000000); box.setBackground(gd);
        box.setLayoutParams(new LinearLayout.LayoutParams(dp(24),dp(24)));
        box.setOnClickListener(v->{ store.toggleDone(date,key); render(); });
        top.addView(box);
        Plan.Subject sub=plan.subject(rv.subject); Plan.Chapter ch=plan.chapter(rv.chapterId);
        TextView lab=new TextView(this);
        lab.setText(rv.kind+"  "+sub.name+(ch!=null?" · "+ch.name:"")+(rv.min>0?"  ("+rv.min+" 分钟)":""));
        lab.setTextColor(done?C_FG3:C_FG); lab.setTextSize(13.5f); lab.setPadding(dp(11),0,0,0);
        lab.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1)); top.addView(lab);
        wrap.addView(top);

        addRecallPoints(wrap, rv.chapterId);

        // 分档记忆
        LinearLayout grade=new LinearLayout(this); grade.setOrientation(LinearLayout.HORIZONTAL);
        // The 35dp left margin equals the 24dp check box plus the label's 11dp padding, so the
        // grade buttons line up under the label text.
        LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(-1,-2); gp.topMargin=dp(6); gp.leftMargin=dp(35); grade.setLayoutParams(gp);
        // "Can't recall" raises the hard-list level under the chapter id, or under the review id
        // when the chapter id is empty, and leaves the review unchecked; the two other grades mark
        // it done.
        grade.addView(gradeBtn("记不住",()->{ store.bumpHard(rv.chapterId.isEmpty()?rv.id:rv.chapterId); store.setDone(date,key,false); toast("已进错题库，明天再看一遍"); render(); }));
        grade.addView(gradeBtn("有点印象",()->{ store.setDone(date,key,true); toast("再多扫两遍就记住了"); render(); }));
        grade.addView(gradeBtn("记住了",()->{ store.setDone(date,key,true); toast("过关"); render(); }));
        wrap.addView(grade);

        View ln=new View(this); ln.setBackgroundColor(C_LINE);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(1)); lp.topMargin=dp(9); ln.setLayoutParams(lp);
        wrap.addView(ln);
        return wrap;
    }

    private View commitBlock(Plan.Day d){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0,dp(6),0,0);

        // all needs at least one id, so a day with no countable items can never enable the commit
        // button. For example, with 4 ids and 3 done the label reads "还有 1 项" and the button stays
        // disabled.
        List<String> ids=Plan.dayTaskIds(d);
        int done=0; for(String id:ids) if(store.isDone(d.date,id)) done++;
        boolean all = !ids.isEmpty() && done==ids.size();
        // A committed day shows an undo button in place of the commit button.
        boolean committed = store.completed.contains(d.date);

        TextView prog=new TextView(this);
        prog.setText("完成度 "+done+" / "+ids.size()+(all? "   全部完成":"   还有 "+(ids.size()-done)+" 项"));
        prog.setTextColor(all?C_GREEN:C_FG3); prog.setTextSize(12.5f); prog.setGravity(Gravity.CENTER);
        prog.setPadding(0,dp(6),0,dp(8)); box.addView(prog);

        Button b=new Button(this);
        if(committed){
            b.setText("已确认完成 · 点此撤销");
            b.setTextColor(C_FG2); b.setBackgroundColor(C_BG3);
            b.setOnClickListener(v->new AlertDialog.Builder(this)
                .setMessage("把 "+d.date+" 退回未完成？剩余天数会增加 1。")
                .setNegativeButton("取消",null)
                .setPositiveButton("撤销",(di,w)->{ store.uncommitDay(d.date); idx=store.todayIndex(plan); render(); toast("已撤销"); }).show());
        } else {
            b.setText(all?"今日完成 · 推进到下一天":"把上面全部勾完才能推进");
            b.setTextColor(all?0xFFFFFFFF:C_FG3);
            b.setBackgroundColor(all?C_PURPLE:C_BG3);
            b.setEnabled(all);
            b.setOnClickListener(v->new AlertDialog.Builder(this)
                .setMessage("确认 "+d.date+" 已完成？\n\n这会推进计划进度，剩余天数减少 1。")
                .setNegativeButton("再想想",null)
                .setPositiveButton("确认完成",(di,w)->{ store.commitDay(d.date); idx=store.todayIndex(plan); render(); toast("已推进 · 剩余 "+store.daysLeft(plan)+" 天"); }).show());
        }
        LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(-1,dp(48)); blp.topMargin=dp(2);
        b.setLayoutParams(blp); b.setTextSize(14); box.addView(b);
        return box;
    }

    private void renderHardMap() { renderHard(); }

    // ================= Tab：错题库 =================
    private void renderHard(){
        // An empty list shows a hint and a shortcut to English practice instead of a card.
        if(store.hard.isEmpty()){
            content.addView(hint("错题库是空的。\n\n检索时选「写不出」，那一节就会进来。\n英语训练答错的单词也会自动进来。"));
            content.addView(wideBtn("✎ 练英语单词（五种题型）", ()->engView.open()));
            return;
        }
        LinearLayout b=card("错题库 · "+store.hard.size()+" 项","等级越高越该回头看。清掉后就从列表移除。");
        // Iterates a copy of the keys; the level shows as 1 when the map holds null for a key.
        for(String cid : new ArrayList<>(store.hard.keySet())){
            Plan.Chapter ch=plan.chapter(cid); Integer lv=store.hard.get(cid);
            LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0,dp(9),0,dp(9));
            TextView info=new TextView(this);
            boolean isEng = cid.startsWith("eng:");
            // Keys with the "eng:" prefix are English words: "eng:apple" shows as the word
            // "apple", and tapping it practises that single word. Other keys are looked up as
            // chapters, falling back to the raw key.
            String name = isEng ? "英语 · 单词 "+cid.substring(4)
                    : (ch!=null? plan.subject(ch.subject).name+" · "+ch.name : cid);
            info.setText(name+"    等级 "+(lv==null?1:lv)+" / 3");
            info.setTextColor(C_FG); info.setTextSize(13.5f);
            info.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
            if(isEng){
                final String word = cid.substring(4);
                info.setOnClickListener(v->{ List<String> ws=new ArrayList<>(); ws.add(word); engView.openList(ws,"重练 "+word); });
            }
            row.addView(info);
            // Lowers the level by one and saves while it is above 1; at level 1 or with no level
            // the entry is cleared. A level-3 entry takes three taps to leave the list.
            row.addView(smallBtn("降级",()->{ Integer cur=store.hard.get(cid); if(cur!=null&&cur>1){ store.hard.put(cid,cur-1); store.save(); toast("降一级"); } else { store.clearHard(cid); toast("移出错题库"); } render(); },true));
            b.addView(row);
        }
        content.addView(b);
    }

    // ================= Tab：全表 =================
    private void renderPlanList(){
        LinearLayout b=card("全部 "+plan.days.size()+" 个学习日","点任意一天查看并补做");
        int today=store.todayIndex(plan);
        for(int i=0;i<plan.days.size();i++){
            Plan.Day d=plan.days.get(i);
            boolean committed=store.completed.contains(d.date);
            LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(11),0,dp(11));

            View stripv=new View(this);
            GradientDrawable sg=new GradientDrawable(); sg.setCornerRadius(dp(2));
            // Green for committed takes precedence over purple for today; other days are grey.
            sg.setColor(committed?C_GREEN:(i==today?C_PURPLE:C_BG3));
            stripv.setBackground(sg);
            LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(dp(3),dp(30)); sp.rightMargin=dp(11); stripv.setLayoutParams(sp);
            row.addView(stripv);

            LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
            col.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
            TextView t1=new TextView(this); t1.setText(d.date+"  周"+d.weekday);
            t1.setTextColor(i==today?C_FG:C_FG2); t1.setTextSize(13.5f); if(i==today) t1.setTypeface(Typeface.DEFAULT_BOLD);
            col.addView(t1);
            TextView t2=new TextView(this);
            String s="第 "+(i+1)+" 天"+(TextUtils.isEmpty(d.phase)?"":" · "+d.phase)+" · "+d.tasks.size()+" 任务"+(d.reviews.isEmpty()?"":" · "+d.reviews.size()+" 检索");
            if(committed) s+="   ✓ 已确认"; else if(i==today) s+="   ← 当前";
            t2.setText(s); t2.setTextColor(committed?C_GREEN:C_FG3); t2.setTextSize(11.5f); t2.setPadding(0,dp(2),0,0);
            col.addView(t2);
            row.addView(col);

            final int target=i;
            // Opening a day from the list switches to the today tab at that index and stops any
            // timer first.
            row.setOnClickListener(v->{ idx=target; tab=0; stopTimer(); render(); });
            b.addView(row);
            // Dividers go between rows only, none after the last.
            if(i<plan.days.size()-1){ View ln=new View(this); ln.setBackgroundColor(C_LINE);
                b.addView(ln, new LinearLayout.LayoutParams(-1,dp(1))); }
        }
        content.addView(b);
    }

    // ================= Tab：词汇塔 =================
    private void renderGame(){
        // 把游戏视图(重新)挂到当前内容区
        ViewGroup op=(ViewGroup)gameView.getParent(); if(op!=null) op.removeView(gameView);
        gameView.setLayoutParams(new LinearLayout.LayoutParams(-1,-1));
        content.addView(gameView);
        // show() is called on each render of this tab, including re-renders while the game is
        // open.
        gameView.show();
    }

    // ================= Tab：数据 =================
    private void renderStats(){
        int total=plan.days.size(), dn=store.completed.size();
        // tk counts every checked entry across all days, not just committed ones.
        int tk=store.done.size(), hd=store.hard.size();
        LinearLayout b=card("总览",null);
        b.addView(statRow("学习日总数",total+" 天"));
        b.addView(statRow("已确认完成",dn+" 天"));
        b.addView(statRow("剩余",store.daysLeft(plan)+" 天"));
        b.addView(statRow("已勾选条目",tk+" 项"));
        b.addView(statRow("错题库",hd+" 项"));
        b.addView(statRow("考试日",plan.meta.examDate));
        content.addView(b);

        // 学习工具：不依赖当天任务，随时能练
        LinearLayout math=card("学习工具","随时可用，不用等到某一天的任务");
        math.addView(wideBtn("📈 函数图像（可叠导数曲线、看切线）", ()->mathView.open(0)));
        math.addView(wideBtn("📋 求导公式对照表（40 条，点一条就画图）", ()->mathView.open(1)));
        math.addView(wideBtn("✍ 求导练习（写答案，程序判等价）", ()->mathView.open(2)));
        math.addView(wideBtn("🔤 英语五练（英译中/中译英/拼写/填空/词性）", ()->engView.open()));
        math.addView(wideBtn("🔄 线性变换（2×2 矩阵怎么拉扯平面、特征方向）", ()->linalgView.open()));
        content.addView(math);

        // 账号 + 排行榜
        LinearLayout acc=card("账号", "登录后进度自动存到云端，换手机不会丢");
        // Created with a null action, which would fail if tapped; the listener set below replaces
        // it before the card is shown.
        TextView accBtn=wideBtn("", null);
        // Reloads the account each time, so the label follows login and logout done in dialogs.
        Runnable refreshAcc=()->{
            Account a=Account.load(this);
            accBtn.setText(a.loggedIn()? "已登录："+a.username : "登录 / 注册");
        };
        refreshAcc.run();
        accBtn.setOnClickListener(v->{
            Account a=Account.load(this);
            if(a.loggedIn()){
                new AlertDialog.Builder(this).setTitle("账号")
                    .setMessage("当前用户："+a.username+"\n\n退出登录不会清掉这台手机上的进度，只是停止上传。重新登录同一个用户名就能接着同步。")
                    .setNegativeButton("关闭",null)
                    .setPositiveButton("退出登录",(di,w)->{ Account.clear(this); refreshAcc.run(); toast("已退出登录"); }).show();
            } else {
                LoginView lv=new LoginView(this);
                lv.setOnLoggedIn(a2->{ refreshAcc.run(); toast("欢迎，"+a2.username); });
                lv.show();
            }
        });
        acc.addView(accBtn);
        acc.addView(wideBtn("排行榜", ()->{
            // The leaderboard opens only for a logged-in account.
            if(!Account.load(this).loggedIn()){ toast("先登录才能看排行榜"); return; }
            boardView.show(); }));
        content.addView(acc);

        LinearLayout b2=card("数据管理","全部数据只存在这台手机上，不上传任何服务器");
        b2.addView(wideBtn("生成进度码", ()->{
            // Two exports: a short code from the snapshot and the full JSON. If encoding returns
            // null, only a failure toast is shown and no dialog opens.
            String code=ProgressCode.encode(store.exportSnapshot());
            String json=store.exportJson();
            if(code==null){ toast("生成失败"); return; }
            new AlertDialog.Builder(this).setTitle("进度码")
                .setMessage("这是一串可以带走的进度。换手机或重装后，在新手机上点「导入进度码」粘进去，进度全部回来。\n\n"
                      +"长度 "+code.length()+" 字符，含校验位，抄错会直接报错。")
                .setPositiveButton("复制进度码",(di,w)->{
                    ((android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(android.content.ClipData.newPlainText("zsb-progress",code));
                    toast("进度码已复制"); })
                .setNeutralButton("复制完整备份",(di,w)->{
                    ((android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(android.content.ClipData.newPlainText("zsb-backup",json));
                    toast("完整 JSON 已复制（"+json.length()+" 字符）"); })
                .setNegativeButton("关闭",null).show();
        }));
        b2.addView(wideBtn("导入进度码", ()->{
            EditText et=new EditText(this);
            et.setHint("粘贴进度码（ZSB1-…）或完整备份 JSON");
            et.setHintTextColor(C_FG3); et.setTextColor(C_FG); et.setTextSize(13);
            et.setMinLines(4); et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            new AlertDialog.Builder(this).setTitle("导入进度")
                .setMessage("会覆盖当前全部进度。空白和换行不影响，小写也行。")
                .setView(et).setNegativeButton("取消",null)
                .setPositiveButton("导入",(di,w)->{
                    String in=et.getText().toString().trim();
                    if(in.isEmpty()){ toast("没有内容"); return; }
                    // decode returns null for input that is not a code; that input is then passed
                    // on as JSON. importJson returns the number of checks imported, and any
                    // exception from it shows the failure toast.
                    String js = ProgressCode.decode(in);
                    if(js==null) js=in;     // 兼容直接粘贴的完整 JSON
                    try{ int n=store.importJson(js);
                        // Imported progress can change which day is today, so idx is recomputed
                        // before rebuilding.
                        idx=store.todayIndex(plan); render();
                        toast("已导入 "+n+" 条勾选"); }
                    catch(Exception e){ toast("导入失败：内容无效（进度码可能抄错）"); }
                }).show();
        }));
        Button bUpd=wideBtn("检查更新 · 当前 v"+updater.currentVersion(), ()->updater.check(false));
        b2.addView(bUpd);
        // 把线上版本的对比结果直接写在按钮上
        updater.queryLatest(true, (ver, code)->{
            String cur = updater.currentVersion();
            if(ver==null){ bUpd.setText("检查更新 · 当前 v"+cur+"（线上查询失败，点击重试）"); }
            else if(code > Update.parseVer(cur)){ bUpd.setText("检查更新 · 当前 v"+cur+" → 可升级 v"+ver); }
            else { bUpd.setText("检查更新 · 当前 v"+cur+"（已是最新）"); }
        });
        b2.addView(wideBtn("清空全部进度", ()->new AlertDialog.Builder(this)
            .setMessage("清空全部勾选、默写和计时？无法撤销。").setNegativeButton("取消",null)
            .setPositiveButton("清空",(di,w)->{ store.resetAll(); idx=store.todayIndex(plan); render(); toast("已清空"); }).show()));
        content.addView(b2);

        LinearLayout b3=card("这套计划的依据",null);
        TextView ex=new TextView(this);
        ex.setText(
            "· 检索阶梯 R1 +4天 / R2 +18天 / R3 +53天 / R4 +133天，按 Cepeda 2008 的最优间隔比例（考试延迟的 8.5%–17%）换算。\n"
          +"· 第二轮第三轮都是做题而不是重读，依据 Dunlosky 2013 对 10 种学习法的评级。\n"
          +"· 日期跟真实日历走：今天是哪天就显示哪天的任务。没学完的会一直留着，勾选完成后这部分天数才从「剩余」里减掉。\n"
          +"· 每页耗时是估算值，跑一周后要用真实数据重算整张表。");
        ex.setTextColor(C_FG3); ex.setTextSize(12.5f); ex.setLineSpacing(dp(3),1);
        b3.addView(ex); content.addView(b3);
    }

    // ============ 通用 UI ============
    private LinearLayout card(String title,String sub){
        // Both title and sub are optional; passing null leaves that line out.
        LinearLayout b=new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(roundRect(C_BG2,dp(14),C_LINE)); b.setPadding(dp(14),dp(13),dp(14),dp(13));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.bottomMargin=dp(11); b.setLayoutParams(p);
        if(title!=null){ TextView t=new TextView(this); t.setText(title); t.setTextColor(C_FG); t.setTextSize(15.5f); t.setTypeface(Typeface.DEFAULT_BOLD); b.addView(t); }
        if(sub!=null){ TextView s=new TextView(this); s.setText(sub); s.setTextColor(C_FG3); s.setTextSize(12); s.setPadding(0,dp(3),0,dp(9)); b.addView(s); }
        return b;
    }
    private GradientDrawable roundRect(int fill,float r,int stroke){
        GradientDrawable g=new GradientDrawable(); g.setColor(fill); g.setCornerRadius(r);
        // A stroke of 0 means no border.
        if(stroke!=0) g.setStroke(dp(1),stroke); return g;
    }
    private TextView hint(String t){
        TextView tv=new TextView(this); tv.setText(t); tv.setTextColor(C_FG3); tv.setTextSize(13);
        tv.setGravity(Gravity.CENTER); tv.setPadding(dp(10),dp(40),dp(10),dp(40)); return tv;
    }
    private View checkRow(final String date,final String id,String label){
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(9),0,0);
        boolean done=store.isDone(date,id);
        TextView c=new TextView(this); c.setText(done?"✓":""); c.setTextSize(13); c.setGravity(Gravity.CENTER); c.setTextColor(0xFFFFFFFF);
        GradientDrawable g=new GradientDrawable(); g.setCornerRadius(dp(6)); g.setStroke(dp(2),done?C_PURPLE:C_FG3); g.setColor(done?C_PURPLE:0x00000000); c.setBackground(g);
        c.setLayoutParams(new LinearLayout.LayoutParams(dp(24),dp(24)));
        // Toggles the given id for the given date and re-renders.
        c.setOnClickListener(v->{store.toggleDone(date,id); render();}); row.addView(c);
        TextView lb=new TextView(this); lb.setText(label); lb.setTextColor(C_FG2); lb.setTextSize(13.5f); lb.setPadding(dp(11),0,0,0); row.addView(lb);
        return row;
    }
    private TextView smallBtn(String t,Runnable go,boolean on){
        // When off, the text is dimmed and no listener is set, so the button does nothing.
        TextView b=new TextView(this); b.setText(t); b.setTextSize(12.5f); b.setTextColor(on?C_FG2:0xFF3C4250); b.setGravity(Gravity.CENTER);
        b.setPadding(dp(12),dp(9),dp(12),dp(9));
        GradientDrawable g=new GradientDrawable(); g.setCornerRadius(dp(9)); g.setColor(C_BG3); b.setBackground(g);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2); lp.rightMargin=dp(7); b.setLayoutParams(lp);
        if(on) b.setOnClickListener(v->go.run()); return b;
    }
    private TextView gradeBtn(String t,Runnable go){
        TextView b=new TextView(this); b.setText(t); b.setTextSize(12); b.setTextColor(C_FG2); b.setGravity(Gravity.CENTER);
        b.setPadding(0,dp(7),0,dp(7));
        GradientDrawable g=new GradientDrawable(); g.setCornerRadius(dp(8)); g.setColor(C_BG3); b.setBackground(g);
        // Weight 1 with width 0 splits the row evenly between all grade buttons.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.rightMargin=dp(5); b.setLayoutParams(lp);
        b.setOnClickListener(v->go.run()); return b;
    }
    private Button wideBtn(String t,Runnable go){
        // go must not be null unless the click listener is replaced afterwards.
        Button b=new Button(this); b.setText(t); b.setTextSize(13.5f); b.setTextColor(C_FG);
        b.setBackgroundColor(C_BG3); b.setAllCaps(false);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(46)); lp.topMargin=dp(7); b.setLayoutParams(lp);
        b.setOnClickListener(v->go.run()); return b;
    }
    private View statRow(String k,String v){
        LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setPadding(0,dp(7),0,dp(7));
        TextView a=new TextView(this); a.setText(k); a.setTextColor(C_FG3); a.setTextSize(13); a.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1)); r.addView(a);
        TextView bv=new TextView(this); bv.setText(v); bv.setTextColor(C_FG); bv.setTextSize(13.5f); bv.setTypeface(Typeface.DEFAULT_BOLD); r.addView(bv);
        return r;
    }
    // ============ 计时 ============
    private void startTimer(String key, TextView label){
        // Stops and records any running timer first, so only one task is timed at a time.
        stopTimer();
        timingKey = key; timingStart = System.currentTimeMillis(); timingLabel = label;
        tickRun = new Runnable(){ @Override public void run(){
            // Once stopTimer clears timingKey, a tick that is already queued returns without
            // posting itself again.
            if(timingKey==null) return;
            if(timingLabel!=null){
                // Live time is the current run plus the total already stored for that task. With
                // 90 s stored and 30 s running, fmtDur shows "2 分".
                long live = System.currentTimeMillis()-timingStart + store.timingOf(dateOfKey(timingKey), idOfKey(timingKey));
                timingLabel.setText("已计时 "+fmtDur(live));
            }
            tickHandler.postDelayed(this,1000); } };
        tickHandler.postDelayed(tickRun,1000);
    }
    /**
     * A key without '|' gives empty strings for both date and id.
     */
    private static String dateOfKey(String k){ int p=k.indexOf('|'); return p<0? "" : k.substring(0,p); }
    private static String idOfKey(String k){ int p=k.indexOf('|'); return p<0? "" : k.substring(p+1); }
    private void stopTimer(){
        // Only runs longer than one second are added to Store. When nothing is timed, it just
        // resets the fields.
        if(timingKey!=null){
            long dur = System.currentTimeMillis()-timingStart;
            if(dur>1000) store.addTiming(dateOfKey(timingKey), idOfKey(timingKey), dur);
        }
        timingKey=null; timingStart=0; timingLabel=null;
        if(tickRun!=null) tickHandler.removeCallbacks(tickRun); tickRun=null;
    }
    /**
     * stopTimer runs before flush so the time just added to Store is included in what gets
     * persisted.
     */
    @Override protected void onPause(){ super.onPause(); stopTimer(); store.flush(); }
    /**
     * Also runs right after onCreate, so the first screen is rendered twice; the null checks cover
     * the case where onCreate did not finish.
     */
    @Override protected void onResume(){ super.onResume(); if(plan!=null && store!=null) render(); }

    /** 只刷新顶部「剩余天数 / 已确认」。 */
    private void renderHeaderOnly(){
        tvDays.setText(String.valueOf(store.daysLeft(plan)));
        tvLeftLabel.setText("已确认 "+store.completed.size()+" / "+plan.days.size()+" 天");
    }

    private String readAsset(String name){
        // Reads the asset as UTF-8 and rejoins lines with '\n', so line endings become '\n' and a
        // trailing newline is always added.
        try{ BufferedReader r=new BufferedReader(new InputStreamReader(getAssets().open(name),"UTF-8"));
            StringBuilder sb=new StringBuilder(); String ln; while((ln=r.readLine())!=null) sb.append(ln).append('\n');
            r.close(); return sb.toString();
        }catch(Exception e){ throw new RuntimeException("读不到 assets/"+name+"："+e.getMessage(),e); }
    }
    /**
     * Converts dp to pixels, rounded; at a density of 2.0, dp(14) gives 28.
     */
    private int dp(float d){ return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,d,getResources().getDisplayMetrics())); }
    private String fmtDur(long ms){
        // Seconds are rounded before choosing the unit: 59 600 ms gives 60 s, shown as "1 分"; 3
        // 725 000 ms gives 62 minutes, shown as "1 小时 2 分". Leftover seconds are dropped once
        // minutes are shown.
        if(ms<1000) return "";
        long s=Math.round(ms/1000.0);
        if(s/60<1) return s+" 秒";
        long m=s/60;
        if(m<60) return m+" 分";
        return (m/60)+" 小时 "+(m%60)+" 分";
    }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }
}
