/*
 * Screen for editing a draft baking recipe: a title, a description, a cropped product image, and
 * two tabs whose fragments handle materials and steps. The draft is a row in NewBakingHelper keyed
 * by bakingid. It is read in onCreate before the views are filled, and onPause writes it back only
 * when a field has changed. A chosen image is cropped, a background thread writes it to a
 * temporary file, and SaveHandler passes that file back to the main thread. Publishing checks the
 * fields, saves the draft, asks for confirmation and starts an upload, and this activity then
 * receives the progress and result callbacks.
 */
package com.miritra.ehongbei.newbaking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.miritra.AccountIdentify;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.CONFIG;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.NewBakingHelper;
import com.miritra.ehongbei.networkResponseJson.BaseResponse;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ManageBakingActivity extends FragmentActivity implements View.OnClickListener,MiritraAsyncHttpClient.HttpPostProgressUIupdate {
	/**
	 * Default for the intent extra: with no id passed, initDatabase takes the member's last draft
	 * instead.
	 */
	public static final int TAG_NEW_EDITING_BAKING_ID = -1;//用于跳转新增数据的tag
	public static final int TAG_NEW_EDITING_BAKING_STEPNUM = -1;
	public static final int TAG_NEW_EDITING_BAKING_STEP_ID =-1;
	
	public static final int TAG_EDITTING_BAKING_ID_DEFAULT = 1;
	public static final String BUNDLE_EXTRA_EDITING_BAKING_ID = "com.miritra.ehongbei.EDITING_BAKING_ID";
	public static final String BUNDLE_EXTRA_EDITING_BAKING_STEPNUM = "com.miritra.ehongbei.EDITING_BAKING_STEPNUM";
	public static final String BUNDLE_EXTRA_EDITING_BAKING_STEP_ID = "com.miritra.ehongbei.EDITING_BAKING_STEP_ID";
	
	final int ADD_BAKING = 0;
	private EditText editTextTitle,editTextDesc;
	private ImageView addBakingImage,materialImage,stepImage,addImageView;
	private TextView materialText,stepText,addText;
	private View materialLayout,stepLayout,addnewLayout;
	private FragmentManager fragmentManager;
	private ShowMaterialFragment showMaterialFragment;
	private ShowStepsFragment showStepsFragment;
	private InputMethodManager manager;
	/**
	 * Static, and replaced by initDatabase on every onCreate, so the newest activity's helper is
	 * the one all code here uses.
	 */
	private static NewBakingHelper newBakingHelper;
	
	/**
	 * Primary key of the draft row; both fragments are built with it, so they edit the same draft.
	 */
	private int bakingid;
	/**
	 * Title, description and image URI as last written to the database; saveToDatabase compares
	 * the fields against them.
	 */
	private String savedTitle,savedDesc,savedImgUri;
	/**
	 * saveImgUriTemp is the image URI now on screen; saveImgPath is the final file path and is set
	 * only after a crop.
	 */
	private String saveImgUriTemp,saveImgPath;
	private Integer MEMID;
	private Handler saveHandler;
	private ManageBakingActivity mActivity;
	/**
	 * 0 selects the materials tab and 1 the steps tab; onClick unboxes it, so setTabSelection must
	 * run before any click.
	 */
	private Integer selectedTab;
	//上传部分
	private RequestHandle requestHandle;
	private Dialog progressDialog;
	/**
	 * Time of the last Back press in the upload dialog; it starts at 0, so the first press always
	 * shows the hint.
	 */
	private long mExitTime;
	private NumberProgressBar nProgressBar;
	
	static final int CHOOSE_PICTURE_REQUEST =1;
	static final String BUNDLE_IMG_PATH ="imgpath";
	static final String BUNDLE_TEMPIMG_URI ="tempimguri";
	static final int LOAD_IMG_HANDLER =1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newbaking);
		MiritraSDK.beforeActivity(this);
		
		mActivity =this;
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// MEMID must be read before initDatabase, which uses it to find or create the draft row.
		MEMID = (Integer) AccountIdentify.getInstance().getUserInfo("memid");
		
		// initDatabase runs before initViews because initViews fills the fields from the values it
		// loads.
		initDatabase();
		initViews();
		fragmentManager =getSupportFragmentManager();
		// After a rotation the fragments come back on their own, so they are taken up again
		// instead of being added a second time.
		showMaterialFragment = (ShowMaterialFragment) fragmentManager.findFragmentByTag("material");
		showStepsFragment = (ShowStepsFragment) fragmentManager.findFragmentByTag("steps");
		setTabSelection(0);
	}
	
	//按下屏幕时隐藏键盘
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // The activity gets only touches that no view has consumed, so a tap on empty space hides
	    // the keyboard.
	    if(event.getAction() == MotionEvent.ACTION_DOWN) {
	        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
	            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        }
	    }

	    return super.onTouchEvent(event);
	}

	/**
	 * Three cases. If no id is passed, the member's last draft is used. If the id has a row, its
	 * fields are loaded. If the id has no row, a new row with that id is inserted and bakingid
	 * becomes the id returned by the insert.
	 */
	private void initDatabase(){
		newBakingHelper = new NewBakingHelper(mActivity);
		//如果tag为new,代表新建一个bakingeditid,bakingeditid其实是bakingid
		bakingid =getIntent().getIntExtra(BUNDLE_EXTRA_EDITING_BAKING_ID, TAG_NEW_EDITING_BAKING_ID);
		if(bakingid == TAG_NEW_EDITING_BAKING_ID){
			bakingid = newBakingHelper.getLastEditBakingId(MEMID);
			Log.v("HONGBEIDASHI", "new");
		}else{
			//bakingeditid 本身为id
			Cursor cursor = newBakingHelper.getEditBakingWithBakingid(bakingid);
			MiritraSDK.printCursor(cursor);
			if(cursor.moveToFirst()){
				savedTitle = cursor.getString(cursor.getColumnIndex("title"));
				savedDesc = cursor.getString(cursor.getColumnIndex("desc"));
				savedImgUri = cursor.getString(cursor.getColumnIndex("productimg"));
				// Copies the saved URI, so saveToDatabase sees no image change until a new crop
				// replaces it.
				saveImgUriTemp =savedImgUri;
			}else{
				ContentValues editingValues =new ContentValues();
				editingValues.put("_id", bakingid);
				editingValues.put("memid", MEMID);
				bakingid = newBakingHelper.insertEditBaking(editingValues);
				Log.v("HONGBEIDASHI", "insert");
			}
		}
		Log.v("HONGBEIDASHI", "bakingid:"+bakingid);
	}
	
	private void initViews(){
		editTextTitle = (EditText) findViewById(R.id.editText_title);
		editTextDesc = (EditText) findViewById(R.id.editText_desc);
		addBakingImage = (ImageView) findViewById(R.id.imageView_bakingimg);
		materialLayout = findViewById(R.id.material_layout);
		stepLayout =findViewById(R.id.steps_layout);
		addnewLayout = findViewById(R.id.addnew_layout);
		materialImage = (ImageView) findViewById(R.id.imageView_material);
		stepImage = (ImageView) findViewById(R.id.imageView_step);
		addImageView =(ImageView) findViewById(R.id.imageView_addnew);
		materialText = (TextView) findViewById(R.id.textView_material);
		stepText = (TextView) findViewById(R.id.textView_step);
		addText = (TextView) findViewById(R.id.textView_addnew);
		materialLayout.setOnClickListener(this);
		stepLayout.setOnClickListener(this);
		addBakingImage.setOnClickListener(this);
		addnewLayout.setOnClickListener(this);
		//标题
		if(savedTitle!=null)
			editTextTitle.setText(savedTitle);
		if(savedDesc!=null)
			editTextDesc.setText(savedDesc);
		if(savedImgUri!=null)
			addBakingImage.setImageURI(Uri.parse(savedImgUri));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Saving here covers every way out, including finish(), before the helper is closed.
		saveToDatabase();
		newBakingHelper.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * The button labelled to cancel does nothing. Exiting calls finish(), which runs onPause, so
	 * the draft is kept and not discarded.
	 */
	private void exitActivity(){
		new AlertDialog.Builder(this)
		.setTitle("退出")
		.setMessage("退出编辑吗？")
		.setPositiveButton("取消", null)
		.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActivity.finish();
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		editTextDesc.clearFocus();
		editTextTitle.clearFocus();
		switch (v.getId()) {
		case R.id.imageView_bakingimg:
			Crop.pickImage(this);
			break;
		case R.id.material_layout:
			setTabSelection(0);
			break;
		case R.id.steps_layout:
			setTabSelection(1);
			break;
		case R.id.addnew_layout:
			// The add button goes to whichever tab is selected, adding a material or a step.
			switch (selectedTab) {
			case 0:
				if(showMaterialFragment!=null)
				showMaterialFragment.addMaterial();
				break;
			case 1:
				if(showStepsFragment!=null)
				showStepsFragment.addStep();
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Resets both tab styles and hides both fragments, then highlights the chosen tab and adds or
	 * shows its fragment, all in one transaction. Any value other than 1 selects materials. Each
	 * fragment is created once and tagged, so onCreate can find it again.
	 */
	private void setTabSelection(int tab){
		selectedTab = tab;
		clearSelection();
		FragmentTransaction transaction =fragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (tab) {
		case 1:
			stepImage.setImageResource(R.drawable.buzhou_x);
			stepText.setTextColor(Color.WHITE);
			stepLayout.setBackgroundColor(getResources().getColor(R.color.newbaking_bgColor_heavy_clicked));
			addText.setText(R.string.add_step);
			if(showStepsFragment==null){
				showStepsFragment = ShowStepsFragment.newInstance(bakingid);
				transaction.add(R.id.content, showStepsFragment, "steps");
			}else{
				transaction.show(showStepsFragment);
			}
			break;
		default:
			materialImage.setImageResource(R.drawable.cailiao_x);
			materialText.setTextColor(Color.WHITE);
			materialLayout.setBackgroundColor(getResources().getColor(R.color.newbaking_bgColor_heavy_clicked));
			addText.setText(R.string.add_material);
			if(showMaterialFragment==null){
				showMaterialFragment = ShowMaterialFragment.newInstance(bakingid);
				transaction.add(R.id.content, showMaterialFragment, "material");
			}else{
				transaction.show(showMaterialFragment);
			}
			break;
		}
		transaction.commit();
	}
	
	private void clearSelection(){
		stepImage.setImageResource(R.drawable.buzhou);
		stepText.setTextColor(Color.BLACK);
		stepLayout.setBackgroundColor(getResources().getColor(R.color.newbaking_bgColor_heavy_unclick));
		materialImage.setImageResource(R.drawable.cailiao);
		materialText.setTextColor(Color.BLACK);
		materialLayout.setBackgroundColor(getResources().getColor(R.color.newbaking_bgColor_heavy_unclick));
		addText.setText(null);
	}
	
	/**
	 * Only fragments that already exist can be hidden; a tab that was never opened has none yet.
	 */
	private void hideFragments(FragmentTransaction transaction){
		if(showMaterialFragment!=null)
		transaction.hide(showMaterialFragment);
		if(showStepsFragment!=null)
		transaction.hide(showStepsFragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Consumed, so the default finish on Back does not bypass the exit dialog.
			exitActivity();
			return true;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The pick result starts the crop. The crop result is passed on for any result code,
		// because handleCrop tells success apart from error.
		if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
	        beginCrop(data.getData());
	    } else if (requestCode == Crop.REQUEST_CROP) {
	        handleCrop(resultCode,data);
	    }
	}
	
	private void beginCrop(Uri source) {
		// Every crop writes to this one cache file, overwriting the one before, at the same
		// 460x262 limit used when the image is saved.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "baking_cropped.jpg"));
		new Crop(source).output(outputUri).withMaxSize(460,262).start(this);
	}

	/**
	 * The handler is created here on the main thread, so its messages run there. The worker thread
	 * writes the image under a temporary name and sends back its URI and the final path in the
	 * same folder. For example, /x/frontimg_temp.jpg gives /x/frontimg.jpg. The rename happens
	 * later, in saveToDatabase.
	 */
	private void handleCrop(int resultCode, Intent result) {
	    if (resultCode == RESULT_OK) {
	    	final Uri resultUri = Crop.getOutput(result);
			saveHandler = new SaveHandler(this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					File tempFile = MiritraSDK.saveImgLocal(mActivity, "newbaking", "frontimg_temp.jpg", resultUri, 460, 262);
					String parentPath = tempFile.getParentFile().getPath()+File.separator;
					if(tempFile.exists()){
						Uri tempFileUri = Uri.fromFile(tempFile);
						Message message = new Message();
						message.what=LOAD_IMG_HANDLER;
						Bundle bundle = new Bundle();
						bundle.putString(BUNDLE_TEMPIMG_URI, tempFileUri.toString());
						bundle.putString(BUNDLE_IMG_PATH, parentPath+"frontimg.jpg");
						message.setData(bundle);
						saveHandler.sendMessage(message);
					}
				}
			}).start();
          } else if (resultCode == Crop.RESULT_ERROR) {
	            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
	        }
	    }
	
	/**
	 * Holds the activity only through a weak reference, so a pending message does not keep a
	 * finished activity in memory.
	 */
	static class SaveHandler extends Handler{
    	WeakReference<ManageBakingActivity> mActivity;
    	SaveHandler(ManageBakingActivity activity){
    		mActivity =new WeakReference<ManageBakingActivity>(activity); 
    	}
    	@Override
    	public void handleMessage(Message msg) {
    		ManageBakingActivity theActivity =mActivity.get();
    		// The activity may already be gone when the background save finishes.
    		if(theActivity==null) return;
    		switch (msg.what) {
			case LOAD_IMG_HANDLER:
				String tempFileUriString = msg.getData().getString(BUNDLE_TEMPIMG_URI);
				String filePathString = msg.getData().getString(BUNDLE_IMG_PATH);
				Uri fileUri = Uri.parse(tempFileUriString);
				theActivity.saveImgUriTemp=tempFileUriString;
				theActivity.saveImgPath = filePathString;
				// ImageView skips reloading when given the URI it already shows, and every crop
				// reuses the same temporary URI, so clearing it first forces the new image to
				// load.
				theActivity.addBakingImage.setImageURI(null);
				theActivity.addBakingImage.setImageURI(fileUri);
				Toast.makeText(theActivity, R.string.saving_success, Toast.LENGTH_SHORT).show();
				break;
			}
    	}
    }

	/**
	 * Writes the row only if the title, description or image differs from the last saved values.
	 * It then updates those values, so repeated pauses with no edits write nothing.
	 */
	private void saveToDatabase(){
		String titleString = editTextTitle.getText().toString();
		String descString = editTextDesc.getText().toString();
		if(!MiritraSDK.equalStringIgnoreNull(titleString, savedTitle)
				||!MiritraSDK.equalStringIgnoreNull(descString, savedDesc)
				||!MiritraSDK.equalStringIgnoreNull(savedImgUri, saveImgUriTemp)){
			ContentValues newbakingValues = new ContentValues();
			newbakingValues.put("_id", bakingid);
			newbakingValues.put("memid", MEMID);
			newbakingValues.put("title", titleString);
			newbakingValues.put("desc", descString);
			// saveImgPath is set only after a crop. The temp file is renamed to that path, and the
			// path, not the temp URI, is stored as productimg. The saved value then names that path,
			// so the next crop, which reuses the temp URI, still counts as a change.
			if(saveImgPath!=null){
				newbakingValues.put("productimg", saveImgPath);
				Uri tempFileUri =Uri.parse(saveImgUriTemp);
				File tempFile = new File(tempFileUri.getPath());
				File file =new File(saveImgPath);
				tempFile.renameTo(file);
				saveImgUriTemp = saveImgPath;
			}
			newBakingHelper.updateEditBakingWithBakingid(bakingid,newbakingValues);
			savedTitle =titleString;
			savedDesc =descString;
			savedImgUri = saveImgUriTemp;
		}
	}
	//请求返回后结束上传
		@Override
		public Activity getContextActivity() {
			// Gives the HTTP client the activity in which to run its UI callbacks.
			return mActivity;
		}

		@Override
		public void afterPostSuccess(int requestCode, int statusCode,
				JSONObject response) {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			Log.v("HONGBEIDASHI", "response:"+response.toString());
			Gson gson = new Gson();
			BaseResponse baseResponse =gson.fromJson(response.toString(), BaseResponse.class);
			// A Code of 0 means success; any other code shows the server's Desc text and keeps the
			// screen open.
			if(baseResponse.Code==0){
				Toast.makeText(this, "上传成功！", Toast.LENGTH_SHORT).show();
				//用户提交信息，删除baking表数据
				if(!CONFIG.DEBUG){
					newBakingHelper.clearBakingData();
				}
				Intent data =new Intent();
				// Tells the calling screen through the result that the user's data changed.
				data.putExtra("userinfo_changed", true);
				setResult(RESULT_OK, data);
				finish();
			}else{
				Toast.makeText(this, baseResponse.Desc, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void afterPostFailure(int requestCode, int statusCode,
				JSONObject response) {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			Log.v("HONGBEIDASHI", "response:"+response);
			Toast.makeText(mActivity,"上传失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			// Whole-number percentage, for example 512 bytes of 2048 gives 25.
			int progress =bytesWritten*100/totalSize;
			nProgressBar.setProgress(progress);
		}
	
	public void view_back(View view){
		exitActivity();
	}
	
	/**
	 * Deletes the draft row only when the delete button is pressed, then closes the screen.
	 */
	public void view_del(View view){
		new AlertDialog.Builder(this)
		.setTitle("删除")
		.setMessage("确定删除编辑中的方法吗？")
		.setPositiveButton("取消", null)
		.setNegativeButton("删除", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				newBakingHelper.delEditBakingWithBakingid(bakingid);
				finish();
			}
		}).show();
	}
	
	/**
	 * 上传数据
	 * @param view
	 */
	public void view_send(View view){
		String titleString = editTextTitle.getText().toString();
		String descString = editTextDesc.getText().toString();
		// Publishing needs a non-empty title and description and an image, either cropped in this
		// session or saved before.
		if(titleString.isEmpty()||descString.isEmpty()
				||(saveImgPath==null&&savedImgUri==null)){
			Toast.makeText(getApplicationContext(), "请输入有效的烘焙方法", Toast.LENGTH_SHORT).show();
			return;
		}
		// Saves first, so the stored draft matches the screen before the upload starts.
		saveToDatabase();
		new AlertDialog.Builder(this)
		.setTitle("发布")
		.setMessage("确定发布烘培方法吗？")
		.setPositiveButton("取消", null)
		.setNegativeButton("发布", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					 progressDialog = new Dialog(mActivity);
					 progressDialog.setContentView(R.layout.number_progress);
					 progressDialog.setTitle("上传数据中...");
					 // Blocks the default cancel on Back. The key listener below needs two Back
					 // presses within 2000 ms, and cancelling then runs the cancel listener, which
					 // stops the request.
					 progressDialog.setCancelable(false);
					 progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(requestHandle!=null){
								requestHandle.cancel(true);
							}
							Toast.makeText(mActivity, "已取消上传", Toast.LENGTH_SHORT).show();
						}
					});
					 progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							boolean consume = false;
							if(keyCode ==KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
								long currentTime =System.currentTimeMillis();
								// For example, a press at t=0 shows the hint, a press at t=1500
								// cancels, and a press at t=2500 would show the hint again.
								if((currentTime - mExitTime)>2000L){
									Toast.makeText(mActivity, "再按一次取消上传", Toast.LENGTH_SHORT).show();
									mExitTime =System.currentTimeMillis();
								}else{
									progressDialog.cancel();
								}
								consume =true;
							}
							return consume;
						}
					});
					 progressDialog.show();
					 // onProgress writes into this bar, so it is found before the upload starts.
					 nProgressBar = (NumberProgressBar) progressDialog.findViewById(R.id.number_progress_bar);
					 // The handle is kept so the cancel listener can stop this request.
					 requestHandle = NewBakingModel.publishNewBaking(mActivity,ADD_BAKING, progressDialog);
				}catch (Exception e) {
					// cancel() also runs the cancel listener, so its cancelled message shows along
					// with this error.
					if(progressDialog!=null){
						progressDialog.cancel();
					}
					Toast.makeText(getApplicationContext(), "材料和步骤内容错误,请修改后再试", Toast.LENGTH_SHORT).show();
				}
			}
		}).show();
	}
}
