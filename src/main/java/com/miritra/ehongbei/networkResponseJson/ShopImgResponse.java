/*
 * Ordered shop image reference with an ID and URL, used for MemInfoResponse.ShopImg.
 */
package com.miritra.ehongbei.networkResponseJson;

public class ShopImgResponse {
	public Integer Order;
	public String ImgID;
	public String ImgUrl;
}
