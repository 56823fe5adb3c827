/*
 * Runs the first step of sign-up: the user enters a phone number, asks the server for an SMS code,
 * then submits that code for checking. Requesting a code calls getCheckCode, which posts to the
 * server and passes the reply to checkCodeResult; a good reply locks the code button behind a
 * 60-second countdown. Submitting calls verifyCheckCode, which stores the phone and code in
 * mRegistInfo and, once the server accepts them, opens FragmentRegistFinish over this screen. Both
 * requests share mHttpClient and mProgressDialog, and dismissing the dialog cancels every request
 * on that client. onCreateView must run before any click, because it creates the dialog, client
 * and info object.
 */
package com.tortalix.football.activity_fragment.my;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.tortalix.football.kernel.KernelManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Function: 注册
 */
public class FragmentRegist extends BaseFragment implements View.OnClickListener, DialogInterface.OnDismissListener
{
    /**
     * Kept so the click and network handlers can look up the input fields and the code button; it
     * is null until onCreateView runs.
     */
    private View                        mRootView;
    /**
     * Passed in through create and handed on to FragmentRegistFinish. It is a plain field, so an
     * instance rebuilt by the framework has it null, and the null check in parseUserLogin allows
     * for that.
     */
    private FragmentLogin.ILoginSuccess mLoginSuccessListen;
    /**
     * Stays null until a code request succeeds; onDestroyView checks it before cancelling.
     */
    private CountDownTimer              mTimer;
    /**
     * Created afresh in each onCreateView. verifyCheckCode fills in the phone and code only after
     * both pass validation.
     */
    private DataModel.RegistSubmit      mRegistInfo;
    /**
     * Shown while either request is in flight. Its dismiss listener cancels the client's requests.
     */
    private ProgressDialog              mProgressDialog;
    /**
     * The number of seconds shown on the code button, counted down by the timer's onTick.
     */
    private int                         mTimeCount;
    /**
     * One client serves both requests, so a single cancelAllRequests call stops whichever is
     * pending.
     */
    private AsyncHttpClient             mHttpClient;


