package com.dornevel.app.jz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.dornevel.host.AppTestCase;

public class DutyTest extends AppTestCase {

	static DutyActivity openPanel() {
		return Robolectric.buildActivity(DutyActivity.class, new Intent().putExtra("openbyoutsite", 1)).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(DutyActivity panel, int label) {
		return (T) panel.getLocalActivityManager().getActivity(panel.getString(label));
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listViewShow);
	}

	static String rowText(ListView lv, int pos, int id) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void panelOpensOnNotJoinedTabAndSwitchesTabs() throws Exception {
		signIn("dagang@app.example", "111111");
		DutyActivity panel = openPanel();
		TabHost host = panel.getTabHost();
		assertEquals(4, host.getTabWidget().getTabCount());
		assertEquals(panel.getString(R.string.nojoinduty), host.getCurrentTabTag());
		NoJoinActivity noJoin = tab(panel, R.string.nojoinduty);
		waitFor(() -> list(noJoin).getAdapter() != null);
		host.setCurrentTab(2);
		MyCountActivity count = tab(panel, R.string.mycount);
		assertEquals("9.0元", ((TextView) count.findViewById(R.id.tvrmbmoney)).getText().toString());
		host.setCurrentTab(3);
		TopCashListActivity rank = tab(panel, R.string.rank);
		waitFor(() -> list(rank).getAdapter() != null);
	}
}
