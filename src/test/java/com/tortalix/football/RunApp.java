package com.tortalix.football;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalix.football.activity_fragment.publics.FragmentStart;

import org.junit.Test;

/**
 * The README's start command: runs the app in its host, Robolectric, against the stand-ins, and
 * prints what the screen shows. Left out of the plain test run (not a *Test class).
 */
public class RunApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        launch();
        // On a first start the guide covers the tabs; back has to close it before the home list
        // can be found.
        if (top() instanceof FragmentStart) {
            System.out.println("[screen] first start: the guide shows; back closes it");
            activity.onBackPressed();
            idle();
        }
        final ListView home = (ListView) find(R.id.ID_LIST_VIEW);
        // Rows arrive from the backend after launch, so this waits for them instead of reading a
        // half-filled list.
        waitFor(() -> home.getAdapter().getCount() > 4);
        System.out.println("[screen] title: " + ((TextView) find(R.id.ID_TXT_TITLE)).getText());
        int[] bars = { R.id.ID_BTN_BAR_1, R.id.ID_BTN_BAR_2, R.id.ID_BTN_BAR_3, R.id.ID_BTN_BAR_4 };
        for (int bar : bars) {
            Button button = (Button) find(bar);
            // Only the current tab's button is disabled, so a disabled button marks the page being
            // shown.
            System.out.println("[screen] tab: " + button.getText() + (button.isEnabled() ? "" : " (shown)"));
        }
        for (String row : rows(home)) {
            System.out.println("[screen] row: " + row);
        }
    }
}
