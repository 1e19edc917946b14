/*
 * Runs a quiz session in a full-screen dialog. openYear or openSubject fills queue from a
 * per-subject question bank, which bank() loads from the app's assets and caches for the whole
 * process. Then start resets the counters, builds the dialog's views and renders the first
 * question. Tapping an option calls choose, which scores it, passes misses to Store, shows a
 * solution that trustedSol has filtered, and adds a Next button. That button advances idx and
 * either renders again or calls finish, which replaces the dialog content with a summary. The view
 * fields are reassigned by every buildDialog, so render and choose must only run after it.
 */
package com.rentavan.plan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 刷题浮层：在一个全屏 Dialog 里做题，错题记到 Store。 */
public class QuizView {
    private static final int C_BG=0xFF14161C, C_BG2=0xFF1C1F27, C_BG3=0xFF262A34;
    private static final int C_FG=0xFFE8EAF0, C_FG2=0xFFC3C9D6, C_FG3=0xFF6B7282;
    private static final int C_TEAL=0xFF3ECFAF, C_RED=0xFFE05A54, C_AMBER=0xFFE0A94A;

    /** 题库进程内缓存，免得每场都重读重解析内置 JSON。 */
    private static final Map<String, List<JSONObject>> cache = new HashMap<String, List<JSONObject>>();

    private final Activity act;
    private final Store store;
    /**
     * Questions of the current session in display order; idx indexes into it.
     */
    private final List<JSONObject> queue = new ArrayList<JSONObject>();
    /**
     * Questions missed in this session; finish uses only its size.
     */
    private final List<JSONObject> wrong = new ArrayList<JSONObject>();
    private int idx=0, right=0;
    /**
     * Set by choose and cleared by render. Option listeners ignore taps while it is true, so only
     * the first tap on a question counts.
     */
    private boolean answered=false;

    /**
     * Rebuilt on every start and set to null by dismiss.
     */
    private Dialog dlg;
    private TextView tvProgress, tvStem, tvSol;
    private LinearLayout optBox, navBar;
    private ScrollView scroller;

    public QuizView(Activity act, Store store){ this.act=act; this.store=store; }

    /** 读题库（进程内缓存；打不开返回空列表）。 */
    private List<JSONObject> bank(String subjectSafe){
        Map<String,List<JSONObject>> cache=QuizView.cache;
        // A cached empty list is returned too, so a subject whose asset fails to open is only
        // tried once per process.
        if(cache.containsKey(subjectSafe)) return cache.get(subjectSafe);
        List<JSONObject> out=new ArrayList<JSONObject>();
        try{
            InputStream is=act.getAssets().open("bank/"+subjectSafe+".json");
            ByteArrayOutputStream bo=new ByteArrayOutputStream(); byte[] buf=new byte[8192]; int n;
            while((n=is.read(buf))>0) bo.write(buf,0,n);
            is.close();
            // The asset must be a JSON object whose "q" array holds the question objects.
            JSONArray qs=new JSONObject(new String(bo.toByteArray(),"UTF-8")).getJSONArray("q");
            for(int i=0;i<qs.length();i++) out.add(qs.getJSONObject(i));
        }catch(Exception e){ /* 该科 json 打不开：返回空，由调用方按无题处理 */ }
        cache.put(subjectSafe, out);        // 打不开也缓存成空表
        return out;
    }

    // ===== 入口：模拟考（按年份）=====
    public void openYear(String subjectSafe, int year, String title){
        List<JSONObject> bank = bank(subjectSafe);
        queue.clear();
        // Questions without "y" read as 0, so they never match a real year.
        for(JSONObject q : bank) if(q.optInt("y",0)==year) queue.add(q);
        if(queue.isEmpty()){ toast("题库里没有 "+year+" 年的题"); return; }
        start(title);
    }
    // ===== 入口：按科目刷题（全部题 / 只错题）=====
    // 全部：有答案的题打乱放前面，没答案的题打乱补在后面，最多 n 道。
    // 错题：按题库顺序取出错题本里的题。
    public void openSubject(String subjectSafe, int n, boolean wrongOnly, String title){
        List<JSONObject> bank = bank(subjectSafe);
        if(bank.isEmpty()){ toast("题库未加载"); return; }
        queue.clear();
        if(wrongOnly){
            // The queue keeps bank order, not the order of the stored ids, and ids that are not in
            // the bank are skipped.
            List<String> ids = store.wrongIds(subjectSafe);
            for(JSONObject q : bank) if(ids.contains(q.optString("id"))) queue.add(q);
            if(queue.isEmpty()){ toast("错题本是空的，先去做题"); return; }
        }else{
            List<JSONObject> withAns = new ArrayList<JSONObject>();   // 有答案
            List<JSONObject> noAns = new ArrayList<JSONObject>();     // 暂无答案
            // A missing or negative "a" counts as having no answer.
            for(JSONObject q : bank) (q.optInt("a",-1)>=0 ? withAns : noAns).add(q);
            Collections.shuffle(withAns);
            Collections.shuffle(noAns);
            // With n=10, 7 answered and 5 unanswered questions, the queue gets all 7 answered ones
            // and then 3 of the unanswered. If n is zero or less, the queue stays empty and the
            // toast below fires.
            for(int i=0;i<withAns.size() && queue.size()<n;i++) queue.add(withAns.get(i));
            for(int i=0;i<noAns.size() && queue.size()<n;i++) queue.add(noAns.get(i));
        }
        if(queue.isEmpty()){ toast("没有题"); return; }
        start(title);
    }

