/*
 * Shows a panel that offers the user a gift of coins described by the CanGetGameCoin passed to
 * create, and claims it on request. create stores that object in the argument bundle, and
 * onCreateView reads it back to load its image and show the amount with a red highlight. The get
 * button calls getCaiDou. If no user is logged in, getCaiDou pushes the login fragment; otherwise
 * it posts a claim and pops this fragment only when the claim succeeds. onDestroyView cancels any
 * request still pending when the view goes away.
 */
package com.tortalix.football.activity_fragment.cai;

import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tortalix.football.R;
import com.tortalix.football.activity_fragment.my.FragmentLogin;
import com.tortalix.football.common.BaseFragment;
import com.tortalix.football.data.DataModel.CanGetGameCoin;
import com.tortalix.football.data.DataModel.UserInfo;
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.kernel.DataParse;
import com.tortalix.football.kernel.KernelException;

import org.apache.http.Header;
import org.json.JSONObject;

public class FragmentGetCaiDou extends BaseFragment implements OnClickListener {
    private View mRootView;
    /**
     * Holds the offer read from the arguments in onCreateView; it is null before then.
     */
    private CanGetGameCoin mCaidouInfo;
    private AsyncHttpClient mHttpClient;
    private DisplayImageOptions mImageOptions;
    
    /**
     * The "caidou" key must match the key read in onCreateView, and the offer must be Serializable
     * for putSerializable to accept it.
     */
    public static FragmentGetCaiDou create(CanGetGameCoin caidou) {
        FragmentGetCaiDou fragment = new FragmentGetCaiDou();
        Bundle args = new Bundle();
        args.putSerializable("caidou", caidou);
        fragment.setArguments(args);
        return fragment;
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_get_caidou, container, false);
        // Assumes the fragment was built through create; a fragment without arguments would throw
        // a NullPointerException here.
        mCaidouInfo = (CanGetGameCoin) getArguments().getSerializable("caidou");
        mHttpClient = new AsyncHttpClient();
        // One placeholder drawable covers loading, an empty URI and a failed load, so the logo
        // slot is never blank.
        mImageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.image_pop)
        .showImageForEmptyUri(R.drawable.image_pop)
        .showImageOnFail(R.drawable.image_pop)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build();
        
        mRootView.findViewById(R.id.ID_BTN_CLOSE).setOnClickListener(this);
        mRootView.findViewById(R.id.ID_BTN_GET).setOnClickListener(this);


        ImageView imageView = (ImageView) mRootView.findViewById(R.id.ID_IMG_LOGO);
        ImageLoader.getInstance().displayImage(mCaidouInfo.tcImageUrl, imageView, mImageOptions);
        
        TextView textView = (TextView) mRootView.findViewById(R.id.ID_TXT_DOU_INFO);
        // The span starts after the 5-character prefix and ends 3 characters before the end, which
        // covers the space and the number. For an amount of 100.0 the text is "系统已赠送 100 彩豆" (12
        // chars), so indices 5 to 9 turn red. %.0f rounds, so 99.6 shows as 100.
        SpannableString spanString = new SpannableString(String.format("系统已赠送 %.0f 彩豆", mCaidouInfo.tcGetAmount));
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_normal)), 
                        "系统已赠送".length(), 
                        spanString.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        textView.setText(spanString);

        return mRootView;
    }
    
    private void getCaiDou() {
        UserInfo myInfo = UserInfo.getUserInfo();
        // A user id of zero or less counts as not logged in. The login fragment is added on top
        // and put on the back stack, so pressing back returns to this offer.
        if (0 >= myInfo.ycUserId) {
            getFragmentManager().beginTransaction()
                .add(R.id.container, FragmentLogin.create(null))
                .addToBackStack("com.tortalix.football.FRAGMENT_LOGIN")
                .commit();
        } else {
            mHttpClient.post(getActivity(),
                    "https://api.example:88/appV2/Json.ashx",
                    DataPackage.getUserMessage(100004),
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // If checkException throws, the toast shows its message and the
                                // fragment stays open, so the user can press get again. Only a
                                // clean response pops the fragment.
                                DataParse.checkException(response);
                                Toast.makeText(getActivity(),
                                        "彩豆领取成功",
                                        Toast.LENGTH_SHORT).show();
                                getFragmentManager().popBackStack();
                                
                            } catch (KernelException e) {
                                Toast.makeText(getActivity(),
                                            e.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Both onFailure overloads, one for a JSON error body and one for a
                        // plain-text body, give the same network-error toast.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            Toast.makeText(getActivity(),
                                    R.string.error_network,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                Throwable throwable) {
                            Toast.makeText(getActivity(),
                                    R.string.error_network,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }    
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing true asks the client to interrupt requests that are already running, not only
        // queued ones.
        mHttpClient.cancelAllRequests(true);
    }


    @Override
    public void onClick(View v) {
        // Close and a successful claim both leave through popBackStack and return to the fragment
        // underneath.
        if (R.id.ID_BTN_CLOSE == v.getId()) {
            getFragmentManager().popBackStack();
        } else if (R.id.ID_BTN_GET == v.getId()) {
            getCaiDou();
        }
    }
}
