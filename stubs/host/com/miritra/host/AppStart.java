// Start command: plays the Android host for the app under Robolectric (see the class comment).
package com.miritra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: plays the Android host. It boots the backend replacement, launches the
 * manifest's LAUNCHER activity as Android would, starts each activity that the app asks for,
 * prints what each screen shows, and saves a PNG of the last screen (the main screen) under
 * target/. On the guide it does what a user does: pages to the end and taps the close button.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend.start();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		while (intent != null) {
			activity = launch(intent);
			ViewPager guide = (ViewPager) activity.findViewById(id(activity, "viewpager_first"));
			if (guide != null) {
				guide.setCurrentItem(guide.getAdapter().getCount() - 1);
				idle(0);
				show(activity);
				View close = activity.findViewById(id(activity, "btn_close_guide"));
				System.out.println("-- tapping " + ((TextView) close).getText());
				close.performClick();
			}
			intent = nextStarted(activity);
			if (guide == null) {
				show(activity);
			}
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== saved " + png.getAbsolutePath());
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		System.out.println("== starting " + type.getName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	// waits up to 5 s, running the main thread, for the next activity the app starts
	private static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (next != null) {
				return next;
			}
			idle(20);
		}
		return null;
	}

	// runs the main thread's pending work, again every 10 ms for about the given time
	private static void idle(long millis) throws InterruptedException {
		for (long i = 0; i <= millis / 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static int id(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	// prints the visible views that carry an id or a text, indented by depth
	private static void show(Activity activity) {
		System.out.println("-- " + activity.getClass().getSimpleName() + " shows:");
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = "";
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			name = "#" + view.getResources().getResourceEntryName(view.getId());
		}
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			text = "[image]";
		}
		if (name.length() > 0 || text.length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + name
					+ (text.length() > 0 ? " \"" + text + "\"" : ""));
			indent += "  ";
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
