// Stand-in for the xUtils bitmap module's BitmapDisplayConfig: the display settings handed to a
// load callback with its bitmap. The app sets none, so it carries nothing.
package com.drameren.xutils.bitmap;

public class BitmapDisplayConfig {

	public BitmapDisplayConfig() {
	}
}
