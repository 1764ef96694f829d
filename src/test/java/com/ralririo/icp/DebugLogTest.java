/*
 * Checks the page's log action and log rotation. Each message sent through the log action is
 * written to debugLog.txt in the cache directory with a "WV: " prefix. forceRotateLog moves the
 * current content to debugLog-prev.txt, so later messages start a fresh file. The writes land
 * after exec returns, so every read polls until the expected text appears.
 */
package com.ralririo.icp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralririo.mobiletech.Page;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void pageMessagesLandInTheDebugLogAndRotate() throws Exception {
        Page page = new Page();
        page.exec("InstrumentCommunications", "log", "first page message");
        page.exec("InstrumentCommunications", "log", "second page message");
        File log = new File(page.activity.getCacheDir(), "debugLog.txt");
        File previous = new File(page.activity.getCacheDir(), "debugLog-prev.txt");
        assertTrue(await(log, "second page message").contains("WV: first page message"));

        page.exec("InstrumentCommunications", "forceRotateLog");
        page.exec("InstrumentCommunications", "log", "third page message");
        String rotated = await(log, "third page message");
        assertTrue(rotated.contains("WV: third page message"));
        assertFalse(rotated.contains("first page message"));
        assertTrue(read(previous).contains("WV: first page message"));
        assertTrue(read(previous).contains("WV: second page message"));
    }

    /**
     * Polls every 20 ms, up to 500 times (about ten seconds), and returns whatever the file holds
     * at the end, so a timeout surfaces as a failed assertion in the caller.
     */
    private static String await(File file, String text) throws Exception {
        for (int i = 0; i < 500 && !read(file).contains(text); i++) {
            Thread.sleep(20);
        }
        return read(file);
    }

    private static String read(File file) throws Exception {
        // A missing file reads as empty, so polling can start before the log is created.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
