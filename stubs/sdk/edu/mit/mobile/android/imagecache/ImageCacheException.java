package edu.mit.mobile.android.imagecache;

/** Replacement for the MIT image cache's error: the fetched data is no image. */
public class ImageCacheException extends Exception {
	public ImageCacheException(String message) {
		super(message);
	}
}
