/*
 * Shows one blocking spinner dialog at a time through a static ProgressDialog. The static helpers
 * show or close nothing themselves; they only broadcast the "showloadingdialog" or
 * "closeloadingdialog" action for any registered receiver.
 */
package com.dornevel.unity.jz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

public class LoadingDialog {

	private Context m_context;
	private static ProgressDialog progressDialog = null;

	public LoadingDialog(Context c) {
		m_context = c;
	}
	
	public static void showDialog(Context c) {
		Intent it = new Intent(
				"showloadingdialog");
		c.sendBroadcast(it);
	}
	
	public static void closeDialog(Context c) {
		Intent it = new Intent(
				"closeloadingdialog");
		c.sendBroadcast(it);
	}

	public void show() {
		// Because the field is static, this first closes a dialog opened by any instance.
		dismiss();
		progressDialog = ProgressDialog.show(m_context, null, "亲，稍等片刻哦...", true,
				false);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	public void dismiss() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
