/*
 * Ordered image reference with an ID and URL, used for MemInfoResponse.LiceImg.
 */
package com.miritra.ehongbei.networkResponseJson;

public class LiceImgResponse {
	public Integer Order;
	public String ImgID;
	public String ImgUrl;
}
