/*
 * Data access for the Visit SQLite table, reached through a lazily created singleton that asks
 * MyApplication for the database on each call. toValues and fromCursor convert between Visit
 * objects and rows, and createTable fixes the column order that fromCursor reads by position. The
 * loading methods clear the caller's list and refill it, sorted by Date text in descending order,
 * so screens can keep one list bound to an adapter. Single-row operations key on the _Index
 * column.
 */
package com.garvevex.tcmclinic.visit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvevex.tcmclinic.MyApplication;

import java.util.ArrayList;

public class VisitDao {
    private static VisitDao instance;

    private VisitDao() {
    }

    /**
     * Nothing is cached here; every method asks MyApplication for the database at the moment it
     * runs.
     */
    private SQLiteDatabase getDatabase() {
        return MyApplication.getInstance().getDatabase();
    }

    public static VisitDao getInstance() {
        if (instance == null) {
            instance = new VisitDao();
        }
        return instance;
    }

    /**
     * _Index is left out, so SQLite assigns it on insert and update never rewrites the key.
     */
    private ContentValues toValues(Visit visit) {
        ContentValues values = new ContentValues();
        values.put("Date", visit.date);
        values.put("All_Day", visit.allDay);
        values.put("Start_Time", visit.startTime);
        values.put("End_Time", visit.endTime);
        values.put("Patient_ID", visit.patientId);
        values.put("Doctor_ID", visit.doctorId);
        values.put("Reason", visit.reason);
        values.put("Observation", visit.observation);
        values.put("TCM_Diagnosis", visit.tcmDiagnosis);
        values.put("WM_Diagnosis", visit.wmDiagnosis);
        values.put("Treatment", visit.treatment);
        values.put("Prescription", visit.prescription);
        values.put("Efficacy", visit.efficacy);
        values.put("Notes", visit.notes);
        return values;
    }

    /**
     * Reads by column position, which matches SELECT * only while the column order in createTable
     * stays as written: 0 is _Index, 1 is Date, and so on up to 14 for Notes. Adding or reordering
     * columns means changing both methods.
     */
    private Visit fromCursor(Cursor cursor) {
        Visit visit = new Visit();
        visit.index = cursor.getInt(0);
        visit.date = cursor.getString(1);
        visit.allDay = cursor.getInt(2);
        visit.startTime = cursor.getString(3);
        visit.endTime = cursor.getString(4);
        visit.patientId = cursor.getInt(5);
        visit.doctorId = cursor.getInt(6);
        visit.reason = cursor.getString(7);
        visit.observation = cursor.getString(8);
        visit.tcmDiagnosis = cursor.getString(9);
        visit.wmDiagnosis = cursor.getString(10);
        visit.treatment = cursor.getString(11);
        visit.prescription = cursor.getString(12);
        visit.efficacy = cursor.getString(13);
        visit.notes = cursor.getString(14);
        return visit;
    }

    public void createTable(SQLiteDatabase database) {
        // AUTOINCREMENT keeps SQLite from reusing the keys of deleted visits, so an old
        // "visit_index" never points at a newer visit.
        final String createVisit = "CREATE TABLE Visit (" +
                "_Index INTEGER PRIMARY KEY AUTOINCREMENT," +
                "Date TEXT," +
                "All_Day INTEGER," +
                "Start_Time TEXT," +
                "End_Time TEXT," +
                "Patient_ID INTEGER," +
                "Doctor_ID INTEGER," +
                "Reason TEXT," +
                "Observation TEXT," +
                "TCM_Diagnosis TEXT," +
                "WM_Diagnosis TEXT," +
                "Treatment TEXT," +
                "Prescription TEXT," +
                "Efficacy TEXT," +
                "Notes TEXT)";
        database.execSQL(createVisit);
    }

    public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    void insert(Visit visit) {
        ContentValues values = toValues(visit);
        getDatabase().insert("Visit", null, values);
    }

    public void deleteByDoctorId(long doctorId) {
        // Removes every visit with this doctor. The id is written into the where clause as a
        // number.
        getDatabase().delete("Visit", "Doctor_ID = " + doctorId, null);
    }

    public void deleteByPatientId(long patientId) {
        getDatabase().delete("Visit", "Patient_ID = " + patientId, null);
    }

    void deleteById(long visitIndex) {
        getDatabase().delete("Visit", "_Index = " + visitIndex, null);
    }

    /**
     * Returns null when no row has the given key; the cursor is closed in either case.
     */
    Visit getById(long visitIndex) {
        final String selectQuery = "SELECT * FROM Visit WHERE _Index = " + visitIndex;
        SQLiteDatabase database = getDatabase();
        Visit visit = null;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                visit = fromCursor(cursor);
            }
            cursor.close();
        }
        return visit;
    }

    void loadByPatientId(ArrayList<Visit> visits, long patientId) {
        // Date is a TEXT column, so the descending order is the order of the stored strings.
        final String selectQuery = "SELECT * FROM Visit WHERE Patient_ID = " + patientId + " ORDER BY Date DESC";

        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        // Cleared before filling, so a reused list holds only this query's rows and ends up empty
        // when nothing matches.
        visits.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Visit visit = fromCursor(cursor);
                    visits.add(visit);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    void loadAll(ArrayList<Visit> visits) {
        final String selectQuery = "SELECT * FROM Visit ORDER BY Date DESC";

        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        visits.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Visit visit = fromCursor(cursor);
                    visits.add(visit);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Builds the where clause only from criteria that are set: a non-empty date, a patient id
     * other than 0, and a doctor id other than 0. Example: a date plus doctor 5 gives WHERE Date =
     * ? AND Doctor_ID = 5, with the date as the single bound argument.
     */
    void search(ArrayList<Visit> visits, Visit search) {
        String whereClause = "";
        // Stays null when the date is blank, which matches a clause with no ? placeholder.
        String[] selectionArgs = null;
        if (!search.date.isEmpty()) {
            whereClause = "Date = ?";
            selectionArgs = new String[] { search.date };
        }

        if (search.patientId != 0) {
            if (!whereClause.isEmpty()) whereClause += " AND ";
            whereClause += "Patient_ID = " + search.patientId;
        }

        if (search.doctorId != 0) {
            if (!whereClause.isEmpty()) whereClause += " AND ";
            whereClause += "Doctor_ID = " + search.doctorId;
        }

        String selectQuery = "SELECT * FROM Visit";
        // With no criteria the query returns every visit. SearchVisitDialog returns early before
        // reaching that case.
        if (!whereClause.isEmpty()) selectQuery += " WHERE " + whereClause;
        selectQuery += " ORDER BY Date DESC";

        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(selectQuery, selectionArgs);
        visits.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Visit visit = fromCursor(cursor);
                    visits.add(visit);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    void update(long index, Visit newVisit) {
        ContentValues values = toValues(newVisit);
        // Overwrites every column except _Index in the row keyed by index, using newVisit's
        // fields.
        getDatabase().update("Visit", values, "_Index = " + index, null);
    }
}
