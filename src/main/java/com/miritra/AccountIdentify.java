/*
 * Keeps one process-wide map of the signed-in member's details and decides login state from the
 * stored member id. The map is created on first getInstance with member id, login type and member
 * type set to 0, and clearUserInfo swaps in a fresh map with those same defaults.
 */
package com.miritra;

import java.util.HashMap;
import java.util.Map;

public class AccountIdentify {
	public static final String MEMID = "memid";
	public static final String LATITUDE= "latitude";
	public static final String LONGITUDE= "longitude";
	public static final String LOGINTYPE = "logintype";
	public static final String MEMTYPE = "memtype";
	
	public static final int DEFAULT_MEMID = 0;
	public static final int DEFAULT_LOGINTYPE = 0;
	public static final int DEFAULT_MEMTYPE = 0;
	private static AccountIdentify accountIdentify = null;
	/**
	 * Static and shared by every caller; it stays null until getInstance runs, which isLogin
	 * relies on.
	 */
	private static Map<String, Object> UserInfoMap;
	
	private AccountIdentify(){}
	
	public static synchronized AccountIdentify getInstance(){
		if (accountIdentify == null) {
			accountIdentify = new AccountIdentify();
			accountIdentify.initUserInfo();
		}
		return accountIdentify;
	}
	
	private void initUserInfo(){
		UserInfoMap = new HashMap<String, Object>();
		UserInfoMap.put(MEMID, DEFAULT_MEMID);
		UserInfoMap.put(LOGINTYPE, DEFAULT_LOGINTYPE);
		UserInfoMap.put(MEMTYPE, DEFAULT_MEMTYPE);
	}
	
	/**
	 * Keys in the given map overwrite stored ones, and defaults for keys it lacks stay in place.
	 */
	synchronized public void addUserInfo(Map<String, Object> map){
		UserInfoMap.putAll(map);
	}
	
	public Object getUserInfo(String keyword){
		return UserInfoMap.get(keyword);
	}
	
	public void clearUserInfo(){
		initUserInfo();
	}
	
	/**
	 * Compares against the boxed Integer 0, so a member id stored as the string "0" still counts
	 * as logged in.
	 */
	public static Boolean isLogin(){
		if (
				(UserInfoMap == null) || 
				(UserInfoMap.get(MEMID).equals(DEFAULT_MEMID))
			){
			return false;
		}else{
			return true;
		}
	}
}
