package com.ralririo.mobiletech;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.FileProvider;

import com.marianhello.bgloc.sync.NotificationHelper;
import com.ralririo.workordercomm.CdmListener;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives work orders (CDMs) from one recognized third-party app and sends instrument results
 * back to it. Identity and the last CDM are kept in shared preferences, so they survive restarts.
 */
public class ThirdPartyAppCommsService extends Service {

    public static final String VIAVI_INIT_ACTION = "com.ralririo.mobiletech.INIT_COMMUNICATION_TO_VIAVI";

    public static final String WEB_VIEW_LOCAL_CONNECTION_ACTION = "com.ralririo.mobiletech.LOCAL_CONNECTION";

    public static final String DEPLOY_WORKFLOW_ACTION = "com.ralririo.mobiletech.DEPLOY_WORKFLOW";

    public static final String MY_PREFS_NAME = "VMT-TPACS";

    public static final String APPLICATION_ID_KEY = "applicationUuid";

    public static final String PACKAGE_NAME_KEY = "packageName";

    private static final String RESULT_ACTION = "com.ralririo.mobiletech.TEST_RESULT_METADATA";

    public static final String CDM_KEY = "cdmJson";

    public static final String TEST_RESULT_KEY = "testResult";

    public static final String LAST_CDM_SHARED_PREF = "lastCdmJSON";

    private static final Logger logger = Logger.getLogger("3rdPartyComs");

    private String m_packageName = "";

    private String m_applicationUuid = "";

    private ArrayList<JSONObject> queuedResults = new ArrayList<>();

    private boolean m_connecting = false;

    private JSONObject m_lastCdm = null;

    private CdmListener m_cdmListener = null;

    private static final String OTHER_APPLICATION_UUID = "bae4e80d-f9c5-46c3-9dff-5b7839588cbe";

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("ThirdPartyAppCommsService onCreate");

        loadPreferences();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            logger.info("ThirdPartyAppCommsService onStartCommand " + intent.getAction());

            NotificationHelper.registerServiceChannel(getApplicationContext());
            Notification notification = new NotificationHelper.NotificationFactory(getApplicationContext()).getNotification("Mobile Tech", "Handling Work Order", "", "", "purple");
            // The service goes to the foreground for the length of each command. The
            // stopForeground(true) at the end removes the notification again.
            startForeground(12, notification);

