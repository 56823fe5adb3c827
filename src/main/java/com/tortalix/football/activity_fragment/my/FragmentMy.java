/*
 * Builds the account tab as a ListView of fixed rows: one user header, separators and text
 * entries. ObjectAdapterList calls back into this fragment for view types and row views. Those
 * rows read the shared DataModel.UserInfo singleton to show login state, name, avatar and coin
 * balances. Row clicks and the right title button add login, settings or web-page fragments to the
 * back stack; everything except settings leads to login when ycUserId is not positive.
 * fragmentWillShow and onLoginSuccess redraw the list and refetch user info, and the reply updates
 * UserInfo before the list redraws again.
 */
package com.tortalix.football.activity_fragment.my;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.tortalix.football.data.DataModel;
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.kernel.DataParse;
import com.tortalix.football.kernel.KernelException;
import com.tortalix.football.kernel.KernelManager;
import com.tortalix.football.listener.IAdapterObjectList;
import com.tortalix.football.listener.IFragmentListener;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.http.Header;
import org.json.JSONObject;

public class FragmentMy extends BaseFragment implements IAdapterObjectList
                ,AdapterView.OnItemClickListener,FragmentLogin.ILoginSuccess
                ,IFragmentListener,View.OnClickListener{

    public static FragmentMy create(){
        return new FragmentMy();
    }

    private View mRootView ;
    private DisplayImageOptions mImageOptions ;

    private AsyncHttpClient mHttpClient ;

    /**
     * Row view types. They must stay within 0–2, because onAdapterViewTypeCount returns 3 and a
     * ListView adapter needs each item's view type to be below that count.
     */
    private final int ITEM_USER_INFO = 0 ;
    private final int ITEM_TEXT = 1 ;
    private final int ITEM_SPLITE = 2 ;

    /**
     * Sub types tell the text rows apart and only need to differ from each other; header and
     * separator rows use 0.
     */
    private final int TEXT_MY_CAI = 1001 ;
    private final int TEXT_MY_GUANZHU = 1002 ;
    private final int TEXT_MY_QIUBI = 1003 ;
    private final int TEXT_MY_CAIDOU = 1004 ;
    private final int TEXT_MY_DUIHUAN = 1005 ;
    private final int TEXT_MY_ZILIAO = 1006 ;
    private final int TEXT_SETTING = 1007 ;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list,container,false);
        TextView txtTitle = (TextView)mRootView.findViewById(R.id.ID_TXT_TITLE) ;
        txtTitle.setText("我的");

        // The left button is hidden. The right button acts as the message button; fragmentWillShow
        // sets its icon and onClick handles it.
        mRootView.findViewById(R.id.ID_BTN_LEFT).setVisibility(View.GONE);
        Button btnRight = (Button)mRootView.findViewById(R.id.ID_BTN_RIGHT);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);

        mHttpClient = new AsyncHttpClient() ;

        // Avatar options: the same drawable is shown while loading, for an empty URI and on
        // failure. Images are cached in memory and on disk, and EXIF orientation is applied.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.logo_setting)
                .showImageForEmptyUri(R.drawable.logo_setting)
                .showImageOnFail(R.drawable.logo_setting)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build() ;

        ListView listView = (ListView)mRootView.findViewById(R.id.ID_LIST_VIEW);
        ObjectAdapterList adapter = new ObjectAdapterList(this,listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // These twelve rows fix the list layout: header, separator, two rows, separator, two rows,
        // separator, one row, separator, two rows. Clicks and rendering go by each item's type and
        // sub type, not by position, so rows can be reordered here.
        adapter.addItem(new DataModel.ListItem(ITEM_USER_INFO,0));
        adapter.addItem(new DataModel.ListItem(ITEM_SPLITE,0));
        adapter.addItem(new DataModel.ListItem(ITEM_TEXT,TEXT_MY_CAI));
        adapter.addItem(new DataModel.ListItem(ITEM_TEXT,TEXT_MY_GUANZHU));
        adapter.addItem(new DataModel.ListItem(ITEM_SPLITE,0));
        adapter.addItem(new DataModel.ListItem(ITEM_TEXT,TEXT_MY_QIUBI));
        adapter.addItem(new DataModel.ListItem(ITEM_TEXT,TEXT_MY_CAIDOU));
        adapter.addItem(new DataModel.ListItem(ITEM_SPLITE,0));
        adapter.addItem(new DataModel.ListItem(ITEM_TEXT,TEXT_MY_DUIHUAN));
        adapter.addItem(new DataModel.ListItem(ITEM_SPLITE,0));
        adapter.addItem(new DataModel.ListItem(ITEM_TEXT,TEXT_MY_ZILIAO));
        adapter.addItem(new DataModel.ListItem(ITEM_TEXT,TEXT_SETTING));

        return mRootView ;
    }

    /**
     * Fetches the user's details with no progress dialog; a network failure only shows a toast.
     */
    private void getUserInfo(){
        mHttpClient.post(getActivity(),"https://api.example:88/appV2/Json.ashx",DataPackage.getUserMessage(50001)
            ,new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A KernelException is toasted, and the code then still falls through to
                    // redraw the list.
                    try{
                        DataParse.parseUserInfo(response);
                    }catch (KernelException e){
                        Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                    // Redrawing makes every visible row re-read UserInfo, so updated name, avatar
                    // and balances appear.
                    ListView listView = (ListView)mRootView.findViewById(R.id.ID_LIST_VIEW);
                    ObjectAdapterList adapter = (ObjectAdapterList)listView.getAdapter();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(getActivity(),R.string.error_network,Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(getActivity(),R.string.error_network,Toast.LENGTH_SHORT).show();
                }
            });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels requests so their callbacks cannot touch mRootView after the view is destroyed.
        mHttpClient.cancelAllRequests(true);
    }

    /**
     * The divider and right text are reset first, because ListView hands back used row views and
     * old values would otherwise carry over. Each branch then sets the label and icon. The divider
     * is hidden on the three rows that sit just before a separator row (follows, beans, exchange).
     * Balances appear only when ycUserId > 0; for example, ycGoldCoin 300 shows "300" followed by
     * the unit text.
     */
    private void setTextItem(DataModel.ListItem item,View convertView){
        TextView txtInfo = (TextView)convertView.findViewById(R.id.ID_TXT_INFO);
        TextView txtRight = (TextView)convertView.findViewById(R.id.ID_TXT_RIGHT);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.ID_IMG_LOGO);

        DataModel.UserInfo myInfo = DataModel.UserInfo.getUserInfo();
        View lineView = convertView.findViewById(R.id.ID_VIEW_LINE);
        lineView.setVisibility(View.VISIBLE);

        txtRight.setText("");
        if(TEXT_MY_CAI == item.getViewSubType()){
            txtInfo.setText("我的竞猜");
            imageView.setImageResource(R.drawable.profile_0);

        }else if(TEXT_MY_CAIDOU == item.getViewSubType()){
            txtInfo.setText("我的彩豆");
            if(myInfo.ycUserId > 0){
                txtRight.setText(myInfo.ycGameCoin + "彩豆");
            }else {
                txtRight.setText("");
            }

            imageView.setImageResource(R.drawable.profile_3);
            lineView.setVisibility(View.GONE);
        }else if(TEXT_MY_DUIHUAN == item.getViewSubType()){
            txtInfo.setText("我的兑换");
            imageView.setImageResource(R.drawable.profile_4);
            lineView.setVisibility(View.GONE);
        }else if(TEXT_MY_GUANZHU == item.getViewSubType()){
            txtInfo.setText("我的关注");
            imageView.setImageResource(R.drawable.profile_1);
            lineView.setVisibility(View.GONE);
        }else if(TEXT_MY_QIUBI == item.getViewSubType()){
            txtInfo.setText("我的球币");
            imageView.setImageResource(R.drawable.profile_2);
            if(myInfo.ycUserId > 0){
                txtRight.setText(myInfo.ycGoldCoin + "球币");
            }else {
                txtRight.setText("");
            }
        }else if(TEXT_MY_ZILIAO == item.getViewSubType()){
            txtInfo.setText("个人资料");
            imageView.setImageResource(R.drawable.profile_5);

        }else if(TEXT_SETTING == item.getViewSubType()){
            txtInfo.setText("设置");
            imageView.setImageResource(R.drawable.profile_6);
        }
    }

    /**
     * ycUserId > 0 counts as logged in and switches the header from the not-logged-in text to the
     * name layout. The avatar is loaded only when ycHead is non-empty; otherwise the image view is
     * left as it is.
     */
    private void setUserItem(View convertView){
        DataModel.UserInfo myInfo = DataModel.UserInfo.getUserInfo();
        if(myInfo.ycUserId > 0){
            convertView.findViewById(R.id.ID_LAYOUT_LOGINED).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.ID_TXT_UNLOGIN).setVisibility(View.GONE);
            if(! KernelManager.isStringEmpty(myInfo.ycHead)){
                CircleImageView imageView = (CircleImageView)convertView.findViewById(R.id.ID_IMG_HEAD);
                ImageLoader.getInstance().displayImage(myInfo.ycHead, imageView, mImageOptions);
            }
            TextView txtName = (TextView)convertView.findViewById(R.id.ID_TXT_NAME);
            txtName.setText(myInfo.ycUserName);
        }else {
            convertView.findViewById(R.id.ID_LAYOUT_LOGINED).setVisibility(View.GONE);
            convertView.findViewById(R.id.ID_TXT_UNLOGIN).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Branch order sets access. Settings opens for everyone. Any other row, separators included,
     * opens login while ycUserId <= 0. A logged-in header opens the profile home page, and each
     * text row opens its own web page. Logged-in separator clicks match no branch and do nothing.
     * Each page URL gets DataPackage.requestWebParam() appended after "?".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ObjectAdapterList adapter = (ObjectAdapterList)parent.getAdapter();
        DataModel.ListItem item = (DataModel.ListItem)adapter.getItem(position);

        DataModel.UserInfo myInfo = DataModel.UserInfo.getUserInfo();
        if(TEXT_SETTING == item.getViewSubType()){
            // Fragments are added on top rather than replacing this one, so this view stays alive
            // underneath. This fragment is passed to the settings screen.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentSetting.create(this))
                    .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();


        }else if(myInfo.ycUserId <= 0){
            // This back-stack tag is the one FragmentModifyPassword pops to inclusively after a
            // successful reset.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentLogin.create(this))
                    .addToBackStack("com.tortalix.football.FRAGMENT_LOGIN")
                    .commit();

        }else if(item.getViewType() == ITEM_USER_INFO){
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentWebView.create("https://web.example/appv2/html5/My/Profile/Home.html?"
                                                        + DataPackage.requestWebParam()))
                    .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();


        }else  if(TEXT_MY_CAI == item.getViewSubType()){//我的竞猜
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentWebView.create("https://web.example/appv2/html5/my/Game/TouList.html?"
                                                + DataPackage.requestWebParam()))
                    .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();

        }else  if(TEXT_MY_CAIDOU == item.getViewSubType()){//我的彩豆
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentWebView.create("https://web.example/appv2/html5/My/GameCoin/Coin.html?"
                                                + DataPackage.requestWebParam()))
                    .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();

        }else  if(TEXT_MY_DUIHUAN == item.getViewSubType()){//我的兑换
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentWebView.create("https://web.example/appv2/html5/My/Gift/Exchange.html?"
                                                + DataPackage.requestWebParam()))
                    .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();

        }else  if(TEXT_MY_GUANZHU == item.getViewSubType()){//我的关注
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentWebView.create("https://web.example/appv2/html5/my/Other/Followed.html?"
                                                + DataPackage.requestWebParam()))
                    .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();

        }else  if(TEXT_MY_QIUBI == item.getViewSubType()){//我的球币
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentWebView.create("https://web.example/appv2/html5/my/goldcoin/Coin.html?"
                                                + DataPackage.requestWebParam()))
                    .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();

        }else  if(TEXT_MY_ZILIAO == item.getViewSubType()){//个人资料
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentWebView.create("https://web.example/appv2/html5/My/Profile/Profile.html?"
                                                + DataPackage.requestWebParam()))
                    .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();
        }

    }

    /**
     * A layout is inflated only when no view is passed in, chosen by the item's view type.
     * Otherwise the given view is reused and only rebound. Separator rows need no binding after
     * inflation.
     */
    @Override
    public View onItemChanged(int position, View convertView, ViewGroup parent, ObjectAdapterList adapter) {
        DataModel.ListItem item = (DataModel.ListItem)adapter.getItem(position);
        if(convertView == null){
            if(item.getViewType() == ITEM_USER_INFO ){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_user_info,null,false);

            }else if(ITEM_TEXT == item.getViewType()){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_my_next,null,false);

            }else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_splite,null,false);
            }
        }

        if(ITEM_TEXT == item.getViewType()){
            setTextItem(item,convertView);

        }else if(item.getViewType() == ITEM_USER_INFO){
            setUserItem(convertView);
        }

        return convertView;
    }

    @Override
    public int onAdapterItemViewType(int position, ObjectAdapterList adapter) {
        // The item's own view type (0, 1 or 2) is returned directly.
        DataModel.ListItem item = (DataModel.ListItem)adapter.getItem(position);
        return item.getViewType();
    }

    @Override
    public int onAdapterViewTypeCount(ObjectAdapterList adapter) {
        return 3;
    }

    @Override
    public long onAdapterItemId(int position, ObjectAdapterList adapter) {
        // Every row reports id 0; onItemClick works from the position and the item, not from this
        // id.
        return 0;
    }

    @Override
    public void onLoginSuccess() {
        ListView listView = (ListView)mRootView.findViewById(R.id.ID_LIST_VIEW);
        ObjectAdapterList adapter = (ObjectAdapterList)listView.getAdapter();
        adapter.notifyDataSetChanged();

        getUserInfo();
    }

    @Override
    public void fragmentWillShow() {
        DataModel.UserInfo myInfo = DataModel.UserInfo.getUserInfo();
        ListView listView = (ListView)mRootView.findViewById(R.id.ID_LIST_VIEW);
        ObjectAdapterList adapter = (ObjectAdapterList)listView.getAdapter();
        adapter.notifyDataSetChanged();
        if(myInfo.ycUserId > 0){
            if(myInfo.ycMessageNum > 0){
                mRootView.findViewById(R.id.ID_BTN_RIGHT).setBackgroundResource(R.drawable.msg_u);
            }else {
                mRootView.findViewById(R.id.ID_BTN_RIGHT).setBackgroundResource(R.drawable.msg);
            }
            getUserInfo();
        }else {
            mRootView.findViewById(R.id.ID_BTN_RIGHT).setBackgroundResource(R.drawable.msg);
        }
    }

    @Override
    public void onClick(View view) {
        DataModel.UserInfo myInfo = DataModel.UserInfo.getUserInfo();
        if(R.id.ID_BTN_RIGHT == view.getId()){
            if(myInfo.ycUserId > 0){
                getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentWebView.create("https://web.example/appv2/html5/My/other/sms.html?"
                            + DataPackage.requestWebParam()))
                    .addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();

            }else {
                getFragmentManager().beginTransaction()
                        .add(R.id.container, FragmentLogin.create(this))
                        .addToBackStack("com.tortalix.football.FRAGMENT_LOGIN")
                        .commit();
            }
        }
    }
}
