/*
 * Stores appointments in one SQLite table named Appointment, reached through the database held by
 * MyApplication, and turns rows into Appointment objects and back. onCreate defines the twelve
 * columns, and readAppointment reads them by position, so its indices follow the column order
 * written there. toContentValues writes every column except the auto-numbered _Index. Query
 * methods fill a list the caller supplies and clear it first, so a caller can keep one list bound
 * to an adapter and refresh it in place; getInstance hands out a single shared instance.
 */
package com.garvevex.tcmclinic.appointment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvevex.tcmclinic.MyApplication;

import java.util.ArrayList;

public class AppointmentDatabase {
    /**
     * Created by getInstance on its first call and kept for the rest of the process.
     */
    private static AppointmentDatabase instance = null;

    private AppointmentDatabase() { }

    /**
     * Builds the column map shared by insert and update. _Index is left out, so insert lets SQLite
     * assign it and update never changes the key of the row it targets.
     */
    private ContentValues toContentValues(Appointment appointment) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Date", appointment.date);
        contentValues.put("All_Day", appointment.allDay);
        contentValues.put("Start_Time", appointment.startTime);
        contentValues.put("End_Time", appointment.endTime);
        contentValues.put("First_Name", appointment.firstName);
        contentValues.put("Last_Name", appointment.lastName);
        contentValues.put("Patient_ID", appointment.patientId);
        contentValues.put("Doctor_ID", appointment.doctorId);
        contentValues.put("Reason", appointment.reason);
        contentValues.put("Phone", appointment.phone);
        contentValues.put("Notes", appointment.notes);

