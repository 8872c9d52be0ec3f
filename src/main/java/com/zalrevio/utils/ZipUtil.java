/*
 * Extracts a zip archive into a directory on a background thread, removing an "assets/" prefix
 * from entry names and skipping entries whose resolved path leaves the destination. One method
 * reports start, progress, completion and errors to a Handler. The other polls once a second for
 * the destination folder and reports nothing. Both write xcgameunZipFile.lock into the destination
 * after the last entry, and the polling method stops once that file exists.
 */
package com.zalrevio.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * zip解压类
 * 
 */
public class ZipUtil {

	private static final String password = "YOUR_PASSWORD";

	/**
	 * Returns at once and extraction runs on a new thread; results arrive only as Handler
	 * messages, and nothing is extracted when handler is null.
	 */
	public static void unZipFileWithProgress(final File zipFile,
			final String filePath, final Handler handler,
			final boolean isDeleteZip) {
		File destDir = new File(filePath); // 获取解zip压目标文件
		if (!destDir.exists()) {

			destDir.mkdirs(); // 如果zip文件夹不存在则创建
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {

				int filesDone = 0;
				try {

					if (handler != null) {
						// 10000: 开始解压, 10001: 进度, 10002: 完成, 10003: 出错
						handler.sendEmptyMessage(10000);
						ZipInputStream inZip = new ZipInputStream(
								new FileInputStream(zipFile));
						ZipEntry zipEntry;
						String szName = "";
						long startTime = new Date().getTime();
						// The trailing separator keeps a sibling such as /data/app2 from passing
						// the prefix test for /data/app.
						String destPath = new File(filePath).getCanonicalPath()
								+ File.separator;
						while ((zipEntry = inZip.getNextEntry()) != null) {

							szName = zipEntry.getName();
							if (zipEntry.isDirectory()) { // 创建解压文件夹

								szName = szName.substring(0, szName.length() - 1);
								// Together with the trailing-slash removal, "assets/img/" becomes
								// "img" on Android, where the separator is "/", so the folder
								// lands directly under the destination.
								szName = szName.replace("assets"
										+ File.separator, "");
								File folder = new File(filePath + File.separator
										+ szName);
								// 跳过指向目标文件夹之外的条目
								if (!(folder.getCanonicalPath() + File.separator)
										.startsWith(destPath)) {
									continue;
								}

								folder.mkdirs();
							} else {

								szName = szName
										.replace("assets" + File.separator, "");
								// A name like "../evil.txt" resolves to the destination's parent,
								// fails the prefix test and is skipped; no separator is appended
								// here because a file must lie strictly inside.
								File file = new File(filePath + File.separator
										+ szName);
								// 跳过指向目标文件夹之外的条目
								if (!file.getCanonicalPath().startsWith(destPath)) {
									continue;
								}

								File fileParent = file.getParentFile();
								if (!fileParent.exists()) {
									fileParent.mkdirs();
								}

								file.createNewFile();
								// 获取文件的OutputStream

								FileOutputStream out = new FileOutputStream(
										file);
								int len;
								byte[] buffer = new byte[1024];
								// read returns -1 at the end of the current entry, not the
								// archive, so this loop copies exactly one file.
								while ((len = inZip.read(buffer)) != -1) {
									out.write(buffer, 0, len);
									out.flush();
								}
								out.close();

								// 更新当前解压进度
								filesDone++;
								// A report goes out only after a file finishes and more than a
								// second has passed since the last one; the value is a running
								// file count, e.g. "50", not a percentage.
								if (new Date().getTime() - startTime > 1000) {
									Bundle bundle = new Bundle();

									bundle.putString("PERCENT", filesDone
											+ "");
									Message msg = new Message();
									msg.what = 10001;
									msg.setData(bundle);

									handler.sendMessage(msg);
									startTime = new Date().getTime();

								}

							}
						}
						inZip.close();

						File file = new File(filePath + File.separator
								+ "xcgameunZipFile.lock");
						file.createNewFile();
						handler.sendEmptyMessage(10002);

					}
				} catch (Exception e) {
					// Files written before the failure stay on disk.
					Bundle bundle = new Bundle();
					bundle.putString("ERROR", filePath + File.separator
							+ "AssetBundles" + " " + e.toString());
					Message msg = new Message();
					msg.what = 10003;
					msg.setData(bundle);
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Waits for filePath to exist, extracts once if the marker is absent, then exits on the next
	 * pass when it sees the marker; if the folder never appears, the thread keeps polling.
	 */
	public static void unZipFileWithService(Context context, final File zipFile,
			final String filePath, final boolean isDeleteZip) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// 等待目标文件夹出现，存在lock文件则结束
					while (true) {
						File destDir = new File(filePath);
						if (destDir.exists()) {
							File unZipFile = new File(filePath
									+ File.separator + "xcgameunZipFile.lock");
							if (unZipFile.exists()) {
								break;
							}
							if (!unZipFile.exists()) {

								ZipInputStream inZip = new ZipInputStream(
										new FileInputStream(zipFile));
								ZipEntry zipEntry;
								String szName = "";
								String destPath = destDir.getCanonicalPath()
										+ File.separator;
								while ((zipEntry = inZip.getNextEntry()) != null) {

									szName = zipEntry.getName();
									if (zipEntry.isDirectory()) { // 创建解压文件夹

										szName = szName.substring(0,
												szName.length() - 1);
										szName = szName.replace("assets"
												+ File.separator, "");
										File folder = new File(filePath
												+ File.separator + szName);
										// 跳过指向目标文件夹之外的条目
										if (!(folder.getCanonicalPath() + File.separator)
												.startsWith(destPath)) {
											continue;
										}

										folder.mkdirs();
									} else {

										szName = szName.replace("assets"
												+ File.separator, "");
										File file = new File(filePath
												+ File.separator + szName);
										// 跳过指向目标文件夹之外的条目
										if (!file.getCanonicalPath().startsWith(destPath)) {
											continue;
										}

										File fileParent = file.getParentFile();
										if (!fileParent.exists()) {
											fileParent.mkdirs();
										}

										file.createNewFile();
										// 获取文件的OutputStream

										FileOutputStream out = new FileOutputStream(
												file);
										int len;
										byte[] buffer = new byte[1024];
										while ((len = inZip.read(buffer)) != -1) {
											out.write(buffer, 0, len);
											out.flush();
										}
										out.close();

									}
								}
								inZip.close();

								File file = new File(filePath + File.separator
										+ "xcgameunZipFile.lock");
								file.createNewFile();
							}
						}
						// Also runs right after extraction, so the marker is found one second
						// later.
						Thread.sleep(1000);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
}
