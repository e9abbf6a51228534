package com.miritra.ehongbei;

/**
 * Main screen opened for a signed-in member; MainBaseActivity shows the home tab while signed in.
 */
public class MainActivity extends MainBaseActivity {
}
