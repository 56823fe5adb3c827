package com.tortalix.football;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalix.football.activity_fragment.ActivityMain;
import com.tortalix.football.activity_fragment.publics.FragmentStart;
import com.tortalix.football.data.DataModel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.BackendStandIn;
import standin.WeixinTokenStandIn;

/** Starts the stand-ins and ActivityMain as the launcher does, and drives the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendStandIn backend;
    protected ActivityMain activity;

    @Before
    public void startStandIns() throws Exception {
        backend = BackendStandIn.start();
        WeixinTokenStandIn.start();
        // The user cache is static; a new test is a new install.
        Field cached = DataModel.UserInfo.class.getDeclaredField("sMyInfo");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    protected ActivityMain launch() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return activity;
    }

    /** Launches and leaves the first start's guide with the back key. */
    protected ActivityMain launchPastGuide() {
        launch();
        if (top() instanceof FragmentStart) {
            activity.onBackPressed();
            idle();
        }
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, where the async replies land, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            idle();
            Thread.sleep(20);
        }
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected View find(int id) {
        return top().getView().findViewById(id);
    }

    protected void tap(int id) {
        find(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /** The texts of each row the list shows, one string a row. */
    protected static List<String> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getHeight() == 0) {
                continue;
            }
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
