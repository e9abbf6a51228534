/*
 * Exercises the main screen's three feeds, the baking detail, an author's page and search from
 * start to finish. Each test first sets up members, bakings, ratings and comments by posting to
 * the backend through AppTestBase's helpers. It then runs the splash, launches the screens it
 * needs and waits on their views. feed() locates one feed's ListView through the main activity's
 * fragments. titles() and levelBadgeLoaded() turn list rows and the image loader's memory cache
 * into values that can be asserted on.
 */
package com.miritra.ehongbei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.ehongbei.bakingdetail.BakingDetailSecondActivity;
import com.miritra.ehongbei.mainFragment.BakingListFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class BrowseTest extends AppTestBase {

	// the list of one feed page (0 system share, 1 boutique, 2 user share) of the main screen
	static ListView feed(FragmentActivity main, int page) {
		// The first fragment of the activity's manager holds the feed pages as its child
		// fragments, and each page is told apart by the int stored under
		// BakingListFragment.TAB_BUNDLE in its arguments.
		Fragment baking = main.getSupportFragmentManager().getFragments().get(0);
		for (Fragment child : baking.getChildFragmentManager().getFragments()) {
			// The child list can hold null entries, so those are skipped before their arguments
			// are read.
			if (child != null && child.getArguments().getInt(BakingListFragment.TAB_BUNDLE) == page) {
				return (ListView) child.getView().findViewById(R.id.bakingList);
			}
		}
		// If no page has that number, the test fails here with the page named, rather than later
		// with a null list.
		throw new AssertionError("no page " + page);
	}

	/**
	 * Reads only the adapter's own rows through rows(), so the loading footer is never taken for a
	 * baking. Because a set drops repeats, a size below the row count means some baking was listed
	 * twice.
	 */
	static Set<String> titles(ListView list) {
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < rows(list); i++) {
			titles.add(text(row(list, i), R.id.textview_bakingname));
		}
		return titles;
	}

	static boolean levelBadgeLoaded(String code) {
		return !MemoryCacheUtils.findCachedBitmapsForImageUri("assets://user_level_img/" + code + ".png",
				ImageLoader.getInstance().getMemoryCache()).isEmpty();
	}

	@Test
	public void feedsPageAfterTheLastBakingAndFollowTheirTabs() throws Exception {
		int author = register("13900000001", 0);
		// Twelve bakings fill one page of 10 and leave 2 for the next, so the first load shows 10
		// rows and one load-more brings the total to 12.
		for (int i = 1; i <= 12; i++) {
			publish(author, "蛋糕" + i);
		}
		FragmentActivity main = launch(splash());
		ListView system = feed(main, 0);
		waitForRows(system, 10);
		View first = row(system, 0);
		// The newest baking comes first, and with no ratings or comments its score shows 0.0 and
		// its review count 0. The author's name is expected to be 烘焙师 followed by the last four
		// digits of the mobile number.
		assertEquals("蛋糕12", text(first, R.id.textview_bakingname));
		assertEquals("烘焙师0001", text(first, R.id.textview_username));
		assertEquals("0.0", text(first, R.id.textview_score));
		assertEquals("0", text(first, R.id.textview_review));
		assertFalse(text(first, R.id.textview_publishtime).isEmpty());

		// the end of the list loads the page after the last BakingID, then nothing more
		loadMore(system);
		assertEquals(12, rows(system));
		assertEquals(12, titles(system).size());
		// loadMore waits only for the footer to go GONE, so it also returns when the server sends
		// an empty page; the count staying at 12 shows that nothing was added.
		loadMore(system);
		assertEquals(12, rows(system));

		// pulling down reloads from the start
		publish(author, "面包13");
		// The list is returned to its first row, and the layout is allowed to settle, before the
		// drag that pullDown makes on the list's parent.
		system.setSelection(0);
		idle(0);
		pullDown((View) system.getParent());
		// This wait ends only when the top row is the baking published after the feed had loaded,
		// which shows the reload asked the server from the start.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(row(system, 0), R.id.textview_bakingname).equals("面包13");
			}
		});

		// tabs and swipes stay in step
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// Clicking a tab must move the pager, and moving the pager must recolour the tabs: user
		// share gets the clicked colour and boutique the unclicked one.
		click(main, R.id.tab_boutique);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		idle(0);
		assertEquals(main.getResources().getColor(R.color.mainbaking_textcolor_clicked),
				((TextView) main.findViewById(R.id.textview_usershare)).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.mainbaking_textcolor_unclick),
				((TextView) main.findViewById(R.id.textview_boutique)).getCurrentTextColor());
		// The user-share page fills its first 10 rows once it is shown.
		waitForRows(feed(main, 2), 10);
	}

	@Test
	public void pullingDownAfterPagingShowsOnlyTheReloadedRows() throws Exception {
		int author = register("13900000007", 0);
		// Twenty bakings fill exactly two pages, so after one loadMore the list holds all 20.
		for (int i = 1; i <= 20; i++) {
			publish(author, "吐司" + i);
		}
		FragmentActivity main = launch(splash());
		final ListView system = feed(main, 0);
		waitForRows(system, 10);
		loadMore(system);
		assertEquals(20, rows(system));

		// pulling down while the UI thread is busy for a second: every row the list counts still
		// shows its baking, and the reloaded page replaces them all at once
		publish(author, "吐司21");
		system.setSelection(0);
		idle(0);
		pullDown((View) system.getParent());
		// The sleep blocks the test thread, which here is also the main looper's thread, so no UI
		// work runs for a second while the reload is under way.
		Thread.sleep(1000);
		// The last counted row must still render a baking, 吐司1 being the oldest of the 20. This
		// shows the old rows stay whole until the new page replaces them.
		assertEquals("吐司1", text(row(system, rows(system) - 1), R.id.textview_bakingname));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(row(system, 0), R.id.textview_bakingname).equals("吐司21");
			}
		});
		// Only the first page comes back: 10 rows, newest first, from 吐司21 down to 吐司12 (21 − 9).
		assertEquals(10, rows(system));
		assertEquals("吐司12", text(row(system, 9), R.id.textview_bakingname));
	}

	@Test
	public void boutiqueFeedPagesAfterItsFineTimeAndTrailingIds() throws Exception {
		int author = register("13900000002", 0);
		int rater = register("13900000003", 0);
		// Of the 13 bakings, only number 7 is rated below 4, so 12 are expected in the boutique
		// feed, spread over a page of 10 and a page of 2.
		for (int i = 1; i <= 13; i++) {
			int id = publish(author, "精品" + i);
			// 4 stars or more make a baking boutique; the one rated 3 stays out
			rate(rater, id, i == 7 ? 3 : 4);
		}
		FragmentActivity main = launch(splash());
		click(main, R.id.tab_boutique);
		ListView boutique = feed(main, 1);
		waitForRows(boutique, 10);
		loadMore(boutique);
		assertEquals(12, rows(boutique));
		Set<String> titles = titles(boutique);
		assertEquals(12, titles.size());
		assertFalse(titles.contains("精品7"));
	}

	@Test
	public void feedRowOpensTheDetailWithMaterialsStepsAndComments() throws Exception {
		int author = register("13900000004", 0);
		int id = publish(author, "戚风蛋糕");
		for (String comment : new String[] { "好吃", "学会了" }) {
			post("http://api.bakery.example/BakeServ/Comment/AddComment", "BakingID", String.valueOf(id),
					"MemID", String.valueOf(author), "Content", comment);
		}
		// The author's single rating of 4 is what the detail shows as score 4.0.
		rate(author, id, 4);
		FragmentActivity main = launch(splash());
		ListView system = feed(main, 0);
		waitForRows(system, 1);
		// The click goes through the list's item listener. nextStarted then waits for the intent
		// it produces, and waitForDetail waits until the comment counter reads 查看N条消息.
		system.performItemClick(row(system, 0), 0, 0);
		BakingDetailSecondActivity detail = waitForDetail((BakingDetailSecondActivity) launch(nextStarted(main)));
		assertEquals("查看2条消息", text(detail.getWindow().getDecorView(), R.id.checkCommentCount));
		assertEquals("戚风蛋糕", text(detail.getWindow().getDecorView(), R.id.bakingTitle));
		assertEquals("烘焙师0004", text(detail.getWindow().getDecorView(), R.id.txt_username));
		assertEquals("4.0", text(detail.getWindow().getDecorView(), R.id.txt_bake_Score));
		// The material grid and the step list are read straight from their adapters; the step with
		// Order 0 is titled STEP.01.
		GridView materials = (GridView) detail.findViewById(R.id.gridView_material);
		View material = materials.getAdapter().getView(0, null, materials);
		assertEquals("面粉", text(material, R.id.textview_name));
		assertEquals("200g", text(material, R.id.edittext_name));
		ListView steps = (ListView) detail.findViewById(R.id.slidelistview_step);
		assertEquals("STEP.01", text(row(steps, 0), R.id.text_title));
		assertEquals("揉面", text(row(steps, 0), R.id.text_desc));
		ListView comments = (ListView) detail.findViewById(R.id.list_comment);
		assertEquals(2, rows(comments));
		// newest at the bottom
		assertEquals("学会了", text(row(comments, 1), R.id.comment_content));
	}

	@Test
	public void detailShowsTheBakingAgainAfterRotation() throws Exception {
		int id = publish(register("13900000007", 0), "千层蛋糕");
		// The splash runs only so its stored rules are in place; the main-screen intent it returns
		// is not used.
		splash();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BakingDetailSecondActivity.class);
		intent.putExtra("BakingID", String.valueOf(id));
		// The controller is kept so that recreate() can run a configuration change on this same
		// activity; waitForDetail is then applied again to the new instance.
		ActivityController<BakingDetailSecondActivity> controller =
				Robolectric.buildActivity(BakingDetailSecondActivity.class, intent).setup();
		waitForDetail(controller.get());
		controller.recreate();
		BakingDetailSecondActivity detail = waitForDetail(controller.get());
		assertEquals("千层蛋糕", text(detail.getWindow().getDecorView(), R.id.bakingTitle));
		// the restored detail part is shown once, not under a second copy
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.detail_fragment)).getChildCount());
	}

	@Test
	public void authorPageFromFeedAndDetailShowsTheAuthorsLevel() throws Exception {
		int author = register("13900000005", 0);
		for (int i = 1; i <= 10; i++) {
			publish(author, "饼干" + i);
		}
		// The cache is cleared first, so a badge found later must have been loaded by the page
		// opened in this test.
		ImageLoader.getInstance().clearMemoryCache();
		FragmentActivity main = launch(splash());
		ListView system = feed(main, 0);
		waitForRows(system, 10);
		// Tapping the avatar starts the author's page directly, so its intent can be read at once
		// without waiting.
		row(system, 0).findViewById(R.id.imageview_avatar).performClick();
		Intent fromFeed = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonalMainActivity.class.getName(), fromFeed.getComponent().getClassName());
		final PersonalMainActivity page = launch(fromFeed);
		assertEquals("烘焙师0005", text(page.getWindow().getDecorView(), R.id.txt_mem_name));
		waitForRows((ListView) page.findViewById(R.id.personalList), 10);
		// 10 bakings earn 100 credit: the second rank
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return levelBadgeLoaded("lv2");
			}
		});

		system.performItemClick(row(system, 0), 0, 0);
		BakingDetailSecondActivity detail = waitForDetail((BakingDetailSecondActivity) launch(nextStarted(main)));
		// The avatar border on the detail also opens the author's page. Its intent carries the
		// MemID as a string, hence author + "", and the credit 100 as an int.
		click(detail, R.id.avator_border);
		Intent fromDetail = shadowOf(detail).getNextStartedActivity();
		assertEquals(author + "", fromDetail.getStringExtra(PersonalMainActivity.PERSON_MEMID));
		assertEquals(100, fromDetail.getIntExtra(PersonalMainActivity.PERSON_MEMLEVEL, -1));
	}

	@Test
	public void searchSavesTheKeywordAndListsMatchingBakings() throws Exception {
		int author = register("13900000006", 0);
		// Two of the three titles contain 蛋糕, and the newest of those, 芝士蛋糕, is expected first.
		publish(author, "巧克力蛋糕");
		publish(author, "全麦面包");
		publish(author, "芝士蛋糕");
		splash();
		final SearchBakingActivity search = launch(SearchBakingActivity.class);
		final ListView results = (ListView) search.findViewById(R.id.search_list);
		type(search, R.id.search_content, "蛋糕");
		click(search, R.id.search_icon);
		waitForRows(results, 2);
		assertEquals("芝士蛋糕", text(row(results, 0), R.id.baking_name));
		row(results, 0).performClick();
		assertEquals(BakingDetailSecondActivity.class.getName(),
				shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		// a keyword with no match empties the list
		type(search, R.id.search_content, "披萨");
		click(search, R.id.search_icon);
		// The result list must drop to zero rows, not keep the earlier two.
		waitForRows(results, 0);

		// the box suggests what was searched before
		AutoCompleteTextView box = (AutoCompleteTextView) launch(SearchBakingActivity.class)
				.findViewById(R.id.search_content);
		// A fresh search screen is launched and its suggestions are gathered into a set, so their
		// order is not asserted, only that both earlier keywords are present.
		Set<Object> suggestions = new HashSet<Object>();
		for (int i = 0; i < box.getAdapter().getCount(); i++) {
			suggestions.add(box.getAdapter().getItem(i));
		}
		assertTrue(suggestions.contains("蛋糕"));
		assertTrue(suggestions.contains("披萨"));
	}

}
