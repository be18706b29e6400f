/*
 * Robolectric tests that drive the doctor screens the way a user would: listing by the sort
 * setting, adding with the trial limit and duplicate check, searching, editing each section, and
 * deleting. Each test starts the app through TestApp before it seeds doctors directly with
 * DoctorDao, then clicks views, fills the latest AlertDialog through fill and checks list rows,
 * toasts, started intents and database rows. The DoctorDao singleton, the application database,
 * the "__sort_by__" preference and the latest shadow toast and dialog are shared between the steps
 * of a test, so each step reads what the previous one left.
 */
package com.garvevex.tcmclinic.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.MainActivity;
import com.garvevex.tcmclinic.MyApplication;
import com.garvevex.tcmclinic.PhotoActivity;
import com.garvevex.tcmclinic.PrefsHelper;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoctorJobsTest {

    /** Main screen, then the Doctors button. */
    private static ViewDoctorsActivity openList() {
        // The doctor list is reached through the main screen's "Doctors" button and not built
        // directly, so it opens the way a user gets there.
        MainActivity main = TestApp.start();
        TestApp.viewWithText(main.getWindow().getDecorView(), "Doctors").performClick();
        return TestApp.followNext(main, ViewDoctorsActivity.class).get();
    }

    /**
     * Seeding goes straight through DoctorDao and skips the add dialog and its checks. The
     * returned row id is what later assertions compare with tv_doctor_id.
     */
    private static long seed(String first, String last, String phone) {
        return DoctorDao.getInstance().insert(new Doctor(first, last, phone));
    }

    /** Fills the fields of the latest dialog (pairs of view id and text) and presses a button. */
    private static AlertDialog fill(int button, Object... idsAndTexts) {
        // Only the most recently shown dialog is filled, so the click that opens the form must
        // come just before this call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Arguments alternate between an Integer view id and a String text, e.g. (et_first_name,
        // "Jane") runs the loop once with i = 0. An odd count fails on i + 1, and no pairs just
        // presses the button, which is how confirm and cancel dialogs are answered.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        dialog.getButton(button).performClick();
        // Idling the main looper runs work the click posted, so toasts, started activities and
        // dialog dismissal can be seen by the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is returned so callers can check isShowing: a dialog still showing after OK
        // means the input was refused.
        return dialog;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The expected text is rebuilt from the adapter item's first and last name with
     * FormatUtils.joinWithSortOrder on the list's context, so it follows the current sort setting:
     * "Young, Bob" by default, "Ann Zed" once "__sort_by__" is 0.
     */
    private static String rowName(ListView list, int row) {
        return FormatUtils.joinWithSortOrder(list.getContext(),
                ((Doctor) list.getItemAtPosition(row)).firstName, ((Doctor) list.getItemAtPosition(row)).lastName);
    }

    @Test
    public void listFollowsSortSettingAndRowOpensDoctor() {
        MainActivity main = TestApp.start();
        // Both doctors are seeded before the list opens, so its first load already holds them.
        seed("Ann", "Zed", "111");
        long bob = seed("Bob", "Young", "222");
        TestApp.viewWithText(main.getWindow().getDecorView(), "Doctors").performClick();
        ViewDoctorsActivity list = TestApp.followNext(main, ViewDoctorsActivity.class).get();
        ListView lv = list.findViewById(R.id.lv_doctors);
        // By default the last name comes first, and Young sorts before Zed, so Bob is row 0.
        assertEquals("Young, Bob", rowName(lv, 0));

        // With the setting at 0 the list orders and shows by first name. A new list activity is
        // built so that it loads under that setting.
        PrefsHelper.putInt(main, "__sort_by__", 0);
        list = Robolectric.buildActivity(ViewDoctorsActivity.class).setup().get();
        lv = list.findViewById(R.id.lv_doctors);
        assertEquals("Ann Zed", rowName(lv, 0));

        // In first-name order row 1 is Bob, so the click must open his record.
        lv.performItemClick(null, 1, 0);
        EditDoctorActivity edit = TestApp.followNext(list, EditDoctorActivity.class).get();
        assertEquals(String.valueOf(bob), text(edit, R.id.tv_doctor_id));
        // The edit screen still shows "Young, Bob" while the list uses first-name order, so its
        // name line does not follow the sort setting.
        assertEquals("Young, Bob", text(edit, R.id.tv_name));
    }

    @Test
    public void addOpensDoctorAndListShowsItOnReturn() {
        ViewDoctorsActivity list = openList();
        list.findViewById(R.id.fab_add).performClick();
        // The form needs the first name, last name and phone fields, and OK both saves the doctor
        // and opens it.
        fill(DialogInterface.BUTTON_POSITIVE, R.id.et_first_name, "Jane", R.id.et_last_name, "Doe",
                R.id.et_phone, "5551234");

        // The started intent is kept, not followed, because the same intent is later handed back
        // to the list as the request of the result.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(EditDoctorActivity.class.getName(), opened.getComponent().getClassName());
        EditDoctorActivity edit = Robolectric.buildActivity(EditDoctorActivity.class, opened).setup().get();
        assertEquals("Doe, Jane", text(edit, R.id.tv_name));
        // The phone is stored and shown in the formatted form, not as typed.
        assertEquals(FormatUtils.formatPhoneNumber("5551234"), text(edit, R.id.tv_phone));
        assertFalse(text(edit, R.id.tv_create_date).isEmpty());

        // Going back from the edit screen sets RESULT_OK, which is the signal the list waits for.
        edit.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        ListView lv = list.findViewById(R.id.lv_doctors);
        assertEquals(0, lv.getCount());  // the list was read before the insert
        // Delivering that result makes the list load its data again, so the count goes from 0 to
        // 1.
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(1, lv.getCount());
        assertEquals("Doe, Jane", rowName(lv, 0));
    }

    @Test
    public void addRefusesDuplicateAndSecondDoctorInTrial() {
        ViewDoctorsActivity list = openList();
        // The phone is stored formatted, as the add form would store it, so the duplicate check
        // below compares like with like.
        seed("Jane", "Doe", FormatUtils.formatPhoneNumber("5551234"));

        // Trial: one doctor exists, so the form does not even open.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.findViewById(R.id.fab_add).performClick();
        // Outside premium, the limit toast shows and the same dialog is still the latest, so no
        // form was created.
        assertEquals(list.getString(R.string.text_over_doctor_limit), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // Premium: the same names (any case) and phone are refused, another phone is added.
        TestApp.setPremium();
        list.findViewById(R.id.fab_add).performClick();
        // Names in other cases and a phone typed with a dash still count as the same doctor.
        fill(DialogInterface.BUTTON_POSITIVE, R.id.et_first_name, "jane", R.id.et_last_name, "DOE",
                R.id.et_phone, "555-1234");
        assertEquals(list.getString(R.string.warning_doctor_existed), ShadowToast.getTextOfLatestToast());
        // After a refused add nothing is started and the table still holds one row.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(1, DatabaseUtils.queryNumEntries(MyApplication.getInstance().getDatabase(), "Doctor"));

        list.findViewById(R.id.fab_add).performClick();
        // Identical names with a different phone are accepted, so a duplicate needs names and
        // phone to match together.
        fill(DialogInterface.BUTTON_POSITIVE, R.id.et_first_name, "Jane", R.id.et_last_name, "Doe",
                R.id.et_phone, "5559999");
        assertEquals(EditDoctorActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, DatabaseUtils.queryNumEntries(MyApplication.getInstance().getDatabase(), "Doctor"));
    }

    @Test
    public void searchByNamesAndPhoneOpensResults() {
        ViewDoctorsActivity list = openList();
        // Phones are seeded in the formatted form so that a search typed with dashes can match
        // them.
        seed("Ann", "Zed", FormatUtils.formatPhoneNumber("5551111"));
        long bob = seed("Bob", "Young", FormatUtils.formatPhoneNumber("5552222"));

        // All empty: the dialog just closes.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // With no pairs, OK is pressed on an empty form. The checks after it show that nothing
        // opens and no toast appears.
        AlertDialog dialog = fill(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // Both names are given but each belongs to a different doctor, so the fields must all
        // match on one doctor and the search finds nothing.
        fill(DialogInterface.BUTTON_POSITIVE, R.id.et_first_name, "bob", R.id.et_last_name, "Zed");
        assertEquals(list.getString(R.string.text_no_doctor_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // Lower-case names and a dashed phone still find Bob, so matching ignores case and phone
        // format.
        fill(DialogInterface.BUTTON_POSITIVE, R.id.et_first_name, "bob", R.id.et_last_name, "young",
                R.id.et_phone, "555-2222");
        Intent found = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewDoctorSearchResultActivity.class.getName(), found.getComponent().getClassName());
        // The list crosses a process boundary on a device: it must survive parcelling.
        Parcel parcel = Parcel.obtain();
        found.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 after writing, or createFromParcel would read
        // past the data. The results screen is then built from the copy.
        parcel.setDataPosition(0);
        found = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        ViewDoctorSearchResultActivity results =
                Robolectric.buildActivity(ViewDoctorSearchResultActivity.class, found).setup().get();
        ListView lv = results.findViewById(R.id.lv_doctors);
        // Only Bob matches, so the results list has a single row, and clicking it opens his id.
        assertEquals(1, lv.getCount());
        lv.performItemClick(null, 0, 0);
        EditDoctorActivity edit = TestApp.followNext(results, EditDoctorActivity.class).get();
        assertEquals(String.valueOf(bob), text(edit, R.id.tv_doctor_id));
    }

    @Test
    public void editSavesEachSectionAtOnce() {
        TestApp.start();
        long id = seed("Jane", "Doe", "111");
        // EditDoctorActivity reads the record to show from the "doctor_id" long extra.
        Intent intent = new Intent().putExtra("doctor_id", id);
        EditDoctorActivity edit = Robolectric.buildActivity(EditDoctorActivity.class, intent).setup().get();
        assertEquals(String.valueOf(id), text(edit, R.id.tv_doctor_id));
        // The creation date shown is the stored text as it is.
        assertEquals(DoctorDao.getInstance().getDoctorById(id).createDate, text(edit, R.id.tv_create_date));

        edit.findViewById(R.id.layout_doctorName).performClick();
        fill(DialogInterface.BUTTON_POSITIVE, R.id.et_first_name, "Joan", R.id.et_last_name, "Roe");
        assertEquals("Roe, Joan", text(edit, R.id.tv_name));

        edit.findViewById(R.id.layout_base_info).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The gender radio button is clicked first because fill only sets EditText fields.
        dialog.findViewById(R.id.rb_female).performClick();
        // Age 40 is stored as a date of birth; the check on saved.dateOfBirth converts it back
        // with FormatUtils.ageFromBirthYear and expects "40".
        fill(DialogInterface.BUTTON_POSITIVE, R.id.et_age, "40");
        assertEquals("Female", text(edit, R.id.tv_gender));
        assertEquals("40", text(edit, R.id.tv_age));

        edit.findViewById(R.id.layout_contact_info).performClick();
        fill(DialogInterface.BUTTON_POSITIVE, R.id.et_address, "1 Main St", R.id.et_phone, "5553333",
                R.id.et_email, "j@x.org");
        assertEquals("1 Main St", text(edit, R.id.tv_address));
        assertEquals("j@x.org", text(edit, R.id.tv_email));

        edit.findViewById(R.id.layout_notes).performClick();
        // The notes dialog uses the generic et_item field.
        fill(DialogInterface.BUTTON_POSITIVE, R.id.et_item, "Acupuncture");
        assertEquals("Acupuncture", text(edit, R.id.tv_notes));

        // The photo view opens PhotoActivity, and its OK result carries the chosen path as the
        // intent data.
        edit.findViewById(R.id.iv_photo).performClick();
        Intent photo = shadowOf(edit).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        shadowOf(edit).receiveResult(photo, Activity.RESULT_OK, new Intent().setData(Uri.parse("/p/doc.jpg")));
        assertEquals(edit.getString(R.string.text_record_updated), ShadowToast.getTextOfLatestToast());

        // The record is read again from the database to show that each section was written as its
        // dialog closed, with no separate save step.
        Doctor saved = DoctorDao.getInstance().getDoctorById(id);
        assertEquals("Joan", saved.firstName);
        assertEquals("Roe", saved.lastName);
        // Gender 1 is what the female button stores, shown as "Female".
        assertEquals(1, saved.gender);
        assertEquals("40", FormatUtils.ageFromBirthYear(saved.dateOfBirth));
        assertEquals("1 Main St", saved.address);
        assertEquals(FormatUtils.formatPhoneNumber("5553333"), saved.phone);
        // The phone shown after the contact edit equals the stored, formatted value.
        assertEquals(saved.phone, text(edit, R.id.tv_phone));
        assertEquals("j@x.org", saved.email);
        assertEquals("Acupuncture", saved.notes);
        assertEquals("/p/doc.jpg", saved.photo);
    }

    @Test
    public void contactRefusesEmptyPhone() {
        TestApp.start();
        long id = seed("Jane", "Doe", "111");
        Intent intent = new Intent().putExtra("doctor_id", id);
        EditDoctorActivity edit = Robolectric.buildActivity(EditDoctorActivity.class, intent).setup().get();
        edit.findViewById(R.id.layout_contact_info).performClick();
        // An empty phone is refused: the error toast shows and the dialog stays open for
        // correction.
        AlertDialog dialog = fill(DialogInterface.BUTTON_POSITIVE, R.id.et_phone, "");
        assertEquals(edit.getString(R.string.error_phone_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Neither the stored nor the shown phone changes when the input is refused.
        assertEquals("111", DoctorDao.getInstance().getDoctorById(id).phone);
        assertEquals("111", text(edit, R.id.tv_phone));
    }

    @Test
    public void deleteRemovesDoctorAppointmentsAndVisits() {
        TestApp.start();
        long id = seed("Jane", "Doe", "111");
        long other = seed("Bob", "Young", "222");
        SQLiteDatabase db = MyApplication.getInstance().getDatabase();
        // Jane gets two Appointment and two Visit rows and Bob one of each. Each row sets only
        // Doctor_ID.
        for (long doctor : new long[]{id, id, other}) {
            ContentValues values = new ContentValues();
            values.put("Doctor_ID", doctor);
            db.insert("Appointment", null, values);
            db.insert("Visit", null, values);
        }
        Intent intent = new Intent().putExtra("doctor_id", id);
        EditDoctorActivity edit = Robolectric.buildActivity(EditDoctorActivity.class, intent).setup().get();

        // Cancel keeps everything.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // The negative button cancels: both doctors remain and the screen keeps running.
        fill(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "Doctor"));
        assertFalse(edit.isFinishing());

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // Confirming deletes, shows a toast and finishes with RESULT_OK so the caller can load its
        // list again.
        fill(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(edit.getString(R.string.text_doctor_data_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(DoctorDao.getInstance().getDoctorById(id));
        String[] tables = {"Appointment", "Visit"};
        for (String table : tables) {
            // Only rows linked to the deleted doctor go; Bob keeps one Appointment and one Visit
            // row.
            assertEquals(0, DatabaseUtils.queryNumEntries(db, table, "Doctor_ID = ?", new String[]{"" + id}));
            assertEquals(1, DatabaseUtils.queryNumEntries(db, table, "Doctor_ID = ?", new String[]{"" + other}));
        }
        // Bob's row is the only one left in the Doctor table.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Doctor"));
    }
}
