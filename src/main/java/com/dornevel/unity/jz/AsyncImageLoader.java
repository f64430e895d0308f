/*
 * Loads bitmaps for callers by trying a weak-reference memory cache keyed by URL, then a file at
 * the caller's save path, and otherwise queuing a background download. Each download task
 * registers the caller's callback under the title, fetches and saves the image through
 * loadImageFromUrl, caches it, and posts the result to the handler. The handler runs the callback
 * on its own thread and drops the title entry. The handler binds to the thread that constructs the
 * loader, so construction must happen on a thread with a Looper. A caller gets null back whenever
 * the image is not ready yet and receives it later through ImageCallback.imageLoaded.
 */
package com.dornevel.unity.jz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dornevel.network.jz.RequestPackage;
import com.dornevel.network.jz.ResponsePackage;
import com.dornevel.network.jz.YGHHttpClient;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;

public class AsyncImageLoader {
	private ThreadPoolExecutor mThreadPoolExecutor;
	protected Context mContext;
	/**
	 * Values are weak references, so a cached bitmap can be collected at any time and a hit still
	 * needs a null check on get().
	 */
	private SortedHashMap<String, WeakReference<Bitmap>> mImageCache;
	/**
	 * Maps a title to the callback waiting for its download; entries are added on pool threads and
	 * read and removed on the handler thread, hence the synchronized wrapper.
	 */
	private Map<String, ImageCallback> mParamsWrapperMap = Collections.synchronizedMap(new HashMap<String, ImageCallback>(
			0));

	public AsyncImageLoader(Context context) {
		mContext = context;
		// Two core threads, up to five, and idle extra threads end after 3 seconds; with five
		// running and three queued, a ninth submission evicts the oldest queued task, whose
		// callback is then never called.
		mThreadPoolExecutor = new ThreadPoolExecutor(2, 5, 3, // 最大空闲时间
				TimeUnit.SECONDS, // s
				new ArrayBlockingQueue<Runnable>(3), // 工作队列，先进先出
				new ThreadPoolExecutor.DiscardOldestPolicy());
		mImageCache = new SortedHashMap<String, WeakReference<Bitmap>>(20);
	}

	public AsyncImageLoader(Context context, int cacheSize) {
		this(context);
		mImageCache = new SortedHashMap<String, WeakReference<Bitmap>>(
				cacheSize);
	}

	/* title为唯一标识,savePath保存路径 */
	public Bitmap loadDrawable(final String imageUrl, final String title,
			final String savePath, final ImageCallback imageCallback) {
		if (TextUtils.isEmpty(imageUrl)) {
			return null;
		}

		// A key can be present while its bitmap has been collected, so a stale entry falls through
		// to the file check.
		if (mImageCache.containsKey(imageUrl)) { // 先查内存缓存，再读本地文件
			WeakReference<Bitmap> weakReference = mImageCache.get(imageUrl);
			Bitmap drawable = weakReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		mImageCache.checkFull();

		File taskCacheFile = new File(savePath);
		if (taskCacheFile.exists()) {
			Bitmap drawable = ImageUtil.readBitmap(savePath);
			if (drawable != null) {
				return drawable;
			}
		}

		// The title entry exists only once a task has started running, so this skips titles whose
		// download is already in progress.
		if (!mParamsWrapperMap.containsKey(title)) {
			addToDownloadPool(imageUrl, title, savePath, imageCallback);
		}
		return null;
	}

	private synchronized void addToDownloadPool(String imageUrl, String title,
			String savePath, ImageCallback imageCallback) {
		if (!TextUtils.isEmpty(imageUrl)) {
			ThreadPoolTask task = new ThreadPoolTask(imageUrl, title, savePath,
					imageCallback);
			mThreadPoolExecutor.execute(task);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap drawable = (Bitmap) msg.obj;
			Bundle data = msg.getData();
			String title = data.getString("title");
			// A null bitmap from a failed download is passed on as well, so callbacks must handle
			// null.
			ImageCallback imageCallback = mParamsWrapperMap.get(title);
			if (imageCallback != null) {
				imageCallback.imageLoaded(drawable, title);
			}
			mParamsWrapperMap.remove(title);
		}
	};

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String title);
	}

	/* imageURl 下载地址 savePath 全路径(路径+文件名+后缀) */
	public static Bitmap loadImageFromUrl(String imageURl, String savePath) {
		if (TextUtils.isEmpty(imageURl) || TextUtils.isEmpty(savePath)) {
			return null;
		}

		ImageRequestPackage reqPackage = new ImageRequestPackage(imageURl);
		ImageResponsePackage respPackage = new ImageResponsePackage();
		ImageResponse responseData = new ImageResponse();
		
		//发起请求
		try {
			YGHHttpClient.getInstance().request(reqPackage, respPackage);
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
		
		// Leaves bitmap null when no bytes were received or they fail to decode.
		respPackage.getResponseData(responseData);
		
		Bitmap bitmap = responseData.bitmap;

		// The format is chosen only by a ".jpg" suffix, so "a.jpeg" and "a.png" are both written
		// as PNG.
		ImageUtil.saveBitmap(bitmap, savePath, savePath.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG
				: Bitmap.CompressFormat.PNG);
		return bitmap;
	}

	private class ThreadPoolTask implements Runnable, Serializable {
		private static final long serialVersionUID = -6556815454989411L;
		private String imageurl, title, savePath;
		private ImageCallback imageCallback;

		public ThreadPoolTask(String imageurl, String title, String savePath,
				ImageCallback imageCallback) {
			this.imageurl = imageurl;
			this.title = title;
			this.savePath = savePath;
			this.imageCallback = imageCallback;
		}

		public void run() {
			// Registered before the download so loadDrawable will not queue the same title again
			// while this runs.
			mParamsWrapperMap.put(title, imageCallback);
			Bitmap drawable = loadImageFromUrl(imageurl, savePath);
			if (drawable != null) {
				mImageCache.put(imageurl, new WeakReference<Bitmap>(drawable));
				mImageCache.checkFull();
			}

			Message message = new Message();
			message.obj = drawable;
			Bundle data = new Bundle();
			data.putString("title", title);
			message.setData(data);
			// Hands the result to the handler's thread rather than calling imageCallback here, so
			// callbacks run on that thread.
			handler.sendMessage(message);

		}
	}
	
	public static class ImageRequestPackage implements RequestPackage{
		private String reqUrl;
		public ImageRequestPackage(String url){
			this.reqUrl = url;
		}
		
		@Override
		public String getUrl() {
			return this.reqUrl;
		}

		@Override
		public String getRequestType() {
			return "GET";
		}

		@Override
		public String getGetRequestParams() {
			return "";
		}

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}	
	}

	public static class ImageResponsePackage implements ResponsePackage<Object>{
		private byte[] data;
		@Override
		public void getResponseData(Object obj) {
			// Without data, or for any other target type, the response object is left unchanged.
			if(data == null){return;}
			if(!(obj instanceof ImageResponse)){return;}
			ImageResponse responseData = (ImageResponse)obj;
			responseData.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		@Override
		public void setContext(byte[] data) {
			this.data = data;
		}
	
	}
	
	public static class ImageResponse{
		public Bitmap bitmap;
	}
	
}
