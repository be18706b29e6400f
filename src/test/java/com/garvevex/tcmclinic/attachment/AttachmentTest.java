/*
 * Tests patient attachments under Robolectric: the attachments tab of a patient, the add and edit
 * screens, opening and printing files, and the print adapter that copies a PDF. stored writes a
 * small file into the app's external Documents folder and inserts its row, then reads it back to
 * learn the index the DAO assigned. Patients are created through PatientDao.insertPatient, reached
 * by reflection. Screens are reached either by clicking from the main screen (patientTab) or by
 * building the editor directly with its index extra (editor). Printing is observed through the
 * PrintRecorder shadow, which keeps the adapters handed to PrintManager in a static list each
 * print test clears first.
 */
package com.garvevex.tcmclinic.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.provider.OpenableColumns;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garvevex.tcmclinic.MainActivity;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.TestApp;
import com.garvevex.tcmclinic.patient.EditPatientActivity;
import com.garvevex.tcmclinic.patient.Patient;
import com.garvevex.tcmclinic.patient.PatientDao;
import com.garvevex.tcmclinic.patient.ViewPatientsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

    /**
     * Filename prefix in the app's stored form, ATT_ plus an eight-digit date and a six-digit
     * time. The editor shows only the part after it, so D + "old.pdf" displays as "old.pdf".
     */
    private static final String D = "ATT_20240101_000000_";


    private static File docs() {
        // The Documents folder under the app's external files directory. The tests write
        // attachment files here, and the app's copies of picked files are read back from here.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    }

    private static long newPatient() throws Exception {
        // The method is made accessible by reflection and invoked on the DAO singleton. Its Long
        // result is the new patient's id.
        Method insert = PatientDao.class.getDeclaredMethod("insertPatient", Patient.class);
        insert.setAccessible(true);
        return (Long) insert.invoke(PatientDao.getInstance(), new Patient("Ann", "Lee", "5551234"));
    }

    private static Attachment stored(long patientId, String title, String filename) throws Exception {
        // The file must exist under docs() before the row points to it, because open, print and
        // copy read it from there.
        Files.write(new File(docs(), filename).toPath(), "data".getBytes());
        Attachment a = new Attachment();
        a.patientId = patientId;
        a.title = title;
        a.filename = filename;
        AttachmentDao.getInstance().insert(a);
        ArrayList<Attachment> list = new ArrayList<>();
        AttachmentDao.getInstance().getByPatientId(list, patientId);
        // Reads the patient's rows back to get the stored copy with its assigned index. With
        // duplicate filenames the last match wins. With no match the unsaved object is returned.
        for (Attachment x : list) if (x.filename.equals(filename)) a = x;
        return a;
    }

    /** From the main screen: Patients, the patient's row, then its attachments tab. */
    private static EditPatientActivity patientTab(MainActivity main, long patientId) {
        TestApp.viewWithText(main.getWindow().getDecorView(), "Patients").performClick();
        ViewPatientsActivity patients = TestApp.followNext(main, ViewPatientsActivity.class).get();
        ListView rows = patients.findViewById(R.id.lv_patients);
        for (int i = 0; i < rows.getCount(); i++)
            if (((Patient) rows.getItemAtPosition(i)).id == patientId) rows.performItemClick(null, i, 0);
        EditPatientActivity activity = TestApp.followNext(patients, EditPatientActivity.class).get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        idle();
        return activity;
    }

    private static View tab(EditPatientActivity activity, int id) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof AttachmentListFragment) return f.getView().findViewById(id);
        // Thrown when no AttachmentListFragment is among the activity's fragments.
        throw new AssertionError("no attachments tab");
    }

    private static EditAttachmentActivity editor(Attachment a) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditAttachmentActivity.class)
                .putExtra("attachment_index", a.index);
        // setup() takes the editor through create, start, resume and visible, with the
        // attachment's index as its extra.
        return Robolectric.buildActivity(EditAttachmentActivity.class, intent).setup().get();
    }

    private static void menu(Activity activity, int item) {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterText(Activity activity, int row, String text) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_item)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void tabListsPatientsAttachmentsNewestFirstAndReloads() throws Exception {
        MainActivity main = TestApp.start();
        long patient = newPatient();
        // Two files for this patient and one for another. The tab must list only the two, newest
        // first by the date in the filename.
        stored(patient, "X-ray", "ATT_20230105_101010_xray.jpg");
        stored(patient, "Lab report", "ATT_20240220_090000_lab.pdf");
        stored(newPatient(), "Other", "ATT_20240301_090000_other.pdf");

        EditPatientActivity activity = patientTab(main, patient);
        ListView listView = (ListView) tab(activity, R.id.lv_attachments);
        assertEquals(2, listView.getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        // The date column comes from the filename's ATT_20240220 part, shown as "2024/02/20".
        assertEquals("2024/02/20", ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
        assertEquals("Lab report", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("X-ray", ((Attachment) listView.getItemAtPosition(1)).title);

        // Clicking the older X-ray row starts the editor with that attachment's index.
        listView.performItemClick(null, 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditAttachmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(((Attachment) listView.getItemAtPosition(1)).index,
                next.getLongExtra("attachment_index", 0));

        stored(patient, "Scan", "ATT_20250101_080000_scan.pdf");
        // A newer attachment is stored and the result is delivered, so the tab reloads: three
        // rows, with the 2025 scan first.
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, next);
        idle();
        assertEquals(3, listView.getCount());
        assertEquals("Scan", ((Attachment) listView.getItemAtPosition(0)).title);
    }

    @Test
    public void addCopiesPickedFileAndSavesOnDone() throws Exception {
        MainActivity main = TestApp.start();
        long patient = newPatient();
        EditPatientActivity tab = patientTab(main, patient);
        tab(tab, R.id.fab_add).performClick();
        AddAttachmentActivity add = TestApp.followNext(tab, AddAttachmentActivity.class).get();

        enterText(add, R.id.layout_title, "Blood test");
        enterText(add, R.id.layout_notes, "fasting");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blood.pdf");
        // The picked file lives outside the attachments folder, so saving must copy it. Its
        // contents are checked against the copy later.
        Files.write(picked.toPath(), "%PDF-1.4".getBytes());
        add.findViewById(R.id.layout_filename).performClick();
        Intent chooser = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser result carries a file URI; the form shows the picked file's plain name.
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("blood.pdf", ((TextView) add.findViewById(R.id.tv_filename)).getText().toString());

        // With unsaved input, Back asks before discarding; the negative button keeps the form
        // open.
        add.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Discard the changes?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(add.isFinishing());

        menu(add, R.id.action_done);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        ArrayList<Attachment> rows = new ArrayList<>();
        AttachmentDao.getInstance().getByPatientId(rows, patient);
        assertEquals(1, rows.size());
        assertEquals("Blood test", rows.get(0).title);
        assertEquals("fasting", rows.get(0).notes);
        // The copy is renamed with an ATT_ date-time prefix in front of the picked name and holds
        // the same bytes.
        assertTrue(rows.get(0).filename, rows.get(0).filename.matches("ATT_\\d{8}_\\d{6}_blood\\.pdf"));
        assertArrayEquals("%PDF-1.4".getBytes(), Files.readAllBytes(new File(docs(), rows.get(0).filename).toPath()));
    }

    @Test
    public void editSavesEachChangeAtOnceAndDeletesWhenConfirmed() throws Exception {
        TestApp.start();
        Attachment a = stored(newPatient(), "Old", D + "old.pdf");
        EditAttachmentActivity edit = editor(a);
        assertEquals("old.pdf", ((TextView) edit.findViewById(R.id.tv_filename)).getText().toString());

        enterText(edit, R.id.layout_title, "New");
        // The editor saves each field as soon as it is entered and confirms each save with a
        // toast.
        assertEquals("Record updated.", ShadowToast.getTextOfLatestToast());
        enterText(edit, R.id.layout_notes, "seen");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2});
        edit.findViewById(R.id.layout_filename).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        Attachment saved = AttachmentDao.getInstance().getById(a.index);
        assertEquals("New", saved.title);
        assertEquals("seen", saved.notes);
        // Picking a new file replaces the stored filename at once, with a fresh prefix.
        assertTrue(saved.filename, saved.filename.endsWith("_new.jpg"));
        // A name that the picked file's provider gives with a folder in it is stored by its last part.
        ContentProvider provider = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
                // Reports a display name with a folder in it.
                MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
                cursor.addRow(new Object[]{"scans/scan.jpg"});
                return cursor;
            }
            @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                // Serves the bytes of the earlier picked file, so the copied file must hold {1,
                // 2}.
                return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "picked";
        provider.attachInfo(edit, info);
        ShadowContentResolver.registerProviderInternal("picked", provider);
        edit.findViewById(R.id.layout_filename).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/1")));
        saved = AttachmentDao.getInstance().getById(a.index);
        assertTrue(saved.filename, saved.filename.endsWith("_scan.jpg"));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(docs(), saved.filename).toPath()));

        menu(edit, R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete this attachment?", shadowOf(confirm).getMessage().toString());
        // Cancelling the confirmation keeps the row; only the positive button deletes and finishes
        // the editor.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(AttachmentDao.getInstance().getById(a.index));
        menu(edit, R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(AttachmentDao.getInstance().getById(a.index));
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void openFileSendsViewIntentThroughProvider() throws Exception {
        TestApp.start();
        EditAttachmentActivity edit = editor(stored(newPatient(), "Lab", D + "lab.pdf"));
        menu(edit, R.id.action_open_file);
        // The file is opened with ACTION_VIEW, the PDF MIME type and a content URI under the app's
        // own provider authority. The read-grant flag lets the viewer read it.
        Intent view = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.garvevex.tcmclinic.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/ATT_20240101_000000_lab.pdf"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openFileErrors() throws Exception {
        TestApp.start();
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. In that state each file type must show its own message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        long patient = newPatient();
        String[][] cases = {
                {D + "a.pdf", "Please install a PDF reader."},
                {D + "a.docx", "Please install an app that opens Microsoft Office documents."},
                {D + "a.txt", "This file cannot be opened."}};
        for (String[] c : cases) {
            menu(editor(stored(patient, "t", c[0])), R.id.action_open_file);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        Attachment gone = stored(patient, "t", D + "gone.pdf");
        // The row remains but its file is gone, so opening it must report the missing file.
        new File(docs(), gone.filename).delete();
        menu(editor(gone), R.id.action_open_file);
        assertEquals("The file does not exist.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A Robolectric shadow for PrintManager that records each adapter passed to print and returns
     * no PrintJob. The list is static and shared by every test that uses the shadow, so each of
     * those tests clears it first.
     */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        static final ArrayList<PrintDocumentAdapter> printed = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printed.add(adapter);
            return null;
        }
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void printSendsPdfAndJpegToPrintManager() throws Exception {
        TestApp.start();
        PrintRecorder.printed.clear();
        long patient = newPatient();
        menu(editor(stored(patient, "p", D + "a.pdf")), R.id.action_print_file);
        menu(editor(stored(patient, "j", D + "a.jpg")), R.id.action_print_file);
        assertEquals(2, PrintRecorder.printed.size());
        // A PDF is printed through AttachmentPrintAdapter, and a JPEG through an adapter whose
        // class comes from androidx PrintHelper.
        assertTrue(PrintRecorder.printed.get(0) instanceof AttachmentPrintAdapter);
        assertTrue(PrintRecorder.printed.get(1).getClass().getName().startsWith("androidx.print.PrintHelper"));
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void onlyPdfAndJpegArePrintable() throws Exception {
        TestApp.start();
        PrintRecorder.printed.clear();
        long patient = newPatient();
        // PNG and TXT are refused with the same message. Toasts are reset each time so that a
        // stale message cannot pass the check.
        for (String name : new String[]{"a.txt", "a.png"}) {
            ShadowToast.reset();
            menu(editor(stored(patient, "t", D + name)), R.id.action_print_file);
            assertEquals(name, "This file cannot be printed. Only PDF and JPEG files can be printed.", ShadowToast.getTextOfLatestToast());
        }
        // An upper-case .JPEG is accepted, so the extension check ignores case and accepts JPEG as
        // well as JPG.
        menu(editor(stored(patient, "t", D + "B.JPEG")), R.id.action_print_file);
        assertEquals(1, PrintRecorder.printed.size());
    }

    @Test
    public void addRefusesEmptyTitleThenMissingFile() throws Exception {
        TestApp.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAttachmentActivity.class)
                .putExtra("patient_id", newPatient());
        AddAttachmentActivity add = Robolectric.buildActivity(AddAttachmentActivity.class, intent).setup().get();
        // The title is checked before the file. With only a title, Done still refuses, and no
        // attachment is stored.
        menu(add, R.id.action_done);
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        enterText(add, R.id.layout_title, "T");
        menu(add, R.id.action_done);
        assertEquals("Please select a file.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ArrayList<String> names = new ArrayList<>();
        AttachmentDao.getInstance().getFilenames(names);
        assertTrue(names.isEmpty());

        // A form that was never edited closes on Back without asking.
        AddAttachmentActivity untouched = Robolectric.buildActivity(AddAttachmentActivity.class, intent).setup().get();
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());
    }

    @Test
    public void printAdapterWritesWholeFileOrReportsCancelAndFailure() throws Exception {
        File src = File.createTempFile("doc", ".pdf");
        File dest = File.createTempFile("out", ".pdf");
        // 40000 bytes of the value 7 are copied in full. The adapter reports ALL_PAGES even though
        // page 1 alone was asked for.
        byte[] bytes = new byte[40000];
        Arrays.fill(bytes, (byte) 7);
        Files.write(src.toPath(), bytes);
        assertEquals("finished " + PageRange.ALL_PAGES, write(src, dest, new CancellationSignal()));
        assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));

        CancellationSignal cancelled = new CancellationSignal();
        // A signal cancelled before the write yields onWriteCancelled. dest is left empty, because
        // opening it with MODE_TRUNCATE cleared the earlier copy and nothing was written.
        cancelled.cancel();
        assertEquals("cancelled", write(src, dest, cancelled));
        assertEquals(0, dest.length());

        // A source that does not exist ends in onWriteFailed.
        assertEquals("failed", write(new File(src.getParent(), "missing.pdf"), dest, new CancellationSignal()));
    }

    /** Writes page 1 of src into dest, as the print framework would; returns the outcome. */
    private static String write(File src, File dest, CancellationSignal signal) throws Exception {
        // A one-element array lets the anonymous callback record the outcome. The callback must
        // run before onWrite returns, or "none" is returned.
        String[] outcome = {"none"};
        // Left open: closing a ParcelFileDescriptor here needs java.io opened to Robolectric.
        ParcelFileDescriptor out = ParcelFileDescriptor.open(dest,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
        new AttachmentPrintAdapter(src).onWrite(new PageRange[]{new PageRange(0, 0)}, out, signal,
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { outcome[0] = "finished " + pages[0]; }
                    @Override public void onWriteFailed(CharSequence error) { outcome[0] = "failed"; }
                    @Override public void onWriteCancelled() { outcome[0] = "cancelled"; }
                });
        return outcome[0];
    }
}
