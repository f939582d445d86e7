/*
 * Shows one product and lets the user add a quantity of it to the cart. onCreate binds the views,
 * reads the "pId" extra and calls loadProduct. loadProduct fetches the product with Volley and
 * fills the fields and views when the reply arrives. A TextWatcher keeps quantity equal to the raw
 * text of the count box. The add button checks that text against the stock and prices, stores a
 * CountLabel through CartStore, and refreshes the badge. updateCartBadge runs on every onResume
 * and after each add, so the badge and the cart button's behaviour follow the stored orders.
 */
package com.example.peyman.parsian;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import app.shop.CartStore;
import app.shop.CountLabel;
import app.shop.LoadingDialog;
import app.shop.LoginManager;
import app.shop.OrderCounter;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_product extends AppCompatActivity {

    /**
     * These hold the last product reply as strings and stay null until it arrives; the add button
     * reads priceValue and offerPriceValue.
     */
    String productName;
    String description;
    String productCode;
    String picUrl;
    String priceValue;
    String offerPriceValue;
    String amountText;
    String amountType;
    TextView nameText;
    TextView descriptionText;
    TextView codeText;
    TextView priceText;
    TextView unitTypeText;
    TextView brandText;
    ImageView productImage;
    EditText countInput;
    TextView titleText;
    ImageView backButton;
    Button addToCartButton;
    String productIdFromServer;
    RequestQueue requestQueue;
    String productId;
    String apiKey;
    RelativeLayout cartLayout;
    ImageView cartButton;
    TextView cartCountText;
    /**
     * Starts as "1", so a click before any edit uses one unit; afterwards it is whatever the count
     * box holds, unparsed.
     */
    String quantity = "1";
    LoginManager loginManager;
    LoadingDialog progressDialog;
    /**
     * Java's default of 0 stays until a reply sets it, and add-to-cart compares every quantity
     * against it.
     */
    int availableCount;

    /**
     * Reads the order count once and binds a new click listener that captures it. A click opens
     * the cart only if that count was above zero, so the badge must be refreshed whenever the cart
     * changes, as onResume and the add button do.
     */
    public void updateCartBadge() {
        int count = OrderCounter.countOrders(Activity_product.this);
        if (count > 0) {
            cartCountText.setText(String.valueOf(count));
            cartCountText.setVisibility(View.VISIBLE);
        } else {
            cartCountText.setVisibility(View.INVISIBLE);
        }
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (count > 0) {
                    Intent intent = new Intent(Activity_product.this, Activity_Cart.class);
                    startActivity(intent);
                } else
                    Toast.makeText(Activity_product.this, "سبد خرید شما خالی می باشد!", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void loadProduct(String id) {
        progressDialog.show();
        String url = getResources().getString(R.string.base_url)+ "Product/ById/"+id;
        JsonObjectRequest request=new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    productIdFromServer = response.getString("productId");
                    productName = response.getString("name");
                    picUrl = response.getString("picUrl");
                    // Backslashes in the server's relative path become slashes before the fixed
                    // host prefix is added, so "Uploads\p1.jpg" becomes "Uploads/p1.jpg".
                    picUrl=picUrl.replace("\\","/");
                    picUrl="https://api.store.example/" + picUrl;
                    description = response.getString("description");
                    // Stored as a double's text, so an amount of 2 becomes "2.0"; no view shows
                    // it.
                    amountText = String.valueOf(response.getDouble("amount"));
                    amountType = response.getString("amountType");
                    availableCount= response.getInt("availableCount");
                    productCode = response.getString("productCode");
                    // The price is truncated to an int, so 12500.75 becomes "12500".
                    int priceInt = Double.valueOf(response.getDouble("price")).intValue();
                    priceValue = String.valueOf(priceInt);
                    // Android's getString turns a JSON null into the text "null", so this branch
                    // also covers a missing offer. With no offer, offerPriceValue equals the
                    // price.
                    String offer = response.getString("priceWithOffer");
                    if (offer.equals("null") || offer.equals("0")) {
                        offerPriceValue = String.valueOf(priceInt);
                    } else {
                        // Any other offer, including 0.0, is read as a number and truncated; 0.0
                        // gives "0", which the display check below treats as no offer.
                        int offerPrice = Double.valueOf(response.getDouble("priceWithOffer")).intValue();
                        offerPriceValue = String.valueOf(offerPrice);
                    }

                    JSONObject brand = response.optJSONObject("brand");
                    // The brand and its name are optional. When either is null, the brand view is
                    // left as it is.
                    if (brand != null && !brand.isNull("name")) {
                        String brandName = brand.getString("name");
                        brandText.setText(brandName);
                    }

                    codeText.setText(productCode);
                    Picasso.get().load(picUrl).placeholder(R.drawable.no_image).into(productImage);
                    descriptionText.setText(description);
                    unitTypeText.setText(amountType);

                    // The offer price is shown only when it is real and differs: price 15000 with
                    // offer 12000 shows "12000", while offer "0" or an equal value shows "15000".
                    if (priceValue.equals(offerPriceValue) || offerPriceValue.equals("null") || offerPriceValue.equals("0"))
                        priceText.setText(priceValue);
                    else
                        priceText.setText(offerPriceValue);
                    nameText.setText(productName);


                } catch (JSONException e) {
                    // The catch hides both indicators, and the lines after it hide them again.
                    // Fields read before the failing key keep their new values, but the stock goes
                    // back to 0, so add-to-cart refuses every count. The user is told as on a network
                    // error.
                    availableCount = 0;
                    loginManager.showProgress(false);
                    progressDialog.dismiss();
                    e.printStackTrace();
                    Toast.makeText(Activity_product.this, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                }
                loginManager.showProgress(false);
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(Activity_product.this, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                loginManager.showProgress(false);
            }
        }
        ) {
            // Each request carries the stored token as the apiKey header, read once in onCreate.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=UTF-8");
                headers.put("apiKey",apiKey);
                return headers;
            }
        };
        // Volley sends the request on its own threads and calls the listeners back on the main
        // thread, so the view updates above run on the UI thread.
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        progressDialog = new LoadingDialog(this);
        cartLayout = findViewById(R.id.rv_cart);
        cartLayout.setVisibility(View.VISIBLE);

        cartButton = findViewById(R.id.btn_mycart);
        cartCountText = findViewById(R.id.tv_cart_count);
        // The badge starts hidden. onResume runs after onCreate and calls updateCartBadge, which
        // shows it when orders exist.
        cartCountText.setVisibility(View.INVISIBLE);

        addToCartButton = findViewById(R.id.btn_addtoCart);
        productImage = findViewById(R.id.img_product);
        descriptionText = findViewById(R.id.tv_contextP);
        nameText = findViewById(R.id.tv_nameP);
        priceText = findViewById(R.id.tv_priceP);
        countInput = findViewById(R.id.spn_pro);
        unitTypeText = findViewById(R.id.tvProduct_amuontType);
        backButton = findViewById(R.id.imgbtn_back);
        codeText = findViewById(R.id.tv_product_code);
        brandText = findViewById(R.id.tv_product_brand);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleText = findViewById(R.id.txt_date);
        titleText.setText("اطلاعات محصول");
        // loginManager, requestQueue and apiKey must be set before loadProduct runs, because
        // loadProduct queues on requestQueue, its callbacks use loginManager, and getHeaders reads
        // apiKey.
        loginManager = new LoginManager(this);
        requestQueue= Volley.newRequestQueue(this);
        apiKey= CartStore.getToken(this);
        loginManager.showProgress(true);

        Intent intent = getIntent();
        productId = intent.getStringExtra("pId");
        loadProduct(productId);

        countInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                quantity = countInput.getText().toString();
            }
        });
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejects an empty or zero quantity before any other check. The checks read it as a
                // double, so a count with more digits than an int holds is refused, not a crash.
                if(TextUtils.isEmpty(quantity) || Double.valueOf(quantity)==0){
                    Toast.makeText(Activity_product.this,"حداقل تعداد 1  می باشد",Toast.LENGTH_LONG).show();
                    return;
                }
                // availableCount is 0 until a readable product response arrives, so every quantity
                // is refused until then.
                if(Double.valueOf(quantity)>availableCount){
                    Toast.makeText(Activity_product.this,"حداکثر تعداد موجود این محصول " + availableCount + " عدد می باشد",Toast.LENGTH_LONG).show();
                    return;
                }
                // A zero price reaches both values, because a price of 0 with no offer copies "0"
                // into the offer. Such a product cannot be added.
                if(offerPriceValue.equals("0") && priceValue.equals("0")){
                    Toast.makeText(Activity_product.this,"قیمت محصول نامشخص است !",Toast.LENGTH_LONG).show();
                    return;
                }
                CountLabel countLabel = new CountLabel();
                // The cart entry pairs the typed count with the id from the intent, not the id the
                // server returned.
                countLabel.setCount(Integer.valueOf(quantity));
                countLabel.setLabel(productId);
                CartStore.addToCart(countLabel, Activity_product.this);
                // Rebinds the cart button with the new count, so a first add makes the button open
                // the cart.
                updateCartBadge();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge each time the screen returns, for example from the cart screen where
        // orders may have changed.
        updateCartBadge();
    }
}
