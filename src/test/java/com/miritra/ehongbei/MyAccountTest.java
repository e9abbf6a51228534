/*
 * Drives the member-account screens in Robolectric against a running backend: the member tab's
 * counters and shortcuts, the settings screen, the profile viewer and its editor. Tests set up
 * state through the base class's HTTP helpers (sign-in, publishing, favourites, profile updates).
 * They then launch activities with prepared intents and wait for asynchronous loads before
 * asserting on view text, or on the profile read back through memInfo. Activities started by a
 * screen are taken from its shadow's queue and either launched directly or answered with
 * receiveResult, so the parent's own result handling runs.
 */
package com.miritra.ehongbei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.miritra.ehongbei.database.PushHelper;
import com.miritra.ehongbei.guide.GuideActivity;
import com.miritra.ehongbei.member.MyDataActivity;
import com.miritra.ehongbei.member.MyDataEditActivity;
import com.miritra.ehongbei.member.MyFavorActivity;
import com.miritra.ehongbei.member.MyPushActivity;
import com.miritra.ehongbei.member.MyShareBakingActivity;
import com.miritra.ehongbei.newbaking.ManageBakingActivity;
import com.miritra.host.Backend;
import com.miritra.selectImages.SelectImagesActivity;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MyAccountTest extends AppTestBase {

	/**
	 * Reads a member's profile back from the backend by member id and returns only the nested
	 * MemInfo object; tests pass this JSON as the MEMINFO extra and compare saved fields against
	 * it.
	 */
	static JSONObject memInfo(int memId) throws Exception {
		return post("http://backend.example/Serv/Member/GetMemInfo", "MemID", String.valueOf(memId))
				.getJSONObject("MemInfo");
	}

	/**
	 * Waits for a view that is filled by a background request; the lookup sits inside the
	 * callable, so each check reads the current text under the decor view rather than a value
	 * captured at launch.
	 */
	static void waitForText(final Activity activity, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity.getWindow().getDecorView(), id).equals(text);
			}
		});
	}

	/**
	 * Launches MainActivity with the selected-tab extra set to "2", the tab holding the member
	 * counters and the settings button that these tests read and click.
	 */
	static FragmentActivity homeTab() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra(MainBaseActivity.SELECTED_TAB_EXTRA, "2");
		return launch(intent);
	}

	/**
	 * Returns the class name of the next activity the given one started; the shadow removes that
	 * intent from its queue, so consecutive clicks can each be checked with one call.
	 */
	static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void homeTabShowsTheMembersCountsAndRefreshesAfterANewRecipe() throws Exception {
		splash();
		int me = signIn("13600000001", 0);
		// The counters asserted below come from this setup: two published recipes give a share
		// count of 2, one favourite on the first recipe gives 1, and one stored push row gives a
		// message count of 1.
		int id = publish(me, "酸奶蛋糕");
		publish(me, "椰蓉球");
		post("http://api.bakery.example/BakeServ/Favor/SetFavor", "Type", "0", "OutID", String.valueOf(id),
				"MemID", String.valueOf(me), "isFavor", "1");
		// The push row goes straight into the local database through PushHelper rather than
		// through the backend, and the message counter is expected to count it.
		PushHelper pushes = new PushHelper(RuntimeEnvironment.getApplication());
		pushes.insert(me, "m1", "新评论", "有人评论了你的烘焙", "");
		pushes.close();

		FragmentActivity home = homeTab();
		// The share counter is waited on first; the remaining labels are then read without
		// waiting.
		waitForText(home, R.id.myshare_textview, "我的分享(2)");
		assertEquals("烘焙师0001", text(home.getWindow().getDecorView(), R.id.username_textview));
		assertEquals("烘焙新手 积分20", text(home.getWindow().getDecorView(), R.id.userscore_textview));
		assertEquals("我的收藏(1)", text(home.getWindow().getDecorView(), R.id.mycolle_textview));
		assertEquals("我的消息(1)", text(home.getWindow().getDecorView(), R.id.mymessage_textview));

		click(home, R.id.myshare_layout);
		assertEquals(MyShareBakingActivity.class.getName(), started(home));
		click(home, R.id.mycolle_layout);
		assertEquals(MyFavorActivity.class.getName(), started(home));
		click(home, R.id.mymessage_layout);
		assertEquals(MyPushActivity.class.getName(), started(home));
		click(home, R.id.newbaking_textview);
		// The new-recipe screen is started for result, so it comes from the for-result queue, and
		// its intent is kept to deliver the reply later.
		Intent newBaking = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(ManageBakingActivity.class.getName(), newBaking.getComponent().getClassName());
		// A third recipe is published on the server while the editor is open; replying RESULT_OK
		// with userinfo_changed set must make the tab reload, raising the count from 2 to 3.
		publish(me, "菠萝包");
		shadowOf(home).receiveResult(newBaking, Activity.RESULT_OK, new Intent().putExtra("userinfo_changed", true));
		waitForText(home, R.id.myshare_textview, "我的分享(3)");
	}

	@Test
	public void settingsRowsDoTheirJobs() throws Exception {
		// Opens the anonymous main screen on the same tab, so settings runs without a signed-in
		// member.
		FragmentActivity guest = launch(new Intent(RuntimeEnvironment.getApplication(), MainAnomyActivity.class)
				.putExtra(MainBaseActivity.SELECTED_TAB_EXTRA, "2"));
		click(guest, R.id.setting_imagebutton);
		MemberConfigActivity config = launch(shadowOf(guest).getNextStartedActivity());
		// Without a member, both the profile row and the logout button are hidden.
		assertEquals(View.GONE, config.findViewById(R.id.check_info).getVisibility());
		assertEquals(View.GONE, config.findViewById(R.id.logout_btn).getVisibility());

		click(config, R.id.rating_ourselves);
		Intent market = shadowOf(config).getNextStartedActivity();
		// The rating row opens a market URI built from the app's package name.
		assertEquals("market://details?id=com.miritra.ehongbei", market.getDataString());
		click(config, R.id.terms_of_use);
		assertEquals("http://app.example/terms/index", shadowOf(config).getNextStartedActivity().getDataString());
		click(config, R.id.browse_animate);
		assertEquals(GuideActivity.class.getName(), started(config));

		// A cache file and a search-history preference are seeded so the clean row's effect can be
		// seen: after the click both must be gone and the completion toast shown.
		File cached = new File(config.getCacheDir(), "old.jpg");
		cached.createNewFile();
		config.getSharedPreferences("history", Context.MODE_PRIVATE).edit().putString("history", "蛋糕,").commit();
		click(config, R.id.clean_memory);
		assertEquals("缓存清理完成！", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());
		assertFalse(config.getSharedPreferences("history", Context.MODE_PRIVATE).contains("history"));

		click(config, R.id.update_version);
		// The version check answers asynchronously, so the toast is waited for instead of reading
		// the latest one.
		waitForToast("当前已是最新版.");
		click(config, R.id.opinion_delivery);
		// Feedback is observed only through the log tag the stub writes to, and only the last
		// entry for that tag is checked.
		assertTrue(ShadowLog.getLogsForTag("UmengStub").get(ShadowLog.getLogsForTag("UmengStub").size() - 1)
				.msg.startsWith("feedback"));

		// signed in, my data opens with the member's info
		splash();
		signIn("13600000002", 0);
		FragmentActivity home = homeTab();
		waitForText(home, R.id.username_textview, "烘焙师0002");
		click(home, R.id.setting_imagebutton);
		// Signed in, settings is started for result from the home tab, and this time its logout
		// button is visible.
		config = launch(shadowOf(home).getNextStartedActivityForResult().intent);
		assertEquals(View.VISIBLE, config.findViewById(R.id.logout_btn).getVisibility());
		click(config, R.id.check_info);
		Intent myData = shadowOf(config).getNextStartedActivityForResult().intent;
		assertEquals(MyDataActivity.class.getName(), myData.getComponent().getClassName());
		// The profile screen receives the member's JSON as a string extra under MEMINFO, carrying
		// the signed-in name.
		assertEquals("烘焙师0002", new JSONObject(myData.getStringExtra(MyDataActivity.MEMINFO)).getString("MemName"));
	}

	@Test
	public void myDataShowsAShopsExtraFieldsOnly() throws Exception {
		// register is given type 1 for the account whose shop section must be visible and 0 for
		// the one where it must be hidden.
		int shop = register("13600000003", 1);
		// Shop fields, including the street address, are written through the seller update
		// endpoint before the profile is read back.
		send("http://backend.example/Serv/Seller/UpdateSellerInfo", "application/json", new JSONObject()
				.put("MemID", shop).put("MemName", "甜心烘焙坊").put("BirthDay", "1990-02-01")
				.put("Province", "广东省").put("City", "广州市").put("District", "天河区").put("Address", "体育西路1号")
				.toString());
		int member = register("13600000004", 0);
		MyDataActivity shopData = launch(new Intent(RuntimeEnvironment.getApplication(), MyDataActivity.class)
				.putExtra(MyDataActivity.MEMINFO, memInfo(shop).toString()));
		View root = shopData.getWindow().getDecorView();
		assertEquals("甜心烘焙坊", text(root, R.id.nickname));
		assertEquals("1990-02-01", text(root, R.id.birthday));
		assertEquals("广东省", text(root, R.id.province));
		assertEquals("广州市", text(root, R.id.city));
		assertEquals("天河区", text(root, R.id.zone));
		// Only the shop account shows the extra section, together with its address.
		assertEquals(View.VISIBLE, shopData.findViewById(R.id.shopinfo_layout).getVisibility());
		assertEquals("体育西路1号", text(root, R.id.location));

		MyDataActivity memberData = launch(new Intent(RuntimeEnvironment.getApplication(), MyDataActivity.class)
				.putExtra(MyDataActivity.MEMINFO, memInfo(member).toString()));
		assertEquals(View.GONE, memberData.findViewById(R.id.shopinfo_layout).getVisibility());
	}

	@Test
	public void editingMyDataSavesNameBirthdayRegionAndCroppedAvatar() throws Exception {
		splash();
		int me = signIn("13600000005", 0);
		MyDataActivity myData = launch(new Intent(RuntimeEnvironment.getApplication(), MyDataActivity.class)
				.putExtra(MyDataActivity.MEMINFO, memInfo(me).toString()));
		// view_edit starts the editor for result; the same intent is kept to send the editor's
		// reply back to the profile screen at the end.
		myData.view_edit(null);
		Intent editIntent = shadowOf(myData).getNextStartedActivityForResult().intent;
		final MyDataEditActivity edit = launch(editIntent);
		type(edit, R.id.nickname, "小面包");

		click(edit, R.id.birthday_pick);
		// Month 4 in updateDate is zero-based, so confirming the dialog must show 1995-05-20 in
		// the birthday field.
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(1995, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("1995-05-20", text(edit.getWindow().getDecorView(), R.id.birthday));

		// the city list follows the province, the district list follows the city
		Spinner provinces = (Spinner) edit.findViewById(R.id.spinner1);
		// Each spinner loads its list after the one above it changes, so the test waits for more
		// than one entry before choosing; province index 2 and then city index 1 are expected to
		// resolve to the names asserted below.
		provinces.setSelection(2);
		final Spinner cities = (Spinner) edit.findViewById(R.id.spinner2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cities.getAdapter().getCount() > 1;
			}
		});
		String province = (String) ((Map<?, ?>) provinces.getSelectedItem()).get("ProName");
		cities.setSelection(1);
		String city = (String) ((Map<?, ?>) cities.getSelectedItem()).get("CityName");
		final Spinner zones = (Spinner) edit.findViewById(R.id.spinner3);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return zones.getAdapter().getCount() > 1;
			}
		});
		zones.setSelection(1);
		final String zone = (String) ((Map<?, ?>) zones.getSelectedItem()).get("ZoneName");
		// The wait ensures the editor's private zoneName field holds the chosen district before
		// anything is saved.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return zone.equals(field(edit, "zoneName"));
			}
		});
		assertEquals("浙江省", province);
		assertTrue(city + " in " + province, city.equals("宁波市"));

		// The avatar is picked and cropped from a generated picture, and the save is issued only
		// after the cropped result is in place; a non-empty AvatarUrl afterwards shows it was
		// uploaded.
		click(edit, R.id.change_adapter_button);
		pickAndCrop(edit, picture(edit.getCacheDir(), "camera.jpg"));
		waitForCroppedPicture(edit);
		edit.view_save(null);
		waitForToast("更新成功");
		// A successful save finishes the editor.
		assertTrue(edit.isFinishing());

		JSONObject saved = memInfo(me);
		assertEquals("小面包", saved.getString("MemName"));
		assertEquals("1995-05-20", saved.getString("BirthDay"));
		// The region is compared as one string of the three names chosen in the spinners.
		assertEquals(province + city + zone, saved.getString("Province") + saved.getString("City") + saved.getString("District"));
		assertFalse(saved.getString("AvatarUrl").isEmpty());

		// my data reloads and shows what was saved
		shadowOf(myData).receiveResult(editIntent, Activity.RESULT_OK, null);
		waitForText(myData, R.id.nickname, "小面包");
		assertEquals(zone, text(myData.getWindow().getDecorView(), R.id.zone));
	}

	@Test
	public void myDataAndItsEditorFetchTheProfileWhenNotHandedIt() throws Exception {
		splash();
		int me = signIn("13600000008", 0);
		// Launched without the MEMINFO extra, the profile screen has to fetch the signed-in
		// member's data itself.
		MyDataActivity myData = launch(MyDataActivity.class);
		waitForText(myData, R.id.nickname, "烘焙师0008");

		// the editor fetches the profile again after a rotation, and still saves
		myData.view_edit(null);
		// Built through a controller so the editor can be recreated as on rotation; waiting for
		// the city spinner's adapter marks that the recreated instance has reloaded the profile.
		ActivityController<MyDataEditActivity> editor = Robolectric.buildActivity(MyDataEditActivity.class,
				shadowOf(myData).getNextStartedActivityForResult().intent).setup();
		editor.recreate();
		final MyDataEditActivity edit = editor.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) edit.findViewById(R.id.spinner2)).getAdapter() != null;
			}
		});
		type(edit, R.id.nickname, "转屏后");
		edit.view_save(null);
		waitForToast("更新成功");
		assertEquals("转屏后", memInfo(me).getString("MemName"));

		// a fetch that cannot reach the server only says so
		Backend.stop();
		try {
			launch(MyDataEditActivity.class);
			waitForToast("网络连接失败，请检查网络");
		} finally {
			Backend.start();
		}
	}

	@Test
	public void goingBackToTheSavedProvinceKeepsTheSavedAddress() throws Exception {
		splash();
		int me = signIn("13600000009", 0);
		// A full address is stored first, and the editor is then handed that profile.
		send("http://backend.example/Serv/Member/UpdateMemInfo", "application/json", new JSONObject()
				.put("MemID", me).put("Province", "广东省").put("City", "广州市").put("District", "天河区").toString());
		MyDataEditActivity edit = launch(new Intent(RuntimeEnvironment.getApplication(), MyDataEditActivity.class)
				.putExtra(MyDataEditActivity.MEMINFO, memInfo(me).toString()));
		Spinner provinces = (Spinner) edit.findViewById(R.id.spinner1);
		final Spinner cities = (Spinner) edit.findViewById(R.id.spinner2);
		// Switching to another province and back to index 0 leaves the city list with a single
		// entry, yet the save must still send the stored province, city and district.
		provinces.setSelection(2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cities.getAdapter().getCount() > 1;
			}
		});
		provinces.setSelection(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cities.getAdapter().getCount() == 1;
			}
		});
		idle(0);
		edit.view_save(null);
		waitForToast("更新成功");
		JSONObject saved = memInfo(me);
		assertEquals("广东省广州市天河区", saved.getString("Province") + saved.getString("City") + saved.getString("District"));
	}

	@Test
	public void shopPicksAtMostThreeShopImagesAndOneLicence() throws Exception {
		splash();
		int shop = signIn("13600000006", 1);
		// Four pictures go into the public pictures folder, one more than the shop-image limit.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		for (int i = 1; i <= 4; i++) {
			picture(pictures, "shop" + i + ".jpg");
		}
		MyDataEditActivity edit = launch(new Intent(RuntimeEnvironment.getApplication(), MyDataEditActivity.class)
				.putExtra(MyDataEditActivity.MEMINFO, memInfo(shop).toString()));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.shopinfo_layout).getVisibility());
		type(edit, R.id.location, "中山路8号");

		click(edit, R.id.signboard_photo);
		Intent pickShop = shadowOf(edit).getNextStartedActivityForResult().intent;
		SelectImagesActivity picker = launch(pickShop);
		GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
		// Clicking all four grid items triggers the limit toast; the picker's result is then fed
		// back to the editor with the picker's own result code and intent.
		for (int i = 0; i < 4; i++) {
			grid.performItemClick(null, i, i);
		}
		assertEquals("最多选择3张", ShadowToast.getTextOfLatestToast());
		find(picker.getWindow().getDecorView(), Button.class).performClick();
		shadowOf(edit).receiveResult(pickShop, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// A drawable in ImageView03 shows that the picked images reached the editor.
		assertTrue(((ImageView) edit.findViewById(R.id.ImageView03)).getDrawable() != null);

		click(edit, R.id.qualification_photo);
		Intent pickLicence = shadowOf(edit).getNextStartedActivityForResult().intent;
		picker = launch(pickLicence);
		grid = find(picker.getWindow().getDecorView(), GridView.class);
		// Two clicks against a limit of one leave a single licence picture.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		assertEquals("最多选择1张", ShadowToast.getTextOfLatestToast());
		find(picker.getWindow().getDecorView(), Button.class).performClick();
		shadowOf(edit).receiveResult(pickLicence, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		edit.view_save(null);
		waitForToast("更新成功");
		JSONObject saved = memInfo(shop);
		assertEquals("中山路8号", saved.getString("Address"));
		// The saved profile holds exactly the allowed counts: three shop images and one licence
		// image.
		assertEquals(3, saved.getJSONArray("ShopImg").length());
		assertEquals(1, saved.getJSONArray("LiceImg").length());
	}
}
