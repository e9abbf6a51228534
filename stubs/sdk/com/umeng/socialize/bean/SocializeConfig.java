// Stand-in for the Umeng social SDK: a service's configuration. No platform's SSO app runs here,
// so no request code has an SSO handler.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
