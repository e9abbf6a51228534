package com.miritra.ehongbei;

/**
 * Main screen of a guest; MainBaseActivity gives it the sign-in tab.
 */
public class MainAnomyActivity extends MainBaseActivity {
}
