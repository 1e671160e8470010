/*
 * Builds the settings screen in code by appending titled categories and XML preference groups to
 * an empty root, then wiring summaries and listeners. Changing language, style or orientation
 * calls restartApp, which saves the coin sort order and relaunches Main. Backup and recovery go
 * through a permission check, a storage choice dialog and a confirm dialog; for Drive they may
 * need a sign-in first. The sign-in result comes back through onActivityResult, and its request
 * code tells whether to resume a backup or a recovery. driveHelper is shared between
 * initDriveService and each BackupManager built here.
 */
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
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Only sets summaries: a list value shows its entry text, or no summary when the value is not
     * among the entries, booleans keep their summary, and other values show as text.
     * bindPreference uses it for the first summary, so the restart checks in prefChangeListener do
     * not run on startup.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = (preference, newValue) -> {
        if (preference instanceof ListPreference) {
            String stringValue = newValue.toString();
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else if (newValue instanceof Boolean) {
        } else {
            preference.setSummary(newValue.toString());
        }
        return true;
    };

    /**
     * Kept so the folder picker and the custom_photo_selector switch can change its summary and
     * enabled state after setup.
     */
    private Preference defaultPhotosPref;

    /**
     * Reassigned in onCreatePreferences.
     */
    private Preferences settings = Preferences.getInstance();

    /**
     * Stays null until initDriveService runs for a signed-in account; every BackupManager built
     * here receives it.
     */
    private DriveHelper driveHelper;

    /**
     * Goes on to the storage choice only when AndroidUtils.checkPermission reports write access
     * for request code 103. Returning false tells the preference the click was not handled.
     */
    private Preference.OnPreferenceClickListener backupClick = preference -> {
        if (AndroidUtils.checkPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                103)) {
            pickBackupLocation();
            return true;
        }
        return false;
    };

    private Preference.OnPreferenceClickListener photosPathClick = preference -> {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (AndroidUtils.checkPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                104)) {
            pickPhotosFolder(activity);
            return true;
        }
        return false;
    };

    /**
     * With showHints set, only an info dialog appears and recovery does not start.
     */
    private Preference.OnPreferenceClickListener recoveryClick = preference -> {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (settings.showHints) {
            showInfoDialog(activity);
            return false;
        }
        if (AndroidUtils.checkPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                104)) {
            pickRecoveryLocation();
            return true;
        }
        return false;
    };

    /**
     * Repeats the summary logic of summaryUpdater, and also keeps the list index for the restart
     * checks below.
     */
    private Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            int index = -1;

            if (preference instanceof ListPreference) {
                String stringValue = newValue.toString();
                ListPreference listPreference = (ListPreference) preference;
                index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (newValue instanceof Boolean) {
                // do nothing
            } else {
                preference.setSummary(newValue.toString());
            }

            // Language compares the stored value, not its index, with the current languageIndex.
            // Value "2" with languageIndex 1 restarts; a value not among the entries never does.
            if (key.equalsIgnoreCase("app_lang")) {
                // check if Language is changed
                int lang = Integer.parseInt(newValue.toString());
                if (index >= 0 && Preferences.getInstance().languageIndex != lang) {
                    restartApp();
                }
            }
            // Theme and orientation are kept one-based, so list index 0 matches 1. Picking index 1
            // while themeIndex is 2 does nothing; picking it while themeIndex is 1 restarts the
            // app.
            if (key.equalsIgnoreCase("style")) {
                // check if Style is changed
                if (index >= 0 && settings.themeIndex != index + 1) {
                    restartApp();
                }
            }
            if (key.equalsIgnoreCase("orientation")) {
                // check if Orientation is changed
                if (index >= 0 && settings.orientationMode != index + 1) {
                    restartApp();
                }
            }
            // The photos folder preference is enabled exactly while the custom selector switch is
            // on.
            if (key.equalsIgnoreCase("custom_photo_selector")) {
                boolean customPhotoSelectorActive = (Boolean) newValue;
                defaultPhotosPref.setEnabled(customPhotoSelectorActive);
            }
            return true;
        }
    };

    /**
     * Consent is reset only after the user confirms. The click counts as handled once the dialog
     * is shown.
     */
    private Preference.OnPreferenceClickListener resetAdsClick = preference -> {
        Context context = getActivity();
        if (context == null) {
            return false;
        }

        // confirm
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setContentFromResources(R.string.pref_header_ads, R.string.shure_qry,
                AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src),
                context.getResources());
        confirmDialog.contentListener = (dialog, data) -> {
            ConsentManager cm = new ConsentManager(context);
            cm.resetConsent();
        };
        confirmDialog.show(getActivity().getSupportFragmentManager(), "reset_ads");
        return true;
    };

    /**
     * Missing preferences are skipped. custom_photo_selector is read as a boolean defaulting to
     * true; every other bound key is read with getString, so it must be stored as a string, or
     * SharedPreferences throws ClassCastException.
     */
    private void bindPreference(Preference preference) {
        if (preference == null) {
            return;
        }

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(prefChangeListener);

        // Trigger the listener immediately with the preference
        if (preference.getKey().equals("custom_photo_selector")) {
            summaryUpdater.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), true));
        } else {
            // current value
            summaryUpdater.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    /**
     * Saves the coin table sort order before finishing. CLEAR_TOP and NEW_TASK then start Main
     * with the new language, theme or orientation.
     */
    private void restartApp() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        CoinFieldRegistry registry = (CoinFieldRegistry) Database.getInstance(activity).findTable("coin");
        registry.saveSortOrder();
        registry.saveSortOrder();

        // restart collection manager
        activity.finish();
        Intent i = new Intent(getActivity(), Main.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * The chosen place comes back as a ReservationItem under "reservation_item". A null bundle
     * means nothing was chosen.
     */
    private void pickBackupLocation() {
        Context context = getActivity();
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
        dialog.show(getActivity().getSupportFragmentManager(), "get_reservation_place_view");
    }

    private void pickRecoveryLocation() {
        Context context = getActivity();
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
        dialog.show(getActivity().getSupportFragmentManager(), "get_reservation_place_view");
    }

    /**
     * Copies the preference screen title to the activity once the fragment is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            getActivity().setTitle(getPreferenceScreen().getTitle());
        }
    }

    /**
     * Stores the key under the argument name PreferenceFragmentCompat reads as its root, so it
     * reaches onCreatePreferences as rootKey.
     */
    public static SettingsFragment newInstance(String rootKey) {
        final Bundle args = new Bundle();
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the context to SettingsActivity, so the calling fragment must be hosted by that
     * activity.
     */
    private static void showInfoDialog(Context context) {
        OkDialogFragment dialog = new OkDialogFragment();
        dialog.setContentFromResources(R.string.app_name, R.string.info_limited_message,
                AndroidUtils.getThemeResourceId(context, R.attr.info_resource_src),
                context.getResources());
        dialog.show(((SettingsActivity) context).getSupportFragmentManager(), "info");
    }

    /**
     * For Drive with no signed-in account, the confirm step starts sign-in with request code 9002
     * and returns. handleSignInResult then resumes the recovery. Otherwise driveHelper is built
     * before BackupManager. The app restarts when recovery reports back, whatever the success
     * value.
     */
    private void showRecoveryConfirm(final ReservationItem resItem) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }

        // confirm
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setContentFromResources(R.string.menu_recovery, R.string.qry_recovery,
                AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src),
                context.getResources());
        confirmDialog.contentListener = (dialog, data) -> {
            if (getActivity() == null) {
                return;
            }

            if (resItem.state == StorageType.rtGoogleDrive) {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
                if (account == null) {
                    startSignIn(context,
                            9002);
                    return;
                }
                initDriveService(account);
            }

            BackupManager backupManager = new BackupManager(context,
                    resItem.state, driveHelper);
            backupManager.setListener((success) -> restartApp());
            backupManager.startRecovery();
        };
        if (getActivity() != null) {
            confirmDialog.show(getActivity().getSupportFragmentManager(), "backup_and_restore");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The instance survives configuration changes, so driveHelper and defaultPhotosPref are
        // kept while a sign-in or picker dialog is open.
        setRetainInstance(true);

        return view;
    }

    /**
     * pref_empty supplies the root screen. Each category is added first and its XML group after
     * it, so the groups appear under their headers in this order.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        settings = Preferences.getInstance();
        androidx.fragment.app.FragmentActivity activity = getActivity();

        // main screen category
        addPreferencesFromResource(R.xml.pref_empty);

        Preference screen = new PreferenceCategory(activity);
        screen.setTitle(R.string.pref_header_general);
        getPreferenceScreen().addPreference(screen);

        // Preferences.largeScreen chooses the tablet or phone version of the general group.
        if (Preferences.largeScreen) {
            addPreferencesFromResource(R.xml.pref_general_tablet);
        } else {
            addPreferencesFromResource(R.xml.pref_general);
        }
        bindPreference(findPreference("app_lang"));
        bindPreference(findPreference("style"));
        bindPreference(findPreference("orientation"));
        bindPreference(findPreference("main_page"));
        bindPreference(findPreference("text_size"));

        Preference catalogCategory = new PreferenceCategory(activity);
        catalogCategory.setTitle(R.string.pref_header_coin_view);
        getPreferenceScreen().addPreference(catalogCategory);

        addPreferencesFromResource(R.xml.pref_coin_view);
        bindPreference(findPreference("pref_show_description"));
        bindPreference(findPreference("coin_dual_view"));
        bindPreference(findPreference("image_size"));
        bindPreference(findPreference("main_side"));

        Preference categoryUnits = new PreferenceCategory(activity);
        categoryUnits.setTitle(R.string.pref_header_units);
        getPreferenceScreen().addPreference(categoryUnits);

        addPreferencesFromResource(R.xml.pref_units);

        bindPreference(findPreference("pref_length_unit"));
        bindPreference(findPreference("pref_mass_unit"));
        bindPreference(findPreference("pref_currency_unit"));
        bindPreference(findPreference("pref_number_unit"));

        Preference printShareCategory = new PreferenceCategory(activity);
        // On API 19 and later the category title names printing as well as sharing.
        if (Build.VERSION.SDK_INT >= 19) {
            printShareCategory.setTitle(R.string.pref_print_and_share);
        } else {
            printShareCategory.setTitle(R.string.menu_share);
        }
        getPreferenceScreen().addPreference(printShareCategory);

        addPreferencesFromResource(R.xml.pref_print);

        Preference statCategory = new PreferenceCategory(activity);
        statCategory.setTitle(R.string.pref_statistics);
        getPreferenceScreen().addPreference(statCategory);

        addPreferencesFromResource(R.xml.pref_statistics);
        bindPreference(findPreference("statistics_precision_price"));
        bindPreference(findPreference("statistics_precision_size"));
        bindPreference(findPreference("statistics_precision_quantity"));
        bindPreference(findPreference("statistics_precision_mass"));
        bindPreference(findPreference("statistics_precision_nominal"));

        Preference filterCategory = new PreferenceCategory(activity);
        filterCategory.setTitle(R.string.menu_quick_filter);
        getPreferenceScreen().addPreference(filterCategory);

        addPreferencesFromResource(R.xml.pref_quick_filter_view);

        Preference dataCategory = new PreferenceCategory(activity);
        dataCategory.setTitle(R.string.pref_header_data);
        getPreferenceScreen().addPreference(dataCategory);

        addPreferencesFromResource(R.xml.pref_data);

        // These buttons have no stored value, so they get click listeners instead of
        // bindPreference; a key missing from the XML is skipped.
        Preference buttonPref = getPreferenceManager().findPreference((CharSequence) "backup_button");
        if (buttonPref != null) {
            buttonPref.setOnPreferenceClickListener(backupClick);
        }
        buttonPref = getPreferenceManager().findPreference((CharSequence) "recovery_button");
        if (buttonPref != null) {
            buttonPref.setOnPreferenceClickListener(recoveryClick);
        }

        Preference photosCategory = new PreferenceCategory(activity);
        photosCategory.setTitle(R.string.pref_photos);
        getPreferenceScreen().addPreference(photosCategory);

        addPreferencesFromResource(R.xml.pref_photos);

        // The summary shows the current folder, and the enabled state follows customPhotoSelector,
        // the same rule prefChangeListener applies on later changes.
        defaultPhotosPref = getPreferenceManager().findPreference((CharSequence) "default_photos_path");
        if (defaultPhotosPref != null) {
            defaultPhotosPref.setOnPreferenceClickListener(photosPathClick);
            defaultPhotosPref.setSummary(settings.defaultPhotosPath);
            defaultPhotosPref.setEnabled(settings.customPhotoSelector);
        }
        // Bound after defaultPhotosPref is looked up, because the change listener sets its enabled
        // state.
        bindPreference(findPreference("custom_photo_selector"));

        // The ads group and its reset button appear only when both adsEnabled and showHints are
        // set.
        if (settings.adsEnabled && settings.showHints) {
            Preference adsCategory = new PreferenceCategory(activity);
            adsCategory.setTitle(R.string.pref_header_ads);
            getPreferenceScreen().addPreference(adsCategory);
            addPreferencesFromResource(R.xml.pref_ads);

            buttonPref = getPreferenceManager().findPreference((CharSequence) "reset_ads_button");
            if (buttonPref != null) {
                buttonPref.setOnPreferenceClickListener(resetAdsClick);
            }
        }

        getPreferenceScreen().setTitle(getActivity().getTitle());
    }

    /**
     * Opens a single-choice browser at the current photos path. The chosen name updates the
     * in-memory setting, default_photos_path in the default shared preferences and the summary.
     * Row backgrounds follow the theme: themeIndex 1 uses the light selector, any other value the
     * dark one.
     */
    private void pickPhotosFolder(Context context) {
        if (getActivity() == null) {
            return;
        }

        // configuration
        final OpenFileConfig.Builder builder = OpenFileConfig.newBuilder();
        builder.setPathAndTitle(settings.defaultPhotosPath);
        builder.setShowThumbnails(true);
        builder.setShowHidden(false);
        builder.setMultiSelect(false);
        final OpenFileConfig config = builder.build();

        final FileOpenDialog dialog = new FileOpenDialog();
        dialog.setConfig(config);
        dialog.enableDetailedView();
        dialog.setListener(fileName -> {
            settings.defaultPhotosPath = fileName;

            // save in general settings
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("default_photos_path", fileName);
            editor.apply();

            // change in UI view
            defaultPhotosPref.setSummary(fileName);
        });

        if (settings.themeIndex == 1) {
            dialog.setRowBackgroundResource(R.drawable.list_common_selector_light);
        } else {
            dialog.setRowBackgroundResource(R.drawable.list_common_selector_dark);
        }

        dialog.show(getActivity().getSupportFragmentManager(), "tag");
    }

    /**
     * Drops the list dividers and makes the list itself unfocusable.
     */
    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        ViewGroup group = getListView();
        setDivider((Drawable) null);
        group.setFocusable(false);
    }

    /**
     * Works like showRecoveryConfirm but uses request code 9001 and sets no restart listener, so
     * the app keeps running after a backup.
     */
    private void showBackupConfirm(final ReservationItem resItem) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }

        // confirm
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setContentFromResources(R.string.menu_backup_title, R.string.menu_backup,
                AndroidUtils.getThemeResourceId(context, R.attr.info_resource_src),
                context.getResources());
        confirmDialog.contentListener = (dialog, data) -> {
            if (getActivity() == null) {
                return;
            }

            if (resItem.state == StorageType.rtGoogleDrive) {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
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
        if (getActivity() != null) {
            confirmDialog.show(getActivity().getSupportFragmentManager(), "backup_and_restore");
        }
    }

    /**
     * Each custom preference type opens its own dialog fragment with the fragment as target. When
     * no type matches or no fragment manager exists, the base class handles it.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        androidx.preference.PreferenceDialogFragmentCompat dialogFragment = null;

        if (preference instanceof ItemChoosePreference) {
            dialogFragment = ItemChoosePreferenceFragment.newInstance(preference.getKey());
        } else if (preference instanceof OrderedMultiSelectListPreference) {
            dialogFragment = OrderedMultiSelectDialog.newInstance(preference.getKey());
        } else if (preference instanceof FixedMultiSelectListPreference) {
            dialogFragment = MultiSelectPreferenceDialog.newInstance(preference.getKey());
        } else if (preference instanceof ImageListPreference) {
            dialogFragment = ImageListPreferenceDialog.newInstance(preference.getKey());
        }

        if (dialogFragment != null && getFragmentManager() != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            // Could not be handled here. Pass up to system.
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Only the two sign-in codes are handled, and only with RESULT_OK and data. A cancelled
     * sign-in drops the pending backup or recovery.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9001
                || requestCode == 9002) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task, requestCode);
            }
        }
    }

    private void handleAccount(GoogleSignInAccount account) {
    }

    /**
     * Builds a credential for the account with the appdata and file Drive scopes, then a Drive
     * client using the Android transport and Gson. The drive.root.url system property can override
     * the default root URL. The client is wrapped in driveHelper for BackupManager.
     */
    private void initDriveService(GoogleSignInAccount account) {
        if (getActivity() == null) {
            return;
        }

        List<String> scopes = new ArrayList<>();
        scopes.add(DriveScopes.DRIVE_APPDATA);
        scopes.add(DriveScopes.DRIVE_FILE);
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential =
                com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(getActivity(), scopes);
        credential.setSelectedAccount(account.getAccount());
        Drive googleDriveService = new Drive.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.gson.GsonFactory(),
                credential)
                .setApplicationName(getActivity().getString(R.string.app_name))
                .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
                .build();
        driveHelper = new DriveHelper(googleDriveService);
    }

    /**
     * Asks for email plus the same two Drive scopes initDriveService uses; the result returns to
     * onActivityResult under requestCode.
     */
    private void startSignIn(Context context, int requestCode) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();

        builder.requestScopes(new Scope(DriveScopes.DRIVE_APPDATA),
                new Scope(DriveScopes.DRIVE_FILE));
        startActivityForResult(GoogleSignIn.getClient(context, builder.build()).getSignInIntent(), requestCode);
    }

    /**
     * getResult throws ApiException when sign-in failed, and that case is caught. On success the
     * Drive service is built, then code 9001 runs a backup and 9002 a recovery followed by a
     * restart.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask,
                                    int requestCode) {
        try {
            GoogleSignInAccount account = completedTask.getResult(com.google.android.gms.common.api.ApiException.class);

            if (account == null || getActivity() == null) {
                handleAccount(null);
                return;
            }

            initDriveService(account);
            handleAccount(account);

            if (requestCode == 9001) {
                BackupManager backupManager = new BackupManager(getActivity(),
                        StorageType.rtGoogleDrive, driveHelper);
                backupManager.startBackup();
            } else if (requestCode == 9002) {
                BackupManager backupManager = new BackupManager(getActivity(),
                        StorageType.rtGoogleDrive, driveHelper);
                backupManager.setListener((success) -> restartApp());
                backupManager.startRecovery();
            }
        } catch (com.google.android.gms.common.api.ApiException e) {
            handleAccount(null);
        }
    }
}
