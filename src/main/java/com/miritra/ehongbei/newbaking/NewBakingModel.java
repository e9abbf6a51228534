/*
 * Builds and sends the upload request for the recipe a user is editing. publishNewBaking reads the
 * logged-in member id, takes the first editing recipe row for that member, and fills an
 * AddBakingQuery with its title, text, base64 product image, and lists of materials and steps read
 * from their own cursors. The request is sent through BakingAsyncHttpClient.publishBaking and its
 * handle is returned; the result is null when the user is not logged in, no recipe is being
 * edited, or building the request threw.
 */
package com.miritra.ehongbei.newbaking;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.Toast;

import com.loopj.android.http.RequestHandle;
import com.miritra.AccountIdentify;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.database.NewBakingHelper;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.miritra.ehongbei.networkQuery.AddBakingQuery;
import com.miritra.ehongbei.networkQuery.ImageQuery;
import com.miritra.ehongbei.networkQuery.MaterialInfoQuery;

import java.util.ArrayList;

public class NewBakingModel {
    /**
     * requestCode is passed unchanged to the HTTP client and to afterPostFailure, so the caller
     * can tell which post finished.
     */
    public static RequestHandle publishNewBaking(MiritraAsyncHttpClient.HttpPostProgressUIupdate uIupdate
            , int requestCode, Dialog progressDialog) {
        Activity activity = uIupdate.getContextActivity();
        RequestHandle requestHandle = null;
        /*获取用户信息*/
        AccountIdentify accountIdentify = AccountIdentify.getInstance();
        // A memid of 0 is treated as not logged in, and nothing is queried or sent.
        int memid = (Integer) accountIdentify.getUserInfo("memid");
        /*
         * 第一步：初始化数据库helper对象
         */
        if (memid == 0) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            NewBakingHelper helper = new NewBakingHelper(activity);
            Cursor bakingCursor = helper.getEditBakingList(memid);
            /*
             * 第二步：获取用户正在编辑的baking的查询对象
             * 利用Cursor逐条获取查询到的信息，封装为对象，封装为List
             */
            boolean hasBaking = bakingCursor.moveToFirst();
            // Declared outside the try block so the finally block can close whichever cursors were
            // opened.
            Cursor materialCursor = null, stepCursor = null;
            try {
                // With no editing recipe nothing is sent and the method returns null without
                // reporting failure.
                if (hasBaking) {
                    // The recipe _id is the key used to look up its materials and steps below.
                    int bakingid = bakingCursor.getInt(bakingCursor.getColumnIndex("_id"));
                    /*
                     * 开始封装对象
                     */
                    AddBakingQuery addBakingQuery = new AddBakingQuery("AddBaking");
                    addBakingQuery.MemID = memid;
                    addBakingQuery.Title = bakingCursor.getString(bakingCursor.getColumnIndex("title"));
                    addBakingQuery.Content = bakingCursor.getString(bakingCursor.getColumnIndex("desc"));
                    /*获取食谱对应图片的base64编码*/
                    ImageQuery addImage = new ImageQuery();
                    /*获取base64String*/
                    String productimgpath = bakingCursor.getString(bakingCursor.getColumnIndex("productimg"));
                    // The stored file path is read and its contents encoded as base64 text for the
                    // request.
                    addImage.Img = MiritraSDK.encodeBase64File(productimgpath);
                    addImage.Desc = "方法图片";
                    addBakingQuery.ProductImg = addImage;
                    /*取出材料的Cursor对象*/
                    addBakingQuery.Material = new ArrayList<MaterialInfoQuery>();
                    materialCursor = helper.getBakingMaterialWithBakingid(bakingid);

                    // Walks every material row; an empty cursor gives an empty list, since
                    // isAfterLast is true right away.
                    materialCursor.moveToFirst();
                    while (!materialCursor.isAfterLast()) {
                        MaterialInfoQuery mInfo = new MaterialInfoQuery();
                        mInfo.Name = materialCursor.getString(materialCursor.getColumnIndex("name"));
                        mInfo.Dosage = materialCursor.getString(materialCursor.getColumnIndex("dosage"));
                        /*设置序号*/
                        mInfo.Order = materialCursor.getInt(materialCursor.getColumnIndex("stepnum")) - 1;
                        addBakingQuery.Material.add(mInfo);
                        materialCursor.moveToNext();
                    }
                    /*取出步骤的Cursour对象*/
                    addBakingQuery.Steps = new ArrayList<ImageQuery>();
                    stepCursor = helper.getBakingStepWithBakingId(bakingid);

                    stepCursor.moveToFirst();
                    while (!stepCursor.isAfterLast()) {
                        /*获取步骤图片的base64编码*/
                        ImageQuery stepImage = new ImageQuery();
                        /*获取base64String*/
                        String stepimgpath = stepCursor.getString(stepCursor.getColumnIndex("img"));
                        // Each step image file is encoded the same way as the product image; any
                        // exception here jumps to the catch below and no request is sent.
                        stepImage.Img = MiritraSDK.encodeBase64File(stepimgpath);
                        stepImage.Desc = stepCursor.getString(stepCursor.getColumnIndex("desc"));
                        /*序号为stepnum-1*/
                        stepImage.Order = stepCursor.getInt(stepCursor.getColumnIndex("stepnum")) - 1;
                        addBakingQuery.Steps.add(stepImage);
                        stepCursor.moveToNext();
                    }
                    /*发布食谱*/
                    requestHandle = BakingAsyncHttpClient.publishBaking(uIupdate, requestCode, addBakingQuery);
                }
            } catch (Exception e) {
                // Any exception while reading rows or encoding files aborts the upload, shows a
                // toast, and reports failure to the caller with status -1.
                e.printStackTrace();
                Toast.makeText(activity, "材料和步骤不完整，请修改后再试", Toast.LENGTH_SHORT).show();
                uIupdate.afterPostFailure(requestCode, -1, null);
            } finally {
                // Closed in finally so the cursors are released on both success and failure.
                bakingCursor.close();
                if (materialCursor != null) materialCursor.close();
                if (stepCursor != null) stepCursor.close();
            }
        }
        return requestHandle;
    }

}
