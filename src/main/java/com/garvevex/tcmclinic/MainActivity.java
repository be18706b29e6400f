/*
 * Main screen of the clinic app. When the activity attaches, it applies the stored language. On
 * create it opens the database, builds the settings drawer, connects to Play Billing and checks
 * for a flexible Play update. Options-menu actions that need premium check MyApplication's busy
 * flag, which onCreate resets to false and which becomes true only when a verified purchase
 * listing "garvevex.premium" is found. Backup and restore go through an optional admin password
 * check, then a confirmation, then the folder stored under "__backup_uri__", which getPickedUri
 * records after the system folder picker. A drawer choice writes a preference and restarts the
 * activity, so attachBaseContext and the drawer lists read the new values.
 */
package com.garvevex.tcmclinic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.garvevex.tcmclinic.appointment.ViewAppointmentsActivity;
import com.garvevex.tcmclinic.doctor.ViewDoctorsActivity;
import com.garvevex.tcmclinic.patient.ViewPatientsActivity;
import com.garvevex.tcmclinic.visit.ViewVisitsActivity;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import security.Security;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the BillingClient's purchase listener in connectBilling, so purchase flows started
 * on that client report to onPurchasesUpdated.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

  private final String tag = MainActivity.class.getName();

  /**
   * Created in setupDrawer, which onCreate runs, so it exists before onPostCreate,
   * onConfigurationChanged and onOptionsItemSelected dereference it.
   */
  private ActionBarDrawerToggle drawerToggle;
  /**
   * Rebuilt by loadDrawerItems. The drawer's group position indexes into this list, so index 0 is
   * the name-sort group and index 1 is the language group.
   */
  private ArrayList<DrawerMenuItem> drawerItems;

  /**
   * Built in connectBilling during onCreate. The Upgrade action hands it to UpgradeDialog only
   * when isReady() is true.
   */
  private BillingClient billingClient;
  /**
   * Assigned to this in onCreate before setupDrawer and connectBilling run. Dialogs, toasts,
   * preference reads and BackupManager calls all use it.
   */
  private Context context;
  /**
   * Stays null until setupUpdates runs, which is why the listener, the snackbar action and
   * onDestroy all check it before use.
   */
  private AppUpdateManager updateManager;

  /**
   * Held in a field so the same instance can be unregistered both here, once the update is
   * INSTALLED, and in onDestroy. A finished download shows the install snackbar.
   */
  private final InstallStateUpdatedListener installListener = installState -> {
    if (installState.installStatus() == InstallStatus.DOWNLOADED) {
      showUpdateSnackbar();
    } else if (installState.installStatus() == InstallStatus.INSTALLED && updateManager != null) {
      updateManager.unregisterListener(this.installListener);
    }
  };

  /**
   * Used for admin action 1. It only records the chosen folder through getPickedUri and drops the
   * returned Uri, so nothing is backed up or restored.
   */
  private final ActivityResultLauncher<Intent> folderLauncher = registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(), result -> getPickedUri(result)
  );

  /**
   * Declared as a field initializer because AndroidX requires launchers to be registered before
   * the activity is started. A cancelled or empty pick returns null, and then no backup runs.
   */
  private final ActivityResultLauncher<Intent> backupLauncher = registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(), result -> {
            Uri uri = getPickedUri(result);
            if (uri != null) {
              backupData(uri);
            }
          }
  );

  /**
   * Mirrors backupLauncher. The picked folder is persisted first by getPickedUri and then restored
   * from immediately.
   */
  private final ActivityResultLauncher<Intent> restoreLauncher = registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(), result -> {
            Uri uri = getPickedUri(result);
            if (uri != null) {
              restoreData(uri);
            }
          }
  );

  @Override
  protected void attachBaseContext(Context context) {
    // Reads the preference through the incoming context, because the activity's own context is not
    // attached yet. Indexes 0, 1 and 2 follow the order of the language list in loadDrawerItems.
    // Any other value falls to the default and gives an empty language.
    int lang = PrefsHelper.getInt(context, "__language__", 0);
    String language;
    switch (lang){
      case 1:
        language = "ch";
        break;
      case 2:
        language = "tw";
        break;
      case 0:
      default:
          language = "";
    }
    Locale locale = new Locale(language);
    // From N_MR1 on, the locale goes into a configuration context that becomes the base. On older
    // versions, super must run first so getResources() works, and then the resources are updated
    // in place.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      Configuration config = context.getResources().getConfiguration();
      config.setLocale(locale);
      super.attachBaseContext(context.createConfigurationContext(config));
    } else {
      super.attachBaseContext(context);
      Resources res = getResources();
      Configuration conf = res.getConfiguration();
      conf.setLocale(locale);
      res.updateConfiguration(conf, res.getDisplayMetrics());
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Order matters: context is set before setupDrawer (the drawer reads preferences through it)
    // and before billing. setBusy(false) runs before connectBilling, so premium is worked out
    // again from purchases on every creation, including the restart after a drawer choice.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setTitle(R.string.app_name);
    context = this;
    DatabaseHelper.getInstance(this).openDatabase();
    setupDrawer();
    MyApplication.getInstance().setBusy(false);
    connectBilling();
    setupUpdates();
  }

  // 设置主界面下的菜单
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    this.getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  //  设置管理 admin_password，set/change
  private void changeAdminPassword() {
    // An empty stored password means none is set yet. The dialog then offers to set one (action
    // 1); otherwise it offers to change it (action 2). The chosen action and the current password
    // go to showPasswordDialog only if the user answers yes.
    String password = PrefsHelper.getString(this, "__admin_password__", "");
    int action;
    String message;
    if (password.isEmpty()) {
      action = 1;
      message = getString(R.string.text_set_admin_passwd);
    } else {
      message = getString(R.string.text_change_admin_passwd);
      action = 2;
    }

    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
        .setTitle(getText(R.string.title_confirm))
            .setMessage(message)
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                showPasswordDialog(action, password);
              }
            })
            .setNegativeButton(getText(R.string.button_no), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

              }
            })
            .show();
  }

  //  弹出备份文件夹选择界面
  private Intent createFolderIntent() {
    // Asks for a whole folder with read, write and persistable grants, so getPickedUri can keep
    // access after the app restarts.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String uriString = prefs.getString("__backup_uri__", "");
    // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its default
    // place even when a folder is stored.
    if (uriString != null && !uriString.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uriString));
    }
    return intent;
  }

  //  执行需要管理员权限的操作
  private void runAdminAction(int action) {
    // Action codes shared with verifyAdminThen and chooseBackupFolder: 1 picks the folder only, 2
    // backs up, 3 restores. Any other value does nothing.
    switch (action) {
      case 1:
        folderLauncher.launch(createFolderIntent());
        break;
      case 2:
        confirmBackup();
        break;
      case 3:
        confirmRestore();
        break;
      default:
    }
  }

  /**
   * Reached only when no folder is stored. Action 2 opens the picker through backupLauncher and 3
   * through restoreLauncher, so the picked folder is saved and then used at once. Other codes
   * close the dialog with no picker.
   */
  private void chooseBackupFolder(int action) {
    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
        .setTitle(getText(R.string.title_confirm))
        .setMessage(getText(R.string.text_select_backup_folder))
        .setIconAttribute(android.R.attr.alertDialogIcon)
        .setPositiveButton(getText(R.string.button_continue), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (action) {
              case 2:
                backupLauncher.launch(createFolderIntent());
                break;
              case 3:
                restoreLauncher.launch(createFolderIntent());
                break;
                default:
            }
          }
        })
        .setNegativeButton(getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

          }
        })
        .show();
  }

  //  备份操作
  private void confirmBackup() {
    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
        .setTitle(getText(R.string.title_confirm))
        .setMessage(getText(R.string.text_confirm_backup_data))
        .setIconAttribute(android.R.attr.alertDialogIcon)
        .setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

            // A stored folder is used directly, without opening the picker again. Its access rests
            // on the persistable permission taken in getPickedUri.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String uriString = prefs.getString("__backup_uri__", "");
            if (uriString != null && !uriString.isEmpty()) {
              Uri pickedUri = Uri.parse(uriString);
              if (pickedUri != null) {
                backupData(pickedUri);
              }
            } else {
              // With no stored folder, the user is first told to pick one, and backup continues
              // from backupLauncher's result.
              chooseBackupFolder(2);
            }
          }
        })
        .setNegativeButton(getText(R.string.button_no), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

          }
        })
        .show();
  }

  //  备份功能
  private void backupData(Uri pickedUri) {
    // Runs three steps in order: figures, database, documents. Each step runs only while the
    // previous result is SUCCESS. For example, if the database step fails, documents are skipped
    // and the toast shows the database step's error text from getErrorMessage.
    BackupManager.BackupResult backupRet = BackupManager.getInstance(context).backupFigures(context, pickedUri);
    if (backupRet == BackupManager.BackupResult.SUCCESS) {
      backupRet = BackupManager.getInstance(context).backupDatabase(context, pickedUri);
    }
    if (backupRet == BackupManager.BackupResult.SUCCESS) {
      backupRet = BackupManager.getInstance(context).backupDocuments(context, pickedUri);
    }
    Toast toast;
    if (backupRet == BackupManager.BackupResult.SUCCESS) {
      toast = Toast.makeText(context, getText(R.string.text_backup_data_success),
              Toast.LENGTH_SHORT);
    } else {
      String message = getText(R.string.text_backup_data_failed) + ":\n";
      message += BackupManager.getInstance(context).getErrorMessage(context, backupRet);
      toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
    toast.show();
  }

  //  设置检查程序更新
  private void setupUpdates() {
    // The listener is registered before the info query, so download progress that starts from this
    // flow reaches the snackbar.
    updateManager = AppUpdateManagerFactory.create(this);
    updateManager.registerListener(installListener);
    updateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
      @Override
      public void onSuccess(AppUpdateInfo updateInfo) {
        // Only an available update that allows the FLEXIBLE type starts a flow. An update already
        // DOWNLOADED, for example in an earlier session, goes straight to the install snackbar
        // instead.
        if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)){
          MyApplication app = MyApplication.getInstance();
          // The ready flag is cleared before the flow starts, so later creations do not launch it
          // again until onBackPressed sets the flag back. Failures from startUpdateFlowForResult
          // are only printed.
          if (app.isReady()) {
            app.setReady(false);
            try {
              updateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.FLEXIBLE,
                      MainActivity.this, 1);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        } else if (updateInfo.installStatus() == InstallStatus.DOWNLOADED) {
          showUpdateSnackbar();
        }
      }
    });
  }

  // 程序更新提示
  private void showUpdateSnackbar() {
    // LENGTH_INDEFINITE keeps the prompt on screen until the user acts. The action calls
    // completeUpdate, which asks Play Core to install the downloaded update.
    Snackbar snackbar = Snackbar.make(
            findViewById(R.id.drawerLayout_main),
            getText(R.string.text_update_has_been_downloaded),
            Snackbar.LENGTH_INDEFINITE);
    snackbar.setAction(getText(R.string.text_install), view -> {
      if (updateManager != null) {
        updateManager.completeUpdate();
      }
    });
    snackbar.setActionTextColor(Color.YELLOW);
    snackbar.show();
  }

  //  设置弹出窗口
  private void showAbout() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
    builder.setView(R.layout.about);
    builder.setTitle(R.string.app_name);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

      }
    });
    // The fields are filled after show(), because the dialog's views exist only once it has been
    // shown. A failed package lookup or a missing view is printed and leaves the dialog with its
    // layout defaults.
    AlertDialog alert = builder.show();
    // 设置 package 信息
    try {
      PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
      // 设置应用版本号
      TextView versionTextView = alert.findViewById(R.id.tv_version);
      versionTextView.setText(packageInfo.versionName);
      // 设置 Trial/Premium
      TextView addOnView = alert.findViewById(R.id.tv_add_on);
      // The label reads the same busy flag that gates the premium menu actions.
      addOnView.setText("- " + (MyApplication.getInstance().isBusy()
              ? getResources().getString(R.string.text_premium)
              : getResources().getString(R.string.text_trial)) + " -");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the folder picked by the user, keeping a persistable permission on it
   * and remembering it as the backup folder.
   */
  private Uri getPickedUri(ActivityResult result) {
    // Any result other than RESULT_OK, such as the user backing out, gives null with nothing
    // stored.
    if (result.getResultCode() == RESULT_OK) {
      Intent intent = result.getData();
      if (intent != null) {
        Uri pickedUri = intent.getData();
        if (pickedUri != null) {
          // The persistable grant keeps access after restarts, which keeps the stored
          // "__backup_uri__" usable by confirmBackup and confirmRestore later.
          getContentResolver().takePersistableUriPermission(pickedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                  Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
          prefs.edit().putString("__backup_uri__", pickedUri.toString()).apply();
        }
        // A result intent with no data returns null, and no preference is written.
        return pickedUri;
      }
    }
    return null;
  }

  private void loadDrawerItems() {
    // A new list replaces the old one on each call, and the adapter is given this exact instance.
    drawerItems = new ArrayList<>();

    // Load sort_person_name_by
    ArrayList<String> sortedBy = new ArrayList<>(Arrays.asList(getString(R.string.menu_sort_by_first_name),
                                                            getString(R.string.menu_sort_by_last_name)));
    // The option order is the stored index, with 0 for first name and 1 for last name, read from
    // "__sort_by__" with the lists' default of 1.
    DrawerMenuItem drawerMenuItem = new DrawerMenuItem(getString(R.string.menu_sort_name_by), sortedBy, "__sort_by__", PrefsHelper.getInt(context, "__sort_by__", 1));
    drawerItems.add(drawerMenuItem);

    // Load language
    ArrayList<String> languages = new ArrayList<>(Arrays.asList("English", "简体中文", "繁體中文"));
    // The position in this list is the value stored under "__language__" and read back in
    // attachBaseContext, where 0 gives English.
    drawerMenuItem = new DrawerMenuItem(getString(R.string.menu_set_language_to), languages, "__language__", PrefsHelper.getInt(context, "__language__", 0));
    drawerItems.add(drawerMenuItem);
  }

  // 选项菜单中菜单项的点击事件，主要为升级、备份恢复、管理员密码等 premium 的处理。
  @SuppressLint("NonConstantResourceId")
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case R.id.action_about:
        showAbout();
        break;
      case R.id.action_upgrade:
        // A busy state only shows the already-premium toast. Otherwise the dialog's unlock
        // callback invalidates the menu, so onPrepareOptionsMenu disables Upgrade.
        if (MyApplication.getInstance().isBusy()) {
          Toast.makeText(context, getText(R.string.text_already_premium), Toast.LENGTH_SHORT)
                  .show();
        }
        else {
          // The upgrade dialog opens only when billingClient.isReady() returns true; otherwise the tap
          // does nothing visible.
          if (billingClient.isReady()) {
            UpgradeDialog.PremiumUnlockListener listener = new UpgradeDialog.PremiumUnlockListener() {
              @Override
              public void onPremiumUnlocked() {
                refreshMenu();
              }
            };
            UpgradeDialog upgradeDialog = new UpgradeDialog(context, billingClient, listener);
            upgradeDialog.show();
          }
        }
        break;
      case R.id.action_set_backup_folder:
        if (MyApplication.getInstance().isBusy()) {
          // Set-folder, backup and restore all need the busy flag and then pass their action code
          // (1, 2 or 3) to verifyAdminThen, which may ask for the admin password first.
          verifyAdminThen(1);
        } else {
          Toast.makeText(context, getText(R.string.text_premium_required),
                  Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.action_backup_data:
        if (MyApplication.getInstance().isBusy()) {
          verifyAdminThen(2);
        } else {
          Toast.makeText(context, getText(R.string.text_premium_required),
                  Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.action_restore_data:
        if (MyApplication.getInstance().isBusy()) {
          verifyAdminThen(3);
        } else {
          Toast.makeText(context, getText(R.string.text_premium_required),
                  Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.action_admin_password:
        if (MyApplication.getInstance().isBusy()) {
          // Password management needs the same busy flag but goes to changeAdminPassword, not
          // through verifyAdminThen.
          changeAdminPassword();
        } else {
          Toast.makeText(context, getText(R.string.text_premium_required), Toast.LENGTH_SHORT)
                  .show();
        }
        break;
      case R.id.action_exit:
        // The database is closed before the process is killed.
        DatabaseHelper.getInstance(context).close();
        Process.killProcess(Process.myPid());
        System.exit(0);
        break;
    }

    // Every item, whether handled above or not, also passes through drawerToggle.onOptionsItemSelected and then super.
    // A true result from the toggle ends the call there.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Run after the activity's state is restored, so the drawer indicator matches whether the
    // drawer is open or closed.
    drawerToggle.syncState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Passes configuration changes to the toggle so the indicator stays in step with the action
    // bar.
    drawerToggle.onConfigurationChanged(newConfig);
  }

  private void setupDrawer() {
    loadDrawerItems();

    ExpandableListView drawerList = findViewById(R.id.drawer_item_list);
    DrawerAdapter adapter = new DrawerAdapter(this, drawerItems);
    drawerList.setAdapter(adapter);

    drawerList.setOnGroupExpandListener(groupPosition -> {
    });

    // Choosing a different option saves it through select and then restarts the activity with its
    // own intent. attachBaseContext then applies a new language, and loadDrawerItems reads the new
    // indexes. Tapping the option already selected does nothing. Returning false leaves the click
    // unconsumed.
    drawerList.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
      Log.d(tag, "Drawer child is clicked");
      DrawerMenuItem parentItem = drawerItems.get(groupPosition);
      if (parentItem.getSelectedIndex() != childPosition) {
        parentItem.select(context, childPosition);
        adapter.notifyDataSetChanged();
        finish();
        startActivity(getIntent());
      }
      return false;
    });

    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeButtonEnabled(true);
    }

    final DrawerLayout drawerLayout = findViewById(R.id.drawerLayout_main);
    final String settingsTitle = getString(R.string.title_settings);
    // Captured after onCreate's setTitle(app_name), so closing the drawer restores that title.
    final String originalTitle = getTitle().toString();
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
        R.string.text_open_drawer,
        R.string.text_close_drawer) {
      public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        if (ab != null) {
          ab.setTitle(originalTitle);
          // invalidateOptionsMenu runs onPrepareOptionsMenu again each time the drawer opens or
          // closes.
          invalidateOptionsMenu();
        }
      }

      public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        if (ab != null) {
          ab.setTitle(settingsTitle);
          invalidateOptionsMenu();
        }
      }
    };
    drawerToggle.setDrawerIndicatorEnabled(true);
    // The toggle must also be a drawer listener, or its title changes and indicator animation
    // never run.
    drawerLayout.addDrawerListener(drawerToggle);
  }

  private void showPasswordDialog(int action, String password) {
    PasswordDialog passwordDialog = new PasswordDialog(context);
    // Action 1 sets a new password and 2 checks the current one. Only a completed check for action
    // 2 (not cancelled) goes on to ChangePasswordDialog; action 1 ends when the dialog closes.
    passwordDialog.configure(action, password);
    passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (!passwordDialog.isCancelled() && action == 2) {
          ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(context);
          changePasswordDialog.show();
        }
      }
    });
    passwordDialog.show();
  }

  private void verifyAdminThen(int action) {
    String password = PrefsHelper.getString(this, "__admin_password__", "");
    // With no admin password stored, the action runs at once with no prompt.
    if (password.isEmpty()) {
      runAdminAction(action);
      return;
    }

    PasswordDialog passwordDialog = new PasswordDialog(context);
    // The 3 given to configure is passed for every action. The admin action code is carried
    // separately in action (1: backup folder, 2: backup, 3: restore).
    passwordDialog.configure(3, password);
    passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // The action runs only when the password dialog was dismissed without being cancelled.
        if (!passwordDialog.isCancelled()) {
          runAdminAction(action);
        }
      }
    });
    passwordDialog.show();
  }

  private void refreshMenu() {
    // Makes Android call onPrepareOptionsMenu again, so a change to the busy flag shows in the
    // menu.
    invalidateOptionsMenu();
  }

  private void confirmRestore() {
    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
        .setTitle(getText(R.string.title_confirm))
            .setMessage(getText(R.string.text_confirm_restore_data))
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Same flow as confirmBackup: use the stored folder, or ask for one through
                // chooseBackupFolder(3).
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String uriString = prefs.getString("__backup_uri__", "");
                if (uriString != null && !uriString.isEmpty()) {
                  Uri pickedUri = Uri.parse(uriString);
                  if (pickedUri != null) {
                    restoreData(pickedUri);
                  }
                } else {
                  chooseBackupFolder(3);
                }
              }
            })
            .setNegativeButton(getText(R.string.button_no), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

              }
            })
            .show();
  }

  private void restoreData(Uri pickedUri) {
    // Restores figures, database and documents in order, stopping at the first result that is not
    // SUCCESS.
    BackupManager.BackupResult restoreRet = BackupManager.getInstance(context).restoreFigures(context, pickedUri);
    if (restoreRet == BackupManager.BackupResult.SUCCESS) {
      restoreRet = BackupManager.getInstance(context).restoreDatabase(context, pickedUri);
    }
    if (restoreRet == BackupManager.BackupResult.SUCCESS) {
      restoreRet = BackupManager.getInstance(context).restoreDocuments(context, pickedUri);
    }
    Toast toast;
    if (restoreRet == BackupManager.BackupResult.SUCCESS) {
      // After a full restore, openDatabase is called again so later queries use the restored
      // database.
      DatabaseHelper.getInstance(context).openDatabase();
      toast = Toast.makeText(context, getText(R.string.text_restore_data_success), Toast.LENGTH_SHORT);
    } else {
      // BACKUP_FILE_NOT_EXIST gets its own "nothing to restore" message, whichever step returned
      // it. Other failures append getErrorMessage's text.
      if (restoreRet == BackupManager.BackupResult.BACKUP_FILE_NOT_EXIST) {
        toast = Toast.makeText(context, getText(R.string.text_no_data_to_restore), Toast.LENGTH_SHORT);
      } else {
        String message = getText(R.string.text_restore_data_failed) + ":\n";
        message += BackupManager.getInstance(context).getErrorMessage(context, restoreRet);
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
      }
    }
    toast.show();
  }

  // == 选项菜单的处理与显示，已升级时禁用 'Upgrade' 菜单项 ==
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Upgrade is disabled only while the busy flag is true. This method never calls
    // setEnabled(true).
    if (MyApplication.getInstance().isBusy()) {
      MenuItem upgrate =  menu.findItem(R.id.action_upgrade);
      upgrate.setEnabled(false);
    }
   return true;
  }

  private void connectBilling() {
    // enablePendingPurchases is required before build(). Passing this as the listener sends
    // purchase results from this client to onPurchasesUpdated.
    billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(this)
            .build();
    billingClient.startConnection(new BillingClientStateListener() {

      @Override
      public void onBillingServiceDisconnected() {
        Log.e(tag, "Failed to connect to billing client");
        onBillingFinished();
      }

      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          Log.i(tag, "Connected to billing client");
          // Queried after every successful connection, so an earlier purchase restores the busy
          // flag on each launch without a new purchase.
          billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
              for (Purchase purchase : purchases) {
                // Premium needs all three: the PURCHASED state, a passing Security.verifyPurchase
                // check, and a product list containing "garvevex.premium".
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                        Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                  if (purchase.getSkus().contains("garvevex.premium")) {
                    MyApplication.getInstance().setBusy(true);
                    refreshMenu();
                    Log.i(tag, "It is Premium version");
                  }
                }
              }
            }
          });
        }
        // Runs for every setup response code, including failures.
        onBillingFinished();
      }
    });
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // With OK and a list, each purchase failing Security.verifyPurchase is skipped with a toast and
    // the rest go to handlePurchase. OK with a null list falls through to the generic error
    // branch.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (Purchase purchase : purchases) {
        if (!Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
          Log.i(tag, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
          Toast.makeText(context, context.getText(R.string.text_purchase_invalid),
                  Toast.LENGTH_SHORT).show();
        } else {
          handlePurchase(purchase);
        }
      }
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      Log.i(tag, "User cancelled purchase");
      Toast.makeText(context, context.getText(R.string.text_purchase_cancelled),
              Toast.LENGTH_SHORT).show();
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      // ITEM_ALREADY_OWNED comes with no usable purchase, so owned purchases are queried again to
      // set the busy flag.
      queryOwnedPremium();
      Toast.makeText(context, context.getText(R.string.text_already_premium),
              Toast.LENGTH_SHORT).show();
    } else {
      Log.e(tag, "Error happened in purchase, billingResult = " + billingResult.getResponseCode());
      Toast.makeText(context, context.getText(R.string.text_purchase_error),
              Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Re-arms the ready flag that setupUpdates clears before starting an update flow.
    MyApplication.getInstance().setReady(true);
  }

  private void onBillingFinished() {
  }

  private void queryOwnedPremium() {
    // Applies the same three checks as the startup query in connectBilling: PURCHASED state,
    // Security.verifyPurchase, and "garvevex.premium" among the products. A null list returns
    // without changes.
    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult result, List<Purchase> owned) {
        if (owned == null) {
          return;
        }
        for (Purchase purchase : owned) {
          if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                  Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature()) &&
                  purchase.getSkus().contains("garvevex.premium")) {
            MyApplication.getInstance().setBusy(true);
            refreshMenu();
          }
        }
      }
    });
  }

  void handlePurchase(Purchase purchase) {

    // Only the PURCHASED state is handled; pending or other states change nothing. The busy flag
    // is set before acknowledgement, so premium features unlock even if acknowledging fails.
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      MyApplication.getInstance().setBusy(true);
      refreshMenu();
      // A purchase already acknowledged skips the call and the thank-you dialog. A new one is
      // acknowledged, as Play Billing requires, and the dialog appears only when the response is
      // OK.
      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
          @Override
          public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.e(tag, "Acknowledge billingResult = " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
              builder.setTitle(R.string.text_thank_you)
                  .setMessage(context.getResources().getText(R.string.text_now_premium))
                  .setPositiveButton("OK", null);
              builder.create().show();
            }
          }
        });
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Public with a View parameter, the signature a layout's onClick attribute needs. The three
   * methods below follow the same pattern for their screens.
   */
  public void viewAppointments(View view) {
    startActivity(new Intent(context, ViewAppointmentsActivity.class));
  }

  public void viewVisits(View view) {
    startActivity(new Intent(context, ViewVisitsActivity.class));
  }

  public void viewDoctors(View view) {
    startActivity(new Intent(this, ViewDoctorsActivity.class));
  }

  public void viewPatients(View view) {
    startActivity(new Intent(this, ViewPatientsActivity.class));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (updateManager != null) {
      // Unregisters the listener so the update manager no longer calls back into a destroyed
      // activity.
      updateManager.unregisterListener(installListener);
    }
  }

}
