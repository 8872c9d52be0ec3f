/*
 * Checks ZipUtil's two extraction calls on a small OBB. Messages arrive through a handler on the
 * main looper and are copied with Message.obtain, since the looper recycles the original after
 * handling it; whats lists their what codes in order. Success must send 10000 then 10002, put the
 * contents of assets/ directly under the target, skip an entry with a ../ path and leave a lock
 * file; a missing zip must send 10000 then 10003 with the error text and leave no lock; the
 * service call must wait for the target folder to exist.
 */
package com.zalrevio.utils;

import static com.zalrevio.utils.DownloadActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
		}
	};

	/** An OBB with a folder and a file under "assets/", and an entry that escapes the target. */
	private File obb() throws Exception {
		File zip = folder.newFile("main.obb");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// A directory entry, marked by the trailing slash.
			out.putNextEntry(new ZipEntry("assets/data/"));
			out.putNextEntry(new ZipEntry("assets/data/a.txt"));
			out.write("abc".getBytes());
			// Written as named, this would land beside the target folder, not inside it.
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write("x".getBytes());
		}
		return zip;
	}

	private List<Integer> whats() {
		List<Integer> whats = new ArrayList<>();
		for (Message msg : messages) {
			whats.add(msg.what);
		}
		return whats;
	}

	@Test
	public void progressExtractsInsideTheTarget() throws Exception {
		File dest = new File(folder.getRoot(), "dest");
		ZipUtil.unZipFileWithProgress(obb(), dest.getPath(), handler, false);
		// Extraction reports through the handler, so waitFor keeps the main looper running until
		// 10002 arrives.
		waitFor(() -> whats().contains(10002));
		assertEquals(List.of(10000, 10002), whats());
		// The entry assets/data/a.txt is found at dest/data/a.txt, without the assets/ prefix.
		assertEquals("abc", Files.readString(new File(dest, "data/a.txt").toPath()));
		assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
		assertTrue(new File(dest, "xcgameunZipFile.lock").exists());
	}

	@Test
	public void progressReportsAMissingZip() throws Exception {
		File dest = new File(folder.getRoot(), "dest");
		ZipUtil.unZipFileWithProgress(new File(folder.getRoot(), "none.obb"), dest.getPath(), handler, false);
		waitFor(() -> whats().contains(10003));
		assertEquals(List.of(10000, 10003), whats());
		// The message's data carries the failure under "ERROR", here the text of a
		// FileNotFoundException.
		assertTrue(messages.get(1).getData().getString("ERROR").contains("FileNotFoundException"));
		// The lock is written only after a successful extraction.
		assertFalse(new File(dest, "xcgameunZipFile.lock").exists());
	}

	@Test
	public void serviceWaitsForTheTargetFolder() throws Exception {
		File dest = new File(folder.getRoot(), "dest");
		ZipUtil.unZipFileWithService(null, obb(), dest.getPath(), false);
		Thread.sleep(1500);
		// After 1.5 s nothing has been created, so the call is waiting for the folder, not making
		// it.
		assertFalse(dest.exists());
		// Once the folder exists, extraction goes ahead and ends with the lock file.
		dest.mkdirs();
		waitFor(() -> new File(dest, "xcgameunZipFile.lock").exists());
		assertEquals("abc", Files.readString(new File(dest, "data/a.txt").toPath()));
		assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
	}
}
