package com.rentavan.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity a;
    private Plan plan;
    private int n;

    @Before
    public void launch() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        plan = Plan.parse(new String(a.getAssets().open("plan.json").readAllBytes(), "UTF-8"));
        n = plan.days.size();
    }

    private View root() { return a.getWindow().getDecorView(); }

    static TextView find(View v, String prefix) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        return null;
    }

    private void click(String prefix) {
        TextView t = find(root(), prefix);
        assertNotNull(prefix, t);
        assertTrue(prefix, t.performClick());
        ShadowLooper.idleMainLooper();
    }

    private void tab(String name) { click(name); }

    private String daysLeft() { return find(root(), "剩余 ").getParent() == null ? null
            : ((TextView) ((ViewGroup) find(root(), "剩余 ").getParent()).getChildAt(1)).getText().toString(); }

    private void confirmDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String shownDate() {
        return find(root(), "20").getText().toString().substring(0, 10);
    }

    @Test
    public void launchShowsDaysLeftConfirmedAndTabs() {
        assertEquals(String.valueOf(n), daysLeft());
        assertNotNull(find(root(), "已确认 0 / " + n + " 天"));
        for (String t : new String[] {"今日", "错题库", "全表", "词汇塔", "数据"}) assertNotNull(t, find(root(), t));
    }
}
