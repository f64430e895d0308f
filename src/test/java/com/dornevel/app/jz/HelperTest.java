package com.dornevel.app.jz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dornevel.ctl.jz.AdView;
import com.dornevel.host.AppTestCase;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.PageAutoLoadHolder;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

public class HelperTest extends AppTestCase {

	/** The job lists colour a job by getToDays(getToDay(time)); the duty schedule counts from the first trial. */
	@Test
	public void dateRulesOfListsAndDutySchedule() {
		assertTrue(Helper.getToDays(Helper.getToDay(-1)) < 0);
		assertEquals(0, Helper.getToDays(Helper.getToDay(0)));
		assertEquals(3, Helper.getToDays(Helper.getToDay(3)));
		// the duty's later trials: day 1 and day 5 after the first, across a month end
		assertEquals("2013-03-01", Helper.getToDay("2013-02-28 10:20:30", 1));
		assertEquals("03月05日", Helper.getMonthDays(Helper.getToDay("2013-02-28", 5)));
		assertEquals(2, Helper.getDiffDays("2013-02-27 23:59:59", "2013-03-01"));
		// a trial not done yet comes as an empty, "null" or zero date
		assertTrue(Helper.isTimeValid("2013-02-28 10:20:30"));
		assertFalse(Helper.isTimeValid("0000-00-00 00:00:00"));
		assertFalse(Helper.isTimeValid("null"));
		assertEquals("", Helper.getMonthDays(""));
	}

	@Test
	public void smartTextAndArrayEdges() throws Exception {
		assertEquals("大学生...", Helper.SmartText("大学生兼职", 3, true));
		assertEquals("大学生", Helper.SmartText("大学生兼职", 3, false));
		assertEquals("大学生兼职", Helper.SmartText("大学生兼职", 5, true));
		assertEquals("", Helper.SmartText(null, 5, true));
		Helper.SmartJSONArray array = new Helper.SmartJSONArray(new JSONArray("[{\"name\":\"a\"}]"));
		assertEquals("a", array.getObj(0).getString("name"));
		try {
			array.getObj(1).getString("name");
			fail("a row past the end must give a JSONException");
		} catch (JSONException expected) {
		}
		assertEquals("", new Helper.SmartJSONObject(new JSONObject()).getData("name"));
	}

	/** The lists' pager: 上一页 on the first page loads nothing and leaves the next page free to load. */
	@Test
	public void previousOnTheFirstPageKeepsTheNextPageFree() {
		PageAutoLoadHolder pager = new PageAutoLoadHolder("com.dornevel.app.action.search", RuntimeEnvironment.getApplication(), new ArrayList<JSONObject>());
		pager.doBeforePage(null);
		pager.doNextPage();
		assertEquals(2, pager.getCurPage());
	}

	/** An ad banner made in code shows its ad; its 15-second refresh waits while it is off screen and ends with its screen. */
	@Test
	public void adBannerMadeInCodeRefreshesOnlyOnScreen() throws Exception {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		AdView ad = new AdView(c.get());
		c.get().setContentView(ad);
		ad.parseAD(StubServer.table("ad").get(0).toString());
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		ViewGroup parent = (ViewGroup) ad.getParent();
		parent.removeView(ad);
		assertEquals(Duration.ZERO, nextTask());
		parent.addView(ad);
		assertNotEquals(Duration.ZERO, nextTask());
		c.pause().stop().destroy();
		assertEquals(Duration.ZERO, nextTask());
	}

	/** When the main looper's next task is due, after a second of its work: zero when none waits. */
	static Duration nextTask() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
	}
}
