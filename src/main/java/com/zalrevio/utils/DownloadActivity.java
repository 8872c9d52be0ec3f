/*
 * Downloads a missing expansion data file through the system DownloadManager and shows its
 * progress on a screen built in code. onCreate builds the views and, when the obb file is absent,
 * asks for confirmation before calling down(). Off Wi-Fi it asks once more first. down() confirms
 * again, then on a worker thread fetches a "address;flag" reply from a server and either shows an
 * update prompt or queues a download into a temporary file. The task id is kept in the "download"
 * preferences so onResume, updateViews and DownloadManagerReceiver all follow the same task. The
 * static view, id and timer fields are shared between the UI thread, the worker and the timer
 * thread.
 */
package com.zalrevio.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public class DownloadActivity extends Activity {
	private SharedPreferences mSharedPreference;
	/**
	 * Download address taken from the server reply; while it is non-empty, down() skips the server
	 * request and reuses it.
	 */
	public static String downUrl;
	/**
	 * Second field of the server reply; the value "1" sends down() to the update prompt instead of
	 * starting a download.
	 */
	public static String ifUdate;
	/**
	 * DownloadManager task id, with 0 meaning none recorded; it mirrors "downloadId" in the
	 * "download" preferences.
	 */
	public static long downId = 0;
	public static Activity cxt = null;
	public static TextView mTextView1 = null;
	public static TextView mTextView2 = null;
	public static ProgressBar mProgressBar = null;// 进度条
	public static Button mRestart = null;
	/**
	 * Polling timer created by updateViews; the old one is cancelled before a new one is made, so
	 * this class runs one poller at a time.
	 */
	public static Timer myTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this window is visible during the download.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LinearLayout mLinearLayout = new LinearLayout(this);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
		        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		mTextView1 = new TextView(this);
		mTextView2 = new TextView(this);
		mRestart = new Button(this);

		mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); // 进度条

		mLinearLayout.addView(mTextView1, mLayoutParams);
		mLinearLayout.addView(mTextView2, mLayoutParams);
		mLinearLayout.addView(mProgressBar, mLayoutParams);
		mLinearLayout.addView(mRestart, mLayoutParams);
		setContentView(mLinearLayout);

		cxt = this;

		String tsg = "Downloading the game package file is required to restart the game after the download is complete. Download progress:";
		String exsg = "Exit";
		// The country code picks the texts: "CN" gives simplified Chinese, "TW" or "HK" gives
		// traditional Chinese, and anything else keeps English.
		String country = Locale.getDefault().getCountry();

		if(country.equals("CN")) {
			tsg = "正在下载游戏数据包文件，下载完成之后需要重启游戏。下载进度：";
			exsg = "退出";
		}

		if( country.equals("TW") || country.equals("HK") ) {
			tsg = "正在下載遊戲更新文件，下載完成之後需要安裝遊戲。下載進度：";
			exsg = "退出";
		}

		mTextView1.setText(tsg);
		mRestart.setText(exsg);

		// 点击则退出游戏.
		mRestart.setEnabled(false);  // 按钮开始时是禁用的，下载完毕后可点
		mRestart.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// System.exit ends the whole process, not just this activity.
				System.exit(0);
			}
		});

		try {
			// If the expansion file already exists, nothing is queued and the screen only shows
			// its static texts.
			String obb = InitStartUtil.getAPKExpansionFiles(this, "obb");
			File file = new File(obb);
			if (!file.exists()) { // 如果没有数据包
				// 数据包存在则不需要下载。
				if (!InitStartUtil.isWifi(this)) {// 如果当前网络不是wifi状态、提示用户确认是否下载
					String stitle = "The current network is not WIFI";
					String smessage = "The current network is not WIFI state,Are you sure to download?";
					String download = "Download";
					String quit = "Exit";

					if(country.equals("CN")) {
						stitle = "当前网络不是WIFI";
						smessage = "当前网络不是WIFI状态确定下载吗？";
						download = "下载";
						quit = "退出";
					}

					if( country.equals("TW") || country.equals("HK") ) {
						stitle = "當前網絡不是WIFI";
						smessage = "當前網絡不是WIFI狀態確定下載嗎？";
						download = "下載";
						quit = "退出";
					}

					final Dialog mDialog = new AlertDialog.Builder(this).setTitle(stitle).setCancelable(false).setMessage(smessage) // 提示消息
							.setPositiveButton(download, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									down();
								}
							}).setNegativeButton(quit, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									System.exit(0);
								}
							}).create();
					mDialog.show();
				} else {
					down();
				}
			}
		} catch (Exception e) {
			// Failures are only printed; the page stays up with the exit button disabled.
			e.printStackTrace();
		}
	}

	/**
	 * The back key is swallowed so the page can't be left that way; other keys get default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 恢复已有下载任务的进度显示
		try {
			// Runs after onCreate as well as on return; a stored non-zero id resumes progress
			// polling for a download started earlier.
			mSharedPreference = getSharedPreferences("download", Activity.MODE_PRIVATE);
			downId = mSharedPreference.getLong("downloadId", 0);
			if (downId != 0) {
				updateViews(downId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 提示下载数据包，确认后在后台线程中获取下载地址并开始下载
	 */
	protected void down() {
		// Uses the same country rule as onCreate to choose the confirmation dialog texts.
		String dbtitle = "Packet download";
		String dbmessage = "The game needs to download the data packet, Are you sure to download?";
		String download = "Download";
		String quit = "Exit";
		String country = Locale.getDefault().getCountry();

		if(country.equals("CN")) {
			dbtitle = "数据包下载";
			dbmessage = "游戏缺少数据包确定下载吗？";
			download = "下载";
			quit = "退出";
		}

		if( country.equals("TW") || country.equals("HK") ) {
			dbtitle = "數據包下載";
			dbmessage = "遊戲缺少數據包確定下載嗎？";
			download = "下載";
			quit = "退出";
		}

		final Dialog mDialog = new AlertDialog.Builder(this).setTitle(dbtitle).setCancelable(false).setMessage(dbmessage) // 提示消息
				.setPositiveButton(download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The network request and DownloadManager calls run off the UI thread;
						// view changes are posted back through runOnUiThread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								HttpURLConnection connection = null;
								try {
									String packageName = getPackageName();
									PackageManager pm = getPackageManager();
									PackageInfo pInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
									// The server is asked only when no address is cached, so a
									// later call reuses the first reply.
									if (downUrl == null || "".equals(downUrl)) {
										URL url = new URL("http://game-server.example/obb.jsp" 
												+ "?package=" + packageName 
												+ "&version_code=" + pInfo.versionCode
												+ "&country=" + country);
										connection = (HttpURLConnection) url.openConnection();
										connection.setRequestMethod("GET");
										connection.setConnectTimeout(10000);
										connection.setReadTimeout(10000);
										InputStream in = connection.getInputStream();// 下载
										BufferedReader reader = new BufferedReader(new InputStreamReader(in));
										String line;
										String result = "";
										// Reply lines are joined with no separator between them.
										while ((line = reader.readLine()) != null) {
											result += line;
										}
										// 返回格式：下载地址;是否更新
										if (result != null && !"".equals(result)) {
											result = result.trim();
											// The reply must split into exactly two parts, e.g.
											// "abc;0" gives downUrl "abc" and ifUdate "0"; any
											// other count leaves both fields unchanged.
											String[] split = result.split(";");
											if (split.length == 2) {
												downUrl = split[0];
												ifUdate = split[1];
											}
										}
									}
									// With the flag "1", an install hint is shown and the exit
									// button enabled, then InitStartUtil.showUpdate is called from
									// this worker thread.
									if ("1".equals(ifUdate)) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												String nmsg = "After downloading the game, please click the download completion notification or install the game in 【File explorer】 or 【Downloads Manager】";
												String country = Locale.getDefault().getCountry();
												if(country.equals("CN")) {
													nmsg = "下载游戏完成之后请点击下载完成通知或者到【文件管理】或者【下载管理】中安装游戏";
												}
												if( country.equals("TW") || country.equals("HK") ) {
													nmsg = "下載遊戲完成後請點擊下載完成通知或者到【文件管理】或者【下載管理】中安裝游戏";
												}
												mTextView2.setText(nmsg);
												mRestart.setEnabled(true);
											}
										});
										// prepare() gives this worker thread a message queue, and
										// loop() keeps processing it without returning until the
										// looper quits.
										Looper.prepare();
										InitStartUtil.showUpdate(DownloadActivity.this);
										Looper.loop();
									} else {
										try {
											// 开始下载 ，到sd卡 目录的obb文件名后加下载文件后缀名 下载完成后，将文件名修改
											String obbTemp = InitStartUtil.getAPKExpansionFiles(DownloadActivity.this, "temp");
											mSharedPreference = getSharedPreferences("download", Activity.MODE_PRIVATE);
											downId = mSharedPreference.getLong("downloadId", 0);
											// Looks up the stored task; if there is no row, or the
											// status is anything but running, a new download is
											// queued.
											DownloadManager.Query query = new DownloadManager.Query();
											query.setFilterById(downId);
											DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
											Cursor c = downloadManager.query(query);
											boolean isMoveToFirst = c.moveToFirst();
											// Stays -1 when the query finds no row.
											int status = -1;
											if (isMoveToFirst) {
												status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
											}
											c.close();
											// 如果没有正在进行的下载任务，则创建下载任务
											if (!isMoveToFirst || status != DownloadManager.STATUS_RUNNING) {
												// The expansion directory (external storage +
												// EXP_PATH + package name) is deleted if present and
												// then recreated before queuing.
												File root = Environment.getExternalStorageDirectory();
												String expPath = root.toString() + InitStartUtil.EXP_PATH + packageName;
												File exp = new File(expPath);
												if (exp.exists()) {
													exp.delete();
												}
												new File(expPath).mkdirs();

												DownloadManager.Request down = new DownloadManager.Request(Uri.parse(downUrl));
												down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
												down.setAllowedOverRoaming(true);
												// The target is the "temp" path;
												// DownloadManagerReceiver renames it to the obb path
												// once the task succeeds.
												down.setDestinationUri(Uri.fromFile(new File(obbTemp)));
												// 先下载至临时文件，下载完成后再改名为正式数据包。
												downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
												// The new id replaces the stored one, and commit()
												// writes it synchronously so the receiver and
												// onResume can match it.
												downId = downloadManager.enqueue(down);
												SharedPreferences.Editor edit = mSharedPreference.edit();
												edit.putLong("downloadId", downId);
												edit.commit();
											}
											// Polling starts whether the task was already running
											// or has just been queued.
											updateViews(downId);
										} catch (Exception e) {
											e.printStackTrace();
											// Any failure while queuing shows InitStartUtil's
											// download error instead of progress.
											InitStartUtil.showDownloadError(DownloadActivity.this);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									InitStartUtil.showDownloadError(DownloadActivity.this);
								} finally {
									// The connection exists only when the server was actually
									// asked.
									if (connection != null) {
										connection.disconnect();
									}
								}
							}
						}).start();// 开始线程
					}
				}).setNegativeButton(quit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						System.exit(0);
					}
				}).create();
		mDialog.show();
	}
 
    /**
     * 更新View
     */
	private void updateViews( final long downloadId) {
		// Cancels the previous poller; the new one starts at once and repeats every 5 ms on the
		// timer thread.
		if (myTimer != null) {
			myTimer.cancel();
		}
    	myTimer =new Timer();
    	myTimer.schedule(new TimerTask() {
            @Override
    	    public void run() {
            	DownloadManager.Query q = new DownloadManager.Query();
            	q.setFilterById(downloadId);
		// Each tick re-reads this task's row from DownloadManager.
		Cursor cursor   = ((DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE)).query(q);
		if (!cursor.moveToFirst()) { // 下载任务已取消或已删除，停止更新
			cursor.close();
			myTimer.cancel();
			return;
		}

		int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        cursor.close();
        
        // The percentage is truncated, e.g. 30 MB of 120 MB gives 25, so 100 is reached only when
        // the downloaded bytes equal the total.
        final int dl_progress = (int) ((double)bytes_downloaded / bytes_total  * 100 );
        // At 100 polling stops and the exit button becomes usable.
        if(dl_progress==100){
        	myTimer.cancel();
        	runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	mTextView2.setText(dl_progress+"% Download completed");
                	mProgressBar.setProgress(dl_progress);
                	mRestart.setEnabled(true);
                }
        	});
        } else {
		// Integer division by 1048576 drops fractions, e.g. 1572864 bytes shows as 1M.
		final int bytes_down = bytes_downloaded / 1048576;
		final int bytes_all = bytes_total / 1048576;
		runOnUiThread(new Runnable() {
                @Override
                public void run() {              	
                	mProgressBar.setProgress(dl_progress);
                	mTextView2.setText(dl_progress + "% " + Math.rint(bytes_down) + "M/" + Math.rint(bytes_all) + "M");
                }
		});
        }
    	    }
    	}, 0, 5); 
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroying the activity also ends the process.
		System.exit(0);
	}
}
