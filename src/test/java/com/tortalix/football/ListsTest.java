/*
 * Robolectric tests of the tab lists. A helper opens a tab, waits for its XListView to fill, and
 * wraps the listener so refresh and load-more calls are counted before being passed on to the page
 * fragment. Drags and footer taps then check that a full pull refreshes once and a short one
 * doesn't, that the footer loads only where it is enabled, and that the my list takes its view
 * types from its listener.
 */
package com.tortalix.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalix.football.common.ObjectAdapterList;
import com.tortalix.football.views.XListView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ListsTest extends AppTestBase {
    private int mRefreshes;
    private int mLoads;

    /** The tab's list, with its listener counted on the way to the fragment. */
    private XListView list(int bar) throws Exception {
        launchPastGuide();
        tap(bar);
        final Fragment page = pageShown();
        final XListView list = (XListView) page.getView().findViewById(R.id.ID_LIST_VIEW);
        // The count includes the header and footer rows, so more than 4 means at least three data
        // rows have arrived.
        waitFor(() -> list.getAdapter().getCount() > 4);
        // Replaces the page's own listener; the wrapper passes each call on, so the page still
        // does its work.
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                mRefreshes++;
                ((XListView.IXListViewListener) page).onRefresh();
            }

            @Override
            public void onLoadMore() {
                mLoads++;
                ((XListView.IXListViewListener) page).onLoadMore();
            }
        });
        return list;
    }

    private Fragment pageShown() {
        ViewPager pager = (ViewPager) find(R.id.ID_VIEWPAGER);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static void pullUpAtTheEnd(XListView list) {
        // Selects the last row and lays out the list so the footer is visible. The drag then moves
        // up 50, 50 and 100 pixels, taking the margin to 27, 54 and 109, so it is past 50 at
        // release.
        list.setSelection(list.getCount() - 1);
        rows(list);
        drag(list, 300, 250, 200, 100, 100);
    }

    private static String text(ListView list, int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    @Test
    public void aFullPullRefreshesOnceAndAShortOneDoesNot() throws Exception {
        XListView home = list(R.id.ID_BTN_BAR_1);
        // The one move of 50 pixels grows the header by only 27 before release, so no refresh
        // starts.
        drag(home, 100, 150, 160);
        assertEquals(0, mRefreshes);

        // The moves grow the header to 27, 54 and then 109 pixels before release, which is enough
        // to start a refresh.
        drag(home, 100, 150, 200, 300, 300);
        assertEquals(1, mRefreshes);
        assertEquals("正在加载…", text(home, R.id.xlistview_header_hint_textview));
        // A second full pull during the refresh leaves the header where it is, so the count stays
        // 1.
        drag(home, 100, 150, 200, 300, 300);
        assertEquals(1, mRefreshes);
        // Waits for the refresh to end and the hint to return to its normal text.
        waitFor(() -> "下拉刷新".equals(text(home, R.id.xlistview_header_hint_textview)));
    }

    @Test
    public void theFooterLoadsMoreWhereEnabled() throws Exception {
        XListView home = list(R.id.ID_BTN_BAR_1);
        // The second tap comes while the first load is still running, so it is ignored and the
        // count is 1.
        home.findViewById(R.id.xlistview_footer_content).performClick();
        home.findViewById(R.id.xlistview_footer_content).performClick();
        assertEquals(1, mLoads);
        waitFor(() -> "查看更多".equals(text(home, R.id.xlistview_footer_hint_textview)));

        // Once the first load has finished, pulling up at the end loads again.
        pullUpAtTheEnd(home);
        assertEquals(2, mLoads);
    }

    @Test
    public void theFooterNeverLoadsWhereDisabled() throws Exception {
        // The ranking tab leaves load more off, so neither the tap nor the pull reaches the
        // listener.
        XListView ranking = list(R.id.ID_BTN_BAR_2);
        ranking.findViewById(R.id.xlistview_footer_content).performClick();
        pullUpAtTheEnd(ranking);
        assertEquals(0, mLoads);
    }

    @Test
    public void eachRowGetsTheViewTypeItsListenerReturns() throws Exception {
        launchPastGuide();
        tap(R.id.ID_BTN_BAR_4);
        ListView my = (ListView) pageShown().getView().findViewById(R.id.ID_LIST_VIEW);
        ObjectAdapterList adapter = (ObjectAdapterList) my.getAdapter();
        assertEquals(3, adapter.getViewTypeCount());
        assertEquals(Arrays.asList(0, 2, 1, 1, 2), Arrays.asList(adapter.getItemViewType(0),
                adapter.getItemViewType(1), adapter.getItemViewType(2), adapter.getItemViewType(3), adapter.getItemViewType(4)));
        List<String> rows = rows(my);
        // Rows of height 0 are skipped; the empty strings are rows with no visible text.
        assertEquals(Arrays.asList("点击登录", "", "我的竞猜", "我的关注", "", "我的球币"), rows.subList(0, 6));

        tap(R.id.ID_BTN_BAR_2);
        XListView ranking = (XListView) pageShown().getView().findViewById(R.id.ID_LIST_VIEW);
        waitFor(() -> ranking.getAdapter().getCount() > 4);
        // The XListView wraps the adapter with its header and footer, so it is unwrapped first;
        // the positions below then start at the first data row.
        ObjectAdapterList bang = (ObjectAdapterList) ((HeaderViewListAdapter) ranking.getAdapter()).getWrappedAdapter();
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(bang.getItemViewType(0), bang.getItemViewType(1), bang.getItemViewType(2)));
        assertTrue(rows(ranking).get(0).startsWith("胜率榜 收益榜 财富榜"));
    }
}
