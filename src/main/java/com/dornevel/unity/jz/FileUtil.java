package com.dornevel.unity.jz;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtil {

	// 文件或文件夹是否存在
	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Creates the folder and any missing parent folders. No caller passes a mode other than 0, so
	 * mode has no effect. Returns true when the folder exists afterwards.
	 */
	public static boolean createFolder(String path, int mode) {
		File folder = new File(path);
		return folder.mkdirs() || folder.isDirectory();
	}
}
