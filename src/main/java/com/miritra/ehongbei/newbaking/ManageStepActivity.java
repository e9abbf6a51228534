/*
 * Edits one saved baking step. The step id comes in the launching intent, and the stored
 * description and image path are read into savedDesc and savedImgUri, which then fill the editor
 * views. Tapping the image picks a picture and crops it; a worker thread writes the crop to a
 * local file and posts its URI and folder through SaveHandler to the main thread, where they
 * become the pending image. On leaving, the pending values are compared with the saved ones to
 * choose the exit dialog, and saveStep moves the pending image into place and updates the row.
 */
package com.miritra.ehongbei.newbaking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.NewBakingHelper;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;

public class ManageStepActivity extends Activity implements View.OnClickListener {
    /*数据库*/
    private static NewBakingHelper newBakingHelper;
    /**
     * Step number read from the database row; it stays null when no row was found, and saveStep
     * then calls unknownerror instead of writing the description.
     */
    private Integer stepnum;
    /**
     * Set to -1 when the intent carries no id, since -1 is the fallback passed to getIntExtra.
     */
    private int STEPID;//对应数据库表中的stepid

    /*数据库中存放的描述和图片地址，是否保存的标志变量*/
    private String savedDesc;
    /**
     * Image URI last known to be stored; saveImgUriTemp starts equal to it and only differs after
     * a new crop arrives, which is how exitActivity tells that the image changed.
     */
    private String savedImgUri;

    /*Handler的参数*/
    final static int LOAD_IMG_HANDLER = 1;
    /**
     * Bundle keys written by the crop thread and read back in SaveHandler.handleMessage; both
     * sides must use the same constants.
     */
    final static String BUNDLE_TEMPIMG_URI = "tempimguri";
    final static String BUNDLE_IMG_DIR = "imgdir";

    /*Handler*/
    private Handler saveHandler;

    /*和界面相关*/
    private Activity mActivity;
    private EditText editTextDesc;
    private ImageView addBakingImage;
    private TextView titleTextView;
    private InputMethodManager manager;

    /*各种文件的地址*/
    private String saveImgUriTemp;
    /**
     * Folder of the freshly cropped image; it is null until a crop succeeds, and saveStep only
     * replaces the stored image when it is set.
     */
    private String saveImgDir;

    /*代表各种错误*/
    final static int ERROR_DATABASE_SAVE = -1;

    /*Activity初始化起始函数*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newbaking_addstep);
        MiritraSDK.beforeActivity(this);
        mActivity = this;
        manager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The database must be read before initViews, because initViews fills the editor from
        // savedDesc and savedImgUri.
        initDatabase();
        initViews();
    }

    //友盟统计
    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onPageStart("ManageStepActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ManageStepActivity");
        MobclickAgent.onPause(this);
        newBakingHelper.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_bakingimg://选择并截取图片
                // Starts the pick step; the chosen picture comes back through onActivityResult
                // with Crop.REQUEST_PICK.
                Crop.pickImage(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        //处理Crop的回调
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            // A successful pick goes on to the crop screen; a cancelled pick matches neither
            // branch and is ignored.
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Crop results go to handleCrop for every result code, so it sees both success and
            // error.
            handleCrop(resultCode, result);
        }
    }

    /** 重写KeyDown键监听过程，防返回键关闭程序 **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 点击返回键的效果和点击退出按钮的效果相同
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // Returning true consumes the back key, so the activity is not finished directly and
            // the dialog in exitActivity decides instead.
            exitActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*隐藏软键盘*/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 隐藏软键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The keyboard is only hidden when some view has focus and is attached to a window.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /*初始化数据库*/
    private void initDatabase() {
        newBakingHelper = new NewBakingHelper(this);
        /*获取通过intent传递的stepid*/
        STEPID = getIntent().getIntExtra("com.miritra.ehongbei.EDITING_BAKING_STEP_ID", -1);
        // A missing id triggers unknownerror, which shows a toast and calls finish.
        if(STEPID == -1) unknownerror();
        Log.v("HONGBEIDASHI", "stepnumBefore:" + stepnum);
        Cursor cursor = newBakingHelper.getBakingStepWithStepid(STEPID);
        MiritraSDK.printCursor(cursor);
        // Only the first row is used; with no row, stepnum stays null and unknownerror is called.
        if(cursor.moveToFirst()){
            stepnum = cursor.getInt(cursor.getColumnIndex("stepnum"));
            savedDesc = cursor.getString(cursor.getColumnIndex("desc"));
            savedImgUri = cursor.getString(cursor.getColumnIndex("img"));
            // The pending image starts equal to the saved one, so with no new crop the two compare
            // equal in exitActivity.
            saveImgUriTemp = savedImgUri;
        }else unknownerror();
        cursor.close();
        Log.v("HONGBEIDASHI", "stepnumAfter:" + stepnum);
    }

