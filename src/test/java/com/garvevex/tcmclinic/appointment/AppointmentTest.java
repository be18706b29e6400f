/*
 * Drives the appointment screens end to end under Robolectric: the list, the add and edit forms,
 * the existing-appointments dialog, delete and patient profile, and search. Each test starts the
 * app through TestApp, inserts patient and doctor rows straight into the database, and stores
 * appointments with AppointmentDatabase. It then clicks through real views, date and time pickers
 * and dialogs. The helpers at the end wrap the repeated steps. pick sets a picker and confirms it,
 * enterText fills the one-field dialog, and click and select idle the main looper so posted
 * callbacks run before the next assertion. Indexes and ids are asserted as 1, 2, … in insertion
 * order within each test's fresh database.
 */
package com.garvevex.tcmclinic.appointment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvevex.tcmclinic.MainActivity;
import com.garvevex.tcmclinic.MyApplication;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.TestApp;
import com.garvevex.tcmclinic.patient.EditPatientProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {

    /**
     * Dates as the form writes them. pick(f, R.id.tv_date, 2, 5) yields MAR5, because
     * DatePickerDialog months are zero-based (2 is March) and pick fixes the year to 2024.
     */
    private static final String MAR5 = "2024/03/05 Tue";
    private static final String APR1 = "2024/04/01 Mon";

    /** Job 1: newest first, times or "All day", patient and doctor; a row opens that appointment. */
    @Test
    public void listShowsRowsNewestFirstAndOpensOne() {
        MainActivity main = TestApp.start();
        long p = row("Patient", "Ann", "Lee");
        long d = row("Doctor", "Bob", "Wu");
        // Index 1 is a timed MAR5 appointment with a doctor; index 2 is an all-day APR1
        // appointment with doctor 0, which means no doctor. The list shows APR1 first.
        store(appt(MAR5, 0, "9:00", "10:00", p, d), appt(APR1, 1, "", "", p, 0));
        ViewAppointmentsActivity list = openList(main);
        ListView lv = list.findViewById(R.id.lv_appointments);
        assertEquals(2, lv.getCount());
        View r = rowView(lv, 0);
        assertEquals(APR1 + " All day", text(r, R.id.tv_date_time));
        assertEquals("Lee, Ann", text(r, R.id.tv_patient));
        r = rowView(lv, 1);
        assertEquals(MAR5 + " 9:00-10:00", text(r, R.id.tv_date_time));
        assertEquals("Wu, Bob", text(r, R.id.tv_doctor));
        // A recycled row drops the doctor of the appointment it held.
        assertEquals("", text(lv.getAdapter().getView(0, r, lv), R.id.tv_doctor));
        // Position 1 is the MAR5 row, stored first and therefore index 1. That index is the extra
        // the list passes to the editor.
        lv.performItemClick(r, 1, 1);
        assertEquals(1, shadowOf(list).getNextStartedActivity().getLongExtra("appointment_index", 0));
    }

    /** Job 2: a complete appointment made through the form is stored and listed. */
    @Test
    public void addAppointmentThroughTheForm() {
        MainActivity main = TestApp.start();
        row("Patient", "Ann", "Lee");
        row("Doctor", "Bob", "Wu");
        ViewAppointmentsActivity list = openList(main);
        list.findViewById(R.id.fab_add).performClick();
        // peek leaves the intent queued for followNext and keeps it so that the result can be
        // delivered back for it later.
        Intent addIntent = shadowOf(list).peekNextStartedActivity();
        AddAppointmentActivity add = TestApp.followNext(list, AddAppointmentActivity.class).get();
        View f = add.findViewById(R.id.frag_appointment);
        pick(f, R.id.tv_date, 2, 5);
        pick(f, R.id.ll_start_time, 9, 0);
        // Start 9:00 and end 9:30, on 2024/03/05.
        pick(f, R.id.ll_end_time, 9, 30);
        choosePatient(f);
        assertEquals("Lee, Ann", text(f, R.id.et_patient));
        assertEquals("555", text(f, R.id.et_phone));
        // Spinner position 1 is the single doctor, Bob Wu, whose row id is 1. The stored doctorId
        // is therefore 1.
        select(f.findViewById(R.id.spinner_doctor), 1);
        tap(f, R.id.layout_reason);
        enterText("Back pain");
        tap(f, R.id.layout_notes);
        enterText("First visit");
        menu(add, R.id.action_done);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The first appointment stored in this test's database, so index 1.
        Appointment a = byId(1);
        assertEquals(MAR5 + " 9:00 9:30 Lee 555 1 Back pain First visit", a.date + " " + a.startTime
                + " " + a.endTime + " " + a.lastName + " " + a.phone + " " + a.doctorId + " " + a.reason
                + " " + a.notes);
        // Delivering RESULT_OK for the add intent makes the list reload; it then shows the new
        // appointment.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
        assertEquals(1, ((ListView) list.findViewById(R.id.lv_appointments)).getCount());
    }

    /** A start after the end and an end before the start are refused with their messages. */
    @Test
    public void timeOrderChecks() {
        View f = openAdd(TestApp.start());
        pick(f, R.id.tv_date, 2, 5);
        pick(f, R.id.ll_end_time, 10, 0);
        // End is 10:00, so 11:00 as a start is refused and the start field stays empty.
        pick(f, R.id.ll_start_time, 11, 0);
        assertEquals("The start time cannot be after the end time.", toast());
        assertEquals("", text(f, R.id.tv_start_time));
        // A start equal to the end is accepted.
        pick(f, R.id.ll_start_time, 10, 0);
        assertEquals("10:00", text(f, R.id.tv_start_time));
        // 9:59 is before the 10:00 start, so it is refused and the end keeps its earlier 10:00.
        pick(f, R.id.ll_end_time, 9, 59);
        assertEquals("The end time cannot be before the start time.", toast());
        assertEquals("10:00", text(f, R.id.tv_end_time));
    }

    /** Done flags the first missing field in the order date, start, end, patient, doctor. */
    @Test
    public void validationOrderAndEmptyPickers() {
        MainActivity main = TestApp.start();
        View f = openAdd(main);
        // No doctor rows exist yet, so the doctor row of the form is hidden.
        assertEquals(View.GONE, f.findViewById(R.id.tr_doctor).getVisibility());
        tap(f, R.id.et_patient);
        assertEquals("No patient has been added yet.", toast());
        AddAppointmentActivity add = (AddAppointmentActivity) f.getContext();
        // Each done() call presses Done, then checks that the form stays open, shows the message
        // and makes that field's error icon visible. Filling the fields one by one moves the error
        // to the next field in order.
        done(add, f, "Please select a date.", R.id.iv_date_check_result);
        pick(f, R.id.tv_date, 2, 5);
        done(add, f, "Please select a start time.", R.id.iv_start_time_check_result);
        pick(f, R.id.ll_start_time, 9, 0);
        done(add, f, "Please select an end time.", R.id.iv_end_time_check_result);
        pick(f, R.id.ll_end_time, 10, 0);
        done(add, f, "Please select a patient.", R.id.iv_patient_error);

        row("Patient", "Ann", "Lee");
        row("Doctor", "Bob", "Wu");
        // A new form is opened after the rows are added, so its patient list and doctor spinner
        // include them.
        f = openAdd(main);
        add = (AddAppointmentActivity) f.getContext();
        pick(f, R.id.tv_date, 2, 5);
        ((CompoundButton) f.findViewById(R.id.sw_all_day)).setChecked(true);
        assertEquals(View.GONE, f.findViewById(R.id.ll_start_time).getVisibility());
        choosePatient(f);
        done(add, f, "Please select a doctor.", R.id.iv_doctor_error);
        // The refused form stored nothing, so there is no index 1.
        assertNull(byId(1));
    }

    /** Job 3: each change saved at once; back with a missing field is held. */
    @Test
    public void editSavesEachChangeAndHoldsBack() {
        MainActivity main = TestApp.start();
        long p = row("Patient", "Ann", "Lee");
        // An all-day appointment without times or doctor, which becomes index 1.
        store(appt(APR1, 1, "", "", p, 0));
        ViewAppointmentsActivity list = openList(main);
        EditAppointmentActivity edit = openRow(list, 1);
        View f = edit.findViewById(R.id.frag_appointment);
        assertEquals(View.GONE, f.findViewById(R.id.ll_start_time).getVisibility());
        tap(f, R.id.layout_reason);
        enterText("Back pain");
        // Each edit is saved at once with a toast, so the database already holds the new reason.
        assertEquals("Record updated.", toast());
        assertEquals("Back pain", byId(1).reason);
        ((CompoundButton) f.findViewById(R.id.sw_all_day)).setChecked(false);
        assertEquals(View.VISIBLE, f.findViewById(R.id.ll_start_time).getVisibility());
        // Unchecking All day is saved immediately as allDay 0, even though no times are set yet.
        assertEquals(0, byId(1).allDay);
        // Back is refused while a timed appointment lacks its start, and the missing field is
        // named in a toast.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        assertEquals("Please select a start time.", toast());
        pick(f, R.id.ll_start_time, 9, 0);
        pick(f, R.id.ll_end_time, 10, 0);
        // The end time is saved as soon as it is picked.
        assertEquals("10:00", byId(1).endTime);
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // After the result comes back, the list row shows the new times instead of "All day".
        shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        ListView lv = list.findViewById(R.id.lv_appointments);
        assertEquals(APR1 + " 9:00-10:00", text(rowView(lv, 0), R.id.tv_date_time));
    }

    /** Job 3: the other appointments of the date, for the chosen doctor or any; else a message. */
    @Test
    public void existingAppointmentsOfTheDate() {
        MainActivity main = TestApp.start();
        long p = row("Patient", "Ann", "Lee");
        long d1 = row("Doctor", "Bob", "Wu");
        long d2 = row("Doctor", "Cy", "Ho");
        // Indexes 1–4: MAR5 9–10 with Bob, MAR5 11–12 with Bob, MAR5 all day with Cy, and APR1
        // 9–10 with Bob.
        store(appt(MAR5, 0, "9:00", "10:00", p, d1), appt(MAR5, 0, "11:00", "12:00", p, d1),
                appt(MAR5, 1, "", "", p, d2), appt(APR1, 0, "9:00", "10:00", p, d1));
        ViewAppointmentsActivity list = openList(main);
        // Index 4 is the only APR1 appointment, so Bob Wu has no other appointment that date and a
        // toast replaces the dialog.
        View f = openRow(list, 4).findViewById(R.id.frag_appointment);
        tap(f, R.id.b_existing_appointment);
        assertEquals("No appointment on this date with Bob Wu", toast());

        // For index 1 the others on MAR5 with Bob are only index 2 (11:00–12:00). With a single
        // doctor chosen, the doctor line is hidden.
        f = openRow(list, 1).findViewById(R.id.frag_appointment);
        tap(f, R.id.b_existing_appointment);
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lv_items);
        assertEquals(1, lv.getCount());
        View r = rowView(lv, 0);
        assertEquals("11:00 - 12:00", text(r, R.id.tv_time));
        assertEquals(View.GONE, r.findViewById(R.id.tv_doctor).getVisibility());
        // Spinner position 0 means any doctor, so both other MAR5 appointments, indexes 2 and 3,
        // are listed.
        select(f.findViewById(R.id.spinner_doctor), 0);
        tap(f, R.id.b_existing_appointment);
        lv = ShadowDialog.getLatestDialog().findViewById(R.id.lv_items);
        assertEquals(2, lv.getCount());
        // The row recycled from the list without doctors shows its doctor line again.
        assertEquals(View.VISIBLE, lv.getAdapter().getView(0, r, lv).findViewById(R.id.tv_doctor).getVisibility());
    }

    /** Job 4: delete after confirming; the patient's profile, or a message without a patient. */
    @Test
    public void deleteAndPatientProfile() {
        MainActivity main = TestApp.start();
        long p = row("Patient", "Ann", "Lee");
        // Index 1 has patient 0, meaning none; index 2 belongs to Ann Lee.
        store(appt(MAR5, 1, "", "", 0, 0), appt(APR1, 1, "", "", p, 0));
        ViewAppointmentsActivity list = openList(main);
        EditAppointmentActivity edit = openRow(list, 1);
        menu(edit, R.id.action_patient_profile);
        assertEquals("Please select a patient first.", toast());
        edit = openRow(list, 2);
        menu(edit, R.id.action_patient_profile);
        // With a patient set, the profile screen is started with that patient's id as its extra.
        Intent profile = shadowOf(edit).getNextStartedActivity();
        assertEquals(EditPatientProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(p, profile.getLongExtra("patient_id", 0));

        // Deleting after confirmation removes index 2 and finishes the editor. The list then
        // reloads with only index 1.
        menu(edit, R.id.action_delete);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertNull(byId(2));
        shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        assertEquals(1, ((ListView) list.findViewById(R.id.lv_appointments)).getCount());
    }

    /** Job 5: matches open in the result screen; no match, a message; no filter just closes. */
    @Test
    public void searchFromTheList() {
        MainActivity main = TestApp.start();
        long p = row("Patient", "Ann", "Lee");
        long d = row("Doctor", "Bob", "Wu");
        // Index 1 is MAR5 with Ann and Bob; index 2 is APR1 with Ann and no doctor.
        store(appt(MAR5, 1, "", "", p, d), appt(APR1, 1, "", "", p, 0));
        ViewAppointmentsActivity list = openList(main);
        AlertDialog dialog = search(list);
        pick(dialog.getWindow().getDecorView(), R.id.tv_date, 2, 5);
        // Patient spinner position 1 is Ann Lee. Together with MAR5 this matches only index 1,
        // which opens in the result screen.
        select(dialog.findViewById(R.id.spinner_patient), 1);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        ViewAppointmentSearchResultActivity result =
                TestApp.followNext(list, ViewAppointmentSearchResultActivity.class).get();
        ListView lv = result.findViewById(R.id.lv_appointments);
        assertEquals(1, lv.getCount());
        assertEquals(MAR5 + " All day", text(rowView(lv, 0), R.id.tv_date_time));

        dialog = search(list);
        select(dialog.findViewById(R.id.spinner_doctor), 1);
        // Month 3 day 1 is APR1. Its only appointment has no doctor, so Bob plus APR1 matches
        // nothing: a toast appears and no activity starts.
        pick(dialog.getWindow().getDecorView(), R.id.tv_date, 3, 1);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("No appointment found.", toast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // Toasts are cleared so that the null check below proves the empty search showed none.
        ShadowToast.reset();
        dialog = search(list);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertNull(toast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** Search filters: each given one narrows the rows, joined with AND; newest date first. */
    @Test
    public void searchFilters() {
        TestApp.start();
        // Indexes 1: MAR5 patient 1 doctor 1; 2: MAR5 patient 2 doctor 2; 3: APR1 patient 1 doctor
        // 2. Search works on the ids alone, so no patient or doctor rows are needed.
        store(appt(MAR5, 1, "", "", 1, 1), appt(MAR5, 1, "", "", 2, 2), appt(APR1, 1, "", "", 1, 2));
        // An empty date and a 0 id leave that filter out. For example, patient 1 alone matches 3
        // and 1, with APR1 first, and patient 1 with doctor 2 leaves only 3.
        assertEquals("[3]", found(APR1, 0, 0));
        assertEquals("[3, 1]", found("", 1, 0));
        assertEquals("[3, 2]", found("", 0, 2));
        assertEquals("[2]", found(MAR5, 0, 2));
        assertEquals("[3]", found("", 1, 2));
    }

    /**
     * Runs AppointmentDatabase.search with a query appointment and returns the matching indexes in
     * result order as a list string such as "[3, 1]".
     */
    private static String found(String date, long patient, long doctor) {
        ArrayList<Appointment> rows = new ArrayList<>();
        AppointmentDatabase.getInstance().search(rows, appt(date, 0, "", "", patient, doctor));
        ArrayList<Long> ids = new ArrayList<>();
        for (Appointment a : rows) ids.add(a.index);
        return ids.toString();
    }

    private static View openAdd(MainActivity main) {
        ViewAppointmentsActivity list = openList(main);
        list.findViewById(R.id.fab_add).performClick();
        return TestApp.followNext(list, AddAppointmentActivity.class).get().findViewById(R.id.frag_appointment);
    }

    /**
     * The index must be in the list. Positions are scanned until the row holding that index is
     * found, and that position is clicked.
     */
    private static EditAppointmentActivity openRow(ViewAppointmentsActivity list, long index) {
        ListView lv = list.findViewById(R.id.lv_appointments);
        int i = 0;
        while (((Appointment) lv.getItemAtPosition(i)).index != index) i++;
        // A null view is enough for the item-click listener; the position is also passed as the
        // id.
        lv.performItemClick(null, i, i);
        return TestApp.followNext(list, EditAppointmentActivity.class).get();
    }

    private static AlertDialog search(ViewAppointmentsActivity list) {
        menu(list, R.id.action_search);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void done(AddAppointmentActivity add, View f, String message, int icon) {
        menu(add, R.id.action_done);
        assertFalse(add.isFinishing());
        assertEquals(message, toast());
        assertEquals(View.VISIBLE, f.findViewById(icon).getVisibility());
    }

    private static void store(Appointment... appointments) {
        for (Appointment a : appointments) AppointmentDatabase.getInstance().insert(a);
    }

    /** Taps a date or time field and sets month and day (of 2024), or hour and minute. */
    private static void pick(View root, int id, int a, int b) {
        tap(root, id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Date pickers take the year 2024 with a zero-based month; time pickers take an hour and a
        // minute.
        if (dialog instanceof DatePickerDialog) ((DatePickerDialog) dialog).updateDate(2024, a, b);
        else ((TimePickerDialog) dialog).updateTime(a, b);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static void choosePatient(View f) {
        tap(f, R.id.et_patient);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_items)).performItemClick(null, 0, 0);
        idle();
    }

    private static void enterText(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_item)).setText(text);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling lets any selection callback posted to the main looper run before the test goes
        // on.
        idle();
    }

    private static ViewAppointmentsActivity openList(MainActivity main) {
        TestApp.viewWithText(main.getWindow().getDecorView(), "Appointments").performClick();
        return TestApp.followNext(main, ViewAppointmentsActivity.class).get();
    }

    /** A patient or doctor row, phone 555. */
    private static long row(String table, String first, String last) {
        ContentValues v = new ContentValues();
        v.put("First_Name", first);
        v.put("Last_Name", last);
        v.put("Phone", "555");
        // The row id returned by the insert serves as the patientId or doctorId of the
        // appointments. The first row of a table is 1.
        return MyApplication.getInstance().getDatabase().insert(table, null, v);
    }

    /**
     * Builds an Appointment with only these fields set. It serves both as a row to store and as a
     * search query, where "" and 0 mean no filter.
     */
    private static Appointment appt(String date, int allDay, String start, String end, long patient, long doctor) {
        Appointment a = new Appointment();
        a.date = date;
        a.allDay = allDay;
        a.startTime = start;
        a.endTime = end;
        a.patientId = patient;
        a.doctorId = doctor;
        return a;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Appointment byId(long index) {
        return AppointmentDatabase.getInstance().getById(index);
    }

    private static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static View rowView(ListView lv, int position) {
        // A null convertView makes the adapter inflate a fresh row; passing an old row instead
        // tests recycling.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles after the click so the dialog's posted work and any follow-up screens are in
        // place.
        idle();
    }
}
