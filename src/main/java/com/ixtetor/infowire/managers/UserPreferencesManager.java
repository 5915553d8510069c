/*
 * Holds the app's user and device settings in memory and persists them to an encrypted preferences
 * file named secret_shared_prefs, keyed by the string constants below. The constructor opens that
 * file and fills the fields through loadEncrypted. It then lets tryLoadLegacy take the user and
 * phone ids from the older plain INFOWIRE_PREFERENCES file when the encrypted one has neither a
 * phone id nor a mobile token. Setters change memory only, and nothing reaches disk until
 * saveEncrypted writes the fields back. migrateToEncrypted moves a whole plain file into the
 * encrypted one and empties it. The first-launch flag is read and written directly on the file and
 * is never cached in a field.
 */
package com.ixtetor.infowire.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.model.Branding;
import com.ixtetor.infowire.IOTApp.model.OBJEnv;
import com.ixtetor.infowire.IOTApp.model.enums.ApplicationMode;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Objects;

/**
 * Callers normally reach the shared instance through current(). A new instance re-reads the file,
 * so two instances hold separate copies of the fields, and whichever calls saveEncrypted last
 * decides most stored values.
 */
public class UserPreferencesManager {

    /**
     * Name of the plain, unencrypted preferences file that migrateToEncrypted and tryLoadLegacy
     * read.
     */
    final String INFOWIRE_PREFERENCES = "INFOWIRE_PREFERENCES";
    /**
     * Key strings shared by the plain and encrypted files. The stored text, not the constant name,
     * is what lands on disk: PREF_ACTIVE_LANGUAGE_ID is stored as "PREF_ACTIVATE_LANGUAGE_ID".
     * Editing any of these strings leaves earlier saved values unreachable.
     */
    final String PREF_USERID = "PREF_USERID";
    final String PREF_ACTIVE_LANGUAGE_ID = "PREF_ACTIVATE_LANGUAGE_ID";
    final String PREF_PHONEID = "PREF_PHONEID";
    final String PREF_ENV_ID = "PREF_ENV_ID";
    final String PREF_ENV_NAME = "PREF_ENV_NAME";
    final String PREF_ENV_URLWAP = "PREF_ENV_URLWAP";
    final String PREF_ENV_URLUPDATE = "PREF_ENV_URLUPDATE";
    final String PREF_ENV_URLWS = "PREF_ENV_URLWS";
    final String PREF_USE_GPS = "PREF_USE_GPS";
    final String PREF_PICTURE_RESOLUTION = "PREF_PICTURE_RESOLUTION";
    final String PREF_APPNAME = "PREF_APPNAME";
    final String PREF_FROMCOLOR = "PREF_FROMCOLOR";
    final String PREF_TOCOLOR = "PREF_TOCOLOR";
    final String PREF_APPOPTION = "PREF_APPOPTION";
    final String PREF_LOGOPIC = "PREF_LOGOPIC";
    final String PREF_USECAMERAPREVIEW = "PREF_USECAMERAPREVIEW";
    final String PREF_ISUSECAMERAPREVIEWAUTOENABLED = "PREF_ISUSECAMERAPREVIEWAUTOENABLED";
    final String PREF_USECAMERATWEAK = "PREF_USECAMERATWEAK";
    final String PREF_APPLICATION_MODE = "PREF_APPLICATION_MODE";
    final String PREF_ENV_UPLOADPICS = "PREF_ENV_UPLOADPICS";
    final String PREF_ENV_SITETOOL = "PREF_ENV_SITETOOL";
    final String PREF_ALERT_NOTIFICATION = "PREF_ALERT_NOTIFICATION";
    final String PREF_TASK_NOTIFICATION = "PREF_TASK_NOTIFICATION";
    final String PREF_EDIT_DEVICE = "PREF_EDIT_DEVICE";
    final String PREF_UPLOAD_PIC = "PREF_UPLOAD_PIC";
    final String PREF_USE_EXTERNAL_BARCODE_SCANNER = "PREF_USE_EXTERNAL_BARCODE_SCANNER";
    final String PREF_LAST_VERSION_STRINGTABLE_SYNC = "PREF_LAST_VERSION_STRINGTABLE_SYNC";
    final String PREF_IS_FIRST_LAUNCH = "PREF_IS_FIRST_LAUNCH";
    /**
     * Read into mobileToken and written by saveEncrypted, but migrateToEncrypted does not copy it,
     * so a migrated file starts without a token.
     */
    final String PREF_MOBILE_TOKEN = "PREF_MOBILE_TOKEN";

