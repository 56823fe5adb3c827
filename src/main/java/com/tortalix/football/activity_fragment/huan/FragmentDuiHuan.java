/*
 * Loads a web page whose URL the server supplies and keeps the user's navigation inside the app.
 * When the host calls fragmentWillShow, the fragment posts request 40001 to the JSON endpoint,
 * parses a URL from the reply and loads it into the WebView that onCreateView configured. Link
 * taps are intercepted in three ways. A URL that FragmentWebView.openOutsidePage accepts is left
 * to it. A link tapped on the start page loads in place. A link tapped on any other page opens a
 * new FragmentWebView on the back stack. Page scripts reach toLogin and finish through the object
 * exposed as "native", and onDestroyView tears down the WebView and cancels pending requests.
 */
package com.tortalix.football.activity_fragment.huan;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tortalix.football.R;
import com.tortalix.football.activity_fragment.my.FragmentLogin;
import com.tortalix.football.activity_fragment.publics.FragmentWebView;
import com.tortalix.football.common.BaseFragment;
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.kernel.DataParse;
import com.tortalix.football.kernel.KernelException;
import com.tortalix.football.listener.IFragmentListener;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDuiHuan extends BaseFragment implements DialogInterface.OnDismissListener, IFragmentListener{

	private View mRootView;
	private AsyncHttpClient mHttpClient;
	/**
	 * Start-page URL from the last successful reply, null until then; shouldOverrideUrlLoading
	 * compares the WebView's current URL with it to choose between loading in place and opening a
	 * new fragment.
	 */
	private String mDuiHuanUrl;
	
	public static FragmentDuiHuan create(){
		return new FragmentDuiHuan();
	}
	
	/**
	 * Every call sends a fresh request, so each fragmentWillShow reloads the start page from
	 * scratch.
	 */
	private void getDuiHuanUrl(){
		mHttpClient.post(getActivity(),"https://api.sample-service.example:88/appV2/Json.ashx"
				, DataPackage.getUserMessage(40001)
				, new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						try{
							// A KernelException carries a message that is shown as-is, while a
							// JSONException means the reply was malformed and gets the generic
							// server error.
							mDuiHuanUrl=DataParse.parseDuiUrl(response);
							Log.i("tui_cai_ba_log", "getDuiHuanUrl.mDuiHuanUrl:"+mDuiHuanUrl);
							// Reads mRootView, so onCreateView must have run before
							// fragmentWillShow triggers this request.
							WebView webView=(WebView) mRootView.findViewById(R.id.ID_VIEW_WEB);
							webView.loadUrl(mDuiHuanUrl);
						}catch(KernelException e){
							Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
						}catch(JSONException e){
							Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
						}
					}

					// The two onFailure overloads cover failed replies whose body did or did not
					// parse as JSON, and both show the same network error.
					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
						Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
					}
		});
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mRootView=inflater.inflate(R.layout.fragment_webview, container, false);
		TextView txtTitle=(TextView) mRootView.findViewById(R.id.ID_TXT_TITLE);
		// Placeholder header text; onReceivedTitle replaces it with the page title once the page
		// reports one.
		txtTitle.setText("兑换");
		View btnBack=mRootView.findViewById(R.id.ID_BTN_LEFT);
		btnBack.setVisibility(View.GONE);
		
		// Created per view and cancelled in onDestroyView, so requests never outlive the view they
		// update.
		mHttpClient=new AsyncHttpClient();
		WebView webView=(WebView) mRootView.findViewById(R.id.ID_VIEW_WEB);
		WebSettings settings=webView.getSettings();
        settings.setBuiltInZoomControls(true);
        // Page scripts need JavaScript enabled to call the "native" object registered below.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        // Wide viewport together with overview mode scales a desktop-width page down to fit the
        // screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new LocalWebClient());
        webView.setWebChromeClient(new LocalChromeClient());
		// Page scripts see AndroidJavaScript as window.native, for example native.toLogin().
		webView.addJavascriptInterface(new AndroidJavaScript(), "native");
		return mRootView;
	}
	
	private class LocalWebClient extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			Log.i("tui_cai_ba_log", "shouldOverrideUrlLoading.url:"+url+", view_url:"+view.getUrl());
			// Returning true tells the WebView that the app handled this URL, so it does not
			// navigate itself.
			if(FragmentWebView.openOutsidePage(FragmentDuiHuan.this, url)){	//站外页面，用浏览器打开
				return true;
			}
			// Relies on mDuiHuanUrl being set, which holds because the first load happens only
			// after it is assigned. For example, a tap on the start page loads in this same
			// WebView, while a tap on any page reached from there opens a new fragment on top.
			if(mDuiHuanUrl.equals(view.getUrl())){	//兑换首页，用本地打开
				view.loadUrl(url);
			}else{	//其他页面，重新打开一个新的
				// The URL is rewritten before it is handed over, so "?id=7&openwindow=1" becomes
				// "?id=7&noopenwindow=500".
				getFragmentManager().beginTransaction()
				.add(R.id.container, FragmentWebView.create(url.replace("openwindow=1"
						, "noopenwindow=500")))
				.addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
				.commit();
			}
			// Both branches return true, so the WebView never follows a link on its own; each
			// navigation goes through loadUrl or a new fragment.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			Log.i("tui_cai_ba_log", "onPageFinished.url:"+url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
		}
	}
	
	private class LocalChromeClient extends WebChromeClient{
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// getView() returns the same root as mRootView while the view exists.
			TextView txtTitle=(TextView) getView().findViewById(R.id.ID_TXT_TITLE);
			txtTitle.setText(title);
		}
	}
	
	private class AndroidJavaScript{
		
		/**
		 * Passes a null listener, so nothing here is notified when login succeeds; FragmentLogin
		 * pops itself off the back stack.
		 */
		public void toLogin() {
			getFragmentManager().beginTransaction().add(R.id.container, FragmentLogin.create(null))
				.addToBackStack("com.tortalix.football.FRAGMENT_LOGIN")
				.commit();
		}

		public void finish() {
			// Pops the top back-stack entry, the way the system back key would.
			getFragmentManager().popBackStack();
		}

		public void uploadAvatar() {
			
		}

		public void share1(String title, String url, String type) {
			
		}
		
		public void share2(String title, String url, String cover, String type) {
			
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// getView() still returns the root here because the fragment clears its view only after
		// onDestroyView returns.
		WebView webView=(WebView) getView().findViewById(R.id.ID_VIEW_WEB);
		webView.stopLoading();
		// Loading stops first and the WebView is then destroyed, so it must not be used again
		// after this point.
		webView.destroy();
		mHttpClient.cancelAllRequests(true);
	}

	@Override
	public void fragmentWillShow() {
		// The host invokes this through IFragmentListener each time the fragment is about to be
		// shown.
		getDuiHuanUrl();
	}

}
