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

	@Before
	public void setUp() throws Exception {
		obb = new File(InitStartUtil.getAPKExpansionFiles(app, "obb"));
		temp = new File(InitStartUtil.getAPKExpansionFiles(app, "temp"));
		temp.getParentFile().mkdirs();
		temp.createNewFile();
		manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadActivity.downId = manager.enqueue(new DownloadManager.Request(Uri.parse("http://game-server.example/"
				+ obb.getName())).setDestinationUri(Uri.fromFile(temp)));
	}

	private void complete(long id, int status) {
		shadowOf(shadowOf(manager).getRequest(DownloadActivity.downId)).setStatus(status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void successfulDownloadBecomesTheObbAndRestartsTheApp() {
		complete(DownloadActivity.downId, DownloadManager.STATUS_SUCCESSFUL);
		assertTrue(obb.exists());
		assertFalse(temp.exists());
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void otherDownloadOrStatusLeavesTheTempFile() {
		complete(DownloadActivity.downId + 1, DownloadManager.STATUS_SUCCESSFUL);
		complete(DownloadActivity.downId, DownloadManager.STATUS_FAILED);
		assertTrue(temp.exists());
		assertFalse(obb.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
