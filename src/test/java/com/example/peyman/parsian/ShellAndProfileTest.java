/*
 * Exercises the main shell under Robolectric against the in-process ShopServer: bottom tabs,
 * drawer, cart icon, the profile tab, the profile editor, and the about and contact screens.
 * main() signs in and empties the stored cart before building MainActivity. tab and the idle calls
 * flush fragment transactions before each check. server.answer replaces the reply for one path
 * with a status and body, which is how the failure paths are reached. CartStore carries the cart
 * and session that the shell reads and that logout clears.
 */
package com.example.peyman.parsian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.shop.CartStore;
import app.shop.ConversationListFragment;
import app.shop.CountLabel;
import app.shop.FavoritesFragment;
import app.shop.ProfileFragment;
import app.shop.PurchaseListFragment;
import app.shop.ShopFragment;
import shopserver.ShopServer;

/** Issue 4, jobs 6-9: the main shell, the profile tab, the profile editor, about and contact screens. */
public class ShellAndProfileTest extends ShopTestBase {

    /**
     * Clears the cart so every test starts with an empty cart and a hidden count badge.
     */
    private MainActivity main() {
        signIn();
        CartStore.clearCart(app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.btnnav)).setSelectedItemId(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Clicks a drawer entry by position with no view, passing the position as the id as well.
     */
    private static void drawerItem(MainActivity main, int position) {
        ListView menu = main.findViewById(R.id.slidemenu);
        menu.performItemClick(null, position, position);
    }

    @Test
    public void mainShellSwapsTabsAndTheDrawerOpensScreensAndLogsOut() {
        MainActivity main = main();
        // The profile tab shows a title text in place of the logo, and the other tabs show the
        // logo; the cart component is hidden on the question tab and shown again on the shop tab.
        tab(main, R.id.item_profile);
        assertTrue(shown(main, R.id.frame) instanceof ProfileFragment);
        assertEquals("حساب کاربری", text(main, R.id.tv_title_main_action_bar));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_title_main_action_bar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_logo_main_action_bar).getVisibility());
        tab(main, R.id.item_quess);
        assertTrue(shown(main, R.id.frame) instanceof AskQuestionFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_logo_main_action_bar).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.component_cart).getVisibility());
        tab(main, R.id.item_shop);
        assertTrue(shown(main, R.id.frame) instanceof ShopFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.component_cart).getVisibility());

        // The listener saves the last drawer state so the menu button's effect can be checked
        // without finishing the animation.
        int[] drawer = {-1};
        ((DrawerLayout) main.findViewById(R.id.drawer_slidemenu)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override public void onDrawerStateChanged(int state) { drawer[0] = state; }
        });
        main.findViewById(R.id.toolbar_navMenu).performClick();
        // STATE_SETTLING means the click started the drawer moving open.
        assertEquals(DrawerLayout.STATE_SETTLING, drawer[0]);
        drawerItem(main, 0);
        assertEquals(Activity_contactUs.class.getName(), nextStarted(main).getComponent().getClassName());
        drawerItem(main, 1);
        assertEquals(Activity_aboutUs.class.getName(), nextStarted(main).getComponent().getClassName());

        // A two-item cart is saved before logout so that logout can be shown to empty it.
        CartStore.saveCart(cart(2), app);
        // Logout opens the login screen, finishes the shell and clears the cart, the user, the
        // token and the logged-in flag.
        drawerItem(main, 2);
        assertEquals(Activity_Login.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(0, CartStore.loadCart(app).size());
        assertEquals("", CartStore.getUser(app));
        assertEquals("", CartStore.getToken(app));
        assertFalse(CartStore.isLoggedIn(app));
    }

    @Test
    public void aRecreatedShellKeepsTheChosenTab() {
        signIn();
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
        tab(shell.get(), R.id.item_quess);
        // The back stack count taken before recreation must match after it, so restoring the
        // chosen tab adds no extra entry.
        int entries = shell.get().getSupportFragmentManager().getBackStackEntryCount();
        MainActivity main = shell.recreate().get();
        // Fragment restoration is posted, so the looper is idled before the frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, R.id.frame) instanceof AskQuestionFragment);
        assertEquals(entries, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Builds n cart lines labelled p1..pn with a count of 1 each, so the badge expects n.
     */
    private static List<CountLabel> cart(int n) {
        List<CountLabel> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            CountLabel c = new CountLabel();
            c.setLabel("p" + (i + 1));
            c.setCount(1);
            items.add(c);
        }
        return items;
    }

    @Test
    public void cartIconShowsTheCountAndOpensTheCartOrSaysItIsEmpty() {
        MainActivity main = main();
        tab(main, R.id.item_shop);
        // With an empty cart the badge is hidden and the cart button shows a toast without
        // starting any activity.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_cart_count).getVisibility());
        main.findViewById(R.id.btn_mycart).performClick();
        assertEquals("سبد خرید شما خالی می باشد!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        CartStore.saveCart(cart(3), app);
        // The three-item cart is saved first, and a freshly built shell then shows 3 on the badge
        // and opens the cart screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.item_shop);
        assertEquals("3", text(main, R.id.tv_cart_count));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_cart_count).getVisibility());
        main.findViewById(R.id.btn_mycart).performClick();
        assertEquals(Activity_Cart.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void profileTabShowsTheUserAndSwapsItsLists() {
        MainActivity main = main();
        tab(main, R.id.item_profile);
        waitFor("the profile", () -> text(main, R.id.tv_userNameProfileFragment).equals("علی رضایی"));
        assertEquals("دامدار", text(main, R.id.tv_userDescriptionProfileFragment));
        // The first child fragment is committed in a posted transaction, so the looper is idled
        // before the favorites list is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, R.id.frame_show_fragments_profile) instanceof FavoritesFragment);
        // Each header tab is paired by index with the list fragment it must show.
        int[] tabs = {R.id.tv_order, R.id.tv_messeage, R.id.tv_mybookmark};
        Class<?>[] lists = {PurchaseListFragment.class, ConversationListFragment.class, FavoritesFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(lists[i].isInstance(shown(main, R.id.frame_show_fragments_profile)));
        }
        main.findViewById(R.id.btn_prof).performClick();
        assertEquals(Activity_profile.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void profileHeaderAsksForMissingNameAndLeavesNoDescription() {
        ShopServer.User u = server.user(PHONE);
        // With no first name the header asks the user to complete their details, and a null
        // description shows as a single space.
        u.firstName = null;
        u.description = null;
        MainActivity main = main();
        tab(main, R.id.item_profile);
        waitFor("the profile", () -> text(main, R.id.tv_userNameProfileFragment).equals("کاربر گرامی اطلاعات خود را تکمیل کنید"));
        assertEquals(" ", text(main, R.id.tv_userDescriptionProfileFragment));

        // Having a first name is not enough: a missing last name gives the same prompt, checked on
        // a newly signed-in shell.
        u.firstName = "مریم";
        u.lastName = null;
        MainActivity again = main();
        tab(again, R.id.item_profile);
        waitFor("the profile without a last name", () -> text(again, R.id.tv_userNameProfileFragment).equals("کاربر گرامی اطلاعات خود را تکمیل کنید"));
    }

    private Activity_profile editor() {
        signIn();
        Activity_profile a = Robolectric.buildActivity(Activity_profile.class).setup().get();
        Spinner city = a.findViewById(R.id.spn_city);
        // The city spinner gets the user's city only after the profile and the location lists have
        // both arrived, so waiting for it means the whole form is loaded.
        waitFor("the user's city", () -> city.getAdapter() != null && "شهریار".equals(String.valueOf(city.getSelectedItem())));
        return a;
    }

    @Test
    public void editProfileLoadsTheFormAndSavesChanges() {
        Activity_profile a = editor();
        assertEquals("علی", text(a, R.id.ed_prof_name));
        assertEquals("رضایی", text(a, R.id.ed_prof_family));
        assertEquals(PHONE, text(a, R.id.ed_prof_num));
        assertEquals("ali@example.com", text(a, R.id.ed_prof_email));
        assertEquals("دامدار", text(a, R.id.ed_prof_context));
        assertTrue(((CheckBox) a.findViewById(R.id.chB_messege)).isChecked());
        Spinner state = a.findViewById(R.id.spn_ostan), city = a.findViewById(R.id.spn_city);
        assertEquals("تهران", String.valueOf(state.getSelectedItem()));

        // Choosing the second state reloads the city list; the test waits for its selected city
        // before saving, then expects state st2 and city c3 on the server.
        state.setSelection(1);
        waitFor("Isfahan's cities", () -> "اصفهان".equals(String.valueOf(city.getSelectedItem())));
        type(a, R.id.ed_prof_name, "رضا");
        type(a, R.id.ed_prof_context, "مرغدار");
        a.findViewById(R.id.btn_saveEditUser).performClick();
        waitFor("the screen to close", a::isFinishing);
        assertEquals("ویرایش با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        ShopServer.User u = server.user(PHONE);
        assertEquals("رضا", u.firstName);
        assertEquals("مرغدار", u.description);
        assertEquals("st2", u.stateId);
        assertEquals("c3", u.cityId);
        // With no new password typed, the stored password stays as it was.
        assertEquals(PASSWORD, u.password);
        // The stored user name becomes the first and last name joined by a space.
        assertEquals("رضا رضایی", CartStore.getUserName(app));
    }

    @Test
    public void editProfileReportsARejectedSaveAndSendsOnlyANewPassword() {
        Activity_profile a = editor();
        // A phone number other than the user's makes the save fail; the screen stays open, its
        // loading dialog is closed and the server phone is unchanged.
        type(a, R.id.ed_prof_num, "09120000000");
        a.findViewById(R.id.btn_saveEditUser).performClick();
        waitForToast("مشکل در ویرایش اطلاعات");
        assertFalse(a.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PHONE, server.user(PHONE).phoneNumber);

        type(a, R.id.ed_prof_num, PHONE);
        // The change-password icon empties the password field and enables it; only then is a new
        // password sent.
        a.findViewById(R.id.iv_change_pass).performClick();
        assertEquals("", text(a, R.id.ed_prof_change_pass));
        assertTrue(a.findViewById(R.id.ed_prof_change_pass).isEnabled());
        type(a, R.id.ed_prof_change_pass, "newpass1");
        a.findViewById(R.id.btn_saveEditUser).performClick();
        waitFor("the screen to close", a::isFinishing);
        assertEquals("newpass1", server.user(PHONE).password);
    }

    /** Picks a small picture from the gallery on the editor, as the user does. */
    private void pickPicture(Activity_profile a) throws Exception {
        // Writes a real 40 by 30 PNG so the editor can decode it from the picked content uri.
        File picture = new File(app.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Gallery is pointed at the file and registered under the authority "gallery", matching
        // the uri returned below.
        Gallery.path = Gallery.data = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // The storage permission is granted before the click, and the click is expected to start
        // an ACTION_PICK request for a result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.btn_change_img).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/7")));
        // The preview must be exactly 40 by 30, so the picked image is shown at its own size.
        Bitmap preview = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img_profile)).getDrawable()).getBitmap();
        assertEquals(40, preview.getWidth());
        assertEquals(30, preview.getHeight());
    }

    @Test
    public void editProfileUploadsAPickedPicture() throws Exception {
        Activity_profile a = editor();
        pickPicture(a);
        a.findViewById(R.id.btn_saveEditUser).performClick();
        waitFor("the screen to close", a::isFinishing);

        ShopServer.User u = server.user(PHONE);
        // Exactly one upload, into images/profile; the path it returns becomes both the user's
        // picUrl and the stored user image.
        assertEquals(1, server.data.uploads.size());
        ShopServer.Upload up = server.data.uploads.get(0);
        assertEquals("images/profile", up.directory);
        assertEquals((byte) 0xD8, up.data[1]);   // the picked PNG went up as JPEG
        assertEquals(up.path, u.picUrl);
        assertEquals(up.path, CartStore.getUserImage(app));
        assertEquals(PASSWORD, u.password);
    }

    @Test
    public void editProfileStopsAtABlankNameWithOrWithoutAPicture() throws Exception {
        Activity_profile a = editor();
        // A name of only a space counts as blank and is refused before anything is sent.
        type(a, R.id.ed_prof_name, " ");
        a.findViewById(R.id.btn_saveEditUser).performClick();
        assertEquals("نام خود را وارد کنید", ShadowToast.getTextOfLatestToast());
        pickPicture(a);
        a.findViewById(R.id.btn_saveEditUser).performClick();
        // With a picture picked, the upload still runs and its dialog closes, and only then is the
        // blank name refused, so the first name on the server stays unchanged.
        waitFor("the upload", () -> server.data.uploads.size() == 1);
        waitFor("the dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("نام خود را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("علی", server.user(PHONE).firstName);
    }

    @Test
    public void editProfileReportsAFailedUploadAndSavesWithoutTheStatesOrTheProfile() throws Exception {
        // A failed upload shows a toast, closes the dialog and keeps the screen open.
        server.answer("File/upload", 500, "{}");
        Activity_profile a = editor();
        pickPicture(a);
        a.findViewById(R.id.btn_saveEditUser).performClick();
        waitForToast("مشکل در آپلود عکس");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());

        // With the state list failing, the form still loads and saves, and the user's stored state
        // st1 and city c2 are kept; this screen is built directly because the city wait in
        // editor() would never end.
        server.answer("State", 500, "[]");
        Activity_profile b = Robolectric.buildActivity(Activity_profile.class).setup().get();
        waitFor("the form", () -> text(b, R.id.ed_prof_name).equals("علی"));
        b.findViewById(R.id.btn_saveEditUser).performClick();
        waitFor("the screen to close", b::isFinishing);
        assertEquals("st1", server.user(PHONE).stateId);
        assertEquals("c2", server.user(PHONE).cityId);

        // With the profile load failing, the name field stays empty, so a save is refused for the
        // blank name.
        server.answer("User/GetMyProfile", 500, "{}");
        Activity_profile c = Robolectric.buildActivity(Activity_profile.class).setup().get();
        waitFor("the profile's failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        c.findViewById(R.id.btn_saveEditUser).performClick();
        assertEquals("نام خود را وارد کنید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutUsShowsTheServersText() {
        Activity_aboutUs a = Robolectric.buildActivity(Activity_aboutUs.class).setup().get();
        // The expected text is the value of the server's about setting.
        String about = server.data.settings.stream().filter(s -> s.key.equals("about")).findFirst().get().value;
        waitFor("the about text", () -> text(a, R.id.tv_desc_about).equals(about));
    }

    @Test
    public void contactUsShowsTheSettingsAndItsButtonsOpenThem() {
        Activity_contactUs a = Robolectric.buildActivity(Activity_contactUs.class).setup().get();
        // The wait also covers the three link fields, since each button click reads one of them
        // and needs it to be set.
        waitFor("the contact texts", () -> text(a, R.id.tv_contactUs_address).equals("آدرس: تهران، خیابان نمونه، پلاک 12")
                && text(a, R.id.tv_contactUs_phoneNumber1).equals("دفتر: 02100000000")
                && text(a, R.id.tv_contactUs_phoneNumber2).equals("همراه: 09120000000")
                && a.mapLink != null && a.instagramId != null && a.websiteUrl != null);
        a.findViewById(R.id.btn_goMap).performClick();
        Intent map = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:35.6892,51.3890", map.getDataString());
        a.findViewById(R.id.iv_website).performClick();
        assertEquals("https://shop.example/", nextStarted(a).getDataString());
        a.findViewById(R.id.iv_insta).performClick();
        Intent insta = nextStarted(a);
        assertEquals("http://instagram.com/_u/shop.sample", insta.getDataString());
        // Instagram is first tried with its app package on an instagram.com/_u/ link.
        assertEquals("com.instagram.android", insta.getPackage());
    }

    @Test
    public void instagramFallsBackToTheBrowserAndMissingSettingsAreReported() {
        // The website and map settings are removed and the address reply is emptied, so each
        // missing setting shows its own toast.
        server.data.settings.removeIf(s -> s.key.equals("website") || s.key.equals("maplink"));
        server.answer("Setting/byKey/Address", 200, "{}");
        ComponentName browser = new ComponentName("a.browser", "a.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checkActivities on, only intents that resolve can start; the added browser handles
        // http, so the app-package link cannot start and the plain browser link is used instead.
        shadowOf(app).checkActivities(true);
        Activity_contactUs a = Robolectric.buildActivity(Activity_contactUs.class).setup().get();
        waitFor("the two missing settings' toasts", () -> ShadowToast.showedToast("مشکل در دریافت آدرس وبسایت")
                && ShadowToast.showedToast("مشکل در دریافت لینک نقشه"));
        a.findViewById(R.id.btn_goMap).performClick();
        a.findViewById(R.id.iv_website).performClick();
        // Without their settings, the map and website buttons start nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        boolean[] address = {false};
        // The listener flags when a request whose url ends in Address finishes; the address load
        // is run again and the test waits for that reply, then for the Instagram id, before the
        // click.
        a.requestQueue.addRequestFinishedListener(r -> address[0] |= r.getUrl().endsWith("Address"));
        a.loadAddress();
        waitFor("the address reply", () -> address[0]);
        waitFor("the Instagram id", () -> a.instagramId != null);
        a.findViewById(R.id.iv_insta).performClick();
        Intent insta = nextStarted(a);
        assertEquals("http://instagram.com/shop.sample", insta.getDataString());
        assertNull(insta.getPackage());

        // Without the about setting the about screen shows an error toast; with an empty reply it
        // only closes its loader.
        server.data.settings.removeIf(s -> s.key.equals("about"));
        Robolectric.buildActivity(Activity_aboutUs.class).setup();
        waitForToast("مشکل در دریافت اطلاعات");
        server.answer("Setting/byKey/about", 200, "{}");
        Robolectric.buildActivity(Activity_aboutUs.class).setup();
        waitFor("the about loader to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
