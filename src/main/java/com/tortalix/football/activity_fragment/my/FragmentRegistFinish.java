/*
 * Runs the second sign-up step: it takes the phone and code already checked, adds a user name and
 * password, and submits them as one registration. create packs the info object into the fragment's
 * arguments, and onCreateView reads it back. A valid submit posts the whole object, and a good
 * reply is parsed as a login, notifies the listener and pops the sign-up screens. The progress
 * dialog and HTTP client work as in the first step: dismissing the dialog or destroying the view
 * cancels pending requests.
 */
package com.tortalix.football.activity_fragment.my;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tortalix.football.R;
import com.tortalix.football.common.BaseFragment;
import com.tortalix.football.data.DataModel;
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.kernel.DataParse;
import com.tortalix.football.kernel.KernelException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Function: 补充注册信息，主要是用户名和密码
 *
 */
public class FragmentRegistFinish extends BaseFragment implements View.OnClickListener, DialogInterface.OnDismissListener
{
    private View                        mRootView;
    /**
     * A plain field set by create and not kept in the arguments; it is checked for null before
     * use.
     */
    private FragmentLogin.ILoginSuccess mLoginSuccessListen;
    /**
     * Arrives holding the phone and code, and gets the name and password in userRegist before it
     * is sent.
     */
    private DataModel.RegistSubmit      mRegistInfo;
    private ProgressDialog              mProgressDialog;
    private AsyncHttpClient             mHttpClient;


    /**
     * registInfo is stored in a Bundle as a Serializable, so RegistSubmit must be Serializable.
     * The fragment should be built through this method, because onCreateView reads the arguments
     * without a null check.
     */
    public static FragmentRegistFinish create(FragmentLogin.ILoginSuccess listen, DataModel.RegistSubmit registInfo)
    {
        FragmentRegistFinish fragment = new FragmentRegistFinish();
        fragment.mLoginSuccessListen        = listen;
        Bundle args                         = new Bundle();
        args.putSerializable("regist_info", registInfo);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView   = inflater.inflate(R.layout.fragment_regist_finish, container, false);
        // Read back under the same key that create used.
        mRegistInfo = (DataModel.RegistSubmit) getArguments().getSerializable("regist_info");

        mRootView.findViewById(R.id.ID_BTN_SUBMIT).setOnClickListener(this);
        ((TextView)mRootView.findViewById(R.id.ID_TXT_TITLE)).setText("完善信息");

        TextView txtView        = (TextView)mRootView.findViewById(R.id.ID_TXT_PHONE_NUM);
        txtView.setText("注册手机号: " + mRegistInfo.tcPhoneNum);

        mProgressDialog            = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setOnDismissListener(this);
        mProgressDialog.setCancelable(true);
        mHttpClient             = new AsyncHttpClient();

        return mRootView;
    }


    /**
     * A KernelException shows the server's message, and a JSONException shows a generic server
     * error. On success the listener is called, then the sign-up entries are popped.
     */
    private void parseUserLogin(JSONObject json)
    {
        try {
            DataParse.parseUserLogin(json);
            if (null != mLoginSuccessListen) {
                mLoginSuccessListen.onLoginSuccess();
            }
            // The inclusive pop removes matching entries under the login name, which covers this
            // screen, added under that name by FragmentRegist.
            getFragmentManager().popBackStack("com.tortalix.football.FRAGMENT_LOGIN", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (KernelException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.i("tui_cai_ba_log", "FragmentRegist.userRegist.parseUserLogin.e:" + e.getMessage());
        } catch (JSONException e) {
            Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
            Log.i("tui_cai_ba_log", "FragmentRegist.userRegist.parseUserLogin.e:" + e.getMessage());
        }
    }


    /**
     * Checks only the lengths of the name and password, in that order, and shows a toast for the
     * first one out of range. For example, a 3-character name is rejected and a 16-character name
     * passes; a password must be 8 to 16 characters. Passing values are written into mRegistInfo
     * and then posted.
     */
    private void userRegist()
    {
        EditText txtName         = (EditText)mRootView.findViewById(R.id.ID_EDIT_NAME);
        EditText txtPassword     = (EditText)mRootView.findViewById(R.id.ID_EDIT_PWD);
        String name              = txtName.getText().toString();
        String password          = txtPassword.getText().toString();
        // String.length counts UTF-16 units, so each common Chinese character counts as one.
        if (name.length() < 4 || name.length() > 16) {
            Toast.makeText(getActivity(), "请输入您的用户名，4~16位字母、数字和汉字", Toast.LENGTH_SHORT).show();
        } else if (password.length() < 8 || password.length() > 16) {
            Toast.makeText(getActivity(), "请输入您的密码，8~16的数字和字母组合", Toast.LENGTH_SHORT).show();
        } else {
            mRegistInfo.tcNickName          = name;
            mRegistInfo.tcPassword          = password;

            mProgressDialog.show();
            mHttpClient.post(getActivity(), "https://api.sportsapp.example:88/appV2/Json.ashx",
                DataPackage.userRegist(mRegistInfo), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        // The dialog is closed before parsing. Its onDismiss cancels client
                        // requests, but this response has already arrived.
                        mProgressDialog.dismiss();
                        parseUserLogin(response);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
                        Log.i("tui_cai_ba_log", "FragmentRegist.userRegist.onFailure_0.throwable:" + throwable
                                + ", errorResponse:" + errorResponse);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
                        Log.i("tui_cai_ba_log", "FragmentRegist.userRegist.onFailure_1.throwable:" + throwable
                                + ", responseString:" + responseString);
                    }
                });
        }
    }


    @Override
    public void onClick(View view)
    {
        int VIEW_ID     = view.getId();
        if (R.id.ID_BTN_SUBMIT == VIEW_ID) {
            userRegist();
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Only this fragment's progress dialog triggers cancellation.
        if (mProgressDialog == dialog) {
            mHttpClient.cancelAllRequests(true);
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancels pending requests so their callbacks cannot reach the torn-down view.
        mHttpClient.cancelAllRequests(true);
    }
}
