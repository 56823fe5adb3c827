/*
 * Provides three ways to log in, and every one of them ends in parseUserLogin. With phone and
 * password, the credentials are posted to the app's JSON endpoint. With QQ, the Tencent SDK calls
 * onComplete, which posts the returned openid. With WeChat, the authorization code arrives through
 * weixinLoginSuccess and is exchanged at WeChat's access_token endpoint, after which openid and
 * unionid are posted. parseUserLogin hands the reply to DataParse, notifies the optional
 * ILoginSuccess listener and pops this fragment. One cancelable ProgressDialog covers every
 * request, and dismissing it or destroying the view cancels all requests of the shared
 * AsyncHttpClient.
 */
package com.tortalix.football.activity_fragment.my;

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
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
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
 * 登录
 *
 */
public class FragmentLogin extends BaseFragment implements View.OnClickListener
, DialogInterface.OnDismissListener, IUiListener{
	
	private View mRootView;
	private ProgressDialog mProgressDialog;
	private AsyncHttpClient mHttpClient;
	private Tencent mTencent;
	/**
	 * May be null, as when FragmentDuiHuan calls create(null); it is also forwarded to the
	 * register and password-reset screens.
	 */
	private ILoginSuccess mLoginSuccessListen;
	private IWXAPI mWeiXinApi;
	
	/**
	 * Callback run after the server accepts a login, before this fragment pops itself.
	 */
	public interface ILoginSuccess{
		public void onLoginSuccess();
	}
	
	/**
	 * The listener is set only here, directly on the new instance.
	 */
	public static FragmentLogin create(ILoginSuccess listen){
		FragmentLogin fragment=new FragmentLogin();
		fragment.mLoginSuccessListen=listen;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mRootView=inflater.inflate(R.layout.fragment_login, container, false);
		mRootView.findViewById(R.id.ID_BTN_LOGIN).setOnClickListener(this);
		mRootView.findViewById(R.id.ID_TXT_REGIST).setOnClickListener(this);
		mRootView.findViewById(R.id.ID_TXT_FORGMENT_PWD).setOnClickListener(this);
		mRootView.findViewById(R.id.ID_BTN_QQ_LOGIN).setOnClickListener(this);
		mRootView.findViewById(R.id.ID_BTN_WEIXIN_LOGIN).setOnClickListener(this);
		// Built with the application context so the SDK does not hold a reference to the activity.
		mTencent=Tencent.createInstance("YOUR_QQ_APP_ID", getActivity().getApplicationContext());
		Log.i("tui_cai_ba_log", "tencent:"+mTencent);
		
		mWeiXinApi=WXAPIFactory.createWXAPI(getActivity().getApplicationContext(), "YOUR_WEIXIN_APP_ID", true);
		// Registration must happen before sendReq in onClick can reach the WeChat app.
		mWeiXinApi.registerApp("YOUR_WEIXIN_APP_ID");
		
		TextView txtTitle=(TextView) mRootView.findViewById(R.id.ID_TXT_TITLE);
		txtTitle.setText("登录");
		mProgressDialog=new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnDismissListener(this);
		// Being cancelable, the dialog closes on the back key, which calls onDismiss and so
		// cancels the in-flight request.
		mProgressDialog.setCancelable(true);
		mHttpClient=new AsyncHttpClient();
		return mRootView;
	}
	
	/**
	 * Final step of both QQ and WeChat login. On the WeChat path the dialog is already showing
	 * from getWeiXinToken, and show() keeps it up.
	 */
	private void uploadUserInfo(DataModel.OtherLoginSubmit result){
		mProgressDialog.show();
		mHttpClient.post(getActivity(), "https://api.sample-service.example:88/appV2/Json.ashx"
				, DataPackage.submitOtherLoginInfo(result)
				, new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The dialog is dismissed before parsing, because parsing may pop this
						// fragment or show a toast.
						mProgressDialog.dismiss();
						parseUserLogin(response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						mProgressDialog.dismiss();
						Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						mProgressDialog.dismiss();
						Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
					}
					
		});
	}
	
	/**
	 * 登录成功之后处理登录信息
	 * @param json 从服务器返回的json对象
	 */
	private void parseUserLogin(JSONObject json){
		try{
			// Throws KernelException when the server reports an error, and that message is shown
			// to the user.
			DataParse.parseUserLogin(json);
			if(mLoginSuccessListen!=null){
				mLoginSuccessListen.onLoginSuccess();
			}
			// The listener runs first, then this fragment is removed from the back stack.
			getFragmentManager().popBackStack();
		}catch (KernelException e) {
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}catch (JSONException e) {
			Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 用户登录
	 */
	private void userLogin(){
		EditText txtAccount=(EditText) mRootView.findViewById(R.id.ID_EDIT_ACCOUNT);
		EditText txtPassword=(EditText) mRootView.findViewById(R.id.ID_EDIT_PWD);
		String account=txtAccount.getText().toString();
		String password=txtPassword.getText().toString();
		// Checks run in order, so a bad phone number is reported even when the password is also
		// empty. The password is not trimmed, which means "   " passes the length check.
		if(!KernelManager.isPhoneNum(account)){
			Toast.makeText(getActivity(), "您输入的手机号不合法,请输入正确的手机号", Toast.LENGTH_SHORT).show();
		}else if(password.length()<=0){
			Toast.makeText(getActivity(), "请输入您的密码", Toast.LENGTH_SHORT).show();
		}else{
			mProgressDialog.show();
			mHttpClient.post(getActivity(), "https://api.sample-service.example:88/appV2/Json.ashx"
					, DataPackage.userLogin(account, password)
					, new JsonHttpResponseHandler(){

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							mProgressDialog.dismiss();
							parseUserLogin(response);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							mProgressDialog.dismiss();
							Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							mProgressDialog.dismiss();
							Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
						}
			});
		}
	}
	
	/**
	 * 获取微信access_token
	 */
	private void getWeiXinToken(String code){
		// On success this dialog stays up through the token exchange and the later upload; only
		// the failure paths below and parseWeiXinToken dismiss it here.
		mProgressDialog.show();
		mHttpClient.post(getActivity(), "https://api.weixin.qq.com/sns/oauth2/access_token"
				, DataPackage.getWeiXinToken(code)
				, new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Deliberately leaves the dialog showing, since uploadUserInfo continues
						// the same login.
						parseWeiXinToken(response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						mProgressDialog.dismiss();
						Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						mProgressDialog.dismiss();
						Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
					}
					
		});
	}
	
	/**
	 * 解析微信access_token
	 */
	private void parseWeiXinToken(JSONObject response){
		try{
			DataModel.OtherLoginSubmit result=new DataModel.OtherLoginSubmit();
			// getString throws when the reply lacks openid or unionid, for example an error reply.
			// The catch below then dismisses the dialog and shows the server error.
			result.tcOpenId=response.getString("openid");
			result.tcSourceType="wx";
			result.tcUnionId=response.getString("unionid");
			uploadUserInfo(result);
		}catch(JSONException e){
			mProgressDialog.dismiss();
			Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the ID of the tapped view, and IDs not listed are ignored.
		int VIEW_ID=view.getId();
		if(R.id.ID_BTN_LOGIN==VIEW_ID){
			userLogin();
		}else if(R.id.ID_TXT_FORGMENT_PWD==VIEW_ID){	//忘记密码
			// Forgot-password and register screens are stacked on top of this one and receive the
			// same success listener.
			getFragmentManager().beginTransaction()
				.add(R.id.container, FragmentModifyPassword.create(mLoginSuccessListen))
				.addToBackStack("com.tortalix.football.FRAGMENT_LOGIN")
				.commit();
		}else if(R.id.ID_TXT_REGIST==VIEW_ID){	//注册
			getFragmentManager().beginTransaction()
				.add(R.id.container, FragmentRegist.create(mLoginSuccessListen))
				.addToBackStack("com.tortalix.football.FRAGMENT_LOGIN")
				.commit();
		}else if(R.id.ID_BTN_QQ_LOGIN==VIEW_ID){	//QQ登录
			// The SDK reports the outcome to this fragment's onComplete, onCancel or onError.
			mTencent.login(getActivity(), "all", this);
		}else if(R.id.ID_BTN_WEIXIN_LOGIN==VIEW_ID){
			// The authorization code from WeChat comes back to this class only through
			// weixinLoginSuccess.
			SendAuth.Req req=new SendAuth.Req();
			req.scope="snsapi_userinfo";
			req.state="com.tortalix.football.WEIXIN_LOGIN_STATE";
			req.transaction="com.tortalix.football.WEIXIN_LOGIN_TRANSACTION";
			mWeiXinApi.sendReq(req);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the progress dialog's dismissal cancels requests, and it cancels every request of
		// mHttpClient.
		if(mProgressDialog==dialog){
			mHttpClient.cancelAllRequests(true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels any request still running so its callbacks do not touch a view that no longer
		// exists.
		mHttpClient.cancelAllRequests(true);
	}

	@Override
	public void onCancel() {
		// Cancelling QQ login is only logged; no message is shown to the user.
		Log.i("tui_cai_ba_log", "createTencentListener.onCancel");
	}

	@Override
	public void onComplete(Object response) {
		Log.i("tui_cai_ba_log", "createTencentListener.onComplete");
		try{
			// Any failure, including a missing openid or a response that is not a JSONObject, is
			// only printed and gives the user no feedback.
			JSONObject json=(JSONObject) response;
			DataModel.OtherLoginSubmit result=new DataModel.OtherLoginSubmit();
			result.tcOpenId=json.getString("openid");
			result.tcSourceType="qq";
			uploadUserInfo(result);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onError(UiError error) {
		// QQ SDK errors are logged only.
		Log.i("tui_cai_ba_log", "createTencentListener.onError.arg0:"+error);
	}

	/**
	 * Public entry for the WeChat authorization code, which starts the token exchange.
	 */
	public void weixinLoginSuccess(String code) {
		getWeiXinToken(code);
	}
	

}
