/*
 * Covers first start and the tab bar, plus two static helpers of KernelManager. On first launch
 * the guide sits over the tab bar; closing it from its last page must be remembered, so a second
 * activity starts straight on the tab page. The tab test checks that the pager page and the
 * enabled state of the four tab buttons stay in step.
 */
package com.tortalix.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.tortalix.football.activity_fragment.ActivityMain;
import com.tortalix.football.activity_fragment.publics.FragmentFunctionPage;
import com.tortalix.football.activity_fragment.publics.FragmentStart;
import com.tortalix.football.kernel.KernelManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsTheGuideOverTheFourTabsAndTheLastPageClosesIt() {
        launch();
        assertTrue(top() instanceof FragmentStart);
        assertNotNull(activity.findViewById(R.id.ID_BTN_BAR_1));

        ViewPager guide = (ViewPager) find(R.id.ID_VIEWPAGER);
        // The guide has four pages, so index 3 is the last one.
        assertEquals(4, guide.getAdapter().getCount());
        // Jumps without smooth scrolling, so no scroll animation is left running when the page
        // child is clicked.
        guide.setCurrentItem(3, false);
        idle();
        // Pager children are not kept in page order, so every attached page child that has a click
        // listener is clicked instead of looking for the last page's button.
        for (int i = 0; i < guide.getChildCount(); i++) {
            if (guide.getChildAt(i).hasOnClickListeners()) {
                guide.getChildAt(i).performClick();
            }
        }
        idle();
        assertTrue(top() instanceof FragmentFunctionPage);

        // A fresh activity starting on the function page shows that closing the guide was saved
        // beyond the first activity.
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentFunctionPage);
    }

    @Test
    public void tappingATabMovesThePagerAndDisablesOnlyThatButton() {
        launchPastGuide();
        ViewPager pager = (ViewPager) find(R.id.ID_VIEWPAGER);
        // Starting from the first tab and ending on it means every step changes the page,
        // including the way back to page 0.
        int[] bars = { R.id.ID_BTN_BAR_2, R.id.ID_BTN_BAR_3, R.id.ID_BTN_BAR_4, R.id.ID_BTN_BAR_1 };
        int[] pages = { 1, 2, 3, 0 };
        for (int i = 0; i < bars.length; i++) {
            tap(bars[i]);
            assertEquals(pages[i], pager.getCurrentItem());
            for (int bar : bars) {
                // Only the button of the current page is disabled; all the others stay enabled.
                assertEquals(bar != bars[i], find(bar).isEnabled());
            }
        }
    }

    @Test
    public void md5IsThirtyTwoLowercaseHexDigits() {
        // "abc" is the standard MD5 test input, and the digest must be lowercase hex, 32 digits
        // long.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", KernelManager.getStringMD5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", KernelManager.getStringMD5(""));
    }

    @Test
    public void phoneNumbersAreElevenDigitsStartingWithOne() {
        // Eleven digits starting with 1 pass; ten digits, a letter, or a first digit other than 1
        // fail.
        assertTrue(KernelManager.isPhoneNum("13800138000"));
        assertFalse(KernelManager.isPhoneNum("1380013800"));
        assertFalse(KernelManager.isPhoneNum("1380013800a"));
        assertFalse(KernelManager.isPhoneNum("23800138000"));
    }
}
