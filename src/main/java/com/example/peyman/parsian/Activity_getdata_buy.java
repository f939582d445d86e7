/*
 * Collects the receiver's phone, address and postal code for the items saved in the cart, posts
 * them as one order and, on success, opens the payment link that the server returns. onCreate
 * builds the product part of purchaceJson from CartStore once. The confirm button opens a yes/no
 * dialog whose yes branch runs validateForm, which adds the form fields to that same object and
 * passes it to submitOrder. submitOrder sends the order with the stored token as the apiKey header
 * through this activity's Volley queue, which onDestroy stops. A failed request shows an error
 * dialog, and a reply with success false shows the server's message as a toast.
 */
package com.example.peyman.parsian;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shop.CartStore;
import app.shop.CountLabel;
import app.shop.LoadingDialog;
import app.shop.LoginManager;
import app.shop.OrderCounter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_getdata_buy extends AppCompatActivity {
    Intent intent;
    TextView tv_cart_count;
    ImageView imgbtn_back, btn_mycart;
    EditText ed_num, ed_address, ed_code;
    Button btn_finalpayed;
    LoginManager lm;
    LoadingDialog ld;
    AlertDialog.Builder myalert;
    /**
     * Holds the phone, address and postal code, in that order, as read by validateForm on each
     * attempt.
     */
    String[] input = new String[3];
    RequestQueue requestQueue;
    String apiKey;
    /**
     * The order body shared by buildOrderJson, which adds purchasedProducts, and validateForm,
     * which adds the receiver fields; put replaces keys, so a second attempt overwrites the
     * earlier form values rather than adding to them.
     */
    JSONObject purchaceJson = new JSONObject();
    List<CountLabel> cartItems = new ArrayList<CountLabel>();

    /**
     * Built anew on each call; the neutral button's handler is empty, so pressing it only closes
     * the dialog, and setCancelable(true) lets back or an outside tap close it too.
     */
    public void showErrorDialog() {
        myalert = new AlertDialog.Builder(this, R.style.DialogTheme);
        myalert.setTitle("خطا !");
        myalert.setMessage("در حین عملیات پرداخت شفارش شما ثبت نشد");
        myalert.setCancelable(true);

        AlertDialog alt = myalert.create();

        alt.setButton(DialogInterface.BUTTON_NEUTRAL, "متوجه شدم", (dialog, which) -> {

        });

        alt.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getdata_buy);

        ld = new LoadingDialog(this);

        imgbtn_back = findViewById(R.id.imgbtn_back);
        btn_mycart = findViewById(R.id.btn_mycart);
        tv_cart_count = findViewById(R.id.tv_cart_count);
        // This screen hides the cart shortcut and its count badge.
        btn_mycart.setVisibility(View.INVISIBLE);
        tv_cart_count.setVisibility(View.INVISIBLE);
        imgbtn_back.setOnClickListener((v) -> {
            finish();
        });
        btn_finalpayed = findViewById(R.id.btn_finalpayed);
        ed_num = findViewById(R.id.ed_num);
        ed_address = findViewById(R.id.ed_address);
        ed_code = findViewById(R.id.ed_code);
        OrderCounter.countOrders(this);
        lm = new LoginManager(this);
        requestQueue = Volley.newRequestQueue(this);
        // The token read here is sent later as the apiKey header of the purchase request.
        apiKey = CartStore.getToken(this);
        // The cart is read once, when the activity is created, so changes made to the stored cart
        // while this screen is open are not part of the order.
        buildOrderJson();
        btn_finalpayed.setOnClickListener((v) -> {
            confirmOrder();
        });
    }

    /**
     * Asks for confirmation before anything is checked or sent; choosing no only closes the
     * dialog.
     */
    public void confirmOrder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage("سفارش شما نهایی شود؟");
        builder.setPositiveButton("بله ثبت سفارش", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any validation toast appears while this dialog is being dismissed; submitOrder
                // only queues the request, so the dialog closes without waiting for the network.
                validateForm();
                dialog.dismiss();
            }
        });


        builder.setNegativeButton("خیر", (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Reports only the first failing field: phone, then postal code, then address.
     */
    public void validateForm() {
        input[0] = String.valueOf(ed_num.getText());
        input[1] = String.valueOf(ed_address.getText());
        input[2] = String.valueOf(ed_code.getText());
        // The phone is checked on its trimmed length: " 0912345 " trims to 7 characters and is
        // rejected, while any 10 or more characters pass, digits or not.
        if (input[0].trim().length() < 10) {
            Toast.makeText(getApplicationContext(), "لطفا شماره تماس خود را کامل وارد کنید", Toast.LENGTH_LONG).show();
        } else if (input[2].equals("")) {
            Toast.makeText(getApplicationContext(), "لطفا کد پستی خود را وارد نمایید", Toast.LENGTH_LONG).show();

        } else if (input[1].equals("")) {

            Toast.makeText(getApplicationContext(), "لطفا آدرس خود را وارد نمایید", Toast.LENGTH_LONG).show();

        } else {
            try {
                purchaceJson.put("receiverPhone", input[0]);
                purchaceJson.put("address", input[1]);
                purchaceJson.put("postalCode", input[2]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            submitOrder(purchaceJson);
        }
    }

    /**
     * Turns each cart entry into {"productId": label, "count": count} inside a purchasedProducts
     * array; an empty cart adds no purchasedProducts key at all.
     */
    public void buildOrderJson() {
        cartItems = CartStore.loadCart(this);
        if (cartItems.size() > 0) {
            JSONArray purchs = new JSONArray();
            for (int i = 0; i < cartItems.size(); i++) {
                JSONObject product = new JSONObject();
                try {
                    product.put("productId", cartItems.get(i).getLabel());
                    product.put("count", cartItems.get(i).getCount());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                purchs.put(product);
            }
            try {
                purchaceJson.put("purchasedProducts", purchs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows both progress indicators, posts the order, and on a reply hides them and either opens
     * the link or shows the reason for failure.
     */
    public void submitOrder(JSONObject purchCart) {
        String url = getResources().getString(R.string.base_url) + "Purchase?isMobile=true";
        ld.show();
        lm.showProgress(true);

        // The body is the order built from the cart and the form.
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, purchCart, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                lm.showProgress(false);
                intent = new Intent(Activity_getdata_buy.this, Activity_Order.class);
                try {
                    // link, message and success must all be present; if any one is missing, the
                    // JSONException branch only dismisses the loading dialog and shows nothing
                    // else.
                    String link = response.getString("link");
                    String messsge = response.getString("message");
                    boolean success = response.getBoolean("success");
                    if (!success) {

                        Toast.makeText(Activity_getdata_buy.this, messsge == null ? "در ثبت سفارش مشکلی به وجود آمده است" : messsge, Toast.LENGTH_LONG).show();
                    } else {
                        // On success the link is opened with ACTION_VIEW, the stored cart is
                        // cleared and this screen closes, so returning does not show the old
                        // items.
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(viewIntent);
                        CartStore.clearCart(Activity_getdata_buy.this);
                        finish();
                    }
                } catch (JSONException e) {
                    ld.dismiss();
                    e.printStackTrace();
                }
                ld.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors hide both progress indicators before the error dialog
                // appears.
                ld.dismiss();
                lm.showProgress(false);
                showErrorDialog();
            }
        }) {


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("apiKey", apiKey);
                return headers;
            }


        };
        // The retry policy is set to an initial timeout of 0 ms, one retry and a backoff
        // multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        requestQueue.add(request);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers, so requests still queued are not processed after the
        // activity is destroyed.
        requestQueue.stop();
    }
}
