package com.miritra.ehongbei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.miritra.AccountIdentify;
import com.miritra.ehongbei.bakingdetail.BakingDetailSecondActivity;
import com.miritra.host.Backend;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the backend replacement, and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	@Before
	public void freshState() {
		Backend.reset();
		AccountIdentify.getInstance().clearUserInfo();
		SMSSDK.unregisterAllEventHandler();
	}

	// runs the main thread until the condition holds (network and background work are real);
	// 30 s covers the HTTP client's retries of a refused connection
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	public static void idle(int millis) throws Exception {
		for (int i = 0; i <= millis / 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	// waits for the next activity that the given one starts
	public static Intent nextStarted(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	// starts the activity that an intent names, as Android would
	public static <T extends Activity> T launch(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static <T extends Activity> T launch(Class<T> type) throws Exception {
		return launch(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	public static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
	}

	// the first view of a type at or below a view
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// the texts of all visible TextViews below a view
	public static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				all.append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					all.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return all.toString();
	}

	// runs the splash, which stores the rank rules; returns the main screen it opens
	public static Intent splash() throws Exception {
		return nextStarted(launch(PreLoadActivity.class));
	}

	// the rows that a list's own adapter holds (headers and footers left out)
	public static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() : adapter.getCount();
	}

	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static void waitForRows(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && rows(list) == count;
			}
		});
	}

	// waits until a list has laid out this many row views
	public static void waitForChildren(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == count;
			}
		});
	}

	// scrolls a list to its last row and lets its scroll listener see the scroll end there
	public static void scrollToEnd(ListView list) throws Exception {
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight());
			idle(0);
		}
		Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		((AbsListView.OnScrollListener) field.get(list)).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	// scrolls a feed to its end and waits until the page after it has loaded and its footer is hidden
	public static void loadMore(ListView list) throws Exception {
		final View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		scrollToEnd(list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return footer.getVisibility() == View.GONE;
			}
		});
	}

	// a screen's own state, for waiting until it has taken something in
	public static Object field(Object screen, String name) throws Exception {
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	// waits until a screen has taken the picture that was cropped for it
	public static void waitForCroppedPicture(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field(activity, "saveImgUriTemp") != null;
			}
		});
	}

	// pulls the content of a pull-to-refresh view down and lets go
	public static void pullDown(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = 20;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x, y + 400, 0));
	}

	// a picture file as a camera or gallery would leave it
	public static File picture(File dir, String name) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	// answers the activity's image pick with the picture, then crops it in the crop library's screen
	public static void pickAndCrop(Activity activity, File picture) throws Exception {
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		final Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		final Activity cropper = launch(crop);
		// the crop screen is ready once its "please wait" dialog is gone
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog wait = ShadowDialog.getLatestDialog();
				return wait == null || !wait.isShowing();
			}
		});
		click(cropper, com.soundcloud.android.crop.R.id.btn_done);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cropper.isFinishing();
			}
		});
		shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	// opens a baking's detail and waits until it has loaded
	public static BakingDetailSecondActivity openDetail(int bakingId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BakingDetailSecondActivity.class);
		intent.putExtra("BakingID", String.valueOf(bakingId));
		return waitForDetail(launch(intent));
	}

	public static BakingDetailSecondActivity waitForDetail(final BakingDetailSecondActivity detail) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView count = (TextView) detail.findViewById(R.id.checkCommentCount);
				return count != null && count.getText().toString().matches("查看\\d+条消息");
			}
		});
		return detail;
	}

	// registers a member through the backend and signs in through the app's sign-in screen
	public static int signIn(String mobile, int type) throws Exception {
		int memId = register(mobile, type);
		signInAs(mobile);
		return memId;
	}

	public static void signInAs(String mobile) throws Exception {
		final SysLoginActivity login = launch(SysLoginActivity.class);
		type(login, R.id.edittext_login_name, mobile);
		type(login, R.id.edittext_login_pass, "secret1");
		click(login, R.id.button_login);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
	}

	// ---- arranging data straight through the backend replacement ----

	public static JSONObject post(String url, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		return send(url, "application/x-www-form-urlencoded", body.toString());
	}

	public static JSONObject send(String url, String type, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", type);
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new JSONObject(bytes.toString("UTF-8"));
	}

	// a member (Type 0) or shop (Type 1); returns its MemID
	public static int register(String mobile, int type) throws Exception {
		JSONObject reply = post("http://server.example/HongBeiServ/Login/Register",
				"Mobile", mobile, "Password", "secret1", "Type", String.valueOf(type));
		return reply.getJSONObject("MemInfo").getInt("MemID");
	}

	// one member's rating of a baking, the same mark for all four criteria
	public static JSONObject rate(int memId, int bakingId, int mark) throws Exception {
		String[] form = new String[4 + 16];
		form[0] = "BakingID"; form[1] = String.valueOf(bakingId);
		form[2] = "MemID"; form[3] = String.valueOf(memId);
		for (int type = 0; type < 4; type++) {
			form[4 + type * 4] = "Marks[" + type + "][Type]";
			form[5 + type * 4] = String.valueOf(type);
			form[6 + type * 4] = "Marks[" + type + "][Mark]";
			form[7 + type * 4] = String.valueOf(mark);
		}
		return post("http://api.bakery.example/BakeServ/Mark/SetMark", form);
	}

	// publishes a baking with one material and one step; returns its BakingID
	public static int publish(int memId, String title) throws Exception {
		String image = "AQID";
		JSONObject query = new JSONObject()
				.put("MemID", memId).put("Title", title).put("Content", title + " 的做法")
				.put("ProductImg", new JSONObject().put("Img", image))
				.put("Material", new JSONArray().put(new JSONObject().put("Order", 0).put("Name", "面粉").put("Dosage", "200g")))
				.put("Steps", new JSONArray().put(new JSONObject().put("Order", 0).put("Desc", "揉面").put("Img", image)));
		return send("http://api.bakery.example/BakeServ//Baking/AddBaking", "application/json",
				query.toString()).getInt("BakingID");
	}
}
