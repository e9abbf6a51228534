/*
 * Minimal reply shape that holds only a nullable status code and a description.
 */
package com.miritra.ehongbei.networkResponseJson;

public class BaseResponse {
	public Integer Code;
	public String Desc;
}
