/*
 * Shows a single post fetched by the id passed in the launching intent, along with its comments,
 * and lets the user like, bookmark and comment on it. onCreate binds the views, then builds the
 * API key, request queue and progress helper before calling loadPost, because every request reads
 * those fields. loadPost fills the post views and calls loadComments, which flattens each comment
 * and its replies into one list and hands it to a CommentAdapter. Replies share state with the
 * adapter: its submitRequest callback sets replyToId, replyPosition and replyTarget, and
 * addComment reads them when the server answers and resets them afterwards. Likes and bookmarks
 * update the screen at once and send a request whose result is ignored.
 */
package com.example.peyman.parsian;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.shop.CartStore;
import app.shop.LoadingDialog;
import app.shop.LoginManager;
import app.shop.ProductDetail;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_post extends AppCompatActivity {
    ImageView postImageView, sendCommentImageView;
    EditText commentEditText,commentPostEditText;
    LinearLayout buttonsLayout;

    TextView contextView, likeCountView, sendCommentTextView, commentCountView, titleView, tagView, commentsTitleView;
    RecyclerView commentsRecycler;
    ImageButton likeButton, bookmarkButton, commentButton;
    ImageView backButton;
    String postId;
    String apiKey;
    String description, picUrl, title, postDate;
    int likeCount, commentCount, favoriteCount;
    RequestQueue requestQueue;
    LoginManager loginManager;
    CommentAdapter commentsAdapter;
    LoadingDialog progressDialog;
    /**
     * The text "null", not a Java null, means the next comment is top-level. Any other value is
     * the id of the comment being replied to. The value is compared with equals(), so it must
     * never be set to a real null or addComment would throw a NullPointerException.
     */
    String replyToId = "null";
    int lastCommentCount = 0;
    /**
     * Adapter position of the row the user chose to reply to, or 0 when not replying. It is passed
     * unchanged for top-level comments and plus one for replies.
     */
    int replyPosition = 0;
    boolean isFavorite = false;
    boolean isLiked = false;
    /**
     * Holder handed over by submitRequest. Unlike replyToId and replyPosition, nothing resets it
     * after a send, so addComment passes whatever holder it last received.
     */
    CommentAdapter.CommentViewHolder replyTarget;
    boolean commentsLoaded = false;
    /**
     * Flat list of rows that the adapter shares. loadComments appends to it rather than replacing
     * it.
     */
    List<ProductDetail> comments = new ArrayList<>();
    /**
     * Count shown in the comment counter once comments exist. It is set from comments.size(),
     * which includes replies, so [A, A1, A2, B] gives 4. onStatusChanged then adds one for each
     * new comment. It stays 0 when the post had no comments, so the first added comment shows as
     * 1.
     */
    int commentsSize = 0;
    HashMap<Integer, Integer> replyPositions = new HashMap<>();
    int pendingRequests = 0;

    /**
     * Shows the loading dialog and POSTs {"text": comment} to Post/AddComment/<entityId>, adding
     * "responseToId" only for replies. On success it inserts the new row through the adapter using
     * the text still in commentEditText, not the comment argument. The field must therefore not be
     * cleared before the response arrives.
     */
    public void addComment(final String entityId, final String comment, String replyToId) {
        progressDialog.show();
        JSONObject params = new JSONObject();
        try {
            params.put("text", comment);
            if (!replyToId.equals("null"))
                params.put("responseToId", replyToId);
        } catch (JSONException e) {
            // If building the body fails, the request is still sent with whatever keys were
            // already added.
            e.printStackTrace();
        }
        String finalURL = this.getResources().getString(R.string.base_url) + "Post/AddComment/" + entityId;
        // 1 = POST
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(1,
                finalURL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stays empty if the response has no "commentId". The row is still added,
                        // just with an empty id.
                        String commentId = "";
                        progressDialog.dismiss();
                        try {
                            commentId = response.getString("commentId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Uses the field, not the parameter, so a reply tag dropped while the
                        // request was in flight turns this into a top-level insert. For example,
                        // replying to the row at position 3 inserts the new row at 4, directly
                        // under it.
                        if (Activity_post.this.replyToId.equals("null"))
                            commentsAdapter.addComment("", replyPosition, commentId, commentEditText.getText().toString(), replyTarget);
                        else
                            commentsAdapter.addComment(Activity_post.this.replyToId, replyPosition + 1, commentId, commentEditText.getText().toString(), replyTarget);
                        // Clearing the field, hiding the tag and resetting the reply state make
                        // the next send a top-level comment again.
                        commentEditText.setText("");
                        commentEditText.clearFocus();
                        if (tagView.getVisibility() == View.VISIBLE)
                            tagView.setVisibility(View.GONE);
                        Activity_post.this.replyToId = "null";
                        replyPosition = 0;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Leaves the typed text in the field so the user can press send again.
                        progressDialog.dismiss();
                        Toast.makeText(Activity_post.this, "خطا در ارسال نظر", Toast.LENGTH_SHORT).show();
                        // The retry goes as a top-level comment, so the reply tag goes too.
                        tagView.setVisibility(View.GONE);
                        Activity_post.this.replyToId = "null";
                        replyPosition = 0;
                    }
                }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // The token read in onCreate authenticates the request. getHeaders runs when the
                // queue sends the request, so apiKey must already be set.
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("apiKey", apiKey);

                return headerParams;
            }

        };


        // Volley delivers both listeners on the main thread, so they can touch views directly.
        requestQueue.add(jsonObjReq);
    }

    /**
     * Sends {"isFavorite": favorite} to Post/AddFavorite/<entityId> and does not wait for the
     * result. Both listeners are empty, so the bookmark icon set by the click stays as it is even
     * if the server rejects the change.
     */
    public void addFavorite(final String entityId, boolean favorite) {
        final JSONObject params = new JSONObject();
        try {
            params.put("isFavorite", favorite);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String finalURL = this.getResources().getString(R.string.base_url) + "Post/AddFavorite/" + entityId;
        // 1 = POST
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(1,
                finalURL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("apiKey", apiKey);
                return headerParams;
            }
        };


        requestQueue.add(jsonObjReq);

    }


    /**
     * Sends {"isLike": like} to Post/AddLike/<entityId>, without waiting for the result. Because
     * the listeners do nothing, the count and icon already changed by the click are never rolled
     * back.
     */
    public void addLike(final String entityId, boolean like) {

        JSONObject params = new JSONObject();
        try {
            params.put("isLike", like);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String finalURL = this.getResources().getString(R.string.base_url) + "Post/AddLike/" + entityId;
        // 1 = POST
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(1,
                finalURL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("apiKey", apiKey);
                return headerParams;
            }
        };


        requestQueue.add(jsonObjReq);

    }

    /**
     * GETs Post/ById/<postId> with a spinner from loginManager. The spinner is hidden on every
     * outcome: after the views are filled, on a JSON parse failure and on a network error.
     */
    public void loadPost(String postId) {
        loginManager.showProgress(true);
        String finalURL = this.getResources().getString(R.string.base_url) + "Post/ById/" + postId;
        // 0 = GET
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(0,
                finalURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            picUrl = response.getString("picUrl");
                            // The server sends a relative path that may use backslashes, such as
                            // uploads\p1.jpg. It becomes uploads/p1.jpg appended to the fixed
                            // server address.
                            picUrl = "https://server.example/" + picUrl.replace("\\", "/");
                            title = response.getString("title");
                            postDate = response.getString("postDate");
                            // getInt and getBoolean throw when a key is missing or has the wrong
                            // type. Control then jumps to the catch, and none of the views below
                            // are filled.
                            likeCount = response.getInt("likeCount");
                            commentCount = response.getInt("commentCount");
                            favoriteCount = response.getInt("favoriteCount");
                            description = response.getString("description");
                            isLiked = response.getBoolean("myLike");
                            isFavorite = response.getBoolean("myFavorite");
                            // Comments are parsed only when the post reports at least one; else
                            // the adapter is set up over an empty list for the first comment.
                            if (commentCount > 0) {
                                JSONArray jComments = response.getJSONArray("comments");
                                loadComments(jComments);
                                // Counted after loadComments so that replies are included in the
                                // total.
                                commentsSize = comments.size();
                            } else
                                loadComments(new JSONArray());


                            titleView.setText(title);
                            likeCountView.setText(String.valueOf(likeCount));
                            commentCountView.setText(String.valueOf(commentCount));
                            lastCommentCount = commentCount;
                            contextView.setText(description);
                            // Picasso shows no_image while the picture downloads and keeps it if
                            // the download fails.
                            Picasso.get().load(picUrl).placeholder(R.drawable.no_image).into(postImageView);
                            if (isLiked)
                                likeButton.setBackgroundResource(R.drawable.likednew);
                            else
                                likeButton.setBackgroundResource(R.drawable.unlike);

                            if (isFavorite)
                                bookmarkButton.setBackgroundResource(R.drawable.bookmarkednew);
                            else
                                bookmarkButton.setBackgroundResource(R.drawable.bookmarknew);

                            loginManager.showProgress(false);
                        } catch (JSONException e) {
                            // If loadComments threw partway through, the rows already appended
                            // stay in comments, but no adapter is attached.
                            loginManager.showProgress(false);
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(Activity_post.this, "خطا در دریافت ریسپانس", Toast.LENGTH_SHORT).show();
                        loginManager.showProgress(false);
                    }
                }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<String, String>();
                // Content-Type is sent even though a GET carries no body here.
                headerParams.put("Content-Type", "application/json; charset=UTF-8");
                headerParams.put("apiKey", apiKey);

                return headerParams;
            }

        };


        requestQueue.add(jsonObjReq);

    }

    /**
     * Builds reply rows that are tied to their parent. Each row is hidden, has count 0 and stores
     * the parent comment id via setParentId, and this marks it as a reply in the flat list.
     */
    public List<ProductDetail> parseResponses(JSONArray responses, String replyToId) throws JSONException {
        // Each reply maps its id to title, its date to subtitle and its text to code. loadComments
        // uses the same mapping, so the adapter reads both kinds of row the same way.
        List<ProductDetail> replies = new ArrayList<ProductDetail>();
        for (int i = 0; i < responses.length(); i++) {
            JSONObject cObject = responses.getJSONObject(i);
            String cCommentId = cObject.getString("commentId");
            String cComment = cObject.getString("text");
            String cSendDate = cObject.getString("sendDate");
            JSONObject cSender = cObject.getJSONObject("sender");
            String cFName = cSender.getString("firstName");
            String cLName = cSender.getString("lastName");
            String cPicUrl = cSender.getString("picUrl");
            // The same path rule as the post picture: backslashes become slashes under the fixed
            // server address.
            cPicUrl = "https://server.example/" + cPicUrl.replace("\\", "/");
            String cSendrId = cObject.getString("senderId");
            ProductDetail comment = new ProductDetail();
            comment.setTitle(cCommentId);
            comment.setSubtitle(cSendDate);
            // Falls back to a generic user label when either name part is the literal text "null".
            // A real first name with a missing last name also gets the label.
            if (cFName.equals("null") || cLName.equals("null"))
                comment.setSenderName("کاربر");
            else
                comment.setSenderName(cFName + " " + cLName);
            comment.setCode(cComment);
            comment.setSenderId(cSendrId);
            comment.setSenderPicUrl(cPicUrl);
            comment.setHidden(true);
            comment.setCount(0);
            // Links the reply to its parent's comment id, which the caller passes as the parent's
            // title.
            comment.setParentId(replyToId);
            replies.add(comment);
        }
        return replies;
    }

    /**
     * Top-level rows are not hidden, carry their reply count and have an empty parentId. Each is
     * followed directly by its replies. For example, A with two replies and B with none gives [A,
     * A1, A2, B], with A's count set to 2.
     */
    public void loadComments(JSONArray comments) throws JSONException {

        // Declared once outside the loop. It is only added when the current comment has responses,
        // so a stale list from an earlier comment is never appended again.
        List<ProductDetail> replies = null;
        for (int i = 0; i < comments.length(); i++) {
            ProductDetail comment = new ProductDetail();
            JSONObject object = comments.getJSONObject(i);
            String cCommentId = object.getString("commentId");
            String cComment = object.getString("text");
            String cSendDate = object.getString("sendDate");
            JSONObject cSender = object.getJSONObject("sender");
            String cFName = cSender.getString("firstName");
            String cLName = cSender.getString("lastName");
            String cPicUrl = cSender.getString("picUrl");
            cPicUrl = "https://server.example/" + cPicUrl.replace("\\", "/");
            String cSendrId = object.getString("senderId");
            comment.setTitle(cCommentId);
            comment.setSubtitle(cSendDate);
            if (cFName.equals("null") || cLName.equals("null"))
                comment.setSenderName("کاربر");
            else
                comment.setSenderName(cFName + " " + cLName);
            comment.setCode(cComment);
            comment.setSenderId(cSendrId);
            comment.setSenderPicUrl(cPicUrl);
            comment.setHidden(false);
            // The reply count is the length of this comment's "responses" array. The same array is
            // read again below to build the reply rows.
            comment.setCount(object.getJSONArray("responses").length());
            comment.setParentId("");


            JSONArray responses = object.getJSONArray("responses");
            if (responses.length() > 0) {
                // Passes comment.getTitle(), which already holds cCommentId, so each reply records
                // its parent's id.
                replies = parseResponses(responses, comment.getTitle());

            }
            // The parent must be added before its replies so that they sit directly under it in
            // the flat list.
            this.comments.add(comment);
            if (responses.length() > 0) {
                this.comments.addAll(replies);
            }
        }

        // Builds a new adapter over the shared list, the post id and a listener through which the
        // adapter reports insertions and reply requests back here.
        commentsAdapter = new CommentAdapter(this, this.comments, postId,
                new ApiRequestListener() {
                    @Override
                    public void onStatusChanged(int position) {
                        // Scrolls to the inserted row and raises the visible counter by one for
                        // each comment the adapter reports.
                        commentsRecycler.smoothScrollToPosition(position);
                        commentsSize++;
                        commentCountView.setText(String.valueOf(commentsSize));
                    }

                    @Override
                    public void submitRequest(String targetId, String name, int position, CommentAdapter.CommentViewHolder holder) {
                        // Records whom to reply to and shows their name as an "@name" tag above
                        // the input. addComment reads all three fields when the response arrives.
                        replyToId = targetId;
                        tagView.setText("@" + name);
                        tagView.setVisibility(View.VISIBLE);
                        commentEditText.requestFocus();
                        replyPosition = position;
                        replyTarget = holder;

                        // Drops the reply tag once the field is empty and a delete key is pressed
                        commentEditText.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View view, int keycode, KeyEvent keyEvent) {
                                if (keycode == KeyEvent.KEYCODE_DEL) {
                                    if (commentEditText.getText().toString().equals("") || TextUtils.isEmpty(commentEditText.getText().toString())) {
                                        tagView.setVisibility(View.GONE);
                                        replyToId = "null";
                                        replyPosition = 0;
                                    }

                                }
                                // Returning false lets the EditText still handle the key itself,
                                // so normal deletion keeps working.
                                return false;
                            }
                        });

                    }
                });


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        commentsRecycler.setLayoutManager(mLayoutManager);

        commentsRecycler.setAdapter(commentsAdapter);
        // Shows the comment list and sets its toggle label to the close-comments text.
        commentsLoaded = true;
        commentsTitleView.setText("بستن نظرات");
        commentsRecycler.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before loadPost, whose response writes to them.
        setContentView(R.layout.activity_post);
        progressDialog = new LoadingDialog(this);
        likeButton = (ImageButton) findViewById(R.id.btnimg_postlike);
        bookmarkButton = (ImageButton) findViewById(R.id.btnimg_postbook);
        commentButton = (ImageButton) findViewById(R.id.btnimg_postcomment);
        commentCountView = (TextView) findViewById(R.id.tv_showCommentPost);
        commentsTitleView = (TextView) findViewById(R.id.tv_showComment_post);
        likeCountView = (TextView) findViewById(R.id.tv_showLikePost);
        contextView = (TextView) findViewById(R.id.tv_context_post);
        postImageView = (ImageView) findViewById(R.id.iv_PostImage);

        commentEditText = (EditText) findViewById(R.id.et_comment);
        tagView = (TextView) findViewById(R.id.tv_tag);
        sendCommentImageView = (ImageView) findViewById(R.id.iv_sendComment);
        commentsRecycler = (RecyclerView) findViewById(R.id.rv_comments_post);
        sendCommentTextView = (TextView) findViewById(R.id.tv_sendComment_post);
        commentPostEditText = (EditText) findViewById(R.id.et_comment_post);
        buttonsLayout = (LinearLayout) findViewById(R.id.linear_post_buttons);
        backButton = (ImageView) findViewById(R.id.imgbtn_back);
        // This view shows a fixed heading until loadPost replaces it with the post title.
        titleView = findViewById(R.id.txt_date);
        titleView.setText("پست");

        // apiKey, requestQueue and loginManager must all exist before loadPost, since it uses all
        // three.
        apiKey = CartStore.getToken(this);
        requestQueue = Volley.newRequestQueue(this);
        loginManager = new LoginManager(this);

        Intent intent = getIntent();
        // If the extra is missing, postId is null, and string concatenation puts the text null
        // into every request URL.
        postId = intent.getStringExtra("postId");

        loadPost(postId);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sendCommentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only checks the length, so text made of spaces is still sent.
                if (commentEditText.getText().toString().length()>0) {
                    addComment(postId, commentEditText.getText().toString(), replyToId);
                } else {
                    Toast.makeText(Activity_post.this, "لطفا نظر خود را وارد کنید", Toast.LENGTH_LONG).show();
                }

            }
        });


        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count;
                // Updates the screen before the request finishes. The new count comes from the
                // number on screen, for example 12 becomes 13 when liking and 11 when unliking.
                // This relies on loadPost having already put a number in that view.
                if (!isLiked) {
                    addLike(postId, true);
                    isLiked = true;
                    likeButton.setBackgroundResource(R.drawable.likednew);
                    count = Integer.valueOf(likeCountView.getText().toString()) + 1;
                } else {
                    addLike(postId, false);
                    isLiked = false;
                    likeButton.setBackgroundResource(R.drawable.unlike);
                    count = Integer.valueOf(likeCountView.getText().toString()) - 1;
                }

                likeCountView.setText(String.valueOf(count));

            }
        });

        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the same way as likes, but there is no visible counter to change.
                if (!isFavorite) {
                    addFavorite(postId, true);
                    isFavorite = true;
                    bookmarkButton.setBackgroundResource(R.drawable.bookmarkednew);

                } else {
                    addFavorite(postId, false);
                    isFavorite = false;
                    bookmarkButton.setBackgroundResource(R.drawable.bookmarknew);
                }


            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Enables and focuses the input, then asks for the soft keyboard. SHOW_IMPLICIT
                // lets the system skip it if the user has not clearly asked for input.
                commentEditText.setEnabled(true);
                commentEditText.requestFocusFromTouch();
                commentEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);


            }
        });


    }


}
