/*
 * Member profile as received: identity and login tokens, contact and address details, credit
 * figures, location coordinates, social accounts, counts, and two image lists typed
 * ShopImgResponse and LiceImgResponse. Numeric fields are boxed, so a value the reply leaves out
 * stays null rather than becoming zero.
 */
package com.miritra.ehongbei.networkResponseJson;

import java.util.Arrays;

public class MemInfoResponse {
	public String MemID;
	public Integer MemType;
	public Integer MemState;
	public String OpenID;
	public String OpenToken;
	public String Mobile;
	public String MemName;
	public String Contactname;
	public Integer MemCredit;
	public String CreditLevel;
	public Integer TruthCredit;
	public Integer TruthNum;
	public String AvatarUrl;
	public Integer Sexual;
	public String Address;
	public Float LocationLa;
	public Float LocationLo;
	public String Province;
	public String City;
	public String District;
	public String Zip;
	public String Weixin;
	public String Weibo;
	public String QQ;
	public String BirthDay;
	public ShopImgResponse[] ShopImg;
	public LiceImgResponse[] LiceImg;
	public Integer BakingNum;
	public Integer FavorNum;
	/**
	 * Builds a one-line dump of every field. Arrays.toString prints "null" for a missing image
	 * array; otherwise it prints each element through Object.toString, because the two image
	 * classes don't override it.
	 */
	@Override
	public String toString() {
		return "MemInfoResponse [MemID=" + MemID + ", MemType=" + MemType
				+ ", MemState=" + MemState + ", OpenID=" + OpenID
				+ ", OpenToken=" + OpenToken + ", Mobile=" + Mobile
				+ ", MemName=" + MemName + ", Contactname=" + Contactname
				+ ", MemCredit=" + MemCredit + ", CreditLevel=" + CreditLevel
				+ ", TruthCredit=" + TruthCredit + ", TruthNum=" + TruthNum
				+ ", AvatarUrl=" + AvatarUrl + ", Sexual=" + Sexual
				+ ", Address=" + Address + ", LocationLa=" + LocationLa
				+ ", LocationLo=" + LocationLo + ", Province=" + Province
				+ ", City=" + City + ", District=" + District + ", Zip=" + Zip
				+ ", Weixin=" + Weixin + ", Weibo=" + Weibo + ", QQ=" + QQ
				+ ", BirthDay=" + BirthDay + ", ShopImg="
				+ Arrays.toString(ShopImg) + ", LiceImg="
				+ Arrays.toString(LiceImg) + ", BakingNum=" + BakingNum
				+ ", FavorNum=" + FavorNum + "]";
	}
}
