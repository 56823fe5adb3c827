/*
 * Shows one URL in a WebView with JavaScript on, no caching, and a blocking loading dialog that
 * closes when the page finishes or fails. Each link click goes through openOutsidePage: hosts off
 * its list go to an external viewer, links with openwindow=1 open in a new stacked
 * FragmentWebView, and the rest load in place. Page script reaches the app through the object
 * registered as native, whose methods post to the UI thread to open the share panel, pick an
 * avatar image, open login or pop the back stack. onCreateView sets mRootView, mProgressDialog and
 * mShareAction, which all these callbacks rely on.
 */
package com.tortalix.football.activity_fragment.publics;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalix.football.R;
import com.tortalix.football.activity_fragment.ActivityMain;
import com.tortalix.football.activity_fragment.my.FragmentLogin;
import com.tortalix.football.common.BaseFragment;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class FragmentWebView extends BaseFragment implements OnDismissListener {

	private View mRootView;
	/**
	 * Initial URL from the arguments; in-place navigation does not update it, so it serves the
	 * first load and logging only.
	 */
	private String mUrl;
	/**
	 * Shown once in onCreateView and dismissed by the first onPageFinished or onReceivedError;
	 * later in-place loads show no dialog.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Configured in onCreateView; the script bridge sets title and URL on it just before opening
	 * it.
	 */
	private ShareAction mShareAction;

	private class LocalWebClient extends WebViewClient {

		/**
		 * Returning true on every path means the WebView never navigates by itself; in-place loads
		 * happen only through view.loadUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("tui_cai_ba_log", "shouldOverrideUrlLoading.url:" + url + ", view_url:" + view.getUrl() + ", mUrl:" + mUrl);
			// A link with no host, or a host off the list, is handed to startActivity and stops
			// here; e.g. a.sportsapp.example stays in the app but sportsapp.example does not,
			// since the suffix check needs the leading dot.
			if (openOutsidePage(FragmentWebView.this, url)) {
				return true;
			}

			// 带 openwindow=1 的链接在新页面中打开
			if (!url.contains("openwindow=1")) {
				view.loadUrl(url);
			} else {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.add(R.id.container, FragmentWebView.create(url)).addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD").commit();
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("tui_cai_ba_log", "onPageStarted.url:" + url);
			// Hides the error text at each new load, so an earlier failure's message does not stay
			// over a page that now loads.
			mRootView.findViewById(R.id.ID_TXT_ERROR).setVisibility(View.GONE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Dismissing a dialog that is no longer showing does nothing, so repeated finish
			// callbacks are harmless.
			mProgressDialog.dismiss();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			mProgressDialog.dismiss();
			Log.i("tui_cai_ba_log", "onReceivedError");
			// Shows the error text and a toast carrying the WebView's description of the failure.
			mRootView.findViewById(R.id.ID_TXT_ERROR).setVisibility(View.VISIBLE);
			Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
		}
	}

	private class LocalChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {// 设置标题
			TextView txtTitle = (TextView) mRootView.findViewById(R.id.ID_TXT_TITLE);
			txtTitle.setText(title.replace("找不到网页", "网络不可用"));
		}

	}

	/**
	 * Page script calls these on the WebView's script thread, not the UI thread, so each method
	 * posts its UI work to mRootView.
	 */
	private class AndroidJavaScript {

		@JavascriptInterface
		public void share1(final String title, final String url, String type) {
			Log.i("tui_cai_ba_log", "share1.title:" + title + ", url:" + url + ", type:" + type);
			// Only title and URL change; the image stays the launcher icon set in onCreateView,
			// and the panel opens 200 ms later on the UI thread.
			mShareAction.withTitle(title).withTargetUrl(url);
			mRootView.postDelayed(new Runnable() {

				@Override
				public void run() {
					mShareAction.open();
				}
			}, 200);
		}

		@JavascriptInterface
		public void share2(final String title, final String url, String cover, String type) {
			Log.i("tui_cai_ba_log", "share2.title:" + title + ", url:" + url + ", cover:" + cover + ", type:" + type);
			// Unlike share1, the title is also used as the share text.
			mShareAction.withTitle(title).withText(title).withTargetUrl(url);
			mRootView.postDelayed(new Runnable() {

				@Override
				public void run() {
					mShareAction.open();
				}
			}, 200);
		}

		@JavascriptInterface
		public void uploadAvatar() {
			Log.i("tui_cai_ba_log", "FragmentWebView.uploadAvatar");
			mRootView.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// The picked image comes back as an activity result with request code
					// ActivityMain.REQUEST_PICK_AVATAR.
					startActivityForResult(intent, ActivityMain.REQUEST_PICK_AVATAR);
				}
			});
		}

		@JavascriptInterface
		public void toLogin() {
			mRootView.post(new Runnable() {

				@Override
				public void run() {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					// Login is stacked over the container under its own back-stack name.
					transaction.add(R.id.container, FragmentLogin.create(null)).addToBackStack("com.tortalix.football.FRAGMENT_LOGIN").commit();
				}
			});
		}

		@JavascriptInterface
		public void finish() {
			mRootView.post(new Runnable() {

				@Override
				public void run() {
					// Pops the newest back-stack entry, which closes this page when it is on top.
					getFragmentManager().popBackStack();
				}
			});
		}
	}

	/**
	 * The URL is kept in the arguments bundle, so onCreateView can read it back even after the
	 * framework recreates the fragment.
	 */
	public static FragmentWebView create(String url) {
		FragmentWebView fragment = new FragmentWebView();
		Bundle args = new Bundle();
		args.putString("url", url);
		fragment.setArguments(args);
		return fragment;
	}

	// 站外页面交给浏览器打开, 不在带 native 接口的 WebView 中加载
	public static boolean openOutsidePage(Fragment fragment, String url) {
		// getHost returns null for a string with no authority, and such URLs take the external
		// path below.
		String host = Uri.parse(url).getHost();
		if (null != host && (host.equals("web.example") || host.equals("h5.example") || host.endsWith(".sportsapp.example"))) {
			return false;
		}
		fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_webview, container, false);
		mUrl = getArguments().getString("url");
		// The host activity must be ActivityMain, or this cast throws; its UMShareListener becomes
		// the share callback.
		ActivityMain activityMain = (ActivityMain) getActivity();
		mShareAction = new ShareAction(getActivity());
		mShareAction.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
		mShareAction.setCallback(activityMain.getUMShareListener()).withMedia(new UMImage(getActivity(), R.drawable.ic_launcher));

		// Not cancelable, so the user waits until a client callback dismisses it.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnDismissListener(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		WebView webView = (WebView) mRootView.findViewById(R.id.ID_VIEW_WEB);
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。大视图模式
		// Every load goes to the network, bypassing the WebView cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 缩放至屏幕的大小
		settings.setLoadWithOverviewMode(true);

		webView.setWebViewClient(new LocalWebClient());
		webView.setWebChromeClient(new LocalChromeClient());
		// Page script calls these as native.share1(...), native.toLogin() and so on.
		webView.addJavascriptInterface(new AndroidJavaScript(), "native");
		webView.loadUrl(mUrl);

		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops any load in progress before destroy releases the WebView.
		WebView webView = (WebView) getView().findViewById(R.id.ID_VIEW_WEB);
		webView.stopLoading();
		webView.destroy();
	}

	public void reloadPage() {
		// Reloads whatever page the WebView shows now, which after in-place navigation may differ
		// from mUrl.
		WebView webView = (WebView) mRootView.findViewById(R.id.ID_VIEW_WEB);
		webView.reload();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

	}
}