    private void start(String title){
        // Only the session counters are reset; entries already passed to store.addWrong stay.
        idx=0; right=0; answered=false; wrong.clear();
        buildDialog(title);
        render();
        dlg.show();
    }

    private int dip(float v){ return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics()); }

    @SuppressWarnings("deprecation")
    private void buildDialog(String title){
        // Each session gets a new dialog, and the view fields now point into it.
        dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root=new LinearLayout(act); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(C_BG);

        // 顶栏：关闭 ✕ + 标题 + 进度
        LinearLayout top=new LinearLayout(act); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dip(14),dip(12),dip(14),dip(8));
        TextView close=new TextView(act); close.setText("✕"); close.setTextSize(22); close.setTextColor(C_FG2); close.setPadding(dip(6),dip(4),dip(14),dip(4));
        close.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ dismiss(); } });
        top.addView(close);
        TextView tvTitle=new TextView(act); tvTitle.setText(title); tvTitle.setTextSize(15); tvTitle.setTextColor(C_FG2); tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        // Weight 1 with width 0 lets the title take the leftover width and pushes the progress
        // text to the right edge.
        top.addView(tvTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tvProgress=new TextView(act); tvProgress.setTextSize(13); tvProgress.setTextColor(C_FG3); top.addView(tvProgress);
        root.addView(top);

        scroller=new ScrollView(act);
        LinearLayout body=new LinearLayout(act); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dip(16),dip(4),dip(16),dip(12));
        tvStem=new TextView(act); tvStem.setTextSize(17); tvStem.setTextColor(C_FG); tvStem.setLineSpacing(dip(6),1f);
        body.addView(tvStem);
        optBox=new LinearLayout(act); optBox.setOrientation(LinearLayout.VERTICAL); optBox.setPadding(0,dip(16),0,0); body.addView(optBox);
        tvSol=new TextView(act); tvSol.setTextSize(14); tvSol.setTextColor(C_FG2); tvSol.setLineSpacing(dip(5),1f); tvSol.setPadding(dip(2),dip(16),dip(2),0); tvSol.setVisibility(View.GONE);
        body.addView(tvSol);
        scroller.addView(body);
        // Height 0 with weight 1 makes the scroller fill the space between the top bar and navBar.
        root.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        navBar=new LinearLayout(act); navBar.setOrientation(LinearLayout.HORIZONTAL); navBar.setGravity(Gravity.CENTER);
        navBar.setPadding(dip(16),dip(6),dip(16),dip(16));
        root.addView(navBar);
        dlg.setContentView(root);
    }

    private void render(){
        // Reached when idx has passed the last question, for example after the Next button
        // increments it.
        if(idx>=queue.size()){ finish(); return; }
        answered=false;
        final JSONObject q=queue.get(idx);
        // For example, "3 / 10   ✓2" on the third of ten questions with two right so far.
        tvProgress.setText((idx+1)+" / "+queue.size()+"   ✓"+right);
        tvStem.setText((idx+1)+". "+q.optString("q",""));
        tvSol.setVisibility(View.GONE); tvSol.setText("");
        // Clears the previous question's option views and Next button so none of them remain.
        optBox.removeAllViews(); navBar.removeAllViews();
        scroller.scrollTo(0,0);

        JSONArray opts=q.optJSONArray("o");
        int n=(opts==null?0:opts.length());
        for(int j=0;j<n;j++){
            // A final copy of j for the listener: the option index, not the question index idx.
            final int opt=j;
            final String s=opts.optString(j,"");
            final TextView b=new TextView(act);
            // Math.min caps the label index at 3, so a fifth or later option is also labelled D.
            b.setText("ABCD".charAt(Math.min(j,3))+".  "+s); b.setTextSize(16); b.setTextColor(C_FG); b.setLineSpacing(dip(4),1f);
            b.setPadding(dip(15),dip(14),dip(15),dip(14));
            GradientDrawable bg=new GradientDrawable();
            bg.setColor(C_BG2); bg.setCornerRadius(dip(12)); bg.setStroke(dip(1), C_BG3);
            b.setBackground(bg);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,dip(5),0,dip(5));
            b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ if(answered) return; choose(opt, b); }});
            // Child j of optBox is option j, which choose relies on when it calls getChildAt(j) to
            // repaint.
            optBox.addView(b, lp);
        }
    }

    private void choose(int chosen, TextView tapped){
        if(idx>=queue.size()) return;
        answered=true;
        final JSONObject q=queue.get(idx);
        // -1 when the question has no recorded answer.
        final int ans=q.optInt("a",-1);
        JSONArray opts=q.optJSONArray("o"); int n=(opts==null?0:opts.length());
        final String sol=trustedSol(q);
        // Without an answer the tap is only marked amber: neither right nor wrong changes, and
        // nothing is sent to store.
        if(ans<0){
            paint(tapped, C_AMBER);
            tvSol.setVisibility(View.VISIBLE);
            tvSol.setText("这道题暂未收录答案，先自己判断。"+(sol.isEmpty()?"":"\n\n"+sol));
        }else{
            // The correct option turns teal, and the tapped one turns red only if it differs, so a
            // correct pick shows teal alone.
            for(int j=0;j<n;j++){
                View c=optBox.getChildAt(j); if(!(c instanceof TextView)) continue;
                if(j==ans) paint((TextView)c, C_TEAL);
                else if(j==chosen) paint((TextView)c, C_RED);
            }
            if(chosen==ans){ right++; }
            else{
                wrong.add(q);
                // Uses the question's own "subjectSafe" field, not the subject the session was
                // opened with.
                store.addWrong(q.optString("id"), q.optString("subjectSafe",""), q.optString("q"), "");
            }
            tvSol.setVisibility(View.VISIBLE);
            tvSol.setText(chosen==ans
                    ? ("答对了。"+(sol.isEmpty()?"":"\n\n"+sol))
                    : ("答错了，正确答案是 "+"ABCD".charAt(Math.min(ans,3))+"。"+(sol.isEmpty()?"":"\n\n"+sol)));
        }
        // 下一步
        navBar.removeAllViews();
        // On the last question the button says to view results, and its click goes to finish.
        final boolean last = (idx+1>=queue.size());
        TextView nx=new TextView(act); nx.setText(last?"看结果":"下一题"); nx.setTextSize(16); nx.setTextColor(C_FG);
        nx.setTypeface(Typeface.DEFAULT_BOLD); nx.setGravity(Gravity.CENTER); nx.setPadding(0,dip(15),0,dip(15));
        GradientDrawable bg=new GradientDrawable();
        bg.setColor(C_BG3); bg.setCornerRadius(dip(13)); nx.setBackground(bg);
        // Increments idx before checking it, so the summary appears right after the last question.
        nx.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ idx++; if(idx>=queue.size()) finish(); else render(); }});
        navBar.addView(nx, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces the option's background with a thicker 2dp border in the given colour and recolours
     * the text to match.
     */
    private void paint(TextView tv, int color){
        GradientDrawable bg=new GradientDrawable();
        bg.setColor(C_BG3); bg.setCornerRadius(dip(12)); bg.setStroke(dip(2), color);
        tv.setBackground(bg); tv.setTextColor(color);
    }

    // 解析只在看起来属于本题时才显示，否则丢弃。
    // 可信：① 含本题题干的 8 字连续片段；② 含本题正确选项原文(≥4 字)；
    // ③ 与题干有 ≥6 字连续重合、解析 ≥15 字，且题干 6 字片段命中数达题干长度的 12%。全不满足才丢弃。
    private static String trustedSol(JSONObject q){
        String sol=q.optString("sol","");
        if(sol.trim().isEmpty()) return "";
        // The comparison runs on text with whitespace and punctuation removed, but a solution that
        // passes is returned in its raw form.
        String qn=normText(q.optString("q","")), sn=normText(sol);
        if(qn.isEmpty()||sn.isEmpty()) return sol;          // 无法比对 → 信原文
        if(longestRun(qn,sn)>=8) return sol;                // ① 含题干片段
        int a=q.optInt("a",-1);                              // ② 含本题正确选项
        JSONArray o=q.optJSONArray("o");
        if(o!=null && a>=0 && a<o.length()){
            String ans=normText(o.optString(a,""));
            if(ans.length()>=4 && sn.contains(ans)) return sol;
        }
        // longestRun measures the longest common substring, so swapping its arguments gives the
        // same length as in check ①.
        if(longestRun(sn,qn)<6 || sn.length()<15) return "";   // ③
        // 统计题干的 6 字片段在解析中的命中数
        int hitN=0, total=Math.max(1,qn.length());
        // Counts every 6-character window of the stem that appears in the solution. With a
        // 50-character stem, 6 hits give 6*100/50=12 and pass.
        for(int i=0;i+6<=qn.length();i++) if(sn.contains(qn.substring(i,i+6))) hitN++;
        if(hitN*100/total>=12) return sol;
        return "";
    }
    private static String normText(String s){
        if(s==null) return "";
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<s.length();i++){
            char c=s.charAt(i);
            if(Character.isWhitespace(c)) continue;
            // Drops common CJK and ASCII punctuation so that formatting differences do not break
            // matches.
            if("，。、；：？！（）“”‘’·…—,.;:?!()[]\"'*=_".indexOf(c)>=0) continue;
            sb.append(c);
        }
        return sb.toString();
    }
    private static int longestRun(String a, String b){        // a 中最长的、在 b 中连续出现的片段长度
        int best=0;
        // For each start in a it tries only lengths longer than the current best, from longest
        // down, and stops at the first one found in b. For example, a="abcdef" and b="xxcdey" give
        // 3 ("cde").
        for(int i=0;i<a.length();i++) for(int len=a.length()-i; len>best; len--) if(b.contains(a.substring(i,i+len))){ best=len; break; }
        return best;
    }

    private void finish(){
        // Integer percentage, rounded down: 7 right of 9 gives 77.
        int total=queue.size(), pct=total==0?0:(right*100/total);
        LinearLayout box=new LinearLayout(act); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); box.setBackgroundColor(C_BG);
        TextView t=new TextView(act); t.setText(total+" 题做完"); t.setTextSize(22); t.setTextColor(C_TEAL); t.setTypeface(Typeface.DEFAULT_BOLD); t.setGravity(Gravity.CENTER);
        box.addView(t);
        TextView r=new TextView(act);
        r.setText("答对 "+right+" 题 · 正确率 "+pct+"%"+(wrong.isEmpty()?"":"\n错的 "+wrong.size()+" 题已进错题本"));
        r.setTextSize(15); r.setTextColor(C_FG2); r.setGravity(Gravity.CENTER); r.setLineSpacing(dip(6),1f);
        r.setPadding(dip(20),dip(14),dip(20),dip(28)); box.addView(r);
        TextView ok=new TextView(act); ok.setText("完成"); ok.setTextSize(16); ok.setTextColor(C_FG);
        ok.setTypeface(Typeface.DEFAULT_BOLD); ok.setGravity(Gravity.CENTER); ok.setPadding(0,dip(15),0,dip(15));
        GradientDrawable bg=new GradientDrawable();
        bg.setColor(C_BG3); bg.setCornerRadius(dip(13)); ok.setBackground(bg);
        ok.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ dismiss(); }});
        box.addView(ok, new LinearLayout.LayoutParams(dip(180), dip(50)));
        // -1 is MATCH_PARENT, so box fills the frame and its gravity centres the summary.
        FrameLayout f=new FrameLayout(act); f.setBackgroundColor(C_BG); f.addView(box, new FrameLayout.LayoutParams(-1,-1));
        // Replaces the question layout inside the same dialog, so the session's views are no
        // longer shown.
        dlg.setContentView(f);
    }

    private void toast(String s){ android.widget.Toast.makeText(act, s, android.widget.Toast.LENGTH_SHORT).show(); }

    private void dismiss(){
        if(dlg!=null && dlg.isShowing()) dlg.dismiss();
        // Cleared even when the dialog was not showing, so isShowing reports false afterwards.
        dlg=null;
    }
    public boolean isShowing(){ return dlg!=null && dlg.isShowing(); }
}
