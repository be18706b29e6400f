/*
 * Reads and writes doctor records in the Doctor table of the database held by MyApplication,
 * through one shared instance. createTable and upgradeSchema define the columns, and
 * cursorToDoctor reads those columns by position, so it depends on that column order. search and
 * loadAll clear the caller's list and refill it in the order set by MyApplication.getSortBy.
 * Single lookups return null when no row matches. The search dialog calls search with its form
 * fields.
 */
package com.garvevex.tcmclinic.doctor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garvevex.tcmclinic.MyApplication;

import java.util.ArrayList;

public class DoctorDao {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DoctorDao instance;
    private DoctorDao() {
    }

    public static DoctorDao getInstance() {
        if (instance == null) {
            instance = new DoctorDao();
        }
        return instance;
    }

    /**
     * Each method asks MyApplication for the database at call time rather than keeping its own
     * reference.
     */
    private SQLiteDatabase getDatabase() {
        return MyApplication.getInstance().getDatabase();
    }

    private String getSortOrder() {

        // 1 means the list is sorted by last name first
        if (MyApplication.getInstance().getSortBy() == 1) {
            // COLLATE NOCASE sorts names without regard to letter case; any sortBy value other
            // than 1 orders by first name.
            return "Last_Name"  + " COLLATE NOCASE, " +
                   "First_Name" + " COLLATE NOCASE";
        }
        else {
            return "First_Name" + " COLLATE NOCASE, " +
                   "Last_Name"  + " COLLATE NOCASE";
        }
    }

    public void createTable(SQLiteDatabase db) {
        // The column order here fixes the positions cursorToDoctor reads: ID is at 0 and
        // Create_Date at 10.
        String createQuery = "CREATE TABLE " + "Doctor" +
                             " (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                             "First_Name" + " TEXT," +
                             "Last_Name" + " TEXT," +
                             "Photo" + " BLOB," +
                             "Gender" + " INTEGER," +
                             "Date_Of_Birth" + " TEXT," +
                             "Address" + " TEXT," +
                             "Phone" + " TEXT," +
                             "Email" + " TEXT," +
                             "Notes" + " TEXT," +
                             "Create_Date" + " TEXT)";
        db.execSQL(createQuery);
    }

