/*
 * Stand-in for Android's download service: Robolectric's DownloadManager records the requests and
 * downloads nothing. For a request that the app enqueued, this fetches its URI (through the JVM's proxy
 * setting, as the app's own connection does), writes its destination file, sets bytes so far, total and
 * status on the request, and sends ACTION_DOWNLOAD_COMPLETE with its id. As Android's download provider,
 * it numbers the downloads from 1 (the app takes id 0 for "no download"), and its cursor reads sizes
 * with getInt too, where Robolectric's gives 0. robolectric.properties names it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {
	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		return id != 0 ? id : super.enqueue(request);
	}

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		return new CursorWrapper(super.query(query)) {
			@Override
			public int getInt(int column) {
				return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
			}
		};
	}

	public static void download(Context context, long id) {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
		int status = DownloadManager.STATUS_SUCCESSFUL;
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			byte[] data = in.readAllBytes();
			Files.write(new File(request.getDestination().getPath()).toPath(), data);
			request.setTotalSize(data.length);
			request.setBytesSoFar(data.length);
		} catch (IOException e) {
			status = DownloadManager.STATUS_FAILED;
		}
		request.setStatus(status);
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(context.getPackageName()));
	}
}
