/*
 * Checks that the app starts at all: the package manager's launch intent names Activity_Spelash,
 * and the splash then starts Activity_Login. It also checks that a signed-in MainActivity opens on
 * the home tab, with HomeFragment in its frame and every listed toolbar, cart, slider, list and
 * shortcut view present in the layout.
 */
package com.example.peyman.parsian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.shop.HomeFragment;

/** The build's own check: the manifest's launcher starts, and the main shell shows its views. */
public class AppStartTest extends ShopTestBase {

    @Test
    public void launcherFromTheManifestIsTheSplash() {
        // Any bind to this update-check action is made to fail, so the splash's setup runs without
        // needing a service behind it.
        shadowOf(app).declareActionUnbindable("com.farsitel.bazaar.service.UpdateCheckService.BIND");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Activity_Spelash.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(Activity_Spelash.class, launch).setup().get();
        // The next activity the splash starts must be the login screen.
        assertEquals(Activity_Login.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void mainActivityShowsTheHomeTabWithEveryView() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.btnnav);
        assertEquals(R.id.item_post, nav.getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);
        // Each id is looked up by its resource entry name, so a failing assert names the view that
        // was not found.
        for (int id : new int[]{R.id.drawer_slidemenu, R.id.slidemenu, R.id.tv_title_main_action_bar,
                R.id.iv_logo_main_action_bar, R.id.toolbar_navMenu, R.id.btn_mycart, R.id.tv_cart_count,
                R.id.component_cart, R.id.linear_showAll_suggest, R.id.image_slider, R.id.rv_products,
                R.id.rv_cats, R.id.btn_parande, R.id.btn_anti, R.id.btn_ghaza, R.id.btn_dami,
                R.id.btn_khanegi, R.id.btn_khanegi_morgh})
            assertNotNull(main.getResources().getResourceEntryName(id), main.findViewById(id));
    }
}
