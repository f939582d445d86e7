/*
 * Drives the login, registration, activation-code and forgotten-password screens through
 * Robolectric: it types into their fields, clicks their buttons, and then checks the toast, the
 * next activity started, the session kept in CartStore and the records in the ShopServer's data.
 * The helpers open a screen with a fresh Intent, fill it and click, so each test reads as the
 * steps a user takes. inactiveUser writes a user straight into server.data so the activation paths
 * can start without registering first. assertMainOpensWithSession is the one success check shared
 * by every path that ends signed in.
 */
package com.example.peyman.parsian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.shop.CartStore;
import shopserver.ShopServer;

/** Log in, register, activate and reset the password, against the stand-in server. */
public class AccountTest extends ShopTestBase {
    /**
     * Eleven digits with the 09 prefix, like a full phone number, but held by no seeded user.
     * Registration therefore accepts it, and the forgotten-password lookup refuses it.
     */
    private static final String NEW_PHONE = "09123334444";

    /**
     * setup() runs the activity through create, start and resume, so its views exist and its
     * start-up requests have been issued before the caller touches it.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns the activity right after the click, without waiting for the server's answer, so each
     * caller decides what to wait for: the next activity, or a toast.
     */
    private Activity_Login login(String phone, String password) {
        Activity_Login login = open(Activity_Login.class, new Intent(app, Activity_Login.class));
        type(login, R.id.ed_user, phone);
        type(login, R.id.ed_pass, password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /**
     * The repeat field is typed separately from the password so that both the mismatch check and
     * the length check can be reached. Like login, it returns without waiting.
     */
    private Activity_regester register(String phone, String password, String repeat) {
        Activity_regester reg = open(Activity_regester.class, new Intent(app, Activity_regester.class));
        type(reg, R.id.ed_Reg_number, phone);
        type(reg, R.id.ed_Reg_pass, password);
        type(reg, R.id.ed_Reg_passreap, repeat);
        reg.findViewById(R.id.btn_reg).performClick();
        return reg;
    }

    /** A signed-up user who has not entered the activation code yet. */
    private ShopServer.User inactiveUser() {
        // Added directly to the server's user list without setting isActive, and with a fixed
        // activation code the tests can type. The id u9 is the one the activation test expects the
        // session to hold afterwards.
        ShopServer.User u = new ShopServer.User();
        u.userId = "u9";
        u.phoneNumber = NEW_PHONE;
        u.password = "secret9";
        u.activationCode = "24680";
        server.data.users.add(u);
        return u;
    }

    /** The code screen as login's inactive branch opens it. */
    private Activity_sendcode sendcodeFromLogin(ShopServer.User u) {
        // Builds the same extras the login test sees for an inactive user: an empty id, the phone
        // and password the screen needs to log in once the code is accepted, and forget set to
        // false.
        return open(Activity_sendcode.class, new Intent(app, Activity_sendcode.class).putExtra("id", "")
                .putExtra("phone", u.phoneNumber).putExtra("pass", u.password).putExtra("forget", false));
    }

    /**
     * Main must be the next activity. CartStore must hold this user id and exactly the token now
     * on that user's server record. get() throws if no user has the id, which fails the test as
     * well.
     */
    private void assertMainOpensWithSession(Activity from, String userId) {
        assertEquals(MainActivity.class.getName(), nextStarted(from).getComponent().getClassName());
        assertEquals(userId, CartStore.getUser(app));
        assertEquals(server.data.users.stream().filter(u -> u.userId.equals(userId)).findFirst().get().token,
                CartStore.getToken(app));
        assertTrue(CartStore.isLoggedIn(app));
    }

    @Test
    public void loginWithPersianDigitsStoresTheSessionAndOpensMain() {
        // The Persian-digit forms of u1's phone and password must sign in as u1. The login screen
        // therefore has to send ASCII digits, because the server record holds them that way.
        Activity_Login login = login("۰۹۱۲۱۱۱۱۱۱۱", "pass۱۲۳");
        assertMainOpensWithSession(login, "u1");
        assertEquals("images/profile/u1.jpg", CartStore.getUserImage(app));
    }

    @Test
    public void loginRefusals() {
        // Only one character of the password differs. The test expects the refusal toast, no next
        // activity, and no session stored.
        Activity_Login wrong = login(PHONE, "pass124");
        waitForToast("نام کاربری یا رمز عبور اشتباه است");
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertFalse(CartStore.isLoggedIn(app));

        // Correct credentials for an unactivated user lead to the code screen instead of main. The
        // phone and password are carried along so that screen can sign in later, and still no
        // session is stored.
        ShopServer.User u = inactiveUser();
        Intent code = nextStarted(login(u.phoneNumber, u.password));
        assertEquals(Activity_sendcode.class.getName(), code.getComponent().getClassName());
        assertEquals(u.phoneNumber, code.getStringExtra("phone"));
        assertEquals(u.password, code.getStringExtra("pass"));
        assertFalse(CartStore.isLoggedIn(app));
    }

    @Test
    public void registerCreatesAnInactiveUserAndOpensTheCodeScreen() {
        // The code screen receives the userId the server assigned to the new record. The record
        // exists but stays inactive until the code is entered.
        Intent code = nextStarted(register(NEW_PHONE, "secret9", "secret9"));
        ShopServer.User u = server.user(NEW_PHONE);
        assertFalse(u.isActive);
        assertEquals(Activity_sendcode.class.getName(), code.getComponent().getClassName());
        assertEquals(u.userId, code.getStringExtra("id"));
        assertEquals(NEW_PHONE, code.getStringExtra("phone"));
        assertEquals("secret9", code.getStringExtra("pass"));
    }

    @Test
    public void registerRefusals() {
        // The user count is taken first, so every refused attempt below can be shown to have
        // created nothing on the server.
        int users = server.data.users.size();
        // Ten digits, one short of a full number, are refused and no next screen is started.
        Activity a = register("0912333444", "secret9", "secret9");
        waitForToast("شماره تلفن را کامل و صحیح وارد کنید");
        assertNull(shadowOf(a).getNextStartedActivity());
        // A four-character password is refused for length, while seven characters (secret9) pass.
        register(NEW_PHONE, "abcd", "abcd");
        waitForToast("پسورد باید بیشتر از 5 کاراکتر باشد ");
        // The repeat differs from the password only in its last character.
        register(NEW_PHONE, "secret9", "secret8");
        waitForToast("پسورد هایی که وارد کردید مطابقت ندارد");
        assertEquals(users, server.data.users.size());
        // The seeded PHONE is already registered. The server refuses it, and the user count and
        // the absence of a next activity both show nothing went further.
        a = register(PHONE, "secret9", "secret9");
        waitForToast("این شماره موبایل قبلا ثبت شده است");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(users, server.data.users.size());
    }

    @Test
    public void theIssuedCodeActivatesTheAccountAndLogsIn() {
        // The code seeded for u9 is typed on the screen. u is the same object held in server.data,
        // so its isActive flag shows the server activated it in place, and the session opens
        // straight away.
        ShopServer.User u = inactiveUser();
        Activity_sendcode send = sendcodeFromLogin(u);
        type(send, R.id.ed_input_code, "24680");
        send.findViewById(R.id.btn_input_code).performClick();
        assertMainOpensWithSession(send, "u9");
        assertTrue(u.isActive);
    }

    @Test
    public void aWrongCodeIsRefusedAndSendAgainIssuesANewOne() {
        // A wrong code leaves the account inactive and the screen in place.
        ShopServer.User u = inactiveUser();
        Activity_sendcode send = sendcodeFromLogin(u);
        type(send, R.id.ed_input_code, "11111");
        send.findViewById(R.id.btn_input_code).performClick();
        waitForToast("کد وارد شده صحیح نیست");
        assertFalse(u.isActive);
        assertNull(shadowOf(send).getNextStartedActivity());

        // Send-again must make the stored activationCode equal the last code the server recorded
        // for that phone. This means the code a user receives is the one that will be checked.
        send.findViewById(R.id.tv_send_code).performClick();
        waitForToast("کد جدید برای شما ارسال شد");
        assertEquals(server.lastCode(NEW_PHONE), u.activationCode);
    }

    @Test
    public void aPasswordWithPersianDigitsStillLogsInAfterActivation() {
        // A password with a Persian nine must reach the server as ASCII secret9. The code screen,
        // opened with the very intent registration started and given the code the server sent,
        // must then still sign in.
        Intent code = nextStarted(register(NEW_PHONE, "secret۹", "secret۹"));
        assertEquals("secret9", server.user(NEW_PHONE).password);
        Activity_sendcode send = open(Activity_sendcode.class, code);
        type(send, R.id.ed_input_code, server.lastCode(NEW_PHONE));
        send.findViewById(R.id.btn_input_code).performClick();
        assertMainOpensWithSession(send, server.user(NEW_PHONE).userId);
    }

    @Test
    public void aForgottenPasswordIsChangedWithTheCodeAndTheNewOneLogsIn() {
        // Step one of the reset: sending the phone reveals the code and new-password fields and
        // relabels the same button. That one button then performs step two.
        Activity_forgetPass forget = open(Activity_forgetPass.class, new Intent(app, Activity_forgetPass.class));
        type(forget, R.id.ed_passforget_number, PHONE);
        forget.findViewById(R.id.btn_sendpass).performClick();
        waitFor("the code field", () -> forget.findViewById(R.id.ed_passforget_code).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, forget.findViewById(R.id.ed_passforget_newpass).getVisibility());
        assertEquals("تغییر پسورد", text(forget, R.id.btn_sendpass));

        // Step two: the last code sent to PHONE plus a new password change the server record and
        // close the screen. The new password then signs in as u1.
        type(forget, R.id.ed_passforget_code, server.lastCode(PHONE));
        type(forget, R.id.ed_passforget_newpass, "fresh77");
        forget.findViewById(R.id.btn_sendpass).performClick();
        waitForToast("رمز عبور با موفقیت تغییر یافت.");
        assertTrue(forget.isFinishing());
        assertEquals("fresh77", server.user(PHONE).password);
        assertMainOpensWithSession(login(PHONE, "fresh77"), "u1");
    }

    @Test
    public void forgottenPasswordRefusals() {
        // With the phone field empty, the first click is refused before anything is sent.
        Activity_forgetPass forget = open(Activity_forgetPass.class, new Intent(app, Activity_forgetPass.class));
        forget.findViewById(R.id.btn_sendpass).performClick();
        waitForToast("شماره تماس خود را وارد کنید!");
        // An unregistered number is refused, and the code field stays hidden, so step two cannot
        // start.
        type(forget, R.id.ed_passforget_number, NEW_PHONE);
        forget.findViewById(R.id.btn_sendpass).performClick();
        waitForToast("کاربری با این شماره یافت نشد");
        assertNotEquals(View.VISIBLE, forget.findViewById(R.id.ed_passforget_code).getVisibility());

        // A wrong code in step two leaves the stored password as PASSWORD and keeps the screen
        // open for another try.
        type(forget, R.id.ed_passforget_number, PHONE);
        forget.findViewById(R.id.btn_sendpass).performClick();
        waitFor("the code field", () -> forget.findViewById(R.id.ed_passforget_code).getVisibility() == View.VISIBLE);
        type(forget, R.id.ed_passforget_code, "0");
        type(forget, R.id.ed_passforget_newpass, "fresh77");
        forget.findViewById(R.id.btn_sendpass).performClick();
        waitForToast("کد وارد شده صحیح نیست");
        assertEquals(PASSWORD, server.user(PHONE).password);
        assertFalse(forget.isFinishing());
    }
}
