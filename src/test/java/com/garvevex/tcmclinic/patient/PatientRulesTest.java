/*
 * Robolectric tests that drive the patient screens through the helpers imported from
 * PatientJobsTest and then check the database directly. They cover four rules: duplicate
 * detection, the cap on patients that premium lifts, phone validation in the contact dialog, and
 * age kept as a date of birth. They also check that deletion removes only the chosen patient's
 * rows. Each test starts the app with TestApp.start, seeds rows with add or addRecords, and counts
 * rows with records and patients rather than trusting what the screen shows.
 */
package com.garvevex.tcmclinic.patient;

import static com.garvevex.tcmclinic.patient.PatientJobsTest.add;
import static com.garvevex.tcmclinic.patient.PatientJobsTest.answer;
import static com.garvevex.tcmclinic.patient.PatientJobsTest.ok;
import static com.garvevex.tcmclinic.patient.PatientJobsTest.openList;
import static com.garvevex.tcmclinic.patient.PatientJobsTest.openRow;
import static com.garvevex.tcmclinic.patient.PatientJobsTest.profile;
import static com.garvevex.tcmclinic.patient.PatientJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;

import com.garvevex.tcmclinic.MainActivity;
import com.garvevex.tcmclinic.MyApplication;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The rules the patient jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PatientRulesTest {
    /**
     * Tables that point at a patient through Patient_ID. Both addRecords and records walk this
     * array, so one addRecords call gives a patient 1 + 3 = 4 counted rows.
     */
    private static final String[] TABLES = {"Appointment", "Visit", "Attachment"};

    /**
     * Inserts one otherwise empty row per table, each linked only by Patient_ID.
     */
    static void addRecords(long patientId) {
        for (String table : TABLES) {
            MyApplication.getInstance().getDatabase().execSQL(
                    "INSERT INTO " + table + " (Patient_ID) VALUES (?)", new Object[] {patientId});
        }
    }

    /** Rows of the patient (ID) and of their appointments, visits and attachments (Patient_ID). */
    static long records(long patientId) {
        // queryNumEntries takes its selection arguments as strings, so the id is bound as text.
        String[] id = {String.valueOf(patientId)};
        long count = DatabaseUtils.queryNumEntries(MyApplication.getInstance().getDatabase(),
                "Patient", "ID = ?", id);
        for (String table : TABLES) {
            count += DatabaseUtils.queryNumEntries(MyApplication.getInstance().getDatabase(),
                    table, "Patient_ID = ?", id);
        }
        // For a patient seeded once with addRecords this is 4, and it is 0 once the patient and
        // every linked row are gone.
        return count;
    }

    static long patients() {
        return DatabaseUtils.queryNumEntries(MyApplication.getInstance().getDatabase(), "Patient");
    }

    @Test
    public void samePatientAgainIsWarnedAndNotInserted() {
        MainActivity main = TestApp.start();
        add("Ann", "Lee", "(555) 123-4567");
        ViewPatientsActivity list = openList(main);
        list.findViewById(R.id.fab_add).performClick();
        // Same names with the phone written in another format, so the warning shows the duplicate
        // check matches across that punctuation.
        ok(R.id.et_first_name, "Ann", R.id.et_last_name, "Lee", R.id.et_phone, "555.123.4567");

        assertEquals("This patient already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, patients());
        // The refused insert must not launch any follow-up screen.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void sixthPatientNeedsPremium() {
        MainActivity main = TestApp.start();
        // Five patients reach the cap, so the sixth add is blocked with a toast before any dialog
        // opens.
        for (int i = 0; i < 5; i++) {
            add("P" + i, "Q", "1");
        }
        ViewPatientsActivity list = openList(main);
        list.findViewById(R.id.fab_add).performClick();
        assertEquals(list.getString(R.string.text_over_patient_limit), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once premium is set, the same button opens the form and the sixth insert goes through.
        TestApp.setPremium();
        list.findViewById(R.id.fab_add).performClick();
        ok(R.id.et_first_name, "Ann", R.id.et_last_name, "Lee", R.id.et_phone, "2");
        assertEquals(6, patients());
    }

    @Test
    public void emptyPhoneIsRefused() {
        MainActivity main = TestApp.start();
        long id = add("Ann", "Lee", "1");
        profile(openRow(openList(main), 0)).findViewById(R.id.layout_contact_info).performClick();
        // An empty phone must keep the dialog open and change neither field, so the stored pair
        // stays phone "1" with an empty email.
        AlertDialog contact = ok(R.id.et_phone, "", R.id.et_email, "a@b.c");

        assertEquals("Please enter a phone number.", ShadowToast.getTextOfLatestToast());
        assertTrue(contact.isShowing());
        Patient stored = PatientDao.getInstance().findPatientById(id);
        assertEquals("1|", stored.phone + "|" + stored.email);
    }

    @Test
    public void ageIsStoredAsDateOfBirthAndShownAsAge() {
        MainActivity main = TestApp.start();
        long id = add("Ann", "Lee", "1");
        View root = profile(openRow(openList(main), 0));

        root.findViewById(R.id.layout_base_info).performClick();
        ok(R.id.et_age, "30");
        // An age of 30 is saved as January 1 of the current year minus 30. Only that prefix is
        // checked, since the stored text may go on past it.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 30;
        assertTrue(PatientDao.getInstance().findPatientById(id).dateOfBirth.startsWith(year + "/01/01"));
        assertEquals("30", shown(root, R.id.tv_age));

        root.findViewById(R.id.layout_base_info).performClick();
        // Reopening the dialog shows the age worked back from the stored date, not the date
        // itself.
        EditText age = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_age);
        assertEquals("30", age.getText().toString());
        // Clearing the age empties both the stored date of birth and the shown age.
        ok(R.id.et_age, "");
        assertEquals("", PatientDao.getInstance().findPatientById(id).dateOfBirth);
        assertEquals("", shown(root, R.id.tv_age));
    }

    @Test
    public void deleteTakesOnlyThatPatientsRecordsAndOnlyWhenConfirmed() {
        MainActivity main = TestApp.start();
        long ann = add("Ann", "Lee", "1");
        long bo = add("Bo", "Wu", "2");
        addRecords(ann);
        addRecords(bo);
        // Row 0 is Ann's, as the zero count for ann after the confirmed delete shows.
        EditPatientActivity edit = openRow(openList(main), 0);

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // Cancelling leaves all 4 of Ann's rows in place.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, records(ann));

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // Confirming removes Ann's patient row and her three linked rows, while Bo keeps all 4.
        ok();
        assertEquals(0, records(ann));
        assertEquals(4, records(bo));
    }
}
