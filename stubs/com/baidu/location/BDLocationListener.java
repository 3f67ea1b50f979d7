// Stand-in for the Baidu location SDK (outside code): receives a located position.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
