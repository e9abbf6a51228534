/*
 * Lets a member edit their profile (avatar, nickname, birthday, province/city/district) and, for
 * member type 1, a shop section with address, up to three shop photos and one license photo. The
 * member JSON comes from the launching intent or, if absent, from a server fetch with request code
 * 0. Both paths end in initVariable and setData, which fill the views. Picker results, the crop
 * flow and the cascading spinners store the edits in fields. view_save then has saveData send only
 * the changed parts with request code 1, and afterPostSuccess finishes the screen when the server
 * returns Code "0".
 */
package com.miritra.ehongbei.member;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.quarevan.selectimages.bean.Photo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miritra.AccountIdentify;
import com.miritra.Common;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.LocalListHelper;
import com.miritra.ehongbei.network.MemAsyncHttpClient;
import com.miritra.ehongbei.networkQuery.ImageQuery;
import com.miritra.ehongbei.networkResponseJson.MemInfoResponse;
import com.miritra.selectImages.SelectImagesActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also acts as the HTTP callback target: request code 0 is the member-info fetch and 1 is the
 * save, and both results arrive in afterPostSuccess or afterPostFailure.
 */
public class MyDataEditActivity extends Activity implements

	View.OnClickListener, MiritraAsyncHttpClient.HttpPostUIupdate {

	/**
	 * Intent extra key whose value is the member record as a JSON string, parsed into
	 * MemInfoResponse by initVariable.
	 */
	public static final String MEMINFO = "meminfo";

	private Gson gson = new Gson();

	/**
	 * Request code for the shop photo picker; the _MAX constant below is passed to the picker as
	 * its selection cap.
	 */
	public static final int SELECT_SHOP_IMAGE = 1;
	public static final int SELECT_SHOP_IMAGE_MAX = 3;
	/**
	 * Request code for the license photo picker, capped at one photo, so updateLiceImg only ever
	 * shows the first entry.
	 */
	public static final int SELECT_LICE_IMAGE = 2;
	public static final int SELECT_LICE_IMAGE_MAX = 1;

	// Set here as well as in initBundle, which a recreation skips.
	private Activity mActivity = this;
	/**
	 * Raw member JSON; null means it must still be fetched with getMeminfo.
	 */
	private String meminfoJson;
	private MemInfoResponse memInfoResponse;
	/**
	 * Image-loader URI for the current avatar: the server path with the image prefix, or a fixed
	 * drawable URI when the member has none.
	 */
	private String memAdapter;
	private ImageView useradapterImageView;
	private Button changeAdapterButton;
	private EditText nicknameEditText;
	private EditText birthdayEditText;
	private Button birthdayPickButton;
	private Spinner spinner1;
	private Spinner spinner2;
	private Spinner spinner3;
	private SimpleAdapter proAdapter;
	private SimpleAdapter cityAdapter;
	private SimpleAdapter zoneAdapter;
	private LinearLayout shopinfoLayout;
	private EditText locationEditText;
	private View signboardView;
	private View qualificationView;
	private ImageView ImageView01;
	private ImageView ImageView02;
	private ImageView ImageView03;
	private ImageView ImageView04;
	private ImageView ImageView05;
	private ImageView ImageView06;

	/**
	 * Static so the static SaveHandler can display the cropped avatar through the same loader;
	 * onCreate only sets it when still null.
	 */
	private static ImageLoader imageLoader;
	private InputMethodManager manager;
	private LocalListHelper localListHelper;

	/**
	 * Filled by the spinner listeners; proName stays null while the saved province row is
	 * selected, and saveData keys the whole address block on it.
	 */
	private String proName;
	private String zoneName;
	private String cityName;
	private String locationString;

	/**
	 * Province rows from the local database, with the member's saved province inserted at index 0
	 * by setData.
	 */
	private List<Map<String, String>> province;
	private List<Map<String, String>> zone;
	private List<Map<String, String>> city;

	/**
	 * Photos returned by the pickers; null until the user picks, in which case saveData sends no
	 * image list for that kind.
	 */
	private ArrayList<Photo> newShopPhotos;
	private ArrayList<Photo> newLicePhotos;

	/**
	 * Birthday chosen in the dialog as yyyy-MM-dd; only a non-null value is sent on save.
	 */
	private String saveBirthday;
	/**
	 * File URI of the cropped avatar, set on the main thread by SaveHandler; non-null means a new
	 * avatar is uploaded.
	 */
	private String saveImgUriTemp;
	private String saveImgDir;
	private ProgressDialog progressDialog;
	/**
	 * Message.what used by the crop thread to hand the saved file to SaveHandler.
	 */
	static final int LOAD_IMG_HANDLER = 1;
	private Handler saveHandler;
	static final int ERROR_DATABASE_SAVE = -1;
	/**
	 * Bundle keys carrying the saved file's URI and its parent directory in that message.
	 */
	static final String BUNDLE_TEMPIMG_URI = "tempimguri";
	static final String BUNDLE_IMG_DIR = "imgdir";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydata_edit);
		MiritraSDK.beforeActivity(this);

		// A null bundle means a fresh launch, so the JSON is taken from the intent. On recreation
		// meminfoJson stays null and the branch below fetches it from the server again.
		if (savedInstanceState == null) {
			initBundle();
		}

		imageLoader = imageLoader == null ? ImageLoader.getInstance()
				: imageLoader;
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Request code 0 comes back in afterPostSuccess, which parses the JSON and runs setData.
		if (meminfoJson == null)
			getMeminfo();
		else
			initVariable();
		initView();

	}

	@Override
	public void onResume() {
		// onPause closes the helper, so it is obtained again each time the screen resumes.
		super.onResume();
		MobclickAgent.onPageStart("MyDataEditActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
		localListHelper = LocalListHelper.getInstance(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyDataEditActivity"); // 保证 onPageEnd 在
														// onPause 之前调用
		MobclickAgent.onPause(this);
		localListHelper.close();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Activity.onTouchEvent only gets touches no view consumed, so tapping empty space hides
		// the soft keyboard of the focused field.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Hands the current selection to the picker so earlier picks stay preselected; the result
		// comes back in onActivityResult under SELECT_SHOP_IMAGE.
		case R.id.signboard_photo:
			Intent intent = new Intent(this, SelectImagesActivity.class);
			intent.putExtra("com.github.quarevan.selectimages.PHOTO_LIST", newShopPhotos);
			intent.putExtra("com.github.quarevan.selectimages.SELECT_PHOTO_MAX_SIZE", SELECT_SHOP_IMAGE_MAX);
			startActivityForResult(intent, SELECT_SHOP_IMAGE);
			break;
		case R.id.qualification_photo:
			Intent intent2 = new Intent(this, SelectImagesActivity.class);
			intent2.putExtra("com.github.quarevan.selectimages.PHOTO_LIST", newLicePhotos);
			intent2.putExtra("com.github.quarevan.selectimages.SELECT_PHOTO_MAX_SIZE", SELECT_LICE_IMAGE_MAX);
			startActivityForResult(intent2, SELECT_LICE_IMAGE);
			break;
		// Starts the pick, then crop, then save chain: REQUEST_PICK leads to beginCrop, and
		// REQUEST_CROP leads to handleCrop.
		case R.id.change_adapter_button:
			Crop.pickImage(this);
			break;
		// This listener is attached in setData, so memInfoResponse is already parsed when the
		// dialog opens.
		case R.id.birthday_pick:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.birthday_pick);

			View dateView = getLayoutInflater().inflate(R.layout.datepicker,
					null);
			final DatePicker datePicker = (DatePicker) dateView
					.findViewById(R.id.datePicker1);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// 根据原来的日期，更新日期
			try {
				// The dialog starts at a date picked earlier on this screen, else at the server
				// birthday, else at a fixed default.
				if (saveBirthday != null) {
					Date birthDate = sdf.parse(saveBirthday);
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTime(birthDate);
					datePicker.init(calendar.get(GregorianCalendar.YEAR),
							calendar.get(GregorianCalendar.MONTH),
							calendar.get(GregorianCalendar.DAY_OF_MONTH), null);
				} else if (memInfoResponse.BirthDay != null) {
					Date birthDate = sdf.parse(memInfoResponse.BirthDay);
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTime(birthDate);
					datePicker.init(calendar.get(GregorianCalendar.YEAR),
							calendar.get(GregorianCalendar.MONTH),
							calendar.get(GregorianCalendar.DAY_OF_MONTH), null);
				} else {
					datePicker.init(1990, 1, 1, null);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			builder.setView(dateView);
			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// DatePicker and GregorianCalendar both count months from 0. For
							// example, year 2001, month 4, day 9 becomes "2001-05-09".
							GregorianCalendar calendar = new GregorianCalendar(
									datePicker.getYear(),
									datePicker.getMonth(),
									datePicker.getDayOfMonth());
							saveBirthday = DateFormat.format("yyyy-MM-dd",
									calendar).toString();
							birthdayEditText.setText(saveBirthday);
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			break;

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SELECT_SHOP_IMAGE:
			// A cancelled picker or missing data leaves the previous selection and the views
			// unchanged.
			if (resultCode == RESULT_OK && data != null) {
				newShopPhotos = data.getParcelableArrayListExtra("com.github.quarevan.selectimages.PHOTO_LIST");
				updateShopImg();
			}
			break;
		case SELECT_LICE_IMAGE:
			if (resultCode == RESULT_OK && data != null) {
				newLicePhotos = data.getParcelableArrayListExtra("com.github.quarevan.selectimages.PHOTO_LIST");
				updateLiceImg();
			}
			break;
		// The picked image's URI goes straight into the crop step; nothing is stored yet.
		case Crop.REQUEST_PICK:
			if (resultCode == RESULT_OK) {
				beginCrop(data.getData());
			}

			break;
		// handleCrop receives every result code itself, so it separates success, crop error and
		// cancel.
		case Crop.REQUEST_CROP:
			handleCrop(resultCode, data);
			break;
		}
	}

	@Override
	public Activity getContextActivity() {
		return this;
	}

	@Override
	public void afterPostSuccess(int requestCode, int resultCode,
			JSONObject response) {
		switch (requestCode) {
		// Parses the fetched record. An exception is only printed, which leaves the views
		// unfilled.
		case 0: {
			try {
				meminfoJson = response.getString("MemInfo");
				initVariable();
				setData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case 1: {
			try {
				String desc = response.getString("Desc");
				String code = response.getString("Code");
				// Code "0" means the save succeeded. Only then is RESULT_OK set and the screen
				// closed; any other code shows the server's Desc and keeps the edits on screen.
				if (code.equals("0")) {
					Toast.makeText(getApplicationContext(), "更新成功",
							Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					progressDialog.dismiss();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), desc,
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.saving_unknownerror,
						Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed on every outcome, including a response missing Desc or Code.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		}
	}

	@Override
	public void afterPostFailure(int requestCode, int resultCode,
			JSONObject response) {
		// Only the save (request code 1) has shown the dialog; the fetch (0) may fail before it.
		if (requestCode == 1)
			progressDialog.dismiss();
	}

	/**
	 * Reads the member JSON handed over by the caller, if any.
	 */
	private void initBundle() {
		if (getIntent() != null) {
			meminfoJson = getIntent().getStringExtra(MEMINFO);
		}
		mActivity = this;
	}

	/**
	 * Requires meminfoJson to be set; both onCreate and the fetch callback call this before
	 * setData.
	 */
	private void initVariable() {
		memInfoResponse = gson.fromJson(meminfoJson, MemInfoResponse.class);
		// An AvatarUrl that is null or empty leads to the default drawable URI below.
		if (memInfoResponse.AvatarUrl != null) {
			memAdapter = "http://img.example/images/" + memInfoResponse.AvatarUrl;
		}
		// 如果没有用户头像，则使用默认头像
		if (memAdapter == null
				|| memAdapter.equals("http://img.example/images/"))
			memAdapter = "drawable://2130839157";
		// Obtained here as well as in onResume because setData may run from onCreate, before
		// onResume.
		localListHelper = LocalListHelper.getInstance(MyDataEditActivity.this);
	}

	/**
	 * Binds the views and the click listeners, which must exist before setData can fill them.
	 */
	private void initView() {
		useradapterImageView = (ImageView) findViewById(R.id.useradapter_imageview);
		changeAdapterButton = (Button) findViewById(R.id.change_adapter_button);
		nicknameEditText = (EditText) findViewById(R.id.nickname);
		birthdayEditText = (EditText) findViewById(R.id.birthday);
		birthdayPickButton = (Button) findViewById(R.id.birthday_pick);
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner2 = (Spinner) findViewById(R.id.spinner2);
		spinner3 = (Spinner) findViewById(R.id.spinner3);
		shopinfoLayout = (LinearLayout) findViewById(R.id.shopinfo_layout);
		locationEditText = (EditText) findViewById(R.id.location);
		signboardView = findViewById(R.id.signboard_photo);
		qualificationView = findViewById(R.id.qualification_photo);
		ImageView01 = (ImageView) findViewById(R.id.ImageView01);
		ImageView02 = (ImageView) findViewById(R.id.ImageView02);
		ImageView03 = (ImageView) findViewById(R.id.ImageView03);
		ImageView04 = (ImageView) findViewById(R.id.ImageView04);
		ImageView05 = (ImageView) findViewById(R.id.ImageView05);
		ImageView06 = (ImageView) findViewById(R.id.ImageView06);

		// setData runs here only when the intent already carried the JSON; otherwise the fetch
		// callback runs it.
		if (memInfoResponse != null)
			setData();
		changeAdapterButton.setOnClickListener(this);
		signboardView.setOnClickListener(this);
		qualificationView.setOnClickListener(this);

	}

	/**
	 * Fills every field from memInfoResponse and seeds the province spinner, which in turn drives
	 * the city and district spinners.
	 */
	private void setData() {
		imageLoader.displayImage(memAdapter, useradapterImageView,
				Common.roundOptions);
		nicknameEditText.setText(memInfoResponse.MemName);
		birthdayEditText.setText(memInfoResponse.BirthDay);
		birthdayPickButton.setOnClickListener(this);
		// MemType 1 shows the shop section; other types hide it and save without shop fields.
		if (memInfoResponse.MemType.intValue() == 1) {
			shopinfoLayout.setVisibility(View.VISIBLE);
			locationEditText.setText(memInfoResponse.Address);

			if (memInfoResponse.ShopImg != null) {
				// Only lengths 1 to 3 are drawn, each image in its own slot. For length 2,
				// ShopImg[1] goes to ImageView02 and ShopImg[0] to ImageView01. Any other length
				// draws nothing.
				switch (memInfoResponse.ShopImg.length) {
				case 1:
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.ShopImg[0].ImgUrl,
									ImageView01, Common.options);
					break;
				case 2:
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.ShopImg[1].ImgUrl,
									ImageView02, Common.options);
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.ShopImg[0].ImgUrl,
									ImageView01, Common.options);
					break;
				case 3:
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.ShopImg[2].ImgUrl,
									ImageView03, Common.options);
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.ShopImg[1].ImgUrl,
									ImageView02, Common.options);
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.ShopImg[0].ImgUrl,
									ImageView01, Common.options);
					break;
				}
			}
			if (memInfoResponse.LiceImg != null) {
				// License images use slots 04 to 06 by the same length rule as the shop images.
				switch (memInfoResponse.LiceImg.length) {
				case 1:
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.LiceImg[0].ImgUrl,
									ImageView04, Common.options);
					break;
				case 2:
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.LiceImg[1].ImgUrl,
									ImageView05, Common.options);
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.LiceImg[0].ImgUrl,
									ImageView04, Common.options);
					break;
				case 3:
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.LiceImg[2].ImgUrl,
									ImageView06, Common.options);
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.LiceImg[1].ImgUrl,
									ImageView05, Common.options);
					imageLoader
							.displayImage(
									"http://img.example/images/"
											+ memInfoResponse.LiceImg[0].ImgUrl,
									ImageView04, Common.options);
					break;
				}
			}
		} else {
			shopinfoLayout.setVisibility(View.GONE);
		}

		province = localListHelper.getProvince();
		Map<String, String> province_saved = new HashMap<String, String>();
		province_saved.put("ProName", memInfoResponse.Province);
		// Row 0 is the member's saved province, which only carries ProName;
		// ProItemSelectedListener treats position 0 as keeping the saved address.
		province.add(0, province_saved);
		proAdapter = new SimpleAdapter(this, province,
				android.R.layout.simple_spinner_item,
				new String[] { "ProName" }, new int[] { android.R.id.text1 });
		spinner1.setAdapter(proAdapter);
		spinner1.setOnItemSelectedListener(new ProItemSelectedListener(province));

	}

	/**
	 * Blanks all three slots first, so picking fewer photos than before leaves no stale image.
	 * Each local path is made into a file URI for the loader.
	 */
	private void updateShopImg() {
		ImageView01.setImageResource(R.drawable.blank);
		ImageView02.setImageResource(R.drawable.blank);
		ImageView03.setImageResource(R.drawable.blank);
		if (newShopPhotos != null) {
			switch (newShopPhotos.size()) {
			case 1:
				imageLoader.displayImage("file:///" + newShopPhotos.get(0).path,
						ImageView01);
				break;
			case 2:
				imageLoader.displayImage("file:///" + newShopPhotos.get(1).path,
						ImageView02);
				imageLoader.displayImage("file:///" + newShopPhotos.get(0).path,
						ImageView01);
				break;
			case 3:
				imageLoader.displayImage("file:///" + newShopPhotos.get(2).path,
						ImageView03);
				imageLoader.displayImage("file:///" + newShopPhotos.get(1).path,
						ImageView02);
				imageLoader.displayImage("file:///" + newShopPhotos.get(0).path,
						ImageView01);
				break;
			}
		}
	}

	/**
	 * Shows only the first license photo in ImageView04.
	 */
	private void updateLiceImg() {
		ImageView04.setImageResource(R.drawable.blank);
		if (newLicePhotos != null && newLicePhotos.size() > 0) {
			imageLoader.displayImage("file:///" + newLicePhotos.get(0).path,
					ImageView04);
		}
	}

	/**
	 * Builds the update request, adding only what changed, except for the nickname and location.
	 * The dialog shown by view_save is dismissed on any failure here; on a successful send it
	 * stays up until a callback.
	 */
	private void saveData() {
		String nameString;
		String locaString;
		try {
			nameString = nicknameEditText.getText().toString();
			locaString = locationEditText.getText().toString();
			JsonObject params = new JsonObject();
			params.addProperty("MemID", memInfoResponse.MemID);
			// The avatar is sent only after a crop, as base64 JPEG data with order 1.
			if (saveImgUriTemp != null) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("Order", "1");
				map.put("Desc", "用户头像");
				Uri uri = Uri.parse(saveImgUriTemp);
				try {
					map.put("Img", MiritraSDK.encodeBase64File(uri.getPath()));
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.data_error,
							Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					return;
				}
				map.put("Format", "jpg");
				params.add("AvatarData", gson.toJsonTree(map));
			}
			// getText().toString() does not return null, so the nickname is always sent, under
			// both Nickname and MemName.
			if (nameString != null) {
				params.addProperty("Nickname", nameString);
				params.addProperty("MemName", nameString);
			}
			if (saveBirthday != null) {
				params.addProperty("BirthDay", saveBirthday);
			}
			// Province, City and District are sent together only when a non-saved province was
			// chosen, so a partial address is not sent.
			if (proName != null) {
				params.addProperty("Province", proName);
				params.addProperty("City", cityName);
				params.addProperty("District", zoneName);
			}
			if (memInfoResponse.MemType.intValue() == 1) {
				if (locaString != null) {
					params.addProperty("Address", locaString);
				}
				int i;
				if (newShopPhotos != null) {
					ArrayList<ImageQuery> shopPhotosQueries = new ArrayList<ImageQuery>();
					for (i = 0; i < newShopPhotos.size(); i++) {
						ImageQuery imageQuery = new ImageQuery();
						// Order follows the picker's list order starting at 0; an unreadable photo
						// throws to the outer catch and cancels the save.
						imageQuery.Order = i;
						imageQuery.Img = MiritraSDK.encodeBase64File(newShopPhotos.get(i).path);
						shopPhotosQueries.add(imageQuery);
					}
					params.add("ShopImage", gson.toJsonTree(shopPhotosQueries));
				}
				if (newLicePhotos != null) {
					ArrayList<ImageQuery> shopLiceQueries = new ArrayList<ImageQuery>();
					for (i = 0; i < newLicePhotos.size(); i++) {
						ImageQuery imageQuery = new ImageQuery();
						imageQuery.Order = i;
						imageQuery.Img = MiritraSDK.encodeBase64File(newLicePhotos.get(i).path);
						shopLiceQueries.add(imageQuery);
					}
					params.add("LicenseImage", gson.toJsonTree(shopLiceQueries));
				}
			}
			
			AccountIdentify accountIdentify = AccountIdentify.getInstance();
			// Casting to Double and then to double unboxes the stored value; a null or non-Double
			// value throws, and the outer catch reports a save error.
			params.addProperty("LocationLo", (double) (Double) accountIdentify.getUserInfo("longitude"));
			params.addProperty("LocationLa", (double) (Double) accountIdentify.getUserInfo("latitude"));
			
			// The member type picks the endpoint, but both use request code 1, so afterPostSuccess
			// handles them alike.
			if (memInfoResponse.MemType.intValue() == 1) {
				MemAsyncHttpClient.updateSellerInfo(this, 1, params);
			} else {
				MemAsyncHttpClient.updateMemInfo(this, 1, params);
			}

		} catch (Exception e) {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), R.string.saving_unknownerror,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The stored ids are unboxed from Integer and sent with request code 0; the answer is handled
	 * in afterPostSuccess.
	 */
	private void getMeminfo() {
		AccountIdentify accountIdentify = AccountIdentify.getInstance();
		int memid = (Integer) accountIdentify.getUserInfo("memid");
		int memtype = (Integer) accountIdentify.getUserInfo("memtype");
		MemAsyncHttpClient.getMemInfo(this, 0, memid, memtype);
	}

	/**
	 * Rebuilds the city spinner whenever a province is chosen and attaches a listener bound to
	 * that exact list.
	 */
	class ProItemSelectedListener implements AdapterView.OnItemSelectedListener {
		final List<Map<String, String>> proList;
		String proid;

		ProItemSelectedListener(List<Map<String, String>> province) {
			proList = province;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The saved province is kept by clearing an earlier pick from proName, so saveData
			// sends no Province, City or District.
			if (position == 0) {
				proName = null;

				Map<String, String> city_saved = new HashMap<String, String>();
				city_saved.put("ProID", "0");
				city_saved.put("CityName", memInfoResponse.City);
				city = new ArrayList<Map<String, String>>();
				city.add(0, city_saved);
			} else {
				// SimpleAdapter's item id equals the row position, so id indexes proList. ProSort
				// is the key used to look up that province's cities.
				proid = proList.get((int) id).get("ProSort");
				proName = proList.get((int) id).get("ProName");
				city = localListHelper.getCity(proid);
			}
			cityAdapter = new SimpleAdapter(mActivity, city,
					android.R.layout.simple_spinner_item,
					new String[] { "CityName" }, new int[] { android.R.id.text1 });
			spinner2.setAdapter(cityAdapter);
			spinner2.setOnItemSelectedListener(new CityItemSelectedListener(
					city));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	/**
	 * Rebuilds the district spinner for the chosen city in the same way.
	 */
	class CityItemSelectedListener implements AdapterView.OnItemSelectedListener {
		final List<Map<String, String>> cityList;
		String cityid;

		CityItemSelectedListener(List<Map<String, String>> city) {
			cityList = city;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Rows without ProID fall through to the database lookup.
			String proid = cityList.get((int) id).get("ProID");

			// This is the saved-city row built by ProItemSelectedListener. cityName is left as it
			// was, but with proName cleared no city is sent.
			if (proid != null && proid.equals("0")) {
				Map<String, String> zone_saved = new HashMap<String, String>();
				zone_saved.put("ZoneName", memInfoResponse.District);
				zone = new ArrayList<Map<String, String>>();
				zone.add(0, zone_saved);
			} else {
				// CitySort keys the zone lookup, and the display name is kept for saveData.
				cityid = cityList.get((int) id).get("CitySort");
				cityName = cityList.get((int) id).get("CityName");
				zone = localListHelper.getZone(cityid);
			}
			zoneAdapter = new SimpleAdapter(mActivity, zone,
					android.R.layout.simple_spinner_item,
					new String[] { "ZoneName" }, new int[] { android.R.id.text1 });
			spinner3.setAdapter(zoneAdapter);
			spinner3.setOnItemSelectedListener(new ZoneItemSelectedListener(
					zone));

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	/**
	 * Records the chosen district name; the saved-district row supplies memInfoResponse.District.
	 */
	class ZoneItemSelectedListener implements AdapterView.OnItemSelectedListener {
		final List<Map<String, String>> zoneList;

		ZoneItemSelectedListener(List<Map<String, String>> zone) {
			zoneList = zone;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			zoneName = zoneList.get((int) id).get("ZoneName");

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	/**
	 * Static with a weak reference so a pending message does not keep a finished activity alive;
	 * if the activity is gone the message is dropped.
	 */
	static class SaveHandler extends Handler {
		WeakReference<MyDataEditActivity> mActivity;
		ImageView imageView;

		SaveHandler(MyDataEditActivity activity) {
			mActivity = new WeakReference<MyDataEditActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// findViewById runs per message, so the handler keeps no view of its own across
			// messages.
			MyDataEditActivity theActivity = mActivity.get();
			if (theActivity != null) {
				imageView = (ImageView) theActivity
						.findViewById(R.id.useradapter_imageview);
				switch (msg.what) {
				case LOAD_IMG_HANDLER: {
					String fileUriString = msg.getData().getString(
							BUNDLE_TEMPIMG_URI);
					String fileDirString = msg.getData().getString(
							BUNDLE_IMG_DIR);
					// Storing the URI here is what makes saveData upload the new avatar.
					theActivity.saveImgUriTemp = fileUriString;
					theActivity.saveImgDir = fileDirString;
					// Every crop writes the same file name, so the URI repeats across crops; it is
					// passed to Common.ClearImageCache with the loader before being displayed.
					Common.ClearImageCache(fileUriString,imageLoader);
					imageLoader.displayImage(fileUriString, imageView,
							Common.roundOptions, null);
					break;
				}
				default: {
				}
				}
			}
		}

	}

	/**
	 * Crops into a fixed file in the app cache, limited to 360 by 360 pixels.
	 */
	private void beginCrop(Uri source) {
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "step_temp.jpg"));
		new Crop(source).output(outputUri).withMaxSize(360, 360)
				.start(this);
	}

	/**
	 * On success the cropped image is copied into the app's image folder off the main thread, then
	 * handed to the main thread through SaveHandler.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			final Uri resultUri = Crop.getOutput(result);
			// Created here on the main thread, so its messages are handled on the main thread,
			// where views may be touched.
			saveHandler = new SaveHandler(this);
			Thread imgSaveThread = new Thread(new Runnable() {
				public void run() {
					// Uses mActivity, which is set in the field initializer, so it is not null
					// even when initBundle was skipped.
					File savedFile = MiritraSDK.saveImgLocal(mActivity,
							"myimg", "myadapter_temp.jpg", resultUri, 360, 360);
					String imgDir = savedFile.getParentFile().getPath();
					// If the file was not written no message is sent and the old avatar stays.
					if (savedFile.exists()) {

						Uri fileUri = Uri.fromFile(savedFile);
						Message message = new Message();
						message.what = LOAD_IMG_HANDLER;
						Bundle data = new Bundle();
						data.putString(BUNDLE_TEMPIMG_URI, fileUri.toString());
						data.putString(BUNDLE_IMG_DIR, imgDir);
						message.setData(data);

						saveHandler.sendMessage(message);
					}
				}
			});
			imgSaveThread.start();

		} else if (resultCode == Crop.RESULT_ERROR) {
			// A cancelled crop reaches neither branch and is silently ignored.
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 取消编辑信息，返回
	 * 
	 * @param view
	 */
	public void view_back(View view) {
		// Leaves without saving, and the caller sees RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * 保存所有数据并上传
	 * 
	 * @param view
	 */
	public void view_save(View view) {
		// The dialog cannot be cancelled by the user, so it stays until saveData fails or a
		// callback dismisses it.
		progressDialog = ProgressDialog.show(this, "加载中...", "请等待", true, false);
		saveData();
	}

}
