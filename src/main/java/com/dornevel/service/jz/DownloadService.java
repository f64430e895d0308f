/*
 * Downloads one file at a time over HTTP into a "download" folder on storage, showing an ongoing
 * notification and broadcasting progress as it goes. Commands arrive as broadcasts to
 * DownloadServiceReceiver: a new-download request hands a Bundle (url, FileName, id) to
 * SingleDownloadThread, which wakes from lock.wait() and runs download() on its own thread. The
 * worker writes to a ".temp" file, renames it on success, then posts DOWNLOAD_FINISH to mHandler,
 * which either installs the apk or opens a dialog, depending on the foreground activity. The
 * worker and main thread share bundle, cancelUpdate, isDownloading and mSavePath.
 */
package com.dornevel.service.jz;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dornevel.app.jz.DownloadAlertDialogActivity;
import com.dornevel.app.jz.DutyDetailActivity;
import com.dornevel.app.jz.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
	private Thread t;
	public static final String ACTION_JUMP = "com.dornevel.app.action_JUMP";
	public static final String ACTION_DOWNLOAD_UPDATEPROGRESS = "com.dornevel.app.action_download_updateprogress";
	public static final String ACTION_NOTIFICATIONJUMP = "com.dornevel.app.action.notificationjump";
	public static final String ACTION_QUERYDOWNLOAD = "com.dornevel.app.action.querydownload";
	public static final String ACTION_RESPONSEQUERY = "com.dornevel.app.action.responsequery";
	public static final String ACTION_APPLICATIONEXIT = "com.dornevel.app.applicationexit";

	private String mSavePath;
	private int progress;
	private boolean cancelUpdate = false;
	/**
	 * Static so other classes can check whether a download is running; it is set in
	 * requestDownload and cleared when download() ends or fails.
	 */
	public static boolean isDownloading = false;
	private DownloadServiceReceiver sr = new DownloadServiceReceiver();
	private SingleDownloadThread thread = new SingleDownloadThread();
	private ComponentName cn;

	private static final int DOWNLOAD = 1;// 正在下载 文件
	private static final int DOWNLOAD_FINISH = 2;// 下载 结束
	private static final int NO_SDCARD = 3;// sd卡无
	private static final int NEEDDOWNLOAD = 4;// 需要下载
	private static final int NOTIFICATION_ID = 291;// 通知id

	private static NotificationManager notificationManager;
	private ActivityManager am;

	/**
	 * Created while the service is constructed on the main thread, so handleMessage runs on the
	 * main thread even though the worker sends the messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case NO_SDCARD:
				// 设备未插入sd卡
				Toast.makeText(getApplicationContext(), "下载失败，请插入sdcard",
						Toast.LENGTH_LONG).show();
				break;

			case DOWNLOAD_FINISH:
				// 下载 结束
				cn = am.getRunningTasks(1).get(0).topActivity;
				Log.i("classname", cn.getClassName());
				// 如果正在被观察的程序，直接执行相应的activity
				if (cn.getClassName().equals(
						"com.dornevel.app.jz.DutyDetailActivity")
						&& DutyDetailActivity.m_shownId.equals(msg.getData()
								.getString("id"))) {
					installApk(msg.getData().getString("FileName"));
				} else {
					// ACTION_JUMP is broadcast only when the shown id differs from the downloaded
					// one.
					if (!DutyDetailActivity.m_shownId.equals(msg.getData()
							.getString("id"))) {
						Intent intent = new Intent(ACTION_JUMP);
						sendBroadcast(intent);

					}
					// 弹出下载对话框
					Intent dialogIntent = new Intent(DownloadService.this,
							DownloadAlertDialogActivity.class);
					// The whole finished bundle, FileName and id included, goes to the dialog so
					// it can act on that file.
					dialogIntent.putExtra("bundle", msg.getData());
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(dialogIntent);
				}
				break;
			}
		};
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		IntentFilter it = new IntentFilter();
		it.addAction("com.dornevel.app.action.newdownload");
		it.addAction("com.dornevel.app.action.stopdownload");
		it.addAction(ACTION_QUERYDOWNLOAD);
		it.addAction(ACTION_NOTIFICATIONJUMP);
		it.addAction(ACTION_APPLICATIONEXIT);
		// 只收本应用发出的广播：旧系统上发送方须持有本应用的签名级权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(sr, it, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(sr, it, "com.dornevel.app.jz.permission.DOWNLOAD", null);

		// The worker is started once here and lives until onDestroy interrupts it; it sleeps in
		// lock.wait() between downloads.
		t = new Thread(thread);
		t.start();

	}

	public void onDestroy() {
		Log.i("downloadservice", "ondestroy");
		// cancelUpdate ends a running download loop after its current chunk; interrupt() ends the
		// worker, either by waking it from wait() or by making its next wait() throw.
		cancelUpdate = true;
		t.interrupt();
		cancelNotification();
		unregisterReceiver(sr);
		super.onDestroy();
	};

	private class DownloadServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dornevel.app.action.newdownload")) {
				// 请求下载
				if (thread.requestDownload(intent.getBundleExtra("download"))) {
					// 成功发起下载
					sendBroadcast(new Intent(
							"com.dornevel.app.action.startdownload"));
				} else {
					// 下载已存在
					sendBroadcast(new Intent(
							"com.dornevel.app.action.alrealdydownload")
							.putExtra("FileName",
									thread.getCurrentBundleName()));
					Toast.makeText(getApplicationContext(),
							R.string.alreadyhasdownload, 2000).show();
				}
			} else if (action
					.equals("com.dornevel.app.action.downloadsucceed")) {

			} else if (action.equals("com.dornevel.app.action.stopdownload")) {
				// The download loop checks this flag after each chunk, then deletes the partial
				// .temp file.
				cancelUpdate = true;
			} else if (action.equals(ACTION_QUERYDOWNLOAD)) {
				// 如果正在下载
				if (isDownloading == true) {
					// A reply is sent only when the queried id matches the download in progress.
					String id = intent.getStringExtra("id");
					if (id.equals(thread.getCurrentBundleID())) {
						Intent updateIntent = new Intent(ACTION_RESPONSEQUERY);
						sendBroadcast(updateIntent);
					}
				}

			}
			// 当点击通知后
			else if (action.equals(ACTION_NOTIFICATIONJUMP)) {
				cn = am.getRunningTasks(1).get(0).topActivity;
				// 已在对应的详情页时不做处理
				if (cn.getClassName().equals(
						"com.dornevel.app.jz.DutyDetailActivity")
						&& DutyDetailActivity.m_shownId.equals(intent
								.getStringExtra("id"))) {

				} else {
					Intent intent1 = new Intent(ACTION_JUMP);
					sendBroadcast(intent1);

					Intent mIntent = new Intent(DownloadService.this,
							DutyDetailActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The id comes from the current download's bundle, not from the clicked
					// intent.
					mIntent.putExtra("id", thread.getCurrentBundleID());
					mIntent.putExtra("autoTaste", false);
					startActivity(mIntent);
				}
			}
		}
	}

	private void showNotification() {
		// 在Statusbar显示通知
		Notification notification = new Notification(
				R.drawable.ic_launcher, "正在下载"
						+ thread.getCurrentBundleName(),
				System.currentTimeMillis());
		// FLAG_ONGOING_EVENT keeps the user from swiping the notification away while the download
		// runs.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS
				| Notification.FLAG_ONGOING_EVENT;// 常驻前台
		Intent it = new Intent(ACTION_NOTIFICATIONJUMP);
		it.putExtra("id", thread.getCurrentBundleID());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its id
		// extra with the current download's id each time.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, "大学生兼职", "正在下载"
				+ thread.getCurrentBundleName(), pi);
		// A fixed NOTIFICATION_ID lets cancelNotification remove exactly this notification.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	public static void cancelNotification() {
		// notificationManager is only set in onCreate, so the null check covers calls made before
		// the service is created.
		if (notificationManager != null)
			notificationManager.cancel(NOTIFICATION_ID);
	}

	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		// When external storage is not mounted, it falls back to the download cache directory, so
		// the save folder becomes "<cache dir>/download".
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		} else {
			sdDir = Environment.getDownloadCacheDirectory();
		}
		return sdDir.toString();

	}

	private static boolean isInsideDir(String dir, String name)
			throws IOException {
		// Canonical paths resolve ".." and symlinks. For example, dir "/sdcard/download" with name
		// "../x.apk" gives target "/sdcard/x.apk", which fails the check.
		String base = new File(dir).getCanonicalPath();
		String target = new File(dir, name).getCanonicalPath();
		// Appending the separator keeps a sibling such as "/sdcard/download2/x" from matching. An
		// empty name resolves to base itself and is rejected.
		return target.startsWith(base + File.separator);
	}

	private void installApk(String fileName) {
		File apkfile = new File(mSavePath, fileName);
		try {
			// The file name is checked again here because it comes from the message bundle, not
			// from the worker's earlier check.
			if (!isInsideDir(mSavePath, fileName)) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (apkfile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Sent only after the installer has been launched, and only when the file exists.
			Intent intent1 = new Intent("com.dornevel.app.action.install");
			sendBroadcast(intent1);
		}
	}

	private class SingleDownloadThread implements Runnable {
		Object lock = new Object();

		/**
		 * A non-null bundle marks a claimed download. download() resets it to null on every exit,
		 * which lets the next request through.
		 */
		private Bundle bundle = null;

		public String getCurrentBundleName() {
			return bundle != null ? bundle.getString("FileName") : null;
		}

		public String getCurrentBundleID() {
			return bundle != null ? bundle.getString("id") : null;
		}

		public boolean requestDownload(Bundle bundle) {
			boolean result = false;
			// The check-then-set runs on the main thread; the worker is the only other writer and
			// only clears the field.
			if (this.bundle == null) {
				this.bundle = bundle;
				isDownloading = true;
				// Resets the flag so an earlier stop does not abort the new download.
				cancelUpdate = false;
				// notifyAll needs the lock. The worker holds the lock for the whole download, so
				// this blocks until the worker reaches wait().
				synchronized (lock) {
					lock.notifyAll();
					result = true;
				}
			}
			return result;
		}

		@Override
		public void run() {
			Looper.prepare();
			for (;;) {
				synchronized (lock) {
					try {
						// Checking bundle before waiting covers a request that arrives before the
						// worker's first wait(). A wakeup with no bundle just waits again.
						if (bundle != null) {
							showNotification();
							download(bundle.getString("url"),
									bundle.getString("FileName"));
							cancelNotification();
						}
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt from onDestroy ends the worker thread for good.
						return;
					}
				}
			}
		}

		private void download(String strUrl, String fileName) {
			try {
				String sdpath = getSDPath() + "/";
				// For example, with external storage at "/storage/emulated/0", files go to
				// "/storage/emulated/0/download".
				mSavePath = sdpath + "download";
				if (!isInsideDir(mSavePath, fileName)) {
					// Clearing the claim lets a new request start; run() then cancels the
					// notification.
					bundle = null;
					isDownloading = false;
					return;
				}
				URL url = new URL(strUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();

				conn.connect();

				// Content length is -1 when the server does not send it.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File file = new File(mSavePath);
				if (!file.exists()) {
					file.mkdir();
				}
				// Writing under a ".temp" name means the final file name only appears once the
				// download has finished.
				File apkFile = new File(mSavePath, fileName + ".temp");
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];

				do {
					int numread = is.read(buf);
					count += numread;
					// Percent done is count*100/length; for example, 51200 of 102400 bytes gives
					// 50.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					sendBroadcast(new Intent(
							DownloadService.ACTION_DOWNLOAD_UPDATEPROGRESS)
							.putExtra("progress", progress));
					if (numread <= 0) {
						// 下载完成
						break;
					}
					fos.write(buf, 0, numread);
				} while (!cancelUpdate);
				fos.close();
				is.close();
				// Keeps the finished bundle so the finish message still has its FileName and id
				// after the claim is cleared.
				Bundle done = bundle;
				// The claim is released before the finish message is sent, so a new request can
				// start while the main thread handles the finished one.
				bundle = null;
				isDownloading = false;

				if (cancelUpdate) {
					// 删除
					apkFile.delete();
				} else {
					// 重命名
					boolean r = apkFile
							.renameTo(new File(mSavePath, fileName));
					Log.i("rename", "" + r);
					// 改名之后才通知完成，安装时文件已在
					Message msg = mHandler.obtainMessage(DOWNLOAD_FINISH);
					// The handler reads FileName and id from this data.
					msg.setData(done);
					mHandler.sendMessage(msg);
					sendBroadcast(new Intent(
							"com.dornevel.app.action.downloadsucceed"));
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Releasing the claim on a network or file error lets later requests start; run()
				// still cancels the notification.
				bundle = null;
				isDownloading = false;
			}

		}
	}
}
