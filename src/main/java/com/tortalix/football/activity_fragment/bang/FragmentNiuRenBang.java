/*
 * Shows a paged ranking list of users loaded by HTTP POST, lets a logged-in user follow a listed
 * user, and opens web pages for ranking categories and user profiles. Loading starts from
 * fragmentWillShow, onRefresh or onLoadMore, each of which calls getNiuRenBang with the shared
 * mPageIndex. The response is parsed straight into the adapter's data list. The adapter then calls
 * back onAdapterItemViewType and onItemChanged to build each row. Taps are routed by view id in
 * onClick. onCreateView must run before any request, because the response handlers read mRootView
 * and use mHttpClient and mImageOptions.
 */
package com.tortalix.football.activity_fragment.bang;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tortalix.football.R;
import com.tortalix.football.activity_fragment.my.FragmentLogin;
import com.tortalix.football.activity_fragment.publics.FragmentWebView;
import com.tortalix.football.common.BaseFragment;
import com.tortalix.football.common.ObjectAdapterList;
import com.tortalix.football.data.DataModel;
import com.tortalix.football.data.DataModel.BangItem;
import com.tortalix.football.data.DataModel.ListItem;
import com.tortalix.football.data.DataModel.UserInfo;
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.kernel.DataParse;
import com.tortalix.football.kernel.KernelException;
import com.tortalix.football.listener.IAdapterObjectList;
import com.tortalix.football.listener.IFragmentListener;
import com.tortalix.football.views.XListView;
import com.tortalix.football.views.XListView.IXListViewListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNiuRenBang extends BaseFragment implements IFragmentListener, IAdapterObjectList, OnClickListener, IXListViewListener {
    /**
     * Row view types for the fixed rows; they must match the values onAdapterItemViewType returns,
     * where user rows take 2.
     */
    private final int ITEM_LV_BANG = 0, ITEM_SPLITE = 1;
    private View mRootView;
    private AsyncHttpClient mHttpClient;
    private DisplayImageOptions mImageOptions;
    /**
     * Page to request next; the value 1 makes the response replace the whole list instead of
     * appending to it.
     */
    private int mPageIndex = 1;

    public static FragmentNiuRenBang create() {
        return new FragmentNiuRenBang();
    }

    /**
     * Sends a follow request for the item's user. On success it sets tcFollowed to 1 and redraws,
     * so showBangItem renders that row's button as the disabled followed state. A KernelException
     * from checkException shows its message and leaves the item unchanged.
     */
    private void guanZhuUser(final BangItem bItem) {
        mHttpClient.post(getActivity(), "https://api.example:88/appV2/Json.ashx", DataPackage.guanzhu(1, bItem.tcUserId), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The cast relies on the list view wrapping the adapter set in onCreateView in
                    // a HeaderViewListAdapter; getWrappedAdapter returns the ObjectAdapterList
                    // itself.
                    XListView lv = (XListView) mRootView.findViewById(R.id.ID_LIST_VIEW);
                    HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) lv.getAdapter();
                    ObjectAdapterList evAdapter = (ObjectAdapterList) headerAdapter.getWrappedAdapter();
                    // Checked before the flag is changed, so a request the server rejects never
                    // marks the user as followed.
                    DataParse.checkException(response);
                    bItem.tcFollowed = 1;
                    evAdapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "关注成功", Toast.LENGTH_SHORT).show();
                } catch (KernelException e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requests the ranking page in mPageIndex. For example, a refresh sets the page to 1, so the
     * list becomes the category row, the separator row, then the parsed users. A later page 2
     * appends its users after the existing ones.
     */
    private void getNiuRenBang() {
        mHttpClient.post(getActivity(), "https://api.example:88/appV2/Json.ashx", DataPackage.getTuiJianList(mPageIndex), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                XListView lv = (XListView) mRootView.findViewById(R.id.ID_LIST_VIEW);
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) lv.getAdapter();
                ObjectAdapterList evAdapter = (ObjectAdapterList) headerAdapter.getWrappedAdapter();
                try {
                    // Both indicators are stopped on every successful response, whichever gesture
                    // started the request.
                    lv.stopLoadMore();
                    lv.stopRefresh();
                    // Only the first page clears the adapter and re-adds the two fixed rows, so
                    // they always stay at positions 0 and 1.
                    if (1 == mPageIndex) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        evAdapter.removeAll();
                        evAdapter.addItem(new ListItem(ITEM_LV_BANG, 0));
                        evAdapter.addItem(new ListItem(ITEM_SPLITE, 0));
                        lv.setRefreshTime(formatter.format(new Date()));
                    }
                    // Parsed users are appended directly to the adapter's backing list, which is
                    // why the notify below is needed.
                    DataParse.parseBangUserList(response, evAdapter.getDataList());
                } catch (KernelException e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                }
                // Runs after either catch as well, so rows already cleared or added before a parse
                // error are still redrawn.
                evAdapter.notifyDataSetChanged();
            }

            // On a network failure the refresh indicator is stopped and an error toast is shown;
            // the adapter contents are left as they were.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ((XListView) mRootView.findViewById(R.id.ID_LIST_VIEW)).stopRefresh();
                Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ((XListView) mRootView.findViewById(R.id.ID_LIST_VIEW)).stopRefresh();
                Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Wires the three category tabs in the header row to onClick; it runs on every bind, so
     * recycled header views are wired too.
     */
    private void showBangLv(View view) {
        view.findViewById(R.id.ID_TXT_WIN_RATE).setOnClickListener(this);
        view.findViewById(R.id.ID_TXT_SHOU_YI).setOnClickListener(this);
        view.findViewById(R.id.ID_TXT_CAI_FU).setOnClickListener(this);
    }

    /**
     * Fills a new or recycled user row. The row and the follow button carry the item as their tag,
     * so onClick can find which user was tapped.
     */
    private void showBangItem(BangItem bItem, View view) {
        //layout
        View ll = view.findViewById(R.id.ID_LAYOUT_ITEM_BANG);
        ll.setTag(bItem);
        ll.setOnClickListener(this);

        //head-image
        ImageView iv = (ImageView) view.findViewById(R.id.ID_IMG_HEAD);
        ImageLoader.getInstance().displayImage(bItem.tcUserHead, iv, mImageOptions);

        //name
        TextView txt = (TextView) view.findViewById(R.id.ID_TXT_NAME);
        txt.setText(bItem.tcUserName);

        //fans
        txt = (TextView) view.findViewById(R.id.ID_TXT_FENSI);
        txt.setText("粉丝: " + bItem.tcFansNum);

        //follow
        txt = (TextView) view.findViewById(R.id.ID_TXT_GUANZHU);
        // tcFollowed 0 means not followed. Both branches set the enabled state, background, text
        // and colour, so a recycled row from another user keeps none of its old look. A disabled
        // button receives no clicks, so its stale listener and tag cannot fire.
        if (0 == bItem.tcFollowed) {
            txt.setOnClickListener(this);
            txt.setTag(bItem);
            txt.setEnabled(true);
            txt.setBackgroundResource(R.drawable.red_corners_rect_x);
            txt.setText("关注");
            txt.setTextColor(getResources().getColor(R.color.red_normal));
        } else {
            txt.setEnabled(false);
            txt.setBackgroundResource(R.drawable.green_corners_rect_x);
            txt.setText("已关注");
            txt.setTextColor(getResources().getColor(R.color.green));
        }

        //sheng lv
        txt = (TextView) view.findViewById(R.id.ID_TXT_SHENG_LV);
        txt.setText(bItem.tcWinRatio + "%");

        //shou yi lv
        txt = (TextView) view.findViewById(R.id.ID_TXT_SHOUYI_LV);
        txt.setText(bItem.tcIncomeRatio + "%");

        //caidou
        txt = (TextView) view.findViewById(R.id.ID_TXT_CAIDOU);
        txt.setText(bItem.tcIncome);

        //chang ci
        txt = (TextView) view.findViewById(R.id.ID_TXT_CHANGCI);
        txt.setText(bItem.tcMatchCount + "场");
    }

    /**
     * A positive ycUserId counts as logged in. Otherwise no request is sent and the login fragment
     * is added over the container, with a back-stack entry so back returns here.
     */
    private void onClickGuanZhu(View view) {
        UserInfo info = UserInfo.getUserInfo();
        BangItem bItem = (BangItem) view.getTag();
        if (0 < info.ycUserId) {
            guanZhuUser(bItem);
        } else {
            getFragmentManager().beginTransaction().add(R.id.container, FragmentLogin.create(null)).addToBackStack("com.tortalix.football.FRAGMENT_LOGIN").commit();
        }
    }

    /**
     * Reloads using the current mPageIndex without resetting it.
     */
    @Override
    public void fragmentWillShow() {
        getNiuRenBang();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates the root view, HTTP client and image options that the request handlers and row
        // binding rely on later.
        mRootView = inflater.inflate(R.layout.fragment_xlist, container, false);
        TextView txt = (TextView) mRootView.findViewById(R.id.ID_TXT_TITLE);
        txt.setText("牛人榜");
        mRootView.findViewById(R.id.ID_BTN_LEFT).setVisibility(View.GONE);
        mHttpClient = new AsyncHttpClient();
        // The same logo drawable is used while loading, for an empty URI and on failure, with
        // memory and disk caching on.
        mImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logo_setting).showImageForEmptyUri(R.drawable.logo_setting).showImageOnFail(R.drawable.logo_setting).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        XListView lv = (XListView) mRootView.findViewById(R.id.ID_LIST_VIEW);
        // Load-more is switched off before the adapter is attached.
        lv.setPullLoadEnable(false);
        ObjectAdapterList evAdapter = new ObjectAdapterList(this, lv);
        lv.setAdapter(evAdapter);
        lv.setXListViewListener(this);
        return mRootView;
    }

    /**
     * Builds a row by the class of its item. A view is inflated only when convertView is null;
     * this relies on the list recycling views only within the same view type, so a reused view
     * already has the right layout.
     */
    @Override
    public View onItemChanged(int position, View convertView, ViewGroup parent, ObjectAdapterList adapter) {
        Object obj = adapter.getItem(position);
        if (obj instanceof DataModel.ListItem) {
            DataModel.ListItem lItem = (ListItem) obj;
            if (lItem.getViewType() == ITEM_LV_BANG) {
                if (null == convertView) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_bang_lv, null, false);
                }
                showBangLv(convertView);
            } else {
                if (null == convertView) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_splite, null, false);
                }
            }
        } else if (obj instanceof BangItem) {
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_bang, null, false);
            }
            showBangItem((BangItem) obj, convertView);
        }
        return convertView;
    }

    /**
     * Returns the ListItem's own type (0 or 1), 2 for a BangItem, and 0 for anything else. The
     * value must stay below onAdapterViewTypeCount.
     */
    @Override
    public int onAdapterItemViewType(int position, ObjectAdapterList adapter) {
        Object obj = adapter.getItem(position);
        int viewType = 0;
        if (obj instanceof ListItem) {
            ListItem lItem = (ListItem) obj;
            viewType = lItem.getViewType();
        } else if (obj instanceof BangItem) {
            viewType = 2;
        }
        return viewType;
    }

    @Override
    public int onAdapterViewTypeCount(ObjectAdapterList adapter) {
        // Must equal the number of distinct values onAdapterItemViewType can return.
        return 3; //列表项类型数目, bang_lv/splite/bang_item
    }

    @Override
    public long onAdapterItemId(int position, ObjectAdapterList adapter) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Routes taps by view id. Each of the three tabs opens its ranking web page with
     * DataPackage.requestWebParam as the query string. A user row opens a profile page with its
     * tcUserId appended as uid. The follow button goes through the login check. Pages are added
     * over the container with a back-stack entry.
     */
    @Override
    public void onClick(View view) {
        if (R.id.ID_TXT_WIN_RATE == view.getId()) {
            getFragmentManager().beginTransaction().add(R.id.container,
                    FragmentWebView.create("https://h5.example/appv2/html5/rank/winrank.html?" + DataPackage.requestWebParam())).addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD").commit();
        } else if (R.id.ID_TXT_SHOU_YI == view.getId()) {
            getFragmentManager().beginTransaction().add(R.id.container,
                    FragmentWebView.create("https://h5.example/appv2/html5/rank/IncomeRank.html?" + DataPackage.requestWebParam())).addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD").commit();
        } else if (R.id.ID_TXT_CAI_FU == view.getId()) {
            getFragmentManager().beginTransaction().add(R.id.container,
                    FragmentWebView.create("https://h5.example/appv2/html5/rank/Wealth.html?" + DataPackage.requestWebParam())).addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD").commit();
        } else if (R.id.ID_LAYOUT_ITEM_BANG == view.getId()) {
            BangItem bItem = (BangItem) view.getTag();
            getFragmentManager().beginTransaction().add(R.id.container, FragmentWebView.create("https://h5.example/appv2/html5/rank/User.html?" + DataPackage.requestWebParam() + "&uid=" + bItem.tcUserId)).addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD").commit();
        } else if (R.id.ID_TXT_GUANZHU == view.getId()) {
            onClickGuanZhu(view);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels in-flight requests after the view is torn down, so no handler later calls
        // findViewById on the destroyed root; true lets running requests be interrupted.
        mHttpClient.cancelAllRequests(true);
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes the response clear the list and rebuild the fixed rows.
        mPageIndex = 1;
        getNiuRenBang();
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request, so a load-more from page 1 asks for page 2 and appends
        // its users.
        mPageIndex++;
        getNiuRenBang();
    }
}
