/*
 * Posts the installed version and a beta flag to /api/get_version. A reply with code 1 and a data
 * object opens a dialog with that version's name and info. Accepting shows a progress dialog and
 * downloads the file on a background thread, which reports progress and the outcome to the main
 * thread through m_handler. On success the file goes to the package installer. The save path, file
 * name, progress and cancel flag are shared by the dialogs, the download thread and the handler.
 */
package com.dornevel.unity.jz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dornevel.app.jz.R;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.service.jz.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 软件更新：向服务器询问本版本之外的版本，询问用户后下载，再交给安装程序
 */
public class UpdateManager {

	/**
	 * What codes that the download thread posts to m_handler.
	 */
	private static final int DOWNLOAD = 1;// 正在下载
	private static final int DOWNLOAD_FINISH = 2;// 下载结束
	private static final int DOWNLOAD_FAIL = 3;// 下载失败

	private Context m_context;
	private String m_savePath;
	private String m_fileName;
	/**
	 * Written by the download thread and read on the main thread when DOWNLOAD arrives. It is a
	 * percentage of the content length.
	 */
	private int m_progress;
	/**
	 * Set by the cancel button on the main thread and checked by the download loop before each
	 * read.
	 */
	private boolean m_cancelUpdate = false;
	private ProgressBar m_progressBar;
	private Dialog m_downloadDialog;

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that
	 * constructs the UpdateManager. The dialog updates here need that thread to be the main
	 * thread.
	 */
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				m_progressBar.setProgress(m_progress);
				break;
			case DOWNLOAD_FINISH:
				// The progress dialog is dismissed before the installer is launched so it does not
				// stay up behind it.
				m_downloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAIL:
				m_downloadDialog.dismiss();
				Toast.makeText(m_context, "下载失败，请检查网络", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		// 标签页里的Activity没有自己的窗口令牌，对话框要显示在最外层的Activity上
		while (context instanceof Activity && ((Activity) context).getParent() != null) {
			context = ((Activity) context).getParent();
		}
		m_context = context;
	}

	/** 有本版本之外的测试版（或更新的稳定版）时提示更新 */
	public void checkBetaUpdate() {
		check(true, false);
	}

	/** 有本版本之外的稳定版时提示更新，也用于从测试版回到稳定版；bTips 为真时没有也告诉用户 */
	public void checkUpdate(boolean bTips) {
		check(false, bTips);
	}

	/** 不询问，直接下载并安装 */
	public void forceDownload(String url) {
		showDownloadDialog(url);
	}

	private void check(boolean bBeta, final boolean bTips) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("version", String.valueOf(Appdata.getInstance().getVersion()));
		params.put("beta", bBeta ? "1" : "0");
		new HttpUtilService(Appdata.getInstance().getToken()).AsynPost(new HttpUtilService.CallbackListener() {
			@Override
			public void callback(String result) {
				try {
					JSONObject obj = new JSONObject(result);
					// Any other code, a missing data object or a non-JSON reply falls through to
					// the optional "already stable" toast.
					if (obj.getInt("code") == 1 && obj.has("data")) {
						showNoticeDialog(obj.getJSONObject("data"));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (bTips) {
					Toast.makeText(m_context, "当前已是稳定版本", Toast.LENGTH_SHORT).show();
				}
			}
		}, "/api/get_version", params);
	}

	private void showNoticeDialog(final JSONObject version) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(R.string.soft_update_title);
		// The name fills the format argument of soft_update_info, and the info follows on its own
		// line. optString turns missing fields into "".
		builder.setMessage(m_context.getString(R.string.soft_update_info, version.optString("name"))
				+ "\n" + version.optString("info"));
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog(version.optString("url"));
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(m_context).inflate(R.layout.softupdate_progress, null);
		m_progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				m_cancelUpdate = true;
			}
		});
		// With Back disabled, the cancel button is the only way out, and it also sets the cancel
		// flag.
		builder.setCancelable(false);
		m_downloadDialog = builder.create();
		m_downloadDialog.show();

		m_savePath = DownloadService.getSDPath() + "/download";
		// The file name is the text after the last "/": "a/b/app.apk" gives "app.apk". A URL with
		// no "/" gives lastIndexOf -1 + 1 = 0, so the whole string is used.
		m_fileName = url.substring(url.lastIndexOf('/') + 1);
		// The network read runs off the main thread and reaches the views only through m_handler.
		new Thread() {
			public void run() {
				download(url);
			}
		}.start();
	}

	private void download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			new File(m_savePath).mkdirs();
			File apkFile = new File(m_savePath, m_fileName);
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[1024];
			int count = 0;
			// Stops on cancel, or when read returns 0 or -1 at the end of the stream.
			for (int n; !m_cancelUpdate && (n = is.read(buf)) > 0;) {
				fos.write(buf, 0, n);
				count += n;
				// For example, 51200 of 204800 bytes gives 51200 * 100 / 204800 = 25. Float math
				// keeps count * 100 from overflowing int on large files.
				m_progress = (int) (count * 100f / length);
				m_handler.sendEmptyMessage(DOWNLOAD);
			}
			fos.close();
			is.close();
			// A cancelled download deletes the partial file and posts nothing, because the button
			// already dismissed the dialog.
			if (m_cancelUpdate) {
				apkFile.delete();
			} else {
				m_handler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (IOException e) {
			e.printStackTrace();
			m_handler.sendEmptyMessage(DOWNLOAD_FAIL);
		}
	}

	/** 交给安装程序 */
	private void installApk() {
		File apkfile = new File(m_savePath, m_fileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file URI plus the package-archive MIME type routes the intent to the system
		// installer.
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		m_context.startActivity(intent);
	}
}
