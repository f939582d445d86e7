/*
 * Shows the saved cart and its total price. onCreate shows a loading dialog and calls
 * loadCartItems, which reads the stored cart entries and posts their labels as product ids.
 * fetchProductsByIds then turns the reply into parallel arrays indexed by reply position.
 * buildCartItems joins those arrays into ProductRecord rows for CartAdapter, whose LongListener
 * callback keeps the total text up to date as counts change. The dialog is dismissed when the cart
 * is empty, after the reply is handled, or on a request error, and the buy button opens the next
 * screen and closes this one.
 */
package com.example.peyman.parsian;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.shop.CartAdapter;
import app.shop.CartStore;
import app.shop.CountLabel;
import app.shop.LoadingDialog;
import app.shop.LongListener;
import app.shop.ProductRecord;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Cart extends AppCompatActivity {
    RecyclerView recyclerView;
    ImageView backButton,cartButton;
    TextView cartCountText;
    Button buyButton;
    TextView dateText,finalPriceText;
    RequestQueue requestQueue;
    /**
     * Reused request body; loadCartItems overwrites its productIds key before each call to
     * fetchProductsByIds.
     */
    JSONObject requestBody = new JSONObject();
    LoadingDialog loadingDialog;
    LinearLayout finalPriceLayout;
    /**
     * Stored cart entries, where getLabel is matched against product ids and getCount is the
     * quantity; loadCartItems replaces this list.
     */
    List<CountLabel> cartItems = new ArrayList<>();
    /**
     * Parallel arrays sized to the reply, so index i in every array describes the i-th product the
     * server returned, not the i-th cart entry.
     */
    String [] productIds,names,prices,totalPrices,picUrls,amountTypes,brandNames;
    int [] counts,availableCounts;


    /**
     * Posts the id list to Product/GetProductsByIds, fills the parallel arrays from the reply's
     * data array, shows the summed total and attaches the adapter; all UI work runs in Volley's
     * main-thread callbacks.
     */
    public void fetchProductsByIds(JSONObject requestBody)
    {
        String baseUrl = getResources().getString(R.string.base_url);
        String url = baseUrl+"Product/GetProductsByIds";
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,url,requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray data = response.getJSONArray("data");
                            // An empty data array leaves the arrays and the list untouched; the
                            // dialog is still dismissed after the try block.
                            if (data.length() >0 ) {
                                productIds = new String[data.length()];
                                prices = new String[data.length()];
                                names = new String[data.length()];
                                counts = new int[data.length()];
                                picUrls = new String[data.length()];
                                totalPrices = new String[data.length()];
                                availableCounts = new int[data.length()];
                                brandNames = new String[data.length()];
                                amountTypes = new String[data.length()];
                                // Running total in whole units, built from each row's count times
                                // its truncated price.
                                int finalPrice=0;
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject current = data.getJSONObject(i);
                                    String productId = current.getString("productId");
                                    productIds[i] = productId;
                                    names[i] = current.getString("name");
                                    availableCounts[i] = current.getInt("availableCount");
                                    String amountType = current.getString("amountType");
                                    // A blank amount type, or one that came back as the text null,
                                    // gets a fixed placeholder label instead.
                                    if(!TextUtils.isEmpty(amountType) && !amountType.equals("null")) {
                                        amountTypes[i] = amountType;
                                    }
                                    else {
                                        amountTypes[i] = "نامشخص";
                                    }
                                    // optJSONObject returns null when brand is absent or JSON
                                    // null, so that product's brandNames entry stays null.
                                    JSONObject brand = current.optJSONObject("brand");
                                    if(brand != null) {
                                        brandNames[i] = brand.getString("name");
                                    }
                                    String priceWithOffer = current.getString("priceWithOffer");
                                    Double priceDouble;
                                    int price;
                                    // The offer price wins unless it reads null or 0; for example
                                    // price 15000 with priceWithOffer 12000 gives 12000, while
                                    // priceWithOffer 0 falls back to 15000.
                                    if(priceWithOffer.equals("null") || priceWithOffer.equals("0")) {
                                        priceDouble = current.getDouble("price");
                                        // intValue truncates the fraction, so 12999.9 is stored as
                                        // 12999.
                                        price = priceDouble.intValue();
                                        prices[i] = String.valueOf(price);
                                    }
                                    else {
                                        priceDouble = current.getDouble("priceWithOffer");
                                        price = priceDouble.intValue();
                                        prices[i] = String.valueOf(price);
                                    }
                                    picUrls[i] = current.getString("picUrl");
                                    // Backslash separators from the server are turned into forward
                                    // slashes before the fixed host prefix is added.
                                    String correctAdrs = picUrls[i].replace("\\", "/");
                                    picUrls[i] = "https://api.store.example/" + correctAdrs;
                                    // Every cart entry is checked, so the last one whose label
                                    // matches sets the count; no match leaves counts[i] at 0,
                                    // making that row's sum 0.
                                    for (int j = 0; j < cartItems.size(); j++) {
                                        if (productId.equals(cartItems.get(j).getLabel())) {
                                            counts[i] = cartItems.get(j).getCount();
                                        }
                                    }
                                    // For example 3 units at 12000 gives 36000, which is stored as
                                    // the row total and added to finalPrice.
                                    int sum = counts[i] * (price);
                                    totalPrices[i] = String.valueOf(sum);
                                    finalPrice = finalPrice + sum;
                                }
                                finalPriceText.setText(String.valueOf(finalPrice));
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Activity_Cart.this, LinearLayoutManager.VERTICAL, false);
                                // buildCartItems must run here, after the loop, because it reads
                                // the arrays just filled.
                                final CartAdapter cartAdapter = new CartAdapter(Activity_Cart.this,buildCartItems(),false,new LongListener(){
                                    @Override
                                    public void onChanged(long value) {
                                        // The adapter reports the new total; when it reaches 0 the
                                        // total text and buy button are hidden, and nothing here
                                        // shows them again.
                                        finalPriceText.setText(String.valueOf(value));
                                        if(value == 0) {
                                            finalPriceText.setVisibility(View.GONE);
                                            buyButton.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                recyclerView.setAdapter(cartAdapter);
                                recyclerView.setLayoutManager(linearLayoutManager);
                            }
                        } catch (JSONException e) {
                            // A parse failure shows the exception text; arrays may be partly
                            // filled and no adapter is set.
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            Toast.makeText(Activity_Cart.this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                        loadingDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures close the dialog and show the Volley error text.
                loadingDialog.dismiss();
                Toast.makeText(Activity_Cart.this,error.toString(), Toast.LENGTH_LONG).show();
            }
        });
        requestQueue.add(request);
    }

    /**
     * Loads the stored cart and either requests its products or, when empty, hides the price area
     * and buy button and closes the dialog that onCreate opened.
     */
    public void loadCartItems() {
        cartItems = CartStore.loadCart(this);
        if(cartItems.size()>0) {
            JSONArray productIds = new JSONArray();
            for (int i = 0; i < cartItems.size(); i++) {
                // Labels are sent in cart order, but results are read by reply order and matched
                // back by id.
                productIds.put(cartItems.get(i).getLabel());
            }
            try {
                requestBody.put("productIds",productIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fetchProductsByIds(requestBody);
        }
        else {
            finalPriceLayout.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
            loadingDialog.dismiss();
        }
    }

    /**
     * Joins index i of each parallel array into one ProductRecord, so all arrays must share the
     * length of productIds.
     */
    public List<ProductRecord> buildCartItems() {
        List <ProductRecord> records = new ArrayList<>();
        for(int i=0; i<productIds.length; i++) {
            records.add(new ProductRecord(picUrls[i], names[i], prices[i], totalPrices[i], counts[i], productIds[i], availableCounts[i],amountTypes[i],brandNames[i]));
        }
        return records;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__cart);
        backButton=findViewById(R.id.imgbtn_back);
        cartButton=findViewById(R.id.btn_mycart);
        cartCountText=findViewById(R.id.tv_cart_count);
        // The cart shortcut and its badge are hidden on this screen.
        cartButton.setVisibility(View.INVISIBLE);
        cartCountText.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buyButton=findViewById(R.id.btn_buy);
        dateText=findViewById(R.id.txt_date);
        finalPriceLayout=findViewById(R.id.linear_show_finalPrice);
        finalPriceText=findViewById(R.id.tv_show_finalPrice_cart);
        // The queue is created before loadCartItems, which may send a request right away.
        requestQueue = Volley.newRequestQueue(this);
        recyclerView=findViewById(R.id.rec_cart);
        loadingDialog = new LoadingDialog(this);
        // Shown before loading so every branch of loadCartItems and its callbacks has an open
        // dialog to dismiss.
        loadingDialog.show();
        loadCartItems();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buying moves to Activity_getdata_buy and finishes this screen, so back does not
                // return to the cart.
                Intent intent = new Intent(Activity_Cart.this,Activity_getdata_buy.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue created in onCreate when the screen is destroyed.
        requestQueue.stop();
    }
}
