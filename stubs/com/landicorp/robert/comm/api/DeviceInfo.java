// Stand-in for the Landi communication SDK (outside code): a reader found by a search.
package com.landicorp.robert.comm.api;

public class DeviceInfo {
	private String name;
	private String identifier;
	private CommunicationManagerBase.DeviceCommunicationChannel devChannel;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIdentifier() { return identifier; }
	public void setIdentifier(String identifier) { this.identifier = identifier; }
	public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel() { return devChannel; }
	public void setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel devChannel) { this.devChannel = devChannel; }
}
