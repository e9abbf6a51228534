/*
 * Wraps the bakery web service for the app: publishing, listing and fetching bakes, comments,
 * favourites, marks, chat messages, notifications, search and sharing. Two calling styles sit side
 * by side. The asynchronous methods hand parameters to the inherited post or JsonPost and report
 * through handlers that mostly show Toasts and, when given a listener, call afterPostSuccess or
 * afterPostFailure with the caller's requestCode. The blocking methods build a JSON body from
 * combine_sys_para_desp, post it with a fresh DefaultHttpClient, and return a list or map that is
 * empty when the request or the Code check fails. Most replies are judged by a Code field, with
 * "0" as success.
 */
package com.miritra.ehongbei.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.miritra.AccountIdentify;
import com.miritra.Common;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraJsonHttpResponseHandler;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and declares no fields; the only shared input is the current member
 * id, which several methods read from AccountIdentify.
 */
public class BakingAsyncHttpClient extends MiritraAsyncHttpClient {


    /**
     * Posts params to url and shows the share-success Toast only when the reply's Code is "0"; any
     * other code shows nothing. The progressDialog may be null and is dismissed on every path: in
     * the finally block after success handling and directly in onFailure. No listener is involved,
     * so the dialog and the Toasts are the only feedback.
     */
    public static void shareBakingPost(Context mContext, String url, RequestParams params, ProgressDialog progressDialog) {
        // Built with a null listener and request code 0; the overrides below never call super, so
        // only the Toasts here report the outcome.
        post(url, params, new MiritraJsonHttpResponseHandler(null, 0) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getString throws when Code is absent, which lands in the catch and shows the
                    // unknown-error Toast instead.
                    if (response.getString("Code").equals("0")) {
                        Log.v("HONGBEIDASHI", "正常分享");
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.share_success),
                                Toast.LENGTH_SHORT).show();

                    }

                } catch (Exception e) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.unknown_error),
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } finally {
                    // Runs after both the success branch and the exception branch, so a parse
                    // error cannot leave the dialog open.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v("HONGBEIDASHI", "jsonthrowable" + throwable.toString());
                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
                        .show();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Serializes object with Gson into a UTF-8 JSON body and posts it through JsonPost, returning
     * the RequestHandle so the caller can track or cancel the upload. Results go to uIupdate
     * tagged with requestCode, and upload progress is forwarded as bytes written against total
     * size. If the body cannot be built, no request is sent, afterPostFailure is called at once
     * with status 0 and a null response, and null is returned, so callers must expect a null
     * handle.
     */
    public static RequestHandle publishBaking(final HttpPostProgressUIupdate uIupdate, final int requestCode,
                                         Object object) {
        RequestHandle requestHandle = null;

        // The listener's activity context is used for the request, so uIupdate must be non-null.
        final Context context = uIupdate.getContextActivity();
        Gson gson = new Gson();
        HttpEntity httpEntity;
        try {


            // Only this line throws UnsupportedEncodingException, so a failure here skips JsonPost
            // entirely.
            httpEntity = new StringEntity(gson.toJson(object), "UTF-8");
            requestHandle = JsonPost(context, "http://api.bakery.example/BakeServ//Baking/AddBaking", httpEntity,
                    new MiritraJsonHttpResponseHandler(uIupdate, requestCode) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            // No Code check is made here, so any JSON reply with a success status
                            // reaches afterPostSuccess whatever its Code; the listener has to
                            // inspect it.
                            uIupdate.afterPostSuccess(requestCode, statusCode, response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              JSONObject errorResponse) {

                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            uIupdate.afterPostFailure(requestCode, statusCode, errorResponse);
                        }



                        @Override
                        public void onProgress(int bytesWritten, int totalSize) {

                            // Example: a 40000-byte body half sent gives onProgress(20000, 40000),
                            // passed to the listener unchanged before the log line and the base
                            // call.
                            uIupdate.onProgress(bytesWritten, totalSize);

                            Log.v("HONGBEIDASHI", "progress:"+ bytesWritten + ","+totalSize);
                            super.onProgress(bytesWritten, totalSize);
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Status 0 marks a request that never reached the network, distinct from any HTTP
            // status.
            uIupdate.afterPostFailure(requestCode, 0, null);

        }
        return requestHandle;
    }



    /**
     * Convenience overload with no fine-time filter and no member filter, both sent as empty
     * strings.
     */
    public static List<JSONObject> GetBakingList(int type, String lastBakingID, int num) {
        return GetBakingList(type, lastBakingID, num, "", "");
    }

    /**
     * Same as GetBakingList but restricted to searchMemId, with FineTime left empty.
     */
    public static List<JSONObject> GetBakingListWithMemId(int type, String lastBakingID, int num, String searchMemId){
        return GetBakingList(type, lastBakingID, num, "", searchMemId);
    }

    /**
     * Blocking request for one page of bakes: LastBakingID is the paging cursor, Num the page size
     * and ListType the list kind. Because the network call runs on the calling thread, this must
     * not be called on Android's main thread. It returns an empty list on a non-200 status, a
     * non-zero Code or any exception, so an empty result does not tell failure apart from an empty
     * page.
     */
    public static List<JSONObject> GetBakingList(int type, String lastBakingID, int num, String fineTime, String searchMemId) {
        String urlString = "http://api.bakery.example/BakeServ/Baking/GetBakingList";
        String methodName = "GetBakingList";
        List<JSONObject> bakingList = new ArrayList<JSONObject>();
        try{
            JSONObject jsonobj = new JSONObject();
            // The object built on the previous line is replaced by the one combine_sys_para_desp
            // returns, and the request fields are added to that one.
            jsonobj = MiritraSDK.combine_sys_para_desp(methodName);

            jsonobj.put("SearchMemID", searchMemId);
            jsonobj.put("LastBakingID", lastBakingID);
            jsonobj.put("Num", num);
            jsonobj.put("ListType", type);
            jsonobj.put("FineTime", fineTime);
            HttpPost httpPost = new HttpPost(urlString);
            httpPost.setEntity(new StringEntity(jsonobj.toString()));
            // A new client per call means no connection or cookie state carries over between
            // calls.
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            // Only status 200 is read; any other status is logged and the empty list returned.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String conResult = EntityUtils.toString(response.getEntity());
                JSONObject reobj = new JSONObject(conResult);
                if(reobj.getString("Code").equals("0")){
                    JSONArray BakingInfo = reobj.getJSONArray("Array");

                    List<String> imgList = new ArrayList<String>();
                    // AvatarURL and ProductImage are the field names handed to
                    // JSONArrayToListJsonObj together with the array.
                    imgList.add("AvatarURL");
                    imgList.add("ProductImage");
                    bakingList = Common.JSONArrayToListJsonObj(BakingInfo, imgList);

                }
                else{
                    Log.v("Code",reobj.getString("Code"));
                }
            }
            else{
                Log.v("response",""+response.getStatusLine().getStatusCode());
            }
        }
        catch(Exception e){
            Log.v("HONGBEIDASHI",""+e.getMessage());
        }
        return bakingList;
    }

    /**
     * Blocking request for one bake's details, returning a map with the lists Material, Steps and
     * CommentInfo, the Integer CommentCount, and the strings Marks, Title, isFavor, ProductImage,
     * AvatarURL, MemName, MemID and MemCredit. On a non-200 status, a non-zero Code or an early
     * exception the map comes back empty, so callers should check for keys before reading them.
     * Must not run on the main thread.
     */
    public static Map<String, Object> GetBakingInfo(String bakingID) {
        String urlString = "http://api.bakery.example/BakeServ/Baking/GetBakingInfo";
        String methodName = "GetBakingInfo";

        Map<String, Object> bakingInfo =new HashMap<String, Object>();

        List<JSONObject> materials = new ArrayList<JSONObject>();
        List<JSONObject> steps = new ArrayList<JSONObject>();


        try{
            JSONObject jsonobj = new JSONObject();
            jsonobj = MiritraSDK.combine_sys_para_desp(methodName);

            jsonobj.put("BakingID", bakingID);

            HttpPost httpPost = new HttpPost(urlString);
            httpPost.setEntity(new StringEntity(jsonobj.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String conResult = EntityUtils.toString(response.getEntity());
                JSONObject reobj = new JSONObject(conResult);
                if(reobj.getString("Code").equals("0")){

                    List<String> imgList = new ArrayList<String>();

                    System.out.println("reobj++++++" + reobj.toString());
                    // Read before any put, so a missing CommentCount leaves the map empty.
                    int count = reobj.getInt("CommentCount");
                    List<JSONObject> materialsInfo=
                            Common.JSONArrayToListJsonObj(reobj.getJSONArray("Material"), imgList);
                    JSONArray stepsInfo = reobj.getJSONArray("Steps");

                    // Adding StepImg only after the material conversion means steps get it and
                    // materials do not. The same list is reused for CommentInfo below, so comments
                    // are converted with StepImg too.
                    imgList.add("StepImg");
                    List<JSONObject> stepList = Common.JSONArrayToListJsonObj(stepsInfo, imgList);

                    // Puts happen while fields are still being read, so a later missing field
                    // leaves a partial map. Example: a reply without MemCredit yields Material,
                    // Steps and every string up to MemID, but no MemCredit, CommentInfo or
                    // CommentCount.
                    bakingInfo.put("Material",materialsInfo);
                    bakingInfo.put("Steps", stepList);

                    List<JSONObject> commentinfo =
                            Common.JSONArrayToListJsonObj(reobj.getJSONArray("CommentInfo"), imgList);


                    bakingInfo.put("Marks",reobj.getString("Marks"));
                    bakingInfo.put("Title",reobj.getString("Title"));
                    bakingInfo.put("isFavor", reobj.getString("isFavor"));
                    bakingInfo.put("ProductImage", reobj.getString("ProductImage"));
                    bakingInfo.put("AvatarURL", reobj.getString("AvatarURL"));
                    bakingInfo.put("MemName", reobj.getString("MemName"));
                    bakingInfo.put("MemID", reobj.getString("MemID"));
                    bakingInfo.put("MemCredit", reobj.getString("MemCredit"));
                    bakingInfo.put("CommentInfo", commentinfo);
                    bakingInfo.put("CommentCount", count);

                }
                else{
                    System.out.println("Code:"+reobj.getString("Code"));
                }
            }
            else{
                System.out.println("无法连接");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bakingInfo;
    }

    /**
     * Blocking request for comments on BakingID, paged by LastCommentID. Returns an empty list on
     * a non-200 status, a non-zero Code or an exception; the first two cases are not logged.
     */
    public static List<JSONObject> GetComment(String BakingID,String LastCommentID,int num) {
        String urlString = "http://api.bakery.example/BakeServ/Comment/GetComment";
        String methodName = "GetComment";
        List<JSONObject> commentList = new ArrayList<JSONObject>();
        try{
            JSONObject jsonobj = new JSONObject();
            jsonobj = MiritraSDK.combine_sys_para_desp(methodName);
            jsonobj.put("BakingID", BakingID);
            jsonobj.put("LastCommentID", LastCommentID);
            System.out.println(BakingID+" "+LastCommentID+" "+num);
            HttpPost httpPost = new HttpPost(urlString);
            httpPost.setEntity(new StringEntity(jsonobj.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String conResult = EntityUtils.toString(response.getEntity());
                JSONObject reobj = new JSONObject(conResult);
                if(reobj.getString("Code").equals("0")){
                    JSONArray CommentInfo = reobj.getJSONArray("Array");

                    List<String> imgList = new ArrayList<String>();
                    // An empty name list is passed, so comments are converted without any named
                    // fields.
                    commentList = Common.JSONArrayToListJsonObj(CommentInfo, imgList);

                }
            }
        }
        catch(Exception e){
            Log.v("HONGBEIDASHI",""+e.getMessage());
        }
        return commentList;
    }

    /**
     * Blocking post of a comment of CommentType type on BakingID, addressed to the member given as
     * AtMemID and AtMemName. On Code "0" it returns the list the service sends back under Array;
     * otherwise an empty list.
     */
    public static List<JSONObject> AddComment(String BakingID,String BakingName, String MemID,
                                              String MemName,int type) {
        String urlString = "http://api.bakery.example/BakeServ/Comment/AddComment";
        String methodName = "AddComment";
        List<JSONObject> commentList = new ArrayList<JSONObject>();
        try{
            JSONObject jsonobj = new JSONObject();
            jsonobj = MiritraSDK.combine_sys_para_desp(methodName);
            jsonobj.put("BakingID", BakingID);
            jsonobj.put("BakingName", BakingName);
            jsonobj.put("AtMemID", MemID);
            jsonobj.put("AtMemName", MemName);
            jsonobj.put("CommentType", type);
            HttpPost httpPost = new HttpPost(urlString);
            // The body is encoded as UTF-8 explicitly, which keeps non-ASCII text in BakingName
            // and AtMemName intact.
            httpPost.setEntity(new StringEntity(jsonobj.toString(), "UTF-8"));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            System.out.println(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String conResult = EntityUtils.toString(response.getEntity());
                JSONObject reobj = new JSONObject(conResult);
                if(reobj.getString("Code").equals("0")){
                    JSONArray CommentInfo = reobj.getJSONArray("Array");

                    List<String> imgList = new ArrayList<String>();
                    commentList = Common.JSONArrayToListJsonObj(CommentInfo, imgList);

                }
            }
        }
        catch(Exception e){
            Log.v("HONGBEIDASHI",""+e.getMessage());
        }
        return commentList;
    }

    /**
     * Adds the current member's id to the caller's params, so the caller's RequestParams object is
     * changed by this call, then posts the result of combine_sys_para. Code "0" shows a success
     * Toast and calls afterPostSuccess; codes "1" and "2" show the server's Desc text; any other
     * code shows the unknown-error Toast. Only Code "0" and network failure reach the listener;
     * other codes give it no callback.
     */
    public static void AddComment(final HttpPostUIupdate uIupdate, final int requestCode, RequestParams params) {
        final Context mContext = uIupdate.getContextActivity();
        String url = "http://api.bakery.example/BakeServ/Comment/AddComment";

        // Concatenating with an empty string turns whatever getUserInfo returns into text; a null
        // value becomes the four characters null.
        String MemID = ""+ AccountIdentify.getInstance().getUserInfo("memid");
        // add appends, so if params already holds MemID a second value is sent alongside it.
        params.add("MemID",MemID);
        post(url, MiritraSDK.combine_sys_para("AddComment",params), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Desc is read before Code, so a reply without Desc throws even when Code is
                    // "0" and ends in the unknown-error Toast without calling the listener.
                    String desc = response.getString("Desc");

                    if (response.getString("Code").equals("0")) {



                        Toast.makeText(mContext.getApplicationContext(), "评论成功!",
                                Toast.LENGTH_SHORT).show();

                        uIupdate.afterPostSuccess(requestCode, statusCode, response);
                    } else if (response.getString("Code").equals("1")
                            || response.getString("Code").equals("2")) {
                        Toast.makeText(mContext.getApplicationContext(), desc,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext.getApplicationContext(),
                                mContext.getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                                .show();
                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext.getApplicationContext(),
                            mContext.getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                            .show();
                    e.printStackTrace();
                }
                // Logged after the try on every path, including after an exception.
                Log.v("HONGBEIDASHI", "Response:  " + response.toString());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v("HONGBEIDASHI", "jsonthrowable" + throwable.toString());
                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
                        .show();


                uIupdate.afterPostFailure(requestCode, statusCode, errorResponse);
            }
        });
    }

    /**
     * Sets or clears a favourite, with isFavor "1" meaning add and "0" meaning remove, as the
     * Toasts show. Unlike AddComment, MemID and isFavor are added to the RequestParams returned by
     * combine_sys_para rather than to params before the call. On Code "0" the reply gets isFavor
     * copied in and the matching Toast is shown; an isFavor other than "0" or "1" shows no Toast
     * but still reaches afterPostSuccess.
     */
    public static void setFavorPost(final HttpPostUIupdate uIupdate, final int requestCode,
                                    RequestParams params,String isFavor) {
        final Context mContext = uIupdate.getContextActivity();
        String url = "http://api.bakery.example/BakeServ/Favor/SetFavor";

        String MemID = ""+ AccountIdentify.getInstance().getUserInfo("memid");
        RequestParams signedParams = MiritraSDK.combine_sys_para("SetFavor", params);
        signedParams.add("MemID",MemID);
        signedParams.add("isFavor",isFavor);
       post(url, signedParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String desc = response.getString("Desc");

                    if (response.getString("Code").equals("0")) {


                        // Written into the reply object itself before afterPostSuccess receives
                        // it, so the listener can read which state was applied.
                        response.put("isFavor",isFavor);
                        if("0".equals(isFavor)){
                            Toast.makeText(mContext.getApplicationContext(), "取消收藏成功!",
                                    Toast.LENGTH_SHORT).show();
                        }else if("1".equals(isFavor)){
                            Toast.makeText(mContext.getApplicationContext(), "收藏成功!",
                                    Toast.LENGTH_SHORT).show();
                        }

                        uIupdate.afterPostSuccess(requestCode, statusCode, response);
                    } else if (response.getString("Code").equals("1")
                            || response.getString("Code").equals("2")) {
                        Toast.makeText(mContext.getApplicationContext(), desc,
                                Toast.LENGTH_SHORT).show();
                    }
                     else if (response.getString("Code").equals("5")) {
                        // Code "5" is only logged: no Toast and no listener call.
                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    } else {
                        Toast.makeText(mContext.getApplicationContext(),
                                mContext.getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                                .show();
                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext.getApplicationContext(),
                            mContext.getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                            .show();
                    e.printStackTrace();
                }
                Log.v("HONGBEIDASHI", "Response:  " + response.toString());


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v("HONGBEIDASHI", "jsonthrowable" + throwable.toString());
                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
                        .show();


                uIupdate.afterPostFailure(requestCode, statusCode, errorResponse);
            }
        });
    }

    /**
     * Posts a mark for the current member. MemID is set with put, which replaces any MemID already
     * in params, and params is then passed through combine_sys_para. Code "0" shows a Toast and
     * calls afterPostSuccess; codes "1" and "5" show their own fixed Toasts; any other code is
     * silent apart from the final log.
     */
    public static void SetMark(final HttpPostUIupdate uIupdate, final int requestCode, RequestParams params) {
        final Context mContext = uIupdate.getContextActivity();
        String url = "http://api.bakery.example/BakeServ/Mark/SetMark";

        String MemID = ""+ AccountIdentify.getInstance().getUserInfo("memid");
        params.put("MemID",MemID);
        post(url, MiritraSDK.combine_sys_para("SetMark", params), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The value is discarded; the call only makes a reply without Desc throw into
                    // the unknown-error path.
                    response.getString("Desc");

                    if (response.getString("Code").equals("0")) {


                        Toast.makeText(mContext.getApplicationContext(), "评分成功!",
                                Toast.LENGTH_SHORT).show();

                        uIupdate.afterPostSuccess(requestCode, statusCode, response);
                    } else if (response.getString("Code").equals("1")) {


                        Toast.makeText(mContext.getApplicationContext(), "评分失败",
                                Toast.LENGTH_SHORT).show();
                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    } else if (response.getString("Code").equals("5")) {
                        // The listener is not called for this code either; only Code "0" reaches
                        // afterPostSuccess.
                        Toast.makeText(mContext.getApplicationContext(), "只能评一次分",
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext.getApplicationContext(),
                            mContext.getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                            .show();
                    e.printStackTrace();
                }
                Log.v("HONGBEIDASHI", "Response:  " + response.toString());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v("HONGBEIDASHI", "jsonthrowable" + throwable.toString());
                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
                        .show();


                uIupdate.afterPostFailure(requestCode, statusCode, errorResponse);
            }
        });
    }



    /**
     * Posts params unchanged, with no combine_sys_para step and no MemID added, so the caller must
     * supply every field. The returned list is empty when this method returns; it is filled from
     * MsgArray inside onSuccess just before afterPostSuccess, so a caller holding the reference
     * sees the messages from that callback on. Codes other than "0" and network failures leave it
     * empty.
     */
    public static List<JSONObject> GetChat(final HttpPostUIupdate uIupdate, final int requestCode, RequestParams params) {

        final Context mContext = uIupdate.getContextActivity();
        final List<JSONObject> chatList=new ArrayList<JSONObject>();
        String url = "http://api.bakery.example/BakeServ/Chat/GetChat";

        post(url,params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String code = response.getString("Code");

                    if (code.equals("0")) {

                        JSONArray chatListJson = response.getJSONArray("MsgArray");

                        List<String> imgList = new ArrayList<String>();
                        // addAll into the list already returned, rather than replacing it, is what
                        // lets the caller's reference see the data.
                        chatList.addAll(Common.JSONArrayToListJsonObj(chatListJson, imgList));





                        uIupdate.afterPostSuccess(requestCode, statusCode, response);
                    } else if (code.equals("1")) {


                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    } else {
                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext.getApplicationContext(),
                            mContext.getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                            .show();
                    e.printStackTrace();
                }
                Log.v("HONGBEIDASHI", "Response:  " + response.toString());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v("HONGBEIDASHI", "jsonthrowable" + throwable.toString());
                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
                        .show();

                uIupdate.afterPostFailure(requestCode, statusCode, errorResponse);
            }
        });

        return chatList;
    }
    /**
     * Blocking fetch of the conversation between the current member, sent as FromMemID, and
     * toMemID, paged by lastID and num. Codes "1" and "2" are printed, other non-zero codes pass
     * silently, and every failure returns an empty list.
     */
    public static List<JSONObject> GetChat(Context context, String toMemID, String  lastID, int num) {
        String urlString = "http://api.bakery.example/BakeServ/Chat/GetChat";
        String methodName = "GetChat";
        List<JSONObject> chatList = new ArrayList<JSONObject>();
        try{
            JSONObject jsonobj = new JSONObject();
            jsonobj = MiritraSDK.combine_sys_para_desp(methodName);
            String MemID = ""+ AccountIdentify.getInstance().getUserInfo("memid");
            jsonobj.put("LastMsgID", lastID);
            jsonobj.put("Num", num);
            jsonobj.put("FromMemID", MemID);
            jsonobj.put("ToMemID", toMemID);
            System.out.println("params:    "+ jsonobj.toString());
            HttpPost httpPost = new HttpPost(urlString);
            httpPost.setEntity(new StringEntity(jsonobj.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String conResult = EntityUtils.toString(response.getEntity());
                JSONObject reobj = new JSONObject(conResult);
                if(reobj.getString("Code").equals("0")){

                    JSONArray chatListJson = reobj.getJSONArray("MsgArray");

                    List<String> imgList = new ArrayList<String>();
                    chatList = Common.JSONArrayToListJsonObj(chatListJson, imgList);

                }
                else if(reobj.getString("Code").equals("1")){
                    System.out.println("Code 1:" + reobj.getString("Code"));
                }else if(reobj.getString("Code").equals("2")){
                    System.out.println("Code 2:" + reobj.getString("Code"));
                }
            }
            else{
                // Shown only for a non-200 status; exceptions are just logged.
                Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception e){
            Log.v("HONGBEIDASHI",""+e.getMessage());
        }
        return chatList;
    }

    /**
     * Posts params unchanged, like the callback form of GetChat, and reports like AddComment: a
     * success Toast and afterPostSuccess on Code "0", the server's Desc for "1" or "2", and the
     * unknown-error Toast otherwise. Unlike the other handlers it logs neither the reply nor the
     * failure.
     */
    public static void SendChat(final HttpPostUIupdate uIupdate, final int requestCode, RequestParams params) {
        final Context mContext = uIupdate.getContextActivity();

        String url = "http://api.bakery.example/BakeServ/Chat/SendChat";

        post(url,params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // As in AddComment, a missing Desc sends even a successful reply into the
                    // catch.
                    String desc = response.getString("Desc");

                    if (response.getString("Code").equals("0")) {


                        Toast.makeText(mContext.getApplicationContext(), "发送私信成功!",
                                Toast.LENGTH_SHORT).show();

                        uIupdate.afterPostSuccess(requestCode, statusCode, response);
                    } else if (response.getString("Code").equals("1")
                            || response.getString("Code").equals("2")) {
                        Toast.makeText(mContext.getApplicationContext(), desc,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext.getApplicationContext(),
                                mContext.getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                                .show();
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext.getApplicationContext(),
                            mContext.getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                            .show();
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
                        .show();

                uIupdate.afterPostFailure(requestCode, statusCode, errorResponse);
            }
        });
    }
    /**
     * Requests the favourites of MemID filtered by type, falling back to the current member when
     * MemID is null or empty. The returned map is empty on return; on Code "0" onSuccess stores
     * the converted list under favorList before calling afterPostSuccess. Example: GetFavor(ui, 3,
     * "", 1) sends the logged-in member's id with Type 1.
     */
    public static Map<String, Object> GetFavor(final HttpPostUIupdate uIupdate, final int requestCode, String MemID, int type) {
        RequestParams params=new RequestParams();
        final Context mContext = uIupdate.getContextActivity();
        final Map<String, Object> dataList=new HashMap<String, Object>();
        String methodName = "GetFavor";
        String url;


        url = "http://api.bakery.example/BakeServ/Favor/GetFavor";
        // isEmpty is only reached when MemID is non-null, so both null and "" select the current
        // member.
        params.put("MemID", MemID == null || MemID.isEmpty()? ""+ AccountIdentify.getInstance().getUserInfo("memid"): MemID);
        params.put("Type", type);
        // params is reassigned to the combine_sys_para result, which is what post receives.
        params=MiritraSDK.combine_sys_para(methodName, params);
     post(url,params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String code = response.getString("Code");

                    if (code.equals("0")) {


                        JSONArray favorJson = response.getJSONArray("Array");

                        List<String> imgList = new ArrayList<String>();

                        List<JSONObject> favorList= Common.JSONArrayToListJsonObj(favorJson, imgList);
                        // Written before afterPostSuccess so the listener can already read
                        // favorList from the returned map.
                        dataList.put("favorList",favorList);


                        uIupdate.afterPostSuccess(requestCode, statusCode, response);
                        System.out.println("GetFavor");
                    } else if (code.equals("1")) {

                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    } else {
                        // Codes other than "0" leave favorList unset and make no listener call.
                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext.getApplicationContext(),
                            mContext.getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                            .show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v("HONGBEIDASHI", "jsonthrowable" + throwable.toString());
                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
                        .show();
                uIupdate.afterPostFailure(requestCode, statusCode, errorResponse);
            }
        });
        return dataList;
    }

    /**
     * Blocking form of GetFavor with the same MemID fallback; it returns the list directly, empty
     * on any failure, and shows a Toast on context for a non-200 status. Must not run on the main
     * thread.
     */
    public static List<JSONObject> GetFavor(Context context, String MemID, int  type) {
        String urlString = "http://api.bakery.example/BakeServ/Favor/GetFavor";
        String methodName = "GetFavor";
        List<JSONObject> favorList = new ArrayList<JSONObject>();
        try{
            JSONObject jsonobj = new JSONObject();
            jsonobj = MiritraSDK.combine_sys_para_desp(methodName);
            jsonobj.put("MemID",MemID == null || MemID.isEmpty()? ""+ AccountIdentify.getInstance().getUserInfo("memid")
                    : MemID);
            jsonobj.put("Type", type);

            System.out.println("params:    "+ jsonobj.toString());
            HttpPost httpPost = new HttpPost(urlString);
            httpPost.setEntity(new StringEntity(jsonobj.toString()));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String conResult = EntityUtils.toString(response.getEntity());
                JSONObject reobj = new JSONObject(conResult);
                if(reobj.getString("Code").equals("0")){

                    JSONArray favorJson = reobj.getJSONArray("Array");

                    List<String> imgList = new ArrayList<String>();
                    favorList = Common.JSONArrayToListJsonObj(favorJson, imgList);

                }
                else if(reobj.getString("Code").equals("1")){
                    System.out.println("Code 1:" + reobj.getString("Code"));
                }else if(reobj.getString("Code").equals("2")){
                    System.out.println("Code 2:" + reobj.getString("Code"));
                }
            }
            else{
                Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception e){
            Log.v("HONGBEIDASHI",""+e.getMessage());
        }
        return favorList;
    }
    /**
     * Same shape as the callback form of GetFavor but against the notification service, with the
     * same MemID fallback. It shows no Toasts; failures reach the caller only through
     * afterPostFailure, and parse errors only as a stack trace.
     */
    public static Map<String, Object> GetNotification(final HttpPostUIupdate uIupdate, final int requestCode, String MemID, int type) {
        RequestParams params=new RequestParams();
        uIupdate.getContextActivity();
        final Map<String, Object> dataList=new HashMap<String, Object>();
        String methodName = "GetNotification";
        String url;


        url = "http://api.bakery.example/BakeServ/Notification/GetNotification";
        params.put("MemID", MemID == null || MemID.isEmpty()? ""+ AccountIdentify.getInstance().getUserInfo("memid"): MemID);
        params.put("Type", type);
        params=MiritraSDK.combine_sys_para(methodName, params);
        post(url,params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String code = response.getString("Code");

                    if (code.equals("0")) {


                        JSONArray notificationJson = response.getJSONArray("Array");

                        List<String> imgList = new ArrayList<String>();

                        List<JSONObject> notificationList= Common.JSONArrayToListJsonObj(notificationJson, imgList);
                        // Stored under favorList, the same key GetFavor uses, so callers read
                        // notifications by that name.
                        dataList.put("favorList",notificationList);


                        uIupdate.afterPostSuccess(requestCode, statusCode, response);
                        System.out.println("GetFavor");
                    } else if (code.equals("1")) {

                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    } else {
                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v("HONGBEIDASHI", "jsonthrowable" + throwable.toString());

                uIupdate.afterPostFailure(requestCode, statusCode, errorResponse);
            }
        });
        return dataList;
    }

    /**
     * Searches bakes by keyword, paged by LastBakingID, through combine_sys_para and the inherited
     * post. The returned list is empty on return and is filled in onSuccess before
     * afterPostSuccess on Code "0". Other codes and exceptions are only logged, network failures
     * go to afterPostFailure, and no path shows a Toast.
     */
    public static List<JSONObject> SearchBaking(final HttpPostUIupdate uIupdate, final int requestCode, String keyword,String LastBakingID) {
        RequestParams params=new RequestParams();
        final List<JSONObject> dataList=new ArrayList<JSONObject>();
        uIupdate.getContextActivity();
        String methodName = "SearchBaking";
        String url;


        url = "http://api.bakery.example/BakeServ/Baking/SearchBaking";
        params.put("Keyword", keyword);
        params.put("LastBakingID", LastBakingID);
        params=MiritraSDK.combine_sys_para(methodName, params);
        System.out.println("SearchBaking:"+params);

        post(url,params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    String code = response.getString("Code");

                    if (code.equals("0")) {
                        JSONArray bakingInfo=response.getJSONArray("Array");
                        System.out.println(bakingInfo.toString());
                        List<String> imgList=new ArrayList<String>();

                        // addAll keeps the reference already handed back to the caller; each
                        // search call returns its own separate list.
                        dataList.addAll(Common.JSONArrayToListJsonObj(bakingInfo, imgList));


                        uIupdate.afterPostSuccess(requestCode, statusCode, response);
                    } else if (code.equals("1")) {

                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    } else {
                        Log.v("HONGBEIDASHI", "Code:" + response.toString());
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v("HONGBEIDASHI", "jsonthrowable" + throwable.toString());

                uIupdate.afterPostFailure(requestCode, statusCode, errorResponse);
            }
        });
        return dataList;
    }


}
