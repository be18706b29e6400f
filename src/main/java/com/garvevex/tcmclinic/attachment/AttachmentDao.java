/*
 * Data access for the Attachment table in the application's shared SQLite database, fetched
 * through MyApplication on every call. Records are written via toValues and read back via
 * fromCursor. Reads either return one record or fill a list the caller supplies. createTable and
 * onUpgrade take the database as a parameter, so they can run while it is being created or
 * upgraded.
 */
package com.garvevex.tcmclinic.attachment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvevex.tcmclinic.MyApplication;

import java.util.ArrayList;

public class AttachmentDao {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static AttachmentDao instance = null;

    private AttachmentDao() {
    }

    /**
     * The _Index key is left out, so SQLite assigns it on insert and update never changes it.
     */
    private ContentValues toValues(Attachment attachment) {
        ContentValues values = new ContentValues();
        values.put("Patient_ID", attachment.patientId);
        values.put("Title", attachment.title);
        values.put("Filename", attachment.filename);
        values.put("Notes", attachment.notes);
        return values;
    }

    private SQLiteDatabase getDb() {
        return MyApplication.getInstance().getDatabase();
    }

    public static AttachmentDao getInstance() {
        if (instance == null) {
            instance = new AttachmentDao();
        }
        return instance;
    }

    private Attachment fromCursor(Cursor cursor) {
        Attachment record = new Attachment();
        // Columns are read by position, so they must follow the order in createTable: _Index,
        // Patient_ID, Title, Filename, Notes.
        record.index = cursor.getInt(0);
        record.patientId = cursor.getInt(1);
        record.title = cursor.getString(2);
        record.filename = cursor.getString(3);
        record.notes = cursor.getString(4);
        return record;
    }

    void insert(Attachment attachment) {
        ContentValues values = toValues(attachment);
        // The row id returned by insert is discarded, so the passed record's index stays 0.
        getDb().insert("Attachment", null, values);
    }

    public void createTable(SQLiteDatabase db) {
        // _Index is AUTOINCREMENT, so SQLite never reuses the key of a deleted row.
        db.execSQL("CREATE TABLE Attachment (" +
                "_Index INTEGER PRIMARY KEY AUTOINCREMENT," +
                "Patient_ID INTEGER," +
                "Title TEXT," +
                "Filename TEXT," +
                "Notes TEXT)");
    }

    void deleteById(long id) {
        getDb().delete("Attachment",
                "_Index" +
                        " = " + id,
                null);
    }

    public void deleteByPatientId(long patientId) {
        getDb().delete("Attachment",
                "Patient_ID" +
                        " = " + patientId,
                null);
    }

    /**
     * Appends to the given list without clearing it. DISTINCT removes duplicate names, and null or
     * empty names are skipped.
     */
    public void getFilenames(ArrayList<String> list) {
        String query = "SELECT DISTINCT Filename" +
                " FROM Attachment";

        Cursor cursor = getDb().rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String filename = cursor.getString(0);
                    if (filename != null && !filename.isEmpty()) {
                        list.add(filename);
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Returns null when no row has this key.
     */
    Attachment getById(long id) {
        String query = "SELECT * FROM Attachment" +
                " WHERE _Index" +
                " = " + id;

        SQLiteDatabase db = getDb();
        Cursor cursor = db.rawQuery(query, null);

        Attachment attachment = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                attachment = fromCursor(cursor);
            }
            cursor.close();
        }
        return attachment;
    }

    /**
     * The list is cleared first, then filled in descending order of stored filename.
     */
    void getByPatientId(ArrayList<Attachment> list, long patientId) {
        String query = "SELECT * FROM Attachment" +
                " WHERE Patient_ID" +
                " = " + patientId +
                " ORDER BY Filename DESC";

        Cursor cursor = getDb().rawQuery(query, null);
        list.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Attachment attachment = fromCursor(cursor);
                    list.add(attachment);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    void update(long id, Attachment attachment) {
        ContentValues values = toValues(attachment);
        getDb().update("Attachment", values,
                "_Index" +
                        " = " + id,
                null);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
