/*
 * Robolectric tests for the visit screens: the newest-first visit list, the add form and its
 * validation order, the edit screen that saves each change at once, the search dialog, and the
 * visit history tab inside a patient's record. Fixtures go straight into the database through the
 * DAOs, with reflection for the patient and doctor inserts. Results are read back both from list
 * rows and from VisitDao.loadAll. Many steps leave work queued on the main looper, so the helpers
 * that press dialog buttons or change spinners idle it before the test reads the outcome. Days are
 * built with date(), which uses the same fixed month as the pickers, so expected strings match
 * what the screens render.
 */
package com.garvevex.tcmclinic.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.MainActivity;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.TestApp;
import com.garvevex.tcmclinic.doctor.Doctor;
import com.garvevex.tcmclinic.doctor.DoctorDao;
import com.garvevex.tcmclinic.patient.EditPatientActivity;
import com.garvevex.tcmclinic.patient.EditPatientProfileActivity;
import com.garvevex.tcmclinic.patient.Patient;
import com.garvevex.tcmclinic.patient.PatientDao;
import com.garvevex.tcmclinic.patient.ViewPatientsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VisitsTest {
    /**
     * The eight free-text rows of the visit form, in the same order as the stored fields compared
     * in addVisitStoresEveryFieldAndListsIt. Entry i is given the text "i".
     */
    private static final int[] TEXT_FIELDS = {R.id.layout_reason, R.id.layout_observation,
            R.id.layout_tcm_diagnosis, R.id.layout_wm_diagnosis, R.id.layout_treatment,
            R.id.layout_prescription, R.id.layout_efficacy, R.id.layout_notes};

    /**
     * A fresh main screen for each test, started in setUp before any fixture is written.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        main = TestApp.start();
    }

    /**
     * getDeclaredMethod looks only at the DAO's own class and needs a parameter of exactly the
     * record's class. setAccessible lets it call a method that is not public. The cast to Long
     * means the method must return the boxed new row id.
     */
    private static long insert(Object dao, String method, Object record) throws Exception {
        Method m = dao.getClass().getDeclaredMethod(method, record.getClass());
        m.setAccessible(true);
        return (Long) m.invoke(dao, record);
    }

    private static long patient(String first, String last) throws Exception {
        return insert(PatientDao.getInstance(), "insertPatient", new Patient(first, last, "555"));
    }

    private static long doctor(String first, String last) throws Exception {
        return insert(DoctorDao.getInstance(), "insert", new Doctor(first, last, "777"));
    }

    /**
     * Only year, month and day are set, matching what pickDate enters, so day d renders the same
     * text stored, picked or listed.
     */
    private static String date(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, day);
        return FormatUtils.formatDate(calendar);
    }

    /**
     * An empty start marks the visit all day (allDay 1). A doctorId of 0 leaves the doctor unset,
     * which the list shows as an empty name.
     */
    private static void visit(int day, String start, String end, long patientId, long doctorId) {
        Visit visit = new Visit();
        visit.date = date(day);
        visit.allDay = start.isEmpty() ? 1 : 0;
        visit.startTime = start;
        visit.endTime = end;
        visit.patientId = patientId;
        visit.doctorId = doctorId;
        VisitDao.getInstance().insert(visit);
    }

    /**
     * The list test expects loadAll to return visits in the same order as the list rows, newest
     * first.
     */
    private static ArrayList<Visit> stored() {
        ArrayList<Visit> visits = new ArrayList<>();
        VisitDao.getInstance().loadAll(visits);
        return visits;
    }

    /**
     * Runs everything queued on the main looper, so dialog callbacks and adapter reloads finish
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast limits this to AlertDialog and its subclasses, such as the date and time pickers.
     * The idle afterwards lets the click listener's effects land.
     */
    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    private static void confirm(Dialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /**
     * Confirming the picker is what writes the date into the field; updateDate alone would only
     * move the picker.
     */
    private static void pickDate(View field, int day) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2024, Calendar.MARCH, day);
        confirm(dialog);
    }

    /**
     * Minutes are always 0, so hour h shows as "h:00" as the expectations assume.
     */
    private static void pickTime(View field, int hour) {
        field.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, 0);
        confirm(dialog);
    }

    /**
     * Each text row opens a dialog with a single et_item box, and confirming that dialog stores
     * the text.
     */
    private static void enterText(View field, String text) {
        field.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_item)).setText(text);
        confirm(dialog);
    }

    /**
     * Position 0 means nothing chosen, and the form refuses it; 1 is the first real patient or
     * doctor.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    /** What the list shows on its row at this position. */
    private static String row(ListView list, int position) {
        // Idles first so the adapter has laid out its rows. getChildAt counts visible children,
        // which match adapter positions only while the list is unscrolled.
        idle();
        View view = list.getChildAt(position);
        return ((TextView) view.findViewById(R.id.tv_date_time)).getText() + " / "
                + ((TextView) view.findViewById(R.id.tv_doctor)).getText();
    }

    private static String toastAfterDone(Activity form) {
        // Clearing earlier toasts means a null return shows the done action raised none.
        ShadowToast.reset();
        menu(form, R.id.action_done);
        return ShadowToast.getTextOfLatestToast();
    }

    private static AddVisitActivity addForm(ViewVisitsActivity screen) {
        screen.findViewById(R.id.fab_add).performClick();
        // followNext builds the activity that the click just started, so the form has gone through
        // its normal setup.
        return TestApp.followNext(screen, AddVisitActivity.class).get();
    }

    private ViewVisitsActivity openVisits() {
        TestApp.viewWithText(main.getWindow().getDecorView(), "Visits").performClick();
        return TestApp.followNext(main, ViewVisitsActivity.class).get();
    }

    @Test
    public void listIsNewestFirstOpensRowsAndReloadsOnResult() throws Exception {
        long ann = patient("Ann", "Alpha");
        long doc = doctor("Dan", "Doe");
        visit(5, "9:00", "10:00", ann, doc);
        visit(20, "", "", ann, 0);
        ViewVisitsActivity screen = openVisits();
        ListView list = screen.findViewById(R.id.lv_visits);
        // The day-20 all-day visit with no doctor sits above the day-5 one, showing "All day" and
        // an empty name. The timed visit shows "start-end" and the doctor as "Last, First".
        assertEquals(date(20) + " All day / ", row(list, 0));
        assertEquals(date(5) + " 9:00-10:00 / Doe, Dan", row(list, 1));

        // A stored all-day visit opens with its time rows hidden.
        list.performItemClick(null, 0, 0);
        EditVisitActivity allDay = TestApp.followNext(screen, EditVisitActivity.class).get();
        assertEquals(View.GONE, allDay.findViewById(R.id.ll_start_time).getVisibility());
        assertEquals(View.GONE, allDay.findViewById(R.id.ll_end_time).getVisibility());

        // Tapping row 1 must pass that visit's stored index under visit_index.
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditVisitActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(stored().get(1).index, open.getLongExtra("visit_index", 0));

        // A visit inserted behind the screen shows up only once a result is delivered, and being
        // newest it becomes row 0.
        visit(25, "", "", ann, doc);
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals(date(25) + " All day / Doe, Dan", row(list, 0));
        assertEquals(date(20) + " All day / ", row(list, 1));
    }

    @Test
    public void addVisitStoresEveryFieldAndListsIt() throws Exception {
        ViewVisitsActivity screen = openVisits();
        // With no patient stored, add is refused with a toast and no form opens.
        screen.findViewById(R.id.fab_add).performClick();
        assertEquals("No patient has been added yet.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        long ann = patient("Ann", "Alpha");
        long doc = doctor("Dan", "Doe");
        AddVisitActivity form = addForm(screen);
        pickDate(form.findViewById(R.id.tv_date), 7);
        pickTime(form.findViewById(R.id.ll_start_time), 9);
        pickTime(form.findViewById(R.id.ll_end_time), 11);
        // Position 1 is the only patient and the only doctor stored.
        select(form.findViewById(R.id.spinner_patient), 1);
        select(form.findViewById(R.id.spinner_doctor), 1);
        for (int i = 0; i < TEXT_FIELDS.length; i++) {
            enterText(form.findViewById(TEXT_FIELDS[i]), "" + i);
        }
        menu(form, R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        Visit v = stored().get(0);
        // One string compares date, both times, both ids and the eight texts, which read 0 to 7
        // when each was saved to its own field.
        assertEquals(date(7) + " 9:00 11:00 " + ann + " " + doc + " 0 1 2 3 4 5 6 7",
                String.join(" ", v.date, v.startTime, v.endTime, "" + v.patientId, "" + v.doctorId,
                        v.reason, v.observation, v.tcmDiagnosis, v.wmDiagnosis, v.treatment,
                        v.prescription, v.efficacy, v.notes));
        // Delivering RESULT_OK makes the list reload, so the new visit appears as row 0 with its
        // 9:00-11:00 range.
        shadowOf(screen).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
        ListView list = screen.findViewById(R.id.lv_visits);
        assertEquals(date(7) + " 9:00-11:00 / Doe, Dan", row(list, 0));
    }

    @Test
    public void formRefusesMissingFieldsInOrderChecksTimesAndAsksOnBack() throws Exception {
        long ann = patient("Ann", "Alpha");
        ViewVisitsActivity screen = openVisits();
        AddVisitActivity form = addForm(screen);
        // Backing out of an untouched form finishes at once, without a confirm dialog.
        form.onBackPressed();
        assertTrue(form.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // Without doctors, none is required; all day needs no times.
        form = addForm(screen);
        // While no doctor exists the doctor row is hidden and not required, so this all-day visit
        // needs only date and patient.
        assertEquals(View.GONE, form.findViewById(R.id.tr_doctor).getVisibility());
        pickDate(form.findViewById(R.id.tv_date), 8);
        form.findViewById(R.id.sw_all_day).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.ll_start_time).getVisibility());
        select(form.findViewById(R.id.spinner_patient), 1);
        menu(form, R.id.action_done);
        assertTrue(form.isFinishing());
        assertEquals("1 " + ann, stored().get(0).allDay + " " + stored().get(0).patientId);

        // Once a doctor exists it becomes required, and each done press reports the first missing
        // field in order: date, start, end, patient, doctor.
        doctor("Dan", "Doe");
        form = addForm(screen);
        assertEquals("Please select a date.", toastAfterDone(form));
        // A failed date check also makes the date's result indicator visible.
        assertEquals(View.VISIBLE, form.findViewById(R.id.iv_date_check_result).getVisibility());
        pickDate(form.findViewById(R.id.tv_date), 9);
        assertEquals("Please select a start time.", toastAfterDone(form));
        pickTime(form.findViewById(R.id.ll_start_time), 10);
        assertEquals("Please select an end time.", toastAfterDone(form));
        // A 9:00 end before the 10:00 start is refused as soon as it is picked.
        pickTime(form.findViewById(R.id.ll_end_time), 9);
        assertEquals("The end time cannot be before the start time.", ShadowToast.getTextOfLatestToast());
        pickTime(form.findViewById(R.id.ll_end_time), 11);
        // With the end at 11:00, a 12:00 start is refused and the start keeps its 10:00 value.
        pickTime(form.findViewById(R.id.ll_start_time), 12);
        assertEquals("The start time cannot be after the end time.", ShadowToast.getTextOfLatestToast());
        assertEquals("10:00", ((TextView) form.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("Please select a patient.", toastAfterDone(form));
        select(form.findViewById(R.id.spinner_patient), 1);
        assertEquals("Please select a doctor.", toastAfterDone(form));
        assertFalse(form.isFinishing());

        // After edits, back asks first. The negative button keeps the form open and the positive
        // one discards it, so only the earlier all-day visit stays stored.
        form.onBackPressed();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.isFinishing());
        form.onBackPressed();
        confirm(ShadowDialog.getLatestDialog());
        assertTrue(form.isFinishing());
        assertEquals(1, stored().size());
    }

    @Test
    public void editSavesAtOnceDeletesOnConfirmAndOpensProfile() throws Exception {
        long ann = patient("Ann", "Alpha");
        visit(5, "9:00", "10:00", ann, 0);
        ViewVisitsActivity screen = openVisits();
        ListView list = screen.findViewById(R.id.lv_visits);
        list.performItemClick(null, 0, 0);
        EditVisitActivity edit = TestApp.followNext(screen, EditVisitActivity.class).get();
        assertEquals(date(5), ((TextView) edit.findViewById(R.id.tv_date)).getText().toString());

        // Each edit is written as soon as its dialog is confirmed, with a toast, and no done
        // action is needed.
        enterText(edit.findViewById(R.id.layout_tcm_diagnosis), "Qi stagnation");
        assertEquals("Record updated.", ShadowToast.getTextOfLatestToast());
        pickDate(edit.findViewById(R.id.tv_date), 12);
        assertEquals("Qi stagnation " + date(12), stored().get(0).tcmDiagnosis + " " + stored().get(0).date);
        // Back keeps an incomplete visit open, and otherwise makes the list reload.
        select(edit.findViewById(R.id.spinner_patient), 0);
        edit.onBackPressed();
        assertEquals("Please select a patient.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        select(edit.findViewById(R.id.spinner_patient), 1);
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        // The edit screen's own result code goes to the list, which reloads and shows the moved
        // date.
        shadowOf(screen).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertEquals(date(12) + " 9:00-10:00 / ", row(list, 0));

        list.performItemClick(null, 0, 0);
        edit = TestApp.followNext(screen, EditVisitActivity.class).get();
        // The profile action opens the visit's patient by passing its id under patient_id.
        menu(edit, R.id.action_patient_profile);
        Intent profile = shadowOf(edit).getNextStartedActivity();
        assertEquals(EditPatientProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getLongExtra("patient_id", 0));

        // Deleting asks first: cancel keeps the visit, while confirm removes it and closes the
        // screen, and the reloaded list is then empty.
        menu(edit, R.id.action_delete);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, stored().size());
        menu(edit, R.id.action_delete);
        confirm(ShadowDialog.getLatestDialog());
        assertTrue(stored().isEmpty());
        assertTrue(edit.isFinishing());
        shadowOf(screen).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void searchFiltersByDatePatientAndDoctor() throws Exception {
        long ann = patient("Ann", "Alpha");
        long bob = patient("Bob", "Beta");
        long dan = doctor("Dan", "Doe");
        long eve = doctor("Eve", "Eck");
        // Told apart by their start times.
        visit(1, "7:00", "9:00", ann, dan);
        visit(2, "8:00", "9:00", ann, eve);
        visit(1, "9:00", "9:00", bob, eve);
        ViewVisitsActivity screen = openVisits();

        // Arguments are day, patient position and doctor position. Patient 1 is Ann, whose visits
        // start at 7:00 and 8:00.
        assertEquals("[7:00, 8:00]", search(screen, 0, 1, 0));
        // Day 1 alone matches Ann's visit with Dan and Bob's visit with Eve.
        assertEquals("[7:00, 9:00]", search(screen, 1, 0, 0));
        // Doctor position 2 is Eve, who has Ann's day-2 visit and Bob's visit.
        assertEquals("[8:00, 9:00]", search(screen, 0, 0, 2));
        // All three filters together leave only Bob's day-1 visit with Eve.
        assertEquals("[9:00]", search(screen, 1, 2, 2));
        // Day 3 has no visit, so a toast shows instead of a result screen.
        assertEquals("No visit found.", search(screen, 3, 0, 0));
        // With no filter set neither a screen nor a toast appears.
        assertEquals("nothing", search(screen, 0, 0, 0));
    }

    /** Runs the search dialog (day 0: no date) and tells the result screen's rows, or the toast. */
    private static String search(ViewVisitsActivity screen, int day, int patient, int doctor) {
        ShadowToast.reset();
        menu(screen, R.id.action_search);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Day 0 leaves the date unset, so it does not filter.
        if (day > 0) pickDate(dialog.findViewById(R.id.tv_date), day);
        select(dialog.findViewById(R.id.spinner_patient), patient);
        select(dialog.findViewById(R.id.spinner_doctor), doctor);
        confirm(dialog);
        // A null intent means no result screen opened, and the toast count then tells a search
        // with no match from one that did nothing.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            return ShadowToast.shownToastCount() == 0 ? "nothing" : ShadowToast.getTextOfLatestToast();
        }
        // The result screen is built from the captured intent. Rows are reduced to start times and
        // sorted, so the screen's own order does not matter.
        ListView list = Robolectric.buildActivity(ViewVisitSearchResultActivity.class, next)
                .setup().get().findViewById(R.id.lv_visits);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((Visit) list.getItemAtPosition(i)).startTime);
        }
        Collections.sort(rows);
        return rows.toString();
    }

    @Test
    public void patientHistoryTabListsHisVisitsAndAddsWithPatientFixed() throws Exception {
        long ann = patient("Ann", "Alpha");
        long bob = patient("Bob", "Beta");
        visit(3, "9:00", "10:00", ann, 0);
        visit(4, "", "", bob, 0);
        TestApp.viewWithText(main.getWindow().getDecorView(), "Patients").performClick();
        ViewPatientsActivity patients = TestApp.followNext(main, ViewPatientsActivity.class).get();
        ((ListView) patients.findViewById(R.id.lv_patients)).performItemClick(null, 1, 0);
        EditPatientActivity tabs = TestApp.followNext(patients, EditPatientActivity.class).get();
        VisitListFragment history = null;
        // The history tab is found among the attached fragments by type. If none is attached,
        // history stays null and the next line fails.
        for (androidx.fragment.app.Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof VisitListFragment) history = (VisitListFragment) f;
        }
        ListView list = history.requireView().findViewById(R.id.lv_visits);
        // Only Bob's visit is listed, not Ann's, so row 1 of the patient list opened Bob.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(date(4) + " All day / ", row(list, 0));

        history.requireView().findViewById(R.id.fab_add).performClick();
        AddVisitActivity form = TestApp.followNext(tabs, AddVisitActivity.class).get();
        Spinner patient = form.findViewById(R.id.spinner_patient);
        // Adding from the history tab fixes the patient spinner on Bob and disables it.
        assertFalse(patient.isEnabled());
        assertEquals("Beta, Bob", patient.getSelectedItem());
        pickDate(form.findViewById(R.id.tv_date), 6);
        form.findViewById(R.id.sw_all_day).performClick();
        menu(form, R.id.action_done);
        assertTrue(form.isFinishing());
        // The result goes to the patient screen, whose history list reloads with the new day-6
        // visit on top, tied to Bob.
        shadowOf(tabs).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(date(6) + " All day / ", row(list, 0));
        assertEquals(bob, ((Visit) list.getItemAtPosition(0)).patientId);
    }
}
