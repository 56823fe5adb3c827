/*
 * Builds the settings screen: a logout button shown only to signed-in users, a share panel, a
 * statement page, the welcome screen again, and the app version. onCreateView sets up the share
 * action once, with one content per target platform, and it is reused each time share is tapped.
 * Taps go through onClick: statement and welcome open on top with a back-stack entry, and logout
 * asks for confirmation before clearing the user. When the view is destroyed, the listener from
 * create is told that the screen underneath will show again.
 */
package com.tortalix.football.activity_fragment.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalix.football.R;
import com.tortalix.football.activity_fragment.ActivityMain;
import com.tortalix.football.activity_fragment.publics.FragmentStart;
import com.tortalix.football.activity_fragment.publics.FragmentWebView;
import com.tortalix.football.common.BaseFragment;
import com.tortalix.football.data.DataModel;
import com.tortalix.football.kernel.KernelManager;
import com.tortalix.football.listener.IFragmentListener;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 *
 * Function:  设置页面
 */
public class FragmentSetting extends BaseFragment implements View.OnClickListener
{
    private View                mRootView;
    /**
     * Built in onCreateView and only opened later, so the share setup runs once per view.
     */
    private ShareAction         mShareAction;
    /**
     * Set by create; it may be null, which onDestroyView checks.
     */
    private IFragmentListener   mFragmentListener;


    public static FragmentSetting create(IFragmentListener fragmentListener)
    {
        FragmentSetting fragment            = new FragmentSetting();
        fragment.mFragmentListener          = fragmentListener;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_setting, container, false);

        mRootView.findViewById(R.id.ID_LAYOUT_CLEAR_CACHE).setOnClickListener(this);
        mRootView.findViewById(R.id.ID_LAYOUT_SHARE).setOnClickListener(this);
        mRootView.findViewById(R.id.ID_LAYOUT_SHENGMING).setOnClickListener(this);
        mRootView.findViewById(R.id.ID_LAYOUT_WELCOME).setOnClickListener(this);
        mRootView.findViewById(R.id.ID_BTN_LOGOUT).setOnClickListener(this);

        // One launcher-icon image is shared by all four share contents.
        UMImage umImage                = new UMImage(getActivity(), R.drawable.ic_launcher);
        // Each platform gets its own ShareContent with the same title, text and image. The two
        // WeChat targets share one link, and the two QQ targets share another.
        ShareContent contentWeiXin     = new ShareContent();
        contentWeiXin.mTargetUrl       = "http://wx.sportsapp.example/";
        contentWeiXin.mMedia           = umImage;
        contentWeiXin.mText            = "推彩吧-球迷赚钱神器!";
        contentWeiXin.mTitle           = "推彩吧";

        ShareContent contentWeiXinCircle     = new ShareContent();
        contentWeiXinCircle.mTargetUrl       = "http://wx.sportsapp.example/";
        contentWeiXinCircle.mMedia           = umImage;
        contentWeiXinCircle.mText            = "推彩吧-球迷赚钱神器!";
        contentWeiXinCircle.mTitle           = "推彩吧";

        ShareContent contentQQ         = new ShareContent();
        contentQQ.mTargetUrl           = "http://m.sportsapp.example/";
        contentQQ.mMedia               = umImage;
        contentQQ.mText                = "推彩吧-球迷赚钱神器!";
        contentQQ.mTitle               = "推彩吧";

        ShareContent contentQZone      = new ShareContent();
        contentQZone.mTargetUrl        = "http://m.sportsapp.example/";
        contentQZone.mMedia            = umImage;
        contentQZone.mText             = "推彩吧-球迷赚钱神器!";
        contentQZone.mTitle            = "推彩吧";

        // The host must be ActivityMain, or this cast throws ClassCastException. Its listener
        // receives the share results.
        ActivityMain activityMain      = (ActivityMain)getActivity();
        mShareAction                   = new ShareAction(getActivity());
        mShareAction.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
        mShareAction.setCallback(activityMain.getUMShareListener());
        // The contents are passed in the same order as the platforms in setDisplayList.
        mShareAction.setContentList(contentWeiXin, contentWeiXinCircle, contentQQ, contentQZone);


        // 判断是否已登录
        DataModel.UserInfo myInfo = DataModel.UserInfo.getUserInfo();
        // A user id above zero counts as signed in; zero or less hides the logout button.
        if (myInfo.ycUserId > 0) {
            mRootView.findViewById(R.id.ID_BTN_LOGOUT).setVisibility(View.VISIBLE);
        } else {
            mRootView.findViewById(R.id.ID_BTN_LOGOUT).setVisibility(View.GONE);
        }
        TextView txtView        = (TextView)mRootView.findViewById(R.id.ID_TXT_APP_INFO);
        // The version name comes from KernelManager's shared instance.
        txtView.setText("推彩吧 v" + KernelManager._GetObject().getMyVersionName());
        ((TextView)mRootView.findViewById(R.id.ID_TXT_TITLE)).setText("设置");
        return mRootView;
    }

    @Override
    public void onClick(View view) {
        int VIEW_ID = view.getId();
        // Dispatches on the tapped view's id; ids without a branch are ignored.
        if (R.id.ID_BTN_LOGOUT == VIEW_ID) {
            logout();
        } else if (R.id.ID_LAYOUT_CLEAR_CACHE == VIEW_ID) {
            Toast.makeText(getActivity(), "缓存清理成功", Toast.LENGTH_LONG).show();
        } else if (R.id.ID_LAYOUT_SHARE == VIEW_ID) {
            openShare();
        } else if (R.id.ID_LAYOUT_SHENGMING == VIEW_ID) {
            // Adds the web-view page over the settings screen with a back-stack entry, so pressing
            // back returns here.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentWebView.create("http://v2.sportsapp.example/appv2/html5/about/statement.html")).addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();
        } else if (R.id.ID_LAYOUT_WELCOME == VIEW_ID) {
            // Shows the start screen on top in the same way, under the same back-stack name.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentStart.create()).addToBackStack("com.tortalix.football.FRAGMENT_MAIN_THREAD")
                    .commit();
        }
    }


    // 开启分享
    private void openShare() {
        // Opens the share panel set up in onCreateView; results go to the activity's share
        // listener.
        mShareAction.open();
    }


    // 退出登录
    private void logout() {
        // Asks for confirmation first; only the positive button signs the user out.
        AlertDialog.Builder alertBuild   = new AlertDialog.Builder(getActivity());
        alertBuild.setMessage("您确定要退出当前账号吗？");
        alertBuild.setTitle("用户退出");
        alertBuild.setIcon(R.drawable.ic_launcher);
        alertBuild.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Logs out the shared user info, then hides the button on this screen, so
                        // the page reflects the change without being rebuilt.
                        DataModel.UserInfo myInfo   = DataModel.UserInfo.getUserInfo();
                        myInfo.logout();
                        mRootView.findViewById(R.id.ID_BTN_LOGOUT).setVisibility(View.GONE);
                    }
                });
        alertBuild.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog and leaves the user signed in.
                dialog.dismiss();
            }
        });
        alertBuild.create().show();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the screen underneath know it is about to show again, for example so it can refresh
        // after a logout here.
        if (null != mFragmentListener) { mFragmentListener.fragmentWillShow(); }
    }
}
