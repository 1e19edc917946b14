/*
 * Keeps the signed-in account's uid, username and token in a private preferences file, separate
 * from study progress. It loads them into a plain object and writes them back; the cloud sync
 * cursor lives in the same file.
 */
package com.rentavan.plan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录账号：uid / 用户名 / token，存在自己的 SharedPreferences 里（和学习进度分开）。
 */
public class Account {
    private static final String PREFS = "zsb_account";

    public String uid = "";
    public String username = "";
    public String token = "";

    public Account() { }

    public boolean loggedIn() {
        // Counts as logged in only when both uid and token are non-empty; a username alone is not
        // enough.
        return !uid.isEmpty() && !token.isEmpty();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 从不返回 null：没存过就是空账号。 */
    public static Account load(Context c) {
        SharedPreferences p = prefs(c);
        Account a = new Account();
        a.uid = p.getString("uid", "");
        a.username = p.getString("username", "");
        a.token = p.getString("token", "");
        return a;
    }

    public void save(Context c) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a load
        // right after already sees these values.
        prefs(c).edit().putString("uid", uid).putString("username", username).putString("token", token).apply();
    }

    /** 退出登录：只清账号，学习进度不动。 */
    public static void clear(Context c) {
        // The sync cursor shares this file, so logging out also drops lastSyncedAt.
        prefs(c).edit().clear().apply();
    }

    /** 云端同步游标（毫秒）；登录时归零。 */
    public static void setLastSyncedAt(Context c, long ms) {
        prefs(c).edit().putLong("lastSyncedAt", ms).apply();
    }
}
