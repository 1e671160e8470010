package com.lormetix.coincollectionmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.g_2;
import androidx.preference.j;

import com.lormetix.common.AndroidUtils;
import com.lormetix.common.DriveHelper;
import com.lormetix.common.OkDialogFragment;
import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.StorageType;
import com.lormetix.common.ReservationItem;
import com.lormetix.fileopenlib.OpenFileConfig;
import com.lormetix.fileopenlib.FileOpenDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.a;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import d.b.b.a.f.h_2;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends g_2
{
    /**
     * Shared by bindPreference to fill summaries. A list preference shows the entry label for the
     * value, or no summary if the value is not one of its entries. A Boolean leaves the summary
     * alone, and any other value shows its text. It accepts every value.
     */
    private static Preference.c_2 summaryUpdater = (preference, newValue) -> {
        if (preference instanceof ListPreference) {
            String stringValue = newValue.toString();
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.d(stringValue);
            preference.a(index >= 0 ? listPreference.S()[index] : null);
        } else if (newValue instanceof Boolean) {
        } else {
            preference.a(newValue.toString());
        }
        return true;
    };

    private Preference defaultPhotosPref;

    private AppSettings settings = AppSettings.getInstance();

    private DriveHelper driveHelper;

    /**
     * The storage chooser opens only when the write permission check passes. The click counts as
     * handled only in that case.
     */
    private Preference.d_2 backupClick = preference -> {
        if (AndroidUtils.checkPermission(f(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                103)) {
            pickBackupLocation();
            return true;
        }
        return false;
    };

    private Preference.d_2 photosPathClick = preference -> {
        androidx.fragment.app.c_2 activity = f();
        if (AndroidUtils.checkPermission(f(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                104)) {
            pickPhotosFolder(activity);
            return true;
        }
        return false;
    };

    /**
     * Limited mode blocks recovery before any permission check and only shows the info dialog.
     */
    private Preference.d_2 recoveryClick = preference -> {
        androidx.fragment.app.c_2 activity = f();
        if (settings.limited) {
            showInfoDialog(activity);
            return false;
        }
        if (AndroidUtils.checkPermission(f(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                104)) {
            pickRecoveryLocation();
            return true;
        }
        return false;
    };

    /**
     * Listener for every bound preference. It updates the summary the same way as summaryUpdater,
     * then restarts the app when language, style or orientation really changes. index stays -1 for
     * non-list values, so no restart is possible for those.
     */
    private Preference.c_2 prefChangeListener = new Preference.c_2() {
        @Override
        public boolean a(Preference preference, Object newValue) {
            String key = preference.m();
            int index = -1;

            if (preference instanceof ListPreference) {
                String stringValue = newValue.toString();
                ListPreference listPreference = (ListPreference) preference;
                index = listPreference.d(stringValue);
                preference.a(index >= 0 ? listPreference.S()[index] : null);
            } else if (newValue instanceof Boolean) {
                // do nothing
            } else {
                preference.a(newValue.toString());
            }

            if (key.equalsIgnoreCase("app_lang")) {
                // check if Language is changed
                int lang = Integer.parseInt(newValue.toString());
                if (index >= 0 && AppSettings.getInstance().language != lang) {
                    restartApp();
                }
            }
            if (key.equalsIgnoreCase("style")) {
                // check if Style is changed
                if (index >= 0 && settings.style != index + 1) {
                    restartApp();
                }
            }
            if (key.equalsIgnoreCase("orientation")) {
                // check if Orientation is changed
                if (index >= 0 && settings.orientation != index + 1) {
                    restartApp();
                }
            }
            // newValue is cast, so this key must carry a Boolean. The default photos path entry is
            // enabled only while the custom selector is on. defaultPhotosPref is assigned before
            // this key is bound.
            if (key.equalsIgnoreCase("custom_photo_selector")) {
                boolean customPhotoSelectorActive = (Boolean) newValue;
                defaultPhotosPref.d(customPhotoSelectorActive);
            }
            return true;
        }
    };

    /**
     * Consent is reset only from the confirmation dialog's listener, never directly on click.
     */
    private Preference.d_2 resetAdsClick = preference -> {
        Context context = f();
        if (context == null) {
            return false;
        }

        // confirm
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setContent(R.string.pref_header_ads, R.string.shure_qry,
                AndroidUtils.resolveAttribute(context, R.attr.warning_resource_src),
                context.getResources());
        confirmDialog.contentListener = (dialog, data) -> {
            ConsentManager cm = new ConsentManager(context);
            cm.resetConsent();
        };
        confirmDialog.a(f().g(), "reset_ads");
        return true;
    };

    /**
     * Only the change listener is attached here. The initial summary goes through summaryUpdater,
     * so opening the screen never triggers a restart. Keys missing from the loaded XML arrive as
     * null and are skipped.
     */
    private void bindPreference(Preference preference) {
        if (preference == null) {
            return;
        }

        // Set the listener to watch for value changes.
        preference.a(prefChangeListener);

        // Trigger the listener immediately with the preference
        if (preference.m().equals("custom_photo_selector")) {
            summaryUpdater.a(preference,
                    j.a(preference.g())
                            .getBoolean(preference.m(), true));
        } else {
            // current value
            summaryUpdater.a(preference,
                    j.a(preference.g())
                            .getString(preference.m(), ""));
        }
    }

    /**
     * The coin table state and settings are saved first so they survive the restart. The current
     * activity is finished, then Main is started with CLEAR_TOP and NEW_TASK.
     */
    private void restartApp() {
        androidx.fragment.app.c_2 activity = f();
        if (activity == null) {
            return;
        }

        CoinFieldRegistry registry = (CoinFieldRegistry) CoinDatabaseManager.getInstance(activity).getTable("coin");
        registry.saveState();
        registry.saveSettings();

        // restart collection manager
        activity.finish();
        Intent i = new Intent(f(), Main.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        a(i);
    }

    /**
     * A null result bundle means nothing was chosen. The chosen storage arrives under
     * "reservation_item".
     */
    private void pickBackupLocation() {
        Context context = f();
        if (context == null) {
            return;
        }

        StorageChoiceDialog dialog = new StorageChoiceDialog();
        dialog.setTitle(context.getString(R.string.menu_backup_title));
        dialog.contentListener = (dialogInterface, bundle) -> {
            if (bundle == null) {
                return;
            }
            showBackupConfirm((ReservationItem) bundle.getParcelable("reservation_item"));
        };
        dialog.a(f().g(), "get_reservation_place_view");
    }

    private void pickRecoveryLocation() {
        Context context = f();
        if (context == null) {
            return;
        }

        StorageChoiceDialog dialog = new StorageChoiceDialog();
        dialog.setTitle(context.getString(R.string.menu_recovery_title));
        dialog.contentListener = (dialogInterface, bundle) -> {
            if (bundle == null) {
                return;
            }
            showRecoveryConfirm((ReservationItem) bundle.getParcelable("reservation_item"));
        };
        dialog.a(f().g(), "get_reservation_place_view");
    }

    @Override
    public void Y() {
        super.Y();
        if (f() != null) {
            f().setTitle(s0().v());
        }
    }

    /**
     * rootKey is stored under the argument key the preference library reads for the root screen.
     */
    public static SettingsFragment newInstance(String rootKey) {
        final Bundle args = new Bundle();
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
        SettingsFragment fragment = new SettingsFragment();
        fragment.m(args);
        return fragment;
    }

    /**
     * The context is cast to SettingsActivity, so any other host throws ClassCastException.
     */
    private static void showInfoDialog(Context context) {
        OkDialogFragment dialog = new OkDialogFragment();
        dialog.setContent(R.string.app_name, R.string.info_limited_message,
                AndroidUtils.resolveAttribute(context, R.attr.info_resource_src),
                context.getResources());
        dialog.a(((SettingsActivity) context).g(), "info");
    }

    /**
     * Drive needs a signed-in account. Without one, sign-in starts with code 9002 and recovery
     * resumes in handleSignInResult. The recovery listener restarts the app whatever the success
     * value.
     */
    private void showRecoveryConfirm(final ReservationItem resItem) {
        final Context context = f();
        if (context == null) {
            return;
        }

        // confirm
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setContent(R.string.menu_recovery, R.string.qry_recovery,
                AndroidUtils.resolveAttribute(context, R.attr.warning_resource_src),
                context.getResources());
        confirmDialog.contentListener = (dialog, data) -> {
            if (f() == null) {
                return;
            }

            if (resItem.state == StorageType.rtGoogleDrive) {
                GoogleSignInAccount account = a.a(context);
                if (account == null) {
                    startSignIn(context,
                            9002);
                    return;
                }
                initDriveService(account);
            }

            // driveHelper is set just above only for Drive storage. Other storage types get
            // whatever the field already holds.
            BackupManager backupManager = new BackupManager(context,
                    resItem.state, driveHelper);
            backupManager.setListener((success) -> restartApp());
            backupManager.startRecovery();
        };
        if (f() != null) {
            confirmDialog.a(f().g(), "backup_and_restore");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = super.a(inflater, container, savedInstanceState);
        j(true);

        return view;
    }

    /**
     * Builds a single screen. Each category header is added, then its XML is appended beneath it,
     * so the order of these calls is the on-screen order. Each key can be bound only after the XML
     * that defines it has been added.
     */
    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        settings = AppSettings.getInstance();
        androidx.fragment.app.c_2 activity = f();

        // main screen category
        e(R.xml.pref_empty);

        Preference screen = new PreferenceCategory(activity);
        screen.f(R.string.pref_header_general);
        s0().c(screen);

        if (AppSettings.isTablet) {
            e(R.xml.pref_general_tablet);
        } else {
            e(R.xml.pref_general);
        }
        bindPreference(a("app_lang"));
        bindPreference(a("style"));
        bindPreference(a("orientation"));
        bindPreference(a("main_page"));
        bindPreference(a("text_size"));

        Preference catalogCategory = new PreferenceCategory(activity);
        catalogCategory.f(R.string.pref_header_coin_view);
        s0().c(catalogCategory);

        e(R.xml.pref_coin_view);
        bindPreference(a("pref_show_description"));
        bindPreference(a("coin_dual_view"));
        bindPreference(a("image_size"));
        bindPreference(a("main_side"));

        Preference categoryUnits = new PreferenceCategory(activity);
        categoryUnits.f(R.string.pref_header_units);
        s0().c(categoryUnits);

        e(R.xml.pref_units);

        bindPreference(a("pref_length_unit"));
        bindPreference(a("pref_mass_unit"));
        bindPreference(a("pref_currency_unit"));
        bindPreference(a("pref_number_unit"));

        Preference printShareCategory = new PreferenceCategory(activity);
        // The header mentions printing only from API 19 up.
        if (Build.VERSION.SDK_INT >= 19) {
            printShareCategory.f(R.string.pref_print_and_share);
        } else {
            printShareCategory.f(R.string.menu_share);
        }
        s0().c(printShareCategory);

        e(R.xml.pref_print);

        Preference statCategory = new PreferenceCategory(activity);
        statCategory.f(R.string.pref_statistics);
        s0().c(statCategory);

        e(R.xml.pref_statistics);
        bindPreference(a("statistics_precision_price"));
        bindPreference(a("statistics_precision_size"));
        bindPreference(a("statistics_precision_quantity"));
        bindPreference(a("statistics_precision_mass"));
        bindPreference(a("statistics_precision_nominal"));

        Preference filterCategory = new PreferenceCategory(activity);
        filterCategory.f(R.string.menu_quick_filter);
        s0().c(filterCategory);

        e(R.xml.pref_quick_filter_view);

        Preference dataCategory = new PreferenceCategory(activity);
        dataCategory.f(R.string.pref_header_data);
        s0().c(dataCategory);

        e(R.xml.pref_data);

        Preference buttonPref = r0().a((CharSequence) "backup_button");
        if (buttonPref != null) {
            buttonPref.a(backupClick);
        }
        buttonPref = r0().a((CharSequence) "recovery_button");
        if (buttonPref != null) {
            buttonPref.a(recoveryClick);
        }

        Preference photosCategory = new PreferenceCategory(activity);
        photosCategory.f(R.string.pref_photos);
        s0().c(photosCategory);

        e(R.xml.pref_photos);

        // This must be assigned before custom_photo_selector is bound below, because that listener
        // toggles it.
        defaultPhotosPref = r0().a((CharSequence) "default_photos_path");
        if (defaultPhotosPref != null) {
            defaultPhotosPref.a(photosPathClick);
            defaultPhotosPref.a(settings.defaultPhotosPath);
            defaultPhotosPref.d(settings.customPhotoSelector);
        }
        bindPreference(a("custom_photo_selector"));

        // The ads section appears only when ads are enabled and the app is in limited mode.
        if (settings.adsEnabled && settings.limited) {
            Preference adsCategory = new PreferenceCategory(activity);
            adsCategory.f(R.string.pref_header_ads);
            s0().c(adsCategory);
            e(R.xml.pref_ads);

            buttonPref = r0().a((CharSequence) "reset_ads_button");
            if (buttonPref != null) {
                buttonPref.a(resetAdsClick);
            }
        }

        s0().b(f().getTitle());
    }

    /**
     * Opens a single-folder picker that hides files and starts at the current path. The chosen
     * path is kept in memory, written to shared preferences with an asynchronous apply, and shown
     * as the summary.
     */
    private void pickPhotosFolder(Context context) {
        if (f() == null) {
            return;
        }

        // configuration
        final OpenFileConfig.Builder builder = OpenFileConfig.newBuilder();
        builder.setInitialPath(settings.defaultPhotosPath);
        builder.setSelectFolder(true);
        builder.setShowFiles(false);
        builder.setMultiSelect(false);
        final OpenFileConfig config = builder.build();

        final FileOpenDialog dialog = new FileOpenDialog();
        dialog.setConfig(config);
        dialog.applyConfig();
        dialog.setOnFileSelectedListener(fileName -> {
            settings.defaultPhotosPath = fileName;

            // save in general settings
            SharedPreferences.Editor editor = j.a(context).edit();
            editor.putString("default_photos_path", fileName);
            editor.apply();

            // change in UI view
            defaultPhotosPref.a(fileName);
        });

        // Style 1 uses the light selector, every other style the dark one.
        if (settings.style == 1) {
            dialog.setListSelector(R.drawable.list_common_selector_light);
        } else {
            dialog.setListSelector(R.drawable.list_common_selector_dark);
        }

        dialog.a(f().g(), "tag");
    }

    @Override
    public void a(View root, Bundle savedInstanceState) {
        super.a(root, savedInstanceState);

        ViewGroup group = q0();
        a((Drawable) null);
        group.setFocusable(false);
    }

    /**
     * Same flow as recovery, but sign-in uses code 9001 and nothing restarts after the backup.
     */
    private void showBackupConfirm(final ReservationItem resItem) {
        final Context context = f();
        if (context == null) {
            return;
        }

        // confirm
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setContent(R.string.menu_backup_title, R.string.menu_backup,
                AndroidUtils.resolveAttribute(context, R.attr.info_resource_src),
                context.getResources());
        confirmDialog.contentListener = (dialog, data) -> {
            if (f() == null) {
                return;
            }

            if (resItem.state == StorageType.rtGoogleDrive) {
                GoogleSignInAccount account = a.a(context);
                if (account == null) {
                    startSignIn(context,
                            9001);
                    return;
                }
                initDriveService(account);
            }

            BackupManager backupManager = new BackupManager(context, resItem.state, driveHelper);
            backupManager.startBackup();
        };
        if (f() != null) {
            confirmDialog.a(f().g(), "backup_and_restore");
        }
    }

    /**
     * Custom preference types open their own dialog fragments with this fragment as target. Other
     * types, or a failed check, fall back to the default handling.
     */
    @Override
    public void a(Preference preference) {
        androidx.preference.f_2 dialogFragment = null;

        if (preference instanceof ItemChoosePreference) {
            dialogFragment = ItemChoosePreferenceFragment.newInstance(preference.m());
        } else if (preference instanceof OrderedMultiSelectListPreference) {
            dialogFragment = OrderedMultiSelectDialog.newInstance(preference.m());
        } else if (preference instanceof FixedMultiSelectListPreference) {
            dialogFragment = MultiSelectPreferenceDialog.newInstance(preference.m());
        } else if (preference instanceof ImageListPreference) {
            dialogFragment = ImageListPreferenceDialog.newInstance(preference.m());
        }

        if (dialogFragment != null && r() != null) {
            dialogFragment.a(this, 0);
            dialogFragment.a(r(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            // Could not be handled here. Pass up to system.
            super.a(preference);
        }
    }

    /**
     * Only the two sign-in codes are handled. A cancelled sign-in or missing data drops the
     * pending backup or recovery.
     */
    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);

        if (requestCode == 9001
                || requestCode == 9002) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                h_2<GoogleSignInAccount> task = a.a(data);
                handleSignInResult(task, requestCode);
            }
        }
    }

    private void handleAccount(GoogleSignInAccount account) {
    }

    /**
     * Requests the same two Drive scopes that startSignIn asks for. The app name is taken from
     * resources.
     */
    private void initDriveService(GoogleSignInAccount account) {
        if (f() == null) {
            return;
        }

        List<String> scopes = new ArrayList<>();
        scopes.add(DriveScopes.DRIVE_APPDATA);
        scopes.add(DriveScopes.DRIVE_FILE);
        d.b.c.a.b.d.a.b.a.a credential =
                d.b.c.a.b.d.a.b.a.a.a(f(), scopes);
        credential.a(account.D());
        Drive googleDriveService = new Drive.Builder(
                d.b.c.a.a.a.b.a.a(),
                new d.b.c.a.d.j.a(),
                credential)
                .setApplicationName(f().getString(R.string.app_name))
                .build();
        driveHelper = new DriveHelper(googleDriveService);
    }

    /**
     * The result returns through the activity-result handler with requestCode, which later selects
     * backup or recovery.
     */
    private void startSignIn(Context context, int requestCode) {
        GoogleSignInOptions.a builder = new GoogleSignInOptions.a(GoogleSignInOptions.q);
        builder.b();

        builder.a(new Scope(DriveScopes.DRIVE_APPDATA),
                new Scope(DriveScopes.DRIVE_FILE));
        a(a.a(context, builder.a()).h(), requestCode);
    }

    /**
     * Code 9001 resumes backup. Code 9002 resumes recovery and then restarts. A failed task or a
     * missing account starts nothing.
     */
    private void handleSignInResult(h_2<GoogleSignInAccount> completedTask,
                                    int requestCode) {
        try {
            GoogleSignInAccount account = completedTask.a(com.google.android.gms.common.api.b.class);

            if (account == null || f() == null) {
                handleAccount(null);
                return;
            }

            initDriveService(account);
            handleAccount(account);

            if (requestCode == 9001) {
                BackupManager backupManager = new BackupManager(f(),
                        StorageType.rtGoogleDrive, driveHelper);
                backupManager.startBackup();
            } else if (requestCode == 9002) {
                BackupManager backupManager = new BackupManager(f(),
                        StorageType.rtGoogleDrive, driveHelper);
                backupManager.setListener((success) -> restartApp());
                backupManager.startRecovery();
            }
        } catch (com.google.android.gms.common.api.b e) {
            handleAccount(null);
        }
    }
}
