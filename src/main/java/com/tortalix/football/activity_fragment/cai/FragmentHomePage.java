/*
 * Builds a pull-to-refresh, load-more list whose rows are a slide pager, a "more" row and match
 * entries fetched page by page. onCreateView seeds the adapter with the two ListItem rows and
 * starts three requests, each on its own AsyncHttpClient: slides, match list and coin offer. It
 * also starts the 5-second slide loop. ObjectAdapterList calls back through IAdapterObjectList to
 * choose view types and build rows, and mSlideList feeds the pager's SlideItemAdapter. onRefresh,
 * onLoadMore, the list response and stopCaiList all share mPageIndex. Row and slide taps open
 * FragmentWebView pages, and a coin offer in state 0 opens FragmentGetCaiDou.
 */
package com.tortalix.football.activity_fragment.cai;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tortalix.football.R;
import com.tortalix.football.activity_fragment.publics.FragmentWebView;
import com.tortalix.football.common.BaseFragment;
import com.tortalix.football.common.ObjectAdapterList;
import com.tortalix.football.data.DataModel.CanGetGameCoin;
import com.tortalix.football.data.DataModel.JingCaiItem;
import com.tortalix.football.data.DataModel.ListItem;
import com.tortalix.football.data.DataModel.SlideItem;
import com.tortalix.football.data.DataModel.UserInfo;
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.kernel.DataParse;
import com.tortalix.football.kernel.KernelException;
import com.tortalix.football.kernel.KernelManager;
import com.tortalix.football.listener.IAdapterObjectList;
import com.tortalix.football.listener.IFragmentListener;
import com.tortalix.football.views.XListView;
import com.tortalix.football.views.XListView.IXListViewListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHomePage extends BaseFragment implements IFragmentListener, IAdapterObjectList,
        OnItemClickListener, OnClickListener, IXListViewListener {     
    /**
     * View type ids for the adapter. They must stay within 0..ITEM_SLIDE because
     * onAdapterViewTypeCount returns ITEM_SLIDE+1.
     */
    private final int ITEM_MORE = 0;
    private final int ITEM_CAI = 1;
    private final int ITEM_SLIDE = 2;

    private View mRootView;
    /**
     * Filled by getSlideImages and copied into the pager adapter by showSlideItem.
     */
    private List<Object> mSlideList;
    private DisplayImageOptions mImageOptions;
    private DisplayImageOptions mSlideOptions;
    private AsyncHttpClient mHttpCaiDou;
    private AsyncHttpClient mHttpJingCai;
    private AsyncHttpClient mHttpSlide;
    /**
     * Page 1 means a fresh load that clears old matches. onLoadMore raises it before a request,
     * and stopCaiList lowers it again if that request fails.
     */
    private int mPageIndex = 1;
    /**
     * Each run calls slideDelayed, which posts this runnable again. That forms a loop that only
     * removeCallbacks in onDestroyView ends.
     */
    private final Runnable mSlideRunnable = new Runnable() {
        @Override
        public void run() {
            slideDelayed();
        }
    };
    
    public static FragmentHomePage create() {
        return new FragmentHomePage();
    }
    
    /**
     * Checks again for a coin offer every time the fragment is shown, in addition to the check
     * from onCreateView.
     */
    @Override
    public void fragmentWillShow() {
        getCouldGetCaiDou();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_xlist, container, false);
        final TextView textView = (TextView) mRootView.findViewById(R.id.ID_TXT_TITLE);
        textView.setText("竞猜");
        mRootView.findViewById(R.id.ID_BTN_LEFT).setVisibility(View.GONE);

        mSlideList = new ArrayList<Object>();
        mImageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.logo_setting)
        .showImageForEmptyUri(R.drawable.logo_setting)
        .showImageOnFail(R.drawable.logo_setting)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build();

        mSlideOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(null)
        .showImageForEmptyUri(null)
        .showImageOnFail(null)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build();

        final XListView contentListView = (XListView) mRootView.findViewById(R.id.ID_LIST_VIEW);
        // Enables pull-up loading, which reaches onLoadMore.
        contentListView.setPullLoadEnable(true);
        final ObjectAdapterList objectAdapter = 
                new ObjectAdapterList(this, contentListView);
        contentListView.setAdapter(objectAdapter);
        contentListView.setOnItemClickListener(this);
        contentListView.setXListViewListener(this);
        
        // The slide row goes first and the "more" row second. The match items parsed later go into
        // the same data list.
        objectAdapter.addItem(new ListItem(ITEM_SLIDE, 0));
        objectAdapter.addItem(new ListItem(ITEM_MORE, 0));
        
        mHttpCaiDou = new AsyncHttpClient();
        mHttpJingCai = new AsyncHttpClient();
        mHttpSlide = new AsyncHttpClient();
        // All three requests run in parallel, and any of them may finish first. getCouldGetCaiDou
        // returns without a request when no user is logged in.
        getSlideImages();
        getCaiList();
        getCouldGetCaiDou();
        
        // On this first call the pager row has not been laid out yet, so the call only schedules
        // the next tick 5 seconds later.
        slideDelayed();
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this the runnable would keep reposting itself and touching the destroyed view
        // tree.
        mRootView.removeCallbacks(mSlideRunnable);
        mHttpCaiDou.cancelAllRequests(true);
        mHttpJingCai.cancelAllRequests(true);
        mHttpSlide.cancelAllRequests(true);
    }

    @Override
    public void onClick(View v) {
        
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // XListView wraps ObjectAdapterList in a HeaderViewListAdapter. The position counts header
        // rows, so the item must come from the wrapper rather than from the inner adapter.
        final HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent.getAdapter();
        final Object objItem = headerAdapter.getItem(position);
        
        // Both ListItem rows, slide and "more", take this branch and open the more-games page.
        if (objItem instanceof ListItem ) {
            getFragmentManager().beginTransaction()
                .add(R.id.container, 
                        FragmentWebView.create("https://web.example/appv2/html5/game/more.html?"+DataPackage.requestWebParam()))
                .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                .commit();
        } else if (objItem instanceof JingCaiItem) {
            final JingCaiItem jingCaiItem = (JingCaiItem) objItem;
            // The match page gets the item's match id plus the shared web parameters from
            // DataPackage.requestWebParam.
            getFragmentManager().beginTransaction()
                .add(R.id.container, 
                    FragmentWebView.create("https://web.example/appv2/html5/game/tou/match.html?match_id="+
                        jingCaiItem.tcMatchId+"&"+
                        DataPackage.requestWebParam()))
                .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                .commit();
        }
    }

    /**
     * Reuses cacheView when one is given. This relies on the list passing back only views of the
     * type that onAdapterItemViewType reported for this position. The "more" row needs no data
     * binding.
     */
    @Override
    public View onItemChanged(int position, View cacheView, ViewGroup parent, ObjectAdapterList adapterObjectList) {
        int viewType;
        final Object objItem = adapterObjectList.getItem(position);
        if ( objItem instanceof JingCaiItem) {
            final JingCaiItem item = (JingCaiItem) objItem;
            if (null == cacheView) {
                cacheView = LayoutInflater.from(getActivity()).inflate(R.layout.item_cai, null, false);
            }
            showCaiItem(item, cacheView);
        } else if (objItem instanceof ListItem ) {
            final ListItem item = (ListItem) objItem;
            viewType = item.getViewType();
            if (ITEM_MORE == viewType) {
                if (null == cacheView) {
                    cacheView = LayoutInflater.from(getActivity()).inflate(R.layout.item_more_match, null, false);
                }
            } else if (ITEM_SLIDE == viewType) {
                if (null == cacheView) {
                    cacheView = LayoutInflater.from(getActivity()).inflate(R.layout.item_slide, null, false);
                }
                showSlideItem(cacheView);
            }
        }
        
        return cacheView;
    }

    @Override
    public int onAdapterItemViewType(int position, ObjectAdapterList adapterObjectList) {
        final Object objItem = adapterObjectList.getItem(position);
        // Any item that is not a ListItem, in practice a JingCaiItem, counts as ITEM_CAI.
        int viewType = ITEM_CAI;
        if (objItem instanceof ListItem ) {
            final ListItem item = (ListItem) objItem;
            viewType = item.getViewType();
        }
        return viewType;
    }

    
    @Override
    public int onAdapterViewTypeCount(ObjectAdapterList adapterObjectList) {
        // Returns 3 so that types 0, 1 and 2 are all valid.
        return ITEM_SLIDE+1;
    }

    @Override
    public long onAdapterItemId(int position, ObjectAdapterList adapterObjectList) {
        // Every row reports id 0.
        return 0;
    }
    
    /**
     * Creates the pager adapter the first time the row is bound. Pages are copied from mSlideList
     * only while the adapter has none. Once it is filled, later changes to mSlideList do not
     * change the pages.
     */
    private void showSlideItem(View cacheView) {

        final ViewPager viewPager = (ViewPager) cacheView.findViewById(R.id.ID_VIEWPAGER);
        SlideItemAdapter slideItemAdapter = (SlideItemAdapter) viewPager.getAdapter();
        if (null == slideItemAdapter) {
            slideItemAdapter = new SlideItemAdapter();
            viewPager.setAdapter(slideItemAdapter);
            Log.i("tui_cai_ba_log", "showSlideItem adapter is null");
        }

        if (0 == slideItemAdapter.getCount()) {
            for (final Object item : mSlideList) {
                slideItemAdapter.addSlideItem(item);
            }
        }
        
        slideItemAdapter.notifyDataSetChanged();
    }
    
    private void showCaiItem(final JingCaiItem item, View cacheView) {
        
        final ImageView imgHomeTeam = (ImageView) cacheView.findViewById(R.id.ID_IMG_TEAM_1);
        ImageLoader.getInstance().displayImage(item.tcHomeTeamLogo, imgHomeTeam, mImageOptions);

        final TextView txtHomeTeam = (TextView) cacheView.findViewById(R.id.ID_TXT_TEAM_1);
        txtHomeTeam.setText(item.tcHomeTeam);

        final TextView txtMatchType = (TextView) cacheView.findViewById(R.id.ID_TXT_MATCH_TYPE);
        txtMatchType.setText(item.tcClassName);
        txtMatchType.setBackgroundColor(item.tcClassColor);

        final TextView txtMatchTime = (TextView) cacheView.findViewById(R.id.ID_TXT_MATCH_TIME);
        txtMatchTime.setText(item.tcMatchTime);

        final ImageView imgGuestTeam = (ImageView) cacheView.findViewById(R.id.ID_IMG_TEAM_2);
        ImageLoader.getInstance().displayImage(item.tcGuestTeamLogo, imgGuestTeam, mImageOptions);
       
        final TextView txtGuestTeam = (TextView) cacheView.findViewById(R.id.ID_TXT_TEAM_2);
        txtGuestTeam.setText(item.tcGuestTeam);
    }
    
    /**
     * index moves forward only when nothing is removed, because a removal shifts the next item
     * into the same index. Example: [slide, more, A, B]: at index 2, A is removed, B moves to 2
     * and is removed too, leaving [slide, more].
     */
    private void removeCaiList(ObjectAdapterList adapterList) {
        int index = 0;
        while (index < adapterList.getCount()) {
            final Object objItem = adapterList.getItem(index);
            if ( objItem instanceof JingCaiItem) {
                adapterList.removeItem(index);
            } else {
                index++;
            }
        }
    }
    
    private void getCaiList() {
        // Cancels a list request still in flight so that an older page cannot arrive after a
        // refresh or load-more.
        mHttpJingCai.cancelAllRequests(true);
        mHttpJingCai.post(getActivity(), 
                    "https://api.example:88/appV2/Json.ashx",
                    DataPackage.getJingCaiList(mPageIndex),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // The list and its inner adapter are looked up again from the root
                            // view at response time rather than captured when the request was
                            // sent.
                            final XListView listView = (XListView) mRootView.findViewById(R.id.ID_LIST_VIEW);
                            final HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
                            final ObjectAdapterList adapterList = (ObjectAdapterList) headerAdapter.getWrappedAdapter();
                            
                            try {
                                listView.stopLoadMore();
                                listView.stopRefresh();
                                
                                // On page 1 the old matches are cleared and the refresh time is
                                // stamped before the new page is parsed. Later pages are parsed
                                // into the list without removing anything.
                                if (1 == mPageIndex) {
                                    final DateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    removeCaiList(adapterList);
                                    listView.setRefreshTime(form.format(new Date()));
                                }
                                
                                DataParse.parseJingCaiList(response, adapterList.getDataList());
                            } catch (KernelException e) {
                                Toast.makeText(getActivity(),
                                        e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            } catch (JSONException e) {
                                Toast.makeText(getActivity(),
                                        R.string.error_server,
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            } catch (Exception e) {
                                Toast.makeText(getActivity(),
                                        R.string.error_server,
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            // Runs even after an exception, so the list still redraws with the
                            // rows cleared above and anything parsed before the error.
                            adapterList.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            Log.i("tui_cai_ba_log", "getCaiList.onFailure_0: "+errorResponse);
                            // Both failure overloads end the same way: the spinners stop and a
                            // load-more page number is rolled back.
                            stopCaiList();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                Throwable throwable) {
                            Log.i("tui_cai_ba_log", "getCaiList.onFailure_1: "+responseString);
                            stopCaiList();
                        }
                    });
    }
    
    // 请求失败: 收起刷新和加载提示, 页码退回, 下次仍取这一页
    private void stopCaiList() {
        final XListView listView = (XListView) mRootView.findViewById(R.id.ID_LIST_VIEW);
        listView.stopLoadMore();
        listView.stopRefresh();
        if (mPageIndex > 1) {
            mPageIndex--;
        }
    }
    
    private void getSlideImages() {
        mHttpSlide.cancelAllRequests(true);
        mHttpSlide.post(getActivity(), 
                    "https://api.example:88/appV2/Json.ashx",
                    DataPackage.getCommonMessage(100002),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // The list is cleared first, so a parse error can leave it empty
                                // or partly filled.
                                mSlideList.clear();
                                DataParse.parseSlideList(response, mSlideList);
                                
                                final XListView listView = (XListView) mRootView.findViewById(R.id.ID_LIST_VIEW);
                                final HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
                                final ObjectAdapterList adapterList = (ObjectAdapterList) headerAdapter.getWrappedAdapter();
                                // Redrawing the list rebinds the slide row, and showSlideItem
                                // copies the new slides if the pager is still empty.
                                adapterList.notifyDataSetChanged();
                            } catch (KernelException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                          
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            Log.i("tui_cai_ba_log", "getSlideImages.onFailure_0: "+errorResponse);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                Throwable throwable) {
                            Log.i("tui_cai_ba_log", "getSlideImages.onFailure_1: "+responseString);
                        }
                    });
    }
    
    private void getCouldGetCaiDou() {
        UserInfo myInfo = UserInfo.getUserInfo();
        // Without a logged-in user no request is made, and the coin panel cannot open.
        if (0 >= myInfo.ycUserId) {
            return;
        }
        
        mHttpCaiDou.cancelAllRequests(true);
        mHttpCaiDou.post(getActivity(), 
                "https://api.example:88/appV2/Json.ashx",
                DataPackage.getCouldCaidou(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Only state 0 opens the gift panel, and any other state is ignored.
                            // Because fragmentWillShow repeats this check, the panel can open
                            // again each time the page is shown while the state stays 0.
                            final CanGetGameCoin caidouInfo = DataParse.parseGameCoins(response);
                            if (0 == caidouInfo.tcState) {
                                getFragmentManager().beginTransaction()
                                .add(R.id.container, 
                                        FragmentGetCaiDou.create(caidouInfo))
                                .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                                .commit();
                            }
                        } catch (KernelException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
                        Log.i("tui_cai_ba_log", "getCouldGetCaiDou.onFailure_0: "+errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        Log.i("tui_cai_ba_log", "getCouldGetCaiDou.onFailure_1: "+responseString);
                    }
                });
    }
    
    // Waits until the slide pager exists, then advances it every 5 seconds while it has more than one page.
    private void slideDelayed() {
        // Searches only the list's current children. It is null before the slide row is laid out
        // or while that row is not among them, and then only the next tick is scheduled.
        final ViewPager viewPager = (ViewPager) 
                ((XListView) mRootView.findViewById(R.id.ID_LIST_VIEW)).findViewById(R.id.ID_VIEWPAGER);
        
        if (null != viewPager) {
            // The pager row is built only through showSlideItem, which sets this adapter, so it is
            // not null once the pager exists.
            final SlideItemAdapter slideItemAdapter = (SlideItemAdapter) viewPager.getAdapter();
            if (slideItemAdapter.getCount() > 1) { 
                int index = viewPager.getCurrentItem();
                // Wraps around to the first page. Example: with 3 pages and the current page 2,
                // (2+1)%3 = 0.
                index = (index + 1) % slideItemAdapter.getCount();
                viewPager.setCurrentItem(index, true);
            }
        }
        // Always reschedules, even when there is no pager or only one page, so sliding starts once
        // the slides arrive.
        mRootView.postDelayed(mSlideRunnable, 5000);
    }

    @Override
    public void onRefresh() {
        // A refresh restarts at page 1, so the response handler clears the old matches.
        mPageIndex = 1;
        getCaiList();
    }

    @Override
    public void onLoadMore() {
        // The index is raised before the request. If the request fails, stopCaiList lowers it, so
        // the next load-more asks for the same page again.
        mPageIndex++;  
        getCaiList();
    }
    
    /**
     * Holds one ImageView per slide, each tagged with its SlideItem. The views live in mImageViews
     * for the adapter's whole life.
     */
    class SlideItemAdapter extends PagerAdapter {
        private List<View> mImageViews;
        
        public SlideItemAdapter() {
            mImageViews = new ArrayList<View>();
        }

        @Override
        public int getCount() {
            return mImageViews.size();
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view only leaves the container; it stays in mImageViews and is added again when
            // its page returns.
            container.removeView((View) object);
        }
 
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the stored view itself as the page key, which is why isViewFromObject
            // compares by identity.
            ImageView viewItem = (ImageView) mImageViews.get(position);
            container.addView(viewItem);
            final SlideItem slideItem = (SlideItem) viewItem.getTag();
          
            ImageLoader.getInstance().displayImage(slideItem.tcImageUrl, viewItem, mSlideOptions);
            
            viewItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SlideItem item = (SlideItem) v.getTag();
                    // A slide with an empty link does nothing when tapped.
                    if (!KernelManager.isStringEmpty(item.tcLink)) {
                        getFragmentManager().beginTransaction()
                            .add(R.id.container, 
                                    FragmentWebView.create(item.tcLink))
                            .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                            .commit();
                    } 
                }
            });
            
            return viewItem;
        }

        public void addSlideItem(Object item) {
            // The item_start layout's root must be an ImageView, or this cast fails.
            final ImageView viewItem = (ImageView) getActivity().getLayoutInflater().
                    inflate(R.layout.item_start, null, false);
            viewItem.setTag(item);
            mImageViews.add(viewItem);
        }
    }
}
