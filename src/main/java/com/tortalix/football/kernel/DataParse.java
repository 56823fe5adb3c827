/*
 * Turns server JSON replies into DataModel objects. Each parser first calls checkException, which
 * throws KernelException for any non-zero error_code, so fields are read only from successful
 * replies. List parsers append one item per array element to the caller's list. User parsers write
 * into the shared UserInfo and then call save.
 */
package com.tortalix.football.kernel;

import android.util.Log;

import com.tortalix.football.data.DataModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParse {

	/**
	 * A reply with no error_code defaults to 101 and so counts as a failure; the message is the
	 * server's "error" text or a fixed fallback.
	 */
	public static void checkException(JSONObject object) throws KernelException {
		Log.i("tui_cai_ba_log", "DataParse.checkException:"+object.toString());
		
		int nErr = object.optInt("error_code", 101);
		if (nErr != 0) {
			throw new KernelException(nErr, object.optString("error", "服务器异常,请稍后再试"));
		}
	}

	public static void parseUserLogin(JSONObject object) throws KernelException, JSONException {
		checkException(object);
		DataModel.UserInfo info = DataModel.UserInfo.getUserInfo();
		
		// These getters throw JSONException on a missing field. If user_guid is absent, the name
		// has already changed in memory but save never runs.
		info.ycUserName = object.getString("nick_name");
		info.ycKey = object.getString("user_guid");
		info.ycUserId = object.getInt("user_id");
		info.save();
	}

	/**
	 * Appends without clearing, so a caller loading further pages keeps the earlier rows.
	 */
	public static void parseJingCaiList(JSONObject object, List<Object> list) throws JSONException, KernelException {
		checkException(object);
		
		JSONArray array = object.getJSONArray("match_list");
		final int ITEM_COUNT = array.length();
		for (int i = 0; i < ITEM_COUNT; i++) {
			JSONObject item = array.getJSONObject(i);
			
			DataModel.JingCaiItem data = new DataModel.JingCaiItem();
			
			// "#FF0000" parses to 0xFF0000 (16711680), and subtracting 0x1000000 gives -65536, the
			// int bits of opaque 0xFFFF0000. An empty or eight-digit value makes parseInt throw
			// NumberFormatException.
			data.tcClassColor = Integer.parseInt(item.optString("sclass_color").replace("#", ""), 16);
			data.tcClassColor -= 0x1000000;
			
			data.tcClassName = item.optString("sclass_name");
			data.tcGuestScore = item.optInt("guest_score");
			data.tcGuestTeam = item.optString("guest_team");
			data.tcGuestTeamLogo = item.optString("guest_team_logo");
			
			data.tcHomeScore = item.optInt("home_score");
			data.tcHomeTeam = item.optString("home_team");
			data.tcHomeTeamLogo = item.optString("home_team_logo");
			data.tcMatchDesc = item.optString("match_state_desc");
			data.tcMatchId = item.optInt("match_id");
			data.tcMatchState = item.optInt("match_state");
			data.tcMatchTime = item.optString("match_time");
			
			list.add(data);
		}
	}
	
	public static void parseBangUserList(JSONObject object, List<Object> list) throws JSONException, KernelException {
		checkException(object);
		
		JSONArray array = object.getJSONArray("user_list");
		final int ITEM_COUNT = array.length();
		for (int i = 0; i < ITEM_COUNT; i++) {
			JSONObject item = array.getJSONObject(i);
			
			DataModel.BangItem data = new DataModel.BangItem();
			
			data.tcFansNum = item.optInt("fans_count");
			data.tcFollowed = item.optInt("followed");
			data.tcIncome = item.optString("income");
			data.tcIncomeRatio = item.optDouble("income_ratio");
			data.tcMatchCount = item.optInt("match_count");
			data.tcUserHead = item.optString("user_avatar");
			data.tcUserId = item.optInt("user_id");
			data.tcUserName = item.optString("nick_name");
			data.tcWinRatio = item.optDouble("win_ratio");
			
			list.add(data);
		}
	}
	
	/**
	 * A successful reply without "url" still throws JSONException here.
	 */
	public static String parseDuiUrl(JSONObject object) throws KernelException, JSONException {
		checkException(object);
		
		return object.getString("url");
	}
	
	/**
	 * opt getters turn missing fields into 0 or "", overwriting earlier values. save then persists
	 * coins, head and name, while level, unread count and phone stay in memory only.
	 */
	public static void parseUserInfo(JSONObject object) throws KernelException {
		checkException(object);
		DataModel.UserInfo info = DataModel.UserInfo.getUserInfo();

		info.ycGameCoin = object.optLong("game_coin");
		info.ycGoldCoin = object.optLong("gold_coin");
		info.ycHead = object.optString("user_avatar");
		info.ycLevel = object.optInt("level");
		info.ycMessageNum = object.optInt("unread_sms");
		info.ycPhone = object.optString("mobile");
		info.ycUserName = object.optString("nick_name");
		info.save();
	}
	
	/**
	 * Replaces only the head URL, and a missing field throws before anything is changed.
	 */
	public static void parseUserNewHead(JSONObject object) throws KernelException, JSONException {
		checkException(object);
		DataModel.UserInfo info = DataModel.UserInfo.getUserInfo();

		info.ycHead = object.getString("user_avatar");
		info.save();
	}

	public static void parseSlideList(JSONObject object, List<Object> list) throws JSONException, KernelException {
		checkException(object);
		
		JSONArray array = object.getJSONArray("slide_list");
		final int ITEM_COUNT = array.length();
		for (int i = 0; i < ITEM_COUNT; i++) {
			JSONObject item = array.getJSONObject(i);
			
			DataModel.SlideItem data = new DataModel.SlideItem();
			
			data.tcImageUrl = item.optString("img_url");
			data.tcLink = item.optString("img_link");
			
			list.add(data);
		}
	}
	
	/**
	 * Returns a new object and leaves UserInfo untouched; missing amounts become NaN.
	 */
	public static DataModel.CanGetGameCoin parseGameCoins(JSONObject object) throws KernelException {
		checkException(object);
		
		DataModel.CanGetGameCoin info = new DataModel.CanGetGameCoin();
		info.tcGameCoin = object.optDouble("game_coin_amount");
		info.tcGetAmount = object.optDouble("get_amount");
		info.tcImageUrl = object.optString("cover_img");
		info.tcState = object.optInt("today_get_status");
		
		return info;
	}
}
