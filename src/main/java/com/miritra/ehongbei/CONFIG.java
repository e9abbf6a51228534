package com.miritra.ehongbei;

/**
 * App-wide settings. DEBUG true skips the SMS check at sign-up and keeps drafts after publishing;
 * SQLITE_VERSION is the version of the local databases (MemInfoHelper migrates 1 to 2).
 */
public class CONFIG {
	public static final boolean DEBUG = false;
	public static final int SQLITE_VERSION = 2;
	public static final int MIN_PHONE_LENGTH = 11;
	public static final int MIN_PASSWORD_LENGTH = 6;
	public static final int MIN_VERIF_LENGTH = 4;
}
