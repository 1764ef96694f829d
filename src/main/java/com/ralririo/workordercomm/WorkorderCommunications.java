/*
 * Connects the Cordova web view to ThirdPartyAppCommsService. On plugin initialization it binds to
 * the service, and once connected it registers itself as the service's CDM listener. JavaScript
 * calls arrive through execute, which either forwards a result object to the service or stores a
 * subscription callback. Each CDM is then pushed to that callback as a kept-alive plugin result,
 * starting with the service's cached last CDM if there is one. The binding is released in
 * onDestroy.
 */
package com.ralririo.workordercomm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralririo.mobiletech.ThirdPartyAppCommsService;

import java.util.logging.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkorderCommunications extends CordovaPlugin implements CdmListener {
    private static final Logger logger = Logger.getLogger("WorkorderComm");

    private CallbackContext m_workOrderCallbackContext = null;

    private ThirdPartyAppCommsService m_service;

    /**
     * The service arrives asynchronously, so any action that comes in before onServiceConnected
     * sees m_service as null.
     */
    private ServiceConnection m_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because the service's onBind returns a LocalBinder for every intent.
            m_service = ((ThirdPartyAppCommsService.LocalBinder) service).getService();
            m_service.setCdmListener(WorkorderCommunications.this);
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            m_service = null;
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        Context context = cordova.getContext();
        Intent bindIntent = new Intent(context, ThirdPartyAppCommsService.class);
        bindIntent.setAction(ThirdPartyAppCommsService.WEB_VIEW_LOCAL_CONNECTION_ACTION);
        // BIND_AUTO_CREATE starts the service if needed; the action only labels the bind intent,
        // which onBind logs.
        context.bindService(bindIntent, m_connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        logger.info("execute with " + action);
        if (action.equals("sendResult")) {
            sendResult(args, callbackContext);
        } else if (action.equals("subscribeForWorkOrders")) {
            subscribeForWorkOrders(args, callbackContext);
        } else if (action.equals("unsubscribeForWorkOrders")) {
            unsubscribeForWorkOrders(args, callbackContext);
        } else {
            // Returning false reports an unknown action back to Cordova.
            return false;
        }

        return true;
    }

    private void sendResult(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (m_service != null) {
            // An empty args array makes get throw JSONException, and a non-object first element
            // fails the cast.
            JSONObject result = (JSONObject) args.get(0);
            // The service drops the result unless a third-party package name has been published to
            // it.
            m_service.sendInstrumentFile(result);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Service not connected"));
        }
    }

    private void subscribeForWorkOrders(JSONArray args, CallbackContext callbackContext) {
        m_workOrderCallbackContext = callbackContext;
        // Replays the cached CDM at once so a late subscriber still gets the current work order;
        // otherwise the callback stays pending with no reply.
        if (m_service != null && m_service.getLastCdm() != null) {
            cdmReceived(m_service.getLastCdm());
        }
    }

    private void unsubscribeForWorkOrders(JSONArray args, CallbackContext callbackContext) {
        // Later CDMs are ignored, and the earlier subscription callback is left without a final
        // result.
        m_workOrderCallbackContext = null;
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cordova.getContext().unbindService(m_connection);
    }

    @Override
    public void cdmReceived(JSONObject cdm) {
        if (m_workOrderCallbackContext != null) {
            PluginResult workOrderResult = new PluginResult(PluginResult.Status.OK, cdm);
            // Keeping the callback lets one subscription receive every later CDM.
            workOrderResult.setKeepCallback(true);
            m_workOrderCallbackContext.sendPluginResult(workOrderResult);
        }
    }
}
