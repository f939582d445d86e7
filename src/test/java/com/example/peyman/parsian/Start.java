/*
 * Runs the app and prints what it shows rather than asserting: it launches the manifest's launcher
 * as on a phone without Bazaar, follows each screen it opens, and prints each screen's class name
 * and visible texts with an "[app]" prefix. show builds each activity from the intent that started
 * it, then lets it run 1.5 s so its loads finish before texts are read. The login branch runs only
 * when the phone property is set and the first hop reached Activity_Login.
 */
package com.example.peyman.parsian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the stand-in server and the manifest's launcher activity, as the
 * host starts it on a phone without the Bazaar app. Prints each screen it reaches and its texts.
 * With -Dphone=… -Dpassword=… it then logs in on the login screen, and starts the launcher again.
 */
public class Start extends ShopTestBase {
    @Test
    public void start() throws Exception {
        // With Bazaar unbindable, the splash takes the version from the server.
        shadowOf(app).declareActionUnbindable("com.farsitel.bazaar.service.UpdateCheckService.BIND");
        Activity screen = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        screen = show(nextStarted(screen));
        String phone = System.getProperty("phone");
        // Skipped when no phone is given or when the first screen is not the login screen.
        if (phone != null && screen instanceof Activity_Login) {
            ((EditText) screen.findViewById(R.id.ed_user)).setText(phone);
            ((EditText) screen.findViewById(R.id.ed_pass)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.btn_login).performClick();
            show(nextStarted(screen));
            // Started again with the session stored, the launcher goes on to the main screen.
            show(nextStarted(show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))));
        }
    }

    private Activity show(Intent intent) throws Exception {
        // The intent must name an explicit component; its class is loaded by name and checked to
        // be an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        long end = System.currentTimeMillis() + 1500;
        // A fixed 1.5 s, since no shown condition tells when a screen has finished loading.
        waitFor("the screen's loads", () -> System.currentTimeMillis() > end);
        System.out.println("[app] screen: " + type.getSimpleName());
        for (String t : texts(activity.getWindow().getDecorView())) System.out.println("[app]   " + t);
        return activity;
    }
}
