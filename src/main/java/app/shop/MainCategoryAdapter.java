/*
 * Shows main categories as tiles with an image and a title. Tapping a tile opens the category shop
 * screen and passes the category's label under the extra key "catId". Picasso loads the images
 * resized to 300 by 300 and shows a placeholder until each load ends.
 */
package app.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.peyman.parsian.Activity_categoryShop;
import com.example.peyman.parsian.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MainCategoryAdapter extends RecyclerView.Adapter<MainCategoryAdapter.MainCategoryViewHolder> {
    List<RouteInfo> categories;
    Context context;

    public MainCategoryAdapter(Context c, List<RouteInfo> cats) {
        context = c;
        categories = cats;
    }

    @Override
    public MainCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_main_cat, parent, false);
        MainCategoryViewHolder holder = new MainCategoryViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(MainCategoryViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The placeholder also replaces a recycled tile's old image while the new one loads.
        Picasso.get().load(categories.get(position).getUrl()).placeholder(R.drawable.image_placeholder).resize(300, 300).into(holder.image);
        holder.nameText.setText(categories.get(position).getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next screen identifies the category by its label, not its title. The
                // position is the one captured at bind time, and the SuppressLint on the parameter
                // silences the lint warning about capturing it.
                String catId = categories.get(position).getLabel();
                Intent i = new Intent(context, Activity_categoryShop.class);
                i.putExtra("catId", catId);
                context.startActivity(i);
            }
        });
    }

    public class MainCategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView nameText;
        public MainCategoryViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_cat);
            nameText = itemView.findViewById(R.id.tv_name_cat);
        }
    }
}
