/*
 * Lists support tickets as rows with a picture, a title and a start date, and opens the question
 * screen for a ticket when its row is tapped. The start date passes through the formatter's
 * toPersianDate before it is shown. Picasso fetches the picture at 100 by 100 and shows a
 * placeholder until it arrives. A tap hands the ticket's conversation id to the next screen under
 * the extra key "converId".
 */
package app.shop;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.peyman.parsian.Activity_question;
import com.example.peyman.parsian.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder> {
    List<SupportTicket> conversations;
    Context context;
    LoginManager formatter;
    public ConversationAdapter(Context c, List<SupportTicket> conversations) {
        context = c;
        this.conversations = conversations;
        formatter = new LoginManager(c);
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_conversation, parent, false);
        ConversationViewHolder holder = new ConversationViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        holder.titleText.setText(conversations.get(position).getTitle());
        // The formatter is built once in the constructor and reused for every bound row.
        String date = formatter.toPersianDate(conversations.get(position).getStartDate());
        holder.dateText.setText(date);
        Picasso.get()
                .load(conversations.get(position).getPicUrl())
                .resize(100, 100)
                .placeholder(R.drawable.image_placeholder)
                .into(holder.image);
        // Each bind replaces the row's listener. It reads the ticket at the position given to this
        // bind, so the list must not change under a row while it is shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String converId = conversations.get(position).getConversationId();
                Intent intent = new Intent(context, Activity_question.class);
                intent.putExtra("converId", converId);
                context.startActivity(intent);
            }
        });
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView titleText, dateText;
        public ConversationViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_ConverSationImage);
            titleText = itemView.findViewById(R.id.tv_title_conver);
            dateText = itemView.findViewById(R.id.tv_date_conver);
        }
    }
}
