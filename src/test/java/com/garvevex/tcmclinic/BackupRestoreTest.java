/*
 * End-to-end tests, run under Robolectric, for choosing a backup folder and for backing up and
 * restoring the clinic data into it. setUp starts the main screen with premium on and serves a
 * temporary folder through FolderProvider, so the app reaches the folder only through its tree
 * uri. Each test fills the database with add and creates app files with local, drives the menus
 * through MainScreenTest, and answers the system folder picker with pick. It then checks the
 * toast, the copied files under the folder and the restored rows.
 */
package com.garvevex.tcmclinic;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import com.garvevex.tcmclinic.patient.ViewPatientsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** Backup folder, backup and restore (premium), end to end on a folder a documents provider serves. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Confirmation text that MainScreenTest.menu expects before it accepts the restore.
     */
    private static final String RESTORE = "Restore all data from the backup folder? The current data will be replaced.";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity main;
    /**
     * The directory tmp/root, where the document id "root/Figures/p.jpg" resolves to
     * folder/Figures/p.jpg.
     */
    private File folder;
    private Uri tree;

    @Before
    public void setUp() throws IOException {
        main = TestApp.start();
        TestApp.setPremium();
        folder = tmp.newFolder("root");
        tree = FolderProvider.install(tmp.getRoot(), "root");
    }

    @Test
    public void setBackupFolderKeepsTheTreeUriWithAPersistablePermission() {
        shadowOf(main).clickMenuItem(R.id.action_set_backup_folder);
        pick(tree);
        // The folder is kept as the full tree uri string under the "__backup_uri__" preference.
        assertEquals(tree.toString(), PrefsHelper.getString(main, "__backup_uri__", ""));
        UriPermission permission = main.getContentResolver().getPersistedUriPermissions().get(0);
        assertEquals(tree, permission.getUri());
        assertTrue(permission.isReadPermission() && permission.isWritePermission());
    }

    @Test
    public void backupWithoutAFolderAsksForOneThenCopiesPhotosDatabaseAndDocuments() throws IOException {
        add("Patient", "Photo", local("Pictures", "p.jpg"));
        add("Doctor", "Photo", local("Pictures", "d.jpg"));
        add("Attachment", "Filename", local("Documents", "a.pdf"));
        // No folder is set yet, so after the backup is confirmed the app first asks for a folder
        // and then starts the picker.
        MainScreenTest.menu(main, R.id.action_backup_data, MainScreenTest.BACKUP);
        MainScreenTest.click(BUTTON_POSITIVE, "Please select the backup folder.");
        pick(tree);
        assertEquals("The data has been backed up.", ShadowToast.getTextOfLatestToast());
        // Each copy must hold the name local wrote into it. For example, "Figures/p.jpg" is cut
        // after the '/' to "p.jpg", the content of Pictures/p.jpg.
        for (String copy : new String[]{"Figures/p.jpg", "Figures/d.jpg", "Documents/a.pdf"}) {
            assertEquals(copy.substring(copy.indexOf('/') + 1), read(new File(folder, copy)));
        }
        assertTrue(new File(folder, "TcmClinic.db").length() > 0);
    }

    @Test
    public void restoreBringsBackTheDataOfTheBackup() throws IOException {
        File photo = local("Pictures", "p.jpg");
        add("Patient", "Photo", photo);
        PrefsHelper.putString(main, "__backup_uri__", tree.toString());
        MainScreenTest.menu(main, R.id.action_backup_data, MainScreenTest.BACKUP);
        // The name and the photo are changed only after the backup, so the listed name and the
        // photo's content can only come back through the restore.
        MyApplication.getInstance().getDatabase().execSQL("UPDATE Patient SET First_Name = 'Changed'");
        assertTrue(photo.delete());

        MainScreenTest.menu(main, R.id.action_restore_data, RESTORE);
        assertEquals("The data has been restored.", ShadowToast.getTextOfLatestToast());
        assertEquals("Lee, Ann", MainScreenTest.listed(main, "Patients", ViewPatientsActivity.class, R.id.lv_patients));
        assertEquals("p.jpg", read(photo));
    }

    @Test
    public void failuresNameTheirStepAndAFolderWithoutBackupHasNothingToRestore() throws IOException {
        PrefsHelper.putString(main, "__backup_uri__", tree.toString());
        MainScreenTest.menu(main, R.id.action_restore_data, RESTORE);
        assertEquals("There is no backup data to restore.", ShadowToast.getTextOfLatestToast());

        // A backup database that cannot be read leaves the current one in place.
        add("Patient", "Occupation", new File("clerk"));
        File unreadable = Files.createSymbolicLink(new File(folder, "TcmClinic.db").toPath(),
                new File(folder, "missing").toPath()).toFile();
        MainScreenTest.menu(main, R.id.action_restore_data, RESTORE);
        assertEquals("Restore failed:\nFailed to copy a file.", ShadowToast.getTextOfLatestToast());
        // The database is reopened here before the patient list is read back.
        DatabaseHelper.getInstance(main).openDatabase();
        assertEquals("Lee, Ann", MainScreenTest.listed(main, "Patients", ViewPatientsActivity.class, R.id.lv_patients));
        assertTrue(unreadable.delete());

        // The attachment's file is never created, so the backup fails at copying it.
        add("Attachment", "Filename", new File("gone.pdf"));
        MainScreenTest.menu(main, R.id.action_backup_data, MainScreenTest.BACKUP);
        assertEquals("Backup failed:\nFailed to copy a file.", ShadowToast.getTextOfLatestToast());
        // The failed copy is not left behind to be skipped as existing by the next backup.
        local("Documents", "gone.pdf");
        MainScreenTest.menu(main, R.id.action_backup_data, MainScreenTest.BACKUP);
        assertEquals("gone.pdf", read(new File(folder, "Documents/gone.pdf")));

        // No provider is registered for the "none" authority, so creating a file in this tree
        // fails.
        PrefsHelper.putString(main, "__backup_uri__", DocumentsContract.buildTreeDocumentUri("none", "x").toString());
        MainScreenTest.menu(main, R.id.action_backup_data, MainScreenTest.BACKUP);
        assertEquals("Backup failed:\nFailed to create a backup file.", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the folder picker the app started. */
    private void pick(Uri picked) {
        // The picker is expected as an ACTION_OPEN_DOCUMENT_TREE intent started for a result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, intent.getAction());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Idling the main looper runs the app's result handler before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row of patient Ann Lee, doctor Ann Lee or an attachment, naming the given file. */
    private static void add(String table, String column, File file) {
        ContentValues row = new ContentValues();
        // Patient and Doctor rows need names, and both get "Ann" "Lee", which the list shows as
        // "Lee, Ann". Attachment rows hold only the file path.
        if (!table.equals("Attachment")) {
            row.put("First_Name", "Ann");
            row.put("Last_Name", "Lee");
            row.put("Phone", "");
        }
        row.put(column, file.getAbsolutePath());
        MyApplication.getInstance().getDatabase().insert(table, null, row);
    }

    /** A file in the app's external Pictures or Documents folder, holding its own name. */
    private File local(String type, String name) throws IOException {
        // The file's content is its own name, so any copy or restore of it can be checked by
        // reading it back.
        return Files.writeString(new File(main.getExternalFilesDir(type), name).toPath(), name).toFile();
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /**
     * Test only: a DocumentsProvider serving a temp folder (document ids are paths under it). Robolectric's
     * ContentResolver queries a provider in the pre-Android-O form that DocumentsProvider refuses, so a
     * plain provider in front passes queries on in the Bundle form, as the platform's transport does.
     */
    public static class FolderProvider extends DocumentsProvider {
        private File base;

        /** Registers the provider; returns the tree uri of base/rootId, as the folder picker gives it. */
        static Uri install(File base, String rootId) {
            // Reads and writes need MANAGE_DOCUMENTS. Callers get in through the uri permission
            // granted for the tree, which is why grantUriPermissions is on.
            ProviderInfo info = new ProviderInfo();
            info.authority = "com.garvevex.tcmclinic.test.documents";
            info.exported = true;
            info.grantUriPermissions = true;
            info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
            info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            FolderProvider documents = new FolderProvider();
            documents.base = base;
            documents.attachInfo(RuntimeEnvironment.getApplication(), info);
            // Only query is reshaped: the arguments of the older form are dropped, and an empty
            // Bundle is passed in their place. call, openFile and getType pass straight through,
            // while insert, delete and update do nothing.
            ContentProvider front = new ContentProvider() {
                @Override public boolean onCreate() { return true; }
                @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
                    return documents.query(uri, projection, new Bundle(), null);
                }
                @Override public Bundle call(String method, String arg, Bundle extras) {
                    return documents.call(method, arg, extras);
                }
                @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                    return documents.openFile(uri, mode);
                }
                @Override public String getType(Uri uri) { return documents.getType(uri); }
                @Override public Uri insert(Uri uri, ContentValues values) { return null; }
                @Override public int delete(Uri uri, String s, String[] a) { return 0; }
                @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
            };
            front.attachInfo(RuntimeEnvironment.getApplication(), info);
            // Only the front is registered under the authority, so every resolver call on the tree
            // goes through it first.
            ShadowContentResolver.registerProviderInternal(info.authority, front);
            // With rootId "root" the tree's root document id is "root", and every id below it is a
            // path relative to base.
            return DocumentsContract.buildTreeDocumentUri(info.authority, rootId);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] projection) { return null; }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            // DocumentsProvider uses this to check that a document belongs to the granted tree.
            // Because the "/" is part of the check, "root/Figures" is a child of "root", while
            // "rootx" is not.
            return documentId.startsWith(parentId + "/");
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return rows(projection, documentId);
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            // Child ids are built from the parent's id. For example, parent "root" holding
            // TcmClinic.db gives "root/TcmClinic.db".
            String[] names = new File(base, parentId).list();
            for (int i = 0; i < names.length; i++) {
                names[i] = parentId + "/" + names[i];
            }
            return rows(projection, names);
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            File file = new File(base, parentId + "/" + name);
            try {
                // The boolean result is not checked. A file or directory that already exists still
                // gets its id back, and that existing file is then used.
                boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            } catch (IOException e) {
                // The provider API only lets FileNotFoundException out, so an IOException is
                // rethrown as one.
                throw new FileNotFoundException(e.toString());
            }
            return parentId + "/" + name;
        }

        @Override
        public void deleteDocument(String documentId) throws FileNotFoundException {
            // A failed delete is reported as FileNotFoundException, which the resolver passes back
            // to the caller.
            if (!new File(base, documentId).delete()) {
                throw new FileNotFoundException(documentId);
            }
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // parseMode turns the resolver's mode string, such as "r", "w" or "rwt", into
            // ParcelFileDescriptor flags for the file under base.
            return ParcelFileDescriptor.open(new File(base, id), ParcelFileDescriptor.parseMode(mode));
        }

        private Cursor rows(String[] projection, String... ids) {
            // The cursor has only the columns the caller asked for. A value added by name for a
            // column that was not requested is dropped.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String id : ids) {
                File file = new File(base, id);
                // Every row, file or directory, claims write support and child creation.
                // Directories are reported with the directory MIME type, and everything else as
                // application/octet-stream.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
            }
            return cursor;
        }
    }
}