    /**
     * In-memory copies of the stored values. loadEncrypted fills them and saveEncrypted writes
     * them back, while setters change only these fields.
     */
    private String userId;
    private String phoneId;
    /**
     * Stays null when the file has no PREF_ENV_ID. In that case loadEncrypted leaves any earlier
     * value in place instead of clearing it.
     */
    private OBJEnv objEnv;
    private int activeLanguageId;
    private boolean useGps;
    private int pictureResolution;
    /**
     * Not null after a load, because loadEncrypted falls back to Branding.getDefaultBranding()
     * when no app name is stored.
     */
    private Branding activeBranding;
    private String appOption;
    private boolean useCameraPreview;
    private boolean useCameraPreviewAutoEnabled;
    private boolean useCameraTweak;
    private boolean useExternalBarcodeScanner;
    /**
     * Read from an int through ApplicationMode.parse and written back through toInt(), so
     * saveEncrypted needs it to be non-null.
     */
    private ApplicationMode applicationMode;
    private boolean alertNotification;
    private boolean taskNotification;
    private boolean editDevice;
    private boolean uploadPic;
    private String lastVersionStringtableSync;
    private String mobileToken;

    /**
     * Key passed to every EncryptedSharedPreferences.create call in this class; it is built once
     * in the constructor with the AES256_GCM scheme.
     */
    MasterKey masterKey;
    /**
     * Instance opened by the constructor. loadEncrypted and tryLoadLegacy read only this one, and
     * the other methods fall back to it when reopening the file throws.
     */
    private SharedPreferences securePreferences = null;

