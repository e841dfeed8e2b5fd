/*
 * Covers the nurse's details and documents screens against the test backend: viewing details,
 * editing them through skill, qualification and date-of-birth pickers, listing documents, setting
 * a document's expiry, and photographing and submitting one. The test plays the camera itself: it
 * registers a small media-store provider, writes bytes to the output file the camera intent names,
 * and returns RESULT_OK to GetDocument, which reopens Document with the photo's uri.
 */
package com.melnono.tabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DetailsDocumentsTest extends AppTest {

	private static String[] listed(Activity activity, int control) {
		// The click opens a list dialog, and its items are read back as strings in order.
		click(activity, control);
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++)
			names[i] = items[i].toString();
		return names;
	}

	private static void pickDate(Activity activity, int control, int year, int month, int day) {
		click(activity, control);
		// The latest dialog must be a DatePickerDialog, or the cast throws; months are zero-based,
		// so 5 becomes June and 2 becomes March.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void check(int... items) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Each item is clicked in the given order, toggling it in the multi-choice list, and then
		// OK is pressed.
		for (int item : items)
			shadowOf(dialog).clickOnItem(item);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static Document openDocument(int position) {
		// Follows the MyDocuments start that the caller's click on onDocuments triggered.
		ListView list = (ListView) next(MyDocuments.class).findViewById(R.id.list);
		shadowOf(list).performItemClick(position);
		return next(Document.class);
	}

	// The device's media store, which Android asks for the camera's output file: it hands the file's uri back
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * The remaining abstract methods return nothing or zero.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	// Document -> GetDocument -> the camera writes its photo -> Document again
	private static Document photograph(Document document) throws Exception {
		// The provider is registered under MediaStore's authority before GetDocument runs.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		click(document, R.id.getDocument);
		GetDocument getDocument = next(GetDocument.class);
		// GetDocument's onCreate has already started the camera intent.
		Intent camera = shadowOf(getDocument).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Three bytes are written so a file exists at the output path when Document uploads it.
		Files.write(new File(output.getPath()).toPath(), new byte[]{1, 2, 3});
		// RESULT_OK makes GetDocument add the "uri" extra to a new Document intent and finish.
		shadowOf(getDocument).receiveResult(camera, Activity.RESULT_OK, null);
		// The returned Document is a new instance built from that intent.
		return next(Document.class);
	}

	@Test
	public void viewMyDetails() {
		click(loggedInHome(), R.id.onDetails);
		MyDetails details = next(MyDetails.class);
		assertEquals(NURSE_ID, text(details, R.id.nurse_id));
		assertEquals("Jane Doe", text(details, R.id.name));
		assertEquals("1985-04-12", text(details, R.id.date_of_birth));
		assertEquals("SW11 3AD", text(details, R.id.postcode));
		assertArrayEquals(new String[]{"Washing", "Mouth Care"}, listed(details, R.id.onSkills));
		assertArrayEquals(new String[]{"RNA (Adult)"}, listed(details, R.id.onQualifications));
	}

	@Test
	public void failedLoadOfDetailsShowsItsAlert() {
		click(loggedInHome(), R.id.onDetails);
		// The token is changed after the click but before MyDetails is created, so its load is
		// refused.
		Globals.token = "expired";
		next(MyDetails.class);
		assertEquals("Error occurred! Please check your internet connection and try again.", alert());
	}

	@Test
	public void editMyDetails() {
		click(loggedInHome(), R.id.onDetails);
		ActivityController<MyDetails> details = open(MyDetails.class);
		click(details.get(), R.id.onEdit);
		// Details is stopped while EditDetails is in front; restarting it later must show the
		// saved values.
		details.pause().stop();
		EditDetails edit = next(EditDetails.class);
		assertEquals("Jane Doe", text(edit, R.id.name));
		type(edit, R.id.name, "Jane Smith");
		type(edit, R.id.mobile, "07700900555");
		click(edit, R.id.onSkills);
		check(1, 0);
		click(edit, R.id.onQualifications);
		check(0);
		// The month argument 5 is June, so the saved date of birth reads in June 1990.
		pickDate(edit, R.id.onDob, 1990, 5, 15);
		click(edit, R.id.onSave);
		assertTrue(edit.isFinishing());
		details.restart().resume();
		idle();
		assertEquals("Jane Smith", text(details.get(), R.id.name));
		assertEquals("07700900555", text(details.get(), R.id.mobile));
		assertEquals("1990-06-15", text(details.get(), R.id.date_of_birth));
		assertArrayEquals(new String[]{"Mouth Care", "Bath Aids"}, listed(details.get(), R.id.onSkills));
		assertArrayEquals(new String[]{"RNA (Adult)", "RN1"}, listed(details.get(), R.id.onQualifications));
	}

	@Test
	public void saveWithoutPickingADateKeepsTheDateOfBirth() {
		click(loggedInHome(), R.id.onDetails);
		click(next(MyDetails.class), R.id.onEdit);
		click(next(EditDetails.class), R.id.onSave);
		// Logging in again gives a fresh Home and a fresh details load from the backend.
		click(loggedInHome(), R.id.onDetails);
		assertEquals("1985-04-12", text(next(MyDetails.class), R.id.date_of_birth));
	}

	@Test
	public void listMyDocuments() {
		click(loggedInHome(), R.id.onDocuments);
		ListView list = (ListView) next(MyDocuments.class).findViewById(R.id.list);
		// The seed nurse has nine documents, and the one at position 1 is titled "Reference A".
		assertEquals(9, list.getCount());
		assertEquals("Reference A", ((DocumentsModel) list.getAdapter().getItem(1)).title);
	}

	@Test
	public void setADocumentsExpiry() {
		click(loggedInHome(), R.id.onDocuments);
		Document document = openDocument(1);
		// "dd" shows until an expiry is picked.
		assertEquals("dd", text(document, R.id.day));
		// The month argument 2 is displayed as "Mar".
		pickDate(document, R.id.getDate, 2027, 2, 15);
		assertEquals("15", text(document, R.id.day));
		assertEquals("Mar", text(document, R.id.month));
		assertEquals("2027", text(document, R.id.year));
	}

	@Test
	public void photographAndUploadADocument() throws Exception {
		Home home = loggedInHome();
		click(home, R.id.onDocuments);
		Document document = openDocument(2);
		pickDate(document, R.id.getDate, 2027, 2, 15);
		document = photograph(document);
		assertEquals("Reference B", text(document, R.id.filename));
		click(document, R.id.btn_submit);
		assertEquals("Document submitted!", alert());
		assertEquals("Submitted", text(document, R.id.submited));
		// Reopening the document from Home reloads its status and expiry from the backend.
		click(home, R.id.onDocuments);
		document = openDocument(2);
		assertEquals("Submitted", text(document, R.id.submited));
		assertEquals("15", text(document, R.id.day));
	}

	@Test
	public void withNoExpiryNothingIsSent() throws Exception {
		Home home = loggedInHome();
		click(home, R.id.onDocuments);
		Document document = photograph(openDocument(1));
		click(document, R.id.btn_submit);
		// Without an expiry date, submitting shows the error, hides the overlay, and leaves the
		// document not submitted on the backend.
		assertEquals("Error occurred! Please check date and document and try again.", alert());
		assertFalse(shown(document, R.id.progressTop));
		click(home, R.id.onDocuments);
		assertEquals("Not submitted", text(openDocument(1), R.id.submited));
	}
}
