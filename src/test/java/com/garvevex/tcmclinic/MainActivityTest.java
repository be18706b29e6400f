/*
 * Starts the main screen on a fresh app and checks its first state: the manifest's application
 * class, an open database and the trial state. It then checks that each of the four main buttons
 * starts its own list screen, and that the drawer layout holds a list with two groups.
 */
package com.garvevex.tcmclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.garvevex.tcmclinic.appointment.ViewAppointmentsActivity;
import com.garvevex.tcmclinic.doctor.ViewDoctorsActivity;
import com.garvevex.tcmclinic.patient.ViewPatientsActivity;
import com.garvevex.tcmclinic.visit.ViewVisitsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourButtonsAndDrawer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        MainActivity activity = TestApp.start();
        assertTrue(MyApplication.getInstance().getDatabase().isOpen());
        // isBusy stays false until premium is set, as TestApp.setPremium shows, so a fresh start
        // is the trial.
        assertFalse(MyApplication.getInstance().isBusy());

        View decor = activity.getWindow().getDecorView();
        String[] labels = {"Appointments", "Visits", "Doctors", "Patients"};
        Class<?>[] screens = {ViewAppointmentsActivity.class, ViewVisitsActivity.class,
                ViewDoctorsActivity.class, ViewPatientsActivity.class};
        // labels and screens are paired by index. Each click queues one started intent, and
        // getNextStartedActivity takes it off the queue, so each pass sees only its own.
        for (int i = 0; i < labels.length; i++) {
            TestApp.viewWithText(decor, labels[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        assertTrue(activity.findViewById(R.id.drawerLayout_main) instanceof DrawerLayout);
        ExpandableListView drawer = activity.findViewById(R.id.drawer_item_list);
        assertEquals(2, drawer.getExpandableListAdapter().getGroupCount());
    }
}
