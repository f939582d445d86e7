/*
 * Loads the child categories of the category whose id arrives in the intent extra "catId" and
 * lists them in a vertical RecyclerView. onCreate prepares the view, queue, dialog and api key,
 * then calls loadSubCategories, which shows the dialog and sends a GET with the key as an "apiKey"
 * header. The response listener copies each entry's name and productTypeId into two parallel
 * arrays plus productCount, and buildRouteInfoList turns those into RouteInfo items for a
 * ShopCategoryAdapter. The success path and every failure path dismiss the dialog.
 */
package com.example.peyman.parsian;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.shop.CartStore;
import app.shop.LoadingDialog;
import app.shop.RouteInfo;
import app.shop.ShopCategoryAdapter;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_categoryShop extends AppCompatActivity {
    Context context;
    RequestQueue requestQueue;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    LoadingDialog loadingDialog ;

    String categoryId,apiKey;
    /**
     * Parallel arrays: slot i of productNames and productTypeIds comes from entry i of the reply's
     * data array. productCount holds their length and is 0 until a reply arrives.
     */
    String[] productNames;
    String[] productTypeIds;
    int productCount;

    public void loadSubCategories(String parentId,final String apiKey){
        loadingDialog.show();
        // A null parentId is appended as the text "null" by string concatenation, so the request
        // still goes out.
        String loadUrl = getResources().getString(R.string.base_url)+"ProductType/GetByParentId/"+parentId;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(loadUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray productsArray = null;
                try {
                    productsArray = response.getJSONArray("data");
                    // The count value is read but not kept. A reply missing it throws here after
                    // productsArray is already set, so the catch below lets parsing go on.
                    response.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without a data array fails as the error listener does.
                    if (productsArray == null) {
                        loadingDialog.dismiss();
                        Toast.makeText(context, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                productNames = new String[productsArray.length()];
                productTypeIds = new String[productsArray.length()];
                productCount = productsArray.length();

                // An entry lacking either key throws and is skipped, leaving null in any slot not
                // yet filled. For example, a three-entry array whose second entry has no
                // productTypeId still yields three items, the second with a name and a null id.
                for (int i = 0; i< productsArray.length(); i++){
                    try {
                        JSONObject current = productsArray.getJSONObject(i);

                        productNames[i] = current.getString("name");
                        productTypeIds[i] = current.getString("productTypeId");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                List<RouteInfo> infoList = buildRouteInfoList();
                ShopCategoryAdapter adapter = new ShopCategoryAdapter(context, infoList);

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);



                loadingDialog.dismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                Toast.makeText(context, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();

            }
        }){
            // sends the api key with the request
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The header uses the final parameter captured by the request, not the activity
                // field, though onCreate passes the same value.
                params.put("apiKey", apiKey);

                return params;
            }

        };
        requestQueue.add(jsObjRequest);
    }

    public List<RouteInfo> buildRouteInfoList() {
        List<RouteInfo> routeInfoList = new ArrayList<>();

        // Reads the arrays filled by the response listener, so it must run after them. Before any
        // reply, productCount is 0 and the list is empty.
        for (int i = 0 ; i< productCount ; i++){
            RouteInfo routeInfo = new RouteInfo(productNames[i],productTypeIds[i],null);
            routeInfoList.add(routeInfo);

        }
        return routeInfoList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_shop);

        recyclerView = findViewById(R.id.rv_sub_cat);
        requestQueue = Volley.newRequestQueue(this);

        layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);

        // context must be set before loadSubCategories, because the adapter and the toasts in the
        // listeners use it.
        context=this;


        apiKey= CartStore.getToken(this);


        requestQueue= Volley.newRequestQueue(context);
        loadingDialog = new LoadingDialog(context);

        categoryId = getIntent().getStringExtra("catId");

        loadSubCategories(categoryId,apiKey);
    }
}
