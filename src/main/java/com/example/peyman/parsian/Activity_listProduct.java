/*
 * Shows a one-column, paged list of products, optionally limited by a category id and a suggest
 * flag from the starting intent and by a search text. loadProducts requests page 0 with 20 items,
 * fills the parallel product arrays from the data array, turns them into UserProfile rows through
 * toProductItems and installs a fresh ProductListAdapter. A scroll listener then requests later
 * pages through loadMoreProducts, which refills the same arrays and appends to displayedProducts.
 * canLoadMore and pageIndex are shared by the listener and both loaders: a page request clears
 * canLoadMore, and a failure restores the flag and steps pageIndex back. onResume refreshes the
 * cart badge and its button, and every request sends the stored token as the apiKey header.
 */
package com.example.peyman.parsian;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shop.LoadingDialog;
import app.shop.OrderCounter;
import app.shop.ProductListAdapter;
import app.shop.UserProfile;
import app.shop.CartStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_listProduct extends AppCompatActivity {

    LoadingDialog loadingHelper;
    RequestQueue requestQueue;
    GridLayoutManager gridLayoutManager;
    List<UserProfile> productCache = new ArrayList<UserProfile>();
    /**
     * The rows given to the adapter; loadProducts replaces this list with a new one, and
     * loadMoreProducts appends to it and notifies the adapter.
     */
    List<UserProfile> displayedProducts = new ArrayList<UserProfile>();
    ProductListAdapter productAdapter;
    TextView txt_date, tv_cart_count;
    EditText et_search;
    ImageView btn_mycart, imgbtn_back, btn_search;
    RecyclerView rec_listproducts;
    RelativeLayout rv_cart;
    String apiKey, searchText = "";
    /**
     * Number of rows in the latest response; the arrays below are reallocated to this length for
     * each page and read by index with it.
     */
    int productCount;
    String[] productIds;
    String[] productNames;
    String[] productImageUrls;
    String[] productAmounts;
    String[] productAmountTypes;
    String[] productPrices;
    String[] productOfferPrices;
    String[] productDescriptions;
    String[] productAvailableCounts;
    String[] productPurchasedCounts;
    String[] productBrandNames;
    boolean[] productFavorites;
    /**
     * Paging gate. It is cleared when a page request starts and set again when a page returns
     * items or the request fails; an empty page leaves it false until loadProducts starts over.
     */
    boolean canLoadMore = true;
    /**
     * Index of the last page requested. loadProducts resets it to 0, the scroll listener raises it
     * before each loadMoreProducts call, and a failed page sets it back one.
     */
    int pageIndex = 0;
    /**
     * Read once from the intent; when true, isSuggest=true is added to every product query.
     */
    boolean isSuggest = false;

    /**
     * The count is read once here, and the click handler uses that same value, so the badge and
     * the cart button stay in step until the next onResume.
     */
    public void updateCartBadge() {
        int cartAmount = OrderCounter.countOrders(this);

        tv_cart_count.setVisibility(cartAmount > 0 ? View.VISIBLE : View.INVISIBLE);
        if (cartAmount > 0) {
            tv_cart_count.setText(String.valueOf(cartAmount));
        }
        // With items in the cart the button opens the cart screen; with none it shows a toast
        // instead.
        btn_mycart.setOnClickListener(v -> {
            if (cartAmount > 0) {
                Intent intent = new Intent(Activity_listProduct.this, Activity_Cart.class);
                startActivity(intent);
            } else {
                Toast.makeText(this, "سبد خرید شما خالی می باشد!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts a fresh listing: the row list is replaced, paging is reset and page 0 is requested;
     * it runs on create, when a search starts and when a search is cleared.
     */
    public void loadProducts(String catId) {
        loadingHelper.show();
        displayedProducts = new ArrayList<UserProfile>();
        // A new first page starts paging over.
        pageIndex = 0;
        canLoadMore = true;
        String params = "";
        // Parameters are chained with "?" first and "&" after, for example catId "5", suggest on
        // and search "red tea" give ?typeId=5&isSuggest=true&text=red%20tea.
        if (catId != null) {
            params += "?typeId=" + catId;
        }
        if (isSuggest) {
            params += (params.isEmpty() ? "?" : "&") + "isSuggest=" + isSuggest;
        }
        if (!searchText.equals("")) {
            params += (params.isEmpty() ? "?" : "&") + "text=" + Uri.encode(searchText);
        }
        // The first page is always "Product/0/20" followed by the parameters.
        String url = getResources().getString(R.string.base_url) + "Product/0/20" + params;
        try {
            URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest

                (url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONArray array = null;
                        try {
                            array = response.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without a data array fails as the error listener does.
                            loadingHelper.dismiss();
                            Toast.makeText(Activity_listProduct.this, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONObject jsonObject;
                        // Each response is parsed into these parallel arrays, one slot per row,
                        // and then copied into UserProfile objects.
                        productCount = array.length();

                        productNames = new String[productCount];
                        productPrices = new String[productCount];
                        productOfferPrices = new String[productCount];
                        productAmounts = new String[productCount];
                        productAmountTypes = new String[productCount];
                        productDescriptions = new String[productCount];
                        productIds = new String[productCount];
                        productImageUrls = new String[productCount];
                        productAvailableCounts = new String[productCount];
                        productPurchasedCounts = new String[productCount];
                        productBrandNames = new String[productCount];
                        productFavorites = new boolean[productCount];
                        // When a key in a row is missing, that row stops filling at that key,
                        // keeps the values already set and leaves the rest null or false, but it
                        // is still turned into a row.
                        for (int i = 0; i < productCount; i++) {
                            try {
                                jsonObject = array.getJSONObject(i);
                                productIds[i] = jsonObject.getString("productId");
                                productNames[i] = jsonObject.getString("name");
                                productImageUrls[i] = jsonObject.getString("picUrl");
                                // Backslashes in the picture path become slashes and a fixed host
                                // is put in front, so "img\p1.jpg" becomes that host followed by
                                // "img/p1.jpg".
                                productImageUrls[i] = "https://api.store.example/" + productImageUrls[i].replace("\\", "/");
                                productDescriptions[i] = jsonObject.getString("description");
                                productAmounts[i] = String.valueOf(jsonObject.getDouble("amount"));
                                productAmountTypes[i] = jsonObject.getString("amountType");
                                productFavorites[i] = jsonObject.getBoolean("myFavorite");
                                JSONObject brand = jsonObject.getJSONObject("brand");
                                productBrandNames[i] = brand.getString("name");
                                // Prices are truncated to whole numbers, so 12500.75 is shown as
                                // 12500.
                                int price = Double.valueOf(jsonObject.getDouble("price")).intValue();
                                productPrices[i] = String.valueOf(price);
                                String offer = jsonObject.getString("priceWithOffer");
                                // A priceWithOffer of JSON null, which reads as the text "null",
                                // or of "0" falls back to the normal price, so the offer column
                                // always holds a value.
                                if (offer.equals("null") || offer.equals("0")) {
                                    productOfferPrices[i] = String.valueOf(price);
                                } else {
                                    int offerPrice = Double.valueOf(jsonObject.getDouble("priceWithOffer")).intValue();
                                    productOfferPrices[i] = String.valueOf(offerPrice);
                                }
                                productAvailableCounts[i] = String.valueOf(jsonObject.getInt("availableCount"));
                                productPurchasedCounts[i] = jsonObject.getString("purchasedProducts");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingHelper.dismiss();
                            }
                        }

                        // toProductItems appends the parsed rows to the empty list created at the
                        // start, and a new adapter and layout manager are attached, so the
                        // previous listing is replaced rather than extended.
                        productAdapter = new ProductListAdapter(Activity_listProduct.this, toProductItems(), false);
                        rec_listproducts.setLayoutManager(gridLayoutManager);
                        rec_listproducts.setAdapter(productAdapter);
                        productAdapter.notifyDataSetChanged();
                        loadingHelper.dismiss();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loadingHelper.dismiss();
                        Toast.makeText(Activity_listProduct.this, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                    }
                }) {


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("apiKey", apiKey);
                return headers;
            }


        };
        requestQueue.add(jsObjRequest);
    }

    /**
     * The parameter pageIndex is the page just claimed by the scroll listener; the error paths
     * write pageIndex - 1 back into the field of the same name.
     */
    public void loadMoreProducts(String catId, int pageIndex) {
        String params = "";
        if (catId != null) {
            params += "?typeId=" + catId;
        }
        if (isSuggest) {
            params += (params.isEmpty() ? "?" : "&") + "isSuggest=" + isSuggest;
        }
        if (!searchText.equals("")) {
            params += (params.isEmpty() ? "?" : "&") + "text=" + Uri.encode(searchText);
        }
        // Builds the same query as loadProducts, but with the requested page in the path, for
        // example "Product/2/20".
        String url = getResources().getString(R.string.base_url) + "Product/" + pageIndex + "/20" + params;
        JsonObjectRequest jsObjRequest;
        loadingHelper.show();
        jsObjRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingHelper.dismiss();
                JSONArray array = null;
                try {
                    array = response.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without a data array fails as the error listener does.
                    canLoadMore = true;
                    // The reply has no data array, so it is handled like a network error: paging
                    // is turned back on and the page counter steps back.
                    Activity_listProduct.this.pageIndex = pageIndex - 1;
                    Toast.makeText(Activity_listProduct.this, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject jsonObject;
                // The arrays are reallocated for this page only; the earlier rows are already held
                // in displayedProducts.
                productCount = array.length();
                productNames = new String[productCount];
                productPrices = new String[productCount];
                productOfferPrices = new String[productCount];
                productAmounts = new String[productCount];
                productAmountTypes = new String[productCount];
                productDescriptions = new String[productCount];
                productIds = new String[productCount];
                productImageUrls = new String[productCount];
                productAvailableCounts = new String[productCount];
                productPurchasedCounts = new String[productCount];
                productBrandNames = new String[productCount];
                productFavorites = new boolean[productCount];

                for (int i = 0; i < productCount; i++) {
                    try {
                        jsonObject = array.getJSONObject(i);
                        productIds[i] = jsonObject.getString("productId");
                        productNames[i] = jsonObject.getString("name");
                        productImageUrls[i] = jsonObject.getString("picUrl");
                        productImageUrls[i] = "https://api.store.example/" + productImageUrls[i].replace("\\", "/");
                        productDescriptions[i] = jsonObject.getString("description");
                        productAmounts[i] = String.valueOf(jsonObject.getDouble("amount"));
                        productAmountTypes[i] = jsonObject.getString("amountType");
                        productFavorites[i] = jsonObject.getBoolean("myFavorite");
                        JSONObject brand = jsonObject.getJSONObject("brand");
                        productBrandNames[i] = brand.getString("name");
                        int price = Double.valueOf(jsonObject.getDouble("price")).intValue();
                        productPrices[i] = String.valueOf(price);
                        String offer = jsonObject.getString("priceWithOffer");
                        if (offer.equals("null") || offer.equals("0")) {
                            productOfferPrices[i] = String.valueOf(price);
                        } else {
                            int offerPrice = Double.valueOf(jsonObject.getDouble("priceWithOffer")).intValue();
                            productOfferPrices[i] = String.valueOf(offerPrice);
                        }
                        productAvailableCounts[i] = String.valueOf(jsonObject.getInt("availableCount"));
                        productPurchasedCounts[i] = jsonObject.getString("purchasedProducts");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty page leaves canLoadMore false, which stops further paging
                if (productCount != 0) {
                    // Rows from this page are appended after the ones already shown and the
                    // adapter is notified; canLoadMore is set again only when the page was not
                    // empty.
                    for (int i = 0; i < productCount; i++) {
                        displayedProducts.add(new UserProfile(productIds[i], productNames[i], productImageUrls[i], productAmounts[i], productAmountTypes[i], productPrices[i], productOfferPrices[i], productDescriptions[i], productAvailableCounts[i], productPurchasedCounts[i], productFavorites[i],productBrandNames[i]));
                    }
                    productAdapter.notifyDataSetChanged();
                    canLoadMore = true;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Paging is re-enabled and pageIndex steps back, so scrolling again retries the
                // failed page.
                canLoadMore = true;
                Activity_listProduct.this.pageIndex = pageIndex - 1;
                loadingHelper.dismiss();
                Toast.makeText(Activity_listProduct.this, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
            }
        }) {


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("apiKey", apiKey);
                return headers;
            }


        };
        requestQueue.add(jsObjRequest);
    }

    /**
     * Appends one UserProfile per parsed row to displayedProducts and returns that list; it is
     * called only after loadProducts has replaced the list.
     */
    public List<UserProfile> toProductItems() {
        for (int i = 0; i < productCount; i++) {
            UserProfile userProfile = new UserProfile(productIds[i], productNames[i], productImageUrls[i], productAmounts[i], productAmountTypes[i], productPrices[i], productOfferPrices[i], productDescriptions[i], productAvailableCounts[i], productPurchasedCounts[i], productFavorites[i],productBrandNames[i]);
            displayedProducts.add(userProfile);
        }
        return displayedProducts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_product);
        rec_listproducts = findViewById(R.id.rec_listporoduct);

        loadingHelper = new LoadingDialog(this);

        rv_cart = findViewById(R.id.rv_cart);
        rv_cart.setVisibility(View.VISIBLE);
        txt_date = findViewById(R.id.txt_date);
        tv_cart_count = findViewById(R.id.tv_cart_count);
        btn_mycart = findViewById(R.id.btn_mycart);
        imgbtn_back = findViewById(R.id.imgbtn_back);
        et_search = findViewById(R.id.et_search);
        btn_search = findViewById(R.id.btn_search);
        imgbtn_back.setOnClickListener(view -> finish());
        apiKey = CartStore.getToken(this);
        requestQueue = Volley.newRequestQueue(this);

        // One column, vertical and not reversed, so the grid lays products out as a simple list.
        gridLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        Intent intent = getIntent();
        String categoryId = intent.getStringExtra("catId");
        // Missing extras give a null category, which drops typeId from the query, and a suggest
        // flag of false.
        isSuggest = intent.getBooleanExtra("isSuggest", false);
        loadProducts(categoryId);//load default data

        // Request the next page when scrolling down reaches the end of the list
        rec_listproducts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int totalItem;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The count is the adapter's current number of rows, which grows by up to 20 with
                // each page.
                totalItem = gridLayoutManager.getItemCount();
                // Nothing is requested while the list holds fewer than 20 items.
                if (totalItem < 20) {
                    return;
                }
                // This is one past the last visible position, so it equals the item count only
                // when the last row is on screen; for example, with 40 rows the last index 39
                // gives 40.
                int lastVisible = gridLayoutManager.findLastVisibleItemPosition() + 1;
                if (dy > 0) {
                    // A page is requested only when scrolling down, the last row is visible and no
                    // page request is in progress; canLoadMore is cleared first so that further
                    // scroll events do not request the same page again.
                    if (canLoadMore && lastVisible == totalItem) {
                        canLoadMore = false;
                        ++pageIndex;
                        loadMoreProducts(categoryId, pageIndex);
                    }
                }
            }
        });
        // The button toggles: while a search is active it clears the search and reloads, and
        // otherwise it starts a search with the typed text.
        btn_search.setOnClickListener((v) -> {

            // Clearing restores the search icon and background, empties the field and the stored
            // text, and reloads the unfiltered first page.
            if (searchText != "") {
                btn_search.setImageResource(R.drawable.ic_search);
                btn_search.setBackgroundResource(R.drawable.shape_button);
                et_search.setText("");
                searchText = "";
                loadProducts(categoryId);
            } else {
                // Nothing happens when the field is empty; otherwise the text is stored, the
                // button switches to the refresh style and page 0 is reloaded with the text
                // parameter.
                String text = et_search.getText().toString();
                if (et_search.getText().length() > 0) {
                    if (TextUtils.isEmpty(text)) {
                        Toast.makeText(this, "لطفا متن جستجو را وارد نمایید", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        searchText = text;
                        btn_search.setBackgroundResource(R.drawable.shape_button_orange);
                        btn_search.setImageResource(R.drawable.ic_refresh);
                        loadProducts(categoryId);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge is refreshed each time this screen returns to the foreground, for example
        // after coming back from the cart.
        updateCartBadge();
    }
}
