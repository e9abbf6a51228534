/*
 * Exercises the recipe editor and its step screens in Robolectric, checking both the local draft
 * database and, after publishing, the backend. Every editor here is opened on draft id 1.
 * draftRows reads that draft's material or step table back as a compact number:text string, so
 * renumbering after edits and deletions can be asserted in one comparison. Helpers build a draft
 * with title, description and cropped cover, add materials through the editor's dialog and steps
 * through AddStepActivity, and confirm the publish dialog. Lifecycle steps are driven through
 * ActivityController, so leaving and returning, destroying and recreating the editor can be
 * checked against what the draft keeps.
 */
package com.miritra.ehongbei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.miritra.ehongbei.database.NewBakingHelper;
import com.miritra.ehongbei.newbaking.AddStepActivity;
import com.miritra.ehongbei.newbaking.ManageBakingActivity;
import com.miritra.ehongbei.newbaking.ManageStepActivity;
import com.miritra.host.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewRecipeTest extends AppTestBase {

	/**
	 * Builds the editor and runs it up to resume on draft id 1; calling it again reopens the same
	 * draft, which is how the tests check what survived.
	 */
	static ActivityController<ManageBakingActivity> editor() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManageBakingActivity.class);
		intent.putExtra(ManageBakingActivity.BUNDLE_EXTRA_EDITING_BAKING_ID, 1);
		return Robolectric.buildActivity(ManageBakingActivity.class, intent).setup();
	}

	// leaves the editor for another screen and comes back
	static void leaveAndReturn(ActivityController<ManageBakingActivity> editor) {
		// The tests rely on this lifecycle pass to make the editor pick up rows that other screens
		// wrote to the draft.
		editor.pause().stop().restart().start().resume();
	}

	static void addMaterial(Activity editor, String name, String dosage) throws Exception {
		click(editor, R.id.addnew_layout);
		// The material dialog is the latest AlertDialog; its positive button saves name and
		// dosage, and idle(0) follows so callers read the grid and draft table after the click's
		// work has run.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edittext_name)).setText(name);
		((TextView) dialog.findViewById(R.id.edittext_dosage)).setText(dosage);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	// the rows of a draft table as "stepnum:name" (materials) or "stepnum:desc" (steps)
	static String draftRows(boolean steps) {
		NewBakingHelper helper = new NewBakingHelper(RuntimeEnvironment.getApplication());
		// Both queries are for draft id 1. Each row appends its text and a space, and the trailing
		// space is trimmed, so three materials read 1:a 2:b 3:c and an empty table reads as an
		// empty string.
		Cursor rows = steps ? helper.getBakingStepWithBakingId(1) : helper.getBakingMaterialWithBakingid(1);
		StringBuilder all = new StringBuilder();
		while (rows.moveToNext()) {
			all.append(rows.getInt(rows.getColumnIndex("stepnum"))).append(':')
					.append(rows.getString(rows.getColumnIndex(steps ? "desc" : "name"))).append(' ');
		}
		rows.close();
		helper.close();
		return all.toString().trim();
	}

	static void addStep(ManageBakingActivity editor, String desc, boolean photo) throws Exception {
		click(editor, R.id.addnew_layout);
		// The add row starts AddStepActivity without expecting a result, so its intent comes from
		// the plain started-activity queue.
		AddStepActivity step = launch(shadowOf(editor).getNextStartedActivity());
		// With photo set, a generated picture is picked and cropped, and the cropped image is
		// waited for before the description is typed and the step saved.
		if (photo) {
			click(step, R.id.imageView_bakingimg);
			pickAndCrop(step, picture(step.getCacheDir(), "step.jpg"));
			waitForCroppedPicture(step);
		}
		type(step, R.id.editText_desc, desc);
		step.view_save(null);
	}

	// a draft with title, description and a cropped cover
	static ActivityController<ManageBakingActivity> draft(String title) throws Exception {
		ActivityController<ManageBakingActivity> controller = editor();
		ManageBakingActivity editor = controller.get();
		type(editor, R.id.editText_title, title);
		type(editor, R.id.editText_desc, "简单易做");
		click(editor, R.id.imageView_bakingimg);
		pickAndCrop(editor, picture(editor.getCacheDir(), "cover.jpg"));
		// The saving-success toast is waited for, and the draft's stored cover file is what the
		// tests later check.
		waitForToast(editor.getString(R.string.saving_success));
		return controller;
	}

	static void confirmPublish(ManageBakingActivity editor) throws Exception {
		editor.view_send(null);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// In these tests the confirm dialog's negative button is the one that goes ahead with
		// publishing.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
	}

	// presses and releases Back on a screen or dialog
	static void pressBack(Window.Callback window) {
		// Dispatching through Window.Callback lets the same helper drive either an Activity or a
		// Dialog.
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void draftSurvivesLeavingAndDeleteRemovesItAll() throws Exception {
		splash();
		signIn("13500000001", 0);
		ActivityController<ManageBakingActivity> controller = draft("芒果布丁");
		addMaterial(controller.get(), "芒果", "1个");
		// The editor is destroyed after a material is added; reopening draft 1 must restore the
		// title, the description and a cover file that still exists.
		controller.pause().stop().destroy();

		ManageBakingActivity again = editor().get();
		assertEquals("芒果布丁", text(again.getWindow().getDecorView(), R.id.editText_title));
		assertEquals("简单易做", text(again.getWindow().getDecorView(), R.id.editText_desc));
		NewBakingHelper helper = new NewBakingHelper(again);
		Cursor draft = helper.getEditBakingWithBakingid(1);
		assertTrue(draft.moveToFirst());
		assertTrue(new java.io.File(draft.getString(draft.getColumnIndex("productimg"))).exists());
		draft.close();
		helper.close();

		// view_del asks for confirmation; the negative button deletes, after which the editor
		// finishes, the draft id is gone and no material rows remain.
		again.view_del(null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(again.isFinishing());
		helper = new NewBakingHelper(again);
		assertFalse(helper.isEditBakingId(1));
		helper.close();
		assertEquals("", draftRows(false));
	}

	@Test
	public void materialsAreAddedEditedAndDeletedWithDenseNumbers() throws Exception {
		splash();
		signIn("13500000002", 0);
		ManageBakingActivity editor = editor().get();
		addMaterial(editor, "低筋面粉", "100g");
		addMaterial(editor, "鸡蛋", "3个");
		addMaterial(editor, "牛奶", "50ml");
		GridView grid = (GridView) editor.findViewById(R.id.gridView_material);
		assertEquals(3, grid.getAdapter().getCount());
		// Materials are numbered from 1 in insertion order.
		assertEquals("1:低筋面粉 2:鸡蛋 3:牛奶", draftRows(false));

		// long-press: edit
		AdapterView.OnItemLongClickListener longPress = grid.getOnItemLongClickListener();
		// The long-press listener is called directly for position 1; its menu item 0 opens the
		// edit dialog prefilled with that row's dosage.
		longPress.onItemLongClick(grid, null, 1, grid.getAdapter().getItemId(1));
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		idle(0);
		AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("3个", ((TextView) edit.findViewById(R.id.edittext_dosage)).getText().toString());
		((TextView) edit.findViewById(R.id.edittext_dosage)).setText("2个");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// The row view is rebuilt from the adapter, and the updated dosage is expected in its
		// edittext_name view.
		View second = grid.getAdapter().getView(1, null, grid);
		assertEquals("2个", text(second, R.id.edittext_name));

		// long-press: delete the first; the rest move up
		longPress.onItemLongClick(grid, null, 0, grid.getAdapter().getItemId(0));
		// Menu item 1 asks to delete; confirming removes the first row, and the remaining two are
		// renumbered 1 and 2 instead of keeping 2 and 3.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		idle(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("1:鸡蛋 2:牛奶", draftRows(false));
	}

	@Test
	public void stepsAreAddedWithPhotosEditedAndSlidDeletedWithDenseNumbers() throws Exception {
		splash();
		signIn("13500000003", 0);
		ActivityController<ManageBakingActivity> controller = editor();
		ManageBakingActivity editor = controller.get();
		// The steps tab is chosen first; the step table is checked only after leaveAndReturn,
		// which makes the editor reload the rows AddStepActivity wrote.
		click(editor, R.id.steps_layout);
		idle(0);
		addStep(editor, "打发蛋白", true);
		addStep(editor, "拌入蛋黄糊", false);
		addStep(editor, "烤箱150度", false);
		leaveAndReturn(controller);
		assertEquals("1:打发蛋白 2:拌入蛋黄糊 3:烤箱150度", draftRows(true));
		ListView steps = (ListView) editor.findViewById(R.id.slidelistview_step);
		// Waiting for three child rows covers the list being filled after resume.
		waitForChildren(steps, 3);
		assertEquals("1", text(steps.getChildAt(0), R.id.text_title));

		// a tap edits the step
		steps.performItemClick(steps.getChildAt(1), 1, steps.getAdapter().getItemId(1));
		ManageStepActivity manage = launch(shadowOf(editor).getNextStartedActivity());
		assertEquals("拌入蛋黄糊", text(manage.getWindow().getDecorView(), R.id.editText_desc));
		type(manage, R.id.editText_desc, "翻拌均匀");
		manage.view_save(null);
		leaveAndReturn(controller);
		waitForChildren(steps, 3);

		// a slide to the right shows edit and delete; delete renumbers the rest
		View first = steps.getChildAt(0);
		// The drag starts at x 20 in the vertical middle of the first row and moves 30 pixels
		// every 10 ms for ten moves, lifting at x 320 after 120 ms; a negative scrollX afterwards
		// shows the row slid open to its buttons.
		float y = first.getTop() + first.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		steps.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int i = 1; i <= 10; i++) {
			steps.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 30, y, 0));
		}
		steps.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 320, y, 0));
		assertTrue(first.getScrollX() < 0);
		// Delete on the slid row is confirmed with the negative button; the row scrolls back to 0
		// and the remaining steps become 1 and 2.
		first.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(0, first.getScrollX());
		assertEquals("1:翻拌均匀 2:烤箱150度", draftRows(true));
	}

	@Test
	public void backOnAStepAsksToSaveAndTheEditScreenDeletesItsStep() throws Exception {
		splash();
		signIn("13500000007", 0);
		ActivityController<ManageBakingActivity> controller = editor();
		ManageBakingActivity editor = controller.get();
		click(editor, R.id.steps_layout);
		idle(0);
		addStep(editor, "揉面", false);
		click(editor, R.id.addnew_layout);
		AddStepActivity step = launch(shadowOf(editor).getNextStartedActivity());
		type(step, R.id.editText_desc, "发酵");
		// Back with unsaved text does not finish AddStepActivity but shows a dialog; its positive
		// button saves the step and then finishes the screen.
		pressBack(step);
		assertFalse(step.isFinishing());
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(step.isFinishing());
		leaveAndReturn(controller);
		assertEquals("1:揉面 2:发酵", draftRows(true));

		// the edit screen's own delete removes the step
		ListView steps = (ListView) editor.findViewById(R.id.slidelistview_step);
		waitForChildren(steps, 2);
		// Opening the first step and deleting it from ManageStepActivity leaves the other step
		// renumbered as 1.
		steps.performItemClick(steps.getChildAt(0), 0, steps.getAdapter().getItemId(0));
		ManageStepActivity manage = launch(shadowOf(editor).getNextStartedActivity());
		manage.view_del(null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(manage.isFinishing());
		assertEquals("1:发酵", draftRows(true));

		// Back on the editor asks too
		pressBack(editor);
		// Back on the editor likewise keeps it open and shows a dialog.
		assertFalse(editor.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aSecondCoverCropReplacesTheStoredCover() throws Exception {
		splash();
		signIn("13500000008", 0);
		ActivityController<ManageBakingActivity> controller = draft("蔓越莓饼干");
		ManageBakingActivity editor = controller.get();
		leaveAndReturn(controller);
		// A solid red 64 by 48 JPEG is written so the stored cover's colour shows which crop it
		// came from.
		File red = new File(editor.getCacheDir(), "red.jpg");
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(red);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The toast record is reset because draft() already produced the same success toast, which
		// could otherwise satisfy the wait below at once.
		ShadowToast.reset();
		click(editor, R.id.imageView_bakingimg);
		pickAndCrop(editor, red);
		waitForToast(editor.getString(R.string.saving_success));
		leaveAndReturn(controller);

		NewBakingHelper helper = new NewBakingHelper(editor);
		Cursor draft = helper.getEditBakingWithBakingid(1);
		assertTrue(draft.moveToFirst());
		Bitmap cover = BitmapFactory.decodeFile(draft.getString(draft.getColumnIndex("productimg")));
		draft.close();
		helper.close();
		// A red channel above 200 at the centre pixel shows the stored file now holds the second
		// crop; JPEG compression keeps the value near 255 rather than exact.
		assertTrue(Color.red(cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2)) > 200);
	}

	@Test
	public void afterARotationTheEditorShowsOneTabAtATime() throws Exception {
		splash();
		signIn("13500000009", 0);
		ActivityController<ManageBakingActivity> controller = editor();
		// One material is added and the steps tab chosen before recreating, so the new instance
		// must keep the material yet show only the material grid.
		addMaterial(controller.get(), "黄油", "50g");
		click(controller.get(), R.id.steps_layout);
		idle(0);
		controller.recreate();
		ManageBakingActivity editor = controller.get();
		idle(0);
		assertEquals(1, ((GridView) editor.findViewById(R.id.gridView_material)).getAdapter().getCount());
		assertFalse(editor.findViewById(R.id.slidelistview_step).isShown());
		// Choosing steps after the rotation shows the step list and hides the grid, so one tab is
		// visible at a time.
		click(editor, R.id.steps_layout);
		idle(0);
		assertTrue(editor.findViewById(R.id.slidelistview_step).isShown());
		assertFalse(editor.findViewById(R.id.gridView_material).isShown());
	}

	@Test
	public void publishingSendsTheRecipeWhichThenShowsEverywhere() throws Exception {
		splash();
		int me = signIn("13500000004", 0);
		ActivityController<ManageBakingActivity> controller = draft("抹茶蛋糕卷");
		ManageBakingActivity editor = controller.get();
		addMaterial(editor, "抹茶粉", "10g");
		click(editor, R.id.steps_layout);
		idle(0);
		addStep(editor, "卷起定型", true);
		// leaveAndReturn lets the editor load the step row written by AddStepActivity before
		// publishing.
		leaveAndReturn(controller);

		confirmPublish(editor);
		// After confirming, the latest dialog is the upload progress dialog; its bar is read after
		// the success toast and must stand at 100.
		Dialog progress = ShadowDialog.getLatestDialog();
		final NumberProgressBar bar = (NumberProgressBar) progress.findViewById(R.id.number_progress_bar);
		waitForToast("上传成功！");
		assertEquals(100, bar.getProgress());
		assertFalse(progress.isShowing());
		assertTrue(editor.isFinishing());
		// The editor returns RESULT_OK with userinfo_changed set, the flag the member tab reloads
		// on, and both draft tables are emptied.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("userinfo_changed", false));
		assertEquals("", draftRows(false) + draftRows(true));

		// The member's own recipe list is read from the backend; its first entry must be this
		// recipe, and the details must carry the material, the step and a non-empty step image.
		JSONArray mine = send("http://api.bakery.example/BakeServ/Baking/GetBakingList", "application/json",
				new JSONObject().put("ListType", -1).put("SearchMemID", me).put("LastBakingID", "").toString())
				.getJSONArray("Array");
		assertEquals("抹茶蛋糕卷", mine.getJSONObject(0).getString("Title"));
		JSONObject info = send("http://api.bakery.example/BakeServ/Baking/GetBakingInfo", "application/json",
				new JSONObject().put("BakingID", mine.getJSONObject(0).getInt("BakingID")).toString());
		assertEquals("抹茶粉", info.getJSONArray("Material").getJSONObject(0).getString("Name"));
		assertEquals("卷起定型", info.getJSONArray("Steps").getJSONObject(0).getString("Desc"));
		assertFalse(info.getJSONArray("Steps").getJSONObject(0).getString("StepImg").isEmpty());
	}

	@Test
	public void anUploadThatCannotReachTheServerClosesTheProgressAndSaysItFailed() throws Exception {
		splash();
		signIn("13500000006", 0);
		ManageBakingActivity editor = draft("芝士蛋糕").get();
		// With the backend stopped, the upload fails: the progress dialog closes and the editor
		// stays open, and the backend is restarted in finally.
		Backend.stop();
		try {
			confirmPublish(editor);
			waitForToast("上传失败");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(editor.isFinishing());
		} finally {
			Backend.start();
		}
	}

	@Test
	public void publishingIsRefusedWithoutACoverOrWithAStepWithoutPhotoAndCancelledOnSecondBack() throws Exception {
		splash();
		signIn("13500000005", 0);
		ActivityController<ManageBakingActivity> controller = editor();
		ManageBakingActivity editor = controller.get();
		type(editor, R.id.editText_title, "红豆沙");
		type(editor, R.id.editText_desc, "软糯");
		// Without a cover, sending stops at a toast and no confirm dialog is shown.
		editor.view_send(null);
		assertEquals("请输入有效的烘焙方法", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestDialog());

		// a step without its photo cannot be sent
		controller = draft("红豆沙");
		editor = controller.get();
		click(editor, R.id.steps_layout);
		idle(0);
		addStep(editor, "煮红豆", false);
		leaveAndReturn(controller);
		// A step without a photo gets past the confirm dialog but fails the upload: the
		// incompleteness toast is followed by the generic failure toast, and the editor stays
		// open.
		confirmPublish(editor);
		waitForToast("材料和步骤不完整，请修改后再试");
		assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(editor.isFinishing());

		// with the server not answering, one Back only warns and a second one cancels
		NewBakingHelper helper = new NewBakingHelper(editor);
		// Removing the step lets the upload go on to the network, where the silent socket keeps it
		// pending.
		helper.delBakingStepWithBakingid(1);
		helper.close();
		Backend.stop();
		// Binding loopback port 80 with a backlog of 50 lets connections queue without being
		// accepted or answered, so a request sent there stays pending.
		ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		try {
			confirmPublish(editor);
			Dialog progress = ShadowDialog.getLatestDialog();
			// The first Back on the progress dialog only shows a warning toast and the dialog
			// stays; the second cancels the upload, closes the dialog and leaves the editor open.
			pressBack(progress);
			assertEquals("再按一次取消上传", ShadowToast.getTextOfLatestToast());
			idle(0);
			assertTrue(progress.isShowing());
			pressBack(progress);
			idle(0);
			assertEquals("已取消上传", ShadowToast.getTextOfLatestToast());
			assertFalse(progress.isShowing());
			assertFalse(editor.isFinishing());
		} finally {
			// Closing the socket and restarting the backend in finally restores the environment
			// even when an assertion fails.
			silent.close();
			Backend.start();
		}
		// A fresh editor on draft 1 still shows the title, so a cancelled upload keeps the draft.
		assertEquals("红豆沙", text(editor().get().getWindow().getDecorView(), R.id.editText_title));
	}
}
