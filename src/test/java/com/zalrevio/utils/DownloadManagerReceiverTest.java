/*
 * Sends ACTION_DOWNLOAD_COMPLETE broadcasts by hand and checks when the temporary download becomes
 * the OBB and the download screen is started again. setUp does what the activity does before a
 * download: it creates the temporary file, enqueues a request for it and saves the request id in
 * preferences. complete sets a status on that request and then broadcasts a chosen id, so a test
 * can vary the id and the status separately.
 */
package com.zalrevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private DownloadManager manager;
	private File obb;
	private File temp;
	private long id;

	@Before
	public void setUp() throws Exception {
		obb = new File(InitStartUtil.getAPKExpansionFiles(app, "obb"));
		temp = new File(InitStartUtil.getAPKExpansionFiles(app, "temp"));
		temp.getParentFile().mkdirs();
		temp.createNewFile();
		manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Nothing fetches this URL; only the request's id, destination and status matter here.
		id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://game-server.example/"
				+ obb.getName())).setDestinationUri(Uri.fromFile(temp)));
		// commit writes synchronously, so the saved id is there before any broadcast is sent.
		app.getSharedPreferences("download", Context.MODE_PRIVATE).edit().putLong("downloadId", id).commit();
	}

	private void complete(long completedId, int status) {
		// The status is always set on setUp's request, whatever id the broadcast carries, so a
		// mismatched id is tested on its own.
		shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
		send(completedId);
	}

	private void send(long completedId) {
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, completedId));
		// Running the main looper delivers the broadcast to its receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void successfulDownloadBecomesTheObbAndRestartsTheApp() {
		// With the static id cleared, the only link to the download is the id saved in
		// preferences.
		DownloadActivity.downId = 0; // the app's process was ended while the download went on
		complete(id, DownloadManager.STATUS_SUCCESSFUL);
		assertTrue(obb.exists());
		assertFalse(temp.exists());
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void otherDownloadOrStatusLeavesTheTempFile() {
		// Three cases, none of which may move the file or start an activity: a different id, a
		// failed status, and a request that no longer exists.
		complete(id + 1, DownloadManager.STATUS_SUCCESSFUL);
		complete(id, DownloadManager.STATUS_FAILED);
		manager.remove(id); // cancelled from the notification
		send(id);
		assertTrue(temp.exists());
		assertFalse(obb.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