    /**
     * Order matters here. The file must be open before loadEncrypted runs, and tryLoadLegacy runs
     * last so that its legacy ids replace what loadEncrypted set.
     */
    public UserPreferencesManager() {
        try {
            masterKey = new MasterKey.Builder(SharedObjects.context())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            securePreferences = EncryptedSharedPreferences.create(SharedObjects.context(), "secret_shared_prefs", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

        } catch (Exception e) {
            // A file this phone's key can't open (restored from a backup, say) is started anew,
            // as on a first install.
            SharedObjects.context().getSharedPreferences("secret_shared_prefs", Context.MODE_PRIVATE).edit().clear().commit();
            // Second attempt on the file that was just cleared; the loadEncrypted call below
            // relies on one of the two attempts having set securePreferences.
            try {
                securePreferences = EncryptedSharedPreferences.create(SharedObjects.context(), "secret_shared_prefs", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (Exception e2) {
            }
        }

        loadEncrypted();

        tryLoadLegacy();
    }

    /**
     * Returns whatever instance SharedObjects holds, which may be a different object from one a
     * caller built with new.
     */
    public static UserPreferencesManager current() {
        return SharedObjects.getUserPreferences();
    }

    /**
     * Reopens the encrypted file on each call instead of keeping a field, so the result reflects
     * the last commit. An absent key counts as a first launch and returns true.
     */
    public boolean getFirstLaunch() {

        SharedPreferences preferences;
        try {
            preferences = EncryptedSharedPreferences.create(
                    SharedObjects.context(),
                    "secret_shared_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            // the file the constructor opened
            preferences = securePreferences;
        }

        return preferences.getBoolean(PREF_IS_FIRST_LAUNCH, true);
    }

    /**
     * Writes only the first-launch key, synchronously through commit(), and leaves all other
     * stored keys and the in-memory fields unchanged.
     */
    public void setFirstLaunch(boolean status) {

        SharedPreferences preferences;
        try {
            preferences = EncryptedSharedPreferences.create(
                    SharedObjects.context(),
                    "secret_shared_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            // the file the constructor opened
            preferences = securePreferences;
        }

        SharedPreferences.Editor securePreferencesEditor = preferences.edit();

        securePreferencesEditor.putBoolean(PREF_IS_FIRST_LAUNCH, status);

        securePreferencesEditor.commit();

    }

    /**
     * Copies every known key from the plain file into the encrypted one, then empties the plain
     * file and reloads the fields. A key missing from the plain file is written with the default
     * that loadEncrypted uses, so it overwrites whatever the encrypted file held for it.
     */
    public void migrateToEncrypted() {
        SharedPreferences migratePreferences = SharedObjects.context().getSharedPreferences(INFOWIRE_PREFERENCES, Context.MODE_PRIVATE);
        // Once migrated the plain file is empty; copying it again would wipe the encrypted values.
        if (migratePreferences.getAll().isEmpty())
            return;

        SharedPreferences preferences;
        try {
            preferences = EncryptedSharedPreferences.create(
                    SharedObjects.context(),
                    "secret_shared_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            // the file the constructor opened
            preferences = securePreferences;
        }

        SharedPreferences.Editor securePreferencesEditor = preferences.edit();

        // Defaults mirror loadEncrypted: language -1, picture resolution 2, app option "Q", edit
        // device and upload pic true, and the remaining flags false.
        securePreferencesEditor.putString(PREF_USERID, migratePreferences.getString(PREF_USERID, null));
        securePreferencesEditor.putString(PREF_PHONEID, migratePreferences.getString(PREF_PHONEID, null));
        securePreferencesEditor.putInt(PREF_ACTIVE_LANGUAGE_ID, migratePreferences.getInt(PREF_ACTIVE_LANGUAGE_ID, -1));
        securePreferencesEditor.putInt(PREF_PICTURE_RESOLUTION, migratePreferences.getInt(PREF_PICTURE_RESOLUTION, 2));
        securePreferencesEditor.putString(PREF_APPOPTION, migratePreferences.getString(PREF_APPOPTION, "Q"));
        // Camera defaults depend on the platform level. Below HONEYCOMB_MR2, preview is on and
        // tweak is off; at or above it, the reverse. On a current device with neither key stored,
        // preview becomes false and tweak true.
        securePreferencesEditor.putBoolean(PREF_USECAMERAPREVIEW, migratePreferences.getBoolean(PREF_USECAMERAPREVIEW, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2));
        securePreferencesEditor.putBoolean(PREF_USECAMERATWEAK, migratePreferences.getBoolean(PREF_USECAMERATWEAK, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2));
        securePreferencesEditor.putBoolean(PREF_ALERT_NOTIFICATION, migratePreferences.getBoolean(PREF_ALERT_NOTIFICATION, false));
        securePreferencesEditor.putBoolean(PREF_ISUSECAMERAPREVIEWAUTOENABLED, migratePreferences.getBoolean(PREF_ISUSECAMERAPREVIEWAUTOENABLED, false));
        securePreferencesEditor.putBoolean(PREF_TASK_NOTIFICATION, migratePreferences.getBoolean(PREF_TASK_NOTIFICATION, false));
        securePreferencesEditor.putBoolean(PREF_EDIT_DEVICE, migratePreferences.getBoolean(PREF_EDIT_DEVICE, true));
        securePreferencesEditor.putBoolean(PREF_UPLOAD_PIC, migratePreferences.getBoolean(PREF_UPLOAD_PIC, true));
        securePreferencesEditor.putBoolean(PREF_USE_EXTERNAL_BARCODE_SCANNER, migratePreferences.getBoolean(PREF_USE_EXTERNAL_BARCODE_SCANNER, false));
        // The stored int goes through parse and back through toInt, so the migrated value is
        // whatever toInt gives for the parsed mode, not necessarily the raw int.
        securePreferencesEditor.putInt(PREF_APPLICATION_MODE, ApplicationMode.parse(migratePreferences.getInt(PREF_APPLICATION_MODE, 0)).toInt());
        securePreferencesEditor.putString(PREF_LAST_VERSION_STRINGTABLE_SYNC, migratePreferences.getString(PREF_LAST_VERSION_STRINGTABLE_SYNC, null));

        // Env and branding keys are copied one by one even when null, unlike saveEncrypted, which
        // skips a whole group when objEnv or activeBranding is null.
        securePreferencesEditor.putString(PREF_ENV_ID, migratePreferences.getString(PREF_ENV_ID, null));
        securePreferencesEditor.putString(PREF_ENV_NAME, migratePreferences.getString(PREF_ENV_NAME, null));
        securePreferencesEditor.putString(PREF_ENV_URLWAP, migratePreferences.getString(PREF_ENV_URLWAP, null));
        securePreferencesEditor.putString(PREF_ENV_URLUPDATE, migratePreferences.getString(PREF_ENV_URLUPDATE, null));
        securePreferencesEditor.putString(PREF_ENV_URLWS, migratePreferences.getString(PREF_ENV_URLWS, null));
        securePreferencesEditor.putString(PREF_ENV_UPLOADPICS, migratePreferences.getString(PREF_ENV_UPLOADPICS, null));
        securePreferencesEditor.putString(PREF_ENV_SITETOOL, migratePreferences.getString(PREF_ENV_SITETOOL, null));

        securePreferencesEditor.putString(PREF_APPNAME, migratePreferences.getString(PREF_APPNAME, null));
        securePreferencesEditor.putString(PREF_FROMCOLOR, migratePreferences.getString(PREF_FROMCOLOR, null));
        securePreferencesEditor.putString(PREF_TOCOLOR, migratePreferences.getString(PREF_TOCOLOR, null));
        securePreferencesEditor.putString(PREF_LOGOPIC, migratePreferences.getString(PREF_LOGOPIC, null));

        securePreferencesEditor.putBoolean(PREF_USE_GPS, migratePreferences.getBoolean(PREF_USE_GPS, false));

        // An exception thrown while building this edit stops the method before the plain file is
        // cleared, so the plain data stays available for another run.
        securePreferencesEditor.commit();

        migratePreferences.edit().clear().commit();

        // Reloads the fields from the encrypted file, which discards in-memory changes not yet
        // saved.
        loadEncrypted();
    }

    /**
     * Acts only when the encrypted file has neither a mobile token nor a phone id, as on a fresh
     * install or after the constructor has cleared an unreadable file.
     */
    public void tryLoadLegacy() {

        String mobileToken = securePreferences.getString(PREF_MOBILE_TOKEN, null);
        String phoneId = securePreferences.getString(PREF_PHONEID, null);

        if (mobileToken == null && phoneId == null) {

            SharedPreferences tryLoadLegacyPreferences = SharedObjects.context().getSharedPreferences(INFOWIRE_PREFERENCES, Context.MODE_PRIVATE);

            // Only userId and phoneId are taken from the legacy file, where it holds them, and
            // they are held in memory only. They reach the encrypted store on the next
            // saveEncrypted, and the plain file is left untouched.
            this.userId = tryLoadLegacyPreferences.getString(PREF_USERID, this.userId);
            this.phoneId = tryLoadLegacyPreferences.getString(PREF_PHONEID, this.phoneId);

        }

    }

    /**
     * Replaces the scalar fields from securePreferences, using fixed defaults for absent keys.
     * objEnv and activeBranding are rebuilt only when their leading key, PREF_ENV_ID or
     * PREF_APPNAME, is present.
     */
    public void loadEncrypted() {

        this.userId = securePreferences.getString(PREF_USERID, null);
        this.phoneId = securePreferences.getString(PREF_PHONEID, null);
        this.activeLanguageId = securePreferences.getInt(PREF_ACTIVE_LANGUAGE_ID, -1);
        this.useGps = securePreferences.getBoolean(PREF_USE_GPS, false);
        this.applicationMode = ApplicationMode.parse(securePreferences.getInt(PREF_APPLICATION_MODE, 0));
        this.alertNotification = securePreferences.getBoolean(PREF_ALERT_NOTIFICATION, false);
        this.taskNotification = securePreferences.getBoolean(PREF_TASK_NOTIFICATION, false);
        this.editDevice = securePreferences.getBoolean(PREF_EDIT_DEVICE, true);
        this.uploadPic = securePreferences.getBoolean(PREF_UPLOAD_PIC, true);
        this.lastVersionStringtableSync = securePreferences.getString(PREF_LAST_VERSION_STRINGTABLE_SYNC, null);
        this.useExternalBarcodeScanner = securePreferences.getBoolean(PREF_USE_EXTERNAL_BARCODE_SCANNER, false);
        this.mobileToken = securePreferences.getString(PREF_MOBILE_TOKEN, null);

        // Platform-dependent defaults, used only when the keys are absent. Below API level
        // HONEYCOMB_MR2, preview is true and tweak false; otherwise preview is false and tweak
        // true.
        boolean useCameraTweak = true;
        boolean useCameraPreview = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
            useCameraPreview = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
            useCameraTweak = false;

        this.setUseCameraTweak(securePreferences.getBoolean(PREF_USECAMERATWEAK, useCameraTweak));
        this.setUseCameraPreview(securePreferences.getBoolean(PREF_USECAMERAPREVIEW, useCameraPreview));
        this.setUseCameraPreviewAutoEnabled(securePreferences.getBoolean(PREF_ISUSECAMERAPREVIEWAUTOENABLED, false));
        this.setPictureResolution(securePreferences.getInt(PREF_PICTURE_RESOLUTION, 2));

        // Only PREF_ENV_ID decides whether an environment is built; the other env fields can still
        // come back null.
        if (securePreferences.getString(PREF_ENV_ID, null) != null) {
            this.objEnv = new OBJEnv();

            this.objEnv.envId = securePreferences.getString(PREF_ENV_ID, null);
            this.objEnv.name = securePreferences.getString(PREF_ENV_NAME, null);
            this.objEnv.urlWap = securePreferences.getString(PREF_ENV_URLWAP, null);
            this.objEnv.urlUpdate = securePreferences.getString(PREF_ENV_URLUPDATE, null);
            this.objEnv.urlWS = securePreferences.getString(PREF_ENV_URLWS, null);
            this.objEnv.urlUploadPics = securePreferences.getString(PREF_ENV_UPLOADPICS, null);
            this.objEnv.urlSiteTool = securePreferences.getString(PREF_ENV_SITETOOL, null);
        }

        // Without a stored app name, the default branding is used even if colour or logo keys
        // exist.
        if (securePreferences.getString(PREF_APPNAME, null) != null) {
            this.activeBranding = new Branding();

            this.activeBranding.appName = securePreferences.getString(PREF_APPNAME, null);
            this.activeBranding.setFromColor(securePreferences.getString(PREF_FROMCOLOR, null));
            this.activeBranding.setToColor(securePreferences.getString(PREF_TOCOLOR, null));
            this.activeBranding.LogoPic = securePreferences.getString(PREF_LOGOPIC, null);
        }else{
            // activeBranding is then non-null, so the next saveEncrypted writes this default
            // branding into the file, and later loads read it back from there.
            this.activeBranding = Branding.getDefaultBranding();
        }

        this.appOption = securePreferences.getString(PREF_APPOPTION, "Q");

    }

    /**
     * Writes every field in one commit to a freshly opened instance of the same file. Setters take
     * effect on disk only through this call.
     */
    public void saveEncrypted() {
        SharedPreferences preferences;
        try {
            preferences = EncryptedSharedPreferences.create(
                    SharedObjects.context(),
                    "secret_shared_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            // the file the constructor opened
            preferences = securePreferences;
        }

        SharedPreferences.Editor securePreferencesEditor = preferences.edit();

        securePreferencesEditor.putString(PREF_USERID, userId);
        securePreferencesEditor.putString(PREF_PHONEID, phoneId);
        securePreferencesEditor.putInt(PREF_ACTIVE_LANGUAGE_ID, activeLanguageId);
        securePreferencesEditor.putInt(PREF_PICTURE_RESOLUTION, pictureResolution);
        securePreferencesEditor.putString(PREF_APPOPTION, appOption);
        securePreferencesEditor.putBoolean(PREF_USECAMERAPREVIEW, this.isUseCameraPreview());
        securePreferencesEditor.putBoolean(PREF_ISUSECAMERAPREVIEWAUTOENABLED, this.isUseCameraPreviewAutoEnabled());
        securePreferencesEditor.putBoolean(PREF_USECAMERATWEAK, this.isUseCameraTweak());
        securePreferencesEditor.putBoolean(PREF_ALERT_NOTIFICATION, alertNotification);
        securePreferencesEditor.putBoolean(PREF_TASK_NOTIFICATION, taskNotification);
        securePreferencesEditor.putBoolean(PREF_EDIT_DEVICE, editDevice);
        securePreferencesEditor.putBoolean(PREF_UPLOAD_PIC, uploadPic);
        securePreferencesEditor.putBoolean(PREF_USE_EXTERNAL_BARCODE_SCANNER, useExternalBarcodeScanner);
        // Throws NullPointerException if applicationMode was set to null, and nothing is committed
        // in that case.
        securePreferencesEditor.putInt(PREF_APPLICATION_MODE, applicationMode.toInt());
        securePreferencesEditor.putString(PREF_LAST_VERSION_STRINGTABLE_SYNC, lastVersionStringtableSync);
        // Throws NullPointerException when SharedObjects returns no instance, which ends the save
        // before commit.
        Objects.requireNonNull(current());
        securePreferencesEditor.putString(PREF_MOBILE_TOKEN, mobileToken);

        // When objEnv is null the env keys are left untouched, so previously stored env values
        // survive the save.
        if (this.objEnv != null) {
            securePreferencesEditor.putString(PREF_ENV_ID, this.objEnv.envId);
            securePreferencesEditor.putString(PREF_ENV_NAME, this.objEnv.name);
            securePreferencesEditor.putString(PREF_ENV_URLWAP, this.objEnv.urlWap);
            securePreferencesEditor.putString(PREF_ENV_URLUPDATE, this.objEnv.urlUpdate);
            securePreferencesEditor.putString(PREF_ENV_URLWS, this.objEnv.urlWS);
            securePreferencesEditor.putString(PREF_ENV_UPLOADPICS, this.objEnv.urlUploadPics);
            securePreferencesEditor.putString(PREF_ENV_SITETOOL, this.objEnv.urlSiteTool);
        }

        // Same rule for branding. After a load activeBranding is non-null, so this group is
        // skipped only if a caller has set it to null.
        if (this.activeBranding != null) {
            securePreferencesEditor.putString(PREF_APPNAME, this.activeBranding.appName);
            securePreferencesEditor.putString(PREF_FROMCOLOR, this.activeBranding.getFromColor());
            securePreferencesEditor.putString(PREF_TOCOLOR, this.activeBranding.getToColor());
            securePreferencesEditor.putString(PREF_LOGOPIC, this.activeBranding.LogoPic);
        }

        securePreferencesEditor.putBoolean(PREF_USE_GPS, this.useGps);

        // commit() writes synchronously rather than in the background, and it covers every put
        // above as one batch.
        securePreferencesEditor.commit();
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public OBJEnv getObjEnv() {
        return objEnv;
    }

    /**
     * Changes memory only. Setting null does not erase the stored environment, because
     * saveEncrypted then skips the env keys.
     */
    public void setObjEnv(OBJEnv objEnv) {
        this.objEnv = objEnv;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getActiveLanguageId() {
        return activeLanguageId;
    }

    public void setActiveLanguageId(int activeLanguageId) {
        this.activeLanguageId = activeLanguageId;
    }

    public boolean isUseGps() {
        return useGps;
    }

    public void setUseGps(boolean useGps) {
        this.useGps = useGps;
    }

    public int getPictureResolution() {
        return pictureResolution;
    }

    /**
     * No range check is made here; any int is kept and saved as given.
     */
    public void setPictureResolution(int pictureResolution) {
        this.pictureResolution = pictureResolution;
    }

    public Branding getActiveBranding() {
        return activeBranding;
    }

    /**
     * Setting null keeps the stored branding on the next save, and the next load still yields a
     * non-null branding.
     */
    public void setActiveBranding(Branding activeBranding) {
        this.activeBranding = activeBranding;
    }

    public String getAppOption() {
        return appOption;
    }

    public void setAppOption(String appOption) {
        this.appOption = appOption;
    }

    public boolean isUseCameraPreview() {
        return useCameraPreview;
    }

    public void setUseCameraPreview(boolean useCameraPreview) {
        this.useCameraPreview = useCameraPreview;
    }

    public boolean isUseCameraPreviewAutoEnabled() {
        return useCameraPreviewAutoEnabled;
    }

    public void setUseCameraPreviewAutoEnabled(boolean useCameraPreviewAutoEnabled) {
        this.useCameraPreviewAutoEnabled = useCameraPreviewAutoEnabled;
    }

    public boolean isUseCameraTweak() {
        return useCameraTweak;
    }

    public void setUseCameraTweak(boolean useCameraTweak) {
        this.useCameraTweak = useCameraTweak;
    }

    public boolean isUseExternalBarcodeScanner() {
        return useExternalBarcodeScanner;
    }

    public void setUseExternalBarcodeScanner(boolean useExternalBarcodeScanner) {
        this.useExternalBarcodeScanner = useExternalBarcodeScanner;
    }

    public ApplicationMode getApplicationMode() {
        return applicationMode;
    }

    /**
     * Must not be null when saveEncrypted runs, since the save calls toInt() on it.
     */
    public void setApplicationMode(ApplicationMode applicationMode) {
        this.applicationMode = applicationMode;
    }

    public boolean isAlertNotification() {
        return alertNotification;
    }

    public void setAlertNotification(boolean alertNotification) {
        this.alertNotification = alertNotification;
    }

    public boolean isTaskNotification() {
        return taskNotification;
    }

    public void setTaskNotification(boolean taskNotification) {
        this.taskNotification = taskNotification;
    }

    public boolean isEditDevice() {
        return editDevice;
    }

    public void setEditDevice(boolean editDevice) {
        this.editDevice = editDevice;
    }

    public boolean isUploadPic() {
        return uploadPic;
    }

    public void setUploadPic(boolean uploadPic) {
        this.uploadPic = uploadPic;
    }

    public String getLastVersionStringtableSync() {
        return lastVersionStringtableSync;
    }

    public void setLastVersionStringtableSync(String lastVersionStringtableSync) {
        this.lastVersionStringtableSync = lastVersionStringtableSync;
    }

    public String getMobileToken() {
        return mobileToken;
    }

    /**
     * Once a token is saved, tryLoadLegacy skips the legacy file on later starts, since it checks
     * only for a stored token or phone id.
     */
    public void setMobileToken(String mobileToken) {
        this.mobileToken = mobileToken;
    }
}
