// Stand-in for the xUtils bitmap module's BitmapLoadCallBack: told by BitmapUtils.display when
// the image for a view has loaded or failed.
package com.drameren.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.drameren.xutils.bitmap.BitmapDisplayConfig;

public abstract class BitmapLoadCallBack<T extends View> {

	public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap,
			BitmapDisplayConfig config, BitmapLoadFrom from);

	/**
	 * drawable is the image to show for a failed load (null when none is configured).
	 */
	public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
