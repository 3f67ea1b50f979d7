/*
 * Sends signed posts through one shared AsyncHttpClient and adapts the reply to several callback
 * styles. Every overload funnels into post with an AsyncHttpResponseHandler, which builds the
 * sText body via ApiClient.buildSignedQuery. The other overloads wrap their callback in a handler
 * bound to the main looper. The ReqCallBack path parses the XML reply into a map packed in a
 * Message, while the string callbacks get the raw body. Each request is tagged with the Context
 * passed in, which is what cancelRequests matches.
 */
package com.td.three.mmb.pay.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.td.three.mmb.pay.view.CallBack;
import com.td.three.mmb.pay.view.HttpStringCallBack;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.dom4j.DocumentHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Asynchronous requests: the parameters are signed and sent as ApiClient sends them (the sText
 * form); the reply reaches the handler or callback on the main thread, also for a request posted
 * from a worker thread.
 */
public class HttpRequests {
	/** RETURN_CODE of a reply whose RSPCOD is success. */
	public static final String FINISH = "000000";
	public static final String RETURN_CODE = "RETURN_CODE";
	public static final String RETURN_DETAIL = "RETURN_DETAIL";

	private static final AsyncHttpClient client = new AsyncHttpClient() {
		// A context of its own for each request: in the client's one shared context a request
		// would read the connection of another one running at the same time (released meanwhile).
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};

	static {
		client.setTimeout(30 * 1000);
		// One connection per request: cancelling a closed screen's finished request (cancelRequests)
		// aborts its connection, which must not be one that a newer request has been given.
		client.addHeader("Connection", "close");
	}

	/** Parsed reply of ReqCallBack requests: RETURN_CODE (RSPCOD) and RETURN_DETAIL (the map) in getData(). */
	public interface ReqCallBack {
		void onSuccess(Message message);

		void onError(Message message);
	}

	/**
	 * Raw-body callback; onFailure gets the HTTP status and the error's message, or an empty
	 * string when there is no error object.
	 */
	public interface HttpCallback {
		void onSuccess(String body);

		void onFailure(int errorNo, String msg);
	}

	public static void post(Context context, String url, Map<String, Object> params,
			AsyncHttpResponseHandler handler) {
		// Signs a copy of the parameters, so whatever is done to the map during signing does not
		// reach the caller's map object.
		String text = "sText=" + ApiClient.buildSignedQuery(new HashMap<String, Object>(params));
		// The request is tied to context, which cancelRequests later uses to find and cancel it.
		client.post(context, url, new StringEntity(text, "UTF-8"), "application/json;charset=utf-8", handler);
	}

	public static void post(Context context, String url, Map<String, Object> params, final ReqCallBack callBack) {
		// Binding the handler to the main looper makes delivery happen on the main thread even
		// when post is called from a worker thread that has no looper.
		post(context, url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = new Message();
				try {
					HashMap<String, Object> map = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody)));
					Bundle data = new Bundle();
					// RETURN_CODE is the text form of RSPCOD, so a reply without RSPCOD gives the
					// string "null" here while message.obj stays null.
					data.putString(RETURN_CODE, String.valueOf(map.get("RSPCOD")));
					data.putSerializable(RETURN_DETAIL, map);
					message.setData(data);
					message.obj = map.get("RSPCOD");
				} catch (Exception e) {
					message.obj = "数据解析异常";
					callBack.onError(message);
					return;
				}
				// Called outside the try, so an exception thrown by the callback itself is not
				// reported as a parse failure.
				callBack.onSuccess(message);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Message message = new Message();
				message.what = statusCode;
				message.obj = "网络连接错误，请检查网络连接";
				callBack.onError(message);
			}
		});
	}

	public static void post(Context context, String url, Map<String, Object> params, final HttpCallback callback) {
		post(context, url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				callback.onSuccess(new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// error may be null here; the empty string is then passed as the message.
				callback.onFailure(statusCode, error == null ? "" : error.getMessage());
			}
		});
	}

	public static void post(Context context, String url, Map<String, Object> params,
			final HttpStringCallBack callback) {
		post(context, url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				callback.success(new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	public static void post(Context context, String url, Map<String, Object> params, final CallBack callback) {
		post(context, url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				callback.onSuccess(new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	public static void cancelRequests(Context context) {
		// true lets requests that are already running be interrupted, not only those still queued;
		// every request posted with this context is cancelled.
		client.cancelRequests(context, true);
	}
}
