/*
 * Receives callbacks from the WeChat SDK. Each incoming intent, at creation or later through
 * onNewIntent, goes to handleIntent, which calls onReq or onResp. A successful response whose
 * transaction matches the login tag is cast to an auth response, and its code is broadcast within
 * this app's package. The activity then finishes whatever the result.
 */
package com.tortalix.football.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI mWeiXinApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeiXinApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        mWeiXinApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // created the activity.
        setIntent(intent);
        mWeiXinApi.handleIntent(intent, this);
        Log.i("tui_cai_ba_log", "handleIntent");
    }

    // 微信发送请求到应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            default:
                break;
        }
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.i("tui_cai_ba_log", "transaction:" + resp.transaction + ", openId:" + resp.openId);
                if ("com.tortalix.football.WEIXIN_LOGIN_TRANSACTION".equals(resp.transaction)) {
                    weixinLogin(resp);
                }
                break;
            default:
                break;
        }

        // Runs for every error code, so the activity closes after each response.
        finish();
    }

    private void weixinLogin(BaseResp resp){
        // The cast holds only for auth responses; onResp calls this only when the transaction
        // matches the login tag.
        SendAuth.Resp sendAuth = (SendAuth.Resp)resp;
        Log.i("tui_cai_ba_log", "weixinLogin");
        Intent intent = new Intent ("com.tortalix.football.BROADCAST_MESSAGE");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra("com.tortalix.football.TYPE_BROADCAST_MSG", 1000);
        intent.putExtra ("com.tortalix.football.WEIXIN_LOGIN_CODE", sendAuth.code);
        sendBroadcast(intent);
    }

    private void shareOrderSuccess(String orderId){
        Log.i("tui_cai_ba_log", "orderId:" + orderId);
    }
}
