/*
 * Signs a user in. The login button converts the digits in the phone and password fields, and
 * login posts them as JSON through Volley while a loading dialog is shown. For an active account,
 * the token, user id and picture are saved through CartStore and MainActivity is opened. An
 * inactive account, or a 401 reply, passes phone and password on to Activity_sendcode for code
 * entry. Other failures show the server's reply text or a fixed wrong-credentials message.
 */
package com.example.peyman.parsian;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.shop.CartStore;
import app.shop.LoadingDialog;
import app.shop.LoginManager;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Login extends AppCompatActivity {
    RequestQueue requestQueue;
    EditText phoneEdit,passwordEdit;
    Button loginButton;
    TextView registerText,forgetText;
    EmptyMarker apiService;
    boolean loading;
    LoadingDialog loadingDialog;
    /**
     * Set to this activity in onCreate; the request callbacks use it for toasts, CartStore writes
     * and starting screens.
     */
    private Context context;

    // Converts Arabic-Indic and Persian digits to ASCII digits.
    private static String toEnglishDigits(String input) {
        char[] result = new char[input.length()];
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Both Unicode digit ranges map onto ASCII 0x30 to 0x39; characters outside them pass
            // through unchanged, and the output length equals the input length.
            if (c >= 0x660 && c <= 0x669) {
                // For example 0x663 minus 0x630 gives 0x33, the ASCII digit 3; likewise 0x6F5
                // minus 0x6C0 gives 0x35, the digit 5.
                c -= 0x660 - 0x30;
            } else if (c >= 0x6F0 && c <= 0x6F9) {
                c -= 0x6F0 - 0x30;
            }
            result[i] = c;
        }
        return new String(result);
    }

    /**
     * Posts the phone and password to User/loginNew and routes the user by the reply; the dialog
     * opens here and each callback closes it.
     */
    public void login(final String phoneNum,final String password) {
        loadingDialog.show();
        String baseUrl = getResources().getString(R.string.base_url);
        String url = baseUrl+"User/loginNew";
        JSONObject body = new JSONObject();
        try {
            body.put("phone",phoneNum);
            body.put("password",password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The greeting toast appears on any successful reply, before isActive is checked.
                Toast.makeText(context,"خوش آمدید",Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
                try {
                    // getBoolean throws if isActive is missing or not boolean, which lands in the
                    // catch and saves nothing.
                    Boolean isActive = response.getBoolean("isActive");
                    if (!isActive) {
                        Toast.makeText(Activity_Login.this,"لطفا جهت فعال سازی حساب خود کد تایید ارسال شده را وارد نمایید",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Activity_Login.this,Activity_sendcode.class);
                        // Activity_sendcode gets an empty id, the entered phone and password, and
                        // forget set to false; the same extras are sent from the 401 branch.
                        intent.putExtra("id","");
                        intent.putExtra("phone",phoneNum);
                        intent.putExtra("pass",password);
                        intent.putExtra("forget",false);
                        startActivity(intent);
                    }
                    else {
                        String token = response.getString("token");
                        String userId = response.getString("userId");
                        // These values are discarded, but each getString still throws if its key
                        // is missing, skipping the saves below.
                        response.getString("firstName");
                        response.getString("lastName");
                        response.getString("phoneNumber");
                        String picUrl = response.getString("picUrl");
                        // Session data is written to CartStore before MainActivity starts; the
                        // login screen itself is not finished.
                        CartStore.setUser(userId,context);
                        CartStore.setToken(token,context);
                        CartStore.setLoggedIn(true,context);
                        CartStore.setUserImage(picUrl,context);
                        Intent intent = new Intent(context,MainActivity.class);
                        context.startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                // A 401 status is treated as an inactive account. Other statuses show the raw
                // reply body unless it reads null, and any failure with no network response, such
                // as a timeout, shows the fixed wrong-credentials message.
                if(error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 401) {
                            Toast.makeText(context,"لطفا جهت فعال سازی حساب خود کد تایید ارسال شده را وارد نمایید",Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(context,Activity_sendcode.class);
                            intent.putExtra("id","");
                            intent.putExtra("phone",phoneNum);
                            intent.putExtra("pass",password);
                            intent.putExtra("forget",false);
                            context.startActivity(intent);
                        }
                        else {
                            // Response bytes are decoded with the platform default charset.
                            String body = new String(error.networkResponse.data);
                            if(!body.equals("null")) {
                                Toast.makeText(context, body, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(context, "نام کاربری یا رمز عبور اشتباه است", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else {
                        Toast.makeText(context, "نام کاربری یا رمز عبور اشتباه است", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(context, "نام کاربری یا رمز عبور اشتباه است", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // Volley waits up to 500000 ms per attempt and allows one retry, with a backoff multiplier
        // of 1 so the retry uses the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(500000,1,1));
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__login);
        loadingDialog = new LoadingDialog(this);
        loading = false;
        // Must be set before any click, since the callbacks in login use it.
        context = this;
        apiService = app.shop.ApiClient.getRetrofit(this).create(EmptyMarker.class);
        requestQueue = Volley.newRequestQueue(this);
        phoneEdit=findViewById(R.id.ed_user);
        passwordEdit=findViewById(R.id.ed_pass);
        loginButton=findViewById(R.id.btn_login);
        registerText=findViewById(R.id.tv_reg);
        forgetText=findViewById(R.id.tv_forget);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Digits are normalized so phone numbers and passwords typed with Persian or
                // Arabic-Indic digits reach the server in ASCII.
                final String phoneNum = toEnglishDigits(phoneEdit.getText().toString());
                final String password = toEnglishDigits(passwordEdit.getText().toString());
                new LoginManager(Activity_Login.this);
                login(phoneNum,password);
            }
        });
        forgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Login.this,Activity_forgetPass.class);
                startActivity(intent);
            }
        });
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Activity_Login.this,Activity_regester.class);
                startActivity(intent);
                // Registration replaces this screen, while the forgot-password link above keeps it
                // on the back stack.
                finish();
            }
        });
    }
}
