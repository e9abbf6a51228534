// Stand-in for the Umeng social SDK: a service's configuration, holding its SSO handler.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

public class SocializeConfig {
    private static final int SSO_REQUEST_CODE = 5668;

    private final Map<Integer, UMSsoHandler> handlers = new HashMap<Integer, UMSsoHandler>();

    public synchronized void setSsoHandler(UMSsoHandler handler) {
        handlers.put(SSO_REQUEST_CODE, handler);
    }

    public synchronized UMSsoHandler getSsoHandler(int requestCode) {
        return handlers.get(requestCode);
    }
}
