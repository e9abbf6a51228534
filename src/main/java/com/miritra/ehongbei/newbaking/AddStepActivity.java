/*
 * Screen for creating or editing one step of a locally stored baking entry: the user picks and
 * crops a photo, writes a description, and the step is saved through NewBakingHelper. onCreate
 * reads the baking ID and step number from the intent. A photo goes through Crop's pick request
 * and then its crop request in onActivityResult. A worker thread then writes the cropped image to
 * a temp file and passes its URI and folder to SaveHandler on the main thread. Saving writes the
 * step row first and then renames the temp image after the row ID.
 */
package com.miritra.ehongbei.newbaking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.NewBakingHelper;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;

public class AddStepActivity extends Activity implements View.OnClickListener {

	/**
	 * A stepid equal to this counts as a failed row save, and the image update is then skipped.
	 */
	static final int ERROR_DATABASE_SAVE = -1;

	/**
	 * Bundle keys that carry the temp image URI and its folder from the crop thread to
	 * SaveHandler.
	 */
	static final String BUNDLE_TEMPIMG_URI = "tempimguri";
	static final String BUNDLE_IMG_DIR = "imgdir";
	static final int LOAD_IMG_HANDLER = 1;

	private Activity mActivity;
	private int bakingid;
	/**
	 * Holds the intent's step number, or TAG_NEW_EDITING_BAKING_STEPNUM when a new step is to be
	 * appended.
	 */
	private Integer stepnum;
	/**
	 * Position the step takes: one past the current highest step for a new step, otherwise
	 * stepnum.
	 */
	private Integer thestep;
	private int stepid = -1;
	/**
	 * savedImgUri and savedDesc record the last saved state; exitActivity compares them with the
	 * current text and saveImgUriTemp to detect unsaved changes.
	 */
	private String savedImgUri;
	private String savedDesc;
	private String saveImgUriTemp;
	/**
	 * Folder of the temp image; saveStep renames the image into this same folder.
	 */
	private String saveImgDir;

