package com.ixvevo.x.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import at.anext.xweb.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Plays the web app's part: page events and xweb:// links into the activity's own WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

	private static final String PAGE = "http://h:81/xweb/index.html";
	private ActivityController<WebviewActivity> web;
	private WebView webView;
	private WebViewClient client;

	/** The single-profile start goes straight to the web view. */
	@Before
	public void startWithOneProfile() throws Exception {
		// Reuses the list test's store reset and seeding, so the one profile has user anna,
		// password pa"ss, host h and port 81.
		new ProfileListActivityTest().clearStore();
		ProfileListActivityTest.store(RuntimeEnvironment.getApplication(), "office");
		Intent intent = shadowOf(Robolectric.buildActivity(ProfileListActivity.class).setup().get()).getNextStartedActivity();
		web = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
		webView = web.get().findViewById(R.id.webView);
		// The activity's own client, read back through the shadow, receives the page callbacks the
		// tests send.
		client = shadowOf(webView).getWebViewClient();
	}

	private String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private void assertShown(int id) {
		for (int view : new int[] { R.id.webView, R.id.loadingContainer, R.id.reconnectContainer }) {
			// Exactly the given container must be VISIBLE and both others INVISIBLE.
			assertEquals(view == id ? View.VISIBLE : View.INVISIBLE, web.get().findViewById(view).getVisibility());
		}
	}

	private void idle(int seconds) {
		// Advances the main looper's clock, running tasks that fall due within that many seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void login(String result) {
		client.onPageStarted(webView, PAGE, null);
		client.onPageFinished(webView, PAGE);
		// Finishing the page injects script marking it as running inside the app.
		assertTrue(lastUrl().startsWith("javascript: window.isApp = true;"));
		client.shouldOverrideUrlLoading(webView, "xweb://init");
		// The quote in pa"ss arrives escaped as \" inside the JavaScript string.
		assertEquals("javascript: app.login(\"anna\", \"pa\\\"ss\");", lastUrl());
		client.shouldOverrideUrlLoading(webView, "xweb://login-callback:" + result);
		// One second lets delayed work that follows the callback run.
		idle(1);
	}

	private void assertDialogCloses(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A zero-length idle runs only what is already due after the click.
		idle(0);
		assertTrue(web.get().isFinishing());
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 400 × 50 ms = 20 s of real time, idling the looper after each sleep so
		// posted updates take effect.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void loadsTheProfilesPageBehindTheLoadingView() {
		assertEquals(PAGE, lastUrl());
		assertShown(R.id.loadingContainer);
		assertTrue((web.get().getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0); // else the http page is blocked
	}

	@Test
	public void unknownProfileClosesTheActivity() {
		// Ids are save times in ms, so no stored profile has id 1.
		Intent intent = new Intent(web.get(), WebviewActivity.class).putExtra("profile_id", "1");
		// create() alone must already finish the activity.
		assertTrue(Robolectric.buildActivity(WebviewActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void loginShowsTheWebApp() {
		login("true");
		assertShown(R.id.webView);
	}

	@Test
	public void failedLoginShowsErrorAndOkCloses() {
		login("false");
		assertDialogCloses("Invalid username or password.");
	}

	@Test
	public void noInitWithinSevenSecondsShowsConnectError() {
		// Six seconds pass without a dialog and the seventh brings it, which fixes the timeout at
		// seven seconds from start.
		idle(6);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idle(1);
		assertDialogCloses("Can not connect to host h.");
	}

	@Test
	public void expiredSessionCountsDownAndReloads() throws Exception {
		login("true");
		client.shouldOverrideUrlLoading(webView, "xweb://session-expired");
		assertShown(R.id.reconnectContainer);
		TextView text = web.get().findViewById(R.id.textViewReconnect);
		waitFor(() -> text.getText().length() > 0);
		// The first text shown counts down from 14.
		assertEquals("Session expired. Reconnecting in 14 seconds.", text.getText().toString());
		web.pause();
		assertTrue(lastUrl().startsWith("javascript: app.login(")); // nothing unregistered while expired
		// Once the countdown ends, the profile's page is loaded again.
		waitFor(() -> PAGE.equals(lastUrl()));
		assertShown(R.id.loadingContainer);
	}

	@Test
	public void closingDuringCountdownStopsTheReconnect() throws Exception {
		login("true");
		client.shouldOverrideUrlLoading(webView, "xweb://session-expired");
		web.pause().stop().destroy();
		// 16 s of real time outlasts the countdown, which starts at 14 seconds.
		Thread.sleep(16000);
		idle(0);
		assertTrue(lastUrl().startsWith("javascript: app.login(")); // no reload after the screen is gone
	}

	@Test
	public void logoutClosesTheActivity() {
		client.shouldOverrideUrlLoading(webView, "xweb://logout");
		// The activity finishes at once, without any login.
		assertTrue(web.get().isFinishing());
	}

	@Test
	public void pauseUnregistersAndResumeReloads() {
		login("true");
		web.pause();
		assertEquals("javascript: app.unregisterUpdates();", lastUrl());
		web.resume();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		assertShown(R.id.loadingContainer);
	}
}
