/*
 * Tests the baking detail screen's favour, rating, share and comment actions by driving the
 * screens under Robolectric. Each test registers and publishes through the backend replacement,
 * runs the splash, and may sign in before opening the detail. The static helpers then read the
 * backend over HTTP, so each test checks the screen's toasts, marks and rows against the stored
 * favours, marks and counts.
 */
package com.miritra.ehongbei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.miritra.ehongbei.bakingdetail.BakingDetailSecondActivity;
import com.miritra.ehongbei.bakingdetail.BakingRatingActivity;
import com.miritra.ehongbei.bakingdetail.CommentActivity;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ActionsTest extends AppTestBase {

	/**
	 * Returns the "Array" of the GetFavor reply for one member and type; the tests use type 0 and
	 * expect the favoured baking at index 0.
	 */
	static JSONArray favours(int memId, int type) throws Exception {
		return send("http://api.bakery.example/BakeServ/Favor/GetFavor", "application/json",
				new JSONObject().put("MemID", memId).put("Type", type).toString()).getJSONArray("Array");
	}

	/**
	 * Returns the whole GetBakingInfo reply; the tests read its "Marks" string from it.
	 */
	static JSONObject bakingInfo(int bakingId) throws Exception {
		return send("http://api.bakery.example/BakeServ/Baking/GetBakingInfo", "application/json",
				new JSONObject().put("BakingID", bakingId).toString());
	}

	// a baking as the system feed lists it
	static JSONObject feedItem(int bakingId) throws Exception {
		// Asks for up to 100 items of list type 0 from LastBakingID "0", so a baking outside that
		// first page ends in "not in the feed".
		JSONArray feed = send("http://api.bakery.example/BakeServ/Baking/GetBakingList", "application/json",
				new JSONObject().put("ListType", 0).put("LastBakingID", "0").put("Num", 100).toString())
				.getJSONArray("Array");
		for (int i = 0; i < feed.length(); i++) {
			if (feed.getJSONObject(i).getInt("BakingID") == bakingId) {
				return feed.getJSONObject(i);
			}
		}
		throw new AssertionError("not in the feed");
	}

	/**
	 * Posts comments "评论1" to "评论<count>" in that order, so with count 8 the last one added is
	 * "评论8".
	 */
	static void addComments(int bakingId, int memId, int count) throws Exception {
		for (int i = 1; i <= count; i++) {
			post("http://api.bakery.example/BakeServ/Comment/AddComment", "BakingID", String.valueOf(bakingId),
					"MemID", String.valueOf(memId), "Content", "评论" + i);
		}
	}

	@Test
	public void favourAndUnfavourFollowTheMarkAndTheLists() throws Exception {
		// The author is a separate member, so the member signed in below favours someone else's
		// baking.
		int id = publish(register("13700000001", 0), "黄油曲奇");
		splash();
		int me = signIn("13700000002", 0);
		BakingDetailSecondActivity detail = openDetail(id);
		final View mark = detail.findViewById(R.id.baking_shoucang);
		// Waits until the mark shows the not-favoured state before tapping, so the tap adds a
		// favour.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mark.getVisibility() == View.INVISIBLE;
			}
		});
		click(detail, R.id.img_shoucang);
		waitForToast("收藏成功!");
		assertEquals(View.VISIBLE, mark.getVisibility());
		// The backend now lists the baking among the member's favours, and the feed counts one
		// favour.
		assertEquals(id, favours(me, 0).getJSONObject(0).getInt("BakingID"));
		assertEquals(1, feedItem(id).getInt("FavorNum"));

		// a new visit finds it in the favour list, and the next tap removes it
		detail = openDetail(id);
		final View mark2 = detail.findViewById(R.id.baking_shoucang);
		// A fresh detail shows the mark only once it has read the favour back from the backend.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mark2.getVisibility() == View.VISIBLE;
			}
		});
		click(detail, R.id.img_shoucang);
		waitForToast("取消收藏成功!");
		assertEquals(View.INVISIBLE, mark2.getVisibility());
		assertEquals(0, favours(me, 0).length());
		assertEquals(0, feedItem(id).getInt("FavorNum"));
	}

	@Test
	public void guestActionsAskForSignInFirst() throws Exception {
		int id = publish(register("13700000003", 0), "蛋挞");
		splash();
		BakingDetailSecondActivity detail = openDetail(id);
		// With no one signed in, each of the three buttons starts the sign-in screen; each
		// getNextStartedActivity call takes the intent that one click started.
		for (int button : new int[] { R.id.img_shoucang, R.id.img_pingfen, R.id.img_fenxiang }) {
			click(detail, button);
			assertEquals(SysLoginActivity.class.getName(),
					shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		}
		// No favour is stored under MemID 0 after the guest taps.
		assertEquals(0, favours(0, 0).length());
	}

	@Test
	public void ratingIsTakenOnceAndBecomesTheScore() throws Exception {
		int author = register("13700000004", 0);
		int id = publish(author, "提拉米苏");
		// The author gives 5 on all four criteria first; the signed-in member's 3s below make the
		// average (5 + 3) / 2 = 4, read back as "4.00".
		rate(author, id, 5);
		splash();
		signIn("13700000005", 0);
		BakingDetailSecondActivity detail = openDetail(id);
		click(detail, R.id.img_pingfen);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(BakingRatingActivity.class.getName(), intent.getComponent().getClassName());
		BakingRatingActivity rating = launch(intent);
		for (int bar : new int[] { R.id.baking_color, R.id.baking_style, R.id.baking_idea, R.id.baking_desc }) {
			((RatingBar) rating.findViewById(bar)).setRating(3);
		}
		click(rating, R.id.rating_finish);
		waitForToast("评分成功!");
		assertEquals("4.00", bakingInfo(id).getString("Marks"));

		// A second submit from the same member is refused, and the score stays at 4.00.
		click(rating, R.id.rating_finish);
		waitForToast("只能评一次分");
		assertEquals("4.00", bakingInfo(id).getString("Marks"));
		// The detail shows the same score with one decimal, "4.0".
		assertEquals("4.0", text(openDetail(id).getWindow().getDecorView(), R.id.txt_bake_Score));
	}

	@Test
	public void sharingReportsTheShareAndOtherOpensTheChooser() throws Exception {
		int id = publish(register("13700000006", 0), "马卡龙");
		splash();
		signIn("13700000007", 0);
		BakingDetailSecondActivity detail = openDetail(id);
		click(detail, R.id.img_fenxiang);
		// The latest dialog is the share popup that the tap opened.
		Dialog popup = ShadowDialog.getLatestDialog();
		popup.findViewById(R.id.qq).performClick();
		waitForToast(detail.getString(R.string.share_success));
		// After the share is reported, the latest dialog is a progress dialog that has already
		// closed.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());

		popup.findViewById(R.id.shareother).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the text intent, whose text ends with the share page address for this
		// baking.
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("sharePage?id=" + id + "&sys=Android"));
		popup.findViewById(R.id.cancel_share).performClick();
		assertFalse(popup.isShowing());

		// the share screen's buttons share the same way
		ShadowToast.reset();
		ShareBakingActivity share = launch(ShareBakingActivity.class);
		click(share, R.id.weixin);
		waitForToast(detail.getString(R.string.share_success));
	}

	@Test
	public void shareScreenOtherAppsOpensTheChooserWithoutAProgressLeftOver() throws Exception {
		ShareBakingActivity share = launch(ShareBakingActivity.class);
		click(share, R.id.shareother);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(share).getNextStartedActivity().getAction());
		// Sharing to other apps leaves no progress dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void commentsPageFromTheLastCommentAndReloadOnPull() throws Exception {
		int author = register("13700000008", 0);
		int id = publish(author, "布朗尼");
		addComments(id, author, 8);
		splash();
		BakingDetailSecondActivity detail = openDetail(id);
		// The detail counts all 8 comments, though the list's first page shows 6 of them.
		assertEquals("查看8条消息", text(detail.getWindow().getDecorView(), R.id.checkCommentCount));
		click(detail, R.id.checkCommentCount);
		CommentActivity comments = launch(shadowOf(detail).getNextStartedActivity());
		ListView list = (ListView) comments.findViewById(R.id.commentList);
		// The first page holds the newest six comments, "评论3" to "评论8".
		waitForRows(list, 6);
		// shown oldest at the top: the newest page comes first, reversed
		assertEquals("评论3", text(row(list, 0), R.id.comment_content));
		assertEquals("评论8", text(row(list, 5), R.id.comment_content));
		// Scrolling to the last row loads the remaining two, "评论1" and "评论2".
		scrollToEnd(list);
		waitForRows(list, 8);

		// Back at the top, pulling down reloads from the start, so the list drops back to the
		// first page of 6.
		list.setSelection(0);
		idle(0);
		pullDown((View) list.getParent());
		waitForRows(list, 6);
	}

	@Test
	public void guestSignsInThenWritesACommentThatCountsOnTheDetail() throws Exception {
		int id = publish(register("13700000009", 0), "司康");
		splash();
		BakingDetailSecondActivity detail = openDetail(id);
		click(detail, R.id.checkCommentCount);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		CommentActivity comments = launch(intent);
		type(comments, R.id.edit_comment, "看起来很好吃");
		click(comments, R.id.comment_send);
		// A guest's send starts the sign-in screen for a result, not the comment request.
		Intent loginIntent = shadowOf(comments).getNextStartedActivityForResult().intent;
		assertEquals(SysLoginActivity.class.getName(), loginIntent.getComponent().getClassName());

		// The member is registered only now, after the sign-in screen was asked for.
		register("13700000010", 0);
		final SysLoginActivity login = launch(loginIntent);
		type(login, R.id.edittext_login_name, "13700000010");
		type(login, R.id.edittext_login_pass, "secret1");
		click(login, R.id.button_login);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// Hands the sign-in screen's result back to the comments screen, as Android would on
		// finishing it.
		shadowOf(comments).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());

		click(comments, R.id.comment_send);
		waitForToast("评论成功!");
		ListView list = (ListView) comments.findViewById(R.id.commentList);
		waitForRows(list, 1);
		assertEquals("看起来很好吃", text(row(list, 0), R.id.comment_content));
		// The row shows the name that the backend gave member 13700000010.
		assertEquals("烘焙师0010", text(row(list, 0), R.id.mem_name));
		// A freshly opened detail counts the new comment.
		assertEquals("查看1条消息", text(openDetail(id).getWindow().getDecorView(), R.id.checkCommentCount));
	}
}
