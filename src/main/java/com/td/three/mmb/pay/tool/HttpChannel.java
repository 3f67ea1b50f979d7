/*
 * Thin wrapper over RequestHandler: threadCount goes to its constructor, request queues an
 * HttpRequest with submit, and release calls shutdown.
 */
package com.td.three.mmb.pay.tool;

import com.td.three.mmb.pay.net.RequestHandler;

/**
 * Posts HttpRequests on a pool of worker threads (RequestHandler) and delivers their replies on
 * the thread that created the channel.
 */
public class HttpChannel extends RequestHandler {

	public HttpChannel(int threadCount) {
		super(threadCount);
	}

	public void request(HttpRequest request) {
		submit(request);
	}

	public void release() {
		shutdown();
	}
}
