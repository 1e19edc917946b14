/*
 * Custom View that plays frame animations from a sprite-sheet PNG and from a per-character action
 * table in sprites.json. load decodes the sheet into a static cache, reads the character's frame
 * size, column count, frame total and actions, then starts idle. play resets the state from the
 * named action, and a main-looper Handler reposts the ticker every frameMs to advance frame and
 * invalidate. onDraw maps actionStart + frame to one cell of the sheet and scales it to fit,
 * centred horizontally and aligned to the bottom. CACHE and INDEX are static and shared by every
 * instance.
 */
package com.rentavan.plan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 精灵播放器 GSprite（View）。
 *  · game/sprites/{角色}.png = 角色帧图集，每帧 canvas×canvas，cols 列，共 total 帧
 *  · game/sprites/sprites.json = {角色:{canvas,cols,total,actions:{动作:{start,count,loop,durationMs}}}}
 *  · play(name[,fallback]) 决定播哪个动作：loop 循环播放，非 loop 播一遍后切到 fallback
 */
public class GSprite extends View {

    /**
     * Keyed "sheet:" plus the character name, so each sheet is decoded once for all views.
     */
    private static final Map<String, Bitmap> CACHE = new HashMap<>();
    private static JSONObject INDEX;

    private Bitmap sheet;
    /**
     * Defaults used when a character has no entry; total 0 then leaves an action absent from the
     * table with no frames to tick.
     */
    private int canvas = 128, cols = 10, total = 0, frame = 0;
    private String action = "idle";
    private String fallback = "idle";
    private int actionStart = 0, actionCount = 0;
    private boolean loop = true;
    /**
     * 83 ms per frame is about 12 frames per second.
     */
    private long frameMs = 83;
    private JSONObject actions;

    /**
     * Bound to the main looper, so the ticker runs on the UI thread, where invalidate may be
     * called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect srcR = new Rect();
    private final Rect dstR = new Rect();

    private final Runnable ticker = new Runnable() { @Override public void run() {
        if (actionCount <= 0) return;
        frame++;
        if (frame >= actionCount) {
            if (!loop) {
                // 非循环动作播完：停在最后一帧，然后切到 fallback（若有且不同于当前动作）
                frame = actionCount - 1; invalidate();
                // The comparison keeps a non-looping action from restarting itself when it is its
                // own fallback.
                if (fallback != null && !fallback.equals(action)) play(fallback);
                return;
            }
            frame = 0;           // 循环：重播
        }
        invalidate();
        handler.postDelayed(this, frameMs);
    }};

    public GSprite(Context c) { super(c); setLayerType(LAYER_TYPE_HARDWARE, null); }

    /** 加载角色：帧图集（带缓存）+ sprites.json 里的动作表 */
    public void load(String sprite) {
        if (sprite == null || sprite.isEmpty()) return;
        String key = "sheet:" + sprite;
        Bitmap b = CACHE.get(key);
        if (b == null) try {
            InputStream is = getContext().getAssets().open("game/sprites/" + sprite + ".png");
            b = BitmapFactory.decodeStream(is, null, opts()); is.close();
            if (b != null) CACHE.put(key, b);
        } catch (Exception e) { Log.e("GSprite", "读不到 " + sprite, e); }
        // Assigned even when decoding failed, so a missing sheet blanks the view.
        sheet = b;
        try {
            // Parsed on first use and reused; if reading or parsing throws, INDEX stays null and
            // canvas, cols, total and actions keep their previous values.
            if (INDEX == null) INDEX = new JSONObject(GameData.read(getContext(), "game/sprites/sprites.json"));
            JSONObject ch = INDEX.optJSONObject(sprite);
            if (ch != null) {
                // An entry without "total" counts as a single frame.
                canvas = ch.optInt("canvas", 128); cols = ch.optInt("cols", 10); total = ch.optInt("total", 1);
                actions = ch.optJSONObject("actions");
            } else { canvas = 128; cols = 10; total = 0; actions = null; }
        } catch (Exception e) { Log.e("GSprite", "sprites.json 读取失败", e); }
        play("idle");
    }

    /**
     * inScaled false keeps the decoded bitmap at its pixel size, so the canvas and cols grid lines
     * up with it.
     */
    private static BitmapFactory.Options opts() { BitmapFactory.Options o = new BitmapFactory.Options(); o.inPreferredConfig = Bitmap.Config.ARGB_8888; o.inScaled = false; return o; }

    /** 播一个动作：非循环动作播完后切到 next，play(name) 时 next 为 idle。 */
    public void play(String name) { play(name, "idle"); }
    public void play(String name, String next) {
        if (name == null || name.isEmpty()) name = "idle";
        // Every call resets the state, so an action absent from the table loops at the default 83
        // ms.
        action = name; fallback = next; frame = 0; actionStart = 0; actionCount = 0; loop = true; frameMs = 83;
        JSONObject a = actions == null ? null : actions.optJSONObject(name);
        if (a != null) {
            actionStart = a.optInt("start", 0);
            actionCount = a.optInt("count", 0);
            // A listed action without a "loop" key plays once.
            loop = a.optBoolean("loop", false);
            int dur = a.optInt("durationMs", 0);
            // Example: durationMs 600 over 8 frames gives 75 ms per frame; the 16 ms floor caps
            // playback at about 60 frames per second.
            if (dur > 0 && actionCount > 0) frameMs = Math.max(16, dur / actionCount);
        }
        // An action with no frame count of its own plays the whole sheet from frame 0.
        if (actionCount <= 0) { actionStart = 0; actionCount = total; }
        invalidate(); restartTicker();
    }

    /** 当前动作 */
    public String current() { return action; }
    /** 当前动作是否为非循环动作 */
    public boolean busy() { return !loop; }

    /**
     * Removing first means repeated play calls never leave two tickers running; actions with one
     * frame are drawn once and not ticked.
     */
    private void restartTicker() { handler.removeCallbacks(ticker); if (actionCount > 1) handler.postDelayed(ticker, frameMs); }

    @Override protected void onDraw(Canvas cv) {
        Bitmap b = sheet; if (b == null || b.isRecycled()) return;
        // Example: with cols 10 and canvas 128, frame 23 reads the cell at x 384, y 256; an index
        // past total is clamped to the last frame.
        int fi = actionStart + frame; if (fi < 0) fi = 0; if (fi >= total && total > 0) fi = total - 1;
        int x = (fi % cols) * canvas, y = (fi / cols) * canvas;
        srcR.set(x, y, x + canvas, y + canvas);
        int W = getWidth(), H = getHeight(); if (W <= 0 || H <= 0) return;
        // Example: a 300×200 view with canvas 128 scales by 1.5625 to 200×200, drawn at dx 50 and
        // dy 0.
        float s = Math.min((float) W / canvas, (float) H / canvas);
        int dw = Math.round(canvas * s), dh = Math.round(canvas * s);
        int dx = (W - dw) / 2, dy = H - dh;            // 底对齐
        dstR.set(dx, dy, dx + dw, dy + dh);
        cv.drawBitmap(sheet, srcR, dstR, paint);
    }

    /**
     * Stops the ticker so no frames are posted after the view leaves the window; attaching again
     * starts it again.
     */
    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); handler.removeCallbacks(ticker); }
    /**
     * Reattaching resumes the current action from its current frame.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); restartTicker(); }
}