    /*初始化视图*/
    private void initViews(){
        addBakingImage = (ImageView) findViewById(R.id.imageView_bakingimg);
        editTextDesc = (EditText) findViewById(R.id.editText_desc);
        titleTextView = (TextView) findViewById(R.id.bakingTitle);
        addBakingImage.setOnClickListener(this);
        titleTextView.setText(R.string.edit_baking_step);
        /*载入已经保存的信息*/
        if(savedDesc != null){
            editTextDesc.setText(savedDesc);
        }
        if(savedImgUri != null){
            addBakingImage.setImageURI(Uri.parse(savedImgUri));
        }

    }
    /*活动方法退出时对数据的保存*/
    private void exitActivity(){
        // The current text is compared with savedDesc and the pending image with savedImgUri;
        // saveStep refreshes both saved values, so exiting again after a save counts as unchanged.
        String descString = editTextDesc.getText().toString();
        /*方法描述和方法图片都没被修改*/
        if(MiritraSDK.equalStringIgnoreNull(descString, savedDesc) && MiritraSDK.equalStringIgnoreNull(savedImgUri, saveImgUriTemp)) {
            new AlertDialog.Builder(this)
                    .setTitle("退出")
                    .setMessage("确认退出吗？")
                    .setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            // Returning here keeps the save or discard dialog below from also being shown.
            return;
        }
        /*只修改了一项或一项以上*/
        new AlertDialog.Builder(this)
                .setTitle("退出")
                .setMessage("确认退出吗？")
                .setPositiveButton("保存并退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The save runs first, and finish is only called after saveStep returns.
                        saveStep();
                        mActivity.finish();
                    }
                })
                .setNeutralButton("放弃修改并退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    private void beginCrop(Uri source) {
        // Every crop writes to the same cache file, step_cropped.jpg, replacing the previous one.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "step_cropped.jpg"));
        // The crop is capped at 460 by 304, the same size later passed to saveImgLocal.
        new Crop(source).output(outputUri).withMaxSize(460, 304)
                .start(this);
    }

    private void handleCrop(final int resultCode, final Intent result) {
        if (resultCode == RESULT_OK) {
            final Uri resultUri = Crop.getOutput(result);
            // A new SaveHandler is made for each crop; it is created here on the main thread, so
            // its messages are handled on that thread.
            saveHandler = new SaveHandler(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The same name, step_temp.jpg, is passed for every crop, so a second crop
                    // before saving replaces the first pending file.
                    File savedFile = MiritraSDK.saveImgLocal(mActivity, "newbaking","step_temp.jpg",resultUri, 460, 304);
                    String parentPath = savedFile.getParentFile().getPath();
                    // A message is only sent for a file that exists; otherwise the pending image
                    // stays as it was.
                    if(savedFile.exists()){
                        Uri fileUri = Uri.fromFile(savedFile);
                        Message message = new Message();
                        message.what = LOAD_IMG_HANDLER;
                        Bundle data = new Bundle();
                        data.putString(BUNDLE_TEMPIMG_URI, fileUri.toString());
                        data.putString(BUNDLE_IMG_DIR, parentPath);
                        message.setData(data);
                        // Views are only touched later in the handler on the main thread, not from
                        // this worker thread.
                        saveHandler.sendMessage(message);
                    }
                }
            }).start();
        } else if (resultCode == Crop.RESULT_ERROR) {
            // A cancelled crop matches neither branch and changes nothing.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /*保存食谱的方法*/
    private void saveStep() {
        // The description update is built first but written last, after any image move, and only
        // when stepnum was loaded.
        String descString = editTextDesc.getText().toString();
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseColumns._ID, STEPID);
        contentValues.put("desc", descString);
        /*如果保存的图片地址目录不为空，则删除老图片，和替换新图片*/
        if(saveImgDir != null) {
            //有旧图片则删除
            if(savedImgUri != null) {
                // The old image file is found from the path part of the stored value.
                Uri imgUri = Uri.parse(savedImgUri);
                File imgFile = new File(imgUri.getPath());
                imgFile.delete();
            }
            //开始保存新图片
            if(STEPID != -1){
                Uri tempFileUri = Uri.parse(saveImgUriTemp);
                File tempFile = new File(tempFileUri.getPath());
                // The final name comes from the step id, for example id 12 gives 12_step.jpg in
                // the temp file's folder, so each step keeps one image file.
                File imgFile = new File(saveImgDir, STEPID + "_step.jpg");
                // Renaming moves the temp file to its final name; the row then stores the absolute
                // path rather than a file URI.
                tempFile.renameTo(imgFile);
                ContentValues cValues = new ContentValues();
                cValues.put(BaseColumns._ID,STEPID);
                cValues.put("img", imgFile.getAbsolutePath());
                // The image column is written in its own update, separate from the description
                // update below.
                newBakingHelper.updateBakingStep(cValues);
            }
        }
        /*stepnum为空视为未知错误，否则更新方法描述*/
        if(stepnum == null) unknownerror();
        else newBakingHelper.updateBakingStep(contentValues);
        // The success toast is shown after either branch of the stepnum check.
        Toast.makeText(getApplicationContext(), R.string.saving_success, Toast.LENGTH_SHORT).show();
        /*更新标志变量*/
        savedDesc = descString;
        // From here on exitActivity sees the pending image as saved, so an exit without further
        // edits shows only the plain confirm dialog.
        savedImgUri = saveImgUriTemp;
    }
    /*未知错误处理*/
    private void unknownerror() {
        // Shows the error toast and then closes the activity with finish.
        Toast.makeText(getApplicationContext(), R.string.saving_unknownerror, Toast.LENGTH_SHORT).show();
        finish();
    }

    /*返回按钮*/
    public void view_back(View view) {
        exitActivity();
    }
    /*保存按钮*/
    public void view_save(View view){
        // Saves and finishes directly, without the confirm dialog used by the back button.
        saveStep();
        /*保存后退出*/
        this.mActivity.finish();
    }
    /*删除方法的按钮*/
    public void view_del(View view) {
        // The positive button cancels. The negative button carries the delete label, deletes the
        // step and finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("确定删除编辑中的方法吗？")
                .setPositiveButton("取消", null)
                .setNegativeButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the database row is deleted, chosen by step id.
                        newBakingHelper.delBakingStepWithStepid(STEPID);
                        mActivity.finish();
                    }
                })
                .show();
    }


    /*处理载入图片的handler*/
    static class SaveHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while a crop thread still holds the
         * handler.
         */
        WeakReference<ManageStepActivity> mActivity;

        SaveHandler(ManageStepActivity activity) {
            mActivity = new WeakReference<ManageStepActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ManageStepActivity theActivity = mActivity.get();
            // The activity may already be gone when the background save finishes.
            if (theActivity == null) return;
            switch (msg.what) {
                case LOAD_IMG_HANDLER:
                    String fileUriString = msg.getData().getString(BUNDLE_TEMPIMG_URI);
                    String fileDirString = msg.getData().getString(BUNDLE_IMG_DIR);
                    Uri fileUri = Uri.parse(fileUriString);
                    // Setting both fields marks the image as changed: saveImgUriTemp now differs
                    // from savedImgUri, and a non-null saveImgDir lets saveStep move the file.
                    theActivity.saveImgUriTemp = fileUriString;
                    theActivity.saveImgDir = fileDirString;
                    // Clearing the image first makes the ImageView reload even when the URI string
                    // matches the previous one, which happens because every crop reuses
                    // step_temp.jpg.
                    theActivity.addBakingImage.setImageURI(null);
                    theActivity.addBakingImage.setImageURI(fileUri);
                    break;
            }

        }
    }

}
