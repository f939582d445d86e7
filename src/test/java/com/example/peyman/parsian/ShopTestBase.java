/*
 * Gives every Robolectric test in this package a ShopServer started before each test and stopped
 * after it, plus helpers that drive the app on the main looper. signIn writes the user, token and
 * logged-in flag into CartStore as a login would, so tests can skip the login screen. waitFor is
 * the polling core: nextStarted, waitForToast and the subclasses' own waits all go through it,
 * advancing the paused main looper so that replies posted back to it get delivered. The static
 * view helpers read screens and RecyclerView rows without a layout pass, and Gallery serves a
 * picked image from a file path the test sets.
 */
package com.example.peyman.parsian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.shop.CartStore;
import shopserver.ShopServer;

/** Each test gets the stand-in server with fresh state, and the app as its host joins it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
    /**
     * TOKEN is the token signIn stores in CartStore; PHONE and PASSWORD are the credentials
     * offered to tests that log in.
     */
    protected static final String PHONE = "09121111111", PASSWORD = "pass123", TOKEN = "token-u1";
    protected ShopServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, so changes a test makes to server.data do not carry into the
        // next test.
        server = ShopServer.start();
        app = RuntimeEnvironment.getApplication();
        // Picasso.get() takes its context from PicassoProvider, which Robolectric does not create
        // unless a test sets it up like this.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        // Stopping here lets the next test's @Before start its own server.
        server.stop();
    }

    /** The seed's active user, as a login leaves it in CartStore. */
    protected void signIn() {
        // The user id u1 is the owner the seeded conversations carry, so lists and chats filtered
        // by user show them.
        CartStore.setUser("u1", app);
        CartStore.setToken(TOKEN, app);
        CartStore.setLoggedIn(true, app);
    }

    /** Runs the main looper until the condition holds, or fails after 10 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, because the condition may wait on work
        // outside the main looper that only real time moves on.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each round runs 50 ms of main-looper time, so posted callbacks and delayed tasks
            // run, then sleeps 20 ms of real time before checking again; a condition that never
            // holds fails after about 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits for the next activity that this one starts. */
    protected Intent nextStarted(Activity activity) {
        // A one-element array because the lambda cannot assign a local; getNextStartedActivity
        // removes the intent from the queue, so the one a successful check returns must be kept.
        Intent[] next = new Intent[1];
        waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected void waitForToast(String text) {
        // Only the latest toast is compared, so a toast replaced by another one before the next
        // poll is never seen.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A list's row as its adapter binds it. */
    protected static View row(RecyclerView rv, int position) {
        RecyclerView.Adapter a = rv.getAdapter();
        // Creates and binds a fresh holder rather than reading a laid-out child, so any position
        // can be read without measuring the list; click listeners set while binding still work on
        // the returned view.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    /** The texts of the shown TextViews (buttons and fields too) under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is INVISIBLE or GONE drops its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are skipped; the walk is depth-first, so a parent's text comes before its
        // children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The gallery as the picker's provider: answers the DATA column (data) and the file's bytes. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; a test sets path to the
         * image file and data to the DATA column value (null for none) before the pick.
         */
        static String path, data;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            // One value per row, so the cursor matches only a query that asks for exactly one
            // column; MatrixCursor rejects a row whose length differs from the column count.
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{data});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file at path read-only, whatever the uri and mode asked for.
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
