/*
 * Exercises the shift screens against the test backend: listing shifts, viewing one with its
 * transport link, signing one off through time, name and PIN inputs and their errors, keeping the
 * sign-off date picker across recreation, marking availability on the calendar month by month,
 * rejecting availability the backend refuses, and the help text each screen opens. Helpers open a
 * shift from Home through MyShifts, drive the picker dialogs, and find a calendar day's status
 * mark by scanning the week rows.
 */
package com.melnono.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ShiftsTest extends AppTest {

	private static ShiftDetails openShift(Home home, int position) {
		// Each call clicks Shifts on Home, so a new MyShifts and ShiftDetails are opened every
		// time.
		click(home, R.id.onShifts);
		shadowOf((ListView) next(MyShifts.class).findViewById(R.id.list_my_shift)).performItemClick(position);
		return next(ShiftDetails.class);
	}

	private static void pickTime(SignOff signOff, int field, int hour, int minute) {
		click(signOff, field);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The hour is on a 24-hour clock; 0 and 30 together give a 30-minute break.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void pickName(SignOff signOff, int admin) {
		click(signOff, R.id.name);
		// The admin is picked by list position; position 0 is "Ann Admin".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(admin);
	}

	private static void typePin(SignOff signOff, String pin) {
		int[] boxes = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
		// The pin needs at least four characters, one per box, or substring throws.
		for (int i = 0; i < boxes.length; i++)
			type(signOff, boxes[i], pin.substring(i, i + 1));
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after OK lets a finish triggered by the alert take effect.
		idle();
	}

	// The status mark of a day in the month on show
	private static ImageView mark(MyCalendar calendar, int day) {
		// Each cell holds the day number text first and the mark image second; the first cell
		// whose text equals the day wins, and an AssertionError is thrown if none matches.
		for (int row : new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5, R.id.row6}) {
			ViewGroup week = (ViewGroup) calendar.findViewById(row);
			for (int i = 0; i < week.getChildCount(); i++) {
				ViewGroup cell = (ViewGroup) week.getChildAt(i);
				if (((TextView) cell.getChildAt(0)).getText().toString().equals(Integer.toString(day)))
					return (ImageView) cell.getChildAt(1);
			}
		}
		throw new AssertionError("no day " + day);
	}

	private static void assertMarked(MyCalendar calendar, int day, int color) {
		// A mark's state is checked as its SRC_ATOP colour filter.
		assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), mark(calendar, day).getColorFilter());
	}

	private static String monthShown(int monthsFromNow) {
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, monthsFromNow);
		// Long month name in US English, a space, then the four-digit year, matching the
		// calendar's heading.
		return month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + month.get(Calendar.YEAR);
	}

	@Test
	public void listMyShifts() {
		click(loggedInHome(), R.id.onShifts);
		ListView list = (ListView) next(MyShifts.class).findViewById(R.id.list_my_shift);
		// The seed nurse has two shifts; each row reads as the date, a colon, then the reference.
		assertEquals(2, list.getCount());
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.hospital_name_my_shifts);
		assertEquals("2026-11-27: REF-1019", row.getText().toString());
	}

	@Test
	public void seeAShift() {
		Home home = loggedInHome();
		ShiftDetails shift = openShift(home, 0);
		assertEquals("St Thomas' Hospital", text(shift, R.id.place_text));
		assertEquals("2026-11-20", text(shift, R.id.date_shift_details));
		assertEquals("08:00 - 20:00", text(shift, R.id.time_text));
		assertEquals("Ward 3", text(shift, R.id.ward_text));
		assertEquals("Sister Smith", text(shift, R.id.report_to_text));
		assertEquals("Report to Sister Smith at the ward desk.", text(shift, R.id.notes_text));
		assertEquals("\u00A312.50p/h", text(shift, R.id.day_pay_shift_details_text));
		assertEquals("\u00A315.00p/h", text(shift, R.id.saturday_pay_shift_details_text));
		assertEquals("\u00A318.75p/h", text(shift, R.id.sunday_pay_shift_details_text));
		// Shift 0 offers sign-off, while shift 1 (checked below) does not.
		assertTrue(shown(shift, R.id.signoffText));
		click(shift, R.id.onTransport);
		Intent browser = shadowOf(shift).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The link's query carries the nurse's postcode as From and the hospital's as To.
		assertTrue(browser.getDataString().contains("From=SW11+3AD&To=SE1+7EH"));
		assertFalse(shown(openShift(home, 1), R.id.signoffText));
	}

	@Test
	public void signOffAShift() {
		Home home = loggedInHome();
		ShiftDetails shift = openShift(home, 0);
		click(shift, R.id.signoffText);
		SignOff signOff = next(SignOff.class);
		assertEquals("St Thomas' Hospital", text(signOff, R.id.hospital));
		assertEquals("11/20/2026", text(signOff, R.id.start_date));
		assertEquals("20:00", text(signOff, R.id.end_time));
		pickTime(signOff, R.id.break_time, 0, 30);
		// An 08:00 to 20:00 shift is 12:00; minus the 0:30 break leaves 11:30.
		assertEquals("11:30", text(signOff, R.id.total));
		((RatingBar) signOff.findViewById(R.id.rating)).setRating(4);
		pickName(signOff, 0);
		assertEquals("Ann Admin", text(signOff, R.id.name));
		typePin(signOff, "1234");
		click(signOff, R.id.onSubmit);
		assertEquals("Shift is signed off!", alert());
		ok();
		assertTrue(signOff.isFinishing());

		// the details still on show offer the sign-off again
		click(shift, R.id.signoffText);
		Activity again = next(SignOff.class);
		// The second sign-off opens, reports the shift as signed off, and finishes on OK;
		// reopening the shift no longer offers it.
		assertEquals("Shift is already signed off!", alert());
		ok();
		assertTrue(again.isFinishing());
		assertFalse(shown(openShift(home, 0), R.id.signoffText));
	}

	@Test
	public void signOffShowsWhatIsWrong() {
		click(openShift(loggedInHome(), 0), R.id.signoffText);
		SignOff signOff = next(SignOff.class);
		// An end time of 07:00 falls before the 08:00 start; the errors then appear in the order
		// PIN, name, and finally the backend's PIN check.
		pickTime(signOff, R.id.end_time, 7, 0);
		click(signOff, R.id.onSubmit);
		assertEquals("End date/time is before start date/time!", alert());
		pickTime(signOff, R.id.end_time, 20, 0);
		click(signOff, R.id.onSubmit);
		assertEquals("PIN not entered", alert());
		typePin(signOff, "1234");
		click(signOff, R.id.onSubmit);
		assertEquals("Please select your name.", alert());
		pickName(signOff, 1);
		click(signOff, R.id.onSubmit);
		// Admin 1 with PIN 1234 is refused, and the screen stays open.
		assertEquals("Wrong PIN!", alert());
		assertFalse(signOff.isFinishing());
	}

	@Test
	public void signOffDatePickerSurvivesARotation() {
		click(openShift(loggedInHome(), 0), R.id.signoffText);
		ActivityController<SignOff> signOff = open(SignOff.class);
		click(signOff.get(), R.id.start_date);
		// recreate stands for a rotation; the picker must still be showing and must belong to the
		// new activity.
		signOff.recreate();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		assertEquals(signOff.get(), picker.getOwnerActivity());
	}

	@Test
	public void markAvailabilityOnTheCalendar() {
		Home home = loggedInHome();
		click(home, R.id.onCalendar);
		MyCalendar calendar = next(MyCalendar.class);
		assertEquals(monthShown(0), text(calendar, R.id.month));
		// Days 5, 12 and 20 of the current month carry the backend's seeded marks; day 20 shows
		// white, the colour a refused change keeps.
		assertMarked(calendar, 5, Color.rgb(0, 85, 34));
		assertMarked(calendar, 12, Color.rgb(231, 126, 104));
		assertMarked(calendar, 20, Color.rgb(255, 255, 255));
		click(calendar, R.id.onRight);
		assertEquals(monthShown(1), text(calendar, R.id.month));
		assertMarked(calendar, 3, Color.rgb(240, 173, 78));
		click(calendar, R.id.onLeft);
		// Two steps left from the next month lead to the previous month.
		click(calendar, R.id.onLeft);
		assertEquals(monthShown(-1), text(calendar, R.id.month));
		assertMarked(calendar, 5, Color.rgb(255, 255, 255));
		// This returns to the current month before a day is tapped.
		click(calendar, R.id.onRight);

		Calendar today = Calendar.getInstance();
		((ViewGroup) mark(calendar, 20).getParent()).performClick();
		// The popup title is day.month.year. with the month counted from one, while Calendar.MONTH
		// counts from zero.
		assertEquals("20." + (today.get(Calendar.MONTH) + 1) + "." + today.get(Calendar.YEAR) + ".", text(calendar, R.id.dan));
		click(calendar, R.id.option2);
		assertFalse(shown(calendar, R.id.popup));
		// option2 closes the popup and gives day 20 its colour at once; option3 is then used on
		// day 21.
		assertMarked(calendar, 20, Color.rgb(231, 126, 104));
		((ViewGroup) mark(calendar, 21).getParent()).performClick();
		click(calendar, R.id.option3);

		click(home, R.id.onCalendar);
		// Reopening the calendar from Home reloads the marks from the backend, showing both
		// changes were saved.
		calendar = next(MyCalendar.class);
		assertMarked(calendar, 20, Color.rgb(231, 126, 104));
		assertMarked(calendar, 21, Color.rgb(240, 173, 78));
	}

	@Test
	public void availabilityTheBackendRefusesIsNotShownAsSaved() {
		Home home = loggedInHome();
		click(home, R.id.onCalendar);
		MyCalendar calendar = next(MyCalendar.class);
		Globals.nurse_id = ""; // as after a start whose login did not go through
		((ViewGroup) mark(calendar, 20).getParent()).performClick();
		click(calendar, R.id.option2);
		assertEquals("Error occurred!", alert());
		// After the refusal, day 20 stays white both on screen and when the calendar is reopened.
		assertMarked(calendar, 20, Color.rgb(255, 255, 255));
		click(home, R.id.onCalendar);
		assertMarked(next(MyCalendar.class), 20, Color.rgb(255, 255, 255));
	}

	@Test
	public void helpShowsTheTextForItsScreen() {
		Home home = loggedInHome();
		click(home, R.id.onHelp);
		// Each screen opens Help with its own index, so the text starts with that screen's name.
		assertTrue(text(next(Help.class), R.id.help_text).startsWith("Home:"));
		click(home, R.id.onCalendar);
		click(next(MyCalendar.class), R.id.onHelp);
		assertTrue(text(next(Help.class), R.id.help_text).startsWith("Calendar:"));
		ShiftDetails shift = openShift(home, 0);
		click(shift, R.id.onHelp);
		assertTrue(text(next(Help.class), R.id.help_text).startsWith("Shifts:"));
	}
}
