/*
 * Runs NetRequest POSTs on a fixed thread pool and delivers the results on the thread whose Looper
 * this handler was created on. submit queues a request and schedules one worker, and each worker
 * takes the oldest queued request. The worker posts the request's text as a UTF-8 body through the
 * shared HttpClient, records the status code and body, and sends a message on which handleMessage
 * calls deliver. The queue list is shared by all workers and guarded by this object's lock.
 */
package com.td.three.mmb.pay.net;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class RequestHandler extends Handler {
	public static final int RESULT_FAILED = -1;
	protected static final int MSG_REQUEST_DONE = 0x01;

	class RequestWorker implements Runnable {
		@Override
		public void run() {
			processNext();
		}
	}

	private List<NetRequest> _queue = new ArrayList<NetRequest>();
	private ExecutorService	 _executor = null;

	/**
	 * The no-argument Handler constructor binds to the current thread's Looper, so build this on
	 * the thread that should receive deliver calls.
	 */
	public RequestHandler(int threadCount) {
		super();
		_executor = Executors.newFixedThreadPool(threadCount);
	}

	/**
	 * Requests with a null or empty URL are dropped without any callback.
	 */
	synchronized public void submit(NetRequest request) {
		if (!TextUtils.isEmpty(request.getUrl())) {
			_queue.add(request);
			// One worker is scheduled per request, but each worker takes whatever request is
			// oldest, so requests start in submit order while their completion order depends on
			// the threads.
			_executor.execute(new RequestWorker());
		}
	}

	private void processNext() {
		NetRequest request = pollRequest();
		// A request cancelled while still queued is removed and never delivered.
		if (request != null && !request.isCancelled()) {
			performRequest(request);
		}
	}

	private void performRequest(NetRequest request) {
		HttpClient httpClient = HttpClientManager.getClient();
		String url = request.getUrl();
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new StringEntity(request.getText(),"UTF-8"));
		} catch (UnsupportedCharsetException e1) {
			e1.printStackTrace();
		}
		
		// Cancellation is checked once more before sending; a request cancelled after this point
		// is still delivered.
		if (!request.isCancelled()) {
			try {
				HttpResponse response = httpClient.execute(httpPost);
				// Any HTTP status, error codes included, is stored as is; only exceptions set
				// RESULT_FAILED, and they leave the data unset.
				request.setCode(response.getStatusLine().getStatusCode());
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					request.setData(EntityUtils.toString(entity,"UTF-8"));
				}
			}catch(ClientProtocolException p){
				request.setCode(RESULT_FAILED);
				p.printStackTrace();				
			} catch (IOException e) {
				request.setCode(RESULT_FAILED);
				e.printStackTrace();
			} finally {
				// Placed in finally so that failed requests are delivered too; the message carries
				// the request to handleMessage on the handler's thread.
				obtainMessage(MSG_REQUEST_DONE, request).sendToTarget();
			}
		}

	}

	// 与 submit 同步，避免多个工作线程同时操作队列
	synchronized private NetRequest pollRequest() {
		if (!_queue.isEmpty()) {
			return _queue.remove(0);
		}
		return null;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_REQUEST_DONE:
				NetRequest request = (NetRequest) msg.obj;
				if (request != null) {
					request.deliver();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Workers already scheduled still run, but no new ones are accepted.
	 */
	public void shutdown() {
		if (_executor != null) {
			_executor.shutdown();
			_executor = null;
		}
	}
}
