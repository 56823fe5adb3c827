// Stand-in for the WeChat SDK's request base (see openapi/WXAPIFactory.java).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
