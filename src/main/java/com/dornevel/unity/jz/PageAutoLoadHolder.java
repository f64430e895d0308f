/*
 * Tracks paging for a list screen and requests each page load by broadcasting the action given to
 * the constructor. m_page is the current page, or -1 after setEndPage, with the last real page
 * kept in m_largerPage. m_bLoading blocks overlapping requests until endLoad() clears it.
 * m_autoLoadPage counts next-page loads up to m_autoLoadPageCount until reSetLoadState clears the
 * count.
 */
package com.dornevel.unity.jz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dornevel.app.jz.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class PageAutoLoadHolder {
	private int m_page = 1;
	private int m_largerPage = 1;
	private String m_broadcast = "";
	private boolean m_bLoading = false;
	private Context m_context;

	private int m_autoLoadPageCount = 3;
	private int m_autoLoadPage = 0;
	private boolean m_needShowNoMore = true;

	private int m_pageTotalNumCount = 100;

	private ArrayList<JSONObject> m_dataList;
	private ProgressDialog m_pd = null;

	public PageAutoLoadHolder(String broadcast, Context context,
			ArrayList<JSONObject> datalist) {
		m_broadcast = broadcast;
		m_context = context;
		m_dataList = datalist;
	}

	public void setAutoLoadPageCount(int pageCount) {
		m_autoLoadPageCount = pageCount;
	}

	public void reSetLoadState() {
		m_autoLoadPage = 0;
	}

	/**
	 * A page with fewer items than m_pageTotalNumCount (100) counts as the last one; for example,
	 * 37 items marks the end, while 100 does not.
	 */
	public void checkEndState(int curCount) {
		if (m_pageTotalNumCount > curCount) {
			setEndPage();
		}
	}

	public boolean isAutoLoadEnd() {
		return m_autoLoadPageCount == m_autoLoadPage;
	}

	/*
	 * 上一页按钮点击
	 */
	public void doBeforePage(View v) {
		if (!m_bLoading) {
			m_bLoading = true;
			if (m_page > 1) {
				m_page--;
				Intent intent = new Intent(m_broadcast);
				m_context.sendBroadcast(intent);
			} else if (m_page == -1) {
				m_page = m_largerPage;
				m_largerPage = 1;
				Intent intent = new Intent(m_broadcast);
				m_context.sendBroadcast(intent);
			} else {
				// Page 1 has no previous page, so the loading flag is released without a
				// broadcast.
				m_bLoading = false;
			}
		}
	}

	/*
	 * 下一页按钮点击
	 */
	public void doNextPage() {
		if (m_bLoading) {
			return;
		}
		// Stops once the quota is used; with a count of 3, three next-page loads are allowed until
		// reSetLoadState is called.
		if (m_autoLoadPage >= m_autoLoadPageCount) {
			return;
		}
		if (m_page != -1) {
			m_needShowNoMore = true;
			m_bLoading = true;
			m_page++;
			m_autoLoadPage++;
			Intent intent = new Intent(m_broadcast);
			m_context.sendBroadcast(intent);
		} else {
			// The end-of-list toast shows once, until a later page advance sets the flag again.
			if(m_needShowNoMore){
				m_needShowNoMore = false;
				Toast.makeText(m_context,
						m_context.getString(R.string.endPage),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	 * 加载结束
	 */
	public void endLoad() {
		m_bLoading = false;
		if (m_pd != null) {
			m_pd.dismiss();
		}
	}

	public boolean isLoading() {
		return m_bLoading;
	}

	public void setEndPage() {
		m_largerPage = m_page;
		m_page = -1;
	}

	/**
	 * Clears the list passed to the constructor, which the caller also holds. The auto-load
	 * counter and the loading flag are left unchanged.
	 */
	public void clearCurState() {
		m_page = 1;
		m_largerPage = 1;
		m_dataList.clear();
	}

	public int getCurPage() {
		return m_page;
	}

	/**
	 * Keeps the dialog so endLoad can dismiss it. Past page 1, the dialog is dismissed at once and
	 * a short loading toast is shown instead.
	 */
	public void doCheckState(ProgressDialog progressDialog) {
		m_pd = progressDialog;
		if (getCurPage() != 1) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Toast.makeText(m_context, R.string.loading, Toast.LENGTH_SHORT)
					.show();
			return;
		}
	}

	public boolean isLastPage() {
		return m_page == -1;
	}

}
