/*
 * Exercises ThirdPartyAppCommsService through start intents and a bound page. A publish intent
 * records which other app may talk to the service, but only when its application id matches the
 * known one; an empty package clears the record. Deploy intents carry work orders that reach a
 * subscribed WorkorderCommunications plugin on the page. sendResult starts a service in the
 * published app with the result metadata and a content URI for the file.
 */
package com.ralririo.mobiletech;

import static com.ralririo.mobiletech.ThirdPartyAppCommsService.APPLICATION_ID_KEY;
import static com.ralririo.mobiletech.ThirdPartyAppCommsService.CDM_KEY;
import static com.ralririo.mobiletech.ThirdPartyAppCommsService.PACKAGE_NAME_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAppCommsServiceTest {
    /**
     * The application id the service accepts in a publish intent; any other id is refused.
     */
    private static final String UUID = "bae4e80d-f9c5-46c3-9dff-5b7839588cbe";
    private static final String OTHER_APP = "com.example.testset";

    private Application app;
    private ServiceController<ThirdPartyAppCommsService> service;

    /**
     * The service is created but not started; each test drives it with start commands.
     */
    @Before
    public void createService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ThirdPartyAppCommsService.class).create();
    }

    @Test
    public void publishStoresTheKnownIdentityAndAnEmptyPackageClearsIt() {
        send(publish(OTHER_APP, UUID));
        SharedPreferences prefs = app.getSharedPreferences(ThirdPartyAppCommsService.MY_PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals(OTHER_APP, prefs.getString(PACKAGE_NAME_KEY, null));
        assertEquals(UUID, prefs.getString(APPLICATION_ID_KEY, null));
        // Accepting a publish also creates the service's notification channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("bglocservice"));

        // An empty package name clears both stored values, whatever id comes with it.
        send(publish("", "any"));
        assertEquals("", prefs.getString(PACKAGE_NAME_KEY, null));
        assertEquals("", prefs.getString(APPLICATION_ID_KEY, null));
    }

    @Test
    public void anUnknownUuidAndWorkOrdersFromAnUnpublishedAppAreRefused() {
        send(publish(OTHER_APP, "not-the-known-uuid"));
        // A refused id stops the service's foreground state.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        send(deploy("{\"workOrder\":1}"));
        // Work orders are dropped while no app is published, so no CDM is kept.
        assertNull(service.get().getLastCdm());
    }

    @Test
    public void workOrdersReachThePageUntilItUnsubscribes() throws Exception {
        Page page = bindPage();
        // Fetching the plugin creates it, so its binding to the service exists before the work
        // order is deployed.
        page.webView.getPluginManager().getPlugin("WorkorderCommunications");
        send(publish(OTHER_APP, UUID));
        send(deploy("{\"workOrder\":1}"));
        // The subscription is answered first with the work order deployed before it, then with
        // each later one on the same kept callback.
        String subscription = page.exec("WorkorderCommunications", "subscribeForWorkOrders");
        Page.Result last = page.result(subscription);
        assertTrue(last.success && last.keepCallback);
        assertEquals(1, last.json().getInt("workOrder"));

        send(deploy("{\"workOrder\":2}"));
        assertEquals(2, page.result(subscription).json().getInt("workOrder"));

        assertTrue(page.result(page.exec("WorkorderCommunications", "unsubscribeForWorkOrders")).success);
        send(deploy("{\"workOrder\":3}"));
        // After unsubscribing, a new work order produces no further result.
        assertNull(page.poll(subscription));

        page.webView.handleDestroy();
        // Destroying the web view unbinds the plugin from the service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void resultsGoToThePublishedAppWithAReadableFile() throws Exception {
        Page page = bindPage();
        send(publish(OTHER_APP, UUID));
        File file = new File(app.getFilesDir() + "/results", "trace.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"trace\":[1,2]}".getBytes());

        JSONObject result = new JSONObject().put("path", "/results").put("name", "trace.json").put("fileDetails", new JSONObject().put("type", "trace"));
        // The first call creates the plugin, whose binding connects only when the main looper runs.
        assertEquals("Service not connected", page.result(page.exec("WorkorderCommunications", "sendResult", result)).string());
        // Clears the started services, so the next started service is the one this sendResult
        // starts.
        shadowOf(app).clearStartedServices();
        assertTrue(page.result(page.exec("WorkorderCommunications", "sendResult", result)).success);

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("com.ralririo.mobiletech.TEST_RESULT_METADATA", sent.getAction());
        assertEquals(OTHER_APP, sent.getPackage());
        assertEquals("trace", new JSONObject(sent.getStringExtra(ThirdPartyAppCommsService.TEST_RESULT_KEY)).getString("type"));
        Uri uri = sent.getData();
        // The file is shared through the app's file provider, under its path below the files
        // directory.
        assertEquals("content://com.ralririo.mobiletech.sharing.provider/files/results/trace.json", uri.toString());
        // Reading through the content resolver shows the receiving app can open the URI.
        assertEquals("{\"trace\":[1,2]}", new Scanner(app.getContentResolver().openInputStream(uri)).nextLine());
    }

    /** Starts the page, whose WorkorderCommunications binds to the real service once created. */
    private Page bindPage() {
        // The bind intent is mapped to the real service's binder, so the page's plugin reaches
        // this service instance.
        Intent bind = new Intent(app, ThirdPartyAppCommsService.class).setAction(ThirdPartyAppCommsService.WEB_VIEW_LOCAL_CONNECTION_ACTION);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ThirdPartyAppCommsService.class), service.get().onBind(bind));
        Page page = new Page();
        return page;
    }

    private void send(Intent intent) {
        // Delivers the intent as a start command with no flags and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private static Intent publish(String packageName, String uuid) {
        return new Intent(ThirdPartyAppCommsService.VIAVI_INIT_ACTION).putExtra(PACKAGE_NAME_KEY, packageName).putExtra(APPLICATION_ID_KEY, uuid);
    }

    private static Intent deploy(String cdmJson) {
        return new Intent(ThirdPartyAppCommsService.DEPLOY_WORKFLOW_ACTION).putExtra(CDM_KEY, cdmJson);
    }
}
