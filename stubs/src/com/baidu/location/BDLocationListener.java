// Stand-in for the Baidu location SDK's BDLocationListener: receives each fix that a
// LocationClient delivers.
package com.baidu.location;

public interface BDLocationListener {

	public void onReceiveLocation(BDLocation location);
}
