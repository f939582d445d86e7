/*
 * Runs a two-step password reset by phone number. The first step, from either the send-code text
 * or the main button, posts the number to the forget endpoint. On success it reveals the code and
 * new-password fields and rebinds the main button to changePassword. changePassword posts the
 * code, new password and number as a JSON body to the change-password endpoint and closes the
 * screen on success. Both requests show the loading dialog and hide it in every listener.
 */
package com.example.peyman.parsian;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.shop.LoadingDialog;
import app.shop.LoginManager;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_forgetPass extends AppCompatActivity {
    EditText phoneEditText, codeEditText, newPassEditText;
    Button sendPassButton;
    TextView sendCodeView;
    RequestQueue requestQueue;
    LoginManager progressHelper;
    LoadingDialog loadingDialog ;

    public void changePassword() {
        loadingDialog.show();
        // Fields are sent as typed with no checks, so empty code or password text goes out as
        // empty strings.
        final JSONObject innerObject = new JSONObject();
        try {
            innerObject.put("recoveryCode", codeEditText.getText().toString());
            innerObject.put("password", newPassEditText.getText().toString());
            innerObject.put("phoneNumber", phoneEditText.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON is turned into a string once here. getBody below sends it as UTF-8 bytes,
        // matching the content type declared in getBodyContentType.
        final String requestBody = innerObject.toString();
        String loadUrl = getResources().getString(R.string.base_url)+"User/changepass";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, loadUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                Toast.makeText(Activity_forgetPass.this, "رمز عبور با موفقیت تغییر یافت.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                // Every failure, including timeouts and server errors, shows the same fixed
                // message.
                Toast.makeText(Activity_forgetPass.this, "کد وارد شده صحیح نیست", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };

        // DefaultRetryPolicy takes a timeout in ms, a retry count and a backoff multiplier. The
        // first attempt waits 500000 ms, and the one retry waits 500000 + 500000 × 1.0 = 1000000
        // ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        requestQueue.add(stringRequest);

    }

    public void sendCode(String number) {
        loadingDialog.show();
        // Two progress indicators are shown together, and both listeners hide both.
        progressHelper.showProgress(true);

        final JSONObject innerObject = new JSONObject();
        try {
            innerObject.put("phoneNumber", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String loadUrl = getResources().getString(R.string.base_url)+"User/forget";
        // JsonObjectRequest sends innerObject as a JSON body, {"phoneNumber": number}. The content
        // of the success reply is not read.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,loadUrl, innerObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.dismiss();
                progressHelper.showProgress(false);
                codeEditText.setVisibility(View.VISIBLE);
                sendCodeView.setVisibility(View.VISIBLE);
                newPassEditText.setVisibility(View.VISIBLE);
                sendPassButton.setText("تغییر پسورد");
                // Replacing the listener makes later taps on the main button submit the new
                // password instead of resending the code. The send-code text keeps calling
                // sendCode, so a code can still be requested again.
                sendPassButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changePassword();
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                progressHelper.showProgress(false);
                // Errors without a network response, such as a timeout or no connection, end here
                // silently. Otherwise the raw body is decoded with the platform default charset
                // and shown unless it is the text "null".
                NetworkResponse response = error != null ? error.networkResponse : null;

                if (error != null && response != null) {


                    String data = new String(response.data);
                    if (!data.equals("null")) {
                        Toast.makeText(Activity_forgetPass.this, data, Toast.LENGTH_SHORT).show();

                    }

                }

            }
        });

        // Same timing as changePassword: 500000 ms, then one retry at 1000000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpass);
        loadingDialog = new LoadingDialog(this);

        requestQueue = Volley.newRequestQueue(this);
        progressHelper = new LoginManager(this);

        phoneEditText = findViewById(R.id.ed_passforget_number);
        codeEditText = findViewById(R.id.ed_passforget_code);
        newPassEditText = findViewById(R.id.ed_passforget_newpass);
        sendCodeView = findViewById(R.id.tv_send_code);
        sendPassButton = findViewById(R.id.btn_sendpass);


        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = phoneEditText.getText().toString();
                // isEmpty only rejects an empty string, so a number made of spaces still goes out.
                if (!TextUtils.isEmpty(number)) {
                    sendCode(number);
                } else {
                    Toast.makeText(Activity_forgetPass.this, "شماره تماس خود را وارد کنید!", Toast.LENGTH_SHORT).show();

                }
            }
        });


        sendPassButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SuspiciousIndentation")
            @Override
            public void onClick(View v) {
                // Until sendCode first succeeds, this button does exactly what the send-code text
                // does. The listener is replaced once the code has been sent.
                String number =phoneEditText.getText().toString();
                if (!TextUtils.isEmpty(number)) {
                    sendCode(number);
                } else {
                    Toast.makeText(Activity_forgetPass.this, "شماره تماس خود را وارد کنید!", Toast.LENGTH_SHORT).show();

                }
            }
        });


    }

}
