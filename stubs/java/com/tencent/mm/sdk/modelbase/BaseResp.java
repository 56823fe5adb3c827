// Stand-in for the WeChat SDK's response base (see openapi/WXAPIFactory.java).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
    public String transaction;
    public String openId;
}
