package com.dornevel.unity.jz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件的读写
 */
public class ImageUtil {

	// 读取本地图片，文件不存在或无法解码时返回null
	public static Bitmap readBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Saves the bitmap in the given format, creating the parent folders first. A null bitmap
	 * (a failed download) writes nothing and gives false. The file is written beside its path
	 * and then renamed, so that a list row reading it meanwhile never finds half an image.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		if (bitmap == null || path == null) {
			return false;
		}
		File parent = new File(path).getParentFile();
		if (parent != null) {
			FileUtil.createFolder(parent.getPath(), 0);
		}
		File part = new File(path + ".part");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(part);
			boolean saved = bitmap.compress(format, 100, out);
			out.close();
			out = null;
			return saved && part.renameTo(new File(path));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
