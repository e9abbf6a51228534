/*
 * Holds hand-run checks of NewBakingHelper's operations on baking records, baking types, materials
 * and steps. TestNewBakingHelper is a non-static inner class, so creating it needs an enclosing
 * Test instance; its constructor builds a helper from the given Context. Each method either writes
 * fixed ContentValues or passes a query's cursor to MiritraSDK.printCursor. Nothing is asserted:
 * results are only logged or printed. Several methods use fixed ids (baking 1 or 4, step row 4),
 * so they act only if earlier calls or existing data created those rows.
 */
package com.miritra.ehongbei.ykrank;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.miritra.AccountIdentify;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.database.NewBakingHelper;

/**
 * 简述
 *
 * 主要功能概述：用来测试新方法，并创建了使用MiniiceSDK的测试代码参考
 */
public class Test {

    /**
     * 数据库操作测试代码
     */
    public class TestNewBakingHelper {
        Context context;
        NewBakingHelper testHelper;

        /**
         * Default baking id for the step methods; insertBakingMaterial declares a local of the
         * same name and value.
         */
        int bakingid = 4;
        /**
         * Id passed to getBakingStepWithStepid in getBakingStepWithStep.
         */
        int step = 1;

        public TestNewBakingHelper(Context context) {
            this.context = context;

            testHelper = new NewBakingHelper(context);
        }

        /**
         * insertEditBaking测试
         */
        public void insertEditBaking(){
            ContentValues cv = new ContentValues();
            cv.put("bakingtype", 0);
            cv.put("memid", 2);
            cv.put("title", "这是标题");
            cv.put("desc", "这是描述" +
                    "这是描述" +
                    "这是描述" +
                    "这是描述" +
                    "这是描述");
            cv.put("productimg","测试用图片地址");

            // The helper's return value is narrowed to int and then widened to long only so it can
            // be logged.
            long result = testHelper.insertEditBaking(cv).intValue();
            Log.v("HONGBEIDASHI", "result"+result);
        }

        /**
         * getEditBakingList测试
         */
        public void getEditBakingList(){
            // memid comes from the current account's user info as text; a non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            Integer memid=Integer.valueOf(AccountIdentify.getInstance().getUserInfo("memid").toString());
            MiritraSDK.printCursor(testHelper.getEditBakingList(memid));
        }

        /**
         * UpdateEditBakingWithid()测试
         */
        public void updateEditBakingWithid() {
            ContentValues cv = new ContentValues();
            cv.put("bakingtype", 2);
            cv.put("title", "这是标题2");
            cv.put("desc", "这是描述" +
                    "这是描述" +
                    "这是描述" +
                    "这是描述" +
                    "这是描述2");
            cv.put("productimg", "测试用图片地址1");

            // This updates baking id 1 with the four fields above only; memid is left as it was.
            testHelper.updateEditBakingWithBakingid(1, cv);
        }

        /**
         * delEditBakingWithid测试
         */
        public void delEditBakingWithid(){
            testHelper.delEditBakingWithBakingid(1);
        }

        /**
         * insertBakingType测试
         */
        public void insertBakingType() {
            // Three empty ContentValues are filled below and sent to insertBakingType together in
            // one call.
            ContentValues[] cvs = new ContentValues[3];
            for (int i = 0; i < cvs.length; i++) {
                cvs[i] = new ContentValues();
            }
            // Type ids 0 to 2 cover the bakingtype values 0 and 2 used by the baking-record tests
            // above.
            cvs[0].put("id", 0);
            cvs[0].put("typename", "蛋糕");
            cvs[1].put("id", 1);
            cvs[1].put("typename", "曲奇");
            cvs[2].put("id", 2);
            cvs[2].put("typename", "面包");

            testHelper.insertBakingType(cvs);
        }

        /**
         * getBakingType测试
         */
        public void getBakingType(){
            MiritraSDK.printCursor(testHelper.getBakingType());
        }

        /**
         * delBakingType测试
         */
        public void delBakingType(){
            testHelper.delBakingType();
        }

        /**
         * getBakingMaterialWithid()测试
         */
        public void getBakingMaterialWithid(){
            MiritraSDK.printCursor(testHelper.getBakingMaterialWithBakingid(4));
        }

        /**
         * insertBakingMaterial()测试
         */
        public void insertBakingMaterial(){
            ContentValues[] cvs = new ContentValues[3];
            // This local hides the field of the same name but has the same value, 4.
            int bakingid = 4;

            for (int i = 0; i < cvs.length; i++) {
                cvs[i] = new ContentValues();
            }
            cvs[0].put("bakingid", bakingid);
            cvs[0].put("stepnum", 1);
            cvs[0].put("name", "材料1");
            cvs[0].put("dosage", "一点");
            cvs[1].put("bakingid", bakingid);
            cvs[1].put("stepnum", 2);
            cvs[1].put("name", "材料2");
            cvs[1].put("dosage", "很多");
            cvs[2].put("bakingid", bakingid);
            cvs[2].put("stepnum", 3);
            cvs[2].put("name", "材料3");
            cvs[2].put("dosage", "少许");

            // Materials go in one row per call, while types go in as a single array.
            for (ContentValues cv : cvs) {
                testHelper.insertBakingMaterial(cv);
            }
        }

        /**
         * getBakingStepWithId()测试
         */
        public void getBakingStepWithId(){
            MiritraSDK.printCursor(testHelper.getBakingStepWithBakingId(bakingid));
        }

        /**
         * getBakingStepWithStepid()测试
         */
        public void getBakingStepWithStep(){
            MiritraSDK.printCursor(testHelper.getBakingStepWithStepid(step));
        }

        /**
         * addBakingStep()测试
         */
        public void addBakingStep(int step){
            // The parameter step hides the field step, so callers choose the step number.
            ContentValues cv = new ContentValues();
            cv.put("bakingid", bakingid);
            cv.put("stepnum", step);
            cv.put("desc", "这是步骤描述这是步骤描述这是步骤描述");
            cv.put("img", "测试用图片地址");

            testHelper.addBakingStep(cv);
        }

        /**
         * insertBakingStep()测试
         */
        public void insertBakingStep(){
            ContentValues cv = new ContentValues();
            cv.put("bakingid", bakingid);
            // Same fields as addBakingStep, but sent to insertBakingStep with a fixed stepnum of
            // 2.
            cv.put("stepnum", 2);
            cv.put("desc", "这是插入的步骤描述");
            cv.put("img", "插入的测试用图片地址");

            testHelper.insertBakingStep(cv);

        }

        public void updateBakingSteps(){

        }

        /**
         * updateBakingStep()测试
         */
        public void updateBakingStep(){
            ContentValues cv = new ContentValues();
            // The row to update is named by _id inside the values themselves, not by a separate
            // argument.
            cv.put("_id", 4);
            cv.put("desc", "这是编辑的步骤描述");
            cv.put("img", "编辑的测试用图片地址");

            testHelper.updateBakingStep(cv);
        }

        /**
         * delBakingStepWithBakingid()测试
         */
        public void delBakingStepWithBakingid() {
            testHelper.delBakingStepWithBakingid(bakingid);
        }

        /**
         * delBakingStepWithStep()测试
         */
        public void delBakingStepWithStep() {
            // This removes step number 1 of the default baking 4.
            testHelper.delBakingStepWithStepnum(bakingid, 1);
        }
    }
}
