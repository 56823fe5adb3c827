package com.tortalix.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalix.football.activity_fragment.cai.FragmentGetCaiDou;
import com.tortalix.football.activity_fragment.my.FragmentLogin;
import com.tortalix.football.activity_fragment.publics.FragmentWebView;
import com.tortalix.football.common.ObjectAdapterList;
import com.tortalix.football.data.DataModel;
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.kernel.DataParse;
import com.tortalix.football.kernel.KernelException;
import com.tortalix.football.views.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class TabsTest extends AppTestBase {

    private String loadedUrl() {
        return shadowOf((WebView) find(R.id.ID_VIEW_WEB)).getLastLoadedUrl();
    }

    private static int matches(ListView list) {
        // XListView wraps the app adapter in a HeaderViewListAdapter for its header and footer, so
        // the data list is reached through getWrappedAdapter.
        ObjectAdapterList adapter = (ObjectAdapterList) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int count = 0;
        for (Object item : adapter.getDataList()) {
            // Only match items are counted, so other entries in the data list do not change the
            // total: one page of matches gives 10, two pages give 20.
            count += item instanceof DataModel.JingCaiItem ? 1 : 0;
        }
        return count;
    }

    @Test
    public void homeShowsSlidesAndMatchesRefreshesLoadsMoreAndOpensAMatch() throws Exception {
        launchPastGuide();
        XListView home = (XListView) find(R.id.ID_LIST_VIEW);
        waitFor(() -> matches(home) == 10);
        List<String> rows = rows(home);
        assertEquals("北港联 英超 2026-12-13 12:30 南湖城", rows.get(2));
        assertEquals("铁桥队 中超 2026-12-14 18:30 蓝海联", rows.get(11));
        // The slide pager sits in the list's header and holds three slides.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.ID_VIEWPAGER)).getAdapter().getCount());

        // Drags the list down far enough to start a pull-to-refresh.
        drag(home, 100, 150, 200, 300, 300);
        final TextView hint = (TextView) home.findViewById(R.id.xlistview_header_hint_textview);
        waitFor(() -> "下拉刷新".equals(hint.getText().toString()));
        // Refreshing replaces the first page instead of appending to it, so the count stays at 10.
        assertEquals(10, matches(home));

        // Clicking the footer loads the next page, which adds ten matches for 20 in all.
        home.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor(() -> matches(home) == 20);
        assertEquals("北港联 英超 2026-12-14 20:30 南湖城", rows(home).get(12));

        home.performItemClick(null, 3, 0);
        idle();
        assertTrue(top() instanceof FragmentWebView);
        // The match page URL carries the match id followed by the shared web parameters from
        // DataPackage.requestWebParam().
        assertEquals("https://web.example/appv2/html5/game/tou/match.html?match_id=3001&" + DataPackage.requestWebParam(), loadedUrl());
    }

    @Test
    public void aNetworkErrorStopsThePullsAndTheNextLoadAsksForTheSamePage() throws Exception {
        launchPastGuide();
        XListView home = (XListView) find(R.id.ID_LIST_VIEW);
        waitFor(() -> matches(home) == 10);
        // With the backend failing, both the pull-down and the load-more must end in their idle
        // hints rather than stay stuck loading.
        backend.down = true;
        try {
            drag(home, 100, 150, 200, 300, 300);
            waitFor(() -> "下拉刷新".equals(((TextView) home.findViewById(R.id.xlistview_header_hint_textview)).getText()));
            home.findViewById(R.id.xlistview_footer_content).performClick();
            waitFor(() -> "查看更多".equals(((TextView) home.findViewById(R.id.xlistview_footer_hint_textview)).getText()));

            ListView ranking = pageList(R.id.ID_BTN_BAR_2);
            drag(ranking, 100, 150, 200, 300, 300);
            waitFor(() -> "下拉刷新".equals(((TextView) ranking.findViewById(R.id.xlistview_header_hint_textview)).getText()));
        } finally {
            // Restored in finally so a failed wait doesn't leave the backend down for the rest of
            // this test.
            backend.down = false;
        }
        home.findViewById(R.id.xlistview_footer_content).performClick();
        // Reaching 20 with the same row 12 as a successful load shows that the failed load-more
        // did not advance the page number.
        waitFor(() -> matches(home) == 20);
        assertEquals("北港联 英超 2026-12-14 20:30 南湖城", rows(home).get(12));
    }

    @Test
    public void beansShowForTodayAndGetTakesThem() throws Exception {
        logIn("13900000004");
        launchPastGuide();
        // Logging in before launch makes the bean gift screen open by itself once the guide is
        // past.
        waitFor(() -> top() instanceof FragmentGetCaiDou);
        assertEquals("系统已赠送 100 彩豆", ((TextView) find(R.id.ID_TXT_DOU_INFO)).getText().toString());

        tap(R.id.ID_BTN_GET);
        waitFor(() -> !(top() instanceof FragmentGetCaiDou));
        assertEquals("彩豆领取成功", ShadowToast.getTextOfLatestToast());
        // Afterwards the backend reports the beans as taken, state 1.
        assertEquals(1, DataParse.parseGameCoins(post(DataPackage.getCouldCaidou())).tcState);
    }

    @Test
    public void theBeansKeepTheirAmountWhenRecreated() throws Exception {
        logIn("13900000016");
        launchPastGuide();
        waitFor(() -> top() instanceof FragmentGetCaiDou);
        recreate();
        assertTrue(top() instanceof FragmentGetCaiDou);
        assertEquals("系统已赠送 100 彩豆", ((TextView) find(R.id.ID_TXT_DOU_INFO)).getText().toString());
    }

    @Test
    public void leavingBeforeTheBeansReplyLandsDropsIt() throws Exception {
        logIn("13900000017");
        // The stand-in answers under its own lock: holding it keeps the replies back until the screen is gone.
        synchronized (backend) {
            launchPastGuide();
            controller.pause().stop().destroy();
        }
        // Keeps idling for a second of wall time in 20 ms steps, so replies released after the
        // destroy still get delivered; the test passes if handling them throws nothing.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
    }

    @Test
    public void beansGetOpensLoginOnceLoggedOut() throws Exception {
        tapGetLoggedOut("13900000014");
        assertTrue(top() instanceof FragmentLogin);
    }

    @Test
    public void rankingListsTheUsersAndFollowTurnsTheRowFollowed() throws Exception {
        launchLoggedIn("13900000005");
        ListView ranking = pageList(R.id.ID_BTN_BAR_2);
        waitFor(() -> ranking.getAdapter().getCount() == 10);
        // Row 2 is the first ranked user, with fans, follow button, rates, coins and match count
        // joined in row order.
        assertEquals("球王老李 粉丝: 300 关注 68.0% 35.5% 9000 120场", rows(ranking).get(2));

        ranking.getChildAt(3).findViewById(R.id.ID_TXT_GUANZHU).performClick();
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已关注", ((TextView) ranking.getChildAt(3).findViewById(R.id.ID_TXT_GUANZHU)).getText().toString());
        // The follow is checked against the backend too: the first user of page 1 now reads
        // followed = 1.
        assertEquals(1, post(DataPackage.getTuiJianList(1)).getJSONArray("user_list").getJSONObject(0).getInt("followed"));
    }

    @Test
    public void rankingFollowOpensLoginWhenLoggedOut() throws Exception {
        launchPastGuide();
        ListView ranking = pageList(R.id.ID_BTN_BAR_2);
        waitFor(() -> ranking.getAdapter().getCount() == 10);
        rows(ranking);
        ranking.getChildAt(3).findViewById(R.id.ID_TXT_GUANZHU).performClick();
        idle();
        assertTrue(top() instanceof FragmentLogin);
    }

    @Test
    public void exchangeLoadsTheUrlTheBackendGivesAndOpensLinksOffItsHomeInANewPage() throws Exception {
        launchPastGuide();
        tap(R.id.ID_BTN_BAR_3);
        // The exchange page is the third pager child, so its WebView is found there rather than
        // with a lookup over the whole activity.
        WebView web = (WebView) ((ViewPager) find(R.id.ID_VIEWPAGER)).getChildAt(2).findViewById(R.id.ID_VIEW_WEB);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Logged out, the exchange URL from the backend carries user_id=-1.
        assertEquals("http://m.sportsapp.example/appv2/html5/exchange/index.html?user_id=-1", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.sportsapp.example/gift/1.html");
        assertEquals("http://m.sportsapp.example/gift/1.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.org/gift.html");
        // A link off the exchange host opens the browser and leaves the page's URL as it was.
        assertEquals("http://www.example.org/gift.html", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("http://m.sportsapp.example/gift/1.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.sportsapp.example/gift/2.html?openwindow=1");
        idle();
        assertTrue(top() instanceof FragmentWebView);
        // Here an openwindow link on the exchange host opens a new web page whose URL has
        // openwindow replaced by noopenwindow=500.
        assertEquals("http://m.sportsapp.example/gift/2.html?noopenwindow=500", loadedUrl());
    }

    @Test
    public void myItemsOpenLoginWhenLoggedOutAndShowTheBackendsCoinsWhenLoggedIn() throws Exception {
        launchPastGuide();
        ListView my = pageList(R.id.ID_BTN_BAR_4);
        my.performItemClick(null, 2, 0);
        idle();
        assertTrue(top() instanceof FragmentLogin);
        activity.onBackPressed();
        idle();

        logIn("13900000007");
        post(DataPackage.getUserMessage(100004));
        pageList(R.id.ID_BTN_BAR_1);
        // Switching to the first tab and back again lets the fourth tab show the logged-in user's
        // data.
        pageList(R.id.ID_BTN_BAR_4);
        waitFor(() -> rows(my).contains("我的彩豆 100彩豆"));
        assertEquals("user0007", rows(my).get(0));
        my.performItemClick(null, 2, 0);
        idle();
        // With a user logged in, position 2 opens the user's bets page with the web parameters
        // appended.
        assertEquals("https://web.example/appv2/html5/my/Game/TouList.html?" + DataPackage.requestWebParam(), loadedUrl());
    }

    @Test
    public void checkExceptionThrowsTheReplysErrorOrTheServerErrorWhenItHasNoCode() throws Exception {
        try {
            // A reply that carries error_code is thrown as a KernelException with that code and
            // the reply's error text.
            DataParse.checkException(new JSONObject("{\"error_code\":1003,\"error\":\"密码错误\"}"));
            fail();
        } catch (KernelException e) {
            assertEquals(1003, e.getErrCode());
            assertEquals("密码错误", e.getMessage());
        }
        try {
            DataParse.checkException(new JSONObject("{\"url\":\"x\"}"));
            fail();
        } catch (KernelException e) {
            // A reply with no error_code is thrown with code 101 and the general server error
            // message.
            assertEquals(101, e.getErrCode());
            assertEquals("服务器异常,请稍后再试", e.getMessage());
        }
    }

    @Test
    public void matchesParseTheirClassColourOpaqueAndAPagePastTheEndIsEmpty() throws Exception {
        List<Object> list = new ArrayList<>();
        DataParse.parseJingCaiList(post(DataPackage.getJingCaiList(1)), list);
        // A six-digit colour parses with full alpha, so it must equal Color.parseColor of the same
        // hex.
        assertEquals(Color.parseColor("#C5CAE9"), ((DataModel.JingCaiItem) list.get(0)).tcClassColor);

        list.clear();
        // Page 4 is past the last page of matches and adds nothing to the list.
        DataParse.parseJingCaiList(post(DataPackage.getJingCaiList(4)), list);
        assertEquals(0, list.size());
    }
}
