/*
 * Checks the settings screen and the in-app web page end to end under Robolectric, reading results
 * through shadows: the last URL a WebView loaded, the next started intent, the latest toast or
 * dialog. The web tests reach a page by clicking a home list row, then drive it from the page's
 * side by calling its JavaScript bridge through reflection. Each intent check takes the next
 * started activity off Robolectric's queue, so the checks must come in the order the app starts
 * those activities.
 */
package com.tortalix.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalix.football.activity_fragment.my.FragmentLogin;
import com.tortalix.football.activity_fragment.my.FragmentSetting;
import com.tortalix.football.activity_fragment.publics.FragmentStart;
import com.tortalix.football.activity_fragment.publics.FragmentWebView;
import com.tortalix.football.data.DataModel;
import com.tortalix.football.kernel.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

public class SettingsWebTest extends AppTestBase {

    /**
     * Looks the view up again on every call rather than caching it, so after a new page opens it
     * returns that page's WebView.
     */
    private WebView web() {
        return (WebView) find(R.id.ID_VIEW_WEB);
    }

    /** Calls the page's `native` bridge as its JavaScript would. */
    private void callBridge(String name, Object... args) throws Exception {
        // Gets the object the app registered under the name "native" with addJavascriptInterface,
        // which is what page script sees as window.native.
        Object bridge = shadowOf(web()).getJavascriptInterface("native");
        // Every public method with a matching name is invoked with the same arguments, so an
        // overload with a different parameter count would make invoke throw and fail the test.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Needed because a public method of a class that is not public, such as an
                // anonymous or nested bridge class, cannot be invoked reflectively from this
                // package otherwise.
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        // Bridge calls may post their work to the main thread; idling the main looper for 300 ms
        // of Robolectric time runs that work, and anything delayed up to 300 ms, before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private Intent sharedIntent() {
        // The app shares through a chooser, so the started intent is ACTION_CHOOSER wrapping the
        // real ACTION_SEND in EXTRA_INTENT; if nothing was started this is null and the next line
        // fails the test.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private void openMatchPage() throws Exception {
        ListView home = (ListView) find(R.id.ID_LIST_VIEW);
        waitFor(() -> home.getAdapter().getCount() > 4);
        // ListView positions count header rows too, so position 3 is not the fourth match.
        home.performItemClick(null, 3, 0);
        idle();
        assertTrue(top() instanceof FragmentWebView);
    }

    @Test
    public void settingsShowTheVersionShareStatementGuideAndLogOut() throws Exception {
        launchLoggedIn("13900000013");
        ListView my = pageList(R.id.ID_BTN_BAR_4);
        // Position 11 of the fourth tab's list is the row that opens settings.
        my.performItemClick(null, 11, 0);
        idle();
        assertTrue(top() instanceof FragmentSetting);
        assertEquals("推彩吧 v2.0.1", ((TextView) find(R.id.ID_TXT_APP_INFO)).getText().toString());

        tap(R.id.ID_LAYOUT_CLEAR_CACHE);
        assertEquals("缓存清理成功", ShadowToast.getTextOfLatestToast());
        tap(R.id.ID_LAYOUT_SHARE);
        assertEquals("推彩吧-球迷赚钱神器! http://wx.sportsapp.example/", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.ID_LAYOUT_SHENGMING);
        assertEquals("http://v2.sportsapp.example/appv2/html5/about/statement.html", shadowOf(web()).getLastLoadedUrl());
        tap(R.id.ID_BTN_LEFT);
        // The guide can be reopened from settings; back must close it before the logout button is
        // reachable.
        tap(R.id.ID_LAYOUT_WELCOME);
        assertTrue(top() instanceof FragmentStart);
        activity.onBackPressed();
        idle();

        tap(R.id.ID_BTN_LOGOUT);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only the positive button logs out; afterwards the user id reads -1 and the logout button
        // is hidden.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-1, DataModel.UserInfo.getUserInfo().ycUserId);
        assertEquals(View.GONE, find(R.id.ID_BTN_LOGOUT).getVisibility());

        tap(R.id.ID_BTN_LEFT);
        // Once logged out, the first row of the fourth tab's list falls back to the login prompt.
        assertEquals("点击登录", rows(my).get(0));
    }

    @Test
    public void theBridgeLogsInClosesAndShares() throws Exception {
        launchPastGuide();
        openMatchPage();
        callBridge("toLogin");
        assertTrue(top() instanceof FragmentLogin);
        activity.onBackPressed();
        idle();

        callBridge("share1", "竞猜", "http://web.example/s1", "1");
        Intent send = sharedIntent();
        assertEquals("竞猜", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://web.example/s1", send.getStringExtra(Intent.EXTRA_TEXT));
        callBridge("share2", "比赛", "http://web.example/s2", "http://web.example/c.png", "1");
        assertEquals("比赛 http://web.example/s2", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        callBridge("finish");
        // finish closes the web page itself, so whatever was under it is on top again.
        assertTrue(!(top() instanceof FragmentWebView));
    }

    @Test
    public void uploadAvatarPicksAnImageUploadsItAndReloadsThePage() throws Exception {
        launchLoggedIn("13900000015");
        openMatchPage();
        FragmentWebView page = (FragmentWebView) top();
        callBridge("uploadAvatar");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The file starts with 0xFF 0xD8, the JPEG start-of-image marker, and is a few bytes long:
        // enough for a picked image the upload can send.
        File image = File.createTempFile("avatar", ".jpg");
        Files.write(image.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
        // Feeds the pick result back to the activity, as if the user had chosen this file in a
        // gallery.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Exactly one reload shows that the page refreshed once after the upload finished, without
        // a new page being opened.
        waitFor(() -> shadowOf(web()).getReloadInvocations() == 1);
        assertSame(page, top());
        // The new avatar URL comes from the backend's upload reply and is stored on the logged-in
        // user.
        assertTrue(DataModel.UserInfo.getUserInfo().ycHead.startsWith("https://api.example:88/upload/"));
    }

    @Test
    public void openwindowLinksOpenANewPageOthersLoadInPlaceAndOutsideOnesOpenTheBrowser() throws Exception {
        launchPastGuide();
        openMatchPage();
        WebView web = web();
        // A link on the page's own host without openwindow loads in the same WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://web.example/a.html");
        assertEquals("http://web.example/a.html", shadowOf(web).getLastLoadedUrl());
        // A link off the page's host opens the system browser even with openwindow, and the
        // current page keeps its URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.org/c.html?openwindow=1");
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/c.html?openwindow=1", browser.getDataString());
        assertSame(web, web());
        assertEquals("http://web.example/a.html", shadowOf(web).getLastLoadedUrl());
        // A same-host link with openwindow opens a new web page, so web() now finds a different
        // WebView with the full URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://web.example/b.html?openwindow=1");
        idle();
        assertEquals("http://web.example/b.html?openwindow=1", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void aWebPageLoadsItsUrlAgainWhenRecreated() throws Exception {
        launchPastGuide();
        openMatchPage();
        String url = shadowOf(web()).getLastLoadedUrl();
        // After the activity is recreated the fragment is restored and must load the same URL
        // again.
        recreate();
        assertTrue(top() instanceof FragmentWebView);
        assertEquals(url, shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void databaseHelperOpensTheUserDatabaseThroughOrmLite() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Opening the helper creates or opens the user database file, so the path must end with
        // its file name.
        assertTrue(helper.getWritableDatabase().getPath().endsWith("yuan_cheng_user.db"));
        assertNotNull(helper.getConnectionSource().getReadWriteConnection());
        helper.close();
    }
}
