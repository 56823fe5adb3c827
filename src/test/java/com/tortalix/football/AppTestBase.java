package com.tortalix.football;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tortalix.football.activity_fragment.ActivityMain;
import com.tortalix.football.activity_fragment.cai.FragmentGetCaiDou;
import com.tortalix.football.data.DataModel;
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.kernel.DataParse;
import com.tortalix.football.kernel.KernelManager;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.BackendStandIn;
import standin.WeixinTokenStandIn;

/** Starts the stand-ins and ActivityMain as the launcher does, and drives the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendStandIn backend;
    protected ActivityController<ActivityMain> controller;
    protected ActivityMain activity;

    @Before
    public void startStandIns() throws Exception {
        backend = BackendStandIn.start();
        WeixinTokenStandIn.start();
        // The user cache is static; a new test is a new install.
        Field cached = DataModel.UserInfo.class.getDeclaredField("sMyInfo");
        cached.setAccessible(true);
        cached.set(null, null);
        // Set before any helper runs, because logIn and isFirstStart use KernelManager before the
        // activity sets the context.
        KernelManager._GetObject().setContext(RuntimeEnvironment.getApplication());
    }

    /** Posts straight to the backend stand-in, as the app would, and returns its reply. */
    protected static JSONObject post(RequestParams params) throws Exception {
        // This is the same endpoint the app posts to. The body is the params' string form, and the
        // reply is read back as one JSON object.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example:88/appV2/Json.ashx").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(params.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers a user with the stand-in (password "password1") and keeps the login as the app does. */
    protected void logIn(String mobile) throws Exception {
        DataParse.parseUserLogin(register(mobile));
    }

    protected JSONObject register(String mobile) throws Exception {
        // The code must be requested first so that the backend has one to return for type 2.
        post(DataPackage.getCheckCode(mobile, 2));
        DataModel.RegistSubmit submit = new DataModel.RegistSubmit();
        submit.tcPhoneNum = mobile;
        submit.tcCheckCode = backend.smsCode(mobile, 2);
        // Takes the mobile digits from index 7 on, e.g. "13900000010" gives "user0010".
        submit.tcNickName = "user" + mobile.substring(7);
        submit.tcPassword = "password1";
        return post(DataPackage.userRegist(submit));
    }

    protected ActivityMain launch() {
        // setup() runs create, start and resume, and idle() then runs the queued work.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Recreates the activity, as a rotation does, with the screens it showed. */
    protected void recreate() {
        // This goes through the save and restore path, so the fragment manager brings back the
        // shown screens.
        controller.recreate();
        activity = controller.get();
        idle();
    }

    /** Launches as any start after the first, with no guide. */
    protected ActivityMain launchPastGuide() {
        // Consumes the first-start flag so that the guide is not shown.
        KernelManager._GetObject().isFirstStart();
        return launch();
    }

    /** Launches for a new logged-in user and closes the daily beans that it is offered first. */
    protected ActivityMain launchLoggedIn(String mobile) throws Exception {
        logIn(mobile);
        launchPastGuide();
        // A new logged-in user is offered the daily beans page first.
        waitFor(() -> top() instanceof FragmentGetCaiDou);
        tap(R.id.ID_BTN_CLOSE);
        return activity;
    }

    /** Shows a new user's daily beans, logs out behind them and taps Get, which asks for a login. */
    protected void tapGetLoggedOut(String mobile) throws Exception {
        logIn(mobile);
        launchPastGuide();
        waitFor(() -> top() instanceof FragmentGetCaiDou);
        // Logged out after the page is shown, so Get sees no user.
        DataModel.UserInfo.getUserInfo().logout();
        tap(R.id.ID_BTN_GET);
    }

    protected static void idle() {
        // Runs everything queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, where the async replies land, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 15 s. Each round runs the looper, then sleeps 20 ms so that the HTTP
        // threads can post their replies.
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

    /** Taps a tab and returns the list of the page it shows. */
    protected ListView pageList(int bar) {
        tap(bar);
        ViewPager pager = (ViewPager) find(R.id.ID_VIEWPAGER);
        return (ListView) pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.ID_LIST_VIEW);
    }

    protected View find(int id) {
        // Searches only inside the fragment on top of the container.
        return top().getView().findViewById(id);
    }

    protected void tap(int id) {
        find(id).performClick();
        idle();
    }

    /**
     * Sets the text without running the looper; the next tap does that.
     */
    protected void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /** Drags a finger over the list through these heights, from down to up. */
    protected static void drag(ListView list, int... ys) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            // The first height is the DOWN, the last is the UP, and the rest are MOVEs, so a
            // single height sends only a DOWN. Events are 10 ms apart at x 100.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, 100, ys[i], 0);
            list.onTouchEvent(event);
            event.recycle();
        }
    }

    /** The texts of each row the list shows, one string a row. */
    protected static List<String> rows(ListView list) {
        // Lays the list out at 480 by 4000 px without a window, so that child rows exist and have
        // heights.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Zero-height rows, such as a collapsed list header, are skipped.
            if (list.getChildAt(i).getHeight() == 0) {
                continue;
            }
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            // A row with no visible text gives "".
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view, and everything it contains, adds no text.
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
