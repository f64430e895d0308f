/*
 * A ListView that measures itself tall enough for all its rows instead of scrolling on its own,
 * for use inside a ScrollView.
 */
package com.dornevel.ctl.jz;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 显示全部行的ListView（放在ScrollView中，由界面按行计算高度）
 */
public class DSListView extends ListView {

	public DSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec of a huge size makes ListView measure every row. The value is shifted
		// right by two because MeasureSpec keeps its mode in the top two bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
