// Stand-in for the Umeng share SDK, which no registry serves: instead of Umeng's share board,
// open() shows Android's own share chooser (ACTION_SEND) with the title, text and url set here,
// or else those of the first content in the content list.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private final Activity mActivity;
    private final ShareContent mContent = new ShareContent();
    private SHARE_MEDIA[] mDisplayList;
    private ShareContent[] mContentList = new ShareContent[0];
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        mDisplayList = list;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public ShareAction setContentList(ShareContent... list) {
        mContentList = list;
        return this;
    }

    public ShareAction withTitle(String title) {
        mContent.mTitle = title;
        return this;
    }

    public ShareAction withText(String text) {
        mContent.mText = text;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        mContent.mTargetUrl = url;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        mContent.mMedia = image;
        return this;
    }

    /**
     * The display list, media and callback are ignored: the listener never hears a result, unlike
     * Umeng.
     */
    public void open() {
        ShareContent content = mContent.mTargetUrl == null && mContentList.length > 0 ? mContentList[0] : mContent;
        String text = content.mText == null ? content.mTargetUrl : content.mText + " " + content.mTargetUrl;
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, content.mTitle)
                .putExtra(Intent.EXTRA_TEXT, text);
        mActivity.startActivity(Intent.createChooser(send, content.mTitle));
    }
}
