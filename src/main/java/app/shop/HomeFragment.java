/*
 * Builds the shop's home screen: it inflates the layout, shows one loading dialog and sends three
 * requests on a shared Volley queue. The first request fills the image slider, the second the
 * category grid and the third a horizontal list of suggested products. Each response listener
 * fills its list and then attaches a new adapter or image list. The category and suggestion
 * listeners dismiss the dialog when they finish, whether they succeed or fail. onCreateView must
 * set the queue, both layout managers and the token before the loads run, because the request
 * headers and the later callbacks read those fields. The buttons open the product list screen with
 * an extra that tells it what to show.
 */
package app.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.example.peyman.parsian.Activity_listProduct;
import com.example.peyman.parsian.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    Context context;
    RecyclerView productList;
    LinearLayoutManager productLayoutManager;
    GridLayoutManager gridLayoutManager;
    MainCategoryAdapter categoryAdapter;
    ProductListAdapter productAdapter;
    RecyclerView categoryList;
    boolean initialized = true ;
    ImageSlider imageSlider;

    RequestQueue requestQueue;
    String apiKey;

    LoadingDialog loadingDialog;
    LinearLayout suggestButton;
    LinearLayout parandeButton , ghazaButton , damiButton , khanegiButton,khanegiMorghButton,antiButton;
    /**
     * Field shared by every suggestion load: loadSuggestions clears it, refills it, and then hands
     * it to a new ProductListAdapter.
     */
    List<UserProfile> products = new ArrayList<>();
    /**
     * Slide list that the slider shows; loadSlider clears and refills it on each response.
     */
    List<SlideModel> slides = new ArrayList<>();
    /**
     * Takes the token as a parameter and puts it in the apiKey header. With a null body the
     * request is a GET, and the reply must be an object with a "data" array and a "count" number.
     */
    public void loadSuggestions(String apiKeyToken){

        String url = getResources().getString(R.string.base_url) + 
                "Product/GetSuggestedList/0/10";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray jsonArray = null;
                // The loop bound comes from "count", not from the array's own length. Both reads
                // sit in one try, so length stays 0 unless both fields were read, and a malformed
                // reply gives an empty list.
                int length=0;
                try {
                    jsonArray = response.getJSONArray("data");
                    length=response.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each load replaces the list, so a view made again shows each product once.
                products.clear();
                for (int i=0;i<length;i++){

                    String image = "";
                    String name = "";
                    String description = "";
                    String productId = "";
                    String availableCount="";
                    boolean isFavorit=false;
                    String brand="";
                    UserProfile product;

                    try {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // Backslashes in picUrl become forward slashes and the fixed host is put
                        // in front, so "img\\a.jpg" becomes the host followed by "img/a.jpg".
                        image = ("https://backend.petstore.example/") + json.getString("picUrl").replace("\\","/");
                        productId= json.getString("productId");
                        name = json.getString("name");
                        isFavorit = json.getBoolean("myFavorite");
                        json = jsonArray.getJSONObject(i);
                        description = json.getString("description");
                        // Amount is kept as the text of a double, so a JSON 2 becomes "2.0".
                        String amount = String.valueOf(json.getDouble("amount"));
                        String amountType = json.getString("amountType");
                        JSONObject brandObject=json.getJSONObject("brand");
                        brand=brandObject.getString("name");
                        // Price is read as a double and cut to an int before it becomes text, so
                        // 12500.75 becomes "12500". priceWithOffer, by contrast, is passed on as
                        // the raw string.
                        String price = String.valueOf(Double.valueOf(json.getDouble("price")).intValue());
                        String  priceWithOffer = json.getString("priceWithOffer");;
                        availableCount=String.valueOf(json.getInt("availableCount"));

                        // The empty string fills the tenth constructor argument; the other
                        // arguments come from the fields read above.
                        product = new UserProfile(productId,name, image, amount , amountType, price, priceWithOffer,
                                description,availableCount,"",isFavorit,brand);


                        products.add(product);

                    } catch (JSONException e) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                    }



                }


                // A new adapter is made on each load over the shared list; the third argument is
                // always true here.
                productAdapter = new ProductListAdapter(context, products,true);
                productList.setLayoutManager(productLayoutManager);
                productList.setAdapter(productAdapter);
                loadingDialog.dismiss();


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure only the dialog is closed, and the list keeps
                // whatever it showed before.
                loadingDialog.dismiss();
            }

        }){

            // sends the api key with the request
            @Override
            public  Map<String,String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                params.put("apiKey", apiKeyToken);
                return params;
            }
        };

        requestQueue.add(jsonObjectRequest);

    }
    /**
     * Unlike loadSuggestions, this reads the apiKey field in its header, so apiKey must be set
     * before the request is sent.
     */
    public void loadCategories(){

        String url = getResources().getString(R.string.base_url) + 
                "ProductType/GetAllParents";
        // This list is local, so each call starts empty.
        List<RouteInfo> mCatItems = new ArrayList<>();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray jsonArray = null;
                int length=0;
                try {
                    jsonArray = response.getJSONArray("data");
                    length=response.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The bound comes from "count" here too; an item that fails to parse is skipped,
                // so the grid can hold fewer entries than count.
                for (int i=0;i<length;i++){

                    String image = "";
                    String name = "";
                    String productTypeId = "";

                    try {
                        JSONObject json = jsonArray.getJSONObject(i);
                        image = ("https://backend.petstore.example/") + json.getString("picUrl").replace("\\","/");
                        productTypeId= json.getString("productTypeId");
                        name = json.getString("name");

                        // Each category keeps its name, its productTypeId and its image URL, made
                        // the same way as product images.
                        mCatItems.add(new RouteInfo(name,productTypeId,image));

                    } catch (JSONException e) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                    }



                }


                // The grid manager lays the categories out three per row, filling vertically.
                categoryAdapter = new MainCategoryAdapter(context, mCatItems);

                categoryList.setLayoutManager(gridLayoutManager);
                categoryList.setAdapter(categoryAdapter);

                loadingDialog.dismiss();


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
            }

        }){

            // sends the api key with the request
            @Override
            public  Map<String,String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                params.put("apiKey", apiKey);
                return params;
            }
        };

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * The reply must be a top-level JSON array. The request sends no headers and never touches the
     * loading dialog.
     */
    public void loadSlider(){

        String url = getResources().getString(R.string.base_url) + 
                "Setting/byKeyList/slider";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                JSONObject jsonObject = null;
                // Each load replaces the slides, so a view made again shows each image once.
                slides.clear();
                // The bound here is the array's own length; an entry without a "value" string is
                // skipped.
                for (int i=0 ; i<response.length();i++){
                    try {

                        jsonObject = response.getJSONObject(i);
                        String image=("https://backend.petstore.example/") + jsonObject.getString("value").replace("\\","/");
                        // Each slide has an empty title and is cropped to fill the slider frame.
                        SlideModel slideModel = new SlideModel(image, "", ScaleTypes.CENTER_CROP);
                        slides.add(slideModel);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This runs even when no slide parsed, so an empty or broken reply gives the
                // slider an empty list.
                imageSlider.setImageList(slides);

            }
        }, new Response.ErrorListener() {
            // Failures are ignored, so the slider stays as it was.
            @Override
            public void onErrorResponse(VolleyError error) {

            }

        });

        requestQueue.add(jsonArrayRequest);

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // This context backs the dialog, the queue, both layout managers and every button Intent.
        context = getContext();
        // A new dialog is made for each view; the load callbacks dismiss whichever dialog the
        // field holds when they run.
        loadingDialog= new LoadingDialog(context);
        suggestButton= rootView.findViewById(R.id.linear_showAll_suggest);
        imageSlider = rootView.findViewById(R.id.image_slider);


        // The queue must exist before the three load calls below, because each one adds to it. A
        // view made again on this fragment keeps the queue it has.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        productList = rootView.findViewById(R.id.rv_products);
        categoryList = rootView.findViewById(R.id.rv_cats);

        // Both managers are made here, before the loads, because the response listeners attach
        // them to the RecyclerViews.
        productLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        gridLayoutManager = new GridLayoutManager(context, 3, LinearLayoutManager.VERTICAL, false);

        // The token is read before loadCategories, whose header getter reads this field when the
        // request is sent.
        apiKey = CartStore.getToken(context);

        // The dialog is shown once but closed by several callbacks, so it closes as soon as the
        // first of the category or suggestion loads finishes.
        loadingDialog.show();
        loadSlider();
        loadCategories();
        loadSuggestions(apiKey);

        parandeButton=rootView.findViewById(R.id.btn_parande);
        antiButton=rootView.findViewById(R.id.btn_anti);
        ghazaButton=rootView.findViewById(R.id.btn_ghaza);
        damiButton=rootView.findViewById(R.id.btn_dami);
        khanegiButton=rootView.findViewById(R.id.btn_khanegi);
        khanegiMorghButton=rootView.findViewById(R.id.btn_khanegi_morgh);

        // The suggestion button starts the product list screen with isSuggest set to true and no
        // category id.
        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, Activity_listProduct.class);
                intent.putExtra("isSuggest" ,true);
                context.startActivity(intent);
            }
        });
        // Each category button starts the same list screen and passes a catId extra for it to
        // filter on.
        ghazaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,Activity_listProduct.class);
                intent.putExtra("catId","035035aa-2c25-4786-8c47-9aba16eeb799");
                context.startActivity(intent);
            }
        });
        ghazaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,Activity_listProduct.class);
                intent.putExtra("catId","035035aa-2c25-4786-8c47-9aba16eeb799");
                context.startActivity(intent);
            }
        });
        antiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,Activity_listProduct.class);
                intent.putExtra("catId","035035aa-2c25-4786-8c47-9aba16eeb799");
                context.startActivity(intent);
            }
        });
        damiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,Activity_listProduct.class);
                intent.putExtra("catId","035035aa-2c25-4786-8c47-9aba16eeb799");
                context.startActivity(intent);
            }
        });
        khanegiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,Activity_listProduct.class);
                intent.putExtra("catId","035035aa-2c25-4786-8c47-9aba16eeb799");
                context.startActivity(intent);
            }
        });
        parandeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,Activity_listProduct.class);
                intent.putExtra("catId","035035aa-2c25-4786-8c47-9aba16eeb799");
                context.startActivity(intent);
            }
        });
        khanegiMorghButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,Activity_listProduct.class);
                intent.putExtra("catId","035035aa-2c25-4786-8c47-9aba16eeb799");
                context.startActivity(intent);
            }
        });

        // The view is returned at once while the three requests are still pending; their listeners
        // fill it later.
        return rootView;

    }

}
