/*
 * Holds one patient's profile in public fields, mostly free text. height and weight are Strings,
 * while gender and marriageStatus are ints that start at 0. A record is built empty, from the add
 * form's name and phone, or from a Parcel. writeToParcel and the private Parcel constructor move
 * the fields through the Parcel in the same fixed order.
 */
package com.garvevex.tcmclinic.patient;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvevex.tcmclinic.FormatUtils;

import java.util.Calendar;

public class Patient implements Parcelable {

    public long id;
    public String firstName;
    public String lastName;
    public String createDate;
    public String photo;
    public int gender;
    public String dateOfBirth;
    public String nation;
    public String occupation;
    public int marriageStatus;
    public String height;
    public String weight;
    public String address;
    public String phone;
    public String email;
    public String emergencyContacts;
    public String healthCardInfo;
    public String insuranceCompany;
    public String insurancePolicy;
    public String medicalHistory;
    public String allergyHistory;
    public String familyMedicalHistory;
    public String notes;

    /**
     * After reset every String is empty text, so callers can call String methods on the fields
     * without checking for null. id stays at 0.
     */
    public Patient() {
        reset();
    }

    /**
     * A new patient from the add form, created today.
     */
    public Patient(String firstName, String lastName, String phone) {
        // Clears every field first, then fills in the three form values. The other profile fields
        // stay empty until they are edited.
        reset();
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        // Calendar.getInstance gives the device's current time in its default time zone.
        // FormatUtils turns it into the stored date text.
        this.createDate = FormatUtils.formatDate(Calendar.getInstance());
    }

    /**
     * Covers every field except id. Both int fields return to 0 here.
     */
    private void reset() {
        firstName = "";
        lastName = "";
        createDate = "";
        photo = "";
        gender = 0;
        dateOfBirth = "";
        nation = "";
        occupation = "";
        marriageStatus = 0;
        height = "";
        weight = "";
        address = "";
        phone = "";
        email = "";
        emergencyContacts = "";
        healthCardInfo = "";
        insuranceCompany = "";
        insurancePolicy = "";
        medicalHistory = "";
        allergyHistory = "";
        familyMedicalHistory = "";
        notes = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the only thing that ties each value to its field. It must
        // match the Parcel constructor read for read, including the two writeInt calls for gender
        // and marriageStatus.
        dest.writeLong(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(createDate);
        dest.writeString(photo);
        dest.writeInt(gender);
        dest.writeString(dateOfBirth);
        dest.writeString(nation);
        dest.writeString(occupation);
        dest.writeInt(marriageStatus);
        dest.writeString(height);
        dest.writeString(weight);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(emergencyContacts);
        dest.writeString(healthCardInfo);
        dest.writeString(insuranceCompany);
        dest.writeString(insurancePolicy);
        dest.writeString(medicalHistory);
        dest.writeString(allergyHistory);
        dest.writeString(familyMedicalHistory);
        dest.writeString(notes);
    }

    public static final Creator<Patient> CREATOR = new Creator<Patient>() {
        @Override
        public Patient createFromParcel(Parcel in) {
            return new Patient(in);
        }

        @Override
        public Patient[] newArray(int size) {
            return new Patient[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote. A String written as null comes back as null,
     * not as empty text.
     */
    private Patient(Parcel in) {
        id = in.readLong();
        firstName = in.readString();
        lastName = in.readString();
        createDate = in.readString();
        photo = in.readString();
        gender = in.readInt();
        dateOfBirth = in.readString();
        nation = in.readString();
        occupation = in.readString();
        marriageStatus = in.readInt();
        height = in.readString();
        weight = in.readString();
        address = in.readString();
        phone = in.readString();
        email = in.readString();
        emergencyContacts = in.readString();
        healthCardInfo = in.readString();
        insuranceCompany = in.readString();
        insurancePolicy = in.readString();
        medicalHistory = in.readString();
        allergyHistory = in.readString();
        familyMedicalHistory = in.readString();
        notes = in.readString();
    }
}
