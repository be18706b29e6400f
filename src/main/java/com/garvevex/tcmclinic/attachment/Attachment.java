/*
 * Plain data record for one patient attachment, mirroring a row of the Attachment table and
 * parcelable so it can be passed between components. index holds the table key and stays 0 until
 * the record is read from the database. contentEquals compares only the user-editable fields, so
 * the form can detect edits.
 */
package com.garvevex.tcmclinic.attachment;

import android.os.Parcel;
import android.os.Parcelable;

public class Attachment implements Cloneable, Parcelable {

    public long index;
    public long patientId;
    public String title;
    public String filename;
    public String notes;

    Attachment() {
        reset();
    }

    /**
     * Starts the text fields as empty strings rather than null; contentEquals and the fragment's
     * isEmpty checks rely on that.
     */
    private void reset() {
        patientId = 0;
        title = "";
        filename = "";
        notes = "";
    }

    @Override
    protected Attachment clone() throws CloneNotSupportedException {
        return (Attachment) super.clone();
    }

    /**
     * index is not compared, so a stored record and an unsaved copy with the same fields count as
     * equal. All four compared fields are expected to be non-null.
     */
    public boolean contentEquals(Attachment attachment) {
        boolean isEqual = true;
        if (attachment.patientId != this.patientId) {
            isEqual = false;
        }
        else if (!attachment.title.equals(this.title)) {
            isEqual = false;
        }
        else if (!attachment.filename.equals(this.filename)) {
            isEqual = false;
        }
        else if (!attachment.notes.equals(this.notes)) {
            isEqual = false;
        }

        return isEqual;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(index);
        dest.writeLong(patientId);
        dest.writeString(title);
        dest.writeString(filename);
        dest.writeString(notes);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: index, patientId, title, filename, notes.
     */
    private Attachment(Parcel in) {
        index = in.readLong();
        patientId = in.readLong();
        title = in.readString();
        filename = in.readString();
        notes = in.readString();
    }
}
