/*
 * Copies the app's SQLite database file, its document attachments and its figure photos between
 * app-private storage and a folder tree the user picked through the Storage Access Framework, in
 * both directions. Backup methods open the tree with DocumentFile.fromTreeUri, find or create the
 * target file or subfolder by name through findFile and findDirectory, then stream bytes across in
 * 1 KB chunks. Restore methods copy the other way into the directories the constructor resolved.
 * Document and figure copies are incremental: a name already present at the destination is
 * skipped, and a failed copy removes its partial target so the next run tries it again. Backup and
 * restore methods return a BackupResult, which getErrorMessage turns into a localized message.
 */
package com.garvevex.tcmclinic;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.garvevex.tcmclinic.attachment.AttachmentDao;
import com.garvevex.tcmclinic.doctor.DoctorDao;
import com.garvevex.tcmclinic.patient.PatientDao;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BackupManager {
    /**
     * Created by the first getInstance call, so the directory paths come from the Context passed
     * at that time.
     */
    private static BackupManager instance = null;

    private final String TAG = BackupManager.class.getName();

    /**
     * SQLiteOpenHelper keeps database files in the app's "databases" directory under dataDir, so
     * this is where DatabaseHelper's "TcmClinic.db" lives.
     */
    private String databaseDir = "";
    /**
     * Stays empty when getExternalFilesDir returns null, meaning external storage is unavailable;
     * backupFigures then reports SUCCESS without copying anything.
     */
    private String figuresDir = "";
    /**
     * Empty under the same condition as figuresDir; backupDocuments checks it the same way.
     */
    private String documentsDir = "";

    BackupManager(Context context) {
        databaseDir = context.getApplicationInfo().dataDir + "/databases/";

        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (externalFilesDir != null) {
            figuresDir = externalFilesDir.getAbsolutePath();
        }

        externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (externalFilesDir != null) {
            documentsDir = externalFilesDir.getAbsolutePath();
        }
    }

    /**
     * Scans the children of dir in order and returns the first directory whose name equals name,
     * or null if there is none. Entries with a null name are never matched. Each call lists the
     * folder through the provider again.
     */
    private DocumentFile findDirectory(DocumentFile dir, String name) {
        for (DocumentFile file : dir.listFiles()) {
            if (file.isDirectory()) {
                if (file.getName() != null) {
                    if (file.getName().equals(name)) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Works like findDirectory but matches only files, so a folder and a file sharing a name are
     * told apart.
     */
    private DocumentFile findFile(DocumentFile dir, String name) {
        for (DocumentFile file : dir.listFiles()) {
            if (file.isFile()) {
                if (file.getName() != null) {
                    if (file.getName().equals(name)) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any Context passed after the first call is ignored.
     */
    public static BackupManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackupManager(context);
        }
        return instance;
    }

    /**
     * Writes the live database file over a single "TcmClinic.db" in the picked folder, creating it
     * on the first backup. Returns FAILED_TO_CREATE_BACKUP_FILE if the tree or file can't be
     * obtained, and FAILED_TO_COPY_FILE if any stream fails.
     */
    BackupResult backupDatabase(Context context, Uri folder) {
        Uri dbUri = null;
        DocumentFile backupDir = DocumentFile.fromTreeUri(context, folder);
        if (backupDir != null) {
            // Reusing the existing entry keeps one backup file per folder instead of asking the
            // provider to create another entry with the same name.
            DocumentFile dbFile = findFile(backupDir, "TcmClinic.db");
            if (dbFile == null) {
                Log.e(TAG, "Backup file not exist, create one");
                dbFile = backupDir.createFile("*/*", "TcmClinic.db");
            }
            if (dbFile != null) {
                dbUri = dbFile.getUri();
            }
        }
        if (dbUri == null) {
            Log.e(TAG, "Backup file failed to create");
            return BackupResult.FAILED_TO_CREATE_BACKUP_FILE;
        }

        File file = new File(databaseDir, "TcmClinic.db");
        try {
            InputStream inputStream = new FileInputStream(file);
            // Mode "wt" truncates before writing. Without it, a new 4096-byte database written
            // over an 8192-byte backup would leave the old trailing 4096 bytes in place.
            OutputStream outputStream = context.getContentResolver().openOutputStream(dbUri, "wt");
            if (outputStream == null) {
                Log.e(TAG, "Failed to copy database file");
                return BackupResult.FAILED_TO_COPY_FILE;
            }
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which stops the loop, and only len bytes are
            // written from the last chunk. A 2500-byte file goes across as 1024, 1024 and 452
            // bytes.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return BackupResult.FAILED_TO_COPY_FILE;
        }

        return BackupResult.SUCCESS;
    }

    /**
     * Copies every attachment that AttachmentDao lists into a named subfolder of the picked tree.
     * Attachments already backed up under the same name are left untouched, so an edited file
     * keeping its name is not copied again.
     */
    BackupResult backupDocuments(Context context, Uri folder) {
        // Missing external storage counts as nothing to back up, not as a failure.
        if (documentsDir.isEmpty()) {
            Log.d(TAG, "No document to backup");
            return BackupResult.SUCCESS;
        }

        ArrayList<String> list = new ArrayList<>();
        AttachmentDao.getInstance().getFilenames(list);

        if (list.isEmpty()) {
            Log.d(TAG, "No document to backup");
            return BackupResult.SUCCESS;
        }

        DocumentFile backupDir = null;
        DocumentFile mainDir = DocumentFile.fromTreeUri(context, folder);
        if (mainDir != null) {
            String folderName = context.getString(R.string.backup_documents_folder_name);
            backupDir = findDirectory(mainDir, folderName);
            if (backupDir == null) {
                Log.d(TAG, "Backup documents folder not exist, create one");
                backupDir = mainDir.createDirectory(folderName);
            }
        }
        if (backupDir == null) {
            Log.d(TAG, "Failed to create backup documents folder");
            return BackupResult.FAILED_TO_CREATE_BACKUP_FOLDER;
        }

        Uri uri;
        OutputStream outputStream;
        for (String filePath : list) {
            // Keeps only the part after the last separator, so "/a/b/scan.pdf" becomes "scan.pdf".
            // With no separator, lastIndexOf gives -1, the substring starts at 0 and the whole
            // string is kept.
            String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            // Listing the folder again for each name also catches a name repeated in the list: the
            // second occurrence finds the file the first one created.
            if (findFile(backupDir, fileName) == null) {
                DocumentFile file = backupDir.createFile("*/*", fileName);
                if (file == null) {
                    Log.d(TAG, "Failed to create backup document file");
                    return BackupResult.FAILED_TO_CREATE_BACKUP_FILE;
                }
                uri = file.getUri();
                // The source is looked up by base name in documentsDir, not at the stored path.
                File temp = new File(documentsDir, fileName);
                try {
                    InputStream inputStream = new FileInputStream(temp);
                    // The target is newly created and empty, so the default write mode needs no
                    // truncation.
                    outputStream = context.getContentResolver().openOutputStream(uri);
                    if (outputStream != null) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buf)) > 0) {
                            outputStream.write(buf, 0, len);
                        }
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                    } else {
                        Log.d(TAG, "Failed to copy figure file");
                        // Removing the empty entry keeps the next backup from skipping this name
                        // as already present.
                        file.delete();
                        return BackupResult.FAILED_TO_COPY_FILE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An empty or partial copy would be skipped as existing by the next backup.
                    file.delete();
                    return BackupResult.FAILED_TO_COPY_FILE;
                }
            } else {
                Log.d(TAG, "Document exist, no need to backup");
            }
        }

        return BackupResult.SUCCESS;
    }

    BackupResult backupFigures(Context context, Uri folder) {
        if (figuresDir.isEmpty()) {
            Log.d(TAG, "No figure to backup");
            return BackupResult.SUCCESS;
        }

        ArrayList<String> list = new ArrayList<>();
        PatientDao.getInstance().loadPhotoPaths(list);
        // Both DAOs add to the same list; a file name shared by a patient and a doctor photo is
        // copied once, because the second lookup finds it.
        DoctorDao.getInstance().collectPhotoPaths(list);

        if (list.isEmpty()) {
            Log.d(TAG, "No figure to backup");
            return BackupResult.SUCCESS;
        }

        DocumentFile backupDir = null;
        DocumentFile mainDir = DocumentFile.fromTreeUri(context, folder);
        if (mainDir != null) {
            String folderName = context.getString(R.string.backup_figures_folder_name);
            backupDir = findDirectory(mainDir, folderName);
            if (backupDir == null) {
                Log.d(TAG, "Backup figures folder not exist, create one");
                backupDir = mainDir.createDirectory(folderName);
            }
        }
        if (backupDir == null) {
            Log.d(TAG, "Failed to create backup figures folder");
            return BackupResult.FAILED_TO_CREATE_BACKUP_FOLDER;
        }

        Uri uri;
        OutputStream outputStream;
        for (String filePath : list) {
            String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            if (findFile(backupDir, fileName) == null) {
                DocumentFile figure = backupDir.createFile("image/*", fileName);
                if (figure == null) {
                    Log.d(TAG, "Failed to create backup figure file");
                    return BackupResult.FAILED_TO_CREATE_BACKUP_FILE;
                }
                uri = figure.getUri();
                File temp = new File(figuresDir, fileName);
                try {
                    InputStream inputStream = new FileInputStream(temp);
                    outputStream = context.getContentResolver().openOutputStream(uri);
                    if (outputStream != null) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buf)) > 0) {
                            outputStream.write(buf, 0, len);
                        }
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                    } else {
                        Log.d(TAG, "Failed to copy figure file");
                        figure.delete();
                        return BackupResult.FAILED_TO_COPY_FILE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An entry left in place would be skipped as existing by the next backup, the
                    // same as for documents.
                    figure.delete();
                    return BackupResult.FAILED_TO_COPY_FILE;
                }
            } else {
                Log.d(TAG, "Figure exist, no need to backup");
            }
        }

        return BackupResult.SUCCESS;
    }

    /**
     * Maps a result to a localized string. A failure to remove the app's data file shares the
     * copy-failure text. SUCCESS and BACKUP_FILE_NOT_EXIST fall to the default and give an empty
     * string, so callers must handle "".
     */
    String getErrorMessage(Context context, BackupResult backupResult) {
        String message;
        switch (backupResult) {
            case FAILED_TO_COPY_FILE:
            case FAILED_TO_REMOVE_APP_DATA_FILE:
                message = context.getString(R.string.text_copy_file_failed);
                break;
            case FAILED_TO_CREATE_BACKUP_FILE:
                message = context.getString(R.string.text_create_backup_file_failed);
                break;
            case FAILED_TO_CREATE_BACKUP_FOLDER:
                message = context.getString(R.string.text_create_backup_folder_failed);
                break;
            default:
                message = "";
                break;
        }
        return message;
    }

    /**
     * Replaces the app's database file with "TcmClinic.db" from the picked folder. Returns
     * BACKUP_FILE_NOT_EXIST when the tree can't be opened or holds no such file,
     * FAILED_TO_REMOVE_APP_DATA_FILE when the current file can't be deleted, and
     * FAILED_TO_COPY_FILE when reading, writing or renaming fails.
     */
    BackupResult restoreDatabase(Context context, Uri folder) {
        Uri dbUri = null;
        DocumentFile backupDir = DocumentFile.fromTreeUri(context, folder);
        if (backupDir != null) {
            // Same match as findFile: the first file entry named exactly "TcmClinic.db".
            for (DocumentFile file : backupDir.listFiles()) {
                if (file.isFile()) {
                    if (file.getName() != null) {
                        if (file.getName().equals("TcmClinic.db")) {
                            dbUri = file.getUri();
                            break;
                        }
                    }
                }
            }
        }
        if (dbUri == null) {
            Log.e(TAG, "Backup file not exists");
            return BackupResult.BACKUP_FILE_NOT_EXIST;
        }

        // The backup is copied beside the current database, which it replaces only once the copy
        // is complete. A failed copy leaves the current database as it was.
        File file = new File(databaseDir, "TcmClinic.db");
        // Writing to a sibling name in the same directory keeps the final renameTo within one
        // directory.
        File copy = new File(databaseDir, "TcmClinic.db.restore");
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(dbUri);
            if (inputStream == null) {
                return BackupResult.FAILED_TO_COPY_FILE;
            }
            OutputStream outputStream = new FileOutputStream(copy);
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Only the partial copy is removed; the current database has not been touched yet.
            copy.delete();
            return BackupResult.FAILED_TO_COPY_FILE;
        }

        // The current file is deleted first and the finished copy is then renamed onto its name.
        if (file.exists()) {
            if (!file.delete()) {
                Log.e(TAG, "Delete file failed");
                return BackupResult.FAILED_TO_REMOVE_APP_DATA_FILE;
            }
        }
        if (!copy.renameTo(file)) {
            return BackupResult.FAILED_TO_COPY_FILE;
        }

        return BackupResult.SUCCESS;
    }

    /**
     * Copies each file from the backup's documents subfolder into documentsDir, unless a file of
     * that name is already there. Local files therefore win over backed-up ones. A backup without
     * the subfolder restores nothing and still reports SUCCESS.
     */
    BackupResult restoreDocuments(Context context, Uri folder) {
        DocumentFile backupDocumentsDir = null;
        DocumentFile backupDir = DocumentFile.fromTreeUri(context, folder);
        if (backupDir != null) {
            for (DocumentFile file : backupDir.listFiles()) {
                if (file.isDirectory()) {
                    if (file.getName() != null) {
                        // The folder name comes from the same string resource that backupDocuments
                        // uses to create it.
                        if (file.getName().equals(context.getString(R.string.backup_documents_folder_name))) {
                            backupDocumentsDir = file;
                            break;
                        }
                    }
                }
            }
        }

        if (backupDocumentsDir == null) {
            Log.e(TAG, "Documents folder not exists. No document to restore");
            return BackupResult.SUCCESS;
        }

        // Every named child is copied, whether or not an attachment record refers to it.
        for (DocumentFile file : backupDocumentsDir.listFiles()) {
            if (file.getName() != null) {
                File temp = new File(documentsDir, file.getName());
                if (!temp.exists()) {
                    Uri uri = file.getUri();
                    try {
                        InputStream inputStream = context.getContentResolver().openInputStream(uri);
                        if (inputStream != null) {
                            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(temp));
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buf)) > 0) {
                                outputStream.write(buf, 0, len);
                            }
                            outputStream.flush();
                            outputStream.close();
                            inputStream.close();
                        } else {
                            // No local file has been opened yet at this point, so there is nothing
                            // to remove.
                            return BackupResult.FAILED_TO_COPY_FILE;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A partial file would be kept as existing by the next restore.
                        temp.delete();
                        return BackupResult.FAILED_TO_COPY_FILE;
                    }
                } else {
                    Log.e(TAG, "Document file exists, no need to copy");
                }
            }
        }

        return BackupResult.SUCCESS;
    }

    /**
     * Same as restoreDocuments, but uses the figures subfolder and figuresDir.
     */
    BackupResult restoreFigures(Context context, Uri folder) {
        DocumentFile backupFiguresDir = null;
        DocumentFile backupDir = DocumentFile.fromTreeUri(context, folder);
        if (backupDir != null) {
            for (DocumentFile file : backupDir.listFiles()) {
                if (file.isDirectory()) {
                    if (file.getName() != null) {
                        // The same resource name that backupFigures creates the folder under.
                        if (file.getName().equals(context.getString(R.string.backup_figures_folder_name))) {
                            backupFiguresDir = file;
                            break;
                        }
                    }
                }
            }
        }

        if (backupFiguresDir == null) {
            Log.e(TAG, "Figures folder not exists. No figures to restore");
            return BackupResult.SUCCESS;
        }

        for (DocumentFile file : backupFiguresDir.listFiles()) {
            if (file.getName() != null) {
                File temp = new File(figuresDir, file.getName());
                if (!temp.exists()) {
                    Uri uri = file.getUri();
                    try {
                        InputStream inputStream = context.getContentResolver().openInputStream(uri);
                        if (inputStream != null) {
                            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(temp));
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buf)) > 0) {
                                outputStream.write(buf, 0, len);
                            }
                            outputStream.flush();
                            outputStream.close();
                            inputStream.close();
                        } else {
                            // Returned before any local file is opened, so nothing is left behind.
                            return BackupResult.FAILED_TO_COPY_FILE;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A partial file would be kept as existing by the next restore.
                        temp.delete();
                        return BackupResult.FAILED_TO_COPY_FILE;
                    }
                } else {
                    Log.e(TAG, "Figure file exists, no need to copy");
                }
            }
        }

        return BackupResult.SUCCESS;
    }

    /**
     * BACKUP_FILE_NOT_EXIST and FAILED_TO_REMOVE_APP_DATA_FILE are returned only by
     * restoreDatabase. Every other failure can come from both the backup and the restore methods.
     */
    enum BackupResult {
        SUCCESS, BACKUP_FILE_NOT_EXIST, FAILED_TO_COPY_FILE, FAILED_TO_CREATE_BACKUP_FILE,
        FAILED_TO_CREATE_BACKUP_FOLDER, FAILED_TO_REMOVE_APP_DATA_FILE,
    }
}
