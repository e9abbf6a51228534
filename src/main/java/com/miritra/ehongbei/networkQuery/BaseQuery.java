package com.miritra.ehongbei.networkQuery;

import com.miritra.MiritraSDK;

public class BaseQuery {
	public String method;
	public String timestamp;
	public transient String secret;
	public String sign;
	BaseQuery(String method) {
		this.method = method;
		this.timestamp = MiritraSDK.getTime();
		this.secret = "YOUR_API_SECRET";
		// Sign is MD5 of method+timestamp+secret, concatenated in exactly this order. The secret is
		// transient, so it is not sent with the body.
		this.sign = MiritraSDK.MD5(this.method + this.timestamp + this.secret);
	}
}
