package com.dornevel.unity.jz;

import android.content.Context;

/**
 * 软件更新
 */
public class UpdateManager {

	private Context m_context;

	public UpdateManager(Context context) {
		m_context = context;
	}

	public void checkBetaUpdate() {
	}

	public void checkUpdate(boolean bBeta) {
	}

	public void forceDownload(String url) {
	}
}