    public void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 2 lack Create_Date. ALTER TABLE appends it as the last
        // column, so index 10 in cursorToDoctor still matches, and existing rows get null there.
        if (oldVersion < 2) {
            String alterQuery = "ALTER TABLE " + "Doctor" +
                                " ADD COLUMN " + "Create_Date" + " TEXT";
            db.execSQL(alterQuery);
        }
    }

    public boolean isEmpty() {
        SQLiteDatabase db = getDatabase();
        // queryNumEntries counts every row in the table.
        long count = DatabaseUtils.queryNumEntries(db, "Doctor");
        return (count == 0);
    }

    public boolean hasEntries() {
        SQLiteDatabase db = getDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "Doctor");
        return (count >= 1);
    }

    /**
     * Relies on SELECT * returning columns in table order and on the cursor already being
     * positioned on a row.
     */
    private Doctor cursorToDoctor(Cursor cursor) {
        Doctor doctor = new Doctor();
        doctor.id = cursor.getInt(0);
        doctor.firstName = cursor.getString(1);
        doctor.lastName = cursor.getString(2);
        doctor.photo = cursor.getString(3);
        doctor.gender = cursor.getInt(4);
        doctor.dateOfBirth = cursor.getString(5);
        doctor.address = cursor.getString(6);
        doctor.phone = cursor.getString(7);
        doctor.email = cursor.getString(8);
        doctor.notes = cursor.getString(9);
        doctor.createDate = cursor.getString(10);
        return doctor;
    }

    /**
     * id is not put, so insert lets SQLite assign the key and update never changes it.
     */
    private ContentValues toContentValues(Doctor doctor) {
        ContentValues values = new ContentValues();
        values.put("First_Name", doctor.firstName);
        values.put("Last_Name", doctor.lastName);
        values.put("Photo", doctor.photo);
        values.put("Gender", doctor.gender);
        values.put("Date_Of_Birth", doctor.dateOfBirth);
        values.put("Address", doctor.address);
        values.put("Phone", doctor.phone);
        values.put("Email", doctor.email);
        values.put("Notes", doctor.notes);
        values.put("Create_Date", doctor.createDate);
        return values;
    }

    /**
     * Returns null when no row has this id; the id is numeric, so it is concatenated into the SQL
     * directly.
     */
    public Doctor getDoctorById(long id) {
        String query = "SELECT * FROM " + "Doctor" +
                       " WHERE " + "ID" + " = " + id;
        Doctor doctor = null;
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                doctor = cursorToDoctor(cursor);
            }
            cursor.close();
        }
        return doctor;
    }

    Doctor findDoctor(String firstName, String lastName, String phone) {

        String query = "SELECT * FROM " + "Doctor" +
                       " WHERE " + "First_Name" + " = ? COLLATE NOCASE" +
                       " AND "   + "Last_Name" + " = ? COLLATE NOCASE" +
                       " AND "   + "Phone" + " = ?";
        // String.valueOf turns a null argument into the text "null", which is then matched
        // literally. Names match case-insensitively and the phone matches exactly.
        String[] args = {String.valueOf(firstName), String.valueOf(lastName), String.valueOf(phone)};
        Doctor doctor = null;
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null) {
            // Only the first matching row is returned.
            if (cursor.moveToFirst()) {
                doctor = cursorToDoctor(cursor);
            }
            cursor.close();
        }
        return doctor;
    }

    /**
     * Each criterion is added only when it is non-empty, and its value goes into args in the same
     * order as its placeholder. For example, firstName "Ann", lastName "" and phone "555" give
     * First_Name = ? COLLATE NOCASE AND Phone = ? with args Ann, 555. With all three empty there
     * is no WHERE, and every doctor is returned. All three arguments must be non-null.
     */
    void search(ArrayList<Doctor> list, String firstName, String lastName, String phone) {

        String condition = "";
        ArrayList<String> args = new ArrayList<>();
        if (!firstName.isEmpty()) {
            condition += "First_Name" + " = ? COLLATE NOCASE";
            args.add(firstName);
        }
        if (!lastName.isEmpty()) {
            if (!condition.isEmpty()) {
                condition += " AND ";
            }
            condition += "Last_Name" + " = ? COLLATE NOCASE";
            args.add(lastName);
        }
        if (!phone.isEmpty()) {
            if (!condition.isEmpty()) {
                condition += " AND ";
            }
            condition += "Phone" + " = ?";
            args.add(phone);
        }

        String query = "SELECT * FROM " + "Doctor";
        if (!condition.isEmpty()) {
            query += " WHERE " + condition;
        }
        query += " ORDER BY " + getSortOrder();

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));
        // The list is cleared even when no cursor comes back, so the caller never sees stale
        // entries.
        list.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Doctor doctor = cursorToDoctor(cursor);
                    list.add(doctor);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    long insert(Doctor doctor) {
        ContentValues values = toContentValues(doctor);
        // Returns the new row id, or -1 if SQLite reports an error.
        return getDatabase().insert("Doctor", null, values);
    }

    void update(long id, Doctor doctor) {
        ContentValues values = toContentValues(doctor);
        SQLiteDatabase db = getDatabase();
        // Overwrites every column of the row with this id from doctor, so all fields must hold
        // their intended values, not only the changed ones.
        db.update("Doctor", values,
                  "ID" + " = " + id, null);
    }

    void delete(long id) {
        SQLiteDatabase db = getDatabase();
        db.delete("Doctor",
                  "ID" + " = " + id, null);
    }

    public void loadAll(ArrayList<Doctor> list) {
        String query = "SELECT * FROM " + "Doctor" +
                       " ORDER BY " + getSortOrder();
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        list.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Doctor doctor = cursorToDoctor(cursor);
                    list.add(doctor);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public void collectPhotoPaths(ArrayList<String> photoPaths) {

        // DISTINCT collapses doctors that share one photo path; null and empty paths are skipped,
        // and photoPaths is appended to rather than cleared.
        String query = "SELECT DISTINCT " + "Photo" +
                       " FROM " + "Doctor";
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(0);
                    if (path != null && !path.isEmpty()) {
                        photoPaths.add(path);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
}