        return contentValues;
    }

    /**
     * Fetched on every call rather than cached here, so each operation uses whatever database
     * MyApplication holds at that moment.
     */
    private SQLiteDatabase getDatabase() {
        return MyApplication.getInstance().getDatabase();
    }

    public static AppointmentDatabase getInstance() {
        if (instance == null)
            instance = new AppointmentDatabase();

        return instance;
    }

    /**
     * Reads the current cursor row by column position. This matches SELECT * only because
     * positions 0 to 11 follow the CREATE TABLE order in onCreate; reordering either side would
     * put values into the wrong fields. The cursor is not advanced here.
     */
    private Appointment readAppointment(Cursor cursor) {
        Appointment appointment = new Appointment();
        appointment.index = cursor.getInt(0);
        appointment.date = cursor.getString(1);
        appointment.allDay = cursor.getInt(2);
        appointment.startTime = cursor.getString(3);
        appointment.endTime = cursor.getString(4);
        appointment.firstName = cursor.getString(5);
        appointment.lastName = cursor.getString(6);
        appointment.patientId = cursor.getInt(7);
        appointment.doctorId = cursor.getInt(8);
        appointment.reason = cursor.getString(9);
        appointment.phone = cursor.getString(10);
        appointment.notes = cursor.getString(11);

        return appointment;
    }

    /**
     * The generated _Index is not returned or written back, so the passed Appointment keeps
     * whatever index it already held.
     */
    void insert(Appointment appointment) {
        ContentValues contentValues = toContentValues(appointment);
        SQLiteDatabase database = getDatabase();
        database.insert("Appointment", null, contentValues);
    }

    /**
     * AUTOINCREMENT on _Index means SQLite does not reuse the index of a deleted row. All_Day
     * holds 1 for an all-day appointment, which is the value the adapters test for. Patient_ID and
     * Doctor_ID hold ids of other records; the adapters treat only values above 0 as links.
     */
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE Appointment (";
        sql += "_Index INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "Date TEXT,";
        sql += "All_Day INTEGER,";
        sql += "Start_Time TEXT,";
        sql += "End_Time TEXT,";
        sql += "First_Name TEXT,";
        sql += "Last_Name TEXT,";
        sql += "Patient_ID INTEGER,";
        sql += "Doctor_ID INTEGER,";
        sql += "Reason TEXT,";
        sql += "Phone TEXT,";
        sql += "Notes TEXT";
        sql += ")";

        db.execSQL(sql);
    }

    /**
     * Removes at most one row, since _Index is the primary key; an index with no row deletes
     * nothing.
     */
    void deleteById(long appointmentIndex) {
        SQLiteDatabase database = getDatabase();
        database.delete("Appointment", "_Index = " + appointmentIndex, null);
    }

    /**
     * Removes every appointment whose Doctor_ID equals the given id, whatever its date or patient.
     */
    public void deleteByDoctorId(long doctorId) {
        getDatabase().delete("Appointment", "Doctor_ID = " + doctorId, null);
    }

    public void deleteByPatientId(long patientId) {
        getDatabase().delete("Appointment", "Patient_ID = " + patientId, null);
    }

    /**
     * Returns the row with that _Index, or null when none matches. The cursor is closed whether or
     * not a row was found.
     */
    Appointment getById(long appointmentIndex) {
        String sql = "SELECT * FROM Appointment WHERE _Index = " + appointmentIndex;
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(sql, null);

        Appointment appointment = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                appointment = readAppointment(cursor);
            }
            cursor.close();
        }

        return appointment;
    }

    /**
     * Replaces the list contents with every row, sorted on the Date text in descending order.
     */
    void loadAll(ArrayList<Appointment> appointments) {
        String sql = "SELECT * FROM Appointment ORDER BY Date DESC";
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(sql, null);

        appointments.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    appointments.add(readAppointment(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Builds a WHERE clause from whichever of date, patient and doctor are set in the pattern
     * appointment, joined with AND. An empty date or a zero id means that field is not filtered,
     * and date must not be null, since isEmpty is called on it. Example: empty date, patientId 5
     * and doctorId 2 give WHERE Patient_ID = 5 AND Doctor_ID = 2. With nothing set, every row
     * comes back, as in loadAll.
     */
    void search(ArrayList<Appointment> appointments, Appointment appointment) {
        String condition = "";
        ArrayList<String> args = new ArrayList<>();
        // Only the date is bound through a ? argument; when no date is set, args stays empty and
        // rawQuery gets an empty array.
        if (!appointment.date.isEmpty()) {
            condition += "Date = ?";
            args.add(appointment.date);
        }
        if (appointment.patientId != 0) {
            // AND is added only after an earlier filter has written something, so the clause never
            // starts with AND.
            if (!condition.isEmpty())
                condition += " AND ";
            condition += "Patient_ID = " + appointment.patientId;
        }

        if (appointment.doctorId != 0) {
            if (!condition.isEmpty())
                condition += " AND ";
            condition += "Doctor_ID = " + appointment.doctorId;
        }

        String sql = "SELECT * FROM Appointment";
        if (!condition.isEmpty())
            sql += " WHERE " + condition;
        sql += " ORDER BY Date DESC";
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));

        appointments.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    appointments.add(readAppointment(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Fills the list with every appointment on the same date, whatever its times. When a doctor is
     * set, only that doctor's rows count. When the appointment already has an index, its own
     * stored row is excluded, so an edited appointment does not conflict with itself. Example:
     * date D, doctorId 3 and index 7 match the rows on D with Doctor_ID 3, except row 7.
     */
    void findConflicts(ArrayList<Appointment> appointments, Appointment inputAppointment) {
        String condition = "Date = ?";
        if (inputAppointment.doctorId > 0)
            condition += " AND Doctor_ID == " + inputAppointment.doctorId;

        if (inputAppointment.index > 0)
            condition += " AND _Index != " + inputAppointment.index;

        String sql = "SELECT * FROM Appointment WHERE " + condition;
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(inputAppointment.date) });

        appointments.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    appointments.add(readAppointment(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Overwrites every column except _Index in the row with the given index; the appointment's own
     * index field is not used to pick the row.
     */
    void update(long appointmentIndex, Appointment appointment) {
        ContentValues contentValues = toContentValues(appointment);
        SQLiteDatabase database = getDatabase();
        database.update("Appointment", contentValues, "_Index = " + appointmentIndex,null);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
