/*
 * Image record as returned, with its ID, image URL, format and description.
 */
package com.miritra.ehongbei.networkResponseJson;

public class ImageResponse {
	public Integer Id;
	public String Imgurl;
	public String Format;
	public String Desc;
}
