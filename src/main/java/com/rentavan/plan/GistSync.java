/*
 * Stores a study-progress JSON document as one file in a private GitHub Gist and merges two such
 * documents. The blocking push and pull record failures in lastError. The async variants run the
 * same push0 and pull0 on a new thread and post the outcome to the main looper. push0 updates the
 * gist with PUT when an id is known, falls back to POST on 404, and writes the returned id back
 * into the shared gistId field. Every failure becomes a Chinese message through SyncErr, httpMsg,
 * netMsg or brief. The static merge joins two progress documents field by field.
 */
package com.rentavan.plan;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * GistSync —— 把"学习进度 JSON"存进 GitHub Gist 做跨设备同步。
 *
 * 接口：PUT/POST https://api.github.com/gists（系统属性 plan.gist 可改指本机 stand-in，见 stubs/）
 * 鉴权：Authorization: Bearer <token>
 *
 * 对外提供同步版 push/pull（需在后台线程调用），以及异步版 pushAsync/pullAsync（内部新开线程、主线程回调）。
 * 失败时 lastError 写下中文原因；此处绝不抛异常。
 */
public class GistSync {

    /** 异步回调（在主线程回调）：ok=pushAsync 的成功=坐实了哪个 id / pullAsync 的成功=读到的 JSON 正文（Gist 里没这个文件则 null）；fail(msg)=中文错误原因。 */
    public interface Cb {
        void ok(String value);
        void fail(String msg);
    }

    /**
     * Read from the system property when each instance is constructed; gist URLs are built as API
     * + "/" + id.
     */
    private final String API = System.getProperty("plan.gist", "https://api.github.com/gists");
    private static final String FILE = "zsb-progress.json";
    private static final String DESC = "zsb-plan 学习进度（App 自动同步）";
    /**
     * Milliseconds, applied to both connect and read; the netMsg timeout text quotes 15 seconds,
     * so change the two together.
     */
    private static final int TIMEOUT = 15000;

    private final String token;
    /**
     * Empty string means no gist yet. push0 overwrites it after a successful PUT or POST, and
     * under pushAsync that write happens on the worker thread.
     */
    private String gistId;
    /**
     * Only the blocking push and pull set this; the async variants report through Cb and leave it
     * untouched.
     */
    private String lastError;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** 内部受检异常，只携带已转换好的中文消息。 */
    private static class SyncErr extends Exception {
        private static final long serialVersionUID = 1L;
        SyncErr(String m) { super(m); }
    }

    /** 一次 HTTP 请求的结果（code + 正文）。 */
    private static class Resp {
        int code;
        String body = "";
    }

    public GistSync(String token, String gistId) {
        // A null token becomes "", so push0 and pull0 reject it with their isEmpty check before
        // any network call.
        this.token = (token == null) ? "" : token.trim();
        this.gistId = (gistId == null) ? "" : gistId.trim();
    }

    public String getGistId() { return gistId; }
    public String getLastError() { return lastError; }
    public boolean hasGist() { return gistId != null && !gistId.isEmpty(); }

    /** 异步推送：新开线程跑 push0，结果在主线程回调 */
    public void pushAsync(final String json, final Cb cb) {
        // A null callback is swapped for a no-op, so the posted Runnable never needs a null check.
        final Cb c = (cb != null) ? cb : new Cb() { public void ok(String s) {} public void fail(String m) {} };
        new Thread(new Runnable() {
            public void run() {
                String id = null; String err = null;
                // Catching Throwable as well as SyncErr means the thread always reaches ui.post,
                // even on runtime errors.
                try { id = push0(json); } catch (SyncErr e) { err = e.getMessage(); } catch (Throwable e) { err = "同步出错：" + brief(e); }
                final String fid = id; final String ferr = err;
                ui.post(new Runnable() {
                    public void run() {
                        // Success is judged by a non-empty id. A null or empty id with no message
                        // still reports failure, using a generic text.
                        if (fid != null && !fid.isEmpty()) c.ok(fid);
                        else c.fail(ferr != null ? ferr : "同步失败");
                    }
                });
            }
        }, "zsb-gist-push").start();
    }

