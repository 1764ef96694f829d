/*
 * Checks that starting the main activity through Page creates each plugin the configuration
 * declares, with the expected class for each service name. It also prints every loaded plugin
 * entry.
 */
package com.ralririo.mobiletech;

import static org.junit.Assert.assertTrue;

import com.ralririo.icp.InstrumentCommunications;
import com.ralririo.tts.AndroidTts;
import com.ralririo.workordercomm.WorkorderCommunications;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wifiwizard2.WifiWizard2;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesThePluginsOfConfigXml() {
        PluginManager plugins = new Page().webView.getPluginManager();
        assertTrue(plugins.getPlugin("InstrumentCommunications") instanceof InstrumentCommunications);
        assertTrue(plugins.getPlugin("AndroidTts") instanceof AndroidTts);
        assertTrue(plugins.getPlugin("WorkorderCommunications") instanceof WorkorderCommunications);
        assertTrue(plugins.getPlugin("WifiWizard2") instanceof WifiWizard2);
        for (PluginEntry entry : plugins.getPluginEntries()) {
            // Prints the full plugin list to the test output, which helps when a plugin is
            // missing.
            System.out.println("MainActivity loaded plugin " + entry.service + ": " + entry.pluginClass);
        }
    }
}
