/*
 * Supplies the three pages of a patient screen: profile, visit history and attachments. Titles
 * come from string resources in the constructor. Each fragment is created with the current patient
 * ID in its arguments. setPatientId must run before the pager creates its pages, since only
 * later-created fragments receive the ID.
 */
package com.garvevex.tcmclinic.patient;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.attachment.AttachmentListFragment;
import com.garvevex.tcmclinic.visit.VisitListFragment;

public class PatientPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    /**
     * Defaults to 0 until setPatientId is called.
     */
    private long patientId;

    PatientPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        titles = new String[] {
                context.getResources().getString(R.string.title_profile),
                context.getResources().getString(R.string.title_visit_history),
                context.getResources().getString(R.string.title_attachments)};
    }

    @Override
    public int getCount() {
        // Three pages, one per title.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 2 throw, unlike getItem, which falls back to the profile page.
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new VisitListFragment();
                break;
            case 2:
                fragment = new AttachmentListFragment();
                break;
            default: // 0, or invalid
                fragment = new PatientProfileFragment();
        }

        Bundle bundle = new Bundle();
        // Each fragment reads the patient from this key, so the ID in effect when the page is
        // created is the one it shows.
        bundle.putLong("patient_id", patientId);
        fragment.setArguments(bundle);

        return fragment;
    }

    void setPatientId(long patientId) {
        this.patientId = patientId;
    }

}
