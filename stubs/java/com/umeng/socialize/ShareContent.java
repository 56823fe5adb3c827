// Stand-in for the Umeng share SDK's content (see ShareAction.java).
package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

public class ShareContent {
    public String mTargetUrl;
    public UMImage mMedia;
    public String mText;
    public String mTitle;
}
