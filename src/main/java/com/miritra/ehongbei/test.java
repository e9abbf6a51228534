/*
 * Holds a target activity class name and a two-entry string map, filled in by the constructor.
 */
package com.miritra.ehongbei;

import java.util.HashMap;
import java.util.Map;

class test {

	String activity = MainActivity.class.getName();
	Map<String, String> bundle = new HashMap<String, String>(); 
	
	public test(){
		bundle.put("selectedtab", "1");
		bundle.put("content", "内容");
	}
	
}
