/*
 * Shows the shop's contact details and opens links from them. onCreate binds the views, sets the
 * title and click handlers, then fires six independent GET requests to the settings endpoint, one
 * per key. Replies arrive in no fixed order. Address, mobile and office number go straight into
 * their text views with a Persian label, while the map link, Instagram id and website address are
 * kept in fields that the click handlers read later. A missing, null or failed value leaves its
 * view or field untouched, and a failed request also shows a toast naming the item.
 */
package com.example.peyman.parsian;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact screen. Each contact field is fetched separately from the settings endpoint by key. The
 * map, Instagram and website buttons use whatever the matching field holds at the moment of the
 * tap, and do nothing while it holds nothing.
 */
public class Activity_contactUs extends AppCompatActivity {

    ImageView backButton , instagramButton , websiteButton ;
    TextView phoneView , addressView , mobileView , titleView;
    Button mapButton;

    RequestQueue requestQueue;

    /**
     * Each is written only by its load method's listener and read by one click handler. mapLink is
     * also overwritten by its digit-converted form on tap.
     */
    String instagramId , mapLink , websiteUrl ;

    // Replaces Arabic-Indic and Persian digits with ASCII digits
    private static String convertDigits(String str) {
        // The output has the same length as the input, one char per char. Characters outside the
        // two digit ranges are copied unchanged.
        char[] array = new char[str.length()];

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            // 1632 to 1641 are U+0660 to U+0669. Subtracting 1584 maps them onto 48 to 57, the
            // ASCII '0' to '9', so 1633 becomes 49, which is '1'.
            if (c >= 1632 && c <= 1641) {
                c -= 1584;
            } else if (c >= 1776 && c <= 1785) {
                c -= 1728;
            }

            array[i] = c;
        }
        return new String(array);
    }


    public void loadAddress(){

        // Each load method builds its URL from the base_url string resource plus "Setting/byKey/"
        // and a key, and reads the "value" field of the JSON object returned.
        String loadUrl = getResources().getString(R.string.base_url)+"Setting/byKey/Address";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest( Request.Method.GET
                , loadUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // getString throws when the key is absent, which leaves addressValue null. A JSON
                // null comes back as the text "null", so both cases leave the view as it was.
                String addressValue = null ;

                try {
                    addressValue = response.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(addressValue != null && !addressValue.equals("null")){
                    // Digits in the address are shown as received; only the map link goes through
                    // convertDigits.
                    addressView.setText("آدرس: "+addressValue);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),"مشکل در دریافت آدرس",Toast.LENGTH_LONG).show();
            }
        });
        requestQueue.add(jsObjRequest);
    }

    public void loadInstagram(){

        String loadUrl = getResources().getString(R.string.base_url)+"Setting/byKey/insta";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest( Request.Method.GET
                , loadUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String value = null ;

                try {
                    value = response.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(value != null && !value.equals("null")){
                    // Stored without checks; the Instagram handler appends it to the profile URL.
                    instagramId=value;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),"مشکل در دریافت آدرس اینستاگرام",Toast.LENGTH_LONG).show();
            }
        });
        requestQueue.add(jsObjRequest);
    }

    public void loadMapLink(){

        String loadUrl = getResources().getString(R.string.base_url)+"Setting/byKey/maplink";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest( Request.Method.GET
                , loadUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String value = null ;

                try {
                    value = response.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(value != null && !value.equals("null")){
                    // Kept as received; digit conversion happens only when the map button is
                    // tapped.
                    mapLink=value;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),"مشکل در دریافت لینک نقشه",Toast.LENGTH_LONG).show();
            }
        });
        requestQueue.add(jsObjRequest);
    }

    //loading Mobile
    public void loadMobile(){

        String loadUrl = getResources().getString(R.string.base_url)+"Setting/byKey/mobile";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest( Request.Method.GET
                , loadUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String mobile = null ;

                try {
                    mobile = response.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(mobile != null && !mobile.equals("null")){
                    // The label is added only when a value arrives, so otherwise the view keeps
                    // its layout text.
                    mobileView.setText("همراه: "+mobile);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),"مشکل در دریافت شماره همراه",Toast.LENGTH_LONG).show();
            }
        });
        requestQueue.add(jsObjRequest);
    }

    //loading callnumber
    public void loadCallNumber(){

        String loadUrl = getResources().getString(R.string.base_url)+"Setting/byKey/callnumber";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest( Request.Method.GET
                , loadUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String callNum = null ;

                try {
                    callNum = response.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(callNum != null && !callNum.equals("null")){
                    phoneView.setText("دفتر: "+callNum);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),"مشکل در دریافت شماره تماس",Toast.LENGTH_LONG).show();
            }
        });
        requestQueue.add(jsObjRequest);
    }

    public void loadWebsite(){

        String loadUrl = getResources().getString(R.string.base_url)+"Setting/byKey/website";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest( Request.Method.GET
                , loadUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String value = null ;

                try {
                    value = response.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(value != null && !value.equals("null")){
                    // Stored as received; the website handler parses it into a URI only when
                    // tapped.
                    websiteUrl=value;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),"مشکل در دریافت آدرس وبسایت",Toast.LENGTH_LONG).show();
            }
        });
        requestQueue.add(jsObjRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, since Android rejects window
        // features once content has been added. The fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_contact_us);

        backButton = findViewById(R.id.imgbtn_back);
        titleView = findViewById(R.id.txt_date);

        titleView.setText("تماس با ما");

        // The queue exists before any load call, and the loads run only at the end of onCreate,
        // after all views and handlers are bound, so a reply never finds an unbound view.
        requestQueue = Volley.newRequestQueue(this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only closes this activity; requests already queued still complete and their
                // listeners still run.
                finish();
            }
        });

        addressView = findViewById(R.id.tv_contactUs_address);
        phoneView = findViewById(R.id.tv_contactUs_phoneNumber1);
        mobileView = findViewById(R.id.tv_contactUs_phoneNumber2);
        instagramButton = findViewById(R.id.iv_insta);
        websiteButton = findViewById(R.id.iv_website);
        mapButton = findViewById(R.id.btn_goMap);

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapLink == null)
                    return;
                // The converted link is written back to mapLink, so later taps convert an already
                // converted string, which leaves it unchanged.
                mapLink = convertDigits(mapLink);
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(mapLink));
                startActivity(intent);

            }
        });

        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (instagramId == null)
                    return;
                // The "_u/" path together with setPackage targets the Instagram app only. If that
                // app is not installed, startActivity throws ActivityNotFoundException and the
                // catch opens the plain profile URL with whatever handles it.
                Uri uri = Uri.parse("http://instagram.com/_u/" + instagramId );
                Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

                instagramIntent.setPackage("com.instagram.android");

                try {
                    startActivity(instagramIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/" + instagramId )));
                }

            }
        });

        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (websiteUrl == null)
                    return;
               Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(websiteUrl));
                startActivity(intent);

            }
        });

        // The six requests are queued together and run independently. A failure in one does not
        // stop the others, and each failure shows its own toast.
        loadMapLink();
        loadInstagram();
        loadWebsite();
        loadAddress();
        loadMobile();
        loadCallNumber();


    }
}
