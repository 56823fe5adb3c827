// Stand-in for QQ sign-in (Tencent's open SDK), which no registry serves: no QQ app or server is asked.
// login() signs in at once and answers with an openid that stays the same for this app id on this device.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private final String mAppId;
    private final Context mContext;

    private Tencent(String appId, Context context) {
        mAppId = appId;
        mContext = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * Activity and scope are ignored; QQ is never opened.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        SharedPreferences prefs = mContext.getSharedPreferences("qq_sign_in_stand_in", 0);
        String openId = prefs.getString(mAppId, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString(mAppId, openId).commit();
        }
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("openid", openId));
        } catch (JSONException e) {
            listener.onError(new UiError());
        }
        return 0;
    }
}
