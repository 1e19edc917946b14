/*
 * Checks for a newer app version: queryLatest calls Api for /api/version on a background thread,
 * accepts the reply only if its version passes parseVer, stores the download url and hands the
 * result back on the UI thread. check compares that code with the installed versionName and shows
 * a download dialog or a toast. The dialog opens the url field set by the last successful query.
 */
package com.rentavan.plan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * 检查更新：向自家服务器（Api 的地址设置）GET /api/version，拿到 {version, url}。
 */
public class Update {
    /** 在主线程回调；ver 为 null 表示查询失败，code 是 parseVer(ver)。 */
    public interface Cb { void on(String ver, long code); }

    private final Activity act;
    private String url = "";

    public Update(Activity act) {
        this.act = act;
    }

    /** 清单里的 versionName。 */
    public String currentVersion() {
        // Any failure falls back to "0", which parseVer turns into 0, so every valid remote
        // version counts as newer.
        try { return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName; }
        catch (Exception e) { return "0"; }
    }

    /** "1.2.3" → 1002003，每段 0~999、至多 3 段；格式不对返回 0。 */
    public static long parseVer(String v) {
        if (v == null) return 0;
        // The -1 limit keeps empty trailing parts, so "1.2." fails the digit check instead of
        // passing as "1.2".
        String[] p = v.trim().split("\\.", -1);
        if (p.length > 3) return 0;
        long n = 0;
        for (int i = 0; i < 3; i++) {
            int x = 0;
            if (i < p.length) {
                if (!p[i].matches("\\d{1,3}")) return 0;
                x = Integer.parseInt(p[i]);
            }
            // For "1.2": 1, then 1002, then 1002000, since a missing part counts as 0.
            n = n * 1000 + x;
        }
        return n;
    }

    /** 后台查线上最新版，主线程回调；quiet=false 时失败原因弹 toast。 */
    public void queryLatest(boolean quiet, Cb cb) {
        new Thread(() -> {
            String ver = null, err = null;
            Api.R r = Api.call("GET", "/api/version", null, null);
            if (!r.ok) err = "检查更新失败：" + r.msg;
            else if (parseVer(r.body.optString("version")) == 0) err = "检查更新失败：版本号不对";
            else {
                ver = r.body.optString("version");
                url = r.body.optString("url", "");
            }
            final String fv = ver, fe = err;
            act.runOnUiThread(() -> {
                if (fv == null && !quiet) toast(fe);
                // The callback runs on failure too, with null and code 0, after any toast.
                cb.on(fv, parseVer(fv));
            });
        }).start();
    }

    /** quiet（启动时）：只有有新版才出声；按钮点的：新版弹窗，否则提示已是最新或失败原因。 */
    public void check(boolean quiet) {
        queryLatest(quiet, (ver, code) -> {
            // Failures were already toasted by queryLatest unless quiet.
            if (ver == null) return;
            String cur = currentVersion();
            if (code > parseVer(cur)) {
                new AlertDialog.Builder(act).setTitle("发现新版本 v" + ver)
                        .setMessage("当前 v" + cur + "，线上 v" + ver + "。下载新版安装包？")
                        .setNegativeButton("以后再说", null)
                        .setPositiveButton("下载", (d, w) -> act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                        .show();
            } else if (!quiet) toast("已是最新 v" + cur);
        });
    }

    private void toast(String s) { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); }
}
