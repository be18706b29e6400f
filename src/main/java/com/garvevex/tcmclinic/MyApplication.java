/*
 * Holds process-wide state for the app: the shared database connection, the locale at startup, and
 * busy and ready flags. Other code reaches it through the static instance that onCreate sets.
 */
package com.garvevex.tcmclinic;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class MyApplication extends Application {
    private static MyApplication instance = null;

    static {
        // Runs when the class is initialized, so the native library is loaded before
        // getAppLicenceKey can be called.
        System.loadLibrary("keys");
    }

    /**
     * Returns the object the system created once onCreate has run.
     */
    public static MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    private SQLiteDatabase database;
    private Locale locale;
    /**
     * Both flags are plain fields without synchronization; they start as not busy and ready.
     */
    private boolean busy = false;
    private boolean ready = true;

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isReady() {
        return ready;
    }

    public int getSortBy() {
        // Reads the stored sort choice, falling back to 1 when none has been saved.
        return PrefsHelper.getInt(this, "__sort_by__", 1);
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    // Implemented in the "keys" native library
    public native String getAppLicenceKey();

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        MyApplication.instance = this;
        // Captured once at startup; a later change to the system language is not picked up here.
        locale = Locale.getDefault();
    }
}
