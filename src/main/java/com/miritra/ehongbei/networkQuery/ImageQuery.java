/*
 * Request-side image entry, with Order defaulting to 0, Format to "jpg" and IsUpdate to 1.
 */
package com.miritra.ehongbei.networkQuery;

public class ImageQuery {
	public Integer Type;
	//Order ：图片顺序
	public Integer Order = 0;
	//Desc ：图片描述
	public String Desc;
	public String Img;
	public String Format = "jpg";
	public Integer IsUpdate = 1;
}
