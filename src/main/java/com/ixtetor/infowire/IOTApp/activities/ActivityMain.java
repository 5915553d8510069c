/*
 * Runs the app's home screen, showing or hiding a fixed set of buttons based on the stored
 * application mode (quality or installation) and on whether a visit is open. Each button opens
 * another screen or starts a barcode scan. On every resume it reads the stored phone id, user id
 * and mobile token, then does one of three things: opens registration, runs a one-time password
 * check against the server, or calls init. init pins the mode from the app option, relabels the
 * screen and redraws it for the current visit state. Scan results return through onActivityResult
 * to processBarcode, which picks the next screen from the barcode type, the mode and whether the
 * scan was a check scan. One options menu serves both the menu key and the on-screen menu button,
 * offering version check, phone id, language, settings, picture upload or deletion for the open
 * visit, and a mode switch.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCheckList;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.Question;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.model.enums.ApplicationMode;
import com.ixtetor.infowire.IOTApp.service.APICallGetTaskCount;
import com.ixtetor.infowire.IOTApp.service.APICallGetVersion;
import com.ixtetor.infowire.IOTApp.service.APICallHasPassword;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.FinishingAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.GPSManagerNew;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Most state lives outside the activity, in UserPreferencesManager, SharedObjects and the current
 * Visit. The activity reads that state and redraws, so changes made on child screens show up when
 * onResume runs again after they close.
 */
public class ActivityMain extends ActivityBase {


    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so each
     * value must stay distinct from the others and from REQUESTCODE_UPLOAD_PICTURES.
     */
    final int REQUESTCODE_SETPHONEID = 1;
    final int REQUESTCODE_SETLANGUAGE = 2;
    final int REQUESTCODE_BARCODE = 3;
    final int REQUESTCODE_BARCODE_ADDMODE = 4;
    final int REQUESTCODE_BARCODE_CHECK = 5;
    final int REQUESTCODE_SETPASSWORD = 6;
    final int REQUESTCODE_GETPERMISSIONS = 7;
    /**
     * Used only for the picture upload screen, and only a result of
     * ActivityUploadPictures.RESULT_ERROR is acted on.
     */
    static final int REQUESTCODE_UPLOAD_PICTURES = 1003;

    private boolean handledIntent = false;


    // Controls
    private Button btnClient, btnBarcode, btnAddBarcode, btnCloseVisit, btnSites, btnTasks, btnCheck, btnAlerts;
    private Button btnServer;
    private Button btnServerForInstallation;
    private ImageButton btnMenu;
    private TextView lblVersion, lblBarcodesCount;
    private TextView lblAppName;
    private ImageView imgViewLogo;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays, and it is
        // applied before the layout is inflated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);




        setContentView(R.layout.activity_main);

        // All views are looked up before setTitles and the click listeners below, because both
        // dereference these fields.
        btnClient = (Button) findViewById(R.id.btnClient);
        btnBarcode = (Button) findViewById(R.id.btnBarcode);
        btnCloseVisit = (Button) findViewById(R.id.btnCloseVisit);
        lblVersion = (TextView) findViewById(R.id.txtViewVersion);
        lblBarcodesCount = (TextView) findViewById(R.id.txtBarcodesCount);
        lblAppName = (TextView) findViewById(R.id.textViewAppName);

        btnTasks = (Button) findViewById(R.id.btnTasks);
        btnSites = (Button) findViewById(R.id.btnSites);
        btnAddBarcode = (Button) findViewById(R.id.btnAddBarcode);
        btnCheck = (Button) findViewById(R.id.btnCheck);
        btnAlerts = (Button) findViewById(R.id.btnAlerts);
        imgViewLogo = (ImageView) findViewById(R.id.imgLogo);



        btnServer = (Button) findViewById(R.id.btnServer);
        btnServerForInstallation = (Button) findViewById(R.id.btnServerForInstallation);

        btnMenu = (ImageButton) findViewById(R.id.btnMenu);

        // Labels are applied here for the first draw and again from init on each resume that
        // reaches it, so text from a refreshed string table appears when the user returns to this
        // screen.
        setTitles();

