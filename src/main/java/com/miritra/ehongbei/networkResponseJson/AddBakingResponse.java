/*
 * Reply to adding a baking entry: status code, description, user credit and baking ID.
 */
package com.miritra.ehongbei.networkResponseJson;

public class AddBakingResponse {
	public int Code;
	public String Desc;
	public int UserCredit;
	public int BakingID;
}
