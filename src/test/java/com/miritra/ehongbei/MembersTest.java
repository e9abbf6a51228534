/*
 * Exercises the screens about members: a member's personal page, favouriting, private chat, the
 * three-tab favourites screen and the list of one's own shared bakings. Each test runs the splash
 * first, then sets up members, bakings, favours and messages by posting to the backend through
 * publish, favour and sendChat. Where a signed-in member is needed, it signs in through the login
 * screen. It then launches each screen with an intent like the app's own and waits on its lists.
 * memberPage, favourList and shownTabs hide how those screens are started and how their fragments
 * are reached.
 */
package com.miritra.ehongbei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.miritra.AccountIdentify;
import com.miritra.ehongbei.bakingdetail.BakingDetailSecondActivity;
import com.miritra.ehongbei.member.MyFavorActivity;
import com.miritra.ehongbei.member.MyShareBakingActivity;
import com.miritra.ehongbei.newbaking.ManageBakingActivity;
import com.miritra.host.Backend;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MembersTest extends AppTestBase {

	/**
	 * Builds the four extras the personal page is started with. The credit is an int: in the tests
	 * below, 10 shows badge lv1 and 100 shows lv2.
	 */
	static PersonalMainActivity memberPage(int memId, String name, int credit) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalMainActivity.class);
		intent.putExtra("MemID", String.valueOf(memId));
		intent.putExtra("MemName", name);
		intent.putExtra("AvatarURL", "");
		intent.putExtra("MemCredit", credit);
		return launch(intent);
	}

	/**
	 * As used below, type 0 favours a baking and type 1 a member or shop, with OutID naming which
	 * one; isFavor 1 turns the favour on.
	 */
	static void favour(int memId, int type, int outId) throws Exception {
		post("http://api.bakery.example/BakeServ/Favor/SetFavor", "Type", String.valueOf(type),
				"OutID", String.valueOf(outId), "MemID", String.valueOf(memId), "isFavor", "1");
	}

	/**
	 * Posting directly means a message exists before either member opens the chat.
	 */
	static void sendChat(int from, int to, String content) throws Exception {
		post("http://api.bakery.example/BakeServ/Chat/SendChat", "FromMemID", String.valueOf(from),
				"ToMemID", String.valueOf(to), "MsgContent", content);
	}

	static void waitForBadge(final String code) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !MemoryCacheUtils.findCachedBitmapsForImageUri("assets://user_level_img/" + code + ".png",
						ImageLoader.getInstance().getMemoryCache()).isEmpty();
			}
		});
	}

	// the favourites list of one tab of MyFavorActivity
	static ListView favourList(MyFavorActivity favours, int tab) {
		// The tab number doubles as the fragment's index in the manager's list. Tab 0's list has
		// its own id, while tabs 1 and 2 share R.id.favorList.
		Fragment fragment = favours.getSupportFragmentManager().getFragments().get(tab);
		return (ListView) fragment.getView().findViewById(tab == 0 ? R.id.baking_favor_List : R.id.favorList);
	}

	@Test
	public void memberPageListsTheirBakingsAndFavouringFollowsTheServer() throws Exception {
		splash();
		int author = register("13400000001", 0);
		publish(author, "奶黄包");
		ImageLoader.getInstance().clearMemoryCache();
		PersonalMainActivity guestView = memberPage(author, "烘焙师0001", 10);
		// A guest pressing collect is sent to the sign-in screen, started for a result.
		click(guestView, R.id.btn_collect);
		assertEquals(SysLoginActivity.class.getName(),
				shadowOf(guestView).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// signIn registers a second member and signs them in, so the page launched next is viewed
		// by that member.
		signIn("13400000002", 0);
		PersonalMainActivity page = memberPage(author, "烘焙师0001", 10);
		assertEquals("烘焙师0001", text(page.getWindow().getDecorView(), R.id.txt_mem_name));
		waitForBadge("lv1");
		final ListView bakings = (ListView) page.findViewById(R.id.personalList);
		waitForRows(bakings, 1);
		publish(author, "叉烧包");
		// The refresh must pick up the baking published after the page first loaded, giving 2
		// rows.
		pullDown(page.findViewById(R.id.refreshable_view_personal));
		waitForRows(bakings, 2);
		row(bakings, 0).performClick();
		assertEquals(BakingDetailSecondActivity.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		final View mark = page.findViewById(R.id.baking_shoucang);
		// Each click is followed by a wait, since the mark changes only after the server has
		// answered: the first click shows it, the second hides it.
		click(page, R.id.btn_collect);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mark.getVisibility() == View.VISIBLE;
			}
		});
		click(page, R.id.btn_collect);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mark.getVisibility() == View.INVISIBLE;
			}
		});
	}

	@Test
	public void memberPageLoadsTheirOlderBakingsAtTheEnd() throws Exception {
		splash();
		int author = register("13400000010", 0);
		// Twelve bakings give a first page of 10 newest, and the end of the list brings the 2
		// older ones, so 点心1 ends up last, at index 11.
		for (int i = 1; i <= 12; i++) {
			publish(author, "点心" + i);
		}
		PersonalMainActivity page = memberPage(author, "烘焙师0010", 0);
		ListView bakings = (ListView) page.findViewById(R.id.personalList);
		waitForRows(bakings, 10);
		loadMore(bakings);
		waitForRows(bakings, 12);
		assertEquals("点心1", text(row(bakings, 11), R.id.baking_name));
	}

	@Test
	public void refreshingAMemberWithoutBakingsShowsOneEmptyNote() throws Exception {
		splash();
		PersonalMainActivity page = memberPage(register("13400000011", 0), "烘焙师0011", 0);
		final View refreshable = page.findViewById(R.id.refreshable_view_personal);
		// Waiting for the pull hint to return marks the end of each refresh. After two refreshes
		// the footer count must still be 2, so refreshing again does not add another empty note.
		for (int i = 0; i < 2; i++) {
			pullDown(refreshable);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return texts(refreshable).contains("下拉可以刷新");
				}
			});
		}
		// the loading footer and one note that there is nothing
		assertEquals(2, ((ListView) page.findViewById(R.id.personalList)).getFooterViewsCount());
	}

	@Test
	public void aMessageSentWhileTheChatLoadsWaitsForIt() throws Exception {
		splash();
		int other = register("13400000012", 0);
		signIn("13400000013", 0);
		PrivateChatActivity chat;
		// a slow network: the server answers nothing until the message has been sent
		synchronized (Backend.class) {
			chat = launch(new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
					.putExtra("ToMemID", String.valueOf(other)).putExtra("MemName", "烘焙师0012").putExtra("AvatarURL", ""));
			type(chat, R.id.edit_comment, "在吗？");
			click(chat, R.id.chat_send);
		}
		final ListView list = (ListView) chat.findViewById(R.id.private_letter_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		click(chat, R.id.chat_send);
		// Exactly one row is expected after the second click, so the message typed during loading
		// appears only once.
		waitForRows(list, 1);
		assertEquals("在吗？", text(row(list, 0), R.id.chat_content));
	}

	@Test
	public void privateChatShowsBothSidesInTimeOrderForBothMembers() throws Exception {
		splash();
		int other = register("13400000003", 0);
		int me = signIn("13400000004", 0);
		// The other member writes first, so the conversation opens with one row on their side.
		sendChat(other, me, "你好，请问怎么打发奶油？");
		PersonalMainActivity page = memberPage(other, "烘焙师0003", 0);
		click(page, R.id.btn_chat);
		Intent chatIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(String.valueOf(other), chatIntent.getStringExtra("ToMemID"));
		PrivateChatActivity chat = launch(chatIntent);
		ListView list = (ListView) chat.findViewById(R.id.private_letter_list);
		waitForRows(list, 1);

		type(chat, R.id.edit_comment, "要冷藏后再打发");
		click(chat, R.id.chat_send);
		waitForRows(list, 2);
		assertEquals("你好，请问怎么打发奶油？", text(row(list, 0), R.id.chat_content));
		assertEquals("要冷藏后再打发", text(row(list, 1), R.id.chat_content));
		// theirs on the left, mine on the right
		assertEquals(1, list.getAdapter().getItemViewType(0));
		assertEquals(0, list.getAdapter().getItemViewType(1));

		// the end of the list brings newer messages
		sendChat(other, me, "谢谢！");
		// scrollToEnd reports an idle scroll at the last row, which is what makes the chat load
		// the message sent after it opened.
		scrollToEnd(list);
		waitForRows(list, 3);
		assertEquals("谢谢！", text(row(list, 2), R.id.chat_content));

		// the other member sees the same conversation, sides swapped
		AccountIdentify.getInstance().clearUserInfo();
		signInAs("13400000003");
		chat = launch(new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
				.putExtra("ToMemID", String.valueOf(me)).putExtra("MemName", "烘焙师0004").putExtra("AvatarURL", ""));
		list = (ListView) chat.findViewById(R.id.private_letter_list);
		waitForRows(list, 3);
		assertEquals("要冷藏后再打发", text(row(list, 1), R.id.chat_content));
		assertEquals(0, list.getAdapter().getItemViewType(0));
		assertEquals(1, list.getAdapter().getItemViewType(1));
	}

	@Test
	public void privateChatShowsEachSendersAvatarOnTheirRows() throws Exception {
		splash();
		int other = register("13400000010", 0);
		int me = signIn("13400000011", 0);
		sendChat(other, me, "在吗？");
		sendChat(me, other, "在的");
		PrivateChatActivity chat = launch(new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
				.putExtra("ToMemID", String.valueOf(other)).putExtra("MemName", "烘焙师0010")
				.putExtra("AvatarURL", "their.png"));
		ListView list = (ListView) chat.findViewById(R.id.private_letter_list);
		waitForRows(list, 2);
		// mine has no avatar, so the default shows; theirs loads from the image host
		ImageView mine = (ImageView) row(list, 1).findViewById(R.id.img_owner);
		ImageView theirs = (ImageView) row(list, 0).findViewById(R.id.img_owner);
		assertNull(ImageLoader.getInstance().getLoadingUriForView(mine));
		assertTrue(ImageLoader.getInstance().getLoadingUriForView(theirs)
				.startsWith("http://img.example/images/their.png"));
	}

	@Test
	public void myFavouritesShowBakingsMembersAndShopsAndRefreshOnPull() throws Exception {
		splash();
		int author = register("13400000005", 0);
		int shop = register("13400000006", 1);
		int first = publish(author, "蝴蝶酥");
		// With the first baking, the author has 10, which is the credit behind the lv2 badge
		// checked at the end; the shop publishes a separate baking.
		for (int i = 2; i <= 10; i++) {
			publish(author, "点心" + i);
		}
		int second = publish(shop, "蛋黄酥");
		post("http://api.bakery.example/BakeServ/Comment/AddComment", "BakingID", String.valueOf(first),
				"MemID", String.valueOf(author), "Content", "酥脆");
		int me = signIn("13400000007", 0);
		favour(me, 0, first);
		favour(me, 1, author);
		favour(me, 1, shop);
		ImageLoader.getInstance().clearMemoryCache();

		MyFavorActivity favours = launch(MyFavorActivity.class);
		final ListView bakings = favourList(favours, 0);
		waitForRows(bakings, 1);
		View row = row(bakings, 0);
		assertEquals("蝴蝶酥", text(row, R.id.baking_name));
		// One comment and one favour were set up for this baking, hence 1 and 1.
		assertEquals("1", text(row, R.id.baking_commentCount));
		assertEquals("1", text(row, R.id.baking_collectCount));

		// pulling down shows a favour made meanwhile
		favour(me, 0, second);
		pullDown((View) bakings.getParent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list is looked up again through favourList on each check instead of reusing
				// the view held from before the pull.
				return rows(favourList((MyFavorActivity) bakings.getContext(), 0)) == 2;
			}
		});
		row(favourList(favours, 0), 0).performClick();
		assertEquals(BakingDetailSecondActivity.class.getName(),
				shadowOf(favours).getNextStartedActivity().getComponent().getClassName());

		// TabImgChange is called directly with the tab view, and idling lets the fragment change
		// run. The members tab lists 2 because both the author and the shop were favoured with
		// type 1.
		favours.TabImgChange(favours.findViewById(R.id.tab_favor_arthor));
		idle(0);
		ListView members = favourList(favours, 1);
		waitForRows(members, 2);
		favours.TabImgChange(favours.findViewById(R.id.tab_favor_store));
		idle(0);
		ListView shops = favourList(favours, 2);
		waitForRows(shops, 1);
		assertEquals("烘焙师0006", text(row(shops, 0), R.id.txt_name));
		shops.getAdapter().getView(0, null, shops).performClick();
		assertEquals(PersonalMainActivity.class.getName(),
				shadowOf(favours).getNextStartedActivity().getComponent().getClassName());

		// a member row opens their page with their level: 10 bakings earn the second rank
		for (int i = 0; i < rows(members); i++) {
			View member = row(members, i);
			if (text(member, R.id.txt_name).equals("烘焙师0005")) {
				member.performClick();
			}
		}
		Intent page = shadowOf(favours).getNextStartedActivity();
		assertEquals(100, page.getIntExtra(PersonalMainActivity.PERSON_MEMLEVEL, -1));
		launch(page);
		// The memory cache was cleared before the favourites screen opened, so lv2 appearing here
		// comes from the launched page.
		waitForBadge("lv2");
	}

	// the fragments that one of MyFavorActivity's tabs shows
	static int shownTabs(MyFavorActivity favours) {
		ViewGroup tabs = (ViewGroup) favours.findViewById(R.id.favor_fragment);
		int shown = 0;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			shown += tabs.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	@Test
	public void myFavouritesComeBackAfterRotationShowingOneTab() throws Exception {
		splash();
		int shop = register("13400000006", 1);
		int me = signIn("13400000007", 0);
		// The shop's one favour as a member fills both tab 1 and tab 2, and the baking fills tab
		// 0, so each tab holds one row.
		favour(me, 0, publish(shop, "蛋黄酥"));
		favour(me, 1, shop);
		ActivityController<MyFavorActivity> controller = Robolectric.buildActivity(MyFavorActivity.class).setup();
		MyFavorActivity favours = controller.get();
		// Visiting the other two tabs first ensures all three fragments exist before the activity
		// is recreated.
		favours.TabImgChange(favours.findViewById(R.id.tab_favor_arthor));
		favours.TabImgChange(favours.findViewById(R.id.tab_favor_store));
		idle(0);
		waitForRows(favourList(favours, 2), 1);

		// turning the phone brings all three tabs back, each with its list, and shows one of them
		favours = controller.recreate().get();
		for (int tab = 0; tab < 3; tab++) {
			waitForRows(favourList(favours, tab), 1);
		}
		assertEquals(1, shownTabs(favours));
		favours.TabImgChange(favours.findViewById(R.id.tab_favor_store));
		idle(0);
		assertEquals(1, shownTabs(favours));
		assertEquals(3, favours.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void mySharesListMyBakingsAndAddOpensTheEditor() throws Exception {
		splash();
		int me = signIn("13400000008", 0);
		publish(me, "葡式蛋挞");
		publish(me, "椰子塔");
		// The other member's baking must stay out of my grid, so 2 items are expected, newest
		// first.
		publish(register("13400000009", 0), "别人的蛋糕");
		MyShareBakingActivity shares = launch(MyShareBakingActivity.class);
		final GridView grid = (GridView) shares.findViewById(R.id.shareList);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 2;
			}
		});
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("椰子塔", text(first, R.id.shareTitle));
		first.performClick();
		assertEquals(BakingDetailSecondActivity.class.getName(),
				shadowOf(shares).getNextStartedActivity().getComponent().getClassName());
		// The add handler is called directly, with null in place of a clicked view.
		shares.addBaking(null);
		Intent editor = shadowOf(shares).getNextStartedActivity();
		assertEquals(ManageBakingActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(1, editor.getIntExtra(ManageBakingActivity.BUNDLE_EXTRA_EDITING_BAKING_ID, -1));
	}
}
