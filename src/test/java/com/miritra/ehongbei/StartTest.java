/*
 * Drives the app's start path and main screen under Robolectric. It covers a first launch through
 * the guide and splash to the guest main screen, and the splash waiting for three signals that may
 * arrive in any order. It also covers the splash going on when the backend is down, tab switching
 * that reuses fragments, the two-press exit, and recreation of the main screens. Screens are
 * driven by the shared launch, click and idle helpers. Started activities are read from
 * Robolectric's queue of start requests, one request per read.
 */
package com.miritra.ehongbei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.miritra.ehongbei.database.MemInfoHelper;
import com.miritra.ehongbei.guide.GuideActivity;
import com.miritra.ehongbei.guide.JudgeFirstTimeActivity;
import com.miritra.ehongbei.mainFragment.MainBakingFragment;
import com.miritra.ehongbei.mainFragment.MainLoginFragment;
import com.miritra.ehongbei.mainFragment.MainNearbyFragment;
import com.miritra.host.Backend;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

	@Test
	public void firstLaunchShowsGuideThenSplashThenGuestMainScreen() throws Exception {
		// A first launch goes to the guide. The second launch at the end goes straight to
		// PreLoadActivity, so the two launches must keep this order.
		Activity judge = launch(JudgeFirstTimeActivity.class);
		Intent guideIntent = nextStarted(judge);
		assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());

		GuideActivity guide = launch(guideIntent);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager_first);
		// The guide has 5 pages, and the test moves to the last one, index 4, before tapping
		// close.
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		idle(0);
		click(guide, R.id.btn_close_guide);
		Intent preload = nextStarted(guide);
		assertEquals(PreLoadActivity.class.getName(), preload.getComponent().getClassName());

		Intent main = nextStarted(launch(preload));
		assertEquals(MainAnomyActivity.class.getName(), main.getComponent().getClassName());
		// The tab is passed as the string "0", not as an int extra.
		assertEquals("0", main.getStringExtra(MainBaseActivity.SELECTED_TAB_EXTRA));
		MemInfoHelper rules = new MemInfoHelper(RuntimeEnvironment.getApplication(), "memrankrule");
		// Once the splash has moved on, the rank rules are stored locally under "memrankrule".
		// There are 5 of them, as in Backend's RANKS.
		assertEquals(5, rules.getMemRankRule().size());
		rules.close();
		launch(main);

		// a later launch goes straight to the splash
		Intent again = nextStarted(launch(JudgeFirstTimeActivity.class));
		assertEquals(PreLoadActivity.class.getName(), again.getComponent().getClassName());
	}

	@Test
	public void splashNavigatesOnlyAfterAllThreeSignalsInAnyOrder() throws Exception {
		// The three orders put each signal last once: location (0) last, then member info (1),
		// then rank rules (2). Each signal also comes first once.
		List<int[]> orders = Arrays.asList(new int[] { 0, 1, 2 }, new int[] { 2, 0, 1 }, new int[] { 1, 2, 0 });
		for (int[] order : orders) {
			// Only onCreate runs. The splash is never started or resumed, and every signal comes
			// from the loop below.
			PreLoadActivity preload = Robolectric.buildActivity(PreLoadActivity.class).create().get();
			Class<?> handleClass = Class.forName(PreLoadActivity.class.getName() + "$MeminfoDatabaseHandle");
			Constructor<?> constructor = handleClass.getDeclaredConstructor(PreLoadActivity.class, Activity.class);
			constructor.setAccessible(true);
			// The handler class is private, so it is reached by reflection. Its constructor takes
			// a PreLoadActivity and an Activity, and both get the same splash.
			Object handle = constructor.newInstance(preload, preload);
			Method handleLocation = handleClass.getMethod("handleLocation");
			for (int i = 0; i < 3; i++) {
				// Nothing may be started before each signal, so navigation must wait for all
				// three.
				assertNull(shadowOf(preload).getNextStartedActivity());
				if (order[i] == 0) {
					handleLocation.invoke(handle);
				} else {
					Message msg = new Message();
					// The two message signals call handleMessage directly with their what codes
					// instead of going through a looper.
					msg.what = order[i] == 1 ? PreLoadActivity.MEMINFO_MSG : PreLoadActivity.MEM_RANKRULE_MSG;
					((android.os.Handler) handle).handleMessage(msg);
				}
			}
			Intent main = shadowOf(preload).getNextStartedActivity();
			assertEquals(MainAnomyActivity.class.getName(), main.getComponent().getClassName());
			// The splash must also finish itself once it has started the main screen.
			assertTrue(preload.isFinishing());
		}
	}

	@Test
	public void splashStillOpensTheMainScreenWhenTheRankRulesCannotBeLoaded() throws Exception {
		// no network: the rank rules fail to load, and the splash goes on after saying so
		Backend.stop();
		try {
			Intent main = splash();
			assertEquals(MainAnomyActivity.class.getName(), main.getComponent().getClassName());
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error),
					ShadowToast.getTextOfLatestToast());
		} finally {
			Backend.start();
		}
	}

	@Test
	public void tabsCreateEachFragmentOnceAndTwoBackPressesLeave() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainAnomyActivity.class);
		intent.putExtra(MainBaseActivity.SELECTED_TAB_EXTRA, "0");
		FragmentActivity main = launch(intent);
		List<Fragment> first = main.getSupportFragmentManager().getFragments();
		// Keeps the baking fragment so the test can later check that the same instance is shown
		// again.
		Fragment baking = first.get(0);
		assertTrue(baking instanceof MainBakingFragment);

		click(main, R.id.tab_userhome);
		idle(0);
		// The home and nearby fragments are added in click order at indexes 1 and 2. Switching
		// tabs hides the other fragments rather than removing them.
		click(main, R.id.tab_nearby);
		idle(0);
		List<Fragment> all = main.getSupportFragmentManager().getFragments();
		assertTrue(all.get(1) instanceof MainLoginFragment);
		assertTrue(all.get(2) instanceof MainNearbyFragment);
		assertTrue(baking.isHidden() && all.get(1).isHidden() && !all.get(2).isHidden());
		// The selected tab's label takes the mainbase_textcolor_clicked colour.
		assertEquals(main.getResources().getColor(R.color.mainbase_textcolor_clicked),
				((TextView) main.findViewById(R.id.textview_nearby)).getCurrentTextColor());

		click(main, R.id.tab_baking);
		idle(0);
		// assertSame shows that going back to the baking tab reuses the kept fragment instead of
		// creating a new one.
		assertSame(baking, main.getSupportFragmentManager().getFragments().get(0));
		assertFalse(baking.isHidden());

		// the search button opens the search screen
		click(main, R.id.imagebutton_bar);
		assertEquals(SearchBakingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// presses more than 2 s apart only show the hint; a second one within 2 s leaves
		main.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// The test really sleeps 2.1 s, so the second press falls outside the 2 s window and only
		// shows the hint again. The third press comes at once and finishes the activity.
		Thread.sleep(2100);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void mainScreenSurvivesRecreationWithItsTabsOnceEach() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainAnomyActivity.class);
		intent.putExtra(MainBaseActivity.SELECTED_TAB_EXTRA, "0");
		// setup() runs create, start, postCreate, resume and visible. The controller is kept so
		// the activity can be recreated.
		ActivityController<MainAnomyActivity> guest = Robolectric.buildActivity(MainAnomyActivity.class, intent).setup();
		click(guest.get(), R.id.tab_userhome);
		idle(0);
		// after a rotation the restored tabs are taken up again, each once, on the intent's tab
		FragmentActivity main = guest.recreate().get();
		List<Fragment> restored = main.getSupportFragmentManager().getFragments();
		// The guest had the baking and home fragments. After recreation there are still 2, not 4,
		// and the baking fragment of the intent's tab "0" is the one shown.
		assertEquals(2, restored.size());
		assertTrue(!restored.get(0).isHidden() && restored.get(1).isHidden());
		click(main, R.id.tab_userhome);
		idle(0);
		// Clicking the home tab shows the restored fragment; the fragment list is unchanged.
		assertEquals(restored, main.getSupportFragmentManager().getFragments());
		assertTrue(restored.get(0).isHidden() && !restored.get(1).isHidden());
		click(main, R.id.tab_baking);
		idle(0);
		click(main, R.id.tab_boutique);
		// tab_boutique puts the ViewPager on page 1.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

		// a member's home tab comes back too
		signIn("13200000001", 0);
		intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra(MainBaseActivity.SELECTED_TAB_EXTRA, "2");
		// The member screen is recreated right after setup and must keep a single fragment for tab
		// "2". Its content then fills in 烘焙师0001, which follows Backend's naming for a registered
		// member: 烘焙师 plus the mobile's last four digits.
		final FragmentActivity member = Robolectric.buildActivity(MainActivity.class, intent).setup().recreate().get();
		assertEquals(1, member.getSupportFragmentManager().getFragments().size());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(member.findViewById(R.id.main_fragment)).contains("烘焙师0001");
			}
		});
	}
}
