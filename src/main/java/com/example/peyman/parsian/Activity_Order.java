/*
 * Shows one order fetched from the server by the id in the launching intent, and lets the user pay
 * for it when its status allows. onCreate binds the views, builds the helpers and the request
 * queue, then calls loadOrder. loadOrder's response callback fills the text views, copies each
 * purchased product into the parallel product arrays and hands the list from buildItems to a
 * CartAdapter. The pay button calls requestPayLink, which asks for a payment URL and passes it to
 * whatever app handles ACTION_VIEW. Both requests send the token field as the apiKey header, so
 * token and requestQueue must be set before either runs.
 */
package com.example.peyman.parsian;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import app.shop.CartAdapter;
import app.shop.CartStore;
import app.shop.LoadingDialog;
import app.shop.LoginManager;
import app.shop.LongListener;
import app.shop.ProductRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Order extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Read from CartStore in onCreate and sent as the apiKey header of both requests; it is null
     * until onCreate runs.
     */
    String token;
    ImageView backButton, cartButton;
    TextView cartCountView, dateTitleView;
    TextView orderDateView, buyerPhoneView, buyerPostalCodeView, buyerAddressView, sumPriceView, statusView;
    Button payButton;
    LinearLayout payLayout;
    RecyclerView productList;
    LoginManager progressHelper;
    LoadingDialog loader;
    RequestQueue requestQueue;
    /**
     * Parallel arrays with one slot per purchased product, in server order: index i in every array
     * describes the same product. loadOrder allocates and fills them and buildItems reads them;
     * they stay null until an order with at least one product arrives.
     */
    String[] productNames;
    String[] productKeys;
    String[] productPrices;
    String[] productImageUrls, productTotals,productUnits,productBrands;
    int[] productCounts,productIds;
    //////////////////////////////////////////////////////////////////////////////////////// get pay link


    public void requestPayLink(String orderId) {
        // Progress turns on here and off in both callbacks, so every finished request hides it.
        progressHelper.showProgress(true);
        // The order id is placed into the path as given, and isMobile is sent as a query
        // parameter.
        String url = getResources().getString(R.string.base_url) + "Purchase/GetNewPayLink/"+orderId+"?isMobile=true";
        JsonObjectRequest request = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressHelper.showProgress(false);
                try {
                    // All three keys are read before any branch. A reply missing any of them goes
                    // to the catch, which only logs: progress is already hidden, but no toast
                    // appears.
                    String link = response.getString("link");
                    String message =response.getString("message");
                    Boolean success = response.getBoolean("success");
                    if (success == false) {
                        Toast.makeText(
                                Activity_Order.this, message == null ? "در ثبت سفارش مشکلی به وجود آمده است" : message,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The payment page opens and this screen closes. The local cart holds
                        // lines not yet ordered, not this order's, so it is kept.
                        Intent gotopayment = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(gotopayment);

                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressHelper.showProgress(false);
                Toast.makeText(Activity_Order.this, "خطا در ارتباط با درگاه بانکی", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Only the apiKey header is added for this request.
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiKey", token);
                return params;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Fills the order screen from the server. On success, on a reply it cannot read and on network
     * error, both the loader dialog and progressHelper's progress are hidden; the errors show a toast.
     */
    public void loadOrder(String orderId) {
        // Both the dialog and the progress indicator are shown here; every exit path of the
        // callbacks below hides both.
        loader.show();
        progressHelper.showProgress(true);
        String url = getResources().getString(R.string.base_url) + "Purchase/ById/" + orderId;
        // A GET with no body; the order id is the last path segment.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The purchase date arrives as server text and is converted by
                            // progressHelper before display.
                            String date = progressHelper.toPersianDate(response.getString("purchaseDate"));
                            orderDateView.setText(date);

                            // discount fields are read but not displayed
                            String offerCodeId = response.getString("offerCodeId");
                            offerCodeId.equals("null");
                            response.getDouble("paidValue");
                            response.getDouble("reduceValue");
                            int status = response.getInt("status");
                            // Codes 0 and 1 keep the pay button visible and leave the label's
                            // color as the layout set it. Codes 2 to 5 hide the button and color
                            // the label with colorPrimary. Any other value hides the button and
                            // uses the gray color.
                            switch (status) {
                                case 0:
                                    payButton.setVisibility(View.VISIBLE);
                                    statusView.setText("پرداخت نشده");
                                    break;
                                case 1:
                                    payButton.setVisibility(View.VISIBLE);
                                    statusView.setText("پرداخت ناموفق");
                                    break;
                                case 2:
                                    payButton.setVisibility(View.GONE);
                                    statusView.setText("پرداخت شده");
                                    statusView.setTextColor(getResources().getColor(R.color.colorPrimary));
                                    break;
                                case 3:
                                    payButton.setVisibility(View.GONE);
                                    statusView.setText("در حال بررسی");
                                    statusView.setTextColor(getResources().getColor(R.color.colorPrimary));
                                    break;
                                case 4:
                                    payButton.setVisibility(View.GONE);
                                    statusView.setText("ارسال شده");
                                    statusView.setTextColor(getResources().getColor(R.color.colorPrimary));
                                    break;
                                case 5:
                                    payButton.setVisibility(View.GONE);
                                    statusView.setText("تحویل به مشتری");
                                    statusView.setTextColor(getResources().getColor(R.color.colorPrimary));
                                    break;
                                default:
                                    payButton.setVisibility(View.GONE);
                                    statusView.setText("وضعیت نامشخص");
                                    statusView.setTextColor(getResources().getColor(R.color.colorDarGraykText));
                            }
                            buyerAddressView.setText(response.getString("address"));
                            buyerPhoneView.setText(response.getString("receiverPhone"));
                            buyerPostalCodeView.setText(response.getString("postalCode"));
                             // The cast truncates toward zero, e.g. 125000.75 becomes 125000; a
                             // sum beyond the int range saturates at Integer.MAX_VALUE.
                             int intPrice = (int) (response.getDouble("sumPrice"));
                            String price = String.valueOf(intPrice);
                            sumPriceView.setText(price + " ریال ");
                            JSONArray products = response.getJSONArray("purchasedProducts");
                            // With an empty product array nothing is allocated and no adapter is
                            // attached, so the list keeps whatever it held before. buildItems is
                            // called only inside this branch, where all arrays exist with equal
                            // length.
                            if (products.length() > 0) {
                                productKeys = new String[products.length()];
                                productPrices = new String[products.length()];
                                productNames = new String[products.length()];
                                productCounts = new int[products.length()];
                                productImageUrls = new String[products.length()];
                                productTotals = new String[products.length()];
                                productIds = new int[products.length()];
                                productBrands =new String[products.length()];
                                productUnits = new String[products.length()];

                                for (int i = 0; i < products.length(); i++) {
                                    JSONObject product;

                                        product = products.getJSONObject(i);
                                        productCounts[i] = product.getInt("count");
                                        JSONObject productDetails = product.getJSONObject("product");
                                        productNames[i] = productDetails.getString("name");
                                        // The unit price is truncated to an int and stored as
                                        // text. Parsing it back below always succeeds, because the
                                        // text came from String.valueOf(int).
                                        productPrices[i] = String.valueOf((int) product.getDouble("price"));

                                        productImageUrls[i] = productDetails.getString("picUrl");
                                    // The server path is made absolute by prefixing the fixed host
                                    // and turning backslashes into slashes, e.g. uploads\p\7.jpg
                                    // becomes uploads/p/7.jpg after the host.
                                    productImageUrls[i] = "https://backend.store.example/" +productImageUrls[i].replace("\\", "/");

                                    String amountType=productDetails.getString("amountType");
                                        // An empty unit, or the literal text null that getString
                                        // yields for a JSON null, falls back to a placeholder
                                        // label.
                                        if (!(TextUtils.isEmpty(amountType))&&(!amountType.equals("null"))) {
                                            productUnits[i] =amountType;
                                        } else {
                                            productUnits[i] ="نامشخص";
                                        }
                                    // optJSONObject returns null when brand is absent or is not an
                                    // object. The brand slot then stays null and reaches
                                    // ProductRecord as null.
                                    JSONObject brand=productDetails.optJSONObject("brand");
                                    if (brand!=null) {
                                        productBrands[i]=brand.getString("name");
                                    }
                                        int qty = productCounts[i];
                                        int unitPrice = (Integer.parseInt(productPrices[i]));
                                        // The line total is count × unit price in long arithmetic,
                                        // e.g. 3 × 25000 = 75000, so a total above 2,147,483,647
                                        // does not wrap around.
                                        long lineTotal = ((long) qty * unitPrice);
                                        String sumPrice = String.valueOf(lineTotal);
                                        productTotals[i] = sumPrice;
                                    }



                                // The adapter gets the list built from the arrays just filled; its
                                // total-change callback does nothing on this screen.
                                CartAdapter adapter = new CartAdapter(
                                        Activity_Order.this,
                                        buildItems(),true,
                                        new LongListener() {
                                            @Override public void onChanged(long totalPrice) {
                                            }
                                        }
                                );
                                LinearLayoutManager lm = new LinearLayoutManager(
                                        Activity_Order.this, LinearLayoutManager.VERTICAL, false);
                                productList.setLayoutManager(lm);
                                productList.setAdapter(adapter);



                            }
                            // Reached only when every read above succeeded.
                            progressHelper.showProgress(false);
                            loader.dismiss();

                        } catch (JSONException e) {
                            // Any missing or mistyped key lands here. Views filled before the
                            // failing read keep their new text.
                            loader.dismiss();
                            progressHelper.showProgress(false);
                            Toast.makeText(Activity_Order.this, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loader.dismiss();
                Toast.makeText(Activity_Order.this, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).
                        show();
                progressHelper.showProgress(false);

            }
        }

        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Unlike requestPayLink, this request also declares a JSON content type along with
                // the apiKey header.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=UTF-8");
                headers.put("apiKey", token);
                return headers;
            }
        };
        requestQueue.add(request);

    }
    /**
     * Turns the parallel arrays into one ProductRecord per index, passing an empty string and 0
     * for two fields this screen does not supply. The loop length comes from productNames, so this
     * must run only after loadOrder has allocated every array with the same length.
     */
    public java.util.List<ProductRecord> buildItems() {
        java.util.List<ProductRecord> out = new java.util.ArrayList<>();
        for (int i = 0; i < productNames.length; i++) {
            out.add(new ProductRecord(
                    productImageUrls[i],
                    productNames[i],
                    productPrices[i],
                    productTotals[i],
                    productCounts[i],
                    "",
                    0,
                    productUnits[i],
                    productBrands[i]
            ));
        }
        return out;
    }
    /////////////////////////////////////////////////////////////////////////////////// on _create


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        loader = new LoadingDialog(this);

        backButton = findViewById(R.id.imgbtn_back);
        cartButton = findViewById(R.id.btn_mycart);
        cartCountView = findViewById(R.id.tv_cart_count);

        // The shared header's cart button and count are hidden on this screen.
        cartButton.setVisibility(View.INVISIBLE);
        cartCountView.setVisibility(View.INVISIBLE);
        ///////////////////////////////////////////////////////////////////////////////buyer details
        orderDateView = findViewById(R.id.tv_orderDate_order);
        buyerPhoneView = findViewById(R.id.tv_BuyerPhone_order);
        buyerAddressView = findViewById(R.id.tv_BuyerAddress_order);
        buyerPostalCodeView = findViewById(R.id.tv_BuyerPostalCode_order);
        sumPriceView = findViewById(R.id.tv_sumPrice_order);
        payLayout = findViewById(R.id.linear_show_pay_button);
        payButton = findViewById(R.id.btn_pay);
        statusView = findViewById(R.id.tv_status_order);
        productList = findViewById(R.id.rv_purchasedProducts);




        backButton = findViewById(R.id.imgbtn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dateTitleView = findViewById(R.id.txt_date);
        dateTitleView.setText("جزئیات سفارش");
        // These three must be set before loadOrder, which uses progressHelper, token and
        // requestQueue immediately.
        progressHelper = new LoginManager(this);
        token = CartStore.getToken(Activity_Order.this);
        requestQueue = Volley.newRequestQueue(this);
        // The id is text from the launching intent, such as the one Activity_PayResult passes; the
        // pay listener captures this same value.
        String orderId = getIntent().getStringExtra("orderId");
        loadOrder(orderId);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPayLink(orderId);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatch threads, so queued requests are not processed once
        // the screen is gone.
        requestQueue.stop();
    }
}
