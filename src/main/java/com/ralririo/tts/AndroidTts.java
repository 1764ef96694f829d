/*
 * Connects a Cordova web view to the Android text-to-speech engine. initialize creates the engine
 * and a progress listener, and the engine later reports readiness through onInit. Only after that
 * does speak queue text. Each utterance carries the JavaScript callback id, so the listener can
 * rebuild a CallbackContext and resolve or reject the right call once speech ends.
 */
package com.ralririo.tts;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plugin class for using Android TTS Engine
 */
public class AndroidTts extends CordovaPlugin implements TextToSpeech.OnInitListener {

    TextToSpeech tts = null;
    Context context = null;
    /**
     * Set only by onInit on success. Until then, speak rejects with ERR_NOT_INITIALIZED even
     * though tts is non-null.
     */
    boolean ttsInitialized = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        context = cordova.getActivity().getApplicationContext();
        tts = new TextToSpeech(cordova.getActivity().getApplicationContext(), this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                //not used
            }

            @Override
            public void onDone(String utteranceId) {
                // The empty id marks the empty utterance sent from onInit, which has no JavaScript
                // caller to notify.
                if (!utteranceId.equals("")) {
                    //if marked as "", don't run any callbacks
                    CallbackContext cbContext = new CallbackContext(utteranceId, webView);
                    cbContext.success();
                }
            }

            @Override
            public void onError(String utteranceId) {
                if (!utteranceId.equals("")) {
                    //if marked as "", don't run any callbacks
                    CallbackContext cbContext = new CallbackContext(utteranceId, webView);
                    cbContext.error("ERR_UNKNOWN");
                }
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext context) throws JSONException {
        switch (action) {
            case "speak":
                speak(args, context);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            // With the engine cleared, every later speak call fails with ERR_ERROR_INITIALIZING
            // rather than ERR_NOT_INITIALIZED.
            tts = null;
        } else {
            Bundle param = new Bundle();
            param.putString("utteranceId", "");
            // Sends an empty utterance under the empty id, so the listener skips its completion.
            tts.speak("", TextToSpeech.QUEUE_FLUSH, param, "");
            ttsInitialized = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.shutdown();
        }
    }

    private void speak(JSONArray args, CallbackContext context) throws JSONException, NullPointerException {
        String text = args.getString(0);
        if (text == null) {
            context.error("ERR_INVALID_OPTIONS");
            return;
        }

        if (tts == null) {
            context.error("ERR_ERROR_INITIALIZING");
        } else if (!ttsInitialized) {
            context.error("ERR_NOT_INITIALIZED");
        } else {
            // The callback id doubles as the utterance id, which onDone and onError use to reach
            // this call's JavaScript callback.
            String id = context.getCallbackId();
            Bundle param = new Bundle();
            param.putString("utteranceId", id);
            // QUEUE_FLUSH drops any utterance still queued, so new text replaces earlier text
            // instead of following it.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, param, id);
        }
    }
}
