/*
 * Lists store products one per row, loads later pages as the user scrolls, and filters by a search
 * text. fetchProducts asks for page 0 of 20 and replaces the list with a new adapter; loadPage
 * asks for a later page and appends to the same items list. Both parse each reply into the shared
 * parallel arrays, which toItemList or loadPage turn into UserProfile rows. The scroll listener
 * drives paging through the page and loading fields, and the search button sets or clears query
 * and restarts from fetchProducts.
 */
package app.shop;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.peyman.parsian.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends Fragment {

    Context context;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    /**
     * The list handed to the adapter: fetchProducts replaces it with a new empty list that
     * toItemList fills, and loadPage adds to it.
     */
    List<UserProfile> items = new ArrayList<>();

    /**
     * Row count of the latest reply, shared by the parsing loops and toItemList.
     */
    int productCount;
    LoadingDialog progress;
    /**
     * Parallel arrays in which index i of every array describes the same product. Each reply
     * reallocates them at its own length, so they only ever hold the latest page.
     */
    String[] names, amounts, amountTypes, prices, brands, offerPrices, productIds, descriptions, imageUrls, availableCounts, purchasedProducts;
    boolean favorites [] ;
    /**
     * Created only in fetchProducts' reply; loadPage notifies it, and loadPage is reached only
     * once the list already holds at least 20 rows.
     */
    ProductListAdapter adapter;
    RequestQueue requestQueue;
    EditText searchField;
    ImageView searchButton;

    String apiKey;
    /**
     * A next page may be requested only while this is true. The scroll listener clears it before
     * calling loadPage. loadPage sets it again after a non-empty page or an error, so after an
     * empty page it stays false and scrolling requests no more pages until fetchProducts starts over.
     */
    boolean loading = true;
    /**
     * An empty string means no filter; the search button sets and clears it.
     */
    String query = "";
    /**
     * This is the page index put into the URL. fetchProducts requests page 0 and resets this
     * counter.
     */
    int page = 0;

    public void fetchProducts() {
        progress.show();
        // The current adapter stays on the list until the reply sets a new one built on this list.
        items = new ArrayList<>();
        // A new first page starts paging over.
        page = 0;
        loading = true;
        String _query = "";
        // The query is appended, URL-encoded, as the text parameter. An empty query sends no
        // parameter.
        if(!query.equals("")) _query = "?text=" + Uri.encode(query);
        // Page 0 with 20 per page, so a query of red tea yields Product/0/20?text=red%20tea after
        // the base URL.
        String url = getResources().getString(R.string.base_url) + "Product/0/20"+_query;

        try {
            URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest request = new JsonObjectRequest(url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONArray array = null;
                        try {
                            array = response.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without a data array fails as the error listener does.
                            progress.dismiss();
                            Toast.makeText(context, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Arrays are sized to this reply: 20 products give arrays of 20, and an
                        // empty data array gives zero-length arrays, an empty list and still a
                        // fresh adapter.
                        productCount = array.length();
                        names = new String[productCount];
                        prices = new String[productCount];
                        offerPrices = new String[productCount];
                        amounts = new String[productCount];
                        amountTypes = new String[productCount];
                        descriptions = new String[productCount];
                        productIds = new String[productCount];
                        imageUrls = new String[productCount];
                        availableCounts = new String[productCount];
                        purchasedProducts = new String [productCount];
                        brands = new String[productCount];
                        favorites = new boolean[productCount];
                        
                        for(int i=0 ; i<productCount ; i++) {
                            try {
                                JSONObject jsonObject = array.getJSONObject(i);
                                productIds[i] = jsonObject.getString("productId");
                                names[i] = jsonObject.getString("name");
                                imageUrls[i] = jsonObject.getString("picUrl");
                                // Backslashes become slashes after the fixed backend host, as for
                                // the image paths in the favorites list.
                                imageUrls[i] = "https://backend.store.example/" + imageUrls[i].replace("\\", "/");
                                descriptions[i] = jsonObject.getString("description");
                                amounts[i] = String.valueOf(jsonObject.getDouble("amount"));
                                amountTypes[i] = jsonObject.getString("amountType");
                                favorites[i] = jsonObject.getBoolean("myFavorite");
                                JSONObject brandObject = jsonObject.getJSONObject("brand");
                                brands[i] = brandObject.getString("name");
                                // Truncated toward zero, so a price of 1999.9 is stored as 1999.
                                int price = Double.valueOf(jsonObject.getDouble("price")).intValue();
                                prices[i] = String.valueOf(price);
                                String priceWithOffer = jsonObject.getString("priceWithOffer");
                                // getString turns a JSON null into the text null, so both null and
                                // 0 fall back to the full price; any other offer is truncated like
                                // price, so 1500.75 becomes 1500.
                                if(priceWithOffer.equals("null") || priceWithOffer.equals("0")) {
                                    priceWithOffer = String.valueOf(price);

                                }
                                else {
                                    priceWithOffer = String.valueOf(Double.valueOf(jsonObject.getDouble("priceWithOffer")).intValue());

                                }
                                offerPrices[i] = priceWithOffer;
                                availableCounts[i] = String.valueOf(jsonObject.getInt("availableCount"));
                                purchasedProducts[i] = jsonObject.getString("purchasedProducts");

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A failing row does not stop the loop; the dialog is dismissed
                                // here and again after the loop.
                                progress.dismiss();

                            }
                        }

                        // toItemList appends this reply's rows to the new items list, and the new
                        // adapter replaces any earlier one.
                        adapter = new ProductListAdapter(context, toItemList(), false);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(adapter);

                        adapter.notifyDataSetChanged();

                        progress.dismiss();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        Toast.makeText(context, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Every request carries the stored token in the apiKey header; it is read once
                // when the view is created.
                params.put("apiKey", apiKey);
                return params;
            }
        };
        // request add
        requestQueue.add(request);

    }

    /**
     * Asks for one later page with the same query and appends its rows. The page argument, not the
     * field, goes into the URL; the scroll listener has already raised the field and cleared
     * loading.
     */
    public void loadPage(int page) {
        String _query = "";
        if(!query.equals("")) _query = "?text=" + Uri.encode(query);
        String url = getResources().getString(R.string.base_url) + "Product/"+page+"/20"+_query;
        progress.show();
        JsonObjectRequest request = new JsonObjectRequest(url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog closes as soon as any reply arrives, before parsing, whereas
                        // fetchProducts closes it only after setting the adapter.
                        progress.dismiss();
                        JSONArray array = null;
                        try {
                            array = response.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without a data array fails as the error listener does.
                            loading = true;
                            // The parameter shadows the field, so this sets the field one below
                            // the page that failed: a failed page 3 leaves the field at 2, and the
                            // next scroll asks for 3 again.
                            ShopFragment.this.page = page - 1;
                            Toast.makeText(context, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        productCount = array.length();
                        names = new String[productCount];
                        prices = new String[productCount];
                        offerPrices = new String[productCount];
                        amounts = new String[productCount];
                        amountTypes = new String[productCount];
                        descriptions = new String[productCount];
                        productIds = new String[productCount];
                        imageUrls = new String[productCount];
                        availableCounts = new String[productCount];
                        purchasedProducts = new String [productCount];
                        brands = new String[productCount];
                        favorites = new boolean[productCount];

                        for(int i=0 ; i<productCount ; i++) {
                            try {
                                JSONObject jsonObject = array.getJSONObject(i);
                                productIds[i] = jsonObject.getString("productId");
                                names[i] = jsonObject.getString("name");
                                imageUrls[i] = jsonObject.getString("picUrl");
                                imageUrls[i] = "https://backend.store.example/" + imageUrls[i].replace("\\", "/");
                                descriptions[i] = jsonObject.getString("description");
                                amounts[i] = String.valueOf(jsonObject.getDouble("amount"));
                                amountTypes[i] = jsonObject.getString("amountType");
                                favorites[i] = jsonObject.getBoolean("myFavorite");
                                JSONObject brandObject = jsonObject.getJSONObject("brand");
                                brands[i] = brandObject.getString("name");
                                int price = Double.valueOf(jsonObject.getDouble("price")).intValue();
                                prices[i] = String.valueOf(price);
                                String priceWithOffer = jsonObject.getString("priceWithOffer");
                                if(priceWithOffer.equals("null") || priceWithOffer.equals("0")) {
                                    priceWithOffer = String.valueOf(price);

                                }
                                else {
                                    priceWithOffer = String.valueOf(Double.valueOf(jsonObject.getDouble("priceWithOffer")).intValue());

                                }
                                offerPrices[i] = priceWithOffer;
                                availableCounts[i] = String.valueOf(jsonObject.getInt("availableCount"));
                                purchasedProducts[i] = jsonObject.getString("purchasedProducts");

                            } catch (JSONException e) {
                                // The loop goes on with the next index.
                                e.printStackTrace();
                            }
                        }
                        // An empty page adds nothing and skips the notify.
                        if(productCount!=0) {
                            for(int i=0 ; i<productCount ; i++) {
                                // Adding to items, the list the adapter received from toItemList,
                                // places the new rows after the earlier pages.
                                items.add(new UserProfile(productIds[i], names[i], imageUrls[i], amounts[i], amountTypes[i], prices[i], offerPrices[i], descriptions[i], availableCounts[i], purchasedProducts[i], favorites[i], brands[i]));
                            }

                            adapter.notifyDataSetChanged();
                            loading = true;

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = true;
                        // The failed page is asked again on the next scroll.
                        ShopFragment.this.page = page - 1;
                        progress.dismiss();
                        Toast.makeText(context, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("apiKey", apiKey);
                return params;
            }
        };
        // request add
        requestQueue.add(request);

    }

    /**
     * Appends productCount rows built from the parallel arrays to items and returns that same
     * list, so a second call without a new list would add the same rows again.
     */
    public List<UserProfile> toItemList() {

        for(int i=0 ; i<productCount ; i++) {
            items.add(new UserProfile(productIds[i], names[i], imageUrls[i],  amounts[i], amountTypes[i], prices[i], offerPrices[i], descriptions[i], availableCounts[i], purchasedProducts[i], favorites[i], brands[i]));
        }

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop, container, false);

        // Every field set below must be ready before fetchProducts runs: it shows progress and
        // reads apiKey, and its reply uses recyclerView, layoutManager and context.
        context = getActivity();

        recyclerView = view.findViewById(R.id.rec_listporoduct);
        progress = new LoadingDialog(context);

        searchField = view.findViewById(R.id.et_search);
        searchButton = view.findViewById(R.id.btn_search);

        apiKey = CartStore.getToken(context);
        requestQueue = Volley.newRequestQueue(context);
        // A grid of one span lays the products out in a single vertical column.
        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);


        fetchProducts();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            int itemCount;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // This is the number of rows the adapter reports, so it grows by up to 20 with
                // each appended page.
                itemCount = layoutManager.getItemCount();

                // No page is requested while itemCount is below 20, the
                // page size.
                if(itemCount >= 20) {

                    // Only downward scrolls can request a page.
                    if(dy>0) {

                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition() ;
                        // Position plus one equals the row count exactly when the last row is on
                        // screen: with 20 rows, position 19 gives 20.
                        lastVisibleItem++;

                        if(loading && itemCount==lastVisibleItem) {
                            loading = false;

                            // The page number is advanced before the request; loadPage rolls it
                            // back on error, so the next attempt asks for the same page.
                            page++;
                            loadPage(page);
                        }

                    }
                }
            }
        });



        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty query puts the button in its clear state: tapping resets icon,
                // background, field and query, then reloads the unfiltered first page.
                if(query != "") { //remove search query
                    searchButton.setImageResource(R.drawable.ic_search);
                    searchButton.setBackgroundResource(R.drawable.shape_button);
                    searchField.setText("");
                    query = "";
                }
                else { //search with query
                    // This local shadows the field, which is set only after the text is found to
                    // be non-empty.
                    String query = searchField.getText().toString();
                    // An empty field returns without any request, leaving the current list and the
                    // search icon as they were.
                    if(searchField.getText().length() > 0) {
                        if (TextUtils.isEmpty(query)) {
                            Toast.makeText(context, "لطفا متن جستجو را وارد نمایید", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            ShopFragment.this.query = query;
                            searchButton.setBackgroundResource(R.drawable.shape_button_orange);
                            searchButton.setImageResource(R.drawable.ic_refresh);
                        }
                    }
                    else return;
                }
                // Both branches that reach here start over from page 0, with the new query or with
                // none.
                fetchProducts();
            }
        });

        return view;
    }

}
