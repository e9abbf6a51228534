/*
 * Drives push messages and the nearby map through the running app. The push() helper builds
 * messages shaped like the push service's, and PushAgent receives and clicks them. The tests then
 * check the unread count that PushHelper reads from the app's database, the posted notification,
 * and which activity each message Type opens. The message list is checked for bold titles on
 * unread rows, including rows whose views are reused while scrolling. The nearby map is checked
 * against members whose login sent coordinates.
 */
package com.miritra.ehongbei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.miritra.MiritraUmengPushHandler;
import com.miritra.ehongbei.bakingdetail.BakingDetailSecondActivity;
import com.miritra.ehongbei.bakingdetail.CommentActivity;
import com.miritra.ehongbei.database.PushHelper;
import com.miritra.ehongbei.member.MyPushActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushAndNearbyTest extends AppTestBase {

	// a push as the push service delivers it: a notification that opens the app's own target
	static UMessage push(String id, String type, String bakingId) throws Exception {
		// The custom payload is a JSON string nested in body.custom. Type selects the activity a
		// click opens, and the BundleJson fields reach that activity: the first test reads
		// BakingID back from its PUSHJSON extra.
		JSONObject custom = new JSONObject().put("Type", type).put("BundleJson", new JSONObject()
				.put("BakingID", bakingId).put("FromMemID", "7").put("FromMemName", "烘焙师0007")
				.put("FromMemAvatarUrl", ""));
		// msg_id identifies the message, so receiving the same id twice must still leave one
		// unread row. after_open is go_custom, so a click passes the custom string to the app's
		// own handler.
		return new UMessage(new JSONObject().put("msg_id", id).put("display_type", "notification")
				.put("body", new JSONObject().put("title", "新消息" + id).put("text", "内容" + id)
						.put("after_open", "go_custom").put("custom", custom.toString())));
	}

	static int unread() {
		// A new PushHelper is opened and closed on each call, so the count reflects whatever the
		// app has written by the time of the call.
		PushHelper helper = new PushHelper(RuntimeEnvironment.getApplication());
		int count = helper.getUnreadCount();
		helper.close();
		return count;
	}

	static Intent started() {
		// Robolectric keeps a queue of start requests, and each call takes the oldest one. Calls
		// must therefore follow the clicks one for one, or a leftover request is read instead.
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aPushIsStoredOnceShownAndOpensItsTargetByType() throws Exception {
		splash();
		signIn("13300000001", 0);
		PushAgent agent = PushAgent.getInstance(RuntimeEnvironment.getApplication());
		agent.receive(push("p1", "1", "5"));
		idle(0);
		// The same p1 message arrives a second time after the main thread has run; the assertion
		// below needs the store to keep a single row.
		agent.receive(push("p1", "1", "5"));
		idle(0);
		assertEquals(1, unread());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow NotificationManager records what was posted, so a non-empty list means the
		// received push was shown.
		assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

		// Clicking the stored message marks it read, so unread goes from 1 to 0. The detail screen
		// is started through the application context, which is why started() reads the
		// application's queue.
		agent.click(push("p1", "1", "5"));
		idle(0);
		assertEquals(0, unread());
		Intent detail = started();
		assertEquals(BakingDetailSecondActivity.class.getName(), detail.getComponent().getClassName());
		// BakingID "5" is the third argument of push("p1", "1", "5"), carried through BundleJson
		// into the PUSHJSON extra.
		assertEquals("5", new JSONObject(detail.getStringExtra(MiritraUmengPushHandler.PUSHJSON)).getString("BakingID"));

		// Maps each Type to the activity it must open: 2 and 3 open CommentActivity, 4 opens
		// PrivateChatActivity and 9 opens MainAnomyActivity. Each message has a new id (p2, p3,
		// …), so the target opens even for a message that was never received.
		String[][] targets = { { "2", CommentActivity.class.getName() }, { "3", CommentActivity.class.getName() },
				{ "4", PrivateChatActivity.class.getName() }, { "9", MainAnomyActivity.class.getName() } };
		for (String[] target : targets) {
			agent.click(push("p" + target[0], target[0], "5"));
			idle(0);
			// Each click must produce exactly one start request; otherwise this compares a request
			// left over from an earlier click.
			assertEquals(target[1], started().getComponent().getClassName());
		}
	}

	@Test
	public void myMessagesShowUnreadInBoldAndOpenTheTarget() throws Exception {
		splash();
		signIn("13300000002", 0);
		PushAgent agent = PushAgent.getInstance(RuntimeEnvironment.getApplication());
		agent.receive(push("m1", "1", "3"));
		// m2 has Type 4, so its row must open PrivateChatActivity when clicked below.
		agent.receive(push("m2", "4", "3"));
		idle(0);
		MyPushActivity messages = launch(MyPushActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.listview_messsage);
		assertEquals(2, list.getAdapter().getCount());
		// getChildAt only returns views after the list has laid them out, so this waits for both
		// rows first.
		waitForChildren(list, 2);
		// The second row holds m2, the later of the two messages received.
		View second = list.getChildAt(1);
		assertEquals("新消息m2", text(second, R.id.my_message_title));
		assertTrue(((TextView) second.findViewById(R.id.my_message_title)).getPaint().isFakeBoldText());

		// performItemClick runs the list's item listener with the row view, position 1 and that
		// row's adapter id. The chat is started by the activity, so the activity's shadow is read.
		// m2 becomes read, which leaves m1 as the only unread message.
		list.performItemClick(second, 1, list.getAdapter().getItemId(1));
		Intent chat = shadowOf(messages).getNextStartedActivity();
		assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(1, unread());

		// the home tab counts what is left unread
		Intent home = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// Tab "2" of MainActivity shows the member's home tab. waitFor polls until its label reads
		// 我的消息(1), counting the one message still unread.
		final FragmentActivity main = launch(home.putExtra(MainBaseActivity.SELECTED_TAB_EXTRA, "2"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(main.getWindow().getDecorView(), R.id.mymessage_textview).equals("我的消息(1)");
			}
		});
	}

	@Test
	public void scrolledMessagesStayBoldOnlyWhileUnread() throws Exception {
		splash();
		int me = signIn("13300000006", 0);
		PushHelper pushes = new PushHelper(RuntimeEnvironment.getApplication());
		// Inserts 30 rows, s0 to s29, and marks s5 through s26 read. That leaves s0–s4 and s27–s29
		// unread, so both ends of the list are bold and the middle is plain. The int returned by
		// signIn is passed as insert's first argument.
		for (int i = 0; i < 30; i++) {
			pushes.insert(me, "s" + i, "消息" + i, "内容" + i, "");
			if (i >= 5 && i < 27) {
				pushes.read("s" + i);
			}
		}
		pushes.close();
		// rows scrolled in take the views of rows scrolled out
		MyPushActivity messages = launch(MyPushActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.listview_messsage);
		idle(0);
		// Scrolls one list height at a time until the last row is visible. The 100-step cap makes
		// a list that will not scroll fail the assertion instead of looping forever.
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight());
			idle(0);
		}
		// Position 29 is the 30th and last row, s29.
		assertEquals(29, list.getLastVisiblePosition());
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.my_message_title);
			// Titles are 消息 followed by the index. substring(2) drops those two characters, so
			// "消息27" gives 27.
			int n = Integer.parseInt(title.getText().toString().substring(2));
			// Each visible row, most of them reused views, must be bold exactly when its index is
			// below 5 or at least 27. A reused view that kept its previous row's bold fails here.
			assertEquals(title.getText().toString(), n < 5 || n >= 27, title.getPaint().isFakeBoldText());
		}
	}

	@Test
	public void nearbyMapShowsMembersInRangeAndTheirBubbleOpensTheirPage() throws Exception {
		splash();
		// register returns the member id, which is later compared with the MemID of the page the
		// bubble opens. Backend's register names each member 烘焙师 plus the mobile's last four
		// digits, so 13300000003 becomes 烘焙师0003.
		int near = register("13300000003", 0);
		register("13300000004", 0);
		// Backend's login passes LocationLa and LocationLo to locate, which stores them when they
		// are in range and not 0,0. These two positions are over 1000 km apart by Backend's
		// haversine distance.
		post("http://server.example/HongBeiServ/Login/Login", "Mobile", "13300000003", "Password", "secret1",
				"LoginType", "0", "LocationLa", "31.2350", "LocationLo", "121.4800");
		post("http://server.example/HongBeiServ/Login/Login", "Mobile", "13300000004", "Password", "secret1",
				"LoginType", "0", "LocationLa", "39.9042", "LocationLo", "116.4074");
		signIn("13300000005", 0);

		FragmentActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainBaseActivity.SELECTED_TAB_EXTRA, "1"));
		final MapView map = find(main.findViewById(R.id.main_fragment), MapView.class);
		// Polls until a marker titled 烘焙师0003 has been added to the map.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return marker(map, "烘焙师0003") != null;
			}
		});
		assertTrue(marker(map, "烘焙师0005") != null);
		// 烘焙师0004 logged in far from 烘焙师0003 and must not appear. Backend's nearby search keeps
		// only members within radius metres, or 1000 when the request gives no radius.
		assertNull(marker(map, "烘焙师0004"));

		marker(map, "烘焙师0003").performClick();
		assertEquals("烘焙师0003", text(map, R.id.bdmap_overlay_title));
		// 烘焙新手 is the first rank in Backend's RANKS, which level returns for any credit below 100.
		assertEquals("烘焙新手", text(map, R.id.bdmap_overlay_content));
		// The bubble is the MapView child that contains bdmap_overlay_title. Clicking that child
		// must start the member's page.
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i).findViewById(R.id.bdmap_overlay_title) != null) {
				map.getChildAt(i).performClick();
			}
		}
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonalMainActivity.class.getName(), page.getComponent().getClassName());
		// The page gets MemID as a string, the id that register returned for 13300000003.
		assertEquals(String.valueOf(near), page.getStringExtra("MemID"));
	}

	// the marker view of a member on the map, by its title
	static View marker(MapView map, String title) {
		// With FIND_VIEWS_WITH_CONTENT_DESCRIPTION, Android matches views whose content
		// description contains the text, ignoring case. Markers are therefore found by the member
		// name set as their description, and the first match or null is returned.
		ArrayList<View> found = new ArrayList<View>();
		map.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}
}
