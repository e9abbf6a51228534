/*
 * Request payload for adding a baking entry; the superclass constructor sets method, timestamp and
 * signature from the method name.
 */
package com.miritra.ehongbei.networkQuery;

import java.util.ArrayList;

public class AddBakingQuery extends BaseQuery {
	public int MemID;
	public String Title;
	public String Content;
	public ArrayList<MaterialInfoQuery> Material;
	public ArrayList<ImageQuery> Steps;
	public ImageQuery ProductImg;
	public AddBakingQuery(String method) {
		super(method);
	}
}
