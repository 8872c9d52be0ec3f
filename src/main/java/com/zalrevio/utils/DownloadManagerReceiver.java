/*
 * Handles DownloadManager broadcasts and logs notification clicks. When a download completes and
 * its id matches the stored "downloadId", it checks that the task succeeded. It then renames the
 * temporary file to the expansion file and starts the app's launch activity again.
 */
package com.zalrevio.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;

public class DownloadManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			System.out.println("用户点击了通知");
		} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			System.out.println("下载完成");
			// A missing extra gives -1; a stored id of 0 or an id from another task won't match,
			// so those broadcasts are ignored.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (context.getSharedPreferences("download", Context.MODE_PRIVATE).getLong("downloadId", 0) == downloadId) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				Cursor c = manager.query(query);
				// Stays -1 when the task row no longer exists, which skips the rename.
				int status = -1;
				if (c.moveToFirst()) {
					status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				}
				c.close();
				if (status == DownloadManager.STATUS_SUCCESSFUL) {// 当前任务为下载成功
					// 将临时文件改名为数据包并重启程序
					try {
						String obb = InitStartUtil.getAPKExpansionFiles(context, "obb");
						String temp = InitStartUtil.getAPKExpansionFiles(context, "temp");
						File oldFile = new File(temp);
						File newFile = new File(obb);
						// Moves the temp path onto the obb path that DownloadActivity checks for
						// on start.
						oldFile.renameTo(newFile);
						Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

						// CLEAR_TOP clears any activities above an existing instance of the launch
						// activity in its task.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
