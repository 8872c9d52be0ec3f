/*
 * Runs the whole download flow once and prints the screen after each step: it zips one level file
 * as this version's OBB, serves it, presses through the activity's dialogs, completes the
 * download, then extracts the OBB with ZipUtil and lists the extracted files. Output is printed
 * rather than checked; the only assertions are those inside waitFor.
 */
package com.zalrevio.utils;

import static com.zalrevio.utils.DownloadActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.DownloadService;
import stubs.GameServer;

/**
 * The start (README): the download screen in Robolectric against the game server's stand-in, pressed
 * as a user would, then the OBB extracted as the game does after the restart. The test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A fresh temporary folder that nothing deletes afterwards, so the printed path can still
		// be looked at after the run.
		File serverFolder = Files.createTempDirectory("game-server").toFile();
		File obb = new File(InitStartUtil.getAPKExpansionFiles(app, "obb"));
		// Named as the OBB this app version expects, so obb.jsp answers "<url>;0".
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(serverFolder, obb.getName())))) {
			out.putNextEntry(new ZipEntry("assets/levels/level1.txt"));
			out.write("The first level of the game".getBytes());
		}
		GameServer server = new GameServer(serverFolder);
		System.out.println("Game server stand-in serves " + serverFolder);

		// Wi-Fi is not set, so the first dialog is the Wi-Fi warning; the first press passes it
		// and the second presses Download in "Packet download".
		Robolectric.buildActivity(DownloadActivity.class).setup();
		show("Start");
		press();
		show("Pressed Download");
		press();
		// The id is saved only once the activity has enqueued the download.
		waitFor(() -> app.getSharedPreferences("download", Context.MODE_PRIVATE).getLong("downloadId", 0) != 0);
		show("Pressed Download, download " + DownloadActivity.downId + " of " + DownloadActivity.downUrl + " enqueued");
		// Writes the served zip to the temporary file and broadcasts completion, after which the
		// file becomes the OBB.
		DownloadService.download(app, DownloadActivity.downId);
		// The button is enabled once the download has finished.
		waitFor(() -> DownloadActivity.mRestart.isEnabled());
		show("Download service done");
		System.out.println("OBB: " + obb + ", " + obb.length() + " bytes");
		// Stops the progress timer and the server before extraction, which needs neither.
		DownloadActivity.myTimer.cancel();
		server.stop();

		File dest = new File(serverFolder, "extracted");
		// The handler runs on the main looper and prints every message extraction sends.
		ZipUtil.unZipFileWithProgress(obb, dest.getPath(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("Handler message " + msg.what + " " + msg.getData());
			}
		}, false);
		// The lock file appears in the target folder once extraction has succeeded, as ZipUtilTest
		// also checks.
		waitFor(() -> new File(dest, "xcgameunZipFile.lock").exists());
		// Delivers the handler messages still queued so they are printed.
		shadowOf(Looper.getMainLooper()).idle();
		// Files.walk keeps directories open until its stream is closed, hence the try block.
		try (Stream<java.nio.file.Path> files = Files.walk(dest.toPath())) {
			files.filter(Files::isRegularFile).forEach(f -> System.out.println("Extracted " + f));
		}
	}

	private static void press() {
		DownloadActivityTest.click(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Prints both texts, the bar percentage, the button text and state, and the latest dialog only
	 * while it is showing.
	 */
	private static void show(String step) {
		System.out.println("== " + step);
		System.out.println("  " + DownloadActivity.mTextView1.getText());
		System.out.println("  " + DownloadActivity.mTextView2.getText() + " [bar " + DownloadActivity.mProgressBar.getProgress()
				+ "%] [" + DownloadActivity.mRestart.getText() + (DownloadActivity.mRestart.isEnabled() ? "]" : ", disabled]"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
					+ " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
	}
}
