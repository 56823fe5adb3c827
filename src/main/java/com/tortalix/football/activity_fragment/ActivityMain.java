/*
 * Hosts every screen in one fragment container. onCreate gives the kernel singleton the
 * application context, sets up the image loader and one HTTP client, registers a receiver for the
 * app's broadcast action, and adds the function page only on a fresh start. A broadcast of type
 * 1000 passes its login code to the container's fragment, but only when that fragment is
 * FragmentLogin. An avatar picked for FragmentWebView comes back through onActivityResult, is
 * resolved to a file path and posted; a reply that parses reloads the page. The activity is also
 * its own share listener and answers each share outcome with a toast.
 */
package com.tortalix.football.activity_fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tortalix.football.R;
import com.tortalix.football.activity_fragment.my.FragmentLogin;
import com.tortalix.football.activity_fragment.publics.FragmentFunctionPage;
import com.tortalix.football.activity_fragment.publics.FragmentWebView;
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.kernel.DataParse;
import com.tortalix.football.kernel.KernelException;
import com.tortalix.football.kernel.KernelManager;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends FragmentActivity implements UMShareListener {
	/**
	 * onActivityResult compares this against the low 16 bits of the returned code, so a pick
	 * started from a fragment still matches. The support library puts its own bits above those 16
	 * when a fragment starts the request.
	 */
	public static final int REQUEST_PICK_AVATAR = 5;

	/**
	 * Used for every avatar upload; onDestroy cancels whatever is still running on it, so no reply
	 * is handled after the activity is gone.
	 */
	private AsyncHttpClient mHttpClient;

	// 微信登录: WXEntryActivity 把授权码广播过来, 交给正在显示的登录页
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other type is ignored, and so is a broadcast with no type extra, which reads as
			// 0.
			if (1000 == intent.getIntExtra("com.tortalix.football.TYPE_BROADCAST_MSG", 0)) {
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
				// If the login page is no longer in the container, the code is dropped.
				if (fragment instanceof FragmentLogin) {
					((FragmentLogin) fragment).weixinLoginSuccess(
							intent.getStringExtra("com.tortalix.football.WEIXIN_LOGIN_CODE"));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The application context is used rather than the activity, so the singleton's context
		// stays valid when the activity is recreated.
		KernelManager._GetObject().setContext(getApplicationContext());
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		mHttpClient = new AsyncHttpClient();

		IntentFilter filter = new IntentFilter("com.tortalix.football.BROADCAST_MESSAGE");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps
		// cannot reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, filter);
		}

		// On recreation the fragment manager restores the container's fragments itself; adding the
		// function page again would put a second one in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, FragmentFunctionPage.create())
					.commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; skipping it would leak the receiver.
		unregisterReceiver(mBroadcastReceiver);
		mHttpClient.cancelAllRequests(true);
		super.onDestroy();
	}

	public UMShareListener getUMShareListener() {
		return this;
	}

	// FragmentWebView.uploadAvatar 选图的结果: 上传头像后刷新该页面
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		// Uploads only when all of these hold: the result answers the avatar request, it
		// succeeded, it carries data, and the container still shows a FragmentWebView to reload.
		if (REQUEST_PICK_AVATAR == (requestCode & 0xffff) && RESULT_OK == resultCode && null != data
				&& fragment instanceof FragmentWebView) {
			uploadAvatar(getImagePath(data.getData()), (FragmentWebView) fragment);
		}
	}

	private String getImagePath(Uri uri) {
		// Asks the media provider for the picked image's file path. With no cursor, or a cursor
		// with no row, the URI's own path is used instead.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (null == cursor) {
			return uri.getPath();
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
		} finally {
			// Runs in finally, so the cursor is released on both return paths.
			cursor.close();
		}
	}

	private void uploadAvatar(String sFilePath, final FragmentWebView fragment) {
		// A JSON reply is first checked by DataParse; only when it raises nothing is the page
		// reloaded to show the new avatar.
		mHttpClient.post(this, "https://api.example:88/appV2/Json.ashx", DataPackage.uploadHead(sFilePath),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							DataParse.parseUserNewHead(response);
							fragment.reloadPage();
						} catch (KernelException e) {
							Toast.makeText(ActivityMain.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							Toast.makeText(ActivityMain.this, R.string.error_server, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// Both failure overloads, for a JSON body and for a plain-text body, show
						// the same network error.
						Toast.makeText(ActivityMain.this, R.string.error_network, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Toast.makeText(ActivityMain.this, R.string.error_network, Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onResult(SHARE_MEDIA platform) {
		// Each share outcome gets only a toast; the error case is also logged with its throwable.
		Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(SHARE_MEDIA platform, Throwable t) {
		Log.i("tui_cai_ba_log", "share.onError:" + t);
		Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancel(SHARE_MEDIA platform) {
		Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
	}
}
