/*
 * Robolectric tests that drive the account screens through the UI. Each test opens the login page
 * from the my tab's list, types into fields, taps buttons, and idles the main looper until toasts,
 * screen changes or the stored user info show the result. They cover the input checks of login,
 * registration and password reset, keeping the mobile across recreation, and the QQ and Weixin
 * logins. Codes sent by SMS are read back from the backend by mobile and type and then typed in.
 */
package com.tortalix.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalix.football.activity_fragment.my.FragmentLogin;
import com.tortalix.football.activity_fragment.my.FragmentModifyPassword;
import com.tortalix.football.activity_fragment.my.FragmentRegist;
import com.tortalix.football.activity_fragment.my.FragmentRegistFinish;
import com.tortalix.football.activity_fragment.publics.FragmentFunctionPage;
import com.tortalix.football.data.DataModel;
import com.tortalix.football.kernel.DataPackage;
import com.tortalix.football.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
    private ListView mMyList;

    private void openLogin() {
        launchPastGuide();
        mMyList = pageList(R.id.ID_BTN_BAR_4);
        // Clicks the row at position 2 of the my list, which the assertion requires to open the
        // login page.
        mMyList.performItemClick(null, 2, 0);
        idle();
        assertTrue(top() instanceof FragmentLogin);
    }

    private void assertToastAndStay(String toast, Class<?> screen) throws Exception {
        // Waits until the latest toast has exactly this text, then checks the screen did not
        // change, meaning the input was rejected.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isInstance(top()));
    }

    private void waitLoggedIn() throws Exception {
        waitFor(() -> top() instanceof FragmentFunctionPage);
        // Returning to the function page is not enough on its own; the stored user must also have
        // a positive id.
        assertTrue(DataModel.UserInfo.getUserInfo().ycUserId > 0);
    }

    private String sendCode(String mobile, int type) throws Exception {
        type(R.id.ID_EDIT_ACCOUNT, mobile);
        tap(R.id.ID_BTN_CHECK_CODE);
        // The code button turning disabled shows the request was sent. Only then is the code read
        // back for this mobile and type: 2 for registration, 4 for password reset.
        waitFor(() -> !find(R.id.ID_BTN_CHECK_CODE).isEnabled());
        return backend.smsCode(mobile, type);
    }

    @Test
    public void loginChecksTheMobileAndPasswordThenLogsInAndShowsTheName() throws Exception {
        register("13900000008");
        openLogin();
        // A 10-digit number fails the mobile check before the password is looked at.
        type(R.id.ID_EDIT_ACCOUNT, "1390000000");
        tap(R.id.ID_BTN_LOGIN);
        assertToastAndStay("您输入的手机号不合法,请输入正确的手机号", FragmentLogin.class);
        type(R.id.ID_EDIT_ACCOUNT, "13900000008");
        tap(R.id.ID_BTN_LOGIN);
        assertToastAndStay("请输入您的密码", FragmentLogin.class);
        type(R.id.ID_EDIT_PWD, "password2");
        tap(R.id.ID_BTN_LOGIN);
        // password2 is wrong, because register sets password1 for every user.
        assertToastAndStay("密码错误", FragmentLogin.class);

        type(R.id.ID_EDIT_PWD, "password1");
        tap(R.id.ID_BTN_LOGIN);
        waitLoggedIn();
        // The registered name is user plus the mobile's last four digits, here user0008, and it
        // shows in the first row once logged in.
        waitFor(() -> rows(mMyList).get(0).equals("user0008"));
    }

    @Test
    public void registerSendsACodeChecksItAndTheNameAndPasswordThenLogsIn() throws Exception {
        openLogin();
        tap(R.id.ID_TXT_REGIST);
        String code = sendCode("13900000009", 2);
        // Right after sending, the code button shows the countdown, starting at 60.
        assertEquals("60", ((TextView) find(R.id.ID_BTN_CHECK_CODE)).getText().toString());
        // Appending a digit makes the code wrong.
        type(R.id.ID_EDIT_CHECK_CODE, code + "9");
        tap(R.id.ID_BTN_SUBMIT);
        assertToastAndStay("验证码错误", FragmentRegist.class);
        type(R.id.ID_EDIT_CHECK_CODE, code);
        tap(R.id.ID_BTN_SUBMIT);
        waitFor(() -> top() instanceof FragmentRegistFinish);
        assertEquals("注册手机号: 13900000009", ((TextView) find(R.id.ID_TXT_PHONE_NUM)).getText().toString());

        // abc has 3 characters, under the 4-character name minimum.
        type(R.id.ID_EDIT_NAME, "abc");
        type(R.id.ID_EDIT_PWD, "password9");
        tap(R.id.ID_BTN_SUBMIT);
        assertToastAndStay("请输入您的用户名，4~16位字母、数字和汉字", FragmentRegistFinish.class);
        type(R.id.ID_EDIT_NAME, "球迷小九");
        // passwor has 7 characters, under the 8-character password minimum.
        type(R.id.ID_EDIT_PWD, "passwor");
        tap(R.id.ID_BTN_SUBMIT);
        assertToastAndStay("请输入您的密码，8~16的数字和字母组合", FragmentRegistFinish.class);
        type(R.id.ID_EDIT_PWD, "password9");
        tap(R.id.ID_BTN_SUBMIT);
        waitLoggedIn();
        assertEquals("球迷小九", DataModel.UserInfo.getUserInfo().ycUserName);
    }

    @Test
    public void registerFinishKeepsTheMobileWhenRecreated() throws Exception {
        // Reaches the login page as a logged-out user; registration then uses a different mobile.
        tapGetLoggedOut("13900000018");
        tap(R.id.ID_TXT_REGIST);
        type(R.id.ID_EDIT_CHECK_CODE, sendCode("13900000019", 2));
        tap(R.id.ID_BTN_SUBMIT);
        waitFor(() -> top() instanceof FragmentRegistFinish);
        // After recreation, the finish page must still show the mobile entered on the step before.
        recreate();
        assertEquals("注册手机号: 13900000019", ((TextView) find(R.id.ID_TXT_PHONE_NUM)).getText().toString());
    }

    @Test
    public void resetPasswordLogsInWithTheNewOneAndTheOldOneFails() throws Exception {
        register("13900000010");
        openLogin();
        tap(R.id.ID_TXT_FORGMENT_PWD);
        assertTrue(top() instanceof FragmentModifyPassword);
        type(R.id.ID_EDIT_CHECK_CODE, sendCode("13900000010", 4));
        type(R.id.ID_EDIT_PWD, "newpassword");
        tap(R.id.ID_BTN_SUBMIT);
        waitLoggedIn();

        // Checked against the backend directly: the old password now fails and the new one logs in
        // with error code 0.
        assertEquals("密码错误", post(DataPackage.userLogin("13900000010", "password1")).getString("error"));
        assertEquals(0, post(DataPackage.userLogin("13900000010", "newpassword")).getInt("error_code"));
    }

    @Test
    public void qqLoginLogsInTheQqUser() throws Exception {
        openLogin();
        tap(R.id.ID_BTN_QQ_LOGIN);
        waitLoggedIn();
        assertTrue(DataModel.UserInfo.getUserInfo().ycUserName.startsWith("qq"));
    }

    @Test
    public void weixinLoginGoesThroughWxEntryActivityAndTheTokenEndpoint() throws Exception {
        openLogin();
        tap(R.id.ID_BTN_WEIXIN_LOGIN);
        // The Weixin button starts WXEntryActivity; the test runs it from that intent, and it must
        // finish at once and leave the app logged in.
        Intent fromWeixin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), fromWeixin.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeixin).setup().get();
        assertTrue(entry.isFinishing());
        waitLoggedIn();
        assertTrue(DataModel.UserInfo.getUserInfo().ycUserName.startsWith("wx"));
        // The logged-in user must also end up with a non-empty key.
        assertFalse(DataModel.UserInfo.getUserInfo().ycKey.isEmpty());
    }
}
