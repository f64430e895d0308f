/*
 * Returns a bitmap for a title from a PNG under Constant.APP_IMAGE_FOLDER when that file exists;
 * otherwise it loads the image through the inherited loadDrawable, remembering each title's URL in
 * a SortedHashMap capped at 10.
 */
package com.dornevel.unity.jz;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

public class ImageLoader extends AsyncImageLoader {

	private	 SortedHashMap<String,String> imageUrlCache = new SortedHashMap<String,String>(10);

	public ImageLoader(Context context) {
		super(context);
	}
	
	/**
	 * Returns null for an empty title and whenever loading moves to a background thread; in that
	 * case imageCallback is handed to the inherited loadDrawable. imgUrl is used only the first
	 * time a title is seen.
	 */
	public Bitmap loadDrawable(final String title, final String imgUrl, final ImageView imageView,
			final ImageCallback imageCallback) {
		if (TextUtils.isEmpty(title)) {
			return null;
		}
		final String savePath = Constant.APP_IMAGE_FOLDER + title + ".png";
		Log.i("save path",savePath);
		if (FileUtil.isExist(savePath)) {
			return ImageUtil.readBitmap(savePath);
		}

		
		// A title seen before reuses its remembered URL on the calling thread and ignores imgUrl.
		if (imageUrlCache.containsKey(title)) {
			String imageurl = imageUrlCache.get(title);
			if (imageurl != null) {
				return loadDrawable(imageurl, title, savePath, imageCallback);
			}
		}

		new Thread(new Runnable() {
			public void run() {
				String imageurl = imgUrl;
				Log.i("imageurl","" + imageurl);
				if (TextUtils.isEmpty(imageurl)) {
					return;
				}
				imageUrlCache.put(title, imageurl);
				// Trims the map after each insert so that the oldest titles drop out.
				imageUrlCache.checkFull();
				loadDrawable(imageurl, title, savePath, imageCallback);
			}
		}).start();
		return null;
	}

	

}
