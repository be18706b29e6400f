/*
 * Holds one appointment in public fields that callers read and set directly. The no-argument
 * constructor gives every String empty text and every number 0, so isSameAs can call equals
 * without first checking for null. A record can be shallow-cloned, or flattened into a Parcel and
 * rebuilt from one. writeToParcel and the private Parcel constructor must handle the fields in the
 * same order.
 */
package com.garvevex.tcmclinic.appointment;

import android.os.Parcel;
import android.os.Parcelable;

public class Appointment implements Cloneable, Parcelable {

    public long index;
    public String date;
    public int allDay;
    public String startTime;
    public String endTime;
    public String firstName;
    public String lastName;
    public long patientId;
    public long doctorId;
    public String reason;
    public String phone;
    public String notes;

    public Appointment() {
        reset();
    }

    /**
     * index is not set here and keeps Java's default of 0.
     */
    private void reset() {
        date = "";
        allDay = 0;
        startTime = "";
        endTime = "";
        firstName = "";
        lastName = "";
        patientId = 0;
        doctorId = 0;
        reason = "";
        phone = "";
        notes = "";
    }

    @Override
    protected Appointment clone() throws CloneNotSupportedException {
        // super.clone copies each field value. Every field is a primitive or an immutable String,
        // so the copy shares nothing mutable with the original.
        return (Appointment) super.clone();
    }

    /**
     * Compares every stored field except index.
     */
    public boolean isSameAs(Appointment appointment) {
        // The else-if chain stops at the first field that differs. Calling equals on the
        // argument's fields throws NullPointerException if one of them is null. Records built with
        // the no-argument constructor start with no null fields.
        boolean isSame = true;
        if (!appointment.date.equals(this.date)) {
            isSame = false;
        }
        else if (appointment.allDay != this.allDay) {
            isSame = false;
        }
        else if (!appointment.startTime.equals(this.startTime)) {
            isSame = false;
        }
        else if (!appointment.endTime.equals(this.endTime)) {
            isSame = false;
        }
        else if (!appointment.firstName.equals(this.firstName)) {
            isSame = false;
        }
        else if (!appointment.lastName.equals(this.lastName)) {
            isSame = false;
        }
        else if (appointment.patientId != this.patientId) {
            isSame = false;
        }
        else if (appointment.doctorId != this.doctorId) {
            isSame = false;
        }
        else if (!appointment.reason.equals(this.reason)) {
            isSame = false;
        }
        else if (!appointment.phone.equals(this.phone)) {
            isSame = false;
        }
        else if (!appointment.notes.equals(this.notes)) {
            isSame = false;
        }

        return isSame;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel stores values by position, not by name, so this order must match the Parcel
        // constructor exactly. A new field goes in at the same position in both places.
        dest.writeLong(index);
        dest.writeString(date);
        dest.writeInt(allDay);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeLong(patientId);
        dest.writeLong(doctorId);
        dest.writeString(reason);
        dest.writeString(phone);
        dest.writeString(notes);
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    /**
     * Reads fields in writeToParcel's order. readString returns null when null was written, so a
     * String field can arrive as null.
     */
    private Appointment(Parcel in) {
        index = in.readLong();
        date = in.readString();
        allDay = in.readInt();
        startTime = in.readString();
        endTime = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        patientId = in.readLong();
        doctorId = in.readLong();
        reason = in.readString();
        phone = in.readString();
        notes = in.readString();
    }
}
