/*
 * Requests the user's purchases from the backend through Volley with the stored token as the
 * apiKey header, turns each record into a Purchase, and lists them with OrderAdapter in a vertical
 * RecyclerView. onCreate prepares the context, queue and token. onCreateView builds the layout
 * manager and the scroll listener that requests later pages. onViewCreated sends the first
 * request, and onDestroy stops the queue.
 */
package app.shop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.peyman.parsian.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's purchases in pages of 20. The first page refills the purchases list and builds
 * the adapter, and later pages are appended to the same list.
 */
public class PurchaseListFragment extends Fragment {

    /**
     * Read once in onCreate and sent with every request as the apiKey header.
     */
    String apiKey;
    RequestQueue requestQueue;
    Context context;
    RecyclerView recyclerView;
    /**
     * Filled by showPurchases after clearing, and extended in place by appendPurchases.
     */
    List<Purchase> purchases=new ArrayList<>();
    OrderAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Cleared when a page request is sent and restored only after a non-empty page is appended. An
     * empty page or a failed request or reply stops further paging.
     */
    boolean canLoadMore=true;

    public void loadPurchases() {

        // The first page always asks for offset 0 and 20 items.
        String url = getResources().getString(R.string.base_url) + "Purchase/getMyPurchases/" + 0 + "/" + 20;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                JSONArray array = null;
                // A reply without a data array shows the same toast as a network error and stops
                // there.
                try {
                    array = response.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, " مشکل در دریافت لیست سفارشات شما ", Toast.LENGTH_SHORT).show();
                    return;
                }
                showPurchases(array);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed request only shows a toast, and the list stays as it was.
                Toast.makeText(context, " مشکل در دریافت لیست سفارشات شما ", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("apiKey", apiKey);
                return map;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * skip is the number of rows already listed. With 20 rows it asks for the next 20 purchases.
     */
    public void loadPurchasePage(int skip) {

        String url = getResources().getString(R.string.base_url) + "Purchase/getMyPurchases/" + skip + "/" + 20;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                JSONArray array = null;
                try {
                    array = response.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, " مشکل در دریافت لیست سفارشات شما ", Toast.LENGTH_SHORT).show();
                    return;
                }
                appendPurchases(array);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(context, " مشکل در دریافت لیست سفارشات شما ", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("apiKey", apiKey);
                return map;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    public void showPurchases(JSONArray array) {
        // Clearing first makes each first-page load replace the list instead of adding a second
        // copy, for example when the view is created again.
        purchases.clear();

        // An empty first page shows a toast and never creates the adapter. Paging cannot start
        // then, because the scroll listener needs 20 rows.
        if (array.length() == 0) {
            Toast.makeText(context, "\u0651لیست سفارشات شما خالی است", Toast.LENGTH_SHORT).show();
        } else {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    Purchase order = new Purchase();
                    // Any missing field throws. The catch skips that record only, and add comes
                    // last, so a half-filled Purchase is never listed.
                    order.setPurchaseId(jsonObject.getString("purchaseId"));
                    order.setPurchaseCode(jsonObject.getString("purchaseCode"));
                    // sumPrice is read as a double and cast to int, which cuts off the fraction.
                    // For example, 125000.75 becomes 125000.
                    order.setSumPrice((int) jsonObject.getDouble("sumPrice"));
                    // The status is kept as the raw integer from the reply.
                    order.setStatus(jsonObject.getInt("status"));
                    order.setPurchaseDate(jsonObject.getString("purchaseDate"));
                    purchases.add(order);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }



            // Each first-page load creates a new adapter over the same purchases list.
            adapter = new OrderAdapter(context, purchases);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

        }
    }

    public void appendPurchases(JSONArray array) {
        if (array.length() == 0) {

        } else {

            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    Purchase order = new Purchase();
                    order.setPurchaseId(jsonObject.getString("purchaseId"));
                    order.setPurchaseCode(jsonObject.getString("purchaseCode"));
                    order.setSumPrice((int) jsonObject.getDouble("sumPrice"));
                    order.setStatus(jsonObject.getInt("status"));
                    order.setPurchaseDate(jsonObject.getString("purchaseDate"));
                    purchases.add(order);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Redraws every row, including the ones just appended.
            adapter.notifyDataSetChanged();
            canLoadMore = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_show_orders, container, false);

        // Created here rather than in onCreate, so each new view gets its own layout manager.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView = rootView.findViewById(R.id.rv_orders_show);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Holds the layout manager's item count from the most recent scroll event.
            int itemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging needs at least 20 rows, a downward scroll, and the last row in view. With
                // 20 rows and the last visible position at 19, it calls loadPurchasePage(20).
                itemCount = layoutManager.getItemCount();
                if (itemCount >= 20)
                    if (dy > 0) { // scrolled down , loadMore
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (canLoadMore && itemCount == (lastVisible + 1)) {
                            // The flag is cleared before the request, so further scroll events
                            // that come before the reply send no duplicate.
                            canLoadMore = false;
                            loadPurchasePage(itemCount);
                        }
                    }
            }
        });

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has assigned recyclerView and layoutManager, which showPurchases
        // uses.
        loadPurchases();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as the context for toasts, the queue, the preferences read and
        // the adapter.
        context = getActivity();
        // Each fragment instance gets its own request queue, which onDestroy stops.
        requestQueue = Volley.newRequestQueue(context);
        apiKey = CartStore.getToken(context);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers, so requests still waiting in it are not sent after the
        // fragment is gone.
        requestQueue.stop();
    }
}
