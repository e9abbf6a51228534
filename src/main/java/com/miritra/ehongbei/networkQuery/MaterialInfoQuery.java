/*
 * Request-side material line holding its order, name and dosage text.
 */
package com.miritra.ehongbei.networkQuery;

public class MaterialInfoQuery {
	public int Order;
	public String Name;
	public String Dosage;
}
