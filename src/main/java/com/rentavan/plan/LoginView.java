/*
 * Shows a full-screen dialog where the user either logs in or registers with a username and
 * password, then stores the returned account and reports it through a callback. show() builds the
 * view tree through build() and its styling helpers, which keep the inputs and buttons in fields.
 * setRegister() flips between the two modes on the same card. submit() checks the input, runs
 * Api.login or Api.register on a background thread, and applies the result on the UI thread. The
 * registering and busy flags carry state between these steps, and onLoggedIn is read only when a
 * request succeeds.
 */
package com.rentavan.plan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 登录 / 注册对话框：用户名 + 密码。
 */
public class LoginView {
    /**
     * Receives the Account on the UI thread after a successful login or registration, once the
     * dialog has been dismissed.
     */
    public interface OnLoggedIn { void onLoggedIn(Account acct); }

    private final Activity act;
    /**
     * Created anew by each build(); null until the first show().
     */
    private Dialog dlg;
    private OnLoggedIn onLoggedIn;

    private EditText etName;
    private EditText etPwd;
    private TextView tvStatus;
    private TextView btnMain;
    private TextView btnSwitch;

    /**
     * Chooses which Api call submit() makes; btnSwitch toggles it through setRegister().
     */
    private boolean registering = false;
    /**
     * Set while a request is in flight, so extra taps or Done presses cannot start a second
     * request; cleared on the UI thread when the result arrives.
     */
    private boolean busy = false;

    public LoginView(Activity act) {
        this.act = act;
    }

    public void setOnLoggedIn(OnLoggedIn cb) {
        this.onLoggedIn = cb;
    }

    // —— 主题色 ——
    private static final int C_BG     = 0xFF14161C;
    private static final int C_BG2    = 0xFF1C1F27;
    private static final int C_BG3    = 0xFF262A34;
    private static final int C_FG     = 0xFFE8EAF0;
    private static final int C_FG2    = 0xFFC3C9D6;
    private static final int C_FG3    = 0xFF6B7282;
    private static final int C_TEAL   = 0xFF3ECFAD;
    private static final int C_RED    = 0xFFE05A54;

