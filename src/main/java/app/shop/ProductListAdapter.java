/*
 * Shows products as rows with a name, size, brand, price, favorite mark and image. The user can
 * open a product, add it to the cart or toggle it as a favorite. The mainLayout flag chooses one
 * of two layouts once for the whole adapter. Favorites use an optimistic update in toggleFavorite,
 * which talks to the server through the adapter's Volley queue and sends the token read from
 * CartStore at construction. With the remove flag set, a product the server refuses is taken out
 * of the list instead of being unmarked.
 */
package app.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.peyman.parsian.Activity_Cart;
import com.example.peyman.parsian.Activity_product;
import com.example.peyman.parsian.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {
    /**
     * This list is shared with the caller and changed in place by toggleFavorite, which can remove
     * entries from it.
     */
    List<UserProfile> products;
    Context context;
    RequestQueue requestQueue;
    String apiKey;
    private boolean isMainLayout;
    /**
     * Decides what a false result does: true removes the product, false only unmarks it. Only the
     * four-argument constructor sets it.
     */
    private boolean removeOnError = false;

    public ProductListAdapter(Context c, List<UserProfile> products, boolean mainLayout) {
        context = c;
        this.products = products;
        apiKey = CartStore.getToken(context);
        requestQueue = Volley.newRequestQueue(context);
        isMainLayout = mainLayout;
    }

    public ProductListAdapter(Context c, List<UserProfile> products, boolean mainLayout, boolean remove) {
        context = c;
        this.products = products;
        apiKey = CartStore.getToken(context);
        requestQueue = Volley.newRequestQueue(context);
        isMainLayout = mainLayout;
        removeOnError = remove;
    }


    /**
     * Optimistic update: the local flag flips and the row redraws before the request is sent. A
     * false "result" undoes it, and a failed request flips it back.
     */
    public void toggleFavorite(int position) {
        // The answer finds the product itself, as an earlier removal may have moved its position.
        UserProfile product = products.get(position);
        // notifyItemChanged rebinds the row, and the rebind picks the bookmark drawable from the
        // new flag.
        products.get(position).setFavorite(!products.get(position).isFavorite());
        notifyItemChanged(position);
        // The URL is the base_url resource followed by "Product/AddFavorite/" and the product id,
        // for example base_url + "Product/AddFavorite/" + "42". The same endpoint is called
        // whether the tap turned the flag on or off.
        String url = context.getResources().getString(R.string.base_url) + "Product/AddFavorite/" + products.get(position).getId();
        JsonObjectRequest jsonObjectRequest= new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without a boolean "result" field throws JSONException, which the
                    // callback rethrows as an unchecked exception.
                    boolean result = response.getBoolean("result");
                    if (!result) {
                        if(removeOnError) {
                            products.remove(product);
                            // A removal shifts every later position, so the whole list is redrawn
                            // rather than one row.
                            notifyDataSetChanged();
                        }else {
                            product.setFavorite(false);
                            // A false result always ends with the product unmarked, whichever way
                            // the tap flipped the flag.
                            notifyItemChanged(products.indexOf(product));
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the request fails, the flag is inverted again, which restores the mark from
                // before the tap.
                product.setFavorite(!product.isFavorite());
                notifyItemChanged(products.indexOf(product));
            }
        } ) {
            // Volley calls this when it sends the request. The token read once at construction
            // goes in an apiKey header.
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> params= new HashMap<>();
                params.put("apiKey", apiKey);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
    @Override
    public void onBindViewHolder(ProductViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Each bind sets new click listeners on the row and on both buttons, so a recycled holder
        // never acts for its previous product.
        holder.nameText.setText(products.get(position).getName());
        // The size is shown only when the amount type is neither empty nor the literal text
        // "null". Otherwise a fixed fallback label is shown.
        if (!"null".equals(products.get(position).getAmountType()) && !TextUtils.isEmpty(products.get(position).getAmountType())){
            holder.sizeText.setText(products.get(position).getAmountType());
        }else holder.sizeText.setText("نامشخص");
        holder.brandText.setText(products.get(position).getBrand());

        // With a distinct discounted price, strike through the original one
        if (!products.get(position).getPriceWithOffer().equals("0") && !products.get(position).getPriceWithOffer().equals("null")
        && !products.get(position).getPriceWithOffer().equals(products.get(position).getPrice())) {
            // priceWithOffer is the discounted price and price is the original one.
            // "0", "null" or an equal value mean no discount. Example: priceWithOffer "90000", price
            // "100000" shows 100000 struck through and "90000 ریال". getPriceWithOffer() must not be null.
            holder.priceText.setText(products.get(position).getPrice());
            // The strike-through flag is ORed in, so other paint flags on the view are kept.
            holder.priceText.setPaintFlags(holder.priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.discountPriceText.setVisibility(View.VISIBLE);
            holder.discountPriceText.setText(products.get(position).getPriceWithOffer() + " ریال");
        }else {
            holder.priceText.setText(products.get(position).getPrice() + " ریال");
            // A recycled row may still carry the strike-through of a discounted product.
            holder.priceText.setPaintFlags(holder.priceText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.discountPriceText.setVisibility(View.INVISIBLE);
        }

        // Each bind sets the drawable in both cases, so a recycled row does not keep another
        // product's mark.
        if (products.get(position).isFavorite()) {
            holder.bookmarkButton.setBackgroundResource(R.drawable.bookmarkednew);
        }else holder.bookmarkButton.setBackgroundResource(R.drawable.bookmarknew);

        // An empty image URL skips loading.
        if (!products.get(position).getImageUrl().isEmpty()) {
            Picasso.get().load(products.get(position).getImageUrl()).placeholder(R.drawable.image_placeholder).resize(300, 300).into(holder.image);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pId = products.get(position).getId();
                Intent i = new Intent(context, Activity_product.class);
                i.putExtra("pId", pId);
                context.startActivity(i);
            }
        });

        holder.addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a cart line for one unit of this product, keyed by the product's id.
                CountLabel product = new CountLabel();
                product.setCount(1);
                product.setLabel(products.get(position).getId());
                // The saved cart is loaded first, or adding would overwrite it from a stale list.
                CartStore.loadCart(context);
                CartStore.addToCart(product, context);
                Intent i  = new Intent(context, Activity_Cart.class);
                context.startActivity(i);
            }
        });

        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the bind-time position. toggleFavorite calls products.get(position) when
                // the tap happens, so the list must still hold this product at that index.
                toggleFavorite(position);
            }
        });
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View newLayout = LayoutInflater.from(context).inflate(R.layout.layout_listproduct_new, parent, false);

        // One flag fixed at construction makes the choice, so every row of an adapter uses the
        // same layout.
        View selectedLayout = isMainLayout ? LayoutInflater.from(context).inflate(R.layout.layout_listproduct_main, parent, false) : newLayout;

        return new ProductViewHolder(selectedLayout);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
    public class ProductViewHolder extends RecyclerView.ViewHolder{
        ImageView image, bookmarkButton;
        TextView nameText, priceText, discountPriceText, sizeText, brandText;
        Button addToCartButton;

        public ProductViewHolder(View itemView) {
            super(itemView);
            // Both layouts must contain all these ids, because the holder looks them up the same
            // way for either one.
            addToCartButton = itemView.findViewById(R.id.btn_addCart);
            image = itemView.findViewById(R.id.img_listP);
            bookmarkButton = itemView.findViewById(R.id.btnimg_postbook);
            nameText = itemView.findViewById(R.id.tv_nameproductlist);
            priceText = itemView.findViewById(R.id.tv_pricelistP);
            discountPriceText = itemView.findViewById(R.id.tv_dispricelistP);
            sizeText = itemView.findViewById(R.id.tv_sizelistP);
            brandText = itemView.findViewById(R.id.tv_brand);
        }
    }
}