    public static FragmentRegist create(FragmentLogin.ILoginSuccess listen)
    {
        FragmentRegist fragment  = new FragmentRegist();
        fragment.mLoginSuccessListen        = listen;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView   = inflater.inflate(R.layout.fragment_regist, container, false);

        mRootView.findViewById(R.id.ID_BTN_SUBMIT).setOnClickListener(this);
        mRootView.findViewById(R.id.ID_BTN_CHECK_CODE).setOnClickListener(this);
        ((TextView)mRootView.findViewById(R.id.ID_TXT_TITLE)).setText("注册");
        // The fields set up here are used by every later handler, so clicks before this point
        // would fail.
        mRegistInfo                 = new DataModel.RegistSubmit();
        mProgressDialog                = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading));
        // Because the dialog is cancelable, pressing back dismisses it, and onDismiss then cancels
        // the pending request.
        mProgressDialog.setOnDismissListener(this);
        mProgressDialog.setCancelable(true);
        mHttpClient                 = new AsyncHttpClient();

        return mRootView;
    }


    /**
     * DataParse.parseUserLogin throws KernelException for a server-reported error, whose message
     * is shown as is. It throws JSONException for a malformed body, which shows a generic
     * server-error toast. Only a clean parse notifies the listener and leaves the sign-up screens.
     */
    private void parseUserLogin(JSONObject json)
    {
        try {
            DataParse.parseUserLogin(json);
            if (null != mLoginSuccessListen) {
                mLoginSuccessListen.onLoginSuccess();
            }
            // Pops every matching entry under the login back-stack name, including the entry
            // itself, which closes the sign-up screens added under that name.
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
     * Checks the number with KernelManager.isPhoneNum before any network call, so an invalid
     * number only shows a toast.
     */
    private void getCheckCode() {
        EditText txtAccount     = (EditText)mRootView.findViewById(R.id.ID_EDIT_ACCOUNT);
        String   account       = txtAccount.getText().toString();
        if (!KernelManager.isPhoneNum(account)) {
            Toast.makeText(getActivity(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else {
            mProgressDialog.show();
            mHttpClient.post(getActivity(), "https://api.sportsapp.example:88/appV2/Json.ashx",
                    DataPackage.getCheckCode(account, 2),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                        {
                            // Dismissing fires onDismiss, which cancels the client's requests.
                            // This one has already answered, so its reply is still handled.
                            mProgressDialog.dismiss();
                            checkCodeResult(response);
                        }
                        // This overload handles a failure with a JSON error body; the next one
                        // handles a non-JSON body. Both close the dialog and show the same
                        // network-error toast.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                        {
                            mProgressDialog.dismiss();
                            Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
                            Log.i("tui_cai_ba_log", "FragmentRegist.getCheckCode.onFailure_0.throwable:" + throwable
                                    + ", errorResponse:" + errorResponse);
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                        {
                            mProgressDialog.dismiss();
                            Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
                            Log.i("tui_cai_ba_log", "FragmentRegist.getCheckCode.onFailure_1.throwable:" + throwable
                                    + ", responseString:" + responseString);
                        }
                    });
        }
    }


    /**
     * DataParse.checkException throws when the reply reports an error. In that case the countdown
     * never starts, and the button stays enabled so the user can ask again.
     */
    private void checkCodeResult(JSONObject json)  {
        try {
            DataParse.checkException(json);

            final Button button     = (Button)mRootView.findViewById(R.id.ID_BTN_CHECK_CODE);
            // Disabling the button stops repeat code requests until onFinish enables it again.
            button.setEnabled(false);
            mTimeCount = 60;

            // 60 × 1000 = 60000 ms in total, ticking every 1000 ms.
            mTimer = new CountDownTimer(mTimeCount * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows the current count before decrementing it, so the first tick shows
                    // "60". "%02d" pads small values, for example 5 becomes "05".
                    button.setText(String.format("%02d", mTimeCount));
                    mTimeCount--;
                }
                @Override
                public void onFinish() {
                    // Restores the button's label and lets the user request a new code.
                    button.setEnabled(true);
                    button.setText("发送验证码");
                }
            };
            mTimer.start();
        } catch (KernelException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.i("tui_cai_ba_log", "FragmentRegist.checkCodeResult.e:" + e.getMessage());
        }
    }


    /**
     * Validates the phone number first, then checks that the code field is not empty, showing a
     * toast for the first failing check. Only when both pass does it post the pair for server-side
     * checking.
     */
    private void verifyCheckCode()
    {
        EditText txtAccount         = (EditText)mRootView.findViewById(R.id.ID_EDIT_ACCOUNT);
        String   account            = txtAccount.getText().toString();

        if (!KernelManager.isPhoneNum(account)) {
            Toast.makeText(getActivity(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else {
            EditText editCode       = (EditText)mRootView.findViewById(R.id.ID_EDIT_CHECK_CODE);
            String   checkCode      = editCode.getText().toString();
            if(KernelManager.isStringEmpty(checkCode)){
                Toast.makeText(getActivity(), "请输入您收到的短信验证码", Toast.LENGTH_SHORT).show();
            } else {
                // Stored before the request, so the next screen receives exactly the values that
                // were sent.
                mRegistInfo.tcCheckCode         = checkCode;
                mRegistInfo.tcPhoneNum          = account;
                mProgressDialog.show();
                mHttpClient.post(getActivity(), "https://api.sportsapp.example:88/appV2/Json.ashx",
                        DataPackage.verifyCheckCode(account, checkCode, 2),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                            {
                                mProgressDialog.dismiss();
                                try {
                                    DataParse.checkException(response);
                                    // Uses add rather than replace, so this screen stays
                                    // underneath. Tagging the entry with the login name lets
                                    // parseUserLogin's inclusive pop remove it later.
                                    getFragmentManager().beginTransaction()
                                            .add(R.id.container, FragmentRegistFinish.create(mLoginSuccessListen, mRegistInfo))
                                            .addToBackStack("com.tortalix.football.FRAGMENT_LOGIN")
                                            .commit();
                                } catch (KernelException e) {
                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                            {
                                mProgressDialog.dismiss();
                                Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
                                Log.i("tui_cai_ba_log", "FragmentRegist.getCheckCode.onFailure_0.throwable:" + throwable
                                        + ", errorResponse:" + errorResponse);
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                            {
                                mProgressDialog.dismiss();
                                Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
                                Log.i("tui_cai_ba_log", "FragmentRegist.getCheckCode.onFailure_1.throwable:" + throwable
                                        + ", responseString:" + responseString);
                            }
                        });
            }
        }
    }



    @Override
    public void onClick(View view)
    {
        // Routes the code button to getCheckCode and the submit button to verifyCheckCode; any
        // other view is ignored.
        int VIEW_ID     = view.getId();
        if (R.id.ID_BTN_CHECK_CODE == VIEW_ID) {
            getCheckCode();
        } else if (R.id.ID_BTN_SUBMIT == VIEW_ID) {
            verifyCheckCode();
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The identity check limits cancellation to this fragment's own progress dialog.
        if (mProgressDialog == dialog) {
            mHttpClient.cancelAllRequests(true);
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancelling here stops late callbacks from touching the view that is being destroyed.
        // Cancelling the timer stops onTick from writing to a detached button.
        mHttpClient.cancelAllRequests(true);
        if (null != mTimer) { mTimer.cancel(); }
    }
}
