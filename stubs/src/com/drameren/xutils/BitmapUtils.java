// Stand-in for the xUtils bitmap module's BitmapUtils: display() fetches the image at the URI off
// the main thread (a plain HTTP GET, or a local file for a path), decodes it with BitmapFactory
// and hands it, or the failure, to the callback on the main thread. It keeps no caches.
package com.drameren.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.drameren.xutils.bitmap.BitmapDisplayConfig;
import com.drameren.xutils.bitmap.callback.BitmapLoadCallBack;
import com.drameren.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class BitmapUtils {

	private static final String TAG = "BitmapUtils";
	private static final int TIMEOUT = 15000;

	private final BitmapDisplayConfig config = new BitmapDisplayConfig();

	/**
	 * The stand-in needs nothing from the context.
	 */
	public BitmapUtils(Context context) {
	}

	public <T extends View> void display(final T container, final String uri,
			final BitmapLoadCallBack<T> callBack) {
		// Each call starts its own task and none is cancelled, so when a view is given a new URI
		// before an older load ends, the load that finishes last is shown; xUtils instead cancels
		// the view's earlier task.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return load(uri);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.URI);
				} else {
					callBack.onLoadFailed(container, uri, null);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static Bitmap load(String uri) {
		if (uri == null || uri.length() == 0) {
			return null;
		}
		try {
			if (uri.startsWith("/")) {
				return BitmapFactory.decodeFile(uri);
			}
			URLConnection conn = new URL(uri).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn instanceof HttpURLConnection
					&& ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK) {
				((HttpURLConnection) conn).disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "load " + uri + ": " + e);
			return null;
		}
	}
}
