/*
 * Tests the launcher activity Activity_Spelash, started from the package's launch intent after
 * each test arranges the network state, the Bazaar update service binding and the server's
 * AppVersion setting. The outcome is read from what the splash does afterwards: which activity it
 * starts, whether it finishes, and which dialog or toast shows. Declaring the BIND action
 * unbindable stands for a phone without Bazaar, so the version comes from the server's AppVersion
 * setting; registering a BazaarService stub for that action makes the splash take the version from
 * the stub instead.
 */
package com.example.peyman.parsian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import bazaar.BazaarService;
import shopserver.ShopServer;

/** The launcher: the network check, then Bazaar's or the server's version decides the next screen. */
public class SplashTest extends ShopTestBase {
    /**
     * The intent action the splash binds to in order to reach Bazaar's update check service.
     */
    private static final String BIND = "com.farsitel.bazaar.service.UpdateCheckService.BIND";

    private Activity_Spelash launch() {
        // The package manager's launch intent resolves to the manifest's launcher activity;
        // setup() runs it through create, start and resume.
        return Robolectric.buildActivity(Activity_Spelash.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private ShopServer.Setting appVersion() {
        // get() throws NoSuchElementException once the setting is gone, so a test that removes it
        // must look it up first, as the removal below does.
        return server.data.settings.stream().filter(s -> s.key.equals("AppVersion")).findFirst().get();
    }

    private AlertDialog dialog() {
        // Waits because the dialog shows only after an answer arrives, not during setup.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void withoutBazaarAStoredSessionOpensTheMainScreen() {
        shadowOf(app).declareActionUnbindable(BIND);
        signIn();
        Activity_Spelash splash = launch();
        // With a session already stored, the splash goes straight to MainActivity and finishes.
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aNewerServerVersionAsksForTheUpdateAndItsExitClosesTheApp() {
        shadowOf(app).declareActionUnbindable(BIND);
        // The version is held in the setting's title; 4 is treated as newer than the installed
        // app, so the update dialog appears.
        appVersion().title = "4";
        Activity_Spelash splash = launch();
        AlertDialog update = dialog();
        assertEquals("نسخه جدید! ", shadowOf(update).getTitle().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The negative button is the dialog's exit; idling then runs the click's posted work
        // before finishing is checked.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aVersionTheServerCannotGiveKeepsTheSplashWithAMessage() {
        shadowOf(app).declareActionUnbindable(BIND);
        // With no AppVersion setting the server has no version to give, so the splash shows the
        // connection toast and stays.
        server.data.settings.remove(appVersion());
        Activity_Spelash splash = launch();
        waitForToast("مشکل در اتصال !!");
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void bazaarsServiceDecidesWhenItBinds() {
        // The server would let the app go on; the store knows a newer version.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.farsitel.bazaar"),
                new ComponentName("com.farsitel.bazaar", "com.farsitel.bazaar.service.UpdateCheckService"),
                new BazaarService.Stub() {
                    @Override
                    public long getVersionCode(String packageName) {
                        // Reports 4 only for this app's package and 0 for any other name.
                        return packageName.equals(app.getPackageName()) ? 4 : 0;
                    }
                });
        Activity_Spelash splash = launch();
        // The dialog comes from the stub's answer, since the server's AppVersion is left unchanged
        // here.
        assertEquals("نسخه جدید! ", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void offlineShowsTheNetworkDialogAndGoesNowhere() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline; the network check comes before any version
        // lookup, so no BIND setup is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity_Spelash splash = launch();
        AlertDialog network = dialog();
        assertEquals(app.getString(R.string.title), shadowOf(network).getTitle().toString());
        // Even after the positive button is pressed, nothing is started and the splash stays open.
        network.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
