/*
 * Shows a chat as a list in which each row is drawn either as the current user's message or as the
 * other side's. The choice depends on whether the message's phone equals the user id read from
 * CartStore. Each row's layout holds both bubbles, and binding shows one and hides the other. The
 * constructor reads the token and the user from CartStore only once, so a login change after the
 * adapter is built is not seen by it.
 */
package app.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.example.peyman.parsian.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    List<ContactInfo> messages;
    Context context;
    String apiKey;
    String userId;
    String peerId;
    RequestQueue requestQueue;
    boolean isLoaded = false;
    LoginManager formatter;
    /**
     * peerId is only stored here. The list is used as given, so its owner must call a notify
     * method before changes to it appear.
     */
    public ChatAdapter(Context c, List<ContactInfo> messages, String peerId) {
        context = c;
        this.messages = messages;
        apiKey = CartStore.getToken(context);
        userId = CartStore.getUser(context);
        this.peerId = peerId;
        requestQueue = Volley.newRequestQueue(context);
        formatter = new LoginManager(c);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.conversation_chat_layout, parent, false);
        ChatAdapter.ChatViewHolder holder = new ChatAdapter.ChatViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // getPhone() must not be null here. Both branches set both visibilities because a recycled
        // holder may still show the bubble from its previous row.
        if (messages.get(position).getPhone().equals(userId)){
            holder.proLayout.setVisibility(View.GONE);
            holder.meLayout.setVisibility(View.VISIBLE);
            holder.meTitle.setText(messages.get(position).getTitle());
            holder.meDate.setText(messages.get(position).getSendDate());
            // Only own messages load an image, from imageUri. The placeholder shows
            // until the load finishes.
            Picasso.get()
                    .load(messages.get(position).getImageUri())
                    .placeholder(R.drawable.profile_placeholder)
                    .into(holder.meImage);
        }else {
            holder.meLayout.setVisibility(View.GONE);
            holder.proLayout.setVisibility(View.VISIBLE);
            holder.proTitle.setText(messages.get(position).getTitle());
            holder.proDate.setText(messages.get(position).getSendDate());
        }
    }


    /**
     * Finds the views of both bubbles once per inflated row, so binding does no lookups.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView proTitle, proDate, meTitle, meDate;
        RelativeLayout meLayout, proLayout;
        ImageView meImage;
        public ChatViewHolder(View itemView) {
            super(itemView);
            proTitle = itemView.findViewById(R.id.tv_title_messagePro);
            proDate = itemView.findViewById(R.id.tv_date_messagePro);
            meTitle = itemView.findViewById(R.id.tv_title_messageMe);
            meDate = itemView.findViewById(R.id.tv_date_messageMe);
            meLayout = itemView.findViewById(R.id.relative_converMe);
            proLayout = itemView.findViewById(R.id.relative_converPro);
            meImage = itemView.findViewById(R.id.iv_message_circleMe);
        }
    }
}
