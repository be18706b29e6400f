/*
 * Reads and writes rows of the Patient table in the database held by the application object,
 * through one shared instance returned by getInstance. Writes build their column values in
 * toContentValues. Reads run SELECT * and convert each row in readPatient, which reads by column
 * position and so relies on the column order declared in createTable. List queries refill a list
 * the caller supplies and sort it by the name order chosen in the app's sort setting.
 */
package com.garvevex.tcmclinic.patient;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garvevex.tcmclinic.MyApplication;

import java.util.ArrayList;

public class PatientDao {

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static PatientDao instance;

    private PatientDao() {

    }

    /**
     * Fetched from the application on each call rather than kept in a field.
     */
    private SQLiteDatabase getDatabase() {
        return MyApplication.getInstance().getDatabase();
    }

    public static PatientDao getInstance() {
        if (instance == null) {
            instance = new PatientDao();
        }
        return instance;
    }

    /**
     * ID is left out, so insert lets SQLite assign it and update keeps the row's existing key.
     */
    private ContentValues toContentValues(Patient patient) {
        ContentValues values = new ContentValues();

        values.put("First_Name", patient.firstName);
        values.put("Last_Name", patient.lastName);
        values.put("Create_Date", patient.createDate);
        values.put("Photo", patient.photo);
        values.put("Gender", patient.gender);
        values.put("Date_Of_Birth", patient.dateOfBirth);
        values.put("Nation", patient.nation);
        values.put("Occupation", patient.occupation);
        values.put("Marriage_Status", patient.marriageStatus);
        values.put("Height", patient.height);
        values.put("Weight", patient.weight);
        values.put("Address", patient.address);
        values.put("Phone", patient.phone);
        values.put("Email", patient.email);
        values.put("Emergency_Contacts", patient.emergencyContacts);
        values.put("Health_Card_Info", patient.healthCardInfo);
        values.put("Insurance_Company", patient.insuranceCompany);
        values.put("Insurance_Policy", patient.insurancePolicy);
        values.put("Medical_History", patient.medicalHistory);
        values.put("Allergy_History", patient.allergyHistory);
        values.put("Family_Medical_History", patient.familyMedicalHistory);
        values.put("Notes", patient.notes);

        return values;
    }

    /**
     * Both orders ignore case, and the second name breaks ties. Any setting other than 1, for
     * example 0, sorts by first name first.
     */
    private String getSortOrder() {
        switch (MyApplication.getInstance().getSortBy()) {
            // 1: sort by last name first
            case 1:
                return "Last_Name COLLATE NOCASE, First_Name COLLATE NOCASE";
            default:
                return "First_Name COLLATE NOCASE, Last_Name COLLATE NOCASE";
        }
    }

    /**
     * Column indexes follow the order in createTable: 0 is ID, 1 First_Name, 9 Marriage_Status, up
     * to 22 Notes. Adding or moving a column there needs the same change here.
     */
    private Patient readPatient(Cursor cursor) {
        Patient patient = new Patient();

        patient.id = cursor.getInt(0);

        patient.firstName = cursor.getString(1);
        patient.lastName = cursor.getString(2);
        patient.createDate = cursor.getString(3);
        patient.photo = cursor.getString(4);
        patient.gender = cursor.getInt(5);
        patient.dateOfBirth = cursor.getString(6);
        patient.nation = cursor.getString(7);
        patient.occupation = cursor.getString(8);
        patient.marriageStatus = cursor.getInt(9);
        patient.height = cursor.getString(10);
        patient.weight = cursor.getString(11);
        patient.address = cursor.getString(12);
        patient.phone = cursor.getString(13);
        patient.email = cursor.getString(14);
        patient.emergencyContacts = cursor.getString(15);
        patient.healthCardInfo = cursor.getString(16);
        patient.insuranceCompany = cursor.getString(17);
        patient.insurancePolicy = cursor.getString(18);
        patient.medicalHistory = cursor.getString(19);
        patient.allergyHistory = cursor.getString(20);
        patient.familyMedicalHistory = cursor.getString(21);
        patient.notes = cursor.getString(22);

        return patient;
    }

    long insertPatient(Patient patient) {
        ContentValues values = toContentValues(patient);
        // Returns the new row's ID, or -1 if the insert fails.
        return getDatabase().insert("Patient", null, values);
    }

