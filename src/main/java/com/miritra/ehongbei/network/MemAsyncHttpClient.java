/*
 * Fetches member rank rules and member info from the server and posts member and seller updates.
 * Requests built from RequestParams go through post, and the two update methods send a JSON body
 * through JsonPost. Each call first passes its parameters and an action name to
 * MiritraSDK.combine_sys_para and uses what it returns. Results reach the caller through
 * HttpPostUIupdate's afterPostSuccess or afterPostFailure with the caller's requestCode. Only
 * updateMemRankRule writes local data, handing the rules to
 * MemInfoHelper.updateOrInsertMemRankRule.
 */
package com.miritra.ehongbei.network;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraJsonHttpResponseHandler;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.MemInfoHelper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class MemAsyncHttpClient extends MiritraAsyncHttpClient {

	/***************************************************************************
	 * 
	 * Get MemRankRule from server
	 * After receiving the rules, update the local database.
	 */
	public static void updateMemRankRule(final int requestCode, final HttpPostUIupdate uIupdate){
		
		/*database helper*/
		final Context mContext = uIupdate.getContextActivity();
		final MemInfoHelper memRankHelper = new MemInfoHelper(mContext, "memrankrule");
		
		RequestParams params = new RequestParams();
		// combine_sys_para returns the parameter object to send, so its result replaces params.
		params = MiritraSDK.combine_sys_para("GetMemRankRule", params);
		
	    // The handler gets a null update target and code 0, but results still reach the caller
	    // because the overridden callbacks use the captured uIupdate and requestCode directly.
	    post("http://backend.example/Serv/BusiRuleData/GetMemRankRule",params,new MiritraJsonHttpResponseHandler(null,0){

			
			
			public void onSuccess(int status, Header[] headers, JSONObject response){
				//if success, then save to local database
				try{
					// The array length is read before Code, so a reply without a MemRankRule array
					// throws and is reported as a failure instead of being judged by its Code.
					int jsonLength = response.getJSONArray("MemRankRule").length();
					String mDesc = response.getString("Desc");
					
					// An empty rule list counts as failure even when Code is 0, and in that case
					// the stored rules are not touched.
					if (jsonLength>0&&response.getString("Code").equals("0"))
					//receiving messages and then save
					{
						ContentValues[] ruleValues=new ContentValues[jsonLength];
						
						//know the updateLength, and then update all
						ContentValues ruleValue;
						int i = 0;
						// Every element is converted before anything is written, so a missing
						// field or a non-integer credit bound in any element throws and none of
						// the batch is stored.
						for (i=0;i<jsonLength;++i)
						{
							ruleValue = new ContentValues();
							JSONObject ruleJsonObject=response.getJSONArray("MemRankRule").getJSONObject(i);
							String code=ruleJsonObject.getString("Code");
							String name=ruleJsonObject.getString("Name");
							String ruledesc=ruleJsonObject.getString("Desc");
							Integer creditmin=ruleJsonObject.getInt("Creditmin");
							Integer creditmax=ruleJsonObject.getInt("Creditmax");
							
							ruleValue.put("code", code);
							ruleValue.put("name", name);
							ruleValue.put("desc", ruledesc);
							ruleValue.put("creditmin", creditmin);
							ruleValue.put("creditmax", creditmax);
							ruleValues[i]=ruleValue;
						}
						
						// The whole batch is passed in a single call, and success is reported only
						// after it returns.
						memRankHelper.updateOrInsertMemRankRule(ruleValues);
						uIupdate.afterPostSuccess(requestCode, status, response);
						
					}
					else
					{
						uIupdate.afterPostFailure(requestCode, status, response);
					}
					
				} catch(Exception e){
					
					e.printStackTrace();
					Log.v("HONGBEIDASHI","ErrorCode:"+response.toString());
					uIupdate.afterPostFailure(requestCode, status, response);
				}
				
			}
			@Override
			public void onFailure(int status, Header[] headers,
						Throwable throwable, JSONObject jsonObject) {
				uIupdate.afterPostFailure(requestCode, status, jsonObject);
			}
  	});
	    
	}
	    
	/***************************************************************************
	 * 
	 * Get member info from server
	 * @param uIupdate
	 * @param requestCode
	 * @param memid
	 * @param memtype
	 */
	
	public static void getMemInfo(final HttpPostUIupdate uIupdate,final int requestCode,int memid,int memtype)
	{
		final Context mContext = uIupdate.getContextActivity();
		
		RequestParams params = new RequestParams();
		params = MiritraSDK.combine_sys_para("GetMemInfo", params);
		
		// MemID and MemType are added after combine_sys_para has run, so that call never receives
		// them.
		params.put("MemID", memid);
		params.put("MemType", memtype);
		Log.v("HONGBEIDASHI","getMemInfoParams:"+params.toString());
		
		post("http://backend.example/Serv/Member/GetMemInfo", params,new MiritraJsonHttpResponseHandler(uIupdate,requestCode){
			
			
			public void onSuccess(int status, Header[] headers, JSONObject response){
				try{
					Log.v("HONGBEIDASHI","meminfo:"+response.toString());
					String mDesc = response.getString("Desc");					
					// Any Code other than 0 shows Desc and reports failure, and a missing field
					// also reports failure, so every onSuccess path calls the caller back.
					if (response.getString("Code").equals("0"))
					{
						Log.v("HONGBEIDASHI","正常获取MemInfo");
						uIupdate.afterPostSuccess(requestCode, status, response);
						
						
					}
					else
					{
						Toast.makeText(mContext,mDesc,Toast.LENGTH_LONG).show();	
						uIupdate.afterPostFailure(requestCode, status, response);
					}
					
				} catch(Exception e){
					e.printStackTrace();
					uIupdate.afterPostFailure(requestCode, status, response);
				}
				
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
	
	
	public static void updateMemInfo(final HttpPostUIupdate uIupdate,final int requestCode,JsonObject jsonParams){
		final Context mContext = uIupdate.getContextActivity();		
		
		JsonObject params = jsonParams;
		
		try{
			// The caller's JsonObject goes through combine_sys_para, and the object it returns is
			// sent as a UTF-8 string body.
			params = MiritraSDK.combine_sys_para("UpdateMemInfo", params);
			HttpEntity entity = new StringEntity(params.toString(),"UTF-8");

		
			// onSuccess reports success for any parsed reply without checking Code, so the caller
			// must read the Code from the response itself.
			JsonPost(mContext, "http://backend.example/Serv/Member/UpdateMemInfo", entity, 
					new MiritraJsonHttpResponseHandler(uIupdate,requestCode){
						
						@Override
						public void onSuccess(int status, Header[] headers, JSONObject response){
							Log.v("HONGBEIDASHI","updateMemInfo:"+response.toString());
							
							uIupdate.afterPostSuccess(requestCode, status, response);
							
						}
						@Override
						public void onFailure(int status, Header[] headers,
									Throwable throwable, JSONObject jsonObject) {
							
							Log.v("HONGBEIDASHI","jsonthrowable"+throwable.toString());
							
							Toast.makeText(mContext,mContext.getResources().getString(R.string.network_error),Toast.LENGTH_LONG).show();	
							
							uIupdate.afterPostFailure(requestCode, status, jsonObject);
						}
											
					});
			
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Uses the same flow as updateMemInfo, with the action name UpdateSellerInfo and the seller
	 * endpoint, and here too success is reported without checking Code.
	 */
	public static void updateSellerInfo(final HttpPostUIupdate uIupdate,final int requestCode,JsonObject jsonParams){
		final Context mContext = uIupdate.getContextActivity();		
		
		JsonObject params = jsonParams;
		
		try{
			params = MiritraSDK.combine_sys_para("UpdateSellerInfo", params);
			HttpEntity entity = new StringEntity(params.toString(),"UTF-8");

		
			JsonPost(mContext, "http://backend.example/Serv/Seller/UpdateSellerInfo", entity, 
					new MiritraJsonHttpResponseHandler(uIupdate,requestCode){
						
						@Override
						public void onSuccess(int status, Header[] headers, JSONObject response){
							Log.v("HONGBEIDASHI","updateMemInfo:"+response.toString());
							uIupdate.afterPostSuccess(requestCode, status, response);
						}
						@Override
						public void onFailure(int status, Header[] headers,
									Throwable throwable, JSONObject jsonObject) {
							
							Log.v("HONGBEIDASHI","jsonthrowable"+throwable.toString());
							
							Toast.makeText(mContext,mContext.getResources().getString(R.string.network_error),Toast.LENGTH_LONG).show();	
							
							uIupdate.afterPostFailure(requestCode, status, jsonObject);
						}
											
					});
			
		}catch(Exception e){e.printStackTrace();}
	}
}
