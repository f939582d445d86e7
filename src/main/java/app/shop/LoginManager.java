/*
 * Turns yyyy-MM-dd text, or today's date, into a slash-separated date taken from PersianDate, and
 * signs a user in. login POSTs the phone and password as JSON to User/loginNew through a queue
 * made in the constructor. On success it stores the returned user id, token, login flag and
 * picture in CartStore and opens MainActivity. A 401 sends the user to Activity_sendcode, and
 * other failures show the server's text or a generic message in a toast.
 */
package app.shop;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.peyman.parsian.Activity_sendcode;
import com.example.peyman.parsian.MainActivity;
import com.example.peyman.parsian.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    private Context context;
    /**
     * The context serves resources, toasts and startActivity for every reply, and it also builds
     * this instance's own Volley queue, which login uses.
     */
    public LoginManager(Context c){
        context = c;
        requestQueue = Volley.newRequestQueue(context);

    }

    public void showProgress(boolean t) {

    }

    /**
     * Only the first ten characters are read, so the input needs at least yyyy-MM-dd, optionally
     * followed by more text such as a time; shorter text makes substring throw.
     */
    public String toPersianDate(String gregorianDate) {

        String datePart = gregorianDate.substring(0,10);
        // On the ten-character part, 10-6=4, 10-3=7 and 10 give the ranges 0 to 4, 5 to 7 and 8 to
        // 10: year, month and day, skipping both separators.
        String[] date = {
                datePart.substring(0, datePart.length() - 6),
                datePart.substring(5, datePart.length() - 3),
                datePart.substring(8, datePart.length())
        };

        PersianDate persianDate = new PersianDate();

        // A non-digit in any part makes parseInt throw NumberFormatException, which is not caught
        // here.
        persianDate.setGregorian(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
        int year = persianDate.getYear();
        int month = persianDate.getMonth();
        int day = persianDate.getDay();
        // Parts are joined without zero-padding, so month 3 and day 5 print as 3 and 5, not 03 and
        // 05.
        String persianDateFormat = String.valueOf(year) +'/'+String.valueOf(month)+'/'+String.valueOf(day);
        return persianDateFormat;
    }

    public String currentPersianDate(){

        String format = "yyyy-MM-dd";
        Date d = new Date();
        // The pattern matches the slicing that toPersianDate expects.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());

        return toPersianDate(simpleDateFormat.format(d));
    }

    RequestQueue requestQueue;
    public void login(final String phone, final String password) {
        showProgress(true);
        String url = context.getResources().getString(R.string.base_url) + "User/loginNew";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("phone", phone);
            jsonBody.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Volley sends jsonBody as the request body; the overrides below label it application/json
        // as both the body type and a header.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                url,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(context, "خوش آمدید", Toast.LENGTH_SHORT).show();
                        try {
                            showProgress(false);

                            // All six fields are read before anything is stored, so a reply
                            // missing any of them throws here and nothing reaches CartStore or
                            // MainActivity; the welcome toast has already been shown by then.
                            String token = response.getString("token");
                            String userId = response.getString("userId");
                            String FirstName = response.getString("firstName");
                            String LastName = response.getString("lastName");
                            String PhoneNumber = response.getString("phoneNumber");
                            String picUrl = response.getString("picUrl");

                            // The id, token, login flag and picture URL are saved; the token is
                            // what FavoritesFragment and ShopFragment later send as apiKey.
                            CartStore.setUser(userId, context);
                            CartStore.setToken(token, context);
                            CartStore.setLoggedIn(true, context);
                            CartStore.setUserImage(picUrl, context);

                            Intent intent = new Intent(context, MainActivity.class);
                            context.startActivity(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showProgress(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);

                        // The unbraced ifs chain: a null error or one with no HTTP response skips
                        // straight to the generic message at the end, and the else pairs with the
                        // 401 test.
                        if(error != null)
                            if(error.networkResponse != null)
                                if(error.networkResponse.statusCode == 401){

                                    Toast.makeText(context, "لطفا جهت فعال سازی حساب خود کد تایید ارسال شده را وارد نمایید", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(context, Activity_sendcode.class);
                                    // The activation screen receives the same phone and password,
                                    // an empty id and forget set to false.
                                    intent.putExtra("id", "");
                                    intent.putExtra("phone",phone);
                                    intent.putExtra("pass", password);
                                    intent.putExtra("forget", false);

                                    context.startActivity(intent);

                                    return;
                                }else {
                                    // The raw body bytes, decoded with the platform's default
                                    // charset, become the toast text; a body that is exactly the
                                    // text null falls through to the generic message.
                                    String body = new String(error.networkResponse.data);
                                    if (!body.equals("null")) {
                                        Toast.makeText(context, body, Toast.LENGTH_SHORT).show();

                                        return;
                                    }
                                }
                        Toast.makeText(context, "نام کاربری یا رمز عبور اشتباه است" , Toast.LENGTH_SHORT).show();

                    }
                }
        )
        {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // request add
        requestQueue.add(request);
    }
}
