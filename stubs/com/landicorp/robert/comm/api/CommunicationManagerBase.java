// Stand-in for the Landi communication SDK (outside code): the link modes, channels and the search listener.
package com.landicorp.robert.comm.api;

public abstract class CommunicationManagerBase {
	public enum CommunicationMode { MODE_MASTERSLAVE, MODE_DUPLEX }

	public enum DeviceCommunicationChannel { AUDIOJACK, BLUETOOTH }

	public interface DeviceSearchListener {
		void discoverOneDevice(DeviceInfo deviceInfo);

		void discoverComplete();
	}
}
