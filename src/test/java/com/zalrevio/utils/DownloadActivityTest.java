/*
 * Drives DownloadActivity under Robolectric against the local GameServer and the DownloadService
 * shadow, checking its dialogs, the requests it gives DownloadManager, the progress text and the
 * resulting OBB file. The activity keeps its views, URL, id and timer in static fields, so setUp
 * clears them and tearDown cancels any timer and server a test started. startDownload is the
 * shared path into a download: it serves files from a temporary folder, reports Wi-Fi, builds the
 * activity and presses the positive dialog button. Work the activity does on other threads posts
 * back to the main looper, which waitFor keeps running until the expected state appears.
 */
package com.zalrevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.DownloadService;
import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	/**
	 * Root folder the GameServer answers from; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private GameServer server;

	@Before
	public void setUp() {
		// The activity keeps these in static fields, which outlive a test.
		DownloadActivity.downUrl = null;
		DownloadActivity.ifUdate = null;
		DownloadActivity.downId = 0;
		// With the timer cleared here, tearDown cancels only a timer started during the current
		// test.
		DownloadActivity.myTimer = null;
	}

	@After
	public void tearDown() {
		// Stops the progress timer a test's activity started so it does not keep running into the
		// next test.
		if (DownloadActivity.myTimer != null) {
			DownloadActivity.myTimer.cancel();
		}
		if (server != null) {
			server.stop();
		}
		// Tests switch the default locale to check translated text; resetting to US keeps the
		// following tests on English strings.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void startScreenAsksBeforeDownloading() throws Exception {
		// An empty file at the expected OBB path is enough for the activity to treat the data as
		// already present: it shows no dialog and keeps the screen on.
		File obb = new File(InitStartUtil.getAPKExpansionFiles(app, "obb"));
		obb.getParentFile().mkdirs();
		obb.createNewFile();
		Locale.setDefault(Locale.TAIWAN);
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// TAIWAN locale, so the text is traditional Chinese and the button reads 退出.
		assertTrue(DownloadActivity.mTextView1.getText().toString().startsWith("正在下載"));
		assertEquals("退出", DownloadActivity.mRestart.getText().toString());
		assertFalse(DownloadActivity.mRestart.isEnabled());
		// onKeyDown returns true for back, meaning the key is consumed and the screen stays.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		// With the OBB gone and the network not yet Wi-Fi, the first dialog is the Wi-Fi warning,
		// and its positive button moves on to "Packet download".
		obb.delete();
		Locale.setDefault(Locale.US);
		Robolectric.buildActivity(DownloadActivity.class).setup();
		assertEquals("The current network is not WIFI", dialogTitle());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Packet download", dialogTitle());

		setWifi();
		// reset drops the earlier dialogs, so the title read next belongs to the activity built
		// below, which on Wi-Fi skips the warning.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(DownloadActivity.class).setup();
		assertEquals("Packet download", dialogTitle());
	}

	@Test
	public void downloadPutsTheObbInPlace() throws Exception {
		File obb = new File(InitStartUtil.getAPKExpansionFiles(app, "obb"));
		String temp = InitStartUtil.getAPKExpansionFiles(app, "temp");
		// Three bytes served as the OBB, checked again as the final file length.
		long id = startDownload(new byte[] { 1, 2, 3 });
		ShadowRequest request = shadowOf(downloads().getRequest(id));
		// The URL comes from the server's "<url>;0" answer, and the destination is the temporary
		// path, not the OBB itself.
		assertEquals(GameServer.URL + obb.getName(), request.getUri().toString());
		assertEquals(temp, request.getDestination().getPath());
		// A plain visible notification, unlike the game update, which uses
		// VISIBILITY_VISIBLE_NOTIFY_COMPLETED.
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, request.getNotificationVisibility());

		// Fetches from the server, writes the temporary file, marks the request successful and
		// broadcasts completion; the file then ends up as the OBB, so it has 3 bytes and the
		// temporary one is gone.
		DownloadService.download(app, id);
		waitFor(() -> "100% Download completed".equals(text2()));
		assertTrue(DownloadActivity.mRestart.isEnabled());
		assertEquals(3, obb.length());
		assertFalse(new File(temp).exists());
	}

	@Test
	public void resumeShowsTheSavedDownload() throws Exception {
		long id = startDownload(new byte[] { 1 });
		// A size ending in "M" shows the timer has run at least once; cancelling it keeps it from
		// overwriting the sizes set below.
		waitFor(() -> text2().endsWith("M"));
		DownloadActivity.myTimer.cancel();
		ShadowRequest request = shadowOf(downloads().getRequest(id));
		// 4 << 20 is 4 MiB total and 1 << 20 is 1 MiB done, so a new activity reading the saved id
		// shows 1/4 = 25% as "1.0M/4.0M".
		request.setTotalSize(4 << 20);
		request.setBytesSoFar(1 << 20);

		Robolectric.buildActivity(DownloadActivity.class).setup();
		waitFor(() -> "25% 1.0M/4.0M".equals(text2()));
		assertEquals(25, DownloadActivity.mProgressBar.getProgress());

		// A download cancelled from its notification leaves the saved id without a row.
		Throwable[] crash = new Throwable[1];
		// An exception on another thread would not fail this test directly; the handler stores it
		// for the assertNull below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
		Robolectric.buildActivity(DownloadActivity.class).setup();
		// Gives the new activity's work on the removed id time to run before the handler is
		// removed.
		Thread.sleep(200);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
	}

	@Test
	public void updateDownloadsTheNewGame() throws Exception {
		// A <package>.apk in the folder makes obb.jsp answer "<url>;1", the update case, which
		// takes precedence over an OBB.
		Files.write(new File(folder.getRoot(), app.getPackageName() + ".apk").toPath(), new byte[] { 1 });
		startDownload(null);
		waitFor(() -> "The new game is downloading".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(text2().startsWith("After downloading the game, please click the download completion notification"));
		assertTrue(DownloadActivity.mRestart.isEnabled());
		// Id 1 because DownloadService numbers downloads from 1 and this is the only request.
		ShadowRequest request = shadowOf(downloads().getRequest(1));
		assertEquals(GameServer.URL + app.getPackageName() + ".apk", request.getUri().toString());
		assertTrue(request.getDestination().getPath().endsWith("/Download/" + app.getPackageName() + ".apk"));
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
	}

	@Test
	public void nothingToDownloadShowsTheError() throws Exception {
		// The folder is empty, so obb.jsp answers with an empty body; the activity must show the
		// failure dialog and enqueue nothing.
		startDownload(null);
		waitFor(() -> "Download failed".equals(dialogTitle()));
		assertEquals(0, downloads().getRequestCount());
	}

	/** Serves the OBB (when given) and presses Download in "Packet download"; returns the saved id. */
	private long startDownload(byte[] obb) throws Exception {
		// The served file is named exactly as obb.jsp looks for it with this app's version code.
		if (obb != null) {
			String name = new File(InitStartUtil.getAPKExpansionFiles(app, "obb")).getName();
			Files.write(new File(folder.getRoot(), name).toPath(), obb);
		}
		// GameServer also points the JVM's HTTP proxy at itself, so requests to
		// game-server.example reach it.
		server = new GameServer(folder.getRoot());
		setWifi();
		Robolectric.buildActivity(DownloadActivity.class).setup();
		click(AlertDialog.BUTTON_POSITIVE);
		if (obb != null) {
			// The id is saved only after the activity has asked the server and enqueued the
			// download, which happens off the main thread.
			waitFor(() -> savedId() != 0);
		}
		// With no OBB served nothing waits, so this can still be 0.
		return savedId();
	}

	private long savedId() {
		// The same preferences file and key the app uses; 0 means no download, as DownloadService
		// never hands out id 0.
		return app.getSharedPreferences("download", Context.MODE_PRIVATE).getLong("downloadId", 0);
	}

	private void setWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected TYPE_WIFI network, which makes InitStartUtil.isWifi return true.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	static String text2() {
		return DownloadActivity.mTextView2.getText().toString();
	}

	static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null before any dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the tasks the click posted, so its effects are visible when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms make the ten seconds; each round lets other threads progress, then
		// runs what they posted to the main looper, and the assert below fails the test if the
		// condition never holds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
