/*
 * Runs one HTTP request described by a RequestPackage over an Apache HttpClient with 8-second
 * connect and read timeouts. For a 200 or 206 reply, it hands the whole body to a ResponsePackage.
 * request counts attempts and, on an exception, shuts the client down. When setRetry(true) was
 * called, it builds a fresh client and tries again until the count exceeds mSettingTryNum, then
 * rethrows. Each request call ends in stop, and getInstance returns a new object each time.
 */
package com.dornevel.network.jz;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class YGHHttpClient {
	private final String TAG = "YGHHttpClient";
	private HttpClient mHttpClient;// 客户端实体
	private int mConnTimeOut = 8 * 1000;// 连接超时时间
	private int mReadTimeOut = 8 * 1000;// 读取超时时间
	/**
	 * False unless setRetry(true) is called, so by default the first failure is rethrown.
	 */
	private boolean mRetry;
	/**
	 * Attempts within the current request call; stop resets it to 0.
	 */
	private int mTryNum;// 尝试次数
	private int mSettingTryNum = 1;// 重试次数

	/**
	 * Streaming callback: onLoading receives each chunk with the running byte count and the
	 * Content-Length, and onFinish follows a normal end of stream.
	 */
	public interface ProgressWatcher {
		public void onLoading(byte[] data, int read, int total);

		public void onError();

		public void onFinish();// 下载完毕
	}

	private YGHHttpClient() {
		mHttpClient = createHttpClient();// 创建
	}

	public static YGHHttpClient getInstance() {
		return new YGHHttpClient();
	}

	/**
	 * 是否告诉客户端重新执行请求 false： 出错就不再重复请求， true：可以客户端继续发送请求，默认为false.
	 * 
	 * @param retry
	 */
	public void setRetry(boolean retry) {
		mRetry = retry;
	}

	/**
	 * 在访问中如果出现异常就会抛出
	 * 
	 * @param requestPackage
	 * @param responsePackage
	 * @throws Exception
	 */
	public void request(RequestPackage requestPackage, ResponsePackage<Object> responsePackage) throws Exception {
		try {
			// With the default mSettingTryNum of 1 and retry on, a failing first attempt (count 1)
			// triggers one more. If that also fails (count 2), the exception propagates.
			mTryNum++;// 设置尝试次数
			start(requestPackage, responsePackage);
		} catch (Exception e) {
			e.printStackTrace();
			mHttpClient.getConnectionManager().shutdown();
			// 关闭之前的连接
			if (this.mTryNum <= mSettingTryNum && this.mRetry) {
				// 进行再次的尝试，如果没有达到设置上的次数并且客户端的重新执行请求为真
				mHttpClient = createHttpClient();
				request(requestPackage, responsePackage);
			} else {
				throw e;
			}
		} finally {
			this.stop();
		}
	}

	/**
	 * 关闭客户端
	 */
	public void stop() {
		// Runs from request's finally on success and on failure, including inside each nested
		// retry.
		mHttpClient.getConnectionManager().shutdown();
		mTryNum = 0;// 请求完毕清空尝试次数从0开始
	}

	private void start(RequestPackage requestPackage, ResponsePackage<Object> responsePackage) throws Exception {
		HttpResponse httpResponse = connect(requestPackage);
		int httpState = httpResponse.getStatusLine().getStatusCode();

		// Other status codes are neither read nor reported as errors, so the ResponsePackage is
		// simply not called.
		if (((httpState == 200) || (httpState == 206)) && responsePackage != null) {
			HttpEntity httpEntity = httpResponse.getEntity();
			readData(httpEntity, responsePackage);
		}
	}

	private void start(RequestPackage requestPackage, ProgressWatcher progressWatcher) throws Exception {
		HttpResponse httpResponse = connect(requestPackage);
		int httpState = httpResponse.getStatusLine().getStatusCode();

		if (((httpState == 200) || (httpState == 206)) && progressWatcher != null) {
			HttpEntity httpEntity = httpResponse.getEntity();
			readData(httpEntity, progressWatcher);
		}
	}

	private HttpResponse connect(RequestPackage requestPackage) throws Exception {

		HttpResponse httpResponse = null;// 响应实体
		HttpUriRequest request = null;// HTTP get和post请求基类
		Log.d(TAG, requestPackage.getUrl() + requestPackage.getGetRequestParams());
		// GET appends getGetRequestParams to the URL unchanged, so that string must carry its own
		// separator and encoding for URI to parse it. Any other method is sent as POST with the
		// entity.
		if ("GET".equalsIgnoreCase(requestPackage.getRequestType())) {
			URI uri = new URI(requestPackage.getUrl()
					+ requestPackage.getGetRequestParams());
			request = new HttpGet(uri);// Get请求的创建
		} else {
			URI uri = new URI(requestPackage.getUrl());
			request = new HttpPost(uri);// Post请求的创建
			((HttpPost) request).setEntity(requestPackage.getPostRequestEntity());
		}

		httpResponse = mHttpClient.execute(request);

		return httpResponse;
	}

	private void readData(HttpEntity httpEntity, ResponsePackage<Object> responsePackage) throws Exception {
		// Buffers the whole body in memory before passing it on.
		byte[] data = EntityUtils.toByteArray(httpEntity);
		responsePackage.setContext(data);
		countBytes(data);
	}

	/**
	 * 带有下载监听的
	 * 
	 * @param httpEntity
	 * @param progressWatcher
	 * @throws Exception
	 */
	private void readData(HttpEntity httpEntity, ProgressWatcher progressWatcher) throws Exception {
		// Reads 10 KB at a time. Each chunk is copied out through bab and reported with the
		// cumulative count, so reads of 10240 then 500 report 10240 and 10740. total is the
		// Content-Length cast to int and is negative when unknown.
		int read;
		int readCount = 0;
		byte[] buffer = new byte[10240];// 10K
		InputStream instream = httpEntity.getContent();
		BufferedInputStream bis = new BufferedInputStream(instream);
		ByteArrayBuffer bab = new ByteArrayBuffer(1024 * 10);

		long length = httpEntity.getContentLength();

		int total = 0;
		try {
			total = (int) length;
			while (true) {
				read = bis.read(buffer);
				if (read == -1) {
					break;
				}

				readCount += read;
				bab.append(buffer, 0, read);
				byte[] data = bab.toByteArray();
				progressWatcher.onLoading(data, readCount, total);// 输入缓冲数据，和下载的总量，和总大小
				countBytes(data);
				bab.clear();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			bis.close();
			instream.close();
		}

		// Reached only when the loop ends at end of stream; an exception skips it.
		progressWatcher.onFinish();// 下载完毕提示监听
	}

	private void countBytes(byte[] data) {
	}

	public static final String GB2312 = "GB2312";

	/**
	 * 创建一个HttpClient新的实例通过一定的默认值
	 * 
	 * @return httpclient创建
	 */
	private HttpClient createHttpClient() {
		HttpClient cl = new DefaultHttpClient();
		HttpParams httpParams = cl.getParams();
		// Disables Expect: 100-continue, so POST bodies go out without waiting for an interim
		// reply.
		httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, mConnTimeOut);// 设置连接超时
		HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);// 设置读取超时
		return cl;
	}

	/**
	 * 设置连接等待时间
	 * 
	 * @param connectTime 连接等待时间（毫秒）
	 * @param readTime 读取等待时间（毫秒）
	 */
	public void resetTimeOut(int connectTime, int readTime) {
		// Timeouts reach the client only at creation, which is why a new client is built here.
		this.mConnTimeOut = connectTime;
		this.mReadTimeOut = readTime;
		mHttpClient = createHttpClient();
	}

}
