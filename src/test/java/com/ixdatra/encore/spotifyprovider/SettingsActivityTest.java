/*
 * Types a login and password into the settings screen's two text preferences. It then creates and
 * binds a new PluginService, registers a PluginServiceTest host as its callback, calls login, and
 * waits until that host has seen "loggedIn true".
 */
package com.ixdatra.encore.spotifyprovider;

import android.content.Intent;
import android.preference.EditTextPreference;

import com.ixdatra.encore.providers.IMusicProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void loginEnteredOnTheScreenLogsIn() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) activity.findPreference("edittext_login")).setText("bob");
        ((EditTextPreference) activity.findPreference("edittext_password")).setText("builder");

        // Cleared before the service is created, so a value left in this static by another test is
        // not in place when the service starts.
        SpConst.sLayer = null;
        IMusicProvider provider = (IMusicProvider) Robolectric.buildService(PluginService.class).create().get()
                .onBind(new Intent());
        PluginServiceTest.Host host = new PluginServiceTest.Host(1);
        provider.registerCallback(host);
        provider.login();
        host.await("loggedIn true");
    }
}
