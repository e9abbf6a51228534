/*
 * Sends login, logout and signup requests through the inherited post call and handles each JSON
 * reply by its Code field. Each method takes a HttpPostUIupdate, which supplies the Context and
 * receives afterPostSuccess or afterPostFailure tagged with the caller's requestCode. On a Code of
 * 0, login and signup read the MemInfo object. They store its fields, a device sign and an MD5
 * sign in the verification table through MemInfoHelper, then register memid, logintype and memtype
 * with the AccountIdentify singleton before calling back. For login and signup, Codes 1 and 2 show
 * the server's Desc as a toast, other codes and thrown errors show a generic error, and none of
 * these cases calls back.
 */
package com.miritra.ehongbei.network;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.miritra.AccountIdentify;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraJsonHttpResponseHandler;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.MemInfoHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Holds only static helpers, and every request goes through post inherited from
 * MiritraAsyncHttpClient.
 */
public class LoginAsyncHttpClient extends MiritraAsyncHttpClient {
		
		// login, save MemID and DeviceSign locally
		public static void loginPost(final HttpPostUIupdate uIupdate,final int requestCode,String url,RequestParams params){
			// The verification helper is opened before the request starts, and each callback
			// closes it: onSuccess in its finally block, onFailure before calling back.
			final Context mContext = uIupdate.getContextActivity();
			/* initial database helper*/
			final MemInfoHelper  memVerifDatabaseHelper = new MemInfoHelper(mContext,"verification");
			
			
			// The callbacks run after the request finishes, so mContext and the helper are
			// captured as finals for use inside them.
			post(url,params,new MiritraJsonHttpResponseHandler(uIupdate,requestCode){
				
				@Override
				public void onSuccess(int status, Header[] headers, JSONObject response){
					try{
						// Desc is read before Code, so a reply without Desc throws into the catch
						// and shows the unknown-error toast even when Code is 0.
						String mDesc = response.getString("Desc");
						if(response.getString("Code").equals("0"))
						{
							Log.v("HONGBEIDASHI","正常登陆");
							//save devicesign and memid
							String devicesign = MiritraSDK.getLoginLocalSHA(mContext, response.getJSONObject("MemInfo").getString("MemID"));
							// MemID is read twice, once as a string for the device sign and once
							// as an int for storage; a non-numeric MemID makes getInt throw, so
							// nothing is saved.
							Integer memid = response.getJSONObject("MemInfo").getInt("MemID");
							Integer memtype = response.getJSONObject("MemInfo").getInt("MemType");
							Integer logintype = response.getJSONObject("MemInfo").getInt("LoginType");
							String openid = response.getJSONObject("MemInfo").getString("OpenID");
							String opentoken = response.getJSONObject("MemInfo").getString("OpenToken");
							// The text starts as an empty string, so the Integers are appended as
							// text without separators; for example, memid 12, memtype 1, logintype
							// 0, openid "ab" and opentoken "cd" hash the text "1210abcd".
							String sign = MiritraSDK.MD5(""+memid+memtype+logintype+openid+opentoken);
							
							ContentValues memverifValue = new ContentValues();
							memverifValue.put("memid", memid);
							memverifValue.put("devicesign", devicesign);
							memverifValue.put("memtype", memtype);
							memverifValue.put("logintype", logintype);
							memverifValue.put("openid", openid);
							memverifValue.put("opentoken", opentoken);
							memverifValue.put("sign", sign);
							
							// Saving comes before the AccountIdentify update and the success
							// callback, so if this call throws, both are skipped and the catch
							// runs.
							memVerifDatabaseHelper.updateOrInsertMemVerif(memverifValue);
							
							//login success, add the member to the global AccountIdentify
							Map<String,Object> upMap = new HashMap<String,Object>();
							upMap.put("memid", memid);
							upMap.put("logintype", logintype);
							upMap.put("memtype",memtype);
							
							// Only the three numeric ids go into the shared AccountIdentify, while
							// the open id, token and signs are kept in the database row only.
							AccountIdentify mAccountIdentify = AccountIdentify.getInstance();
							mAccountIdentify.addUserInfo(upMap);
							
							Toast.makeText(mContext, mContext.getResources().getString(R.string.login_success), Toast.LENGTH_LONG).show();
							
							// The caller learns of success only after the row is saved and the
							// account is registered.
							uIupdate.afterPostSuccess(requestCode, status, response);
							
						}
						else if (response.getString("Code").equals("1")||response.getString("Code").equals("2"))
						{
							// A rejected login shows the server's own Desc text and does not call
							// back, so the caller's UI gets no update for it.
							Toast.makeText(mContext.getApplicationContext(),mDesc,Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(mContext,mContext.getResources().getString(R.string.unknown_error),Toast.LENGTH_LONG).show();
							Log.v("HONGBEIDASHI","Code:"+response.toString());
						}
					} catch(Exception e){
						// Any parse or save exception ends here, and it also gives the caller no
						// callback.
						Toast.makeText(mContext,mContext.getResources().getString(R.string.unknown_error),Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}finally{
						// Because the close is in finally, the helper is closed on every onSuccess
						// path, including those that throw.
						memVerifDatabaseHelper.close();
					}
					// the response holds the open token, so only the code is logged
					Log.v("HONGBEIDASHI","LoginResponse:  Code="+response.optString("Code"));
				}
				@Override
				public void onFailure(int status, Header[] headers,
							Throwable throwable, JSONObject jsonObject) {
					
					Log.v("HONGBEIDASHI","jsonthrowable"+throwable.toString());
					Toast.makeText(mContext,mContext.getResources().getString(R.string.network_error),Toast.LENGTH_LONG).show();	
					memVerifDatabaseHelper.close();
					// The error body is passed to the caller as it was received, and the status is
					// passed with it.
					uIupdate.afterPostFailure(requestCode, status, jsonObject);
				}
			});
		}
		
		/**
		 * Logout reads no MemInfo and touches no local storage; it only reports the server's
		 * verdict.
		 */
		public static void logoutPost(final HttpPostUIupdate uIupdate,final int requestCode,String url, RequestParams params){
			final Context mContext = uIupdate.getContextActivity();
			
			post(url,params,new MiritraJsonHttpResponseHandler(uIupdate,requestCode){
						
						
						@Override
						public void onSuccess(int status, Header[] headers, JSONObject response){
							try{
								String mDesc = response.getString("Desc");
								// Code 1 counts as success here, unlike in login, so the caller
								// gets afterPostSuccess for both 0 and 1, while Code 2 only shows
								// Desc.
								if(response.getString("Code").equals("0")||response.getString("Code").equals("1"))
								{
									
									Log.v("HONGBEIDASHI","正常退出");
									//logout success
									uIupdate.afterPostSuccess(requestCode, status, response);
									
								}
								else if (response.getString("Code").equals("2"))
								{
									Toast.makeText(mContext,mDesc,Toast.LENGTH_LONG).show();
								}
								else
								{
									Toast.makeText(mContext,mContext.getResources().getString(R.string.unknown_error),Toast.LENGTH_LONG).show();
									Log.v("HONGBEIDASHI","Code:"+response.toString());
								}
							} catch(Exception e){
								Toast.makeText(mContext,mContext.getResources().getString(R.string.unknown_error),Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
							Log.v("HONGBEIDASHI","LogoutResponse:  "+response.toString());
						}
						@Override
						public void onFailure(int status, Header[] headers,
									Throwable throwable, JSONObject jsonObject) {
							
							Log.v("HONGBEIDASHI","jsonthrowable"+throwable.toString());
							Toast.makeText(mContext,mContext.getResources().getString(R.string.network_error),Toast.LENGTH_LONG).show();	
							
							uIupdate.afterPostFailure(requestCode, status, jsonObject);
						}
					});
		}
		/**
		 * Follows loginPost step for step: same stored columns, same sign formula and same
		 * AccountIdentify update, and only the log text and the success toast differ.
		 */
		public static void signupPost(final HttpPostUIupdate uIupdate,final int requestCode,String url,RequestParams params){
			final Context mContext = uIupdate.getContextActivity();
			
			
			/* initial database helper*/
			final MemInfoHelper  memVerifDatabaseHelper = new MemInfoHelper(mContext,"verification");
			
			post(url,params,new MiritraJsonHttpResponseHandler(uIupdate,requestCode){
				
				@Override
				public void onSuccess(int status, Header[] headers, JSONObject response){
					try{
						String mDesc = response.getString("Desc");
						// As in login, Desc must be present or the catch runs, even for Code 0.
						if(response.getString("Code").equals("0"))
						{
							Log.v("HONGBEIDASHI","正常注册");
							//save devicesign and memid
							String devicesign = MiritraSDK.getLoginLocalSHA(mContext, response.getJSONObject("MemInfo").getString("MemID"));
							Integer memid = response.getJSONObject("MemInfo").getInt("MemID");
							Integer memtype = response.getJSONObject("MemInfo").getInt("MemType");
							Integer logintype = response.getJSONObject("MemInfo").getInt("LoginType");
							String openid = response.getJSONObject("MemInfo").getString("OpenID");
							String opentoken = response.getJSONObject("MemInfo").getString("OpenToken");
							// Same concatenation as in login, so a row written by signup carries
							// the same kind of sign as one written by login.
							String sign = MiritraSDK.MD5(""+memid+memtype+logintype+openid+opentoken);
							
							ContentValues memverifValue = new ContentValues();
							memverifValue.put("memid", memid);
							memverifValue.put("devicesign", devicesign);
							memverifValue.put("memtype", memtype);
							memverifValue.put("logintype", logintype);
							memverifValue.put("openid", openid);
							memverifValue.put("opentoken", opentoken);
							memverifValue.put("sign", sign);
							
							memVerifDatabaseHelper.updateOrInsertMemVerif(memverifValue);
							
							//signup success, add the member to the global AccountIdentify
							Map<String,Object> upMap = new HashMap<String,Object>();
							upMap.put("memid", memid);
							upMap.put("logintype", logintype);
							upMap.put("memtype",memtype);
							
							AccountIdentify mAccountIdentify = AccountIdentify.getInstance();
							mAccountIdentify.addUserInfo(upMap);
							
							
							Toast.makeText(mContext.getApplicationContext(),mContext.getResources().getString(R.string.signup_success),Toast.LENGTH_LONG).show();	
							
							uIupdate.afterPostSuccess(requestCode, status, response);
							
						}
						else if (response.getString("Code").equals("1")||response.getString("Code").equals("2"))
						{
							// Codes 1 and 2 show the server's Desc without calling back the
							// caller.
							Toast.makeText(mContext.getApplicationContext(),mDesc,Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(mContext.getApplicationContext(),mContext.getResources().getString(R.string.unknown_error),Toast.LENGTH_LONG).show();
							Log.v("HONGBEIDASHI","Code:"+response.toString());
						}
					} catch(Exception e){
						
						Toast.makeText(mContext.getApplicationContext(),mContext.getResources().getString(R.string.unknown_error),Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}finally{
						memVerifDatabaseHelper.close();
					}
					// the response holds the open token, so only the code is logged
					Log.v("HONGBEIDASHI","LoginResponse:  Code="+response.optString("Code"));
				}
				@Override
				public void onFailure(int status, Header[] headers,
							Throwable throwable, JSONObject jsonObject) {
					
					Log.v("HONGBEIDASHI","jsonthrowable"+throwable.toString());
					Toast.makeText(mContext,mContext.getResources().getString(R.string.network_error),Toast.LENGTH_LONG).show();	
					memVerifDatabaseHelper.close();
					uIupdate.afterPostFailure(requestCode, status, jsonObject);
				}
			});
		}
}