	private ImageView addBakingImage;
	private EditText editTextDesc;
	/**
	 * The field is static, so each new instance replaces the shared helper, and onPause closes it.
	 */
	private static NewBakingHelper newBakingHelper;
	private Handler saveHandler;
	private InputMethodManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newbaking_addstep);
		MiritraSDK.beforeActivity(this);
		mActivity = this;
		manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		initDatabase();
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AddStepActivity");
		MobclickAgent.onPause(this);
		newBakingHelper.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AddStepActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageView_bakingimg:
			// The picked image comes back in onActivityResult under Crop.REQUEST_PICK.
			Crop.pickImage(this);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Only a successful pick is cropped, but every crop result reaches handleCrop, so a crop
		// error can be shown there.
		if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
			beginCrop(result.getData());
		} else if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, result);
		}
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
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Hides the keyboard when a touch lands where no view consumed it.
			if (getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	private void initDatabase() {
		newBakingHelper = new NewBakingHelper(this);
		// -1 marks a missing baking ID, which shows an error and finishes the screen.
		bakingid = getIntent().getIntExtra("com.miritra.ehongbei.EDITING_BAKING_ID", -1);
		stepnum = getIntent().getIntExtra("com.miritra.ehongbei.EDITING_BAKING_STEPNUM", ManageBakingActivity.TAG_NEW_EDITING_BAKING_STEPNUM);
		if (bakingid==-1) {
			Toast.makeText(getApplicationContext(), R.string.saving_unknownerror, Toast.LENGTH_SHORT).show();
			finish();
		}
		if (stepnum==ManageBakingActivity.TAG_NEW_EDITING_BAKING_STEPNUM) {
			// For a new step the number comes from the highest stored step, so steps 1 to 3 give
			// 4.
			thestep = newBakingHelper.getBakingStepMaxstep(bakingid)+1;
		} else {
			thestep = stepnum;
		}
	}

	private void initViews() {
		addBakingImage = (ImageView)findViewById(R.id.imageView_bakingimg);
		editTextDesc = (EditText)findViewById(R.id.editText_desc);
		addBakingImage.setOnClickListener(this);
	}

	private void exitActivity() {
		String descString = editTextDesc.getText().toString();
		// Both the text and the image URI match the last save, so only a plain confirm is offered.
		if (MiritraSDK.equalStringIgnoreNull(descString, savedDesc) && MiritraSDK.equalStringIgnoreNull(savedImgUri, saveImgUriTemp)) {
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
		} else {
			// Unsaved changes exist, so the dialog offers save and exit, discard and exit, or
			// cancel.
			new AlertDialog.Builder(this)
			.setTitle("退出")
			.setMessage("确认退出吗？")
			.setPositiveButton("保存并退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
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
	}

	private void beginCrop(Uri source) {
		// Every crop writes to the same cache file.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "step_cropped.jpg"));
		// Locks the crop to a 460:304 ratio capped at 460×304 pixels, the same size passed to
		// saveImgLocal.
		new Crop(source).output(outputUri).withAspect(460, 304).withMaxSize(460, 304).start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			final Uri resultUri = Crop.getOutput(result);
			// Created here on the main thread, so the worker's message is handled where views may
			// be touched.
			saveHandler = new SaveHandler(this);
			Thread getimgThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The file work runs off the main thread, and the temp name is the same for
					// every pick.
					File savedFile = MiritraSDK.saveImgLocal(mActivity, "newbaking", "step_temp.jpg", resultUri, 460, 304);
					String parentPath = savedFile.getParentFile().getPath();
					// If no file exists nothing is posted, so the image shown before stays.
					if (savedFile.exists()) {
						Uri fileUri = Uri.fromFile(savedFile);
						Message message = new Message();
						message.what = LOAD_IMG_HANDLER;
						Bundle data = new Bundle();
						data.putString(BUNDLE_TEMPIMG_URI, fileUri.toString());
						data.putString(BUNDLE_IMG_DIR, parentPath);
						message.setData(data);
						saveHandler.sendMessage(message);
					}
				}
			});
			getimgThread.start();
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void saveStep() {
		String descString = editTextDesc.getText().toString();
		ContentValues contentValues = new ContentValues();
		contentValues.put("bakingid", bakingid);
		contentValues.put("desc", descString);
		// A new step is appended with addBakingStep; an existing one is written at thestep through
		// insertBakingStep.
		if (stepnum==ManageBakingActivity.TAG_NEW_EDITING_BAKING_STEPNUM) {
			stepid = newBakingHelper.addBakingStep(contentValues);
		} else {
			contentValues.put("stepnum", thestep);
			stepid = newBakingHelper.insertBakingStep(contentValues);
		}
		// The image is named after the row ID, so it can only be attached in a second update once
		// the row exists.
		if (stepid != ERROR_DATABASE_SAVE) {
			ContentValues cValues = new ContentValues();
			cValues.put("_id", stepid);
			if (saveImgUriTemp != null) {
				Uri tempFileUri = Uri.parse(saveImgUriTemp);
				File tempFile = new File(tempFileUri.getPath());
				// The final file sits beside the temp file, so row 7 gives 7_step.jpg.
				File imgFile = new File(saveImgDir, stepid + "_step.jpg");
				tempFile.renameTo(imgFile);
				cValues.put("img", imgFile.getAbsolutePath());
			}
			// Also runs when no image was picked, and then the values hold only _id.
			newBakingHelper.updateBakingStep(cValues);
		}
		// Marks the current state as saved, so a later exitActivity finds no changes.
		savedDesc = descString;
		savedImgUri = saveImgUriTemp;
	}

	public void view_back(View view) {
		exitActivity();
	}

	public void view_save(View view) {
		saveStep();
		mActivity.finish();
	}

	/**
	 * Finishes only after confirmation, and nothing is removed from the database here; Delete sits
	 * on the negative button.
	 */
	public void view_del(View view) {
		new AlertDialog.Builder(this)
		.setTitle("删除")
		.setMessage("确定删除编辑中的方法吗？")
		.setPositiveButton("取消", null)
		.setNegativeButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActivity.finish();
			}
		})
		.show();
	}


	/**
	 * Static, with a weak reference, so a pending message doesn't keep a finished activity alive.
	 */
	static class SaveHandler extends Handler {
		WeakReference<AddStepActivity> mActivity;
		SaveHandler(AddStepActivity activity) {
			mActivity = new WeakReference<AddStepActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			AddStepActivity theActivity = mActivity.get();
			// The activity may already be gone when the background save finishes.
			if (theActivity == null) return;
			switch (msg.what) {
			case LOAD_IMG_HANDLER:
				String fileUriString = msg.getData().getString(BUNDLE_TEMPIMG_URI);
				String fileDirString = msg.getData().getString(BUNDLE_IMG_DIR);
				Uri fileUri = Uri.parse(fileUriString);
				theActivity.saveImgUriTemp = fileUriString;
				theActivity.saveImgDir = fileDirString;
				// Clearing first forces a reload, since ImageView ignores a URI equal to the one
				// it already shows and the temp URI is the same for every pick.
				theActivity.addBakingImage.setImageURI(null);
				theActivity.addBakingImage.setImageURI(fileUri);
				break;
			}
		}
	}

}
