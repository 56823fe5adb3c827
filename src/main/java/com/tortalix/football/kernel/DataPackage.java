/*
 * Builds the parameters for each server call. Each RequestParams builder except getWeiXinToken
 * puts a numeric "message" code, a device_source of "android-" plus the app version name, and a
 * token that is the MD5 of a fixed salt. Calls tied to the current user append the cached UserInfo
 * key to the salt before hashing. requestWebParam returns the same identity fields as a query
 * string instead.
 */
package com.tortalix.football.kernel;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.tortalix.football.data.DataModel;

import java.io.File;

public class DataPackage {

	public static RequestParams userLogin(String phone, String password) {
		KernelManager kn = KernelManager._GetObject();
		RequestParams list = new RequestParams();
		
		list.put("message", 10001);
		list.put("mobile", phone);
		// The password goes out as the getStringMD5 digest; userRegist and modifyPassword hash the
		// same way, so the values submitted at login, registration and password change agree.
		list.put("password", KernelManager.getStringMD5(password));
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("login_type", 0);
		
		Log.i("tui_cai_ba_log", "DataPackage.userLogin");
		return list;
	}
	
	/**
	 * Asks for a verification code to be sent to phone; type is passed through unchanged as
	 * verify_code_type, the same field verifyCheckCode sends.
	 */
	public static RequestParams getCheckCode(String phone, int type) {
		KernelManager kn = KernelManager._GetObject();
		RequestParams list = new RequestParams();
		
		list.put("message", 10003);
		list.put("mobile", phone);
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("verify_code_type", type);
		
		return list;
	}
	
	public static RequestParams verifyCheckCode(String phone, String checkCode, int type) {
		KernelManager kn = KernelManager._GetObject();
		RequestParams list = new RequestParams();
		
		list.put("message", 10007);
		list.put("mobile", phone);
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("verify_code_type", type);
		list.put("mobile_verify_code", checkCode);
		
		return list;
	}

	/**
	 * Generic builder for user-scoped calls identified only by their message code; user_id is sent
	 * even when it is -1.
	 */
	public static RequestParams getUserMessage(int nMessage) {
		KernelManager kn = KernelManager._GetObject();
		DataModel.UserInfo info = DataModel.UserInfo.getUserInfo();
		RequestParams list = new RequestParams();
		
		list.put("message", nMessage);
		list.put("user_id", info.ycUserId);
		list.put("device_source", "android-"+kn.getMyVersionName());
		// A positive id marks a logged-in user, whose token hashes the salt followed by ycKey.
		// With the -1 default from an empty preference file, the bare salt is hashed instead.
		if (info.ycUserId > 0) {
			list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"+info.ycKey));
		} else {
			list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		}
		
		Log.i("tui_cai_ba_log", "getUserMessage.param: "+list);
		
		return list;
	}
	
	/**
	 * Unlike getUserMessage, hashes the bare salt whatever the login state.
	 */
	public static RequestParams getCouldCaidou() {
		KernelManager kn = KernelManager._GetObject();
		DataModel.UserInfo info = DataModel.UserInfo.getUserInfo();
		RequestParams list = new RequestParams();
		
		list.put("message", 100003);
		list.put("user_id", info.ycUserId);
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		
		Log.i("tui_cai_ba_log", "getCouldCaidou.param: "+list);
		
		return list;
	}
	
	/**
	 * For calls that need no user identity: only message, device_source and the bare-salt token.
	 */
	public static RequestParams getCommonMessage(int nMessage) {
		KernelManager kn = KernelManager._GetObject();
		RequestParams list = new RequestParams();
		
		list.put("message", nMessage);
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		
		return list;
	}
	
	public static RequestParams userRegist(DataModel.RegistSubmit s) {
		KernelManager kn = KernelManager._GetObject();
		RequestParams list = new RequestParams();
		
		list.put("message", 10002);
		list.put("mobile", s.tcPhoneNum);
		list.put("mobile_verify_code", s.tcCheckCode);
		list.put("nick_name", s.tcNickName);
		list.put("password", KernelManager.getStringMD5(s.tcPassword));
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		
		Log.i("tui_cai_ba_log", "DataPackage.userRegist");
		return list;
	}
	
	public static RequestParams modifyPassword(String phone, String sPassword, String checkCode) {
		KernelManager kn = KernelManager._GetObject();
		RequestParams list = new RequestParams();
		
		list.put("message", 10004);
		list.put("mobile", phone);
		list.put("mobile_verify_code", checkCode);
		list.put("new_password", KernelManager.getStringMD5(sPassword));
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		
		return list;
	}

