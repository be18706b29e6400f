/*
 * Drives the main screen through its drawer, options menu and dialogs, and checks what each choice
 * leaves behind. Drawer choices restart MainActivity, so choose returns the new instance and later
 * checks must use it. Dialog tests follow a shared pattern: a menu item opens an AlertDialog, fill
 * or click answers the latest dialog, then the main looper is idled so its handlers run. Password
 * dialogs that refuse input stay open with an error view shown, which assertRefused reads. Premium
 * is switched on per test with TestApp.setPremium, and without it each premium item only shows a
 * toast.
 */
package com.garvevex.tcmclinic;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.garvevex.tcmclinic.doctor.ViewDoctorsActivity;
import com.garvevex.tcmclinic.patient.ViewPatientsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** The main screen: drawer settings, About, admin password, premium gates, Exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The dialog messages are matched exactly by click, so a wording change in the app breaks
     * these checks.
     */
    private static final String SET = "No admin password is set. Do you want to set one?";
    private static final String CHANGE = "An admin password is set. Do you want to change or remove it?";
    static final String BACKUP = "Back up all data to the backup folder now?";

    @Test
    public void drawerChoicesAreStoredCheckedAndRestartTheScreen() {
        MainActivity main = TestApp.start();
        // The same two names go into both Patient and Doctor, with an empty phone, so both list
        // screens can be checked for order and format.
        for (String[] name : new String[][]{{"Ann", "Zed"}, {"Bob", "Young"}}) {
            ContentValues row = new ContentValues();
            row.put("First_Name", name[0]);
            row.put("Last_Name", name[1]);
            row.put("Phone", "");
            MyApplication.getInstance().getDatabase().insert("Patient", null, row);
            MyApplication.getInstance().getDatabase().insert("Doctor", null, row);
        }
        // The default is last-name order: Young sorts before Zed, giving "Young, Bob; Zed, Ann".
        assertChecked(main, "Last name", "First name");
        assertEquals("Young, Bob; Zed, Ann", listed(main, "Patients", ViewPatientsActivity.class, R.id.lv_patients));

        // Group 0 holds the name order and group 1 the language. Each choice finishes the screen,
        // and main is replaced by the restarted one.
        main = choose(main, 0, "First name");
        assertChecked(main, "First name", "Last name");
        // In first-name order the names read "Ann Zed" and sort by first name, Ann before Bob.
        assertEquals("Ann Zed; Bob Young", listed(main, "Patients", ViewPatientsActivity.class, R.id.lv_patients));
        assertEquals("Ann Zed; Bob Young", listed(main, "Doctors", ViewDoctorsActivity.class, R.id.lv_doctors));
        assertEquals("Ann Zed", FormatUtils.joinNameParts(main, "Ann", "Zed"));

        // Under the Chinese choice joinNameParts puts the last name first: "Ann", "Zed" becomes
        // "Zed Ann".
        main = choose(main, 1, "简体中文");
        assertChecked(main, "简体中文", "English");
        assertEquals("ch", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Zed Ann", FormatUtils.joinNameParts(main, "Ann", "Zed"));
        main = choose(main, 1, "繁體中文");
        assertEquals("tw", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aboutShowsTheVersionAndTrialOrPremium() {
        MainActivity main = TestApp.start();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The About dialog shows the version and a trial or premium line, which changes once
        // premium is set.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("- Trial -", ((TextView) about.findViewById(R.id.tv_add_on)).getText().toString());
        TestApp.setPremium();
        shadowOf(main).clickMenuItem(R.id.action_about);
        about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("- Premium -", ((TextView) about.findViewById(R.id.tv_add_on)).getText().toString());
    }

    @Test
    public void adminPasswordIsSetAskedForChangedAndRemovedAndBadEntriesAreRefused() {
        MainActivity main = TestApp.start();
        // Premium is needed first. Without it the menu item only shows a toast, as the next test
        // checks.
        TestApp.setPremium();
        menu(main, R.id.action_admin_password, SET);
        // Three characters are below the four-character minimum, so the dialog stays open with the
        // error shown.
        assertRefused(enterPassword("abc"), R.id.tv_passwd_error, "The password must have at least 4 characters.");
        enterPassword("abcd");
        assertEquals("The admin password has been set.", ShadowToast.getTextOfLatestToast());

        // admin actions ask for it: a wrong one is refused, a cancelled entry runs nothing
        shadowOf(main).clickMenuItem(R.id.action_restore_data);
        // With a password set, restore asks for it first.
        AlertDialog asked = enterPassword("abce");
        assertRefused(asked, R.id.tv_passwd_error, "Wrong password.");
        // The back key does not dismiss the password dialog. Only its buttons do.
        asked.onBackPressed();
        assertTrue(asked.isShowing());
        asked.getButton(BUTTON_NEGATIVE).performClick();
        // Cancelling opens no further dialog, so the restore never started.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(main).clickMenuItem(R.id.action_backup_data);
        enterPassword("abcd");
        // The right password lets backup reach its confirmation, which is answered No so no backup
        // runs.
        click(BUTTON_NEGATIVE, BACKUP);

        menu(main, R.id.action_admin_password, CHANGE);
        // Changing also asks for the current password first. Only after "abcd" does the
        // new-password dialog appear.
        assertRefused(enterPassword("abce"), R.id.tv_passwd_error, "Wrong password.");
        enterPassword("abcd");
        assertRefused(changePassword("xyz", "xyz"), R.id.tv_invalid_passwd_length,
                "The password must have at least 4 characters.");
        // Both fields have four characters but differ in the last one, so only the match check
        // fails.
        assertRefused(changePassword("wxyz", "wxyq"), R.id.tv_passwd_not_match, "The passwords do not match.");
        changePassword("wxyz", "wxyz");
        assertEquals("The admin password has been changed.", ShadowToast.getTextOfLatestToast());

        menu(main, R.id.action_admin_password, CHANGE);
        enterPassword("wxyz");
        // The neutral button of the change dialog removes the password.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEUTRAL).performClick();
        assertEquals("The admin password has been removed.", ShadowToast.getTextOfLatestToast());
        // With the password removed, backup goes straight to its confirmation without asking for
        // one.
        menu(main, R.id.action_backup_data, BACKUP);
    }

    @Test
    public void withoutPremiumEachPremiumItemOnlySaysSo() {
        MainActivity main = TestApp.start();
        int[] items = {R.id.action_set_backup_folder, R.id.action_backup_data, R.id.action_restore_data,
                R.id.action_admin_password};
        for (int item : items) {
            shadowOf(main).clickMenuItem(item);
            assertEquals("This feature needs the premium version.", ShadowToast.getTextOfLatestToast());
        }
        // Four items and four toasts: each click shows exactly one toast and nothing else.
        assertEquals(items.length, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No dialog and no activity for result were started, so nothing past the premium check
        // ran.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void exitClosesTheDatabaseAndEndsTheApp() {
        MainActivity main = TestApp.start();
        SQLiteDatabase database = MyApplication.getInstance().getDatabase();
        SecurityManager previous = System.getSecurityManager();
        // ExitTrap turns System.exit into a SecurityException, so the test process keeps running.
        System.setSecurityManager(new ExitTrap());
        try {
            shadowOf(main).clickMenuItem(R.id.action_exit);
            fail("the app did not exit");
        } catch (SecurityException e) {
            // The message carries the exit status, here 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is put back even on failure, so later tests are not trapped.
            System.setSecurityManager(previous);
        }
        // The exception escapes at the exit call, so the database close and the process kill both
        // happened before it.
        assertFalse(database.isOpen());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Turns System.exit into an exception; uninstrumented, as Robolectric's hooks ask it for permissions. */
    @DoNotInstrument
    static class ExitTrap extends SecurityManager {
        /**
         * Both permission checks allow everything, so only exit is refused.
         */
        @Override public void checkPermission(Permission permission) { }
        @Override public void checkPermission(Permission permission, Object context) { }
        @Override public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    /** Taps the option in the drawer and follows the restarted screen. */
    private static MainActivity choose(MainActivity main, int group, String option) {
        ExpandableListView drawer = openDrawer(main, group);
        View child = TestApp.viewWithText(drawer, option);
        // performItemClick needs the row's list position, taken from the child view found by its
        // text.
        drawer.performItemClick(child, drawer.getPositionForView(child), 0);
        // A drawer choice finishes this screen, and followNext then builds the MainActivity it
        // started.
        assertTrue(main.isFinishing());
        return TestApp.followNext(main, MainActivity.class).get();
    }

    private static void assertChecked(MainActivity main, String checked, String unchecked) {
        // Both groups are expanded, so the checked and unchecked labels can sit in either group.
        ExpandableListView drawer = openDrawer(main, 0, 1);
        // The tick is a sibling of the label, found through the label's parent row. The checked
        // row shows it and the other keeps it INVISIBLE.
        View parent = (View) TestApp.viewWithText(drawer, checked).getParent();
        assertEquals(View.VISIBLE, parent.findViewById(R.id.iv_selected).getVisibility());
        parent = (View) TestApp.viewWithText(drawer, unchecked).getParent();
        assertEquals(View.INVISIBLE, parent.findViewById(R.id.iv_selected).getVisibility());
    }

    private static ExpandableListView openDrawer(MainActivity main, int... groups) {
        ExpandableListView drawer = main.findViewById(R.id.drawer_item_list);
        ((DrawerLayout) main.findViewById(R.id.drawerLayout_main)).openDrawer(drawer, false);
        for (int group : groups) {
            drawer.expandGroup(group);
        }
        // Runs the main looper's pending tasks before the caller looks up rows in the drawer.
        idle();
        return drawer;
    }

    /** The names a list screen shows, opened with the main screen's button. */
    static String listed(MainActivity main, String button, Class<? extends Activity> screen, int listId) {
        TestApp.viewWithText(main.getWindow().getDecorView(), button).performClick();
        // The button starts the list screen, which is built and set up here so its adapter has its
        // rows.
        ListView list = TestApp.followNext(main, screen).get().findViewById(listId);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is made fresh from the adapter with no view to reuse, so every position is
            // read even if the list has not laid it out.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name);
            // Names are joined with "; ", for example two rows give "Ann Zed; Bob Young".
            names.append(i > 0 ? "; " : "").append(name.getText());
        }
        return names.toString();
    }

    static void menu(MainActivity main, int item, String confirm) {
        shadowOf(main).clickMenuItem(item);
        // The positive button is pressed only after the latest dialog's message equals confirm.
        click(BUTTON_POSITIVE, confirm);
    }

    static void click(int button, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idling lets the button's handler and any dialog it opens run before the next step.
        idle();
    }

    private static AlertDialog enterPassword(String password) {
        // The password dialog has a single field, so no second field is filled.
        return fill(R.id.et_passwd, password, 0, null);
    }

    private static AlertDialog changePassword(String password, String retyped) {
        return fill(R.id.et_new_passwd, password, R.id.et_retype_passwd, retyped);
    }

    private static AlertDialog fill(int field, String text, int field2, String text2) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        // field2 is used only when text2 is given, so enterPassword can pass 0 with null.
        if (text2 != null) {
            ((EditText) dialog.findViewById(field2)).setText(text2);
        }
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // The dialog is returned even when the click dismissed it, so callers can check isShowing.
        return dialog;
    }

    private static void assertRefused(AlertDialog dialog, int errorId, String error) {
        // A refused entry keeps the dialog open and shows the error view named by errorId.
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(errorId);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(error, message.getText().toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