    /** 异步拉取：新开线程跑 pull0，结果在主线程回调 */
    public void pullAsync(final Cb cb) {
        final Cb c = (cb != null) ? cb : new Cb() { public void ok(String s) {} public void fail(String m) {} };
        new Thread(new Runnable() {
            public void run() {
                String body = null; String err = null;
                try { body = pull0(); } catch (SyncErr e) { err = e.getMessage(); } catch (Throwable e) { err = "读取出错：" + brief(e); }
                final String fbody = body; final String ferr = err;
                ui.post(new Runnable() {
                    public void run() {
                        // Success is judged by the absence of an error, because a null body is a
                        // valid "no progress stored yet" result.
                        if (ferr == null) c.ok(fbody); else c.fail(ferr);
                    }
                });
            }
        }, "zsb-gist-pull").start();
    }

    /** 同步推送进度 JSON 到 Gist。返回实际使用/坐实的 gistId；失败返回 null 并写 lastError。 */
    public String push(String json) {
        // Cleared first, so a message from an earlier failed call is not left behind after a
        // success.
        lastError = null;
        try { return push0(json); }
        catch (SyncErr e) { lastError = e.getMessage(); return null; }
        catch (Throwable e) { lastError = "同步出错：" + brief(e); return null; }
    }

    /** 同步拉取进度原文：JSON 字符串；Gist 还没这个文件返回 null（不是错）。失败返回 null 并写 lastError。 */
    public String pull() {
        lastError = null;
        try { return pull0(); }
        catch (SyncErr e) { lastError = e.getMessage(); return null; }
        catch (Throwable e) { lastError = "读取出错：" + brief(e); return null; }
    }

    /** push 的真正逻辑，失败抛 SyncErr(中文)。 */
    private String push0(String json) throws SyncErr {
        if (token.isEmpty()) throw new SyncErr("还没填 GitHub Token");

        // Null or blank input is uploaded as "{}", so the gist file always gets some content.
        String content = (json == null || json.trim().isEmpty()) ? "{}" : json;
        JSONObject inner = new JSONObject();
        JSONObject files = new JSONObject();
        try {
            inner.put("content", content);
            files.put(FILE, inner);
        } catch (Throwable t) {
            throw new SyncErr("进度内容无法编码成 JSON");
        }

        if (hasGist()) {
            // 更新已有 Gist：PUT /gists/{id}
            JSONObject body = new JSONObject();
            try { body.put("files", files); } catch (Throwable t) { throw new SyncErr("请求体构造失败"); }
            try {
                Resp r = send("PUT", API + "/" + gistId, body.toString());
                if (r.code == 200 || r.code == 201) {
                    String id = idOf(r.body);
                    // The id from the response replaces the current one only when present;
                    // otherwise the existing id is kept and returned.
                    if (id != null && !id.isEmpty()) gistId = id;
                    return gistId;
                }
                // Only 404 continues. A deleted or wrong id falls through to POST, e.g. PUT 404,
                // then POST 201, then the new id replaces gistId.
                if (r.code != 404) throw new SyncErr(httpMsg(r.code, r.body));
                // 404：fall through 到 POST 新建
            } catch (SyncErr e) {
                // Rethrown as is, so the generic catch below does not rewrap it as a network
                // message.
                throw e;
            } catch (Throwable t) {
                throw new SyncErr(netMsg(t));
            }
        }

        // 新建 Gist：POST /gists
        JSONObject body = new JSONObject();
        try {
            body.put("description", DESC);
            body.put("public", false);
            body.put("files", files);
        } catch (Throwable t) { throw new SyncErr("请求体构造失败"); }
        try {
            Resp r = send("POST", API, body.toString());
            if (r.code == 201 || r.code == 200) {
                String id = idOf(r.body);
                // A success code without an id counts as a failure, since later pushes and pulls
                // need the id.
                if (id == null || id.isEmpty()) throw new SyncErr("云端没返回 gist id");
                gistId = id;
                return gistId;
            }
            throw new SyncErr(httpMsg(r.code, r.body));
        } catch (SyncErr e) {
            throw e;
        } catch (Throwable t) {
            throw new SyncErr(netMsg(t));
        }
    }

