/*
 * Binds a list of Purchase orders into RecyclerView rows. Each row shows the order code, the
 * total, the date converted by LoginManager.toPersianDate, and a status label with its colour and
 * icon. Tapping the row or its detail button opens Activity_Order with the purchase id. The list
 * given to the constructor is kept by reference, so getItemCount follows its current size, but
 * RecyclerView redraws only after a notify call.
 */
package app.shop;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.peyman.parsian.Activity_Order;
import com.example.peyman.parsian.R;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder>{
    Context context;
    List<Purchase> orders;
    /**
     * Built once per adapter from the same context and reused for every row's date conversion.
     */
    LoginManager formatter;

    public OrderAdapter(Context context, List<Purchase> orders) {
        this.context=context;
        this.orders=orders;
        formatter = new LoginManager(context);
    }


    @Override
    public OrderViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the layout's own size params be resolved.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_order,parent,false);
        return new OrderViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list on every call, so orders must not be null.
        return orders.size();
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, final int position) {
        // The four-character text "null" means no code and shows the unknown label. An actual null
        // purchase code throws NullPointerException from equals.
        if (orders.get(position).getPurchaseCode().equals("null")){
            holder.orderNumberText.setText("نا مشخص");
        }else {
            holder.orderNumberText.setText("کد سفارش "+orders.get(position).getPurchaseCode());
        }

        // sumPrice is an int printed as plain digits with no grouping. For example, 125000 is
        // shown as the total label followed by 125000.
        holder.totalText.setText("قیمت کل "+ String.valueOf(orders.get(position).getSumPrice()));

        // The raw date string is passed through unchanged. Its expected format is whatever
        // LoginManager.toPersianDate accepts.
        String stringDate=orders.get(position).getPurchaseDate();
        String d=formatter.toPersianDate(stringDate);
        holder.dateText.setText(d);

        // Status values 0 to 5 each set a label, a text colour and an icon. Any other value sets
        // the unknown label in gray with no icon, so a recycled row keeps none of its last status.
        switch (orders.get(position).getStatus()){
            case 0:
                holder.statusText.setText("پرداخت نشده");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.colorDarGraykText));
                holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_waiting_pay) );
                break;

            case 1:
                holder.statusText.setText("پرداخت ناموفق");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.colorAlarm));
                holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_failed_pay) );
                break;

            case 2:
                holder.statusText.setText("پرداخت موفق");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_paid) );
                break;


            case 3:
                holder.statusText.setText("در حال بررسی");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_order) );
                break;

            case 4:
                holder.statusText.setText("ارسال شده");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delivered) );
                break;

            case 5:
                holder.statusText.setText("تحویل به مشتری");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_order_status) );
                break;

            default:
                holder.statusText.setText("نامشخص");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.colorDarGraykText));
                holder.statusIcon.setImageDrawable(null);

        }



        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is looked up when the click happens, not at bind time, using the position
                // captured when this row was bound.
                String backOrderId = orders.get(position).getPurchaseId();
                Intent itemDetailIntent = new Intent(context,Activity_Order.class);
                // The purchase id travels as a String extra under the key "orderId".
                itemDetailIntent.putExtra("orderId",backOrderId);
                context.startActivity(itemDetailIntent);
            }
        });

        // Repeats the row click, so both the button and the rest of the row open the same order
        // screen.
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String backOrderId = orders.get(position).getPurchaseId();
                Intent itemDetailIntent = new Intent(context,Activity_Order.class);
                itemDetailIntent.putExtra("orderId",backOrderId);
                context.startActivity(itemDetailIntent);
            }
        });

    }

    /**
     * Looks up every child view once when the holder is created, so onBindViewHolder only sets
     * values on recycled rows.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder{
        ImageView statusIcon;
        TextView dateText, orderNumberText, statusText, totalText;
        Button detailButton;
        public  OrderViewHolder(View itemview){
            super(itemview);
            statusIcon = itemview.findViewById(R.id.iv_order_status);
            dateText = itemview.findViewById(R.id.tv_date_order_item);
            orderNumberText = itemview.findViewById(R.id.tv_OrderNumber_rv);
            // The view ids are named for price and count, but onBindViewHolder writes the status
            // label into statusText and the total price into totalText.
            statusText = itemview.findViewById(R.id.tv_productPrice_purchased);
            totalText = itemview.findViewById(R.id.tv_productCount_purchased);
            detailButton = itemview.findViewById(R.id.btn_order_detail);
        }
    }

}
