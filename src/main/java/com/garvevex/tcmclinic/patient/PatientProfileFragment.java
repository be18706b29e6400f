/*
 * Displays every section of a patient's profile and lets the user edit each section in its own
 * dialog. onViewCreated loads the patient named by the "patient_id" argument, binds all views
 * through setPatient, and wires one click listener per section. Last, it asks the host activity,
 * if that activity implements PatientRefreshListener, to supply a patient. Every edit follows the
 * same path: the dialog works on the current patient, and when it is dismissed with a change the
 * fragment takes the dialog's patient, writes it with PatientDao.updatePatient and rebinds only
 * the affected views. The photo is changed through PhotoActivity, and the result comes back
 * through an activity-result launcher.
 */
package com.garvevex.tcmclinic.patient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.activity.result.contract.ActivityResultContracts;
import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.PhotoActivity;
import com.garvevex.tcmclinic.R;
import common.GenderFormatter;
import common.PatientFormDialog;

public class PatientProfileFragment extends Fragment {

  /**
   * Implemented by a host activity that can supply the patient itself. It is called once, at the
   * end of onViewCreated.
   */
  interface PatientRefreshListener {
    void refresh();
  }

  private static final String TAG = PatientProfileFragment.class.getName();

  private Context context;
  /**
   * The current patient, shared by all bind and edit methods. It is null until loaded from the
   * arguments or passed to setPatient, and it is replaced by the dialog's patient after each edit.
   */
  private Patient patient;
  private TextView nameView;
  private TextView patientIdView;
  private TextView createDateView;
  private TextView genderView;
  private TextView ageView;
  private TextView nationView;
  private TextView occupationView;
  private TextView marriageStatusView;
  private TextView heightView;
  private TextView weightView;
  private TextView addressView;
  private TextView phoneView;
  private TextView emailView;
  private TextView emergencyContactsView;
  private TextView healthCardView;
  private TextView insuranceCompanyView;
  private TextView insurancePolicyView;
  private TextView medicalHistoryView;
  private TextView allergyHistoryView;
  private TextView familyMedicalHistoryView;
  private TextView notesView;
  private ImageView photoView;

  /**
   * The Fragment base class inflates the layout from this resource id, so there is no onCreateView
   * override.
   */
  public PatientProfileFragment() {
    super(R.layout.fragment_patient_profile);
  }