    /** pull 的真正逻辑，失败抛 SyncErr(中文)。 */
    private String pull0() throws SyncErr {
        if (token.isEmpty()) throw new SyncErr("还没填 GitHub Token");
        // With no gist id there is nothing to read, so this returns the same null as "file
        // missing" rather than an error.
        if (!hasGist()) return null;

        Resp r;
        // IOExceptions from send, such as timeouts or DNS failures, become the message chosen by
        // netMsg.
        try { r = send("GET", API + "/" + gistId, null); }
        catch (Throwable t) { throw new SyncErr(netMsg(t)); }

        // 404 means the gist no longer exists, treated like an empty store.
        if (r.code == 404) return null;        // 不存在 → 不是错，返回 null
        if (r.code != 200) throw new SyncErr(httpMsg(r.code, r.body));

        try {
            JSONObject root = new JSONObject(r.body);
            JSONObject files = root.optJSONObject("files");
            // A missing files object, missing progress file, or absent or null content each yield
            // null instead of an error.
            if (files == null) return null;
            JSONObject f = files.optJSONObject(FILE);
            if (f == null) return null;
            if (!f.has("content") || f.isNull("content")) return null;
            return f.optString("content", null);
        } catch (Throwable t) {
            throw new SyncErr("云端返回内容不是合法 JSON");
        }
    }

