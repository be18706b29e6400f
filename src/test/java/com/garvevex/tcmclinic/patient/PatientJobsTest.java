/*
 * Robolectric tests that drive the patient screens end to end: the list and its sort setting,
 * adding, searching, the edit screen's tabs and profile sections, the photo screen with camera
 * permission, picking and recreation, and deletion. Patients are inserted through PatientDao after
 * TestApp.start, then each step clicks a view, answers the latest AlertDialog through answer or
 * ok, and reads back both the screen and the record. Results of child screens are handed back by
 * hand with receiveResult, which is how a list or edit screen sees a save or delete. The
 * PatientDao singleton, the database, the "__sort_by__" preference and the shadow toasts are
 * shared across steps.
 */
package com.garvevex.tcmclinic.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.MainActivity;
import com.garvevex.tcmclinic.MyApplication;
import com.garvevex.tcmclinic.PhotoActivity;
import com.garvevex.tcmclinic.PrefsHelper;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.TestApp;
import com.garvevex.tcmclinic.visit.VisitListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** One test a patient job, driven through the app's own screens and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PatientJobsTest {

    /**
     * Inserts directly, skipping the add form and its checks, and returns the new row id.
     */
    static long add(String first, String last, String phone) {
        return PatientDao.getInstance().insertPatient(new Patient(first, last, phone));
    }

    /** Fills the latest dialog's fields (id, text pairs), then presses the button. */
    static AlertDialog answer(int button, Object... fields) {
        // Acts on the most recently shown dialog, so the click that opens it must come right
        // before.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Arguments are (Integer id, String text) pairs, e.g. (et_age, "30") loops once with i =
        // 0. With no pairs the button is pressed on the dialog as it is.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        dialog.getButton(button).performClick();
        // Running the main looper lets the click's posted work finish, so toasts, dismissal and
        // started activities are in place.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static AlertDialog ok(Object... fields) {
        // OK is the positive button, used to submit forms and to confirm prompts.
        return answer(AlertDialog.BUTTON_POSITIVE, fields);
    }

    static ViewPatientsActivity openList(MainActivity main) {
        // Each call clicks the button again and builds a new list activity, so it reads the
        // current rows and sort setting.
        TestApp.viewWithText(main.getWindow().getDecorView(), "Patients").performClick();
        return TestApp.followNext(main, ViewPatientsActivity.class).get();
    }

    static EditPatientActivity openRow(Activity list, int position) {
        ((ListView) list.findViewById(R.id.lv_patients)).performItemClick(null, position, 0);
        EditPatientActivity edit = TestApp.followNext(list, EditPatientActivity.class).get();
        // The looper is idled after the edit screen is built, so work posted during its setup has
        // run before callers read it.
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    static String rowName(Activity list, int position) {
        ListView listView = list.findViewById(R.id.lv_patients);
        // The row view is built by the adapter with no view to reuse, so the name is read as it is
        // displayed rather than recomputed.
        return shown(listView.getAdapter().getView(position, null, listView), R.id.tv_name);
    }

    static View profile(EditPatientActivity edit) {
        // The profile tab is taken to be the first fragment of the edit screen; its view holds the
        // section layouts.
        return edit.getSupportFragmentManager().getFragments().get(0).getView();
    }

    static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void patientsButtonListsEveryPatientBySortSettingAndRowOpensIt() {
        MainActivity main = TestApp.start();
        // The lower-case first name shows how order treats case in first-name sorting below.
        add("al", "Zed", "1");
        long adams = add("Bob", "Adams", "2");
        ViewPatientsActivity list = openList(main);
        // By default rows are ordered and shown by last name, Adams before Zed.
        assertEquals("Adams, Bob|Zed, al", rowName(list, 0) + "|" + rowName(list, 1));
        assertEquals(adams, openRow(list, 0).getIntent().getLongExtra("patient_id", 0));

        PrefsHelper.putInt(main, "__sort_by__", 0);
        list = openList(main);
        // In first-name order "al" comes before "Bob". By plain code point 'B' (66) sorts before
        // 'a' (97), so this order shows case is ignored.
        assertEquals("al Zed|Bob Adams", rowName(list, 0) + "|" + rowName(list, 1));
    }

    @Test
    public void addOpensTheNewPatientAndTheListShowsItOnReturn() {
        ViewPatientsActivity list = openList(TestApp.start());
        list.findViewById(R.id.fab_add).performClick();
        // The ten digits are stored as "(555) 123-4567", and the creation date is set to today's
        // date in FormatUtils form.
        ok(R.id.et_first_name, "Ann", R.id.et_last_name, "Lee", R.id.et_phone, "5551234567");

        EditPatientActivity edit = TestApp.followNext(list, EditPatientActivity.class).get();
        Patient p = PatientDao.getInstance().findPatientById(edit.getIntent().getLongExtra("patient_id", 0));
        assertEquals("Lee|(555) 123-4567", p.lastName + "|" + p.phone);
        assertEquals(FormatUtils.formatDate(Calendar.getInstance()), p.createDate);

        edit.onBackPressed();
        // The edit screen's result is handed to the list with its own intent as the request, and
        // the list then shows the new row.
        shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(),
                shadowOf(edit).getResultIntent());
        assertEquals("Lee, Ann", rowName(list, 0));
    }

    @Test
    public void searchOpensMatchesOrSaysNoneFound() {
        MainActivity main = TestApp.start();
        long id = add("Ann", "Lee", "(555) 123-4567");
        // Both patients share the first name and phone, so only the last name tells them apart.
        add("Ann", "Kim", "(555) 123-4567");
        ViewPatientsActivity list = openList(main);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // The names in other cases and a dashed phone still match only Lee, so every filled field
        // must match.
        ok(R.id.et_first_name, "ANN", R.id.et_last_name, "lee", R.id.et_phone, "555-123-4567");
        ViewPatientSearchResultActivity result =
                TestApp.followNext(list, ViewPatientSearchResultActivity.class).get();
        assertEquals(1, ((ListView) result.findViewById(R.id.lv_patients)).getCount());
        assertEquals(id, openRow(result, 0).getIntent().getLongExtra("patient_id", 0));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        ok(R.id.et_last_name, "Wu");
        // A search with no match shows this toast and opens nothing.
        assertEquals("No patient found.", ShadowToast.getTextOfLatestToast());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // An empty search closes the dialog and starts nothing. The count of 1 shows that only the
        // earlier toast was ever shown.
        assertTrue(!ok().isShowing() && shadowOf(list).getNextStartedActivity() == null);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void editTabsAndEverySectionSaveAtOnce() {
        MainActivity main = TestApp.start();
        long id = add("Ann", "Lee", "1");
        EditPatientActivity edit = openRow(openList(main), 0);
        PatientPagerAdapter tabs = (PatientPagerAdapter) ((ViewPager) edit.findViewById(R.id.viewpager)).getAdapter();
        // The edit screen has three tabs, and the attachments tab gets the patient id in its
        // arguments.
        assertEquals(3, tabs.getCount());
        assertEquals("Profile|Visit History|Attachments",
                tabs.getPageTitle(0) + "|" + tabs.getPageTitle(1) + "|" + tabs.getPageTitle(2));
        assertTrue(tabs.getItem(1) instanceof VisitListFragment);
        assertEquals(id, tabs.getItem(2).getArguments().getLong("patient_id"));
        // The profile view is kept so that each section's layout can be clicked on it.
        View root = profile(edit);

        root.findViewById(R.id.layout_patient_name).performClick();
        ok(R.id.et_first_name, "Amy", R.id.et_last_name, "Li");
        root.findViewById(R.id.layout_base_info).performClick();
        AlertDialog base = ShadowAlertDialog.getLatestAlertDialog();
        // The radio button and spinner are set by hand because answer only fills EditText fields.
        base.findViewById(R.id.rb_female).performClick();
        ((Spinner) base.findViewById(R.id.spinner_marriage_status)).setSelection(2);
        // The idle lets the spinner's selection be delivered before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
        ok(R.id.et_age, "30", R.id.et_occupation, "Cook");
        root.findViewById(R.id.layout_body_type).performClick();
        ok(R.id.et_height, "170", R.id.et_weight, "60");
        root.findViewById(R.id.layout_contact_info).performClick();
        ok(R.id.et_phone, "5551234567", R.id.et_email, "a@b.c");
        root.findViewById(R.id.layout_payment_info).performClick();
        ok(R.id.et_health_card, "HC", R.id.et_insurance_policy, "IP");
        root.findViewById(R.id.layout_medical_history).performClick();
        ok(R.id.et_medical_history, "MH", R.id.et_family_medical_history, "FH");
        root.findViewById(R.id.layout_notes).performClick();
        ok(R.id.et_item, "N");

        // Reading the record again shows every section was stored as its dialog closed. Gender 1
        // shows as "Female" and marriage status 2 as "Married".
        Patient p = PatientDao.getInstance().findPatientById(id);
        assertEquals("Amy 1 2 Cook 60 a@b.c IP FH N", String.join(" ", p.firstName,
                String.valueOf(p.gender), String.valueOf(p.marriageStatus), p.occupation, p.weight,
                p.email, p.insurancePolicy, p.familyMedicalHistory, p.notes));
        assertEquals("Li, Amy|Female|30|Married|170|(555) 123-4567|HC|MH|N", String.join("|",
                shown(root, R.id.tv_name), shown(root, R.id.tv_gender), shown(root, R.id.tv_age),
                shown(root, R.id.tv_marriage_status), shown(root, R.id.tv_height),
                shown(root, R.id.tv_phone), shown(root, R.id.tv_health_card),
                shown(root, R.id.tv_medical_history), shown(root, R.id.tv_notes)));
        // Each saved section ends with this toast.
        assertEquals("Record updated.", ShadowToast.getTextOfLatestToast());

        // The same profile, as the appointment and visit forms open it.
        EditPatientProfileActivity alone = Robolectric.buildActivity(EditPatientProfileActivity.class,
                new Intent().putExtra("patient_id", id)).setup().get();
        // The standalone profile screen hosts the same fragment and shows the updated name.
        assertEquals("Li, Amy", shown(alone.findViewById(R.id.frag_patient_profile), R.id.tv_name));
    }

    @Test
    public void photoIsPickedCopiedKeptAndCameraAsksPermission() throws Exception {
        MainActivity main = TestApp.start();
        long id = add("Ann", "Lee", "1");
        EditPatientActivity edit = openRow(openList(main), 0);
        profile(edit).findViewById(R.id.iv_photo).performClick();
        Intent toPhoto = shadowOf(edit).getNextStartedActivity();
        // The extras are checked as one string: an empty path and gender 0 give "|0". The default
        // 9 makes an absent gender show as "|9", and an absent path gives "null|0".
        assertEquals("|0", toPhoto.getStringExtra("photo_path") + "|" + toPhoto.getIntExtra("photo_gender", 9));
        // A copy, since the photo screen writes its result into its own intent.
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent(toPhoto)).setup().get();

        photo.onOptionsItemSelected(new RoboMenuItem(R.id.action_take_photo));
        // Taking a photo first asks for camera permission. Robolectric records the request as a
        // started activity with that action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(photo).getNextStartedActivity().getAction());
        // The request code is kept so that the permission result can be reported back with it.
        int request = shadowOf(photo).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(photo).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        // A result of 0 is PERMISSION_GRANTED, after which the camera intent is started.
        photo.onRequestPermissionsResult(request, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        Intent camera = shadowOf(photo).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to a content Uri from the app's provider authority.
        assertEquals("com.garvevex.tcmclinic.provider", output.getAuthority());
        // A cancelled capture drops its file, whose name (to the second) the pick may reuse.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_CANCELED, null);

        photo.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_image));
        Intent pick = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File source = File.createTempFile("pick", ".jpg");
        // The picked image is a three-byte temporary file, so its copy can be recognised by its
        // length.
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        // With a picked image not yet accepted, back asks to discard and leaves the screen open.
        photo.onBackPressed();
        assertEquals("Discard the changes?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!photo.isFinishing());

        photo.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // The photo screen's result goes back to the edit screen as the answer to its original
        // request, and the profile stores the path.
        shadowOf(edit).receiveResult(toPhoto, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
        File kept = new File(PatientDao.getInstance().findPatientById(id).photo);
        assertEquals(3, kept.length());
        // The pick was copied into the app's external Pictures folder, not referenced where it
        // was.
        assertEquals(edit.getExternalFilesDir(Environment.DIRECTORY_PICTURES), kept.getParentFile());

        photo.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_image));
        photo.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        shadowOf(edit).receiveResult(toPhoto, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
        // Deleting the image and accepting stores an empty path.
        assertEquals("", PatientDao.getInstance().findPatientById(id).photo);
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsKept() {
        TestApp.start();
        // The screen is started with an empty path, as for a patient with no photo.
        ActivityController<PhotoActivity> photo = Robolectric.buildActivity(PhotoActivity.class,
                new Intent().putExtra("photo_path", "")).setup();
        photo.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_take_photo));
        // The request code is read before the first recreation, because the permission result is
        // then delivered to the new instance.
        int request = shadowOf(photo.get()).getLastRequestedPermission().requestCode;
        photo.recreate();
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        photo.get().onRequestPermissionsResult(request, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        Intent camera = shadowOf(photo.get()).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // A second recreation between starting the camera and its result checks that the pending
        // output file survives.
        photo.recreate();
        shadowOf(photo.get()).receiveResult(camera, Activity.RESULT_OK, null);
        photo.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // The accepted path names the same file the camera was told to write.
        assertEquals(output.getLastPathSegment(),
                new File(shadowOf(photo.get()).getResultIntent().getData().toString()).getName());
    }

    @Test
    public void deleteRemovesThePatientAndTheirRecords() {
        MainActivity main = TestApp.start();
        long id = add("Ann", "Lee", "1");
        // addRecords from PatientRulesTest attaches records to the patient, and records counts
        // them after the delete.
        PatientRulesTest.addRecords(id);
        ViewPatientsActivity list = openList(main);
        EditPatientActivity edit = openRow(list, 0);

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // OK confirms the delete prompt, which removes the patient's records and finishes the
        // screen.
        ok();
        assertEquals(0, PatientRulesTest.records(id));
        assertTrue(edit.isFinishing());

        // Handing the result to the list makes it load again, leaving no rows.
        shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(),
                shadowOf(edit).getResultIntent());
        assertEquals(0, ((ListView) list.findViewById(R.id.lv_patients)).getCount());
    }
}
