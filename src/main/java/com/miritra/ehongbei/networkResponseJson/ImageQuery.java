/*
 * Reply-side copy of the request image entry, except that Order starts null instead of 0.
 */
package com.miritra.ehongbei.networkResponseJson;

public class ImageQuery {
	public Integer Type;
	//Order ：图片顺序
	public Integer Order;
	//Desc ：图片描述
	public String Desc;
	public String Img;
	public String Format = "jpg";
	public Integer IsUpdate = 1;
}
