/*
 * Holds one visit in public fields. Like Appointment it keeps a date, an allDay flag, start and
 * end times and the patient and doctor ids, but it has no name or phone. It adds the clinical text
 * fields. New records start with empty text and zero ids. writeToParcel and the private Parcel
 * constructor move the fields in the same order.
 */
package com.garvevex.tcmclinic.visit;

import android.os.Parcel;
import android.os.Parcelable;

public class Visit implements Parcelable {

    public long index;
    public String date;
    public int allDay;
    public String startTime;
    public String endTime;
    public long patientId;
    public long doctorId;
    public String reason;
    public String observation;
    public String tcmDiagnosis;
    public String wmDiagnosis;
    public String treatment;
    public String prescription;
    public String efficacy;
    public String notes;

    public Visit() {
        reset();
    }

    /**
     * index is left out here and keeps Java's default of 0.
     */
    private void reset() {
        date = "";
        allDay = 0;
        startTime = "";
        endTime = "";
        patientId = 0;
        doctorId = 0;
        reason = "";
        observation = "";
        tcmDiagnosis = "";
        wmDiagnosis = "";
        treatment = "";
        prescription = "";
        efficacy = "";
        notes = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the private Parcel constructor exactly. Any field added to
        // one must be added at the same position in the other.
        dest.writeLong(index);
        dest.writeString(date);
        dest.writeInt(allDay);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeLong(patientId);
        dest.writeLong(doctorId);
        dest.writeString(reason);
        dest.writeString(observation);
        dest.writeString(tcmDiagnosis);
        dest.writeString(wmDiagnosis);
        dest.writeString(treatment);
        dest.writeString(prescription);
        dest.writeString(efficacy);
        dest.writeString(notes);
    }

    public static final Creator<Visit> CREATOR = new Creator<Visit>() {
        @Override
        public Visit createFromParcel(Parcel in) {
            return new Visit(in);
        }

        @Override
        public Visit[] newArray(int size) {
            return new Visit[size];
        }
    };

    /**
     * Reads back in writeToParcel's order. A String written as null is read back as null.
     */
    private Visit(Parcel in) {
        index = in.readLong();
        date = in.readString();
        allDay = in.readInt();
        startTime = in.readString();
        endTime = in.readString();
        patientId = in.readLong();
        doctorId = in.readLong();
        reason = in.readString();
        observation = in.readString();
        tcmDiagnosis = in.readString();
        wmDiagnosis = in.readString();
        treatment = in.readString();
        prescription = in.readString();
        efficacy = in.readString();
        notes = in.readString();
    }
}
