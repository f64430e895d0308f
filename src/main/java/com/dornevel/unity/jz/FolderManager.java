/*
 * Makes sure the image folder exists when external storage is mounted, checking and creating it on
 * a separate thread so the caller does not wait for file access.
 */
package com.dornevel.unity.jz;

import android.content.Context;
import android.os.Environment;

public class FolderManager {
	public static void initSystemFolder(Context context) {
		// Nothing is started when storage is absent or mounted read-only, since only MEDIA_MOUNTED
		// counts as available.
		boolean isExist = isSDCardAvailable();
		if (isExist) {
			FolderThread thread = new FolderThread(context);
			thread.start();
		}
	}

	private static void checkFolder(Context context, String folderPath) {
		boolean isExist = FileUtil.isExist(folderPath);
		if (!isExist) {
			initFolder(context, folderPath);
		}
	}

	private static void initFolder(Context context, String folderPath) {
		FileUtil.createFolder(folderPath, 0);
	}

	public static boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	static class FolderThread extends Thread {

		private Context context;

		FolderThread(Context context) {
			this.context = context;
		}

		public void run() {
			checkFolder(this.context, Constant.APP_IMAGE_FOLDER);
		}
	}

}
