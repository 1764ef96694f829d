/*
 * Drives the AndroidTts plugin through the Page harness under Robolectric, using the shadow
 * TextToSpeech to deliver the engine's init callback by hand, then checks what speak returns, what
 * the engine received, and that destroying the web view shuts the engine down.
 */
package com.ralririo.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.ralririo.mobiletech.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AndroidTtsTest {

    @Test
    public void speakReachesTheEngineAndSucceedsWhenDone() throws Exception {
        Page page = new Page();
        // Looking the plugin up makes it exist, so a TextToSpeech engine has been built before the
        // shadow is asked for the last instance.
        page.webView.getPluginManager().getPlugin("AndroidTts");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The callback is fired by hand here, and only then does speak have a ready engine.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        Page.Result spoken = page.result(page.exec("AndroidTts", "speak", "Test passed"));
        assertTrue(spoken.success);
        assertEquals("Test passed", shadowOf(engine).getLastSpokenText());

        page.webView.handleDestroy();
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void speakBeforeOrAfterAFailedInitIsAnError() throws Exception {
        Page page = new Page();
        assertEquals("ERR_NOT_INITIALIZED", page.result(page.exec("AndroidTts", "speak", "Too early")).string());
        // The first exec has already created the engine, so its listener can be given a failed
        // init.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("ERR_ERROR_INITIALIZING", page.result(page.exec("AndroidTts", "speak", "No engine")).string());
    }
}
