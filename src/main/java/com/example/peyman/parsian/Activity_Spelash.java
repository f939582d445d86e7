/*
 * Splash screen that decides whether the user may enter the app. onCreate checks the network and
 * shows a retry dialog while offline. Once online, it binds an external update-check service; if
 * the bind is refused, it falls back to checkAppVersion, which reads the latest version from the
 * server. Either path compares that version with an installed version of 3, then shows
 * showUpdateRequired or calls openNextScreen, which routes by login state. A network error or a
 * failed remote call leaves the splash open.
 */
package com.example.peyman.parsian;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import app.shop.CartStore;

import bazaar.BazaarService;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Spelash extends androidx.appcompat.app.AppCompatActivity {
    String userToken;
    boolean started = false;
    /**
     * Set when the service connects and cleared when it disconnects.
     */
    BazaarService updateService;
    /**
     * Non-null only between bindUpdateService and unbindUpdateService.
     */
    UpdateServiceConnection connection;
    RequestQueue requestQueue;

    /*** Sends a request to API to get app version to compare with the installed version ****/
    private void checkAppVersion() {
        String url = getResources().getString(R.string.base_url) + "Setting/byKey/AppVersion";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Defaults to 0 when title is missing, so 3 < 0 is false and the user goes
                        // on to openNextScreen.
                        String lastVersion = "0";
                        try {
                            lastVersion = response.getString("title");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // installed version
                        Integer appVer = 3;

                        // The title text is parsed as an integer: 5 gives 3 < 5 and the update
                        // dialog, while 3 gives the next screen.
                        if (appVer < Integer.valueOf(lastVersion)) {
                            try {
                                response.getString("value");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            showUpdateRequired();
                        } else {
                            openNextScreen();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure only a toast is shown, and the splash stays open with no retry.
                Toast.makeText(Activity_Spelash.this, "مشکل در اتصال !!", Toast.LENGTH_LONG).
                        show();
            }
        });
        requestQueue.add(request);
    }

    /**
     * link to bazaar update manager service
     */
    private void bindUpdateService() {
        String packageName = getPackageName();
        connection = new UpdateServiceConnection();

        // The service is targeted by action and package. bindService returns false when nothing
        // matches, for example when that package is not installed, and the server check takes
        // over. When it returns true, the decision is made later in onServiceConnected.
        Intent i = new Intent("com.farsitel.bazaar.service.UpdateCheckService.BIND");
        i.setPackage("com.farsitel.bazaar");
        boolean res = bindService(i, connection, Context.BIND_AUTO_CREATE);
        if (!res)
            checkAppVersion();
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; the result is true only for
        // a connected network.
        NetworkInfo netInfo = null;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        }
        return netInfo != null && netInfo.isConnected();
    }

    private void unbindUpdateService() {
        // Clearing the field makes a second call do nothing.
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
    }

    /**
     * The retry button checks the network again as onCreate does; the other one only closes the
     * dialog.
     */
    public void showNetworkDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.title);
        alertDialog.setMessage(R.string.message);
        alertDialog.setIcon(R.drawable.logo1);
        alertDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Each failed retry opens a fresh dialog, so the loop ends only when the
                        // device is online.
                        if (isOnline())
                            bindUpdateService();
                        else
                            showNetworkDialog();

                    }
                });
        alertDialog.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing leaves the splash open with nothing pending.
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * Opens MainActivity when CartStore.isLoggedIn reports true and Activity_Login otherwise. The
     * splash finishes so Back does not return to it.
     */
    public void openNextScreen() {
        Intent intent;
        if (CartStore.isLoggedIn(this)) {
            // userToken is kept on this activity only; the intent does not carry it to
            // MainActivity.
            userToken = CartStore.getToken(this);
            intent = new Intent(this, MainActivity.class);

        } else {
            intent = new Intent(this, Activity_Login.class);
        }
        startActivity(intent);
        finish();
    }

    public void showUpdateRequired() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("نسخه جدید! ");
        alertDialog.setMessage("کاربر عزیز برای ورود به برنامه باید برنامه را بروزرسانی کنید");
        alertDialog.setIcon(R.drawable.logo);
        alertDialog.setPositiveButton("بروز رسانی برنامه",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String appPackageName = getPackageName();
                        try {
                            // The intent is limited to the store package. If that app is missing,
                            // startActivity throws ActivityNotFoundException instead of offering
                            // another handler, and a toast asks the user to install it.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("bazaar://details?id=" + appPackageName));
                            i.setPackage("com.farsitel.bazaar");
                            startActivity(i);


                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                    Activity_Spelash.this, "لطفا ابتدا برنامه کافه بازار را نصب نمایید",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // The dialog closes in both cases without finishing or navigating, so the
                        // splash stays behind it.
                        dialog.cancel();
                    }
                });
        alertDialog.setNegativeButton("خروج از برنامه",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Leaving finishes the splash, which closes the app when it is the only
                        // activity in the task.
                        finish();
                    }
                });
        alertDialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__spelash);
        requestQueue = Volley.newRequestQueue(this);
        boolean isOnline = isOnline();
        if (isOnline) {
            bindUpdateService();
        } else
            showNetworkDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds so the service connection does not outlive the activity.
        unbindUpdateService();
    }

    /**
     * Connection from Bazaar
     */
    public class UpdateServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getVersionCode is a remote call. Any exception it throws is caught below and only
            // logged, which leaves the splash open with no dialog and no navigation.
            updateService = BazaarService.Stub.asInterface(service);
            try {
                String packageName = getPackageName();

                // Both paths compare against 3 as the installed version, e.g. a remote code of 4
                // shows the update dialog and 3 opens the next screen.
                Long installedVersion = 3L;
                Long serverVersion = updateService.getVersionCode(packageName);

                if (installedVersion < serverVersion) {
                    showUpdateRequired();
                } else {
                    openNextScreen();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the binding stays registered until
            // unbindUpdateService.
            updateService = null;
        }
    }

}
