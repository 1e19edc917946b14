/*
 * Opens a PDF bundled under assets/books in a full-screen dialog and pages through it. open copies
 * the asset into the cache directory, opens it with a PdfRenderer, checks the requested page, then
 * builds the dialog and draws the page. The renderer and file descriptor are fields shared by
 * render, the arrow buttons and close. idx is the only page state: the arrows move it within
 * bounds and render redraws it. Dismissing the dialog releases the renderer and descriptor, so
 * each open works from a fresh copy.
 */
package com.rentavan.plan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** 教材浮层：全屏 Dialog 里按页看 assets/books/<bookId>.pdf。 */
public class BookView {
    private static final int C_BG=0xFF14161C, C_BG3=0xFF262A34;
    private static final int C_FG=0xFFE8EAF0, C_FG2=0xFFC3C9D6, C_FG3=0xFF6B7282;

    private final Activity act;
    private Dialog dlg;
    /**
     * Owned by this object between open and close; close releases both and sets them to null.
     */
    private ParcelFileDescriptor fd;
    private PdfRenderer renderer;
    private ImageView pageView;
    private TextView tvPage;
    private int idx;   // 0 起算的当前页

    public BookView(Activity act){ this.act=act; }

    /** 打开教材第 page 页（1 起算，与计划里的书签一致）。 */
    public void open(String bookId, String title, int page){
        // PdfRenderer 要可 seek 的文件，先把 asset 拷到缓存目录
        File f=new File(act.getCacheDir(), bookId+".pdf");
        try{
            // The cached file is rewritten on every open. A missing asset throws here, and nothing
            // is opened.
            InputStream in=act.getAssets().open("books/"+bookId+".pdf");
            FileOutputStream out=new FileOutputStream(f);
            byte[] buf=new byte[8192]; int n;
            while((n=in.read(buf))>0) out.write(buf,0,n);
            out.close(); in.close();
        }catch(Exception e){ toast("没有这本教材"); return; }
        try{
            fd=ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            // If the renderer fails after the descriptor opened, close still releases the
            // descriptor.
            renderer=new PdfRenderer(fd);
        }catch(Exception e){ close(); toast("教材打不开"); return; }
        // page is 1-based, so a page equal to the count is the last valid one. Anything larger is
        // refused, and the already opened renderer is released.
        if(page>renderer.getPageCount()){
            toast("教材只有 "+renderer.getPageCount()+" 页，没有第 "+page+" 页"); close(); return;
        }
        // Converts to the 0-based index that openPage expects.
        idx=page-1;
        // The dialog must exist before render, because render writes into pageView and tvPage.
        buildDialog(title);
        render();
        dlg.show();
    }

    private int dip(float v){ return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics()); }

    @SuppressWarnings("deprecation")
    private void buildDialog(String title){
        dlg=new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root=new LinearLayout(act); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(C_BG);

        // 顶栏：关闭 ✕ + 标题 + 页码
        LinearLayout top=new LinearLayout(act); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dip(14),dip(12),dip(14),dip(8));
        TextView x=new TextView(act); x.setText("✕"); x.setTextSize(22); x.setTextColor(C_FG2); x.setPadding(dip(6),dip(4),dip(14),dip(4));
        x.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ dlg.dismiss(); } });
        top.addView(x);
        TextView tvTitle=new TextView(act); tvTitle.setText(title); tvTitle.setTextSize(15); tvTitle.setTextColor(C_FG2); tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        top.addView(tvTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tvPage=new TextView(act); tvPage.setTextSize(13); tvPage.setTextColor(C_FG3); top.addView(tvPage);
        root.addView(top);

        ScrollView sv=new ScrollView(act);
        // adjustViewBounds makes the image height follow the bitmap's aspect ratio, so a tall page
        // scrolls inside the ScrollView.
        pageView=new ImageView(act); pageView.setAdjustViewBounds(true);
        sv.addView(pageView);
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // 底栏：‹ 上一页 / 下一页 ›
        LinearLayout nav=new LinearLayout(act); nav.setOrientation(LinearLayout.HORIZONTAL); nav.setGravity(Gravity.CENTER);
        nav.setPadding(dip(16),dip(6),dip(16),dip(16));
        // -1 and 1 are the steps each button adds to idx.
        nav.addView(navBtn("‹", -1)); nav.addView(navBtn("›", 1));
        root.addView(nav);
        dlg.setContentView(root);
        // 关掉浮层时释放渲染器和文件
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){ public void onDismiss(DialogInterface d){ close(); } });
    }

    private TextView navBtn(String s, final int step){
        TextView b=new TextView(act); b.setText(s); b.setTextSize(22); b.setTextColor(C_FG); b.setGravity(Gravity.CENTER);
        b.setPadding(0,dip(8),0,dip(8)); b.setBackgroundColor(C_BG3);
        b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            int to=idx+step;
            // Steps out of range are ignored, so ‹ on the first page and › on the last do nothing.
            if(to<0 || to>=renderer.getPageCount()) return;
            idx=to; render();
        }});
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(dip(5),0,dip(5),0); b.setLayoutParams(lp);
        return b;
    }

    private void render(){
        // A PdfRenderer allows only one open page at a time, so the page is closed right after
        // drawing.
        PdfRenderer.Page p=renderer.openPage(idx);
        // 按屏宽出图，页面底色先涂白
        int w=act.getResources().getDisplayMetrics().widthPixels;
        // The height keeps the page's aspect ratio. A 595×842 page on a 1080-pixel-wide screen
        // gives 1080*842/595 = 1528 rows, truncated to an integer.
        Bitmap bm=Bitmap.createBitmap(w, w*p.getHeight()/p.getWidth(), Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap starts transparent; without this fill, blank parts of the page would
        // show the dark background behind.
        bm.eraseColor(Color.WHITE);
        p.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        p.close();
        pageView.setImageBitmap(bm);
        tvPage.setText("p "+(idx+1)+" / "+renderer.getPageCount());
    }

    private void close(){
        // Setting both to null afterwards makes a repeated call do nothing.
        try{ if(renderer!=null) renderer.close(); if(fd!=null) fd.close(); }catch(Exception ignored){}
        renderer=null; fd=null;
    }

    private void toast(String s){ android.widget.Toast.makeText(act, s, android.widget.Toast.LENGTH_SHORT).show(); }
}
