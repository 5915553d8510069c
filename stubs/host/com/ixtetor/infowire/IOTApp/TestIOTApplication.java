// Stand-in for the phone starting the app (Robolectric's host application).
package com.ixtetor.infowire.IOTApp;

/**
 * The host side of the app's start under Robolectric (which uses this Test-prefixed class in place of
 * IOTApplication): registers the Android keystore stand-in the phone would give, then starts the app.
 */
public class TestIOTApplication extends IOTApplication {

    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.register();
        super.onCreate();
    }
}
