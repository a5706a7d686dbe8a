package net.torverex.android.util;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

/**
 * Wraps one DefaultHttpClient shared by all requests. Changes to settings here take effect from
 * the next submit.
 */
public final class SimpleHttpClient {

	private int connectTimeOut = 10 * 1000;
	private int timeOut = 10 * 1000;
	private String encoding = HTTP.UTF_8;
	private boolean hasAuth = false;
	private String user = null;
	private String password = null;
	DefaultHttpClient httpClient = null;

	/**
	 * create a client
	 */
	public SimpleHttpClient() {
		httpClient = new DefaultHttpClient();
	}

	/**
	 * 获取编码
	 * 
	 * @return String
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * 设置编码
	 * 
	 * @param encoding
	 *            String
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 获取连接时的超时设置
	 * 
	 * @return int
	 */
	public int getConnectTimeOut() {
		return connectTimeOut;
	}

	/**
	 * 设置连接时的超时
	 * 
	 * @param connectTimeOut
	 *            int
	 */
	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	/**
	 * 获取超时设置
	 * 
	 * @return int
	 */
	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * 设置超时
	 * 
	 * @param timeOut
	 *            int
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * 对一些资源的验证 <br>
	 * 创建一个用于验证网站资源的用户名和密码
	 * 
	 * @param user
	 *            String
	 * @param password
	 *            String
	 */
	public void setAuth(String user, String password) {
		// A null user or password is ignored and any earlier credentials stay. Once set,
		// authentication is never turned off.
		if (user != null && password != null) {
			this.hasAuth = true;
			this.user = user;
			this.password = password;
		}
	}

	/**
	 * GET请求方法
	 * 
	 * @param url
	 *            String
	 * @param params
	 *            Map<String,String>
	 * @return HttpResponse
	 * @throws IllegalArgumentException
	 * @throws ClientProtocolException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public HttpResponse get(String url, Map<String, String> params)
			throws IllegalArgumentException, ClientProtocolException,
			UnsupportedEncodingException, IOException {
		return this.get(url, params, null);
	}

	/**
	 * GET 请求
	 * 
	 * @param url
	 *            String
	 * @param params
	 *            Map<String, String>
	 * @param headers
	 *            Map<String, String>
	 * @return HttpResponse
	 * @throws IllegalArgumentException
	 * @throws ClientProtocolException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public HttpResponse get(String url, Map<String, String> params,
			Map<String, String> headers) throws IllegalArgumentException,
			ClientProtocolException, UnsupportedEncodingException,
			IOException {
		if (url == null) {
			throw new IllegalArgumentException("url is null");
		}
		List<BasicNameValuePair> entiryParams = new ArrayList<BasicNameValuePair>();
		if (params != null) {
			// Parameter order follows the map's iteration order.
			for (String key : params.keySet()) {
				entiryParams
						.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		// This same encoding is also used for POST form bodies.
		String queryStr = URLEncodedUtils.format(entiryParams, this.encoding);
		String submitUrl = url;
		int index = url.indexOf("?");
		if (index == -1) {
			submitUrl += "?";
		} else if (index < url.length() - 1) {
			submitUrl += "&";
		}
		submitUrl += queryStr;
		Log.d(SimpleHttpClient.class.getSimpleName(), submitUrl);
		HttpGet get = new HttpGet(submitUrl);
		return this.submit(get, headers);
	}

	/**
	 * POST请求
	 * 
	 * @param url
	 *            String
	 * @param params
	 *            Map<String, String>
	 * @return HttpResponse
	 * @throws IllegalArgumentException
	 * @throws ClientProtocolException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public HttpResponse post(String url, Map<String, String> params)
			throws IllegalArgumentException, ClientProtocolException,
			UnsupportedEncodingException, IOException {
		return this.post(url, params, null);
	}

	/**
	 * post请求
	 * 
	 * @param url
	 *            String
	 * @param params
	 *            Map<String, String>
	 * @param headers
	 *            Map<String, String>
	 * @return HttpResponse
	 * @throws IllegalArgumentException
	 * @throws ClientProtocolException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public HttpResponse post(String url, Map<String, String> params,
			Map<String, String> headers) throws IllegalArgumentException,
			ClientProtocolException, UnsupportedEncodingException,
			IOException {
		if (url == null) {
			throw new IllegalArgumentException("url is null");
		}
		List<BasicNameValuePair> entiryParams = new ArrayList<BasicNameValuePair>();
		if (params != null) {
			for (String key : params.keySet()) {
				entiryParams
						.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
				entiryParams, this.encoding);
		HttpPost post = new HttpPost(url);
		post.setEntity(formEntiry);
		return this.submit(post, headers);
	}

	/**
	 * 提交请求
	 * 
	 * @param request
	 *            :请求，可以get或者post
	 * @param headers
	 *            :头信息
	 * @return HttpResponse
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public HttpResponse submit(HttpRequestBase request,
			Map<String, String> headers) throws ClientProtocolException,
			IOException {

		// Timeouts are written into the shared client's parameters on every submit. A setter
		// change therefore reaches the next request and all later ones.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, this.connectTimeOut);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				this.timeOut);

		if (this.hasAuth) {
			// Offered only to the host and port that this request names, not to a redirect's host.
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(request.getURI().getHost(), request.getURI().getPort()),
					new UsernamePasswordCredentials(this.user, this.password));
		}

		if (headers != null) {
			for (String key : headers.keySet()) {
				// Headers already on the request win. The map only fills in names that are
				// missing.
				if (!request.containsHeader(key)) {
					request.addHeader(key, headers.get(key));
				}
			}
		}
		try {
			return httpClient.execute(request);
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		// Shuts down the connection manager of the shared client. The field keeps that client, so
		// this object is not meant for further requests.
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
