/*
 * Declares an Activity subclass with no members of its own.
 */
package com.miritra.ehongbei;

import android.app.Activity;

public class PushActivity extends Activity {
}
