/*
 * Robolectric tests of the profile list and its form, where each test starts from an empty
 * Controller store, so the list opens holding only the demo profile. Helpers seed profiles, start
 * the list, read row texts, follow the next started activity into ProfileFormActivity, and fill
 * and save the form. Tests chain these as a user would: act on the list, open the form from the
 * recorded intent, save, then resume the list and compare its rows with what a new Controller
 * reads.
 */
package com.ixvevo.x.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.anext.xweb.R;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileListActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Controller keeps its store in a static field: each test starts as a first start. */
	@Before
	public void clearStore() throws Exception {
		Field settings = Controller.class.getDeclaredField("settings");
		settings.setAccessible(true);
		// The target is null because the field is static.
		settings.set(null, null);
	}

	/** Stores the given profiles in place of the demo profile. */
	static List<Profile> store(Context app, String... names) throws InterruptedException {
		Controller controller = new Controller(app);
		// On a fresh store the only entry is the demo profile, which index 0 removes; if other
		// profiles already existed, whichever is first would be deleted.
		controller.deleteProfile(controller.getProfiles().get(0));
		for (String name : names) {
			Thread.sleep(2); // ids are the time of saving in ms
			Profile profile = new Profile();
			profile.profileName = name;
			profile.username = "anna";
			// The quote tests escaping: WebviewActivityTest expects this password to reach the
			// page's login call as pa\"ss.
			profile.password = "pa\"ss";
			profile.host = "h";
			// Host h and port 81 give the page address that WebviewActivityTest expects to be
			// loaded.
			profile.port = "81";
			controller.setProfile(profile);
		}
		return controller.getProfiles();
	}

	private static ActivityController<ProfileListActivity> start() {
		return Robolectric.buildActivity(ProfileListActivity.class).setup();
	}

	private static List<String> rows(ProfileListActivity list) {
		ListView lv = list.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			// A null convertView builds a fresh row for each position, and only its profile text
			// view is read.
			rows.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.textViewProfile)).getText().toString());
		}
		return rows;
	}

	private static ProfileFormActivity next(ActivityController<ProfileListActivity> list) {
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(ProfileFormActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing the list as the form opens lets a later resume() act as the return from the
		// form.
		list.pause();
		// Building the form from the captured intent carries extras such as profile_id into it.
		return Robolectric.buildActivity(ProfileFormActivity.class, intent).setup().get();
	}

	private static void fill(ProfileFormActivity form, String... values) {
		// Values fill these fields in this order; fields past the given values keep what the form
		// preset, such as port 80 for a new profile or the stored fields of an edited one.
		int[] ids = { R.id.editTextProfile, R.id.editTextUsername, R.id.editTextPassword, R.id.editTextHost, R.id.editTextPort };
		for (int i = 0; i < values.length; i++) {
			((EditText) form.findViewById(ids[i])).setText(values[i]);
		}
		form.findViewById(R.id.saveButton).performClick();
	}

	@Test
	public void firstStartListsTheDemoProfile() {
		ProfileListActivity list = start().get();
		assertEquals(Arrays.asList("demo"), rows(list));
		// Only the demo is stored, yet nothing is started, unlike the single-profile start tested
		// below.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void newProfileIsSavedAndListed() {
		ActivityController<ProfileListActivity> list = start();
		shadowOf(list.get()).clickMenuItem(R.id.action_new);
		ProfileFormActivity form = next(list);
		assertEquals("New profile", form.getTitle());
		assertEquals("80", ((EditText) form.findViewById(R.id.editTextPort)).getText().toString());
		fill(form, "office", "anna", "secret", "office.example");
		assertTrue(form.isFinishing());
		list.resume();
		assertEquals(Arrays.asList("demo", "office"), rows(list.get()));
	}

	@Test
	public void emptyFieldShowsErrorAndStoresNothing() {
		ActivityController<ProfileListActivity> list = start();
		shadowOf(list.get()).clickMenuItem(R.id.action_new);
		ProfileFormActivity form = next(list);
		fill(form, "office", "anna", "secret", "");
		assertEquals("Please complete all fields.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(form.isFinishing());
		// Only the demo profile is stored; the rejected profile was not added.
		assertEquals(1, new Controller(form).getProfiles().size());
	}

	@Test
	public void editControlEditsThatProfile() {
		ActivityController<ProfileListActivity> list = start();
		long id = new Controller(app).getProfiles().get(0).id;
		ListView lv = list.get().getListView();
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.editButton).performClick();
		ProfileFormActivity form = next(list);
		assertEquals("Edit profile", form.getTitle());
		// The demo profile's stored host and port prefill the form.
		assertEquals("showcase.example", ((EditText) form.findViewById(R.id.editTextHost)).getText().toString());
		assertEquals("8000", ((EditText) form.findViewById(R.id.editTextPort)).getText().toString());
		fill(form, "showcase");
		list.resume();
		assertEquals(Arrays.asList("showcase"), rows(list.get()));
		// Saving the edit keeps the profile's id instead of adding a new profile.
		assertEquals(id, new Controller(app).getProfiles().get(0).id);
	}

	@Test
	public void removedRowIsDeleted() {
		ProfileListActivity list = start().get();
		((DragSortListView) list.getListView()).removeItem(0);
		// Running pending main-thread work lets the removal complete before the counts are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getListView().getCount());
		assertEquals(0, new Controller(app).getProfiles().size());
	}

	@Test
	public void droppedRowOrderIsStored() throws Exception {
		store(app, "a", "b", "c");
		ProfileListActivity list = start().get();
		((DragSortListView) list.getListView()).moveItem(0, 2);
		assertEquals(Arrays.asList("b", "c", "a"), rows(list));
		assertEquals(Arrays.asList("b", "c", "a"), rows(start().get()));
	}

	@Test
	public void tappedRowOpensTheWebView() {
		ProfileListActivity list = start().get();
		ListView lv = list.getListView();
		// Clicking row 0 must start WebviewActivity with that profile's id as a string extra.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(String.valueOf(new Controller(app).getProfiles().get(0).id), intent.getStringExtra("profile_id"));
	}

	@Test
	public void singleProfileStartOpensItStraightAway() throws Exception {
		Profile office = store(app, "office").get(0);
		// With exactly one stored profile, starting the list starts WebviewActivity at once.
		Intent intent = shadowOf(start().get()).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(String.valueOf(office.id), intent.getStringExtra("profile_id"));
	}
}
