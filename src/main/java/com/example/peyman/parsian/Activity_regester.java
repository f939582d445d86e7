/*
 * Runs sign-up. The register button checks the phone and password fields, then register posts the
 * phone number and password as JSON to the User/SignUp endpoint through a Volley queue.
 * toEnglishDigits first turns any Arabic-Indic or Persian digits into ASCII digits. On success,
 * the returned userId, the phone and the password go as extras to Activity_sendcode, which
 * finishes activation; a 400 reply shows the server's body as a toast. The queue, the LoginManager
 * and the loading dialog are made in onCreate and must exist before any click reaches register.
 */
package com.example.peyman.parsian;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import app.shop.LoadingDialog;
import app.shop.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_regester extends AppCompatActivity {
    EditText passwordInput;
    EditText phoneInput;
    EditText passwordRepeatInput;
    Button registerButton;
    TextView loginLink;
    RequestQueue requestQueue;
    LoginManager sessionManager;
    LoadingDialog progressDialog;

    /**
     * Maps each digit in the two Unicode digit ranges to its ASCII digit by subtracting the range
     * start and adding '0'. Every other char is copied unchanged, so the length never changes.
     * Example: U+06F5 becomes 0x06F5 - (0x06F0 - 0x30) = 0x35, which is '5'.
     */
    private static String toEnglishDigits(String value) {
        char[] result = new char[value.length()];

        for (int i = 0; i < value.length(); i++) {
            int ch = value.charAt(i);
            if (ch >= 0x0660 && ch <= 0x0669) {       // ارقام عربی
                ch -= 0x0660 - '0';
            } else if (ch >= 0x06F0 && ch <= 0x06F9) { // ارقام فارسی
                ch -= 0x06F0 - '0';
            }
            result[i] = (char) ch;
        }

        return new String(result);
    }

    private void bindViews() {
        passwordInput = findViewById(R.id.ed_Reg_pass);
        phoneInput = findViewById(R.id.ed_Reg_number);
        passwordRepeatInput = findViewById(R.id.ed_Reg_passreap);
        registerButton = findViewById(R.id.btn_reg);
        loginLink = findViewById(R.id.tv_got_to_login);

        // Going to login finishes this screen, so it is not left under the login activity.
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Activity_regester.this, Activity_Login.class);
                startActivity(intent);
                finish();
            }
        });



        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both passwords are compared after digit conversion, so the same password typed
                // once with Persian digits and once with ASCII digits counts as a match.
                String pass = toEnglishDigits(passwordInput.getText().toString());
                String passRepeat = toEnglishDigits(passwordRepeatInput.getText().toString());




                // Counts trimmed characters only, so any 11 or more pass; the untrimmed text is
                // what gets sent.
                if (phoneInput.getText().toString().trim().length() < 11){
                    Toast.makeText(Activity_regester.this, "شماره تلفن را کامل و صحیح وارد کنید", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Uses the trimmed, unconverted password: a 4-character entry is rejected and a
                // 5-character one passes.
                if (passwordInput.getText().toString().trim().length() < 5) {
                    Toast.makeText(Activity_regester.this, "پسورد باید بیشتر از 5 کاراکتر باشد ", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!pass.equals(passRepeat)){
                    Toast.makeText(Activity_regester.this, "پسورد هایی که وارد کردید مطابقت ندارد", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The raw field text is passed here because register converts the digits itself.
                register(
                        passwordInput.getText().toString(),
                        phoneInput.getText().toString()
                );
            }
        });
    }


    /**
     * The dialog is shown before sending and both listeners dismiss it, so either outcome of the
     * request closes it.
     */
    public void register(String password, String phone) {
        progressDialog.show();
        sessionManager.showProgress(true);
        JSONObject body = new JSONObject(); // json body
        try {
            body.put("password", toEnglishDigits(password));
            body.put("phoneNumber", toEnglishDigits(phone));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The endpoint is the base_url string resource with User/SignUp appended directly, so
        // base_url needs its trailing separator.
        String url = getResources().getString(R.string.base_url) + "User/SignUp";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                sessionManager.showProgress(false);
                // If the response has no userId, id stays null and Activity_sendcode still opens
                // with a null id extra.
                String id = null;
                try {
                    id = response.getString("userId");
                } catch (JSONException e) {
                    e.printStackTrace();
                    sessionManager.showProgress(false);
                }
                progressDialog.dismiss();
                Intent intent = new Intent(Activity_regester.this, Activity_sendcode.class);
                intent.putExtra("id", id);
                intent.putExtra("phone", toEnglishDigits(phone));
                intent.putExtra("pass", toEnglishDigits(password));
                intent.putExtra("forget", false);
                startActivity(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                sessionManager.showProgress(false);
                // Only a 400 reply with a body produces a message, showing the raw body bytes
                // decoded with the platform charset. Timeouts, lost connections and other status
                // codes end after closing the dialog, with no message.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    switch (response.statusCode) {
                        case 400:
                            String serverError = new String(response.data);
                            Toast.makeText(Activity_regester.this, serverError, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        });

        // Initial timeout 0 ms, one retry, backoff multiplier 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regester);

        // Views and listeners are bound before progressDialog is built. This works because
        // register only runs on a click, after onCreate has returned.
        requestQueue = Volley.newRequestQueue(this);
        sessionManager = new LoginManager(this);
        bindViews();
        progressDialog = new LoadingDialog(this);
    }
}