	/**
	 * Forwards every third-party login field unchanged, including the sex int and the user id and
	 * guid strings.
	 */
	public static RequestParams submitOtherLoginInfo(DataModel.OtherLoginSubmit logininfo) {
		KernelManager kn = KernelManager._GetObject();
		RequestParams list = new RequestParams();
		
		list.put("message", 10005);
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		
		list.put("open_id",logininfo.tcOpenId); 
		list.put("union_id",logininfo.tcUnionId);
		list.put("nick_name",logininfo.tcNickName); 
		list.put("sex",logininfo.tcSex); 
		list.put("avatar_url",logininfo.tcHead); 
		list.put("province",logininfo.tcProvince); 
		list.put("city",logininfo.tcCity); 
		list.put("source_type",logininfo.tcSourceType);
		list.put("user_id",logininfo.tcUserId);
		list.put("user_guid",logininfo.tcUserGuid);
		
		return list;
	}
	
	/**
	 * Pages hold 10 items; nCurrentPage is passed through as-is, so the caller decides where page
	 * numbering starts.
	 */
	public static RequestParams getJingCaiList(int nCurrentPage) {
		KernelManager kn = KernelManager._GetObject();
		RequestParams list = new RequestParams();
		
		list.put("message", 20001);
		list.put("page_size",10);
		list.put("page_index",nCurrentPage);
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		
		Log.i("tui_cai_ba_log", "getJingCaiList." + list);
		
		return list;
	}
	
	/**
	 * Pages hold 20 items, and cur_user_id is -1 when no one is logged in.
	 */
	public static RequestParams getTuiJianList(int nCurrentPage) {
		KernelManager kn = KernelManager._GetObject();
		DataModel.UserInfo info = DataModel.UserInfo.getUserInfo();
		RequestParams list = new RequestParams();
		
		list.put("message", 30001);
		list.put("page_size", 20);
		list.put("page_index",nCurrentPage);
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		list.put("cur_user_id", info.ycUserId);
		
		Log.i("tui_cai_ba_log", "getTuiJianList." + list);
		
		return list;
	}

	/**
	 * user_id is the target user and cur_user_id the current one. The token always includes ycKey,
	 * and nChoice is forwarded unchanged.
	 */
	public static RequestParams guanzhu(int nChoice, int nUserId) {
		KernelManager kn = KernelManager._GetObject();
		DataModel.UserInfo info = DataModel.UserInfo.getUserInfo();
		RequestParams list = new RequestParams();
		
		list.put("message", 30006);
		list.put("user_id", nUserId);
		list.put("device_source", "android-"+kn.getMyVersionName());
		list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT" + info.ycKey));
		list.put("cur_user_id", info.ycUserId);
		list.put("choice", nChoice);
		
		Log.i("tui_cai_ba_log", "guanzhu:" + list);
		return list;
	}
	
	public static RequestParams uploadHead(String sFilePath) {
		KernelManager kn = KernelManager._GetObject();
		DataModel.UserInfo info = DataModel.UserInfo.getUserInfo();
		RequestParams list = new RequestParams();
		
		try {
			list.put("message", 50006);
			list.put("user_id", info.ycUserId);
			list.put("device_source", "android-"+kn.getMyVersionName());
			list.put("token", KernelManager.getStringMD5("YOUR_TOKEN_SALT"));
		
			// Putting a File throws FileNotFoundException when the path does not exist, and the
			// catch then returns only the four fields above.
			list.put("avatar_file", new File(sFilePath));
		} catch (Exception e) {}
		
		Log.i("tui_cai_ba_log", "uploadHead:" + list);
		return list;
	}
	
	/**
	 * Yields, for example,
	 * "user_id=5&token=<md5>&verify_token=<md5>&device_source=android-<version>" with no leading
	 * '?'; token hashes the bare salt and verify_token hashes the salt plus ycKey.
	 */
	public static String requestWebParam() {
		KernelManager kn = KernelManager._GetObject();
		DataModel.UserInfo info = DataModel.UserInfo.getUserInfo();
		String result;
		
		int nUserId = info.ycUserId;
		String sToken = KernelManager.getStringMD5("YOUR_TOKEN_SALT");
		String sVerifyToken = KernelManager.getStringMD5("YOUR_TOKEN_SALT" + info.ycKey);
		String sDeviceSource = "android-" + kn.getMyVersionName();
		
		result = "user_id="+nUserId
				+"&token="+sToken
				+"&verify_token="+sVerifyToken
				+"&device_source="+sDeviceSource;
		
		return result;
	}

	/**
	 * Parameters for WeChat's OAuth access-token exchange, trading the login callback's code under
	 * grant_type authorization_code. No app message or token fields are added.
	 */
	public static RequestParams getWeiXinToken(String code) {
		RequestParams params = new RequestParams();
		params.put("appid", "YOUR_WEIXIN_APP_ID");
		params.put("secret", "YOUR_WEIXIN_APP_SECRET");
		params.put("code", code);
		params.put("grant_type", "authorization_code");
		
		return params;
	}
}
