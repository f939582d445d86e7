/*
 * Lists shop categories by title only. Tapping a row records its label and opens the product list
 * screen with that label under "catId". No images or network calls are involved.
 */
package app.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.peyman.parsian.Activity_listProduct;
import com.example.peyman.parsian.R;

import java.util.List;

public class ShopCategoryAdapter extends RecyclerView.Adapter<ShopCategoryAdapter.CategoryViewHolder> {
    List<RouteInfo> categories;
    Context context;
    /**
     * Holds the label of the last tapped category. Only a row click sets it, so it stays null
     * until the first click.
     */
    String selectedCategoryId;
    public ShopCategoryAdapter(Context c, List<RouteInfo> categories) {
        context = c;
        this.categories = categories;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_cat_shop, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, @SuppressLint("RecyclerView") int position) {
        holder.nameText.setText(categories.get(position).getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is stored in the field before use, so the last choice stays readable
                // on the adapter after the screen is opened.
                selectedCategoryId = categories.get(position).getLabel();
                Intent intent  = new Intent(context, Activity_listProduct.class);
                intent.putExtra("catId", selectedCategoryId);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Keeps the single title view, found once per inflated row.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_bame_cat);
        }
    }
}
