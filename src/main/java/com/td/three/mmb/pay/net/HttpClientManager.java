package com.td.three.mmb.pay.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The shared HTTP(S) client of the synchronous requests, safe for several threads; HTTPS trusts
 * the system's trust store.
 */
public class HttpClientManager {
	private static final int TIMEOUT = 30 * 1000;
	private static HttpClient client;

	public static synchronized HttpClient getClient() {
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			client = new DefaultHttpClient(new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault()), params);
		}
		return client;
	}
}
