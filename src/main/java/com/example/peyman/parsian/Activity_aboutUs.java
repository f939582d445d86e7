/*
 * Shows the about text stored on the server under the about setting key, animating the logo and
 * description as the screen opens. onCreate inflates the layout, wires the back button and loader,
 * then calls loadAboutText, whose callbacks fill the description and dismiss the loader.
 */
package com.example.peyman.parsian;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import app.shop.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_aboutUs extends androidx.appcompat.app.AppCompatActivity {
    TextView descriptionView, titleView;
    ImageView logoView;
    ImageView backButton;
    RequestQueue requestQueue;
    LoadingDialog loader;



    public void loadAboutText() {
        loader.show();
        String url = getResources().getString(R.string.base_url) + "Setting/byKey/about";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stays null when value is missing, so the text view keeps its layout
                        // text. The string null, which getString returns for a JSON null, is
                        // skipped the same way.
                        String description = null;
                        try {
                            description = response.getString("value");
                        } catch (JSONException e) {
                            loader.dismiss();
                            e.printStackTrace();
                        }
                        if (description != null && !description.equals("null")) {
                            descriptionView.setText(description);
                        }
                        // Dismiss runs on every success path, including after the catch has
                        // already dismissed it.
                        loader.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On network failure the loader closes, a toast appears and the description is
                // left unchanged.
                loader.dismiss();
                Toast.makeText(getApplicationContext(), "مشکل در دریافت اطلاعات", Toast.LENGTH_LONG).
                        show();

            }
        });
        requestQueue.add(request);
    }


    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with a null root drops the root's layout parameters, hence the InflateParams
        // suppression.
        View view1 = inflater.inflate(R.layout.activity_about_us, null);
        setContentView(view1);
        requestQueue = Volley.newRequestQueue(this);
        logoView = findViewById(R.id.iv_logo_about);
        descriptionView = findViewById(R.id.tv_desc_about);
        backButton = findViewById(R.id.imgbtn_back);
        titleView=findViewById(R.id.txt_date);
        titleView.setText("درباره ما");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The loader must exist before loadAboutText, which shows it at once.
        loader= new LoadingDialog(this);
        loadAboutText();
        // The animations start right away, before the request returns, so they run on the layout's
        // initial text.
        descriptionView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        logoView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
    }
}
