/*
 * Builds one Apache DefaultHttpClient with a pooled connection manager on the first call and hands
 * that same instance to every later caller. getClient is synchronized, so two simultaneous first
 * calls cannot create two clients.
 */
package com.td.three.mmb.pay.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The shared HTTP(S) client of the synchronous requests, safe for several threads; HTTPS trusts
 * the system's trust store.
 */
public class HttpClientManager {
	/**
	 * Used both as the connect timeout and as the socket read timeout, in milliseconds (30 s).
	 */
	private static final int TIMEOUT = 30 * 1000;
	private static HttpClient client;

	public static synchronized HttpClient getClient() {
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// HTTPS uses the library's default SSL socket factory on port 443, and plain HTTP uses
			// port 80.
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			client = new DefaultHttpClient(new PoolingClientConnectionManager(registry), params);
		}
		return client;
	}
}