    /**
     * Converts density-independent pixels to whole pixels for this activity's screen. The cast
     * truncates: on a 2.625 density display dp(14) is 36.75 and becomes 36.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics());
    }

    /**
     * Builds a new filled drawable with 12 dp corners, used behind the input fields and the main
     * button.
     */
    private android.graphics.drawable.GradientDrawable round(int color) {
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(12));
        return bg;
    }

    // ============================================================
    // 公共入口：show() / isShowing()
    // ============================================================
    public void show() {
        // When the dialog is already up, this only brings it forward and keeps the current views
        // and typed text. Otherwise a whole new dialog is built, so text from a dismissed dialog
        // is not kept.
        if (dlg != null && dlg.isShowing()) { dlg.show(); return; }
        build();
        dlg.show();
    }

    public boolean isShowing() {
        return dlg != null && dlg.isShowing();
    }

    // ============================================================
    // 搭 UI：登录 ↔ 注册 合一卡
    // ============================================================
    private void build() {
        // The full-screen theme has no title bar, so the root layout below supplies its own top
        // bar with a close control.
        dlg = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(C_BG);

        // 顶部条：关闭按钮 + 标题
        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(12), dp(14), dp(8));
        TextView close = new TextView(act);
        close.setText("✕");
        close.setTextSize(22);
        close.setTextColor(C_FG2);
        close.setPadding(dp(6), dp(4), dp(14), dp(4));
        // Closing only dismisses the dialog; onLoggedIn is not called.
        close.setOnClickListener(v -> dlg.dismiss());
        top.addView(close);
        TextView ttl = new TextView(act);
        ttl.setText("账号");
        ttl.setTextSize(17);
        ttl.setTextColor(C_FG);
        ttl.setTypeface(Typeface.DEFAULT_BOLD);
        // Width 0 with weight 1 lets the title take the space left after the close control.
        top.addView(ttl, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(top);

        ScrollView sv = new ScrollView(act);
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(6), dp(18), dp(24));
        sv.addView(box);
        // Height 0 with weight 1 gives the scrolling body all the height below the top bar, so the
        // form can scroll when it is taller than that space.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // 说明
        TextView hint = new TextView(act);
        hint.setText("起个用户名，设个密码。\n进度会存到云端，换手机也不会丢。");
        hint.setTextSize(13);
        hint.setTextColor(C_FG3);
        hint.setLineSpacing(dp(3), 1);
        box.addView(hint, lp(0));

        // 用户名
        box.addView(label("用户名"), lp(18));
        etName = field("例如：小明", false);
        etName.setSingleLine(true);
        // Replaces the plain text type set in field() so that suggestions are also turned off for
        // the username.
        etName.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        box.addView(etName, lp(8));

        // 密码
        box.addView(label("密码（至少 4 位）"), lp(14));
        etPwd = field("密码", true);
        etPwd.setSingleLine(true);
        // The password variation hides the typed characters; field() leaves the input type alone
        // for password fields, so this is the only type set.
        etPwd.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing Done on the keyboard submits the same way the main button does; other editor
        // actions are passed on by returning false.
        etPwd.setOnEditorActionListener((v, actId, ev) -> {
            if (actId == EditorInfo.IME_ACTION_DONE) { submit(); return true; }
            return false;
        });
        box.addView(etPwd, lp(8));

        // 状态提示
        tvStatus = new TextView(act);
        tvStatus.setTextSize(13);
        // Red by default for validation errors. submit() switches it to grey while a request runs
        // and back to red on failure.
        tvStatus.setTextColor(C_RED);
        tvStatus.setLineSpacing(dp(2), 1);
        box.addView(tvStatus, lp(12));

        // 主按钮
        btnMain = primary("登录");
        btnMain.setOnClickListener(v -> submit());
        box.addView(btnMain, lp(10));

        // 切换入口 —— 同一卡内，切完不离页
        btnSwitch = new TextView(act);
        btnSwitch.setText("没有账号？点这里注册");
        btnSwitch.setTextSize(13);
        btnSwitch.setTextColor(C_TEAL);
        btnSwitch.setGravity(Gravity.CENTER);
        btnSwitch.setPadding(dp(8), dp(14), dp(8), dp(14));
        // Switches between login and registration in place and keeps whatever was typed.
        btnSwitch.setOnClickListener(v -> setRegister(!registering));
        box.addView(btnSwitch, lp(4));

        // 底部提示
        TextView sec = new TextView(act);
        sec.setText("忘记密码：找管理员重置。\n数据只在你和设备之间传输，不上报任何第三方。");
        sec.setTextSize(12);
        sec.setTextColor(C_FG3);
        sec.setLineSpacing(dp(3), 1);
        sec.setPadding(dp(2), dp(18), dp(2), dp(4));
        box.addView(sec);

        dlg.setContentView(root);
    }

    /**
     * Full-width, wrap-content parameters with the given top margin in dp, used to space the
     * stacked form rows.
     */
    private LinearLayout.LayoutParams lp(int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(topDp);
        return p;
    }

    private TextView label(String s) {
        TextView t = new TextView(act);
        t.setText(s);
        t.setTextSize(12);
        t.setTextColor(C_FG3);
        return t;
    }

    /**
     * Builds a styled input and sets a plain text type for non-password fields; callers then
     * refine the type.
     */
    private EditText field(String hint, boolean pwd) {
        EditText e = new EditText(act);
        e.setHint(hint);
        e.setHintTextColor(C_FG3);
        e.setTextColor(C_FG);
        e.setTextSize(15);
        e.setBackground(round(C_BG2));
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        if (!pwd) e.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        return e;
    }

    private TextView primary(String s) {
        TextView b = new TextView(act);
        b.setText(s);
        b.setTextSize(15);
        b.setTextColor(0xFF10131A);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setBackground(round(C_TEAL));
        b.setPadding(dp(12), dp(14), dp(12), dp(14));
        return b;
    }

    /**
     * Updates the mode flag and both button captions together, and clears any earlier message so
     * it does not refer to the other mode.
     */
    private void setRegister(boolean yes) {
        registering = yes;
        tvStatus.setText("");
        btnMain.setText(yes ? "注册并登录" : "登录");
        btnSwitch.setText(yes ? "已有账号？点这里登录" : "没有账号？点这里注册");
    }

    // ============================================================
    // 提交：登录 或 注册 → 存账号 → 通知外层
    // ============================================================
    private void submit() {
        if (busy) return;
        // The username is trimmed before checking and sending, but the password is used exactly as
        // typed, so spaces count toward its length.
        final String name = etName.getText().toString().trim();
        final String pwd  = etPwd.getText().toString();
        // The mode is captured now, so switching modes while the request runs does not change
        // which call's result is handled.
        final boolean reg = registering;

        if (name.isEmpty()) { tvStatus.setText("用户名不能为空"); return; }
        // Length counts UTF-16 chars, so a 21-character name is rejected here before any network
        // call.
        if (name.length() > 20) { tvStatus.setText("用户名最长 20 个字"); return; }
        if (pwd.length() < 4) { tvStatus.setText("密码至少 4 位"); return; }

        busy = true;
        tvStatus.setTextColor(C_FG3);
        tvStatus.setText(reg ? "正在注册…" : "正在登录…");
        // Dimming is only a visual busy state: clicks still reach submit() but are dropped by the
        // busy check.
        btnMain.setAlpha(0.5f);

        // The network call runs off the UI thread, and every view change is posted back with
        // runOnUiThread.
        new Thread(() -> {
            Api.R r = reg ? Api.register(name, pwd) : Api.login(name, pwd);
            act.runOnUiThread(() -> {
                busy = false;
                btnMain.setAlpha(1f);
                // On failure the server message is shown in red, or a generic retry message when
                // that message is empty. busy is already cleared, so the user can try again.
                if (!r.ok) {
                    tvStatus.setTextColor(C_RED);
                    tvStatus.setText(r.msg.isEmpty() ? "失败了，再试一次" : r.msg);
                    return;
                }
                // 拿到 uid + token，落盘
                org.json.JSONObject b = r.body;
                Account acct = new Account();
                // uid and token default to empty strings and username falls back to the typed
                // name, so a response with missing fields still yields an Account for loggedIn()
                // to judge.
                acct.uid = b.optString("uid", "");
                acct.username = b.optString("username", name);
                acct.token = b.optString("token", "");
                // When loggedIn() rejects the parsed credentials, nothing is saved and the dialog
                // stays open with an error.
                if (!acct.loggedIn()) {
                    tvStatus.setTextColor(C_RED);
                    tvStatus.setText("服务器返回的凭证不完整，稍后再试");
                    return;
                }
                // save() runs before the sync position is reset and before the dialog closes, so
                // the callback fires only after both calls have been made.
                acct.save(act);
                // 同步游标归零
                Account.setLastSyncedAt(act, 0);
                dlg.dismiss();
                if (onLoggedIn != null) onLoggedIn.onLoggedIn(acct);
            });
        }).start();
    }
}
