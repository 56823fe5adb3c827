// Stand-in for the Umeng share SDK's image (see ShareAction.java); Android's chooser shares text only.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public final int mResId;

    public UMImage(Context context, int resId) {
        mResId = resId;
    }
}
