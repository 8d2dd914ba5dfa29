/*
 * Copies a bundled asset to a file and decides from the stored "copydb" value whether an existing
 * copy is kept. copyAssetsToDatabases resolves the target path, compares the stored version with
 * the app's version code, and streams the asset across in 8 KB chunks, deleting the target file if
 * the copy fails.
 */
package com.chinamobile.mobileticket.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;

/**
 * Copies files shipped in the assets to the app's storage.
 */
public class FileCache {

	private static final String TAG = "FileCache";

	private Context context;

	private FileCache(Context context) {
		// The application context, so an instance never keeps a screen alive.
		this.context = context.getApplicationContext();
	}

	public static FileCache newInstance(Context context) {
		return new FileCache(context);
	}

	/**
	 * Copies the asset to dirPath/fileName, creating the directory. The callers give
	 * "data/data/&lt;package&gt;/databases/", which Android resolves against "/"; it is resolved here
	 * against the app's data directory, where the databases open. The callers test and delete the
	 * file by the path as given and record the copied version under "copydb": a file already
	 * copied for this version is kept, any other is replaced. Returns true when the file is there.
	 */
	public boolean copyAssetsToDatabases(String assetPath, String dirPath, String fileName) {
		String prefix = "data/data/" + context.getPackageName();
		String dataDir = context.getApplicationInfo().dataDir;
		File dir = new File(dirPath);
		// Example: with dirPath "data/data/<package>/databases/" and a data directory of
		// "/data/user/0/<package>", the part after the prefix, "/databases/", is appended, giving
		// "/data/user/0/<package>/databases/"; absolute paths and other relative ones are used as
		// given.
		if (!dir.isAbsolute() && dirPath.startsWith(prefix) && dataDir != null) {
			dir = new File(dataDir + dirPath.substring(prefix.length()));
		}
		File file = new File(dir, fileName);
		String version = String.valueOf(Util.getVersionCode(context));
		// A matching version keeps the file; a mismatch deletes it so the asset is copied again.
		// This method never writes "copydb" itself.
		if (file.exists()) {
			if (version.equals(PreferenceUtil.getValue(context, SharePreferenceUtil.NAME, "copydb", ""))) {
				return true;
			}
			file.delete();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			// The result of mkdirs is not checked; if the directory cannot be made, opening the
			// output throws and the catch returns false.
			dir.mkdirs();
			in = context.getAssets().open(assetPath);
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, and the loop stops there.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (Exception e) {
			LogUtil.e(TAG, "copyAssetsToDatabases()", e);
			// Removes what was partly written, so a later call does not find a cut-off file and
			// keep it.
			file.delete();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				LogUtil.w(TAG, e.toString());
			}
		}
	}
}