            // The package name extra must be present, but the UUID extra may be missing. A null
            // UUID with an empty package clears the stored identity.
            if (VIAVI_INIT_ACTION.equals(intent.getAction()) && intent.hasExtra(PACKAGE_NAME_KEY)) {
                String packageName = intent.getStringExtra(PACKAGE_NAME_KEY);
                String applicationUuid = intent.getStringExtra(APPLICATION_ID_KEY);
                try {
                    initializeApplicationIdentity(applicationUuid, packageName);
                } catch (IllegalArgumentException e) {
                    logger.warning("Refused identity of " + packageName + ": " + e.getMessage());
                }
            } else if (isOther() && DEPLOY_WORKFLOW_ACTION.equals(intent.getAction()) && intent.hasExtra(CDM_KEY)) {
                String cdmJSON = intent.getStringExtra(CDM_KEY);
                logger.info("ThirdPartyAppCommsService got CDM: " + cdmJSON);
                try {
                    // The CDM is persisted before listeners are told. If parsing fails, the
                    // previous CDM is kept and nothing is saved.
                    m_lastCdm = new JSONObject(cdmJSON);
                    SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putString(LAST_CDM_SHARED_PREF, m_lastCdm.toString());
                    editor.apply();
                    sendCdmBroadcast();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            stopForeground(true);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.info("onBind " + intent.getAction());

        return new LocalBinder();
    }

    /**
     * Method intended to be available to services or app components that bind to this service. It allows the input
     * JSON File to be sent to the client application via intent using the package name the application
     * published to this app.
     * @param jsonFile - result file in JSON format.
     */
    public void sendInstrumentFile(JSONObject jsonFile) {
        // With no published package name the result is dropped, not queued.
        if (!m_packageName.isEmpty()) {
            queuedResults.add(jsonFile);
            checkAndSendResults();
        }
    }

    /**
     * Method intended to be available to services or app components that bind to this service.
     */
    public JSONObject getLastCdm() {
        return this.m_lastCdm;
    }

    /**
     * Method intended to be available to services or app components that bind to this service.
     * @param cdmListener - anything that could be notified of changes in the CDM.
     */
    public void setCdmListener(CdmListener cdmListener) {
        this.m_cdmListener = cdmListener;
    }

    /**
     * Sends the queued results via intents when a recognized third party application has published itself.
     */
    private void checkAndSendResults() {
        // If the identity check fails, results stay queued and go out with the next successful
        // send.
        if (isOther()) {
            sendResultsViaIntent();
        }
    }

    /**
     * Loads the locally cached CDM and the identity of the published third party application.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

        // This restores the last CDM so subscribers get it after a restart. If the cached text
        // fails to parse, it stays null.
        String cdmJSONStr = prefs.getString(LAST_CDM_SHARED_PREF, null);
        if (cdmJSONStr != null) {
            try {
                m_lastCdm = new JSONObject(cdmJSONStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Empty defaults mean no identity, so isOther() is false until an init intent succeeds.
        m_packageName = prefs.getString(PACKAGE_NAME_KEY, "");
        m_applicationUuid = prefs.getString(APPLICATION_ID_KEY, "");
    }

    /**
     * Sends results via intent to the application that initially published itself to this app
     */
    private void sendResultsViaIntent() {
        for (JSONObject jsonFile: queuedResults) {
            Intent intent = new Intent(RESULT_ACTION);
            intent.setPackage(m_packageName);

            // A missing key or other failure is only logged. The intent is still sent, without
            // whatever was not yet added.
            try {
                String relativePath = jsonFile.getString("path");
                String fileName = jsonFile.getString("name");
                logger.info("Results via intent: " + fileName + " and path " + relativePath);
                intent.putExtra(TEST_RESULT_KEY, jsonFile.getJSONObject("fileDetails").toString());
                // The path is appended to the files dir as a string, so it needs a leading
                // separator. For example, path "/results" and name "a.json" give
                // <filesDir>/results/a.json.
                final File fileToSend = new File(getApplicationContext().getFilesDir() + relativePath, fileName);
                logger.info(fileToSend.exists() + " constructed file with " + fileToSend.toString());

                if (fileToSend.exists()) {
                    // This authority must match the FileProvider declared for this app. The flag
                    // gives the receiver read access to this URI only.
                    Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()
                            + ".sharing.provider", fileToSend);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setData(contentUri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            logger.info("Sending results to " + m_packageName);

            // From Android O onward this starts the other app's service as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(intent);
            } else {
                getApplicationContext().startService(intent);
            }
        }

        // Every queued result is cleared, including those whose data failed to attach.
        queuedResults.clear();
    }

    /**
     * Initializes application's UUID and package name details, validating input.
     *
     * @param applicationUuid - UUID identifying the sending application.
     * @param packageName - Package identifying the sending application.
     * @throws IllegalArgumentException - unrecognized UUID given together with a package name.
     */
    private void initializeApplicationIdentity(String applicationUuid, String packageName) throws IllegalArgumentException {
        // A matching UUID stores the identity. An empty or null package with any other UUID clears
        // it. Anything else is rejected and the stored identity is left unchanged.
        if (OTHER_APPLICATION_UUID.equals(applicationUuid)) {
            logger.info("UUID Looks good, talking to other, published UUID " + packageName);
            saveIdentification(applicationUuid, packageName);
        } else if (packageName == null || packageName.isEmpty()){
            saveIdentification("", "");
        } else {
            throw new IllegalArgumentException("Unrecognized uuid.");
        }
    }

    /**
     * Persists the third party UUID and its package name to shared preferences.
     *
     * @param applicationUuid - UUID identifying the application trusted to this app.
     * @param packageName - Package identifying the trusted application.
     */
    private void saveIdentification(String applicationUuid, String packageName) {
        m_packageName = packageName;
        m_applicationUuid = applicationUuid;
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(APPLICATION_ID_KEY,  m_applicationUuid);
        editor.putString(PACKAGE_NAME_KEY,  m_packageName);
        editor.apply();
    }

    private boolean isOther() {
       // Both are required. The package name is the intent target for results.
       return (m_applicationUuid.equals(OTHER_APPLICATION_UUID) && !m_packageName.isEmpty());
    }

    /**
     * Returns this service when bound
     */
    public class LocalBinder extends Binder {

        public ThirdPartyAppCommsService getService() {
            return ThirdPartyAppCommsService.this;
        }
    }

    private void sendCdmBroadcast() {
        // With no bound listener the CDM is still held and can be read through getLastCdm().
        if (m_lastCdm != null && m_cdmListener != null) {
            m_cdmListener.cdmReceived(m_lastCdm);
        }

    }
}
