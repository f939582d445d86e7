/*
 * Shows the signed-in user's favorite products in a vertical list. onCreate captures the activity,
 * a Volley queue and the stored token, and onCreateView finds the RecyclerView. onViewCreated then
 * calls fetchFavorites, which GETs the favorites with the token as the apiKey header and turns
 * each JSON object into a UserProfile row in items. It then installs a fresh adapter and layout
 * manager on the list, so nothing appears until a reply arrives.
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.example.peyman.parsian.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment{

    Context context;
    RecyclerView recyclerView;
    /**
     * Held by the fragment rather than the view, so it outlives view recreation and is handed to
     * each new adapter.
     */
    List<UserProfile> items = new ArrayList<>();
    RequestQueue requestQueue;

    String apiKey;

    /**
     * Needs context, requestQueue and apiKey, which are set in onCreate, and recyclerView, which is set
     * in onCreateView.
     */
    public void fetchFavorites() {
        // The endpoint takes no parameters; the only user-specific input sent is the apiKey header
        // added below.
        String url = getResources().getString(R.string.base_url) + "Product/GetUserFavoriteProduct";
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONArray jsonArray = response;
                            int productCount = jsonArray.length();
                            // An empty array returns before the clear, so whatever rows and
                            // adapter the list already had stay as they were.
                            if(productCount == 0){
                                return;
                            }
                            // A recreated view fetches again, so the rows start over.
                            items.clear();
                            for (int i = 0; i < productCount; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                               // Backslashes in picUrl become forward slashes before the backend
                               // host is prefixed, so images\a.jpg becomes the host followed by
                               // images/a.jpg.
                               String imageUrl = "https://backend.store.example/" + jsonObject.getString("picUrl").replace("\\", "/");

                                String productId = jsonObject.getString("productId");
                                String name = jsonObject.getString("name");
                                boolean myFavorite = jsonObject.getBoolean("myFavorite");

                                jsonObject =response.getJSONObject(i);

                                String description = jsonObject.getString("description");
                                // amount keeps its decimal form, so a JSON 2 becomes 2.0.
                                String amount = String.valueOf(jsonObject.getDouble("amount"));
                                String amountType = jsonObject.getString("amountType");
                                JSONObject brandObject = jsonObject.getJSONObject("brand");
                                String brand = brandObject.getString("name");
                                // price is truncated to a whole number, so 1999.9 becomes 1999,
                                // while priceWithOffer is passed on as the raw string.
                                String price = String.valueOf(Double.valueOf(jsonObject.getDouble("price")).intValue());
                                String priceWithOffer = jsonObject.getString("priceWithOffer");
                                String availableCount = String.valueOf(jsonObject.getInt("availableCount"));

                                    // Every row built here gets an empty purchased slot and a
                                    // favorite flag of true.
                                    UserProfile product = new UserProfile(productId, name, imageUrl, amount, amountType, price, priceWithOffer, description, availableCount, "", true, brand);

                                    items.add(product);

                            }

                            // Reached only when every row parsed. A JSONException on any row jumps
                            // to the catch, leaving the previous adapter on the list while items
                            // already holds the rows added before the failure.
                            ProductListAdapter adapter = new ProductListAdapter(context, items, false,true);

                            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setAdapter(adapter);
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                },
                new Response.ErrorListener() {
                    // An error is told in a toast, and the list stays blank.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Sends the token read once in onCreate; a token stored later is not picked up
                // until the fragment is created again.
                Map<String, String> params = new HashMap<>();
                params.put("apiKey", apiKey);
                return params;
            }
        };
        // request add
        requestQueue.add(request);
    }

    /**
     * Runs after onCreateView, so each new view of this fragment starts a fresh request.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        fetchFavorites();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // Each fragment instance creates its own Volley queue from the activity context.
        requestQueue = Volley.newRequestQueue(context);
        apiKey = CartStore.getToken(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_bookmarked, container, false);

        recyclerView = view.findViewById(R.id.rv_bookmarks_show);

        return view;

    }
}
