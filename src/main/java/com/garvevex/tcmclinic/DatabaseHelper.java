/*
 * Opens the app's single SQLite file, "TcmClinic.db", at schema version 2, and publishes its
 * writable connection through MyApplication, where other code reads it. Creating and upgrading the
 * schema is passed on to each table's DAO in a fixed order. Calling openDatabase again closes the
 * previous connection first and opens the file as it now stands on disk.
 */
package com.garvevex.tcmclinic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garvevex.tcmclinic.appointment.AppointmentDatabase;
import com.garvevex.tcmclinic.attachment.AttachmentDao;
import com.garvevex.tcmclinic.doctor.DoctorDao;
import com.garvevex.tcmclinic.patient.PatientDao;
import com.garvevex.tcmclinic.visit.VisitDao;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance = null;

    private DatabaseHelper(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade on the next open,
        // passing the version stored in the file.
        super(context, "TcmClinic.db", null, 2);
    }

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Does nothing if no connection is open. Clearing the field afterwards makes later getDatabase
     * calls return null rather than a closed handle.
     */
    void closeDatabase() {
        if (MyApplication.getInstance().getDatabase() != null) {
            MyApplication.getInstance().getDatabase().close();
            MyApplication.getInstance().setDatabase(null);
        }
    }

    void openDatabase() {
        closeDatabase();
        MyApplication.getInstance().setDatabase(getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d("DBHelper", "Create database");

        // SQLiteOpenHelper calls this only when the file has no schema yet; every table is created
        // in the same transaction.
        PatientDao.getInstance().createTable(database);
        AppointmentDatabase.getInstance().onCreate(database);
        DoctorDao.getInstance().createTable(database);
        VisitDao.getInstance().createTable(database);
        AttachmentDao.getInstance().createTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d("DBHelper", "Upgrade database");

        // Each DAO receives both versions and decides which changes, if any, apply to its own
        // table.
        PatientDao.getInstance().onUpgrade(database, oldVersion, newVersion);
        AppointmentDatabase.getInstance().onUpgrade(database, oldVersion, newVersion);
        DoctorDao.getInstance().upgradeSchema(database, oldVersion, newVersion);
        VisitDao.getInstance().upgradeTable(database, oldVersion, newVersion);
        AttachmentDao.getInstance().onUpgrade(database, oldVersion, newVersion);
    }
}