    /** 发一个 HTTP 请求；不会抛 HTTP 错误码异常（非 2xx 走 errorStream 读正文）。 */
    private Resp send(String method, String url, String body) throws IOException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Accept", "application/vnd.github+json");
            c.setRequestProperty("User-Agent", "zsb-app");
            c.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            c.setUseCaches(false);
            // The body and its headers are written only when non-null, so GET sends nothing.
            // setDoOutput must come before getOutputStream.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                try { os.write(body.getBytes("UTF-8")); os.flush(); } finally { os.close(); }
            }
            Resp r = new Resp();
            // For non-2xx codes getInputStream would throw, so the error stream is read instead.
            // getErrorStream can be null, giving "".
            r.code = c.getResponseCode();
            InputStream is = null;
            try {
                if (r.code >= 200 && r.code < 300) is = c.getInputStream();
                else is = c.getErrorStream();
                r.body = (is == null) ? "" : readAll(is);
            } catch (IOException ignore) {
                // 读正文失败也无所谓，给空正文，错误主要看 code
            } finally {
                if (is != null) { try { is.close(); } catch (IOException ig) { } }
            }
            return r;
        } finally {
            // Disconnects even when connecting or writing throws; those IOExceptions still
            // propagate to the caller.
            if (c != null) c.disconnect();
        }
    }

    /** 从流读完全部正文（UTF-8）。 */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        // Bytes are decoded only after the whole stream is collected, so a multibyte UTF-8
        // character split across two 8192-byte reads decodes correctly.
        return new String(bo.toByteArray(), "UTF-8");
    }

    /** 从 Gist 返回 JSON 里取 id */
    private static String idOf(String body) {
        if (body == null || body.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(body);
            // A missing or null id, or an unparsable body, gives null and leaves the decision to
            // the caller.
            return o.has("id") && !o.isNull("id") ? o.optString("id", null) : null;
        } catch (Throwable t) { return null; }
    }

    /** HTTP 错误码 → 跟进的中文（尽量附上 GitHub 返回的 message 摘要）。 */
    static String httpMsg(int code, String body) {
        String detail = "";
        if (body != null && !body.isEmpty()) {
            try {
                JSONObject o = new JSONObject(body);
                if (o.has("message") && !o.isNull("message")) detail = o.optString("message", "");
            } catch (Throwable ignore) { }
            if (detail.length() > 120) detail = detail.substring(0, 120) + "…";
        }
        String msg;
        if (code == 401) msg = "Token 无效或已过期（401），去 GitHub 设置里重新生成一个带 gist 权限的 token";
        else if (code == 403) msg = "GitHub 拒绝了请求（403）：token 缺 gist 权限，或请求太频繁被限流，稍再试";
        else if (code == 404) msg = "找不到这个 Gist（404），检查 Gist ID 是否贴错";
        else if (code == 422) msg = "云端不接受这次提交（422），进度内容可能过大或格式不对";
        else if (code >= 500) msg = "GitHub 服务器出错（" + code + "），过一会儿再试";
        else msg = "请求失败（HTTP " + code + "）";
        if (!detail.isEmpty()) msg += "；" + detail;
        return msg;
    }

    /** 异常 → 中文 */
    private static String netMsg(Throwable t) {
        // SocketTimeoutException, UnknownHostException and SSLException are all IOException
        // subclasses, so these checks must stay ahead of the generic IOException branch.
        if (t instanceof SocketTimeoutException) return "连接超时（15 秒），网络不稳或 GitHub 暂时连不上，换个网络再试";
        if (t instanceof UnknownHostException) return "域名解析失败，检查手机是否联网";
        if (t instanceof SSLException) return "HTTPS 连接失败（SSL），可能是系统时间不对或网络被劫持";
        if (t instanceof IOException) {
            String m = t.getMessage();
            return "网络请求失败" + ((m == null || m.isEmpty()) ? "" : "：" + brief(t));
        }
        return "请求异常：" + brief(t);
    }

    /** "异常类名(消息)" 简写。 */
    private static String brief(Throwable t) {
        if (t == null) return "未知错误";
        String m = t.getMessage();
        if (m == null) m = "";
        // For example, an IOException with a 100-char message becomes "IOException(" plus the
        // first 80 chars and "…)".
        if (m.length() > 80) m = m.substring(0, 80) + "…";
        return t.getClass().getSimpleName() + (m.isEmpty() ? "" : "(" + m + ")");
    }

    /* ================================================================
       两份 Gist JSON 的合并规则（纯函数）
       ================================================================ */

    /** 把两份进度 JSON 按安全规则合并成一份，吃得了历史导出的"纯 state"和带包装的 {_app,state}。 */
    public static String merge(String localJson, String remoteJson) {
        JSONObject L = parseObj(localJson);
        JSONObject R = parseObj(remoteJson);
        JSONObject ls = stateOf(L);
        JSONObject rs = stateOf(R);
        // If either input was wrapped, the output is wrapped too. For example, a local bare state
        // merged with a remote {_app,state} returns a new wrapper with a fresh _exportedAt.
        boolean wrapped = (L != null && L.optJSONObject("state") != null) || (R != null && R.optJSONObject("state") != null);
        JSONObject mergedState;
        // When only one side exists, it is deep-copied unchanged: no field rules are applied and
        // no updatedAt is added.
        if (ls == null && rs == null) mergedState = new JSONObject();
        else if (ls == null) mergedState = copy(rs);
        else if (rs == null) mergedState = copy(ls);
        else mergedState = mergeState(ls, rs);
        try {
            if (!wrapped) return mergedState.toString();
            JSONObject web = new JSONObject();
            web.put("_app", "zsb-plan");
            web.put("_version", 1);
            web.put("_exportedAt", nowIso());
            web.put("state", mergedState);
            return web.toString();
        } catch (Throwable e) {
            // If building the wrapper fails, the bare merged state is returned instead.
            return mergedState.toString();
        }
    }

    /** 两份 state 都是单对象：按字段逐个安全合并。 */
    private static JSONObject mergeState(JSONObject A, JSONObject B) {
        // A is the local side. Known fields are filled first, so the copyRest calls skip them. A
        // known key whose value is not an object on either side is dropped.
        JSONObject M = new JSONObject();
        unionBool(M, "done", A, B);
        unionBool(M, "completed", A, B);
        unionBool(M, "star", A, B);
        maxNum(M, "hard", A, B);
        maxNum(M, "timing", A, B);
        mergeText(M, "notes", A, B);
        mergeWrong(M, "wrong", A, B);
        // For an unknown key present on both sides, A's value wins because A's keys are copied
        // first.
        copyRest(M, A, B);
        copyRest(M, B, A);
        // Because isKnown excludes updatedAt from copyRest, the merged state always carries the
        // merge time, never either input's value.
        try { M.put("updatedAt", nowIso()); } catch (Throwable ignore) { }
        return M;
    }

    /** 布尔字段按键并集，只保留"真"，绝不丢掉已勾完成。 */
    private static void unionBool(JSONObject M, String key, JSONObject A, JSONObject B) {
        JSONObject a = sub(A, key);
        JSONObject b = sub(B, key);
        if (a == null && b == null) return;
        JSONObject out = new JSONObject();
        try {
            // Only true values survive. For example, A {x:true,y:false} and B {y:true} give
            // {x:true,y:true}, and a key false on both sides disappears.
            if (a != null) { for (Iterator<String> it = a.keys(); it.hasNext();) { String k = it.next(); if (a.optBoolean(k, false)) out.put(k, true); } }
            if (b != null) { for (Iterator<String> it = b.keys(); it.hasNext();) { String k = it.next(); if (b.optBoolean(k, false)) out.put(k, true); } }
            M.put(key, out);
        } catch (Throwable e) { }
    }

    /** 数字字段按键取较大：两边都有取大，只有一边带上过来。 */
    private static void maxNum(JSONObject M, String key, JSONObject A, JSONObject B) {
        JSONObject a = sub(A, key);
        JSONObject b = sub(B, key);
        if (a == null && b == null) return;
        JSONObject out = new JSONObject();
        try {
            // Values go through optLong, so non-numeric values become 0 and fractions are
            // truncated. For example, A {q1:3} and B {q1:5,q2:2} give {q1:5,q2:2}.
            if (a != null) { for (Iterator<String> it = a.keys(); it.hasNext();) { String k = it.next(); out.put(k, a.optLong(k, 0L)); } }
            if (b != null) {
                for (Iterator<String> it = b.keys(); it.hasNext();) {
                    String k = it.next(); long v = b.optLong(k, 0L);
                    if (!out.has(k) || v > out.optLong(k, 0L)) out.put(k, v);
                }
            }
            M.put(key, out);
        } catch (Throwable e) { }
    }

    /** notes：两边按键都有就以 A 为准；只一边就带上；A 的空串不冲掉 B 本有的非空内容。 */
    private static void mergeText(JSONObject M, String key, JSONObject A, JSONObject B) {
        JSONObject a = sub(A, key);
        JSONObject b = sub(B, key);
        if (a == null && b == null) return;
        JSONObject out = new JSONObject();
        try {
            // B's non-empty notes go in first, then A overwrites. An empty A value is kept only
            // when B had no non-empty note. For example, A {n1:"",n2:"hi"} and B {n1:"old",n2:"x"}
            // give {n1:"old",n2:"hi"}.
            if (b != null) for (Iterator<String> it = b.keys(); it.hasNext();) {
                String k = it.next(); String v = strOf(b, k);
                if (v != null && !v.isEmpty()) out.put(k, v);
            }
            if (a != null) for (Iterator<String> it = a.keys(); it.hasNext();) {
                String k = it.next(); String v = strOf(a, k);
                if (v == null) continue;
                String cur = strOf(out, k);
                if (v.isEmpty() && cur != null) { if (cur.isEmpty()) out.put(k, v); }
                else out.put(k, v);
            }
            M.put(key, out);
        } catch (Throwable e) { }
    }

    /** wrong（错题记录）：按键合并，n 与 ts 取较大值（n 至少为 1），s/q 取第一个非空；两边都无则不写。 */
    private static void mergeWrong(JSONObject M, String key, JSONObject A, JSONObject B) {
        JSONObject a = sub(A, key);
        JSONObject b = sub(B, key);
        if (a == null && b == null) return;
        JSONObject out = new JSONObject();
        try {
            HashSet<String> keys = new HashSet<String>();
            if (a != null) for (Iterator<String> it = a.keys(); it.hasNext();) keys.add(it.next());
            if (b != null) for (Iterator<String> it = b.keys(); it.hasNext();) keys.add(it.next());
            // Keys from both sides are joined; entries that are objects on neither side are
            // skipped, and fields other than n, ts, s and q are dropped. For example, A
            // {n:2,ts:100,s:""} and B {n:5,ts:90,s:"ch3"} give {n:5,ts:100,s:"ch3",q:""}.
            for (String k : keys) {
                JSONObject ea = a == null ? null : a.optJSONObject(k);
                JSONObject eb = b == null ? null : b.optJSONObject(k);
                if (ea == null && eb == null) continue;
                JSONObject e = new JSONObject();
                long nA = ea == null ? 0 : ea.optLong("n", 0);
                long nB = eb == null ? 0 : eb.optLong("n", 0);
                long ts = Math.max(ea == null ? 0 : ea.optLong("ts", 0), eb == null ? 0 : eb.optLong("ts", 0));
                long n = Math.max(nA, nB);
                // Entries whose counts are missing or zero on both sides still record a count of
                // 1.
                if (n <= 0) n = 1;
                e.put("n", n);
                e.put("ts", ts);
                e.put("s", firstNonEmpty(strOf(ea, "s"), strOf(eb, "s")));
                e.put("q", firstNonEmpty(strOf(ea, "q"), strOf(eb, "q")));
                out.put(k, e);
            }
            M.put(key, out);
        } catch (Throwable e) { }
    }

    /** 抄入不认识的字段：只有 M 里还没有这个键才带上。 */
    private static void copyRest(JSONObject M, JSONObject from, JSONObject other) {
        if (from == null) return;
        for (Iterator<String> it = from.keys(); it.hasNext();) {
            String k = it.next();
            // isKnown also blocks the wrapper keys and "state", so wrapper metadata never enters
            // the merged state.
            if (isKnown(k) || M.has(k)) continue;
            try { M.put(k, from.opt(k)); } catch (Throwable ignore) { }
        }
        if (other == null) return;
        for (Iterator<String> it = other.keys(); it.hasNext();) {
            String k = it.next();
            if (isKnown(k) || M.has(k)) continue;
            try { M.put(k, other.opt(k)); } catch (Throwable ignore) { }
        }
    }

    private static boolean isKnown(String k) {
        return "done".equals(k) || "completed".equals(k) || "star".equals(k) || "notes".equals(k) || "hard".equals(k)
                || "timing".equals(k) || "wrong".equals(k) || "updatedAt".equals(k)
                || "_app".equals(k) || "_version".equals(k) || "_exportedAt".equals(k) || "state".equals(k);
    }

    /** 解析成 JSONObject（非对象或解析错则 null） */
    private static JSONObject parseObj(String json) {
        if (json == null) return null;
        String s = json.trim();
        // Text that does not start with "{" after trimming, such as an array or "null", is
        // rejected without attempting a parse.
        if (s.length() < 2 || s.charAt(0) != '{') return null;
        try { return new JSONObject(s); } catch (Throwable e) { return null; }
    }

    /** 取出真正的进度对象：带 state 包装就取 state，否则就是自身 */
    private static JSONObject stateOf(JSONObject root) {
        if (root == null) return null;
        JSONObject s = root.optJSONObject("state");
        // A root without an object-valued "state" is treated as the state itself.
        return s != null ? s : root;
    }

    /** 安全取子对象 */
    private static JSONObject sub(JSONObject o, String k) {
        if (o == null || !o.has(k)) return null;
        // A key that is present but not an object yields null, just like an absent key.
        return o.optJSONObject(k);
    }

    /** 安全取字符串：键不存在或 null→null，否则原样字符串 */
    private static String strOf(JSONObject o, String k) {
        if (o == null || !o.has(k)) return null;
        // Non-string values such as numbers come back in their string form through optString.
        try { return o.isNull(k) ? null : o.optString(k, ""); } catch (Throwable e) { return null; }
    }

    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) return a;
        if (b != null && !b.isEmpty()) return b;
        return "";
    }

    private static JSONObject copy(JSONObject o) {
        if (o == null) return new JSONObject();
        // Round-tripping through text gives a deep copy, so the result shares no nested objects
        // with the input.
        try { return new JSONObject(o.toString()); } catch (Throwable e) { return new JSONObject(); }
    }

    /** 当前时间 ISO：yyyy-MM-dd'T'HH:mm:ss */
    private static String nowIso() {
        // Local time without a zone offset. A new formatter is made on each call because
        // SimpleDateFormat instances are not safe to share across threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
