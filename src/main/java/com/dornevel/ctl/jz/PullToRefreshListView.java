/*
 * Adds a hidden header to the list and drives it from touch events. A down touch while the first
 * row is visible records the start Y, and moves set the header's top padding to reveal the pulled
 * distance. The up touch either starts a refresh or hides the header again. While a refresh runs,
 * touches go only to ListView and the header stays fully shown until the owner calls
 * onRefreshComplete.
 */
package com.dornevel.ctl.jz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevel.app.jz.R;

/**
 * 下拉刷新列表：头部（pull_to_refresh_header）平时隐藏，在列表顶部下拉超过头部高度后松开，
 * 调用 OnRefreshListener.onRefresh()，加载结束后由 onRefreshComplete() 收起。
 * 头部在设置 adapter 之前加入，所以 getAdapter() 返回 HeaderViewListAdapter。
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener m_onRefreshListener;
	private View m_header;
	private TextView m_text;
	private View m_image;
	private View m_progress;
	private int m_headerHeight;
	/**
	 * -1 means no pull is being tracked. A value of 0 or more is the Y of a down touch taken with
	 * the first row visible.
	 */
	private float m_downY = -1;
	/**
	 * True from the release that calls onRefresh until onRefreshComplete. While it is set,
	 * onTouchEvent skips all pull handling.
	 */
	private boolean m_bRefreshing = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		m_text = (TextView) m_header.findViewById(R.id.pull_to_refresh_text);
		m_image = m_header.findViewById(R.id.pull_to_refresh_image);
		m_progress = m_header.findViewById(R.id.pull_to_refresh_progress);
		// Passing 0 for both specs means UNSPECIFIED, so the header reports its natural height
		// before any layout.
		m_header.measure(0, 0);
		m_headerHeight = m_header.getMeasuredHeight();
		// Added as a non-selectable header before any adapter is set. The header is row 0, so
		// getFirstVisiblePosition() == 0 means the top of the list is showing.
		addHeaderView(m_header, null, false);
		setPull(0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		m_onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		m_bRefreshing = false;
		m_image.setVisibility(View.VISIBLE);
		m_progress.setVisibility(View.GONE);
		setPull(0);
	}

	// 头部露出 nPull 像素
	private void setPull(int nPull) {
		// With a header height of 60: nPull 0 gives padding -60 (hidden), and 30 gives -30. Any
		// pull beyond 120 is capped at +60, so the header drops at most one height below its own
		// size.
		m_header.setPadding(0, Math.min(nPull, 2 * m_headerHeight) - m_headerHeight, 0, 0);
		// The release label appears only when the pull is strictly greater than the header height,
		// the same test the up touch uses to start a refresh.
		m_text.setText(nPull > m_headerHeight ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!m_bRefreshing) {
			// Computed before the switch from the stored down Y, so on the up touch it holds the
			// final pull distance. With no tracked down touch it is 0.
			int nPull = m_downY < 0 ? 0 : (int) (ev.getY() - m_downY);
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_downY >= 0)
					setPull(nPull);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_downY = -1;
				// A cancel never refreshes, even past the threshold. Without a listener, the
				// header just hides.
				if (nPull > m_headerHeight && ev.getAction() == MotionEvent.ACTION_UP && m_onRefreshListener != null) {
					m_bRefreshing = true;
					// Zero padding shows the header at exactly its own height while the refresh
					// runs.
					m_header.setPadding(0, 0, 0, 0);
					m_text.setText(R.string.pull_to_refresh_refreshing_label);
					m_image.setVisibility(View.GONE);
					m_progress.setVisibility(View.VISIBLE);
					m_onRefreshListener.onRefresh();
				} else {
					setPull(0);
				}
				break;
			}
		}
		// Every event still reaches ListView, so ordinary scrolling and item clicks keep working
		// during and after a pull.
		return super.onTouchEvent(ev);
	}
}
