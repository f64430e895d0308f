package edu.mit.mobile.android.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Replacement for the MIT image cache (edu.mit.mobile.android.imagecache), which no registry
 * serves: it fetches an image over HTTP, keeps the fetched file in the app's cache dir
 * (imagecache/), and keeps the image scaled to the asked size in memory.
 */
public class ImageCache {
	private static ImageCache s_instance;

	private final Resources m_res;
	private final File m_dir;
	private final LruCache<String, Bitmap> m_memory = new LruCache<String, Bitmap>(40);

	private ImageCache(Context context) {
		m_res = context.getResources();
		m_dir = new File(context.getCacheDir(), "imagecache");
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (s_instance == null)
			s_instance = new ImageCache(context.getApplicationContext());
		return s_instance;
	}

	public Drawable getImage(Uri uri, int width, int height) throws IOException, ImageCacheException {
		String key = uri + "@" + width + "x" + height;
		Bitmap bitmap = m_memory.get(key);
		if (bitmap == null) {
			File file = fetch(uri);
			Bitmap full = BitmapFactory.decodeFile(file.getPath());
			if (full == null) {
				file.delete();
				throw new ImageCacheException("not an image: " + uri);
			}
			bitmap = Bitmap.createScaledBitmap(full, width, height, true);
			m_memory.put(key, bitmap);
		}
		return new BitmapDrawable(m_res, bitmap);
	}

	/** The cached file of uri, fetched first when it is not there. */
	private File fetch(Uri uri) throws IOException {
		File file = new File(m_dir, md5(uri.toString()));
		if (file.exists())
			return file;
		HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + uri);
			m_dir.mkdirs();
			File tmp = File.createTempFile("fetch", null, m_dir);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
				throw new IOException("cannot store " + file);
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
