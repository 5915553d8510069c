/*
 * Robolectric tests of the app's first start. On a fresh install ActivityMain takes its labels
 * from the default string table and moves on to the phone id screen. A registered phone whose
 * keystore no longer holds the key for its encrypted settings starts over and asks for the phone
 * id again.
 */
package com.ixtetor.infowire.IOTApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtetor.infowire.IOTApp.activities.ActivityMain;
import com.ixtetor.infowire.IOTApp.activities.ActivitySetPhoneId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    /** Job 1: a fresh install opens ActivityMain, labelled from the default string table, and asks for the phone id. */
    @Test
    public void freshInstallOpensMainAndAsksForPhoneId() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        settle();
        // The label equals the code's text, is not empty and is not the bare code PL1001, so a
        // real table entry was used.
        assertEquals(code("PL1001"), text(main, R.id.btnClient));
        assertTrue(text(main, R.id.btnClient).length() > 0);
        assertTrue(!"PL1001".equals(text(main, R.id.btnClient)));
        next(main, ActivitySetPhoneId.class);
    }

    /** Job 2: the phone registers with its id and password; the token and branding are stored and Main relabels;
     *  settings the phone's key can't open are started anew. */
    @Test
    public void registerPhone() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        assertEquals("12345678", SharedObjects.getUserPreferences().getPhoneId());
        assertEquals(backend.find("Phone", "12345678").getAttribute("Token"), SharedObjects.getUserPreferences().getMobileToken());
        assertTrue(main.findViewById(R.id.btnTasks).isShown());

        // restored onto a phone whose keystore lacks the key: the app starts anew and asks for the phone id
        AndroidKeyStoreStandIn.KEYS.clear();
        // Clearing the keys and running init again makes SharedObjects read stored settings it
        // cannot open, so the phone id comes back null.
        SharedObjects.init(RuntimeEnvironment.getApplication());
        ActivityMain restored = Robolectric.buildActivity(ActivityMain.class).setup().get();
        settle();
        assertNull(SharedObjects.getUserPreferences().getPhoneId());
        next(restored, ActivitySetPhoneId.class);
    }
}