    public void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE Patient ("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "First_Name TEXT,"
                + "Last_Name TEXT,"
                + "Create_Date TEXT,"
                + "Photo TEXT,"
                + "Gender INTEGER,"
                + "Date_Of_Birth TEXT,"
                + "Nation TEXT,"
                + "Occupation TEXT,"
                + "Marriage_Status INTEGER,"
                + "Height TEXT,"
                + "Weight TEXT,"
                + "Address TEXT,"
                + "Phone TEXT,"
                + "Email TEXT,"
                + "Emergency_Contacts TEXT,"
                + "Health_Card_Info TEXT,"
                + "Insurance_Company TEXT,"
                + "Insurance_Policy TEXT,"
                + "Medical_History TEXT,"
                + "Allergy_History TEXT,"
                + "Family_Medical_History TEXT,"
                + "Notes TEXT)");
    }

    /**
     * ID is the primary key, so at most one row is removed.
     */
    void deletePatient(long rowId) {
        String whereClause = "ID = " + rowId;
        getDatabase().delete("Patient", whereClause, null);
    }

    /**
     * Appends each distinct non-null, non-empty path. The list is not cleared first, so existing
     * entries remain.
     */
    public void loadPhotoPaths(ArrayList<String> photoPaths) {
        String sql = "SELECT DISTINCT Photo FROM Patient";
        Cursor cursor = getDatabase().rawQuery(sql, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String photo = cursor.getString(0);
                    if (photo != null && !photo.isEmpty()) {
                        photoPaths.add(photo);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Names match regardless of case and the phone must match exactly. Only the first matching row
     * is read; null if none matches.
     */
    public Patient findPatientByNameAndPhone(
            String firstName,
            String lastName,
            String phone) {
        String sql = "SELECT * FROM Patient"
                + " WHERE First_Name = ? COLLATE NOCASE"
                + " AND Last_Name = ? COLLATE NOCASE"
                + " AND Phone = ?";
        // String.valueOf turns a null argument into the text "null" rather than throwing.
        String[] args = new String[] {
                String.valueOf(firstName),
                String.valueOf(lastName),
                String.valueOf(phone)};
        Patient patient = null;
        Cursor cursor = getDatabase().rawQuery(sql, args);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                patient = readPatient(cursor);
            }
            cursor.close();
        }

        return patient;
    }

    /**
     * Returns null when no row has this ID.
     */
    public Patient findPatientById(long patientId) {
        String sql = "SELECT * FROM Patient WHERE ID = " + patientId;
        Patient patient = null;
        Cursor cursor = getDatabase().rawQuery(sql, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                patient = readPatient(cursor);
            }
            cursor.close();
        }
        return patient;
    }

    public void loadAllPatients(ArrayList<Patient> patients) {
        String sql = "SELECT * FROM Patient ORDER BY " + getSortOrder();
        Cursor cursor = getDatabase().rawQuery(sql, null);
        // Cleared only after the query runs; an empty table leaves the list empty.
        patients.clear();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    patients.add(readPatient(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Each non-empty criterion adds one placeholder condition, joined with AND, and its value is
     * appended to args in the same order. For example, firstName "Ann", lastName "" and phone
     * "555" give "First_Name = ? COLLATE NOCASE AND Phone = ?" with args [Ann, 555]. If all three
     * are empty, every patient is returned.
     */
    void searchPatients(
            ArrayList<Patient> patients,
            String firstName,
            String lastName,
            String phone) {
        String sql = "";
        String whereClause = "";
        ArrayList<String> args = new ArrayList<>();

        if (!firstName.isEmpty()) {
            whereClause += "First_Name = ? COLLATE NOCASE";
            args.add(firstName);
        }

        if (!lastName.isEmpty()) {
            if (!whereClause.isEmpty()) {
                whereClause += " AND ";
            }
            whereClause += "Last_Name = ? COLLATE NOCASE";
            args.add(lastName);
        }

        if (!phone.isEmpty()) {
            if (!whereClause.isEmpty()) {
                whereClause += " AND ";
            }
            whereClause += "Phone = ?";
            args.add(phone);
        }

        if (!whereClause.isEmpty()) {
            sql = "SELECT * FROM Patient WHERE " + whereClause;
        } else {
            sql = "SELECT * FROM Patient";
        }
        // The sort order is applied whether or not a filter was built.
        sql += " ORDER BY " + getSortOrder();

        Cursor cursor = getDatabase().rawQuery(sql, args.toArray(new String[0]));
        patients.clear();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    patients.add(readPatient(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Counts the table's rows; true only for zero.
     */
    public boolean isEmpty() {
        return DatabaseUtils.queryNumEntries(
                getDatabase(),
                "Patient") == 0;
    }

    /**
     * True once the row count reaches 5.
     */
    public boolean hasAtLeastFivePatients() {
        return DatabaseUtils.queryNumEntries(
                getDatabase(),
                "Patient") >= 5;
    }

    /**
     * Overwrites every column except ID from the patient object for the given row.
     */
    void updatePatient(long rowId, Patient patient) {
        ContentValues values = toContentValues(patient);
        String whereClause = "ID = " + rowId;
        getDatabase().update("Patient", values, whereClause, null);
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

}
