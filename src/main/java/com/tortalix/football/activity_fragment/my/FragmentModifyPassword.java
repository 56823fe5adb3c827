/*
 * Runs a password-reset screen: the user enters a phone number, asks the server for a verification
 * code, then submits the number, a new password and the code. onClick sends each button to one of
 * two POST requests on one shared AsyncHttpClient, and both requests show the same cancelable
 * ProgressDialog while they run. When a code request succeeds, the code button is disabled for a
 * one-second-step countdown. When a reset succeeds, the response is parsed as a login, the
 * listener is told, and the back stack is popped past the login entry. Closing the dialog or
 * destroying the view cancels pending requests.
 */
package com.tortalix.football.activity_fragment.my;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.kernel.DataParse;
import com.tortalix.football.kernel.KernelException;
import com.tortalix.football.kernel.KernelManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentModifyPassword extends BaseFragment implements View.OnClickListener
                                            ,DialogInterface.OnDismissListener{
    /**
     * The listener is kept only in a field, not in the argument bundle, so an instance made any
     * other way has it null; parseUserLogin checks for that before calling it.
     */
    public static FragmentModifyPassword create(FragmentLogin.ILoginSuccess listen){
        FragmentModifyPassword fragment = new FragmentModifyPassword();
        fragment.mLoginSuccessListen = listen;
        return fragment;
    }

    private FragmentLogin.ILoginSuccess mLoginSuccessListen ;
    private ProgressDialog mProgressDialog ;
    private AsyncHttpClient mHttpClient ;

    private View mRootView ;

    /**
     * Seconds still shown on the code button: set to 60 in checkCodeResult and lowered by one on
     * each timer tick.
     */
    private int mTimeCount ;
    /**
     * Kept so onDestroyView can stop it; stays null until a code request has succeeded.
     */
    private CountDownTimer mTimer ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen reuses the forget-password layout, and only the title text is changed below.
        mRootView = inflater.inflate(R.layout.fragment_forget_password,container,false);
        mRootView.findViewById(R.id.ID_BTN_SUBMIT).setOnClickListener(this);
        mRootView.findViewById(R.id.ID_BTN_CHECK_CODE).setOnClickListener(this);

        ((TextView)mRootView.findViewById(R.id.ID_TXT_TITLE)).setText("重置密码");

        // Both requests share this one dialog. Its dismiss listener is this fragment, so closing
        // it with the back key (it is cancelable) cancels in-flight requests through onDismiss.
        mProgressDialog = new ProgressDialog(getActivity()) ;
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setOnDismissListener(this);
        mProgressDialog.setCancelable(true);

        // A single client serves both requests, so one cancelAllRequests call covers them all.
        mHttpClient = new AsyncHttpClient() ;
        return mRootView;
    }

    /**
     * The reset reply is handled as a login payload. DataParse.parseUserLogin either returns
     * normally, or throws KernelException (its message is toasted) or JSONException (the generic
     * server-error toast is shown). The listener is told and the back stack popped only when it
     * returns normally.
     */
    private void parseUserLogin(JSONObject json){
        try {
            DataParse.parseUserLogin(json);
            if(mLoginSuccessListen != null){
                mLoginSuccessListen.onLoginSuccess();
            }
            // Pops every entry down to and including the latest one tagged with this login name,
            // which is the tag FragmentMy uses when it adds FragmentLogin. This screen and
            // everything above that entry close together.
            getFragmentManager().popBackStack("com.tortalix.football.FRAGMENT_LOGIN",FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }catch (KernelException e){
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }catch (JSONException e){
            Toast.makeText(getActivity(),R.string.error_server,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Inputs are checked in a fixed order, and the first failure shows its own toast and sends
     * nothing. The order is phone format (KernelManager.isPhoneNum), then an empty password, then
     * an empty code. For example, a valid number with a blank password only shows the password
     * prompt.
     */
    private void modifyPassword(){
        EditText txtAccount = (EditText)mRootView.findViewById(R.id.ID_EDIT_ACCOUNT);
        EditText txtPassword = (EditText)mRootView.findViewById(R.id.ID_EDIT_PWD) ;
        EditText txtCheckCode = (EditText)mRootView.findViewById(R.id.ID_EDIT_CHECK_CODE);

        String account = txtAccount.getText().toString() ;
        String password = txtPassword.getText().toString() ;
        String checkCode = txtCheckCode.getText().toString();
        if(!KernelManager.isPhoneNum(account)){
            Toast.makeText(getActivity(), "您输入的手机号不正确，请输入正确的手机号",Toast.LENGTH_SHORT).show();

        }else if(password.length() <= 0){
            Toast.makeText(getActivity(), "请输入密码",Toast.LENGTH_SHORT).show();

        }else if(checkCode.length() <= 0){
            Toast.makeText(getActivity(), "请输入验证码",Toast.LENGTH_SHORT).show();

        }else {
            // Shown before posting; each of the three callbacks dismisses it before doing anything
            // else.
            mProgressDialog.show();
            mHttpClient.post(getActivity(),"https://api.example:88/appV2/Json.ashx",DataPackage.modifyPassword(account,password,checkCode)
                ,new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // This dismiss also fires onDismiss, which cancels any other request still
                        // pending on this client. The reply handled here has already arrived.
                        mProgressDialog.dismiss();
                        parseUserLogin(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(),R.string.error_network,Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(),R.string.error_network,Toast.LENGTH_SHORT).show();
                    }
            });
        }
    }

    /**
     * Only the phone number is validated before the code request is sent; the password and code
     * fields are ignored here.
     */
    private void getCheckCode(){
        EditText txtAccount = (EditText)mRootView.findViewById(R.id.ID_EDIT_ACCOUNT);
        String account = txtAccount.getText().toString() ;
        if(!KernelManager.isPhoneNum(account)){
            Toast.makeText(getActivity(), "请输入正确的手机号",Toast.LENGTH_SHORT).show();

        }else {
            mProgressDialog.show();
            mHttpClient.post(getActivity(),"https://api.example:88/appV2/Json.ashx",DataPackage.getCheckCode(account,4)
                ,new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mProgressDialog.dismiss();
                        checkCodeResult(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(),R.string.error_network,Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(),R.string.error_network,Toast.LENGTH_SHORT).show();
                    }
                });

        }
    }

    /**
     * checkException throws KernelException when the reply reports an error; in that case the
     * message is toasted and no countdown starts. On success the code button is disabled and
     * relabelled each second until onFinish re-enables it.
     */
    private void checkCodeResult(JSONObject json){
        try {
            DataParse.checkException(json);
            final Button button = (Button)mRootView.findViewById(R.id.ID_BTN_CHECK_CODE);
            button.setEnabled(false);
            mTimeCount = 60 ;
            // Runs for 60 × 1000 ms with 1000 ms ticks. onTick shows mTimeCount and then lowers
            // it, so the labels run 60, 59, 58 and so on, and "%02d" pads single digits (5 shows
            // as "05").
            mTimer = new CountDownTimer(mTimeCount * 1000,1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    button.setText(String.format("%02d",mTimeCount)) ;
                    mTimeCount -- ;
                }

                @Override
                public void onFinish() {
                    // Re-enables the button and puts back its send-code label so another code can
                    // be requested.
                    button.setEnabled(true);
                    button.setText("发送验证码");
                }
            };
            mTimer.start();

        }catch (KernelException e){
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        int VIEW_ID = view.getId();
        if(R.id.ID_BTN_CHECK_CODE == VIEW_ID){
            getCheckCode();

        }else if(R.id.ID_BTN_SUBMIT == VIEW_ID){
            modifyPassword();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reacts only to the progress dialog. Passing true interrupts requests that are already
        // running, not just queued ones.
        if(mProgressDialog == dialog){
            mHttpClient.cancelAllRequests(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops pending requests and the countdown so that their callbacks do not touch views that
        // are gone. mTimer is null when no code was ever sent.
        mHttpClient.cancelAllRequests(true);
        if(mTimer != null){
            mTimer.cancel();
        }
    }
}
