package com.miritra.ehongbei.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信回调挂载
 * 
 * <p>com.miritra.ehongbei.wxapi.WXEntryActivity<br>
 * 实现微信回调机制。<p>
 * 
 * <b>注意：</b><br>
 * 需要在清单中添加<br>
 * <code>
 * &lt;activity android:name=".wxapi.WXEntryActivity" <br>
 * android:theme="@android:style/Theme.Translucent.NoTitleBar" <br>
 * android:configChanges="keyboardHidden|orientation|screenSize" <br>
 * android:exported="true" /&gt;<br>
 * </code>
 */
public class WXEntryActivity extends WXCallbackActivity {
	
}
