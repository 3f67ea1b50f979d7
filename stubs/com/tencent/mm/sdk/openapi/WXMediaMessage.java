// Stand-in for the WeChat SDK (outside code): a message to share (media object and thumbnail).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public byte[] thumbData;
	public String title;
	public String description;
}
