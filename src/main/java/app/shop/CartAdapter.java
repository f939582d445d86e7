/*
 * Binds each cart product record to a row showing its name, unit and row prices, brand, amount
 * type, image and count, with plus, minus and delete controls unless the adapter is read-only.
 * Plus and minus call changeQuantity, which saves the count through CartStore.updateQuantity,
 * recomputes the row total, refreshes the row and reports the new cart total through the listener.
 * Delete asks for confirmation, then removes the entry from CartStore and from the products list,
 * and finishes the hosting activity once the list is empty. The products list is the caller's own
 * list and is changed in place.
 */
package app.shop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.peyman.parsian.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * getUnitPrice is the unit price as an integer string, getTotalPrice the row total and getValue
 * the maximum count.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {
    List<CountLabel> items = new ArrayList<>();
    /**
     * The rows shown. getItemCount reads its size, and changeQuantity and confirmDelete change it
     * in place, so the caller's list sees the same edits.
     */
    List<ProductRecord> products;
    Context context;

    /**
     * Receives the cart total after each count change and after each delete that leaves at least
     * one product.
     */
    private LongListener listener;
/**
 * Fixed at construction. When true, rows hide all three buttons and the count text gets a label
 * prefix.
 */
private boolean readOnly;

    public CartAdapter(Context context, List<ProductRecord> products, boolean readOnly, LongListener listener) {

        this.context = context;
        this.products = products;
        this.readOnly = readOnly;
        this.listener = listener;
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_cart_new, parent, false);
        CartViewHolder holder = new CartViewHolder(rootView);
        return holder;
    }

    @Override
    public void onBindViewHolder(CartViewHolder holder, final int position) {
// readOnly never changes, so every holder this adapter binds is hidden the same way and no branch
// has to restore visibility.
if(readOnly){
    holder.addButton.setVisibility(View.GONE);
    holder.removeButton.setVisibility(View.GONE);
    holder.deleteButton.setVisibility(View.GONE);

}
        holder.nameView.setText(products.get(position).getName());

       // Both prices are shown as stored strings after a label. changeQuantity rewrites
       // totalPrice, so a rebind shows the new row total.
       holder.priceView.setText("قیمت واحد "+products.get(position).getUnitPrice());
       holder.finalPriceView.setText("قیمت کل "+products.get(position).getTotalPrice());
        holder.brandView.setText(products.get(position).getBrand());
        holder.amountView.setText(products.get(position).getAmountType());
        // Picasso loads the image off the main thread, shows the placeholder until it arrives and
        // scales the image to 250 by 250 pixels.
        Picasso.get()
                .load(products.get(position).getImageUrl())
                .placeholder(R.drawable.image_placeholder)
                .resize(250, 250)

                .into( holder.productImage);

        // Read-only rows show the count after a label, and editable rows show the bare number
        // between the buttons.
        if(readOnly){
        holder.countView.setText("تعداد "+String.valueOf(products.get(position).getCount()));
    }else{
        holder.countView.setText(String.valueOf(products.get(position).getCount()));}

        //count part

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count;
                // The upper limit is getValue. With a value of 5, a count of 5 becomes 6, which is
                // rejected with a toast and leaves the count alone. A count of 4 becomes 5 and is
                // applied.
                count = products.get(position).getCount();
                count++;
                if(count>products.get(position).getValue()) {
                    Toast.makeText( context, "حداکثر تعداد موجود"+products.get(position).getValue()+"می باشد", Toast.LENGTH_LONG).show();
                }else {
                changeQuantity(position, count);
                }
            }
        });


        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count;
                // The lower limit is 1. A count of 1 becomes 0 and is rejected with a toast, while
                // a count of 3 becomes 2 and is applied.
                count = products.get(position).getCount();
                count--;
                if(count==0){
                    Toast.makeText( context, "حداقل مقدار ۱ می باشد.", Toast.LENGTH_LONG).show();
                } else{ changeQuantity( position,  count);
                }
            }
        });

        //delete part

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is removed until the user confirms in the dialog.
                confirmDelete(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count comes from products and not from items.
        return products.size();
    }


    /**
     * Looks up each child view once per inflated row, so binding only sets values.
     */
    public class CartViewHolder extends RecyclerView.ViewHolder {


        ImageView deleteButton;
        ImageView productImage;
        TextView priceView;
        TextView  finalPriceView;
        TextView nameView;
        TextView countView;
        TextView brandView;
        ImageView addButton;
        ImageView removeButton;
        TextView amountView;


        public CartViewHolder(View view) {
            super(view);
            productImage = view.findViewById(R.id.img_cart);
            nameView = view.findViewById(R.id.name_cart);
            priceView = view.findViewById(R.id.tv_price_cart);
            finalPriceView = view.findViewById(R.id.tv_final_price);
            countView = view.findViewById(R.id.tv_number_product);
            deleteButton = view.findViewById(R.id.btn_deleteFromCart);
            addButton = view.findViewById(R.id.iv_add_count_cart);
            removeButton = view.findViewById(R.id.iv_remove_count_cart);
            brandView = view.findViewById(R.id.tv_brand_item);
            amountView = view.findViewById(R.id.tv_amount_item);
        }
    }

    /**
     * Sums every row again through calculateTotal and passes the result to the listener.
     */
    public void notifyTotal() {
       listener.onChanged(calculateTotal());

    }

    /**
     * Callers pass a count already checked against the range 1 to getValue. The count is saved
     * under the product id first, and the in-memory record is then updated to match what was
     * saved.
     */
    public void changeQuantity(int position, int count) {
        //update count
        CartStore.updateQuantity(products.get(position).getProductId(), String.valueOf(count), context);
        ////update total
        int priceOfOne =  Integer.parseInt(products.get(position).getUnitPrice());
       // getUnitPrice must parse as an int. For example, 3 * 12000 = 36000 is stored in totalPrice as text.
       // int multiplication wraps silently past 2,147,483,647.
       int total = count * priceOfOne;

       // Count and row total are set before notifyItemChanged, so the rebind reads the new values.
       // notifyTotal then reports the cart total.
       products.get(position).setCount(count);
       products.get(position).setTotalPrice(String.valueOf(total));
        notifyItemChanged(position);
       notifyTotal();
    }

    /**
     * Builds a yes/no dialog in which only the positive button changes any data.
     */
    public void confirmDelete(int position){
        AlertDialog.Builder builder=new AlertDialog.Builder(context,R.style.DialogTheme);
        builder.setMessage("از حذف محصول اطمینان دارید ؟");
        builder.setPositiveButton("بله حذف کن", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The store is updated first because the product id is read from products before
                // that entry is removed.
                CartStore.removeFromCart(products.get(position).getProductId(), context);
                products.remove(position);
                // Rebinds every row, so each row's listeners capture its position again after the
                // later rows shift up by one.
                notifyDataSetChanged();

                // Removing the last product finishes the screen, and this cast needs context to be
                // an Activity. Otherwise the listener gets the reduced total.
                if(products.size()==0){
                    ((Activity)context).finish();
                }else{
               notifyTotal();
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        AlertDialog alertDialog =builder.create();
        alertDialog.show();
    }


    /**
     * Sums unit price times count from getUnitPrice, not the stored row totals. For example, 2×12000 +
     * 1×5000 = 29000.
     */
    public int calculateTotal() {
        int total = 0;
        for (int i = 0; i <products.size(); i++) {
            //make int number price
            int priceOfOne =  Integer.parseInt(products.get(i).getUnitPrice());
            // Each unit price must parse as an int, or parseInt throws NumberFormatException. An
            // empty list gives 0.
            total = total + priceOfOne * products.get(i).getCount();
        }
       return total ;
    }

}
