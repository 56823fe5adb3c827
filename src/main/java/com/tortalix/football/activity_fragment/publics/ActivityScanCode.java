/*
 * Declares an Activity subclass with no members of its own.
 */
package com.tortalix.football.activity_fragment.publics;

import android.app.Activity;

public class ActivityScanCode extends Activity {
}
