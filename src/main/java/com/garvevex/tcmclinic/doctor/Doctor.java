/*
 * Holds one doctor in public fields. A record is built empty, from the add form's three values, or
 * from a Parcel. Every String starts as empty text. Only the three-argument constructor sets
 * createDate, using FormatUtils to format the current time.
 */
package com.garvevex.tcmclinic.doctor;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvevex.tcmclinic.FormatUtils;

import java.util.Calendar;

public class Doctor implements Parcelable {

    public long id;
    public String firstName;
    public String lastName;
    public String photo;
    public int gender;
    public String dateOfBirth;
    public String address;
    public String phone;
    public String email;
    public String notes;
    public String createDate;

    /**
     * reset leaves id alone, so a new record has id 0 until a caller assigns one.
     */
    public Doctor() {
        reset();
    }

    /**
     * A new doctor from the add form, created today.
     */
    public Doctor(String firstName, String lastName, String phone) {
        // reset runs first, so the fields the form does not supply are empty text rather than
        // null.
        reset();
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.createDate = FormatUtils.formatDate(Calendar.getInstance());
    }

    private void reset() {
        firstName = "";
        lastName = "";
        photo = "";
        gender = 0;
        dateOfBirth = "";
        address = "";
        phone = "";
        email = "";
        notes = "";
        createDate = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror the private Parcel constructor. A mismatch puts values in the
        // wrong fields or breaks reading when the types differ, such as the int gender.
        dest.writeLong(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(photo);
        dest.writeInt(gender);
        dest.writeString(dateOfBirth);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(notes);
        dest.writeString(createDate);
    }

    public static final Creator<Doctor> CREATOR = new Creator<Doctor>() {
        @Override
        public Doctor createFromParcel(Parcel in) {
            return new Doctor(in);
        }

        @Override
        public Doctor[] newArray(int size) {
            return new Doctor[size];
        }
    };

    private Doctor(Parcel in) {
        id = in.readLong();
        firstName = in.readString();
        lastName = in.readString();
        photo = in.readString();
        gender = in.readInt();
        dateOfBirth = in.readString();
        address = in.readString();
        phone = in.readString();
        email = in.readString();
        notes = in.readString();
        createDate = in.readString();
    }
}
