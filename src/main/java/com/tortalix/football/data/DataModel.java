/*
 * Holds the plain data objects that the kernel classes fill from server JSON or send in requests,
 * plus the user record. UserInfo is one cached instance that is persisted to the "user_info"
 * shared-preferences file. DataParse writes server values into it and calls save, and DataPackage
 * reads its id and key to build request tokens.
 */
package com.tortalix.football.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortalix.football.kernel.KernelManager;

import java.io.Serializable;

public class DataModel {
	public static class OtherLoginSubmit {
		public String tcOpenId;
		public String tcUnionId;
		public String tcNickName; 
		public int tcSex;
		public String tcHead; 
		public String tcProvince; 
		public String tcCity;
		public String tcSourceType;
		public String tcUserId;
		public String tcUserGuid;
	}
	
	/**
	 * One ranked-user row appended by parseBangUserList; ratio fields are NaN when the server
	 * omits them.
	 */
	public static class BangItem {
		public int tcFansNum;
		public int tcFollowed;
		public String tcIncome;
		public double tcIncomeRatio;
		public int tcMatchCount;
		public String tcUserHead;
		public int tcUserId;
		public String tcUserName;
		public double tcWinRatio;
	}
	
	/**
	 * One match row from parseJingCaiList; tcClassColor already holds an ARGB int, and tcMatchTime
	 * keeps the server's text.
	 */
	public static class JingCaiItem {
		public int tcClassColor;
		public String tcClassName;
		public int tcGuestScore; 
		public String tcGuestTeam; 
		public String tcGuestTeamLogo;
		public int tcHomeScore;
		public String tcHomeTeam;
		public String tcHomeTeamLogo;
		public String tcMatchDesc;
		public int tcMatchId;
		public int tcMatchState;
		public String tcMatchTime;
	}
	
	/**
	 * Pairs a view type with a sub-type, both fixed at construction and never changed.
	 */
	public static class ListItem {
		private int mType;
		private int mSubType;
		
		public ListItem(int nType, int nSubType) {
			mType = nType;
			mSubType = nSubType;
		}
		
		public int getViewType() {
			return mType;
		}
		
		public int getViewSubType() {
			return mSubType;
		}
	}
	
	public static class SlideItem {
		public String tcImageUrl;
		public String tcLink;
	}
	
	public static class RegistSubmit implements Serializable {
		public String tcPhoneNum;
		public String tcCheckCode;
		public String tcNickName;
		public String tcPassword;
	}
	
	public static class UserInfo {
		public String ycAccount;
		public String ycKey;
		public int ycUserId;
		public String ycUserName;
		public String ycPhone;
		public String ycHead;
		public long ycGoldCoin;
		public long ycGameCoin;
		public int ycLevel;
		public int ycMessageNum;
		/**
		 * Shared instance created on the first getUserInfo call, so every parser and request
		 * builder reads and writes the same object.
		 */
		private static UserInfo sMyInfo;
		
		private static final String USER_INFO_FILE = "user_info";
		
		/**
		 * Each value is saved and loaded under the same key, so renaming a key leaves data already
		 * stored under the old name unread.
		 */
		private static final String ACCOUNT = "account";
		private static final String USER_ID = "user_id";
		private static final String USER_KEY = "user_key";
		private static final String USER_NAME = "user_name";
		private static final String HEAD_URL = "head_url";
		private static final String GOLD_COIN = "cold_coin";
		private static final String GAME_COIN = "game_coin";
		
		/**
		 * Reads preferences only on the first call, and later calls return the cached object.
		 * Missing keys give user id -1, empty strings and zero coins, which the request builders
		 * treat as logged out. ycPhone, ycLevel and ycMessageNum are never stored, so they stay
		 * null or 0 until parseUserInfo fills them.
		 */
		public static UserInfo getUserInfo() {
			if (sMyInfo == null) {
				sMyInfo = new UserInfo();

				KernelManager ins = KernelManager._GetObject();
				SharedPreferences user_info = ins.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
				
				sMyInfo.ycAccount = user_info.getString(ACCOUNT, "");
				sMyInfo.ycKey = user_info.getString(USER_KEY, "");
				sMyInfo.ycUserId = user_info.getInt(USER_ID, -1);
				sMyInfo.ycUserName = user_info.getString(USER_NAME, "");
				sMyInfo.ycHead = user_info.getString(HEAD_URL, "");
				sMyInfo.ycGoldCoin = user_info.getLong(GOLD_COIN, 0);
				sMyInfo.ycGameCoin = user_info.getLong(GAME_COIN, 0);
			}
			
			return sMyInfo;
		}
		
		/**
		 * Persists only the seven keyed fields, and commit writes synchronously on the calling
		 * thread.
		 */
		public void save() {
			KernelManager ins = KernelManager._GetObject();
			SharedPreferences user_info = ins.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = user_info.edit();
			
			editor.putString(ACCOUNT, ycAccount);
			editor.putInt(USER_ID, ycUserId);
			editor.putString(USER_KEY, ycKey);
			editor.putString(USER_NAME, ycUserName);
			editor.putString(HEAD_URL, ycHead);
			editor.putLong(GOLD_COIN, ycGoldCoin);
			editor.putLong(GAME_COIN, ycGameCoin);
			
			editor.commit();
		}
		
		/**
		 * Resets the persisted fields to the same values getUserInfo uses for missing keys, so a
		 * reload reads back as logged out. Phone, level and unread count are left as they were.
		 */
		public void logout() {
			ycUserId = -1;
			ycAccount = "";
			ycKey = "";
			ycUserName = "";
			ycHead = "";
			ycGameCoin = 0;
			ycGoldCoin = 0;
			save();
		}
	}
	
	/**
	 * Built fresh by parseGameCoins on each call; Serializable, as is RegistSubmit.
	 */
	public static class CanGetGameCoin implements Serializable {
		public double tcGameCoin;
		public double tcGetAmount;
		public String tcImageUrl;
		public int tcState;
	}
}
