/*
 * Turns blocking HTTP calls to the app server into R results. Each public method builds a JSON
 * body and chooses whether to pass a token, then funnels into call. call opens the connection,
 * sends the request, reads the reply and turns every outcome into an R instead of throwing,
 * including network failure and non-JSON replies. The server base is read from the system property
 * on every call, so a change applies to the next request.
 */
package com.rentavan.plan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 自家服务器的接口：阻塞调用，调用方自己放到后台线程。
 * 服务器地址是系统属性 plan.server（默认本机 http://127.0.0.1:8787，stubs/PlanServer.java 在那里听）。
 */
public class Api {
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 10000;

    /** 一次调用的结果：ok=HTTP 2xx；msg 从不为 null；body 错误回复也解析。 */
    public static class R {
        /**
         * Can be set back to false when a 2xx reply is not valid JSON.
         */
        public boolean ok;
        public String msg = "";
        public JSONObject body = new JSONObject();
    }

    static String server() {
        return System.getProperty("plan.server", "http://127.0.0.1:8787");
    }

    public static R register(String name, String pwd) {
        return call("POST", "/api/register", null, user(name, pwd));
    }

    public static R login(String name, String pwd) {
        return call("POST", "/api/login", null, user(name, pwd));
    }

    /** 上传一轮英语成绩；rev 幂等，已收过的回 ignored=true。 */
    public static R postRound(String token, int right, int wrong, long ms, long started, String rev) {
        JSONObject o = new JSONObject();
        try {
            o.put("right", right); o.put("wrong", wrong); o.put("ms", ms);
            o.put("started", started); o.put("rev", rev);
        } catch (Exception ignored) { }
        return call("POST", "/api/rounds", token, o);
    }

    /** 排行榜：body.board = [{rank, uid, username, rounds, right, wrong}]。 */
    public static R board(String token) {
        return call("GET", "/api/board", token, null);
    }

    private static JSONObject user(String name, String pwd) {
        JSONObject o = new JSONObject();
        try { o.put("username", name); o.put("password", pwd); } catch (Exception ignored) { }
        return o;
    }

    static R call(String method, String path, String token, JSONObject body) {
        R r = new R();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(server() + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            // A null token sends no Authorization header; register and login rely on this.
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            // A null body, as in board, makes a plain request and never opens the output stream.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                try { os.write(body.toString().getBytes("UTF-8")); } finally { os.close(); }
            }
            int code = c.getResponseCode();
            r.ok = code >= 200 && code < 300;
            // Error replies are read from the error stream so their JSON msg can still reach the
            // caller. getErrorStream may return null, in which case text stays empty.
            InputStream is = r.ok ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (is != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n;
                while ((n = is.read(b)) > 0) bo.write(b, 0, n);
                is.close();
                text = new String(bo.toByteArray(), "UTF-8");
            }
            // Example: a 404 with an HTML page fails to parse, but ok is already false, so body
            // stays the empty object and msg falls through to the HTTP 404 text. A 200 with the
            // same page instead returns early, marked as failed.
            try { r.body = new JSONObject(text); }
            catch (Exception e) { if (r.ok) { r.ok = false; r.msg = "服务器返回的内容看不懂"; return r; } }
            // A msg sent by the server wins in either case; a success without one leaves msg
            // empty.
            r.msg = r.body.optString("msg", r.ok ? "" : "服务器出错（HTTP " + code + "）");
        } catch (Exception e) {
            // Any I/O error, bad URL or timeout lands here and overrides whatever partial result
            // was already set.
            r.ok = false;
            r.msg = "连不上服务器，检查网络后再试";
        } finally {
            // Runs on every path, including the early return for unparsable success bodies.
            if (c != null) c.disconnect();
        }
        return r;
    }
}
