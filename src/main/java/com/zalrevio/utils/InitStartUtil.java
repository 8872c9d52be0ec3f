/*
 * Builds the paths of the game's expansion (OBB) file and its in-progress download file, checks
 * whether the active network is Wi-Fi, enqueues the new game installer with the system
 * DownloadManager, and shows a download-failure dialog. showUpdate reads its URL from
 * DownloadActivity.downUrl, so that field must be set before it is called. Both user-facing
 * methods pick their text from the default locale's country: CN gets simplified Chinese, TW and HK
 * traditional Chinese, and any other country, including an empty one, gets English.
 */
package com.zalrevio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * 数据包下载的公共方法
 */
public class InitStartUtil {
	// 数据包目录：sd卡根目录 + EXP_PATH + 包名
	public static final String EXP_PATH = "/Android/obb/";

	/**
	 * "obb": 数据包 main.<versionCode>.<包名>.obb; "temp": 下载中的临时文件，下载完成后改名为数据包
	 */
	public static String getAPKExpansionFiles(Context context, String type) throws Exception {
		String packageName = context.getPackageName();
		// The installed versionCode is part of the file name, so each app version looks for its
		// own OBB; getPackageInfo can throw NameNotFoundException, which the throws clause passes
		// on.
		int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		// Example: package com.example at version 7 gives <external
		// storage>/Android/obb/com.example/main.7.com.example.obb.
		String obb = Environment.getExternalStorageDirectory() + EXP_PATH + packageName + File.separator
				+ "main." + versionCode + "." + packageName + ".obb";
		// Any other type, null included, returns the OBB path; calling equals on the literal keeps
		// a null type from throwing.
		if ("temp".equals(type)) {
			// The temporary file is the OBB path plus ".download", in the same folder as the OBB.
			return obb + ".download";
		}
		return obb;
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active; that case, mobile data and
		// any other type all return false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 游戏需要更新：下载新的游戏安装包到【下载管理】，下载完成后用户点击通知安装
	 */
	public static void showUpdate(Activity activity) {
		String umsg = "The new game is downloading";
		String country = Locale.getDefault().getCountry();
		if(country.equals("CN")) {
			umsg = "正在下载新版游戏";
		}
		if( country.equals("TW") || country.equals("HK") ) {
			umsg = "正在下載新版遊戲";
		}

		Uri uri = Uri.parse(DownloadActivity.downUrl);
		DownloadManager.Request down = new DownloadManager.Request(uri);
		// The notification stays up while downloading and after completion, so the user can tap it
		// to open the finished file.
		down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The package-archive MIME type lets the system open the downloaded file as an installable
		// app.
		down.setMimeType("application/vnd.android.package-archive");
		// The file keeps the URL's last path segment, e.g. .../com.example.apk is saved as
		// Download/com.example.apk.
		down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
		((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(down);
		Toast.makeText(activity, umsg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 下载出错：在UI线程提示，返回键被屏蔽，所以提供退出按钮
	 */
	public static void showDownloadError(final Activity activity) {
		// Callers may be on a background thread; the dialog has to be built and shown on the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String etitle = "Download failed";
				String emsg = "The data packet download failed, please check the network and restart the game.";
				String quit = "Exit";
				String country = Locale.getDefault().getCountry();
				if(country.equals("CN")) {
					etitle = "下载失败";
					emsg = "数据包下载失败，请检查网络后重启游戏。";
					quit = "退出";
				}
				if( country.equals("TW") || country.equals("HK") ) {
					etitle = "下載失敗";
					emsg = "數據包下載失敗，請檢查網絡後重啟遊戲。";
					quit = "退出";
				}
				// Not cancelable, so neither the back key nor a tap outside closes it; Exit is its
				// only button.
				new AlertDialog.Builder(activity).setTitle(etitle).setCancelable(false).setMessage(emsg)
						.setNegativeButton(quit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Ends the whole process rather than just finishing the activity.
								System.exit(0);
							}
						}).create().show();
			}
		});
	}
}