        btnClient.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityMain.this, ActivityClientsList.class);
                startActivity(intent);
            }
        });


        // Sites, close visit and add-barcode are shown only in quality mode with an open visit, so
        // these handlers assume that context.
        btnSites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMain.this, ActivitySitesList.class);
                startActivity(intent);
            }
        });


        // The same button has two roles, and setTitles and setVisitState give it the matching
        // label and enabled state for the current mode.
        btnAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In installation mode this button scans a checkpoint for its alerts instead of
                // opening the alerts list; the Check button is the check-scan entry.
                if (isModeQuality() == true) {
                    Intent intent = new Intent(ActivityMain.this, ActivityAlertsList.class);
                    startActivity(intent);
                } else {
                    doScanBarcode(StringTableManager.stringForCode("IP1002"), REQUESTCODE_BARCODE);
                }

            }
        });

        // A normal scan uses REQUESTCODE_BARCODE, the only scan path whose captured image is
        // passed on to processBarcode.
        btnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // barcode pushed
                doScanBarcode(StringTableManager.stringForCode("IP1002"), REQUESTCODE_BARCODE);

            }
        });

        btnCloseVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMain.this, ActivityCloseVisit.class);
                startActivity(intent);
            }
        });


        btnTasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMain.this, ActivityTaskList.class);
                startActivity(intent);
            }
        });

        // Only one of the two server buttons is visible at a time, depending on the mode, and both
        // open the same portal, which picks its screen name from the mode.
        btnServer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openServer();
            }
        });
        btnServerForInstallation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openServer();
            }
        });

        // The add scan and the check scan both come back through processBarcode in check mode,
        // without the scan image.
        btnAddBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                doScanBarcode(StringTableManager.stringForCode("SC4005"), REQUESTCODE_BARCODE_ADDMODE);
            }
        });

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doScanBarcode(StringTableManager.stringForCode("IP1002"), REQUESTCODE_BARCODE_CHECK);
            }
        });


        // The menu button is looked up again and wired only if the current layout contains it, and
        // showMenu anchors its popup to btnMenu.
        if(findViewById(R.id.btnMenu)!=null){
            findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMenu();
                }
            });
        }




        // Firebase is initialized before the push manager is asked for a token.
        FirebaseApp.initializeApp(this);
        SharedObjects.getPushManager().retrieveToken();

        // On devices from one manufacturer, camera preview is switched on once and the auto flag
        // is saved with it. On later launches this block is skipped while the auto flag reads
        // true, so a preview setting the user changes afterwards is not overwritten.
        if(Build.MANUFACTURER.toLowerCase().contains("samsung") &&
                !UserPreferencesManager.current().isUseCameraPreviewAutoEnabled()) {
            UserPreferencesManager.current().setUseCameraPreviewAutoEnabled(true);
            UserPreferencesManager.current().setUseCameraPreview(true);
            UserPreferencesManager.current().saveEncrypted();
        }

        // The string table is refreshed only if the manager decides it is due. The empty callback
        // redraws nothing here, so any new strings appear at the next setTitles.
        SharedObjects.getStringTableManager().refreshAutomaticllyIfNeeded(this, new Runnable() {
            @Override
            public void run() {
            }
        });

        // Runtime permissions exist from API 23. Levels 23 to 28 also ask for external storage,
        // while Q and above ask only for camera and location. Below 23 nothing is requested
        // because permissions are granted at install.
        if (android.os.Build.VERSION.SDK_INT >= 23 && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 1);
        }
    }

    /**
     * Shows the options menu as a popup under the menu button, filled by the same
     * onPrepareOptionsMenu that builds the regular options menu.
     */
    private void showMenu() {

        PopupMenu popupMenu = new PopupMenu(this, btnMenu);
        Menu menu = popupMenu.getMenu();

        // onPrepareOptionsMenu clears the menu first, so the popup gets exactly the current items
        // and no duplicates.
        onPrepareOptionsMenu(menu);

        // Reflection turns on icons for menu items when the menu is a MenuBuilder. A missing
        // method is ignored, leaving the menu without icons, while any other reflection failure is
        // rethrown as a RuntimeException.
        String menuBuilderClassName = menu.getClass().getSimpleName();
        if (menuBuilderClassName.equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException e) {

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }


        popupMenu.show();
    }

    /**
     * Applies the active branding (app name, an optional logo built from a text string, background
     * and text colors) and the button labels from the string table. setVisitState may later
     * overwrite the alerts label with a count.
     */
    private void setTitles() {

        lblAppName.setText(UserPreferencesManager.current().getActiveBranding().appName);


        String logoPic = UserPreferencesManager.current().getActiveBranding().LogoPic;
        if (logoPic != null) {
            imgViewLogo.setImageDrawable(Utils.drawableFromTextString(logoPic));
            imgViewLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        btnClient.setText(StringTableManager.stringForCode("PL1001"));
        btnCheck.setText(StringTableManager.stringForCode("PL1002"));
        btnBarcode.setText(StringTableManager.stringForCode("PM8024"));

        if (isModeQuality() == true) {
            btnAlerts.setText(StringTableManager.stringForCode("AD4018"));
        } else {
            btnAlerts.setText(StringTableManager.stringForCode("ML4000"));
        }
        btnCloseVisit.setText(StringTableManager.stringForCode("AD1002"));
        btnTasks.setText(StringTableManager.stringForCode("AD1040"));
        btnSites.setText(StringTableManager.stringForCode("AD1006"));
        btnAddBarcode.setText(StringTableManager.stringForCode("AD4016"));
        btnServer.setText(StringTableManager.stringForCode("ML1001"));
        if (btnServerForInstallation != null)
            btnServerForInstallation.setText(StringTableManager.stringForCode("ML1001"));

        // The top and bottom bars share the branding background color, and the version, barcode
        // count and app name labels share its text color.
        findViewById(R.id.layoutTop).setBackgroundColor(UserPreferencesManager.current().getActiveBranding().getFromColorValue());
        findViewById(R.id.layoutBottom).setBackgroundColor(UserPreferencesManager.current().getActiveBranding().getFromColorValue());
        lblVersion.setTextColor(UserPreferencesManager.current().getActiveBranding().getTextColorValue());
        lblBarcodesCount.setTextColor(UserPreferencesManager.current().getActiveBranding().getTextColorValue());
        ((TextView) findViewById(R.id.textViewAppName)).setTextColor(UserPreferencesManager.current().getActiveBranding().getTextColorValue());

    }

    /**
     * Chooses one of three layouts: quality mode with an open visit, quality mode without one, or
     * installation mode. Each branch sets the visibility of all eight main buttons, so switching
     * layouts leaves no button from the previous one showing.
     */
    private void setVisitState() {

        if (UserPreferencesManager.current().getApplicationMode() == ApplicationMode.quality) {

            btnServerForInstallation.setVisibility(View.GONE);
            btnServer.setVisibility(View.VISIBLE);
            if (Visit.hasOpenVisit()) {

                String versionString = StringTableManager.stringForCode("PM8008");
                // The {0} placeholder is replaced with the open visit's id, so visit 57 shows the
                // string with 57 in its place.
                versionString = versionString.replace("{0}", String.valueOf(Visit.current().visitId));

                lblVersion.setText(versionString);
                btnTasks.setVisibility(View.GONE);

                btnAlerts.setVisibility(View.VISIBLE);
                // With alerts present the label shows the count in parentheses, e.g. three alerts
                // give the label followed by (3), and the button is enabled. With none it shows
                // (0) and is disabled.
                if(Visit.current().getAlertsCount() > 0) {
                    btnAlerts.setText(StringTableManager.stringForCode("AD4018") + "(" + String.valueOf(Visit.current().getAlertsCount()) + ")");
                    btnAlerts.setEnabled(true);
                } else {
                    btnAlerts.setText(StringTableManager.stringForCode("AD4018") + "(0)");
                    btnAlerts.setEnabled(false);
                }
                // With app option "q" the alerts button is hidden with INVISIBLE, so it still
                // takes up its space in the layout.
                if (UserPreferencesManager.current().getAppOption().equalsIgnoreCase("q"))
                    btnAlerts.setVisibility(View.INVISIBLE);
                btnClient.setVisibility(View.GONE);
                btnSites.setVisibility(View.VISIBLE);
                btnAddBarcode.setVisibility(View.VISIBLE);
                btnCloseVisit.setVisibility(View.VISIBLE);
                btnCheck.setVisibility(View.GONE);
                btnBarcode.setVisibility(View.VISIBLE);

                lblBarcodesCount.setVisibility(View.VISIBLE);

                // getTasksCount is asynchronous, and its response updates the tasks button later
                // even though that button is hidden in this branch.
                getTasksCount();

                // Only barcodes marked isReported are counted. For example, four barcodes with two
                // reported fill {0} with 2, and zero reported shows the PM8012 string instead.
                int numBarcodes = 0;
                for (BarcodeData barcodeData : Visit.current().barcodes) {
                    if (barcodeData.isReported) {
                        numBarcodes++;
                    }
                }

                if (numBarcodes > 0) {
                    String s = StringTableManager.stringForCode("PM8011");
                    s = s.replace("{0}", String.valueOf(numBarcodes));
                    lblBarcodesCount.setText(s);
                } else {
                    String s = StringTableManager.stringForCode("PM8012");
                    lblBarcodesCount.setText(s);

                }

            } else {

                // Without a visit the version label shows the ML1002 string followed by the app's
                // versionName. If the package lookup fails, the label is left empty.
                try {
                    lblBarcodesCount.setVisibility(View.GONE);
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;


                    lblVersion.setText(StringTableManager.stringForCode("ML1002") + " " + version);
                } catch (NameNotFoundException e) {
                    lblVersion.setText("");
                }

                getTasksCount();
                btnTasks.setVisibility(View.VISIBLE);
                btnAlerts.setVisibility(View.GONE);
                btnClient.setVisibility(View.VISIBLE);
                btnSites.setVisibility(View.GONE);
                btnAddBarcode.setVisibility(View.GONE);
                btnCloseVisit.setVisibility(View.GONE);
                btnCheck.setVisibility(View.GONE);
                btnBarcode.setVisibility(View.VISIBLE);

            }

        } else {
            // Installation mode shows the installation server button in place of the regular one,
            // and hides the barcode counter.
            try {

                btnServerForInstallation.setVisibility(View.VISIBLE);
                btnServer.setVisibility(View.GONE);
                lblBarcodesCount.setVisibility(View.GONE);
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                lblVersion.setText(StringTableManager.stringForCode("ML1002") + " " + version);
            } catch (NameNotFoundException e) {
                lblVersion.setText("");
            }

            btnTasks.setVisibility(View.GONE);
            // The alerts button is always enabled here, because in this mode it starts a
            // checkpoint scan rather than opening a list.
            btnAlerts.setVisibility(View.VISIBLE);
            btnAlerts.setEnabled(true);

            btnClient.setVisibility(View.VISIBLE);
            btnSites.setVisibility(View.GONE);
            btnAddBarcode.setVisibility(View.GONE);
            btnCloseVisit.setVisibility(View.GONE);
            btnCheck.setVisibility(View.VISIBLE);
            btnBarcode.setVisibility(View.GONE);

        }
    }

    /**
     * Called from onResume once registration data is present, after a successful password setup,
     * and after a mode switch or a positive task count with an open visit.
     */
    public void init() {

        // App option "i" or "q" pins the mode, while any other option keeps the stored mode, which
        // the mode switch menu item can change. The preference is saved only when the mode
        // actually changes.
        if (UserPreferencesManager.current().getAppOption().equalsIgnoreCase("i")) {
            if (UserPreferencesManager.current().getApplicationMode() != ApplicationMode.installation) {
                UserPreferencesManager.current().setApplicationMode(ApplicationMode.installation);
                UserPreferencesManager.current().saveEncrypted();
            }
        }

        if (UserPreferencesManager.current().getAppOption().equalsIgnoreCase("q")) {
            if (UserPreferencesManager.current().getApplicationMode() != ApplicationMode.quality) {
                UserPreferencesManager.current().setApplicationMode(ApplicationMode.quality);
                UserPreferencesManager.current().saveEncrypted();
            }
        }


        setTitles();
        setVisitState();

        // Clears any installation data held in SharedObjects each time the home screen is
        // initialized.
        SharedObjects.setInstallationData(null);

    }

    /**
     * Handles only request code 1 from onCreate and checks only the first entry of grantResults. A
     * cancelled request arrives with empty arrays and also shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Location updates started in onResume are stopped before the default back handling finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {

        GPSManagerNew.current().stopGettingLocation();

        super.onBackPressed();
    }

    /**
     * A VISIT_ID_FOR_CREATE_TASK extra other than the -1 default forwards straight to the
     * create-task screen. For example, an extra of 42 starts ActivityCreateTask with 42.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        int visitId = intent.getIntExtra("VISIT_ID_FOR_CREATE_TASK", -1);

        if(visitId != -1) {
            Intent createTaskIntent = new Intent(ActivityMain.this, ActivityCreateTask.class);
            createTaskIntent.putExtra("VISIT_ID_FOR_CREATE_TASK", visitId);
            startActivity(createTaskIntent);
        }
    }

    /**
     * Chooses what to do each time the screen comes to the front, including after every child
     * screen closes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Visit.hasOpenVisit()) {
            // Location tracking runs only while a visit is open and the user has GPS enabled, and
            // onBackPressed stops it.
            if (UserPreferencesManager.current().isUseGps()) {
                GPSManagerNew.current().startGettingLocation(ActivityMain.this);
            }
        }

        // All three values null means first registration. Phone id and user id set with no token
        // means the password check. Every other combination, including partly filled ones such as
        // a phone id with no user id, goes straight to init.
        if (SharedObjects.getUserPreferences().getPhoneId() == null
                && SharedObjects.getUserPreferences().getUserId() == null
                && SharedObjects.getUserPreferences().getMobileToken() == null) {
            openPhoneIdScreen();
        } else if(SharedObjects.getUserPreferences().getPhoneId() != null
                && SharedObjects.getUserPreferences().getUserId() != null
                && SharedObjects.getUserPreferences().getMobileToken() == null) {
            checkHasPassword();
        } else {
            init();
        }
    }

    /**
     * Runs at most once while the first-launch flag is set. The flag is cleared before the request
     * so repeated onResume calls don't start duplicate calls. It is set back to true on "ERROR", on
     * a failed request or when the set-password screen is cancelled, so the next resume retries.
     * Responses other than the three handled strings are ignored.
     */
    public void checkHasPassword() {
        if (SharedObjects.getUserPreferences().getFirstLaunch()) {
            SharedObjects.getUserPreferences().setFirstLaunch(false);
            SharedObjects.getUserPreferences().migrateToEncrypted();

            APIParameters parameters = new APIParameters();
            parameters.put("userId", SharedObjects.getUserPreferences().getUserId());
            APICallHasPassword call = new APICallHasPassword();
            call.execute(this, parameters, new FinishingAPICallReceiver<String>() {
                @Override
                public void gotError(final Context context, int statusCode, final String errorMessage) {

                    SharedObjects.getUserPreferences().setFirstLaunch(true);
                    super.gotError(context, statusCode, errorMessage);
                }

                @Override
                public void gotResponse(ResponseStatus status, final String response) {
                    switch (response) {
                        // "YES" empties the stored user id and sends the user back to the phone id
                        // screen to register again.
                        case "YES":
                            SharedObjects.getUserPreferences().setUserId("");
                            SharedObjects.getUserPreferences().saveEncrypted();
                            openPhoneIdScreen();
                            break;
                        // "NO" opens the set-password screen, and its result is handled under
                        // REQUESTCODE_SETPASSWORD in onActivityResult.
                        case "NO":
                            Intent intent = new Intent(ActivityMain.this, ActivitySetPassword.class);
                            startActivityForResult(intent, REQUESTCODE_SETPASSWORD);
                            break;
                        case "ERROR":
                            showSimpleTextForm("Login failed, please contact system administrator");
                            SharedObjects.getUserPreferences().setFirstLaunch(true);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The hardware menu key opens the same popup as the menu button, and returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUESTCODE_SETPHONEID:

                // Cancelling registration closes this screen while the phone id or mobile token is
                // still missing.
                if (resultCode == RESULT_CANCELED) {
                    if (SharedObjects.getUserPreferences().getPhoneId() == null || SharedObjects.getUserPreferences().getMobileToken() == null)
                        finish();
                }
                // After successful registration the titles are reapplied, and onResume then runs
                // and routes the screen using the new values.
                if (resultCode == RESULT_OK) {
                    setTitles();
                }

                break;
            case REQUESTCODE_BARCODE:
                if (resultCode == RESULT_OK) {
                    // Only normal scans carry an image, read from the serializable extra as a byte
                    // array.
                    processBarcode(data.getStringExtra("SCAN_RESULT"), (byte[]) data.getSerializableExtra("SCAN_BITMAP"), false);
                }
                break;
            case REQUESTCODE_BARCODE_ADDMODE:
            // Add scans and check scans are handled the same way: check mode is on and no image is
            // passed.
            case REQUESTCODE_BARCODE_CHECK:
                if (resultCode == RESULT_OK) {
                    processBarcode(data.getStringExtra("SCAN_RESULT"), null, true);
                }
                break;

            case REQUESTCODE_UPLOAD_PICTURES:
                // Only the upload error result shows a message, and success or cancel returns
                // silently.
                if (resultCode == ActivityUploadPictures.RESULT_ERROR) {
                    showSimpleTextForm(StringTableManager.stringForCode("PM9102"));
                }

                break;

            // A successful password setup clears the first-launch flag and initializes the screen.
            // Cancelling sets the flag back, so the next resume runs checkHasPassword again.
            case REQUESTCODE_SETPASSWORD:
                if (resultCode == RESULT_OK) {
                   SharedObjects.getUserPreferences().setFirstLaunch(false);
                   init();
                }
                else {
                    SharedObjects.getUserPreferences().setFirstLaunch(true);
                }
                break;
        }
    }

    /**
     * Parses the scanned text and routes by barcode type. checkMode is true for add and check
     * scans, and scanImage is non-null only for normal scans. Any type or mode combination not
     * routed below shows the PM3001 message.
     */
    private void processBarcode(final String detectedBarcode, byte[] scanImage, boolean checkMode) {

        Barcode parsedBarcode = Barcode.parseRawBarcode(detectedBarcode);
        // A null parse result and the Unknown type are treated the same way, with the PM3001
        // message.
        if(parsedBarcode == null || parsedBarcode.type == Barcode.Type.Unknown) {

            showSimpleTextForm(StringTableManager.stringForCode("PM3001"));

        } else {
            switch (parsedBarcode.type) {

                case Checkpoint:
                    // Checkpoints open the alerts list in quality mode or for a non-check scan.
                    // Only an installation check scan opens the checklist, and the alerts button's
                    // scan in installation mode therefore lands on the alerts list.
                    if (isModeQuality() || !checkMode) {
                        Intent intent = new Intent(ActivityMain.this, ActivityAlertsList.class);
                        intent.putExtra("BARCODE", parsedBarcode);
                        startActivity(intent);
                    } else {
                        Intent checkListIntent = new Intent(ActivityMain.this, ActivityCheckList.class);
                        checkListIntent.putExtra("BARCODE", parsedBarcode);
                        startActivity(checkListIntent);
                    }
                    break;

                case Router:

                    // Routers are accepted only as installation check scans, which open the
                    // checklist.
                    if (isModeInstallation()) {
                        if (checkMode) {
                            Intent checkListIntent = new Intent(ActivityMain.this, ActivityCheckList.class);
                            checkListIntent.putExtra("BARCODE", parsedBarcode);
                            startActivity(checkListIntent);
                        } else {
                            Utils.showSimpleTextForm(ActivityMain.this, StringTableManager.stringForCode("PM3001"));
                        }
                    } else {
                        Utils.showSimpleTextForm(ActivityMain.this, StringTableManager.stringForCode("PM3001"));
                    }
                    break;

                case Normal:
                case Serial:
                    // Normal and serial barcodes are refused in installation mode, and a Normal
                    // barcode is also refused on a check scan. In quality mode a Serial check scan
                    // opens ActivityAddBarcode, while any non-check scan opens
                    // ActivityBarcodeVisit.
                    if(isModeInstallation()) {
                        Utils.showSimpleTextForm(ActivityMain.this, StringTableManager.stringForCode("PM3001"));
                        return;
                    }

                    if(checkMode && Barcode.Type.Normal == parsedBarcode.type) {
                        Utils.showSimpleTextForm(ActivityMain.this, StringTableManager.stringForCode("PM3001"));
                        return;
                    }

                    // For example, a quality-mode normal scan of a Serial barcode opens
                    // ActivityBarcodeVisit with the barcode, BARCODE_USED set to true and the scan
                    // image when one was captured.
                    Intent intent = new Intent(ActivityMain.this, (checkMode) ? ActivityAddBarcode.class : ActivityBarcodeVisit.class);
                    intent.putExtra("BARCODE", parsedBarcode);
                    intent.putExtra("BARCODE_USED", true);
                    if (scanImage != null) {
                        intent.putExtra("BARCODE_IMAGE", scanImage);
                    }
                    startActivity(intent);
                    break;

                default:
                    Utils.showSimpleTextForm(ActivityMain.this, StringTableManager.stringForCode("PM3001"));
                    break;
            }
        }
    }

    /**
     * Asks the server for the task count at the current timestamp. Errors are ignored, so the
     * tasks button keeps its previous label and state.
     */
    private void getTasksCount() {
        APIParameters parameters = new APIParameters();
        parameters.put("date", Utils.getTimeStamp());

        APICallGetTaskCount apiCall = new APICallGetTaskCount();
        apiCall.execute(this, parameters, new SimpleAPICallReceiver<String>() {
            @Override
            public void gotError(final Context context, int statusCode, final String errorMessage) {
            }

            @Override
            public void gotResponse(ResponseStatus status, String response) {
                // The raw response is shown in parentheses after the tasks label, so a "*"
                // response appears as is.
                btnTasks.setText(StringTableManager.stringForCode("AD1040") + " (" + response + ")");

                // The equals check runs before parseInt, so "*" is never parsed. "*" or zero
                // disables the button. A positive count enables it and, if a visit is open,
                // removes the current visit and reinitializes the screen.
                if (!response.equals("*") && Integer.parseInt(response) > 0) {
                    btnTasks.setEnabled(true);

                    if(Visit.hasOpenVisit()) {
                        Visit.removeCurrentVisit();
                        init();
                    }
                } else {
                    btnTasks.setEnabled(false);
                }

            }
        });

    }




    /**
     * Applies the same reflective icon switch as showMenu, here to the action bar menu when it
     * opens.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {

            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Rebuilds the menu on every call, because its items depend on the open visit, the mode and
     * the app option. Each click listener returns false, leaving the click unconsumed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.clear();

        MenuItem item;
        // The version item asks the server for the latest version and compares it with the
        // installed one in checkVersion.
        item = menu.add(StringTableManager.stringForCode("ML1002"));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                checkVersion();

                return false;
            }
        }).setIcon(R.drawable.icon_update);

        item = menu.add(StringTableManager.stringForCode("NV5000"));

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // when a visit is open, we don't allow editing these details
                if (Visit.hasOpenVisit()) {

                    Utils.showSimpleTextForm(ActivityMain.this, StringTableManager.stringForCode("PM8013"));
                } else {
                    openPhoneIdScreen();
                }

                return false;
            }
        }).setIcon(R.drawable.icon_mobile_id);

        // The language screen is started for a result, but nothing here acts on it. The relabeling
        // comes from init when onResume runs afterwards.
        item = menu.add(StringTableManager.stringForCode("ML1005"));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                Intent intent = new Intent(ActivityMain.this, ActivitySetLanguage.class);
                startActivityForResult(intent, REQUESTCODE_SETLANGUAGE);

                return false;
            }
        }).setIcon(R.drawable.icon_language);

        // add settings menu item

        item = menu.add(StringTableManager.stringForCode("ML1006"));

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Settings are blocked while a visit is open, the same rule the phone id item
                // applies.
                if (Visit.hasOpenVisit()) {
                    Utils.showSimpleTextForm(ActivityMain.this, StringTableManager.stringForCode("PM8014"));
                } else {
                    Intent intent = new Intent(ActivityMain.this, ActivitySettings.class);
                    startActivity(intent);
                }

                return false;

            }
        }).setIcon(R.drawable.icon_settings);

        // Picture upload and local picture deletion are offered only in quality mode.
        if(isModeQuality()) {

            item = menu.add(StringTableManager.stringForCode("AD9100"));

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    // The upload screen opens only after the user confirms, and its error result
                    // is handled under REQUESTCODE_UPLOAD_PICTURES.
                    Utils.confirm(ActivityMain.this, StringTableManager.stringForCode("AD9100"), StringTableManager.stringForCode("PM9101"), new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ActivityMain.this, ActivityUploadPictures.class);
                            intent.putExtra("TITLE", StringTableManager.stringForCode("SC2022"));

                            startActivityForResult(intent, REQUESTCODE_UPLOAD_PICTURES);
                        }
                    });

                    return false;
                }
            }).setIcon(R.drawable.icon_server)
                    .setEnabled(Visit.hasOpenVisit() && Visit.current().getNumberOfLocalPictures() > 0);

            item = menu.add(StringTableManager.stringForCode("AD9203"));

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    Utils.confirm(ActivityMain.this, StringTableManager.stringForCode("AD9203"), StringTableManager.stringForCode("PM9111"), new Runnable() {
                        @Override
                        public void run() {
                            // For each barcode of the open visit, deletes the local files of the
                            // scan image, the pictures and the answer pictures, and drops the
                            // references to them. Pictures not marked local are kept.
                            for (final BarcodeData barcodeData : Visit.current().barcodes) {

                                if (barcodeData.barcodeScanImage != null && barcodeData.barcodeScanImage.isLocal()) {
                                    barcodeData.barcodeScanImage.removeLocalFile();
                                    barcodeData.barcodeScanImage = null;
                                }

                                // Local pictures are collected first and removed afterwards,
                                // because removing from the list inside its for-each loop would
                                // throw ConcurrentModificationException on the standard
                                // collections.
                                ArrayList<Picture> deletedImages = new ArrayList<>();
                                for (Picture picture : barcodeData.pictures) {
                                    if(picture.isLocal()) {
                                        deletedImages.add(picture);
                                    }
                                }
                                for (Picture image : deletedImages) {
                                    image.removeLocalFile();
                                    barcodeData.pictures.remove(image);
                                }

                                for (Question question : barcodeData.questions) {
                                    if (question.answerPicture != null && question.answerPicture.isLocal()) {
                                        question.answerPicture.removeLocalFile();
                                        question.answerPicture = null;
                                    }
                                }
                            }
                            // The visit is saved once, after every barcode has been cleaned, and
                            // then the confirmation message is shown.
                            Visit.saveCurrent();
                            Utils.showSimpleTextForm(ActivityMain.this, StringTableManager.stringForCode("PM9112"));
                        }
                    });
                    return false;
                }
            }).setIcon(R.drawable.ic_action_delete_pictures).setEnabled(Visit.hasOpenVisit() && Visit.current().getNumberOfLocalPictures() > 0);
        }

        // The mode switch exists only with app option "b", since "i" and "q" pin the mode in init.
        // Its label and icon depend on the current mode.
        if (UserPreferencesManager.current().getAppOption().equalsIgnoreCase("b")) {
            item =
                    menu.add((isModeQuality() == true) ? StringTableManager.stringForCode("PM8020") : StringTableManager.stringForCode("PM8021"));

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    // Leaving quality mode is refused while a visit is open, while switching away
                    // from installation mode is always allowed.
                    if (isModeQuality() && Visit.hasOpenVisit()) {
                        Utils.showSimpleTextForm(ActivityMain.this, StringTableManager.stringForCode("PM8022"));
                    } else {
                        switchApplicationMode();
                    }

                    return false;
                }
            }).setIcon((isModeQuality() == true) ? R.drawable.icon_installation : R.drawable.icon_quality);

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The registration result is handled under REQUESTCODE_SETPHONEID, where cancelling without a
     * phone id or token closes this screen.
     */
    private void openPhoneIdScreen() {
        Intent intent = new Intent(ActivityMain.this, ActivitySetPhoneId.class);
        startActivityForResult(intent, REQUESTCODE_SETPHONEID);
    }


    /**
     * Opens the web portal through ACTION_VIEW. The URL is the environment's urlWap with
     * whitespace trimmed, then PhoneId, then the mobile token passed as UserId, then a quoted
     * ScreenName that differs between quality and installation mode.
     */
    public void openServer() {

        Uri myWebLink;


        if (isModeQuality()) {
            myWebLink =
                    Uri.parse(UserPreferencesManager.current().getObjEnv().urlWap.trim() + "?PhoneId=" +
                            UserPreferencesManager.current().getPhoneId() + "&UserId=" + UserPreferencesManager.current().getMobileToken() + "&ScreenName=\"Main_Screen\"");

        } else {
            myWebLink =
                    Uri.parse(UserPreferencesManager.current().getObjEnv().urlWap.trim() + "?PhoneId=" +
                            UserPreferencesManager.current().getPhoneId() + "&UserId=" + UserPreferencesManager.current().getMobileToken() + "&ScreenName=\"Main_Screen_Install\"");

        }


        Intent intent = new Intent(Intent.ACTION_VIEW, myWebLink);
        startActivity(intent);
    }


    /**
     * Toggles between the two modes, saves the preference and calls init. Because this is
     * reachable only with app option "b", init leaves the new mode in place and redraws for it.
     */
    private void switchApplicationMode() {

        if (UserPreferencesManager.current().getApplicationMode() == ApplicationMode.quality) {
            UserPreferencesManager.current().setApplicationMode(ApplicationMode.installation);
        } else {
            UserPreferencesManager.current().setApplicationMode(ApplicationMode.quality);
        }

        UserPreferencesManager.current().saveEncrypted();

        init();
    }


    /**
     * Shows an indeterminate progress dialog while the server version is fetched, and both
     * callbacks hide it before showing a result.
     */
    public void checkVersion() {
        final ProgressDialog progress = ProgressDialog.show(this, StringTableManager.stringForCode("ML1003"),
                StringTableManager.stringForCode("ML2003"), true);

        APICallGetVersion apiCall = new APICallGetVersion();

        apiCall.execute(this, null, new SimpleAPICallReceiver<Float>() {
            @Override
            public void gotError(final Context context, int statusCode, final String errorMessage) {
                // On any error only a generic failure message is shown, and no version comparison
                // is made.
                progress.hide();
                showSimpleTextForm(StringTableManager.stringForCode("ML1003"),
                        StringTableManager.stringForCode("PM2003"));
            }

            @Override
            public void gotResponse(ResponseStatus status, Float response) {

                progress.hide();
                // The installed versionName is parsed as a float and compared with the server's
                // value. For example, installed "1.4" with server 1.5 shows PM9103 with {0} set to
                // 1.5, and an equal or higher installed version shows ML2009. A versionName like
                // "1.4.2" fails to parse, so only a stack trace is printed and no message appears.
                try {
                    String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    float currentVerionFloat = Float.parseFloat(appVersion);

                    float serverVersionFloat = response;

                    if (currentVerionFloat < serverVersionFloat) {
                        showSimpleTextForm(StringTableManager.stringForCode("ML1002"),
                                StringTableManager.stringForCode("PM9103").replace("{0}", String.valueOf(response)));
                    } else {
                        showSimpleTextForm(StringTableManager.stringForCode("ML1002"),
                                StringTableManager.stringForCode("ML2009"));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }

            }

        });


    }

}
