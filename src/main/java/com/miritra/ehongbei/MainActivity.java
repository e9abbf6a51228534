package com.miritra.ehongbei;

/**
 * Main screen of a signed-in member; MainBaseActivity gives it the member's home tab.
 */
public class MainActivity extends MainBaseActivity {
}
