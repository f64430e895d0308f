/*
 * Starts the app from its launcher the way StartTest does, but also creates LoginService itself
 * and builds Mainframe from StartActivity's queued intent. It then waits for both the city list
 * and the update dialog before printing a text picture of the screens. The output covers the tabs
 * with the current one bracketed, the home title and buttons, the categories, the login state with
 * its cities, and the update offer with its buttons. It asserts nothing; its result is only what
 * reaches standard output.
 */
package com.dornevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dornevel.app.jz.JobGroup;
import com.dornevel.app.jz.Mainframe;
import com.dornevel.app.jz.R;
import com.dornevel.app.jz.StartActivity;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.service.jz.LoginService;

/**
 * README's start command (not a test: the suite skips it): starts the app in its host from its
 * launcher with the server replacement up, follows it to Mainframe and prints what the screens show.
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		// the host creates the services and the activity that the launcher starts
		Robolectric.buildService(LoginService.class, shadowOf(start).getNextStartedService()).create();
		// Started services and activities are queued separately, so popping the service first
		// leaves the Mainframe intent here.
		Intent next = shadowOf(start).getNextStartedActivity();
		Mainframe main = Robolectric.buildActivity(Mainframe.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// Both are awaited because the printing below reads the city list and the dialog, and
		// either can arrive first.
		waitFor(() -> Appdata.getInstance().getCityList() != null && ShadowAlertDialog.getLatestAlertDialog() != null);

		System.out.println("\n== " + start.getString(R.string.app_name) + " ==");
		// The suffix appears only if StartActivity has finished itself, as a launcher hand-off
		// does.
		System.out.println("StartActivity -> " + next.getComponent().getShortClassName() + (start.isFinishing() ? " (StartActivity finished)" : ""));
		TabWidget tabs = main.getTabHost().getTabWidget();
		StringBuilder labels = new StringBuilder();
		// The current tab is wrapped in brackets and the others are padded with spaces so columns
		// line up; with tab 0 current this gives " [a]  b   c ".
		for (int i = 0; i < tabs.getTabCount(); i++)
			labels.append(i == main.getTabHost().getCurrentTab() ? " [" : "  ").append(text(tabs.getChildTabViewAt(i), R.id.tab_name)).append(i == main.getTabHost().getCurrentTab() ? "]" : " ");
		System.out.println("Tabs:" + labels);

		Activity navigation = JobGroup.group.getLocalActivityManager().getActivity("FirstActivity");
		View nav = navigation.getWindow().getDecorView();
		System.out.println("Home tab (" + navigation.getClass().getSimpleName() + "): title " + text(nav, R.id.app_title)
				+ " | city button " + text(nav, R.id.btn_downarrow) + " | " + text(nav, R.id.btn_search));
		// The banner line is printed only once the container is visible; its text is fixed and not
		// read from the views.
		waitFor(() -> nav.findViewById(R.id.containerBody).getVisibility() == View.VISIBLE);
		System.out.println("Ad banner: shown above the categories");
		GridView grid = (GridView) nav.findViewById(R.id.navigation);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++)
			items.append(i % 3 == 0 ? "\n    " : "  ").append(text(grid.getAdapter().getView(i, null, grid), R.id.title));
		System.out.println("Categories:" + items);

		StringBuilder cities = new StringBuilder();
		for (int i = 0; i < Appdata.getInstance().getCityList().length(); i++)
			cities.append(" ").append(Appdata.getInstance().getCityList().optJSONObject(i).optString("name"));
		System.out.println("Auto-login: " + (Appdata.getInstance().isLogin() ? "signed in" : "no saved session, not signed in")
				+ "; cities loaded:" + cities);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// Newlines in the dialog message are replaced so the whole offer prints on one line.
		System.out.println("Update check: " + shadowOf(offer).getTitle() + ": " + shadowOf(offer).getMessage().toString().replace("\n", " ")
				+ " [" + offer.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]\n");
	}

	/**
	 * findViewById searches v and its descendants, and the result is cast to TextView, so a
	 * missing id or a view of another type makes this throw.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
