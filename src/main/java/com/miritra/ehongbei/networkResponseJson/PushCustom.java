/*
 * Custom push payload: a type string plus a bundle with sender details and a baking ID.
 */
package com.miritra.ehongbei.networkResponseJson;

public class PushCustom {
	public String Type;
	public BundleJson BundleJson;
	public class BundleJson {
		public String FromMemAvatarUrl;
		public String FromMemName;
		public String FromMemID;
		public String BakingID;
	}
}
