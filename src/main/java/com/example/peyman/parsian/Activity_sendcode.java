/*
 * Finishes account activation. The phone, password and user id arrive as intent extras, the user
 * types the code they received, and completeRegister posts the phone and code to
 * User/CompleteRegister. On success, the stored phone and password go to LoginManager.login and
 * the screen closes; any failure shows one fixed wrong-code toast. The send-code link asks the
 * server for a new code with a GET to User/SendActivatePass/ followed by the phone. Both requests
 * share one Volley queue, which is stopped in onDestroy.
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

import app.shop.LoginManager;
import app.shop.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_sendcode  extends AppCompatActivity {
    EditText inputCodeField;
    Button submitCodeButton;
    RequestQueue requestQueue;
    LoadingDialog progressDialog;
    /**
     * Set from the phone and pass extras in onCreate and used by both requests and by the login
     * call.
     */
    String phone, pass;
    TextView sendCodeLink;
    String userId;

    /**
     * The URL is built from the phone field, not the parameter; its one caller passes that field,
     * so both hold the same value. Volley sends this as a GET because the request body is null.
     */
    public void requestActivationCode(String phone) {
        progressDialog.show();
        String url = getResources().getString(R.string.base_url) + "User/SendActivatePass/" + this.phone;

        Request<JSONObject> request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                Toast.makeText(Activity_sendcode.this, "کد جدید برای شما ارسال شد", Toast.LENGTH_LONG).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                NetworkResponse response = error.networkResponse;
                // Only a 400 reply with a body is shown; other errors just close the dialog.
                if (response != null && response.data != null) {
                    switch (response.statusCode) {
                        case 400:
                            String serverError = new String(response.data);
                            Toast.makeText(Activity_sendcode.this, serverError, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        });
        // 500000 ms initial timeout, one retry, backoff multiplier 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * The body holds only the phone and code. On success, the password carried from the sign-up
     * screen completes the login, so both extras must be present.
     */
    public void completeRegister(String uid, final String code) {
        progressDialog.show();
        final String url;
        JSONObject body = new JSONObject(); // json body
        try {
            body.put("phone", phone);
            body.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        url = getResources().getString(R.string.base_url) + "User/CompleteRegister";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                LoginManager sessionManager = new LoginManager(Activity_sendcode.this);
                sessionManager.login(phone, pass);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error, including timeouts and server faults, shows the same wrong-code
                // toast.
                progressDialog.dismiss();
                // error
                Toast.makeText(Activity_sendcode.this, "کد وارد شده صحیح نیست", Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatcher threads, so requests still waiting in it are not
        // sent after the activity is gone.
        requestQueue.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendcode);
        progressDialog = new LoadingDialog(this);
        requestQueue = Volley.newRequestQueue(this);
        inputCodeField = findViewById(R.id.ed_input_code);
        submitCodeButton = findViewById(R.id.btn_input_code);
        sendCodeLink = findViewById(R.id.tv_send_code);
        // The resend link is made visible here, whatever visibility the layout gives it.
        sendCodeLink.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        pass = intent.getStringExtra("pass");
        userId = intent.getStringExtra("id");

        submitCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or all-space input is ignored. Otherwise the untrimmed text is sent, so "
                // 1234" goes out with its leading space.
                if (inputCodeField.getText().toString().trim().length() != 0) {
                        String code = inputCodeField.getText().toString();
                        completeRegister(userId, code);
                }

            }
        });

        sendCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestActivationCode(phone);
            }
        });
    }
}
