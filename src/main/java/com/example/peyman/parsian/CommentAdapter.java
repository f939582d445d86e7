/*
 * Shows a flat list of comment items in a RecyclerView, where each row binds either the top-level
 * layout or the reply layout depending on whether its parentId is empty. The shared comments list
 * is changed in place by addComment, by the show/hide replies listeners and by deleteComment, and
 * each change is followed by adapter notifications so rows rebind. Sending a reply is handed to
 * the callback together with the row's holder, and addComment later reads that holder's
 * replies-button label to decide whether the new reply starts hidden. Deletion sends a Volley
 * DELETE request and only touches the list once the server answers successfully.
 */
package com.example.peyman.parsian;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shop.ProductDetail;
import app.shop.LoginManager;
import app.shop.CartStore;

/**
 * Items are one flat list. An empty parentId marks a top-level comment, and a non-empty one marks a
 * reply whose parentId holds its parent's title. The title is the id used for deletion, and for
 * replies hidden == true keeps the row out of view.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    /**
     * The constructor stores the caller's list reference, so inserts and removals here change that
     * same list object.
     */
    List<ProductDetail> comments;
    Context context;
    /**
     * apiKey is read once at construction and sent as a header on every delete request made
     * through this adapter.
     */
    String apiKey, postId;
    ApiRequestListener callback;
    /**
     * Turns each item's stored subtitle into the displayed date through toPersianDate during
     * binding.
     */
    LoginManager dateFormatter;
    /**
     * One request queue is created per adapter instance and used for all delete requests.
     */
    RequestQueue requestQueue;
    public CommentAdapter(Context context, List<ProductDetail> comments, String postId, ApiRequestListener callback) {
        this.context = context;
        this.comments = comments;
        this.apiKey = CartStore.getToken(context);
        this.postId = postId;
        requestQueue = Volley.newRequestQueue(context);
        dateFormatter = new LoginManager(context);
        this.callback = callback;

    }

    /**
     * Inserts a locally built item at pos. An empty parentId makes a top-level comment; otherwise
     * it is the parent's id. commentId becomes the new item's own id.
     */
    public void addComment(String parentId, int pos, String commentId, String text, CommentViewHolder holder) {
        // Only the day is kept, in yyyy-MM-dd form, and binding later passes this subtitle to
        // toPersianDate.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String now = dateFormat.format(date);
        ProductDetail productDetail = new ProductDetail();
        productDetail.setSubtitle(now);
        productDetail.setCode(text);
        // Storing the current user as sender makes the remove button visible on this item when it
        // is bound.
        productDetail.setSenderId(CartStore.getUser(context));
        productDetail.setSenderName(CartStore.getUserName(context));
        // A reply raises the parent's reply count, and stays hidden while the replies are collapsed
        if(!TextUtils.isEmpty(parentId)){
            // Linear scan that stops at the first item whose title equals parentId; if none
            // matches, no count changes but the reply is still inserted.
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).getTitle().equals(parentId)) {
                    int count = comments.get(i).getCount();
                    comments.get(i).setCount(count+1);
                    notifyItemChanged(i);
                    break;
                }
            }
            // This compares against the label the show-replies handler writes once replies are
            // expanded. If it matches, the reply is shown at once.
            if(!holder.showRepliesButton.getText().toString().equals("بستن پاسخ ها")){
                productDetail.setHidden(true);
            } else {
                productDetail.setHidden(false);
            }
        } else {
            productDetail.setHidden(false);
        }
        productDetail.setParentId(parentId);
        // Backslashes in the stored image path become forward slashes, so a path like a\b.jpg is
        // appended as a/b.jpg.
        productDetail.setSenderPicUrl("https://backend.example/" + CartStore.getUserImage(context).replace("\\", "/"));
        // The title holds commentId, which deleteComment sends to the server and which replies
        // match against with their parentId.
        productDetail.setTitle(commentId);
        comments.add(pos, productDetail);
        // Inserting shifts every later item by one, and listeners capture the position they were
        // bound with, so all rows are rebound afterwards to refresh those positions.
        notifyItemInserted(pos);
        callback.onStatusChanged(pos);
        notifyItemRangeChanged(0, comments.size());
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A single layout holds both the top-level and the reply views, and binding switches
        // between them with visibility.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.layout_commnet_rv_new, parent, false);
        return new CommentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int pos) {
        // A null parentId would throw here; only the empty string selects the top-level layout.
        if (comments.get(pos).getParentId().equals("")) {
            holder.replyLayout.setVisibility(View.GONE);
            holder.conversationLayout.setVisibility(View.VISIBLE);

            // A count of zero makes the button INVISIBLE, which keeps its space in the layout; a
            // count of 3 puts (3) at the end of the label.
            if (comments.get(pos).getCount() != 0) {
                holder.showRepliesButton.setVisibility(View.VISIBLE);
                holder.showRepliesButton.setText("مشاهده پاسخ ها(" + comments.get(pos).getCount() + ")");
            } else {
                holder.showRepliesButton.setVisibility(View.INVISIBLE);
            }

            holder.titleComment.setText(comments.get(pos).getCode());
            String postDate = dateFormatter.toPersianDate(comments.get(pos).getSubtitle());
            holder.dateComment.setText(postDate);
            holder.senderComment.setText(comments.get(pos).getSenderName());

            Picasso.get().load(comments.get(pos).getSenderPicUrl()).placeholder(R.drawable.profile_placeholder).into(holder.senderImage);

            // Only the author, matched by comparing senderId with the current user, sees the
            // remove button.
            if (comments.get(pos).getSenderId().equals(CartStore.getUser(context))) {
                holder.removeCommentButton.setVisibility(View.VISIBLE);
            } else {
                holder.removeCommentButton.setVisibility(View.INVISIBLE);
            }

            // Top-level comments are deleted only after the confirmation dialog, while reply rows
            // call deleteComment directly.
            holder.removeCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   showDeleteDialog(pos);
                }
            });

            // The first click reveals every reply whose parentId matches this comment's title, then
            // swaps in a listener that hides them again.
            holder.showRepliesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pos is the position captured when this row was bound, so the title compared
                    // here belongs to the item at that position.
                    for (int i = 0; i < comments.size(); i++) {
                        if (comments.get(i).getParentId().equals(comments.get(pos).getTitle())) {
                            comments.get(i).setHidden(false);
                            notifyItemChanged(i);
                        }
                    }
                    holder.showRepliesButton.setText("بستن پاسخ ها");
                    // The collapse listener does not reset the label itself; its
                    // notifyItemChanged(pos) rebinds the row, which rewrites the count label and
                    // installs the expand listener again.
                    holder.showRepliesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (int i = 0; i < comments.size(); i++) {
                                String result = comments.get(i).getParentId();
                                if (result.equals(comments.get(pos).getTitle())) {
                                    comments.get(i).setHidden(true);
                                    notifyItemChanged(i);
                                }
                            }
                            notifyItemChanged(pos);
                        }
                    });
                }
            });

            holder.sendReplyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder is passed along so that addComment can later read this row's
                    // replies-button label and give the reply the right hidden state.
                    callback.submitRequest(comments.get(pos).getTitle(), comments.get(pos).getSenderName(), pos, holder);
                }
            });

        } else {
            holder.conversationLayout.setVisibility(View.GONE);
            // Set visible first, then overridden below when the reply is hidden.
            holder.replyLayout.setVisibility(View.VISIBLE);

            holder.titleReply.setText(comments.get(pos).getCode());
            String postDate = dateFormatter.toPersianDate(comments.get(pos).getSubtitle());
            holder.dateReply.setText(postDate);
            holder.senderReply.setText(comments.get(pos).getSenderName());

            Picasso.get().load(comments.get(pos).getSenderPicUrl()).placeholder(R.drawable.profile_placeholder).into(holder.senderImageReply);

            if (comments.get(pos).getSenderId().equals(CartStore.getUser(context))) {
                holder.removeReplyButton.setVisibility(View.VISIBLE);
            } else {
                holder.removeReplyButton.setVisibility(View.INVISIBLE);
            }

            // A hidden reply leaves both inner layouts GONE, so its row shows neither variant
            // until the parent's replies are expanded.
            if(comments.get(pos).isHidden()){
                holder.replyLayout.setVisibility(View.GONE);
            }
            else{
                holder.replyLayout.setVisibility(View.VISIBLE);
            }

            holder.removeReplyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteComment(comments.get(pos).getTitle(), pos);
                }
            });

        }
    }


    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Confirming deletes the item at pos by its title, and cancelling only closes the dialog.
     */
    public void showDeleteDialog(int pos){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setMessage("از حذف این پیام اطمینان دارید؟");
        builder.setPositiveButton("بله حذف کن", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteComment(comments.get(pos).getTitle(), pos);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    public void deleteComment(String id, final int pos) {
        // The id is appended as the final path segment after the base_url string resource.
        String url = context.getResources().getString(R.string.base_url) + "Post/DeleteComment/" + id;
        StringRequest request = new StringRequest(Request.Method.DELETE, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Runs only after the server accepts the delete; on failure the list stays
                        // as it was.
                        notifyItemRemoved(pos);
                        comments.remove(pos);
                        // Remove the replies of the deleted comment too
                        for(int i=0; i<comments.size(); i++){
                            if(comments.get(i).getParentId().equals(id)){
                                notifyItemRemoved(i);
                                comments.remove(i);
                                i--;
                            }
                        }
                        // Rebinds every row from pos to the end so their captured positions match
                        // the shortened list; when pos was the last item, the count is zero.
                        notifyItemRangeChanged(pos, comments.size()-pos);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a short toast is shown, and no retry is made.
                Toast.makeText(context, "مشکل در حذف نظر شما", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("apiKey", apiKey);
                return params;
            }
        };
        // The request runs asynchronously, and Volley delivers the response listeners on the main
        // thread, where the adapter notifications are made.
        requestQueue.add(request);
    }


    /**
     * Holds the views of both the top-level and the reply variant, looked up once per inflated row
     * so that binding only sets text and visibility.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView titleComment, titleReply, dateComment, dateReply, sendReplyButton, showRepliesButton, senderComment, senderReply;
        ImageView removeCommentButton, removeReplyButton, senderImage, senderImageReply;
        RelativeLayout conversationLayout, replyLayout;
        public CommentViewHolder(View itemView) {
            super(itemView);
            titleComment = (TextView) itemView.findViewById(R.id.tv_title_comment);
            titleReply = (TextView) itemView.findViewById(R.id.tv_title_comment_reply);
            dateComment = (TextView) itemView.findViewById(R.id.tv_date_comment);
            dateReply = (TextView) itemView.findViewById(R.id.tv_date_comment_reply);
            sendReplyButton = (TextView) itemView.findViewById(R.id.tv_comment_sendReply);
            showRepliesButton = (TextView) itemView.findViewById(R.id.tv_comment_showReplies);
            senderComment = (TextView) itemView.findViewById(R.id.tv_sender_comment);
            senderReply = (TextView) itemView.findViewById(R.id.tv_sender_comment_reply);
            removeCommentButton = (ImageView) itemView.findViewById(R.id.iv_remove_comment);
            removeReplyButton = (ImageView) itemView.findViewById(R.id.iv_remove_comment_reply);
            senderImage = (ImageView) itemView.findViewById(R.id.iv_comment_sender_image);
            senderImageReply = (ImageView) itemView.findViewById(R.id.iv_comment_sender_image_reply);
            conversationLayout = (RelativeLayout) itemView.findViewById(R.id.relative_conver);
            replyLayout = (RelativeLayout) itemView.findViewById(R.id.relative_reply);
        }
    }

}
