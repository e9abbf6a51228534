package com.miritra.ehongbei;

/**
 * Main screen opened for a guest; MainBaseActivity shows the sign-in tab while signed out.
 */
public class MainAnomyActivity extends MainBaseActivity {
}