  /**
   * Registered in a field initializer so that registration happens before the fragment is created,
   * which the Activity Result API requires.
   */
  private final ActivityResultLauncher<Intent> photoLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      this::onPhotoPicked);

  /**
   * Only the first and last names are written back. The phone passed to setValues is never read
   * back into the patient here.
   */
  private void editPatientName() {
    final PatientFormDialog dialog = new PatientFormDialog(context,
        getText(R.string.title_edit_patient),
        true);
    dialog.setValues(patient.firstName, patient.lastName, patient.phone);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        // Covers a cancel or a dismissal without confirming; the patient is left untouched.
        if (!dialog.isConfirmed()) {
          return;
        }

        String firstName = dialog.getGivenName();
        String lastName = dialog.getFamilyName();

        // The comparison uses equals on the stored names, so any difference, including letter
        // case, counts as a change and triggers a save.
        if (!patient.firstName.equals(firstName) || !patient.lastName.equals(lastName)) {
          patient.firstName = firstName;
          patient.lastName = lastName;
          savePatient();
          bindName();
        }
      }
    });
    dialog.show();
  }

  private void editBasicInfo() {
    PatientBaseInfoDialogBuilder dialog = new PatientBaseInfoDialogBuilder(context);
    dialog.setPatient(patient);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (!dialog.isChanged()) {
          return;
        }
        // The builder's patient replaces the field, so later edits in other sections start from
        // these values.
        patient = dialog.getPatient();
        savePatient();
        bindBasicInfo();
        // The avatar is reloaded too, because FormatUtils.setAvatar also takes the gender edited
        // in this dialog.
        loadPhoto();
      }
    });
    dialog.show();
  }

  private void editBodyType() {
    PatientBodyTypeDialogBuilder dialog = new PatientBodyTypeDialogBuilder(context);
    dialog.setPatient(patient);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (!dialog.isChanged()) {
          return;
        }
        patient = dialog.getPatient();
        savePatient();
        bindBodyInfo();
      }
    });
    dialog.show();
  }

  private void editContactInfo() {
    PatientContactDialogBuilder dialog = new PatientContactDialogBuilder(context);
    dialog.setPatient(patient);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (!dialog.isChanged()) {
          return;
        }
        patient = dialog.getPatient();
        savePatient();
        bindContactInfo();
      }
    });
    dialog.show();
  }

  private void editPaymentInfo() {
    PatientPaymentDialogBuilder dialog = new PatientPaymentDialogBuilder(context);
    dialog.setPatient(patient);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (!dialog.isChanged()) {
          return;
        }
        patient = dialog.getPatient();
        savePatient();
        bindInsurance();
      }
    });
    dialog.show();
  }

  private void editMedicalHistory() {
    PatientMedicalHistoryDialogBuilder dialog = new PatientMedicalHistoryDialogBuilder(context);
    dialog.setPatient(patient);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (!dialog.isChanged()) {
          return;
        }
        patient = dialog.getPatient();
        savePatient();
        bindMedicalHistory();
      }
    });
    dialog.show();
  }

  private void editNotes() {
    PatientNotesDialogBuilder dialog = new PatientNotesDialogBuilder(context);
    dialog.setPatient(patient);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (!dialog.isChanged()) {
          return;
        }
        patient = dialog.getPatient();
        savePatient();
        bindNotes();
      }
    });
    dialog.show();
  }

  /**
   * Runs on return from PhotoActivity. Only an OK result that carries a data URI is used. The
   * URI's string form becomes patient.photo, and the record is saved and redrawn only when that
   * string differs from the stored one.
   */
  private void onPhotoPicked(ActivityResult activityResult) {
    if (activityResult.getResultCode() == Activity.RESULT_OK) {
      Intent resultData = activityResult.getData();
      if (resultData != null && resultData.getData() != null) {
        String photoPath = resultData.getData().toString();
        if (!patient.photo.equals(photoPath)) {
          patient.photo = photoPath;
          savePatient();
          loadPhoto();
        }
      }
    }
  }

  private void bindBasicInfo() {
    genderView.setText(GenderFormatter.format(patient.gender));
    // The age is computed by FormatUtils from dateOfBirth each time the section is bound, not
    // stored.
    ageView.setText(FormatUtils.ageFromBirthYear(patient.dateOfBirth));
    nationView.setText(patient.nation);
    occupationView.setText(patient.occupation);
    marriageStatusView.setText(MaritalStatus.getOption(patient.marriageStatus));
  }

  private void bindBodyInfo() {
    heightView.setText(patient.height);
    weightView.setText(patient.weight);
  }

  private void bindContactInfo() {
    addressView.setText(patient.address);
    phoneView.setText(patient.phone);
    emailView.setText(patient.email);
    emergencyContactsView.setText(patient.emergencyContacts);
  }

  private void bindMedicalHistory() {
    medicalHistoryView.setText(patient.medicalHistory);
    allergyHistoryView.setText(patient.allergyHistory);
    familyMedicalHistoryView.setText(patient.familyMedicalHistory);
  }

  private void bindNotes() {
    notesView.setText(patient.notes);
  }

  private void bindName() {
    // The family name comes first; for example, lastName "Doe" and firstName "Jane" display as
    // "Doe, Jane".
    String name = patient.lastName + ", " + patient.firstName;
    nameView.setText(name);
  }

  private void bindInsurance() {
    healthCardView.setText(patient.healthCardInfo);
    insuranceCompanyView.setText(patient.insuranceCompany);
    insurancePolicyView.setText(patient.insurancePolicy);
  }

  /**
   * The avatar depends on both the photo and the gender, so it is redrawn after either one
   * changes.
   */
  private void loadPhoto() {
    FormatUtils.setAvatar(photoView, patient.photo, patient.gender);
  }

  /**
   * Writes the whole patient by its id, so every field edited so far is persisted, then confirms
   * with a short toast. Every dialog edit and photo change goes through here.
   */
  private void savePatient() {
    PatientDao.getInstance().updatePatient(patient.id, patient);
    Toast.makeText(context, context.getResources().getText(R.string.text_record_updated), Toast.LENGTH_SHORT)
        .show();
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    context = getContext();

    // Without arguments the patient stays null, setPatient binds nothing, and only the host's
    // refresh() can provide the patient.
    if (getArguments() != null) {
      long patientId = getArguments().getLong("patient_id");
      patient = PatientDao.getInstance().findPatientById(patientId);
    }

    // Every view must be looked up before setPatient runs below, because it writes to all of them.
    this.nameView = view.findViewById(R.id.tv_name);
    this.patientIdView = view.findViewById(R.id.tv_patient_id);
    this.createDateView = view.findViewById(R.id.tv_create_date);
    this.genderView = view.findViewById(R.id.tv_gender);
    this.ageView = view.findViewById(R.id.tv_age);
    this.nationView = view.findViewById(R.id.tv_nation);
    this.occupationView = view.findViewById(R.id.tv_occupation);
    this.marriageStatusView = view.findViewById(R.id.tv_marriage_status);
    this.heightView = view.findViewById(R.id.tv_height);
    this.weightView = view.findViewById(R.id.tv_weight);
    this.addressView = view.findViewById(R.id.tv_address);
    this.phoneView = view.findViewById(R.id.tv_phone);
    this.emailView = view.findViewById(R.id.tv_email);
    this.emergencyContactsView = view.findViewById(R.id.tv_emergency_contacts);
    this.healthCardView = view.findViewById(R.id.tv_health_card);
    this.insuranceCompanyView = view.findViewById(R.id.tv_insurance_company);
    this.insurancePolicyView = view.findViewById(R.id.tv_insurance_policy);
    this.medicalHistoryView = view.findViewById(R.id.tv_medical_history);
    this.allergyHistoryView = view.findViewById(R.id.tv_allergy_history);
    this.familyMedicalHistoryView = view.findViewById(R.id.tv_family_medical_history);
    this.notesView = view.findViewById(R.id.tv_notes);
    this.photoView = view.findViewById(R.id.iv_photo);

    // Binds every section when a patient was found. With a null patient the views keep their
    // inflated content.
    setPatient(patient);

    LinearLayout patientNameLayout = view.findViewById(R.id.layout_patient_name);
    patientNameLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editPatientName();
      }
    });

    LinearLayout basicInfoLayout = view.findViewById(R.id.layout_base_info);
    basicInfoLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editBasicInfo();
      }
    });

    LinearLayout bodyTypeLayout = view.findViewById(R.id.layout_body_type);
    bodyTypeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editBodyType();
      }
    });

    LinearLayout contactInfoLayout = view.findViewById(R.id.layout_contact_info);
    contactInfoLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editContactInfo();
      }
    });

    LinearLayout paymentInfoLayout = view.findViewById(R.id.layout_payment_info);
    paymentInfoLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editPaymentInfo();
      }
    });

    LinearLayout medicalHistoryLayout = view.findViewById(R.id.layout_medical_history);
    medicalHistoryLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editMedicalHistory();
      }
    });

    LinearLayout notesLayout = view.findViewById(R.id.layout_notes);
    notesLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editNotes();
      }
    });

    photoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // PhotoActivity receives the current photo path and gender; its answer arrives in
        // onPhotoPicked.
        Intent photoIntent = new Intent(context, PhotoActivity.class);
        photoIntent.putExtra("photo_path", patient.photo);
        photoIntent.putExtra("photo_gender", patient.gender);
        photoLauncher.launch(photoIntent);
      }
    });

    // The cast throws ClassCastException when the host is not a PatientRefreshListener; that is
    // logged and ignored. Any exception thrown inside refresh() is swallowed in the same way.
    try {
      ((PatientRefreshListener) context).refresh();
    } catch (Exception e) {
      Log.d(TAG, "No listener implemented. Ignored");
    }
  }

  /**
   * Public entry point for the host to replace the displayed patient. It must be called only after
   * onViewCreated has looked up the views, since it writes to them directly. A null patient is
   * stored but nothing is redrawn, so the previous values stay on screen.
   */
  public void setPatient(Patient patient) {
    this.patient = patient;
    if (patient != null) {
      patientIdView.setText(String.valueOf(patient.id));
      // The create date is shown exactly as stored, with no formatting.
      createDateView.setText(this.patient.createDate);
      bindName();
      loadPhoto();
      bindBasicInfo();
      bindBodyInfo();
      bindContactInfo();
      bindInsurance();
      bindMedicalHistory();
      bindNotes();
    }
  }
}
