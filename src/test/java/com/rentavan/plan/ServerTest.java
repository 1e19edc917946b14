/*
 * Drives login, round upload, the leaderboard, the update check and gist sync against a PlanServer
 * that is started once per class on a port the OS picks. Before each test, the plan.server and
 * plan.gist system properties point the client code at that server, and a fresh Robolectric
 * Activity serves as context. Network results arrive off the main thread, so waitFor idles the
 * main looper and polls a condition for up to ten seconds. The helpers find, edits and click walk
 * a dialog's view tree and match views by exact text.
 */
package com.rentavan.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PlanServer;

/** Jobs 19, 20, 21, 23 and 25 against the stand-in server (stubs/PlanServer.java) on a free port. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * Shared by every test in the class; startServer creates it and stopServer shuts it down.
     */
    private static HttpServer server;
    private static String base;
    private Activity act;

    @BeforeClass public static void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and base is built from the address actually
        // bound, so runs never clash over a fixed port.
        server = PlanServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A delay of 0 stops the server at once without waiting for open exchanges.
     */
    @AfterClass public static void stopServer() { server.stop(0); }

    @Before public void setUp() {
        // Reset before every test, so any client code that reads these properties targets this
        // server; the update test later overrides plan.server itself.
        System.setProperty("plan.server", base);
        System.setProperty("plan.gist", base + "/gists");
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test public void registerThenLogInThroughLoginView() {
        View root = openLogin();
        // The status line is taken as the first non-edit TextView whose text is empty when the
        // dialog opens, so another empty label placed earlier in the layout would break these
        // checks.
        TextView status = (TextView) find(root, "").get(0);
        EditText[] in = edits(root);
        // With both fields empty, the status is asserted right after the click with no waitFor, so
        // this validation must set the status synchronously.
        click(root, "登录");
        assertEquals("用户名不能为空", status.getText().toString());
        // A three-character password passes the name check but fails the four-character minimum.
        in[0].setText("小明"); in[1].setText("abc");
        click(root, "登录");
        assertEquals("密码至少 4 位", status.getText().toString());

        in[1].setText("abcd");
        // The register-and-log-in button clicked next must be present once this switch is made.
        click(root, "没有账号？点这里注册");
        click(root, "注册并登录");
        // Registration goes over HTTP, so the test polls until the saved Account reports logged
        // in.
        waitFor(() -> Account.load(act).loggedIn());
        assertEquals("小明", Account.load(act).username);

        // After the account is cleared the dialog is reopened, and the view references are looked
        // up again because the old ones belong to the earlier dialog.
        Account.clear(act);
        root = openLogin();
        final TextView st = (TextView) find(root, "").get(0);
        in = edits(root);
        // A password one character off is rejected by the server, and the message reaches the
        // status line asynchronously.
        in[0].setText("小明"); in[1].setText("abce");
        click(root, "登录");
        waitFor(() -> st.getText().toString().equals("用户名或密码不对"));
        in[1].setText("abcd");
        click(root, "登录");
        waitFor(() -> Account.load(act).loggedIn());
    }

    @Test public void finishedEngRoundIsUploadedOnceAndTheMissGoesToHard() throws Exception {
        // logIn registers this user through Api directly, so the round is posted under a known
        // token.
        Account a = logIn("english");
        Store store = new Store(act);
        EngView ev = new EngView(act, store);
        ev.openList(Arrays.asList("abandon"), "练旧词");
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(root, "拼写");
        // "abandn" is one letter short of the seven in "abandon", which gives the near-miss hint
        // asserted next; nearHint is also checked for the one-extra-letter case.
        edits(root)[0].setText("abandn");
        click(root, "确认");
        assertEquals(1, find(root, "✗ 差一点。少了一个字母（共 7 个字母）").size());
        assertEquals("多了一个字母（共 7 个字母）", EngTrain.nearHint("abandoon", "abandon"));
        // Opening the summary queues the round for upload; once the pending queue is empty, the
        // missed word must sit at hard level 1 under its "eng:" key.
        click(root, "看总结");
        waitFor(() -> store.pendingEngRounds().isEmpty());
        assertEquals(Integer.valueOf(1), store.hardLevel("eng:abandon"));

        Store.EngRound r = store.engRounds(null).get(0);
        // Posting the same round again, with the same rev, must be refused with ignored set, and
        // the board must still show one round with 0 right and 1 wrong.
        Api.R again = Api.postRound(a.token, r.right, r.wrong, r.ms, r.started, r.rev);
        assertFalse(again.ok);
        assertTrue(again.body.optBoolean("ignored"));
        String board = Api.board(a.token).body.getJSONArray("board").toString();
        assertTrue(board, board.contains("\"username\":\"english\",\"rounds\":1,\"right\":0,\"wrong\":1"));
    }

    @Test public void boardViewListsTheUserOrItsFailure() {
        Account a = logIn("榜上有名");
        // 7 right and 2 wrong give 7/9 = 77.8%, which the row shows as 77%, so the percentage is
        // truncated rather than rounded.
        assertTrue(Api.postRound(a.token, 7, 2, 1000, 1, "r1").ok);
        new BoardView(act).show();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor(() -> !find(root, "榜上有名（我）").isEmpty());
        assertTrue(!find(root, "答对 7 题 · 1 轮 · 正确率 77%").isEmpty());

        // With a token the server does not know saved, the next board load must show the
        // expired-login message instead of a list.
        a.token = "stale"; a.save(act);
        new BoardView(act).show();
        View root2 = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor(() -> !find(root2, "登录已失效，请重新登录").isEmpty());
    }

    @Test public void updateOffersNewerSaysLatestOrTheFailure() throws Exception {
        Update u = new Update(act);
        assertEquals("1.0.0", u.currentVersion());
        // The stub.latest property sets the latest version the test expects the server to report;
        // 1.10.0 outranks 1.0.0 only when each part compares as a number.
        System.setProperty("stub.latest", "1.10.0");
        u.check(false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the offer must start an ACTION_VIEW intent for that version's APK under base.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(base + "/download/plan-1.10.0.apk", view.getDataString());

        System.setProperty("stub.latest", "1.0.0");
        // With the server on the same version, check(true) shows nothing and check(false) shows
        // exactly one up-to-date toast, so the true flag silences that case.
        u.check(true);
        u.check(false);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("已是最新 v1.0.0", ShadowToast.getTextOfLatestToast());

        // Binding a ServerSocket and closing it at once yields a port with nothing listening, so
        // the next query fails to connect.
        try (ServerSocket s = new ServerSocket(0)) { System.setProperty("plan.server", "http://127.0.0.1:" + s.getLocalPort()); }
        String[] got = {"?"};
        // got starts as "?", so the wait ends only after the callback has delivered a null
        // version; the failure adds a toast but no dialog beyond the first offer.
        u.queryLatest(false, (ver, code) -> got[0] = ver);
        waitFor(() -> got[0] == null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("检查更新失败"));
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test public void parseVerFollowsVersionOrder() {
        // 1.2.3 below 1.10.0 shows that parts compare numerically, 2.0 equal to 2.0.0 shows that a
        // missing part counts as zero, and "v1.x" and "" both give 0.
        assertTrue(Update.parseVer("1.2.3") < Update.parseVer("1.10.0"));
        assertTrue(Update.parseVer("1.9") < Update.parseVer("1.9.1"));
        assertEquals(Update.parseVer("2.0"), Update.parseVer("2.0.0"));
        assertEquals(0, Update.parseVer("v1.x"));
        assertEquals(0, Update.parseVer(""));
    }

    @Test public void gistPushThenPullReturnsTheJson() {
        // With a null id the first push creates a gist and returns its id; the second push from
        // the same object must return that id, so it updates the gist instead of making a new one.
        GistSync g = new GistSync("tok", null);
        String id = g.push("{\"done\":{\"a\":true}}");
        // getLastError is the failure message, so a failed push reports its cause.
        assertNotNull(g.getLastError(), id);
        assertEquals("{\"done\":{\"a\":true}}", new GistSync("tok", id).pull());
        assertEquals(id, g.push("{\"done\":{\"b\":true}}"));
        assertEquals("{\"done\":{\"b\":true}}", new GistSync("tok", id).pull());
        assertNull(new GistSync("tok", "nope").pull());
    }

    @Test public void mergeUnitesTicksTakesLargerTimingAndLevelKeepsLocalNote() throws Exception {
        // The first argument acts as local: done flags are ORed so true wins even against a remote
        // false, timing and hard take the larger value (9 over 5, 3 over 1), and notes keep the
        // local text.
        JSONObject m = new JSONObject(GistSync.merge(
                "{\"done\":{\"a\":true},\"timing\":{\"t\":9},\"hard\":{\"h\":1},\"notes\":{\"n\":\"mine\"}}",
                "{\"done\":{\"a\":false,\"b\":true},\"timing\":{\"t\":5},\"hard\":{\"h\":3},\"notes\":{\"n\":\"theirs\"}}"));
        assertTrue(m.getJSONObject("done").getBoolean("a") && m.getJSONObject("done").getBoolean("b"));
        assertEquals(9, m.getJSONObject("timing").getLong("t"));
        assertEquals(3, m.getJSONObject("hard").getLong("h"));
        assertEquals("mine", m.getJSONObject("notes").getString("n"));
    }

    /**
     * Registers through Api, bypassing LoginView, and saves the returned uid and token as the
     * current account.
     */
    private Account logIn(String name) {
        JSONObject b = Api.register(name, "abcd").body;
        Account a = new Account();
        a.uid = b.optString("uid"); a.username = name; a.token = b.optString("token");
        a.save(act);
        return a;
    }

    private View openLogin() {
        new LoginView(act).show();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Each pass idles the main looper so posted callbacks run, then tests the condition, fails
     * once 10 s have passed, and sleeps 20 ms to let worker threads make progress.
     */
    private void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * EditTexts are skipped so typed input never matches a label; matches come back in depth-first
     * layout order.
     */
    private static List<View> find(View v, String text) {
        List<View> out = new ArrayList<>();
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), text));
        return out;
    }

    /**
     * The login tests rely on this depth-first order putting the name field before the password
     * field.
     */
    private static EditText[] edits(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(Arrays.asList(edits(((ViewGroup) v).getChildAt(i))));
        return out.toArray(new EditText[0]);
    }

    /**
     * Clicks the first match and fails with the missing text if there is none.
     */
    private static void click(View root, String text) {
        List<View> vs = find(root, text);
        assertFalse("no view " + text, vs.isEmpty());
        vs.get(0).performClick();
    }
}
