/*
 * Shows one conversation and lets the user post messages to it. onCreate reads the "converId"
 * extra and calls loadConversation. That method fills the header views and turns each server
 * message into a ContactInfo appended to the shared messages list, which showMessages binds to a
 * ChatAdapter in a reversed vertical list. The send button calls sendMessage, which posts the
 * text. On success it adds a local entry at index 0 of the same list, or builds the adapter if the
 * list was empty. Index 0 sits at the bottom of the reversed layout, so each sent message appears
 * last.
 */
package com.example.peyman.parsian;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shop.CartStore;
import app.shop.ChatAdapter;
import app.shop.ContactInfo;
import app.shop.LoadingDialog;
import app.shop.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_question extends AppCompatActivity {

    TextView titleText;
    TextView dateText;
    RatingBar rateBar;
    TextView noMessageText;
    /**
     * Hidden in onCreate and not shown again by any method here.
     */
    LinearLayout rateLayout;
    RecyclerView chatList;
    ChatAdapter chatAdapter;
    LoginManager loginManager;
    RequestQueue requestQueue;
    /**
     * Loading appends to this list and sending inserts at index 0. The adapter is created with
     * this list, and sendMessage notifies it of an insert at position 0.
     */
    List<ContactInfo> messages = new ArrayList<>();
    /**
     * Set from the intent before loading; sendMessage puts it in every posted body.
     */
    String conversationId;
    String apiKey;
    EditText messageInput;
    ImageView sendButton;
    ImageView backButton;
    TextView headerTitleText;
    ImageView conversationImage;
    LinearLayout sendLayout;
    ScrollView scrollView;
    LoadingDialog progressDialog;

    // Hides the soft keyboard of the given activity, if it is open
    public static void hideKeyboard(Context context) {
        // The context must be an Activity, because its window token is needed; any other context
        // fails the cast.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Loads the title, start date, image and messages. An empty message list hides the chat list
     * and keeps the send bar for the first message. A parse or network failure closes the screen.
     */
    public void loadConversation(String converId) {
        progressDialog.show();
        loginManager.showProgress(true);
        String url = getResources().getString(R.string.base_url) + "Conversation/ById/" + converId;
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The progress indicator is hidden at once, and the dialog is dismissed after
                // parsing.
                loginManager.showProgress(false);
                try {
                    titleText.setText(response.getString("title"));
                    // The server's startDate string is converted by LoginManager before display,
                    // and each message date is converted the same way.
                    String date = loginManager.toPersianDate(response.getString("startDate"));
                    dateText.setText(date);
                    String uri = response.getString("picUrl");
                    // Only an empty picUrl hides the image; a JSON null reads as the text "null"
                    // and takes the load path.
                    if (TextUtils.isEmpty(uri)) {
                        conversationImage.setVisibility(View.GONE);
                    } else {
                        uri = uri.replace("\\","/");
                        uri = "https://api.store.example/" + uri;
                        Picasso picasso = Picasso.get();
                        picasso.load(uri).placeholder(R.drawable.shp_background_item).into(conversationImage);
                    }
                    final JSONArray MessageArray = response.getJSONArray("messages");
                    if (MessageArray.length() == 0) {
                        noMessageText.setVisibility(View.VISIBLE);
                        sendLayout.setVisibility(View.VISIBLE);
                        chatList.setVisibility(View.GONE);
                    } else {
                        noMessageText.setVisibility(View.GONE);
                        sendLayout.setVisibility(View.VISIBLE);
                        // Entries are appended in the order the server lists them; the reversed
                        // layout puts the first one at the bottom.
                        for (int i = 0; i < MessageArray.length(); i++) {
                            JSONObject message = MessageArray.getJSONObject(i);
                            // ContactInfo's fields are reused for chat entries: phone holds the
                            // sender id, title the text, imageUri the avatar URL, and sendDate
                            // the send date.
                            JSONObject sender = message.getJSONObject("sender");
                            ContactInfo contact = new ContactInfo();
                            contact.setPhone(sender.getString("userId"));
                            contact.setTitle(message.getString("text"));
                            // The sender picture path gets the same slash fix and host prefix as
                            // the conversation image, but without the empty check.
                            String uri2 =  "https://api.store.example/" + sender.getString("picUrl").replace("\\", "/");
                            contact.setImageUri(uri2);
                            contact.setSendDate(loginManager.toPersianDate(message.getString("sendDate")));
                            messages.add(contact);
                        }
                        // Called only when the list is non-empty, so chatAdapter stays null after
                        // an empty load until the first send creates it.
                        showMessages(messages);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginManager.showProgress(false);
                    progressDialog.dismiss();
                    finish();
                }
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                finish();
                Toast.makeText(Activity_question.this, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                loginManager.showProgress(false);
            }
        }
        );
        requestQueue.add(request);
    }

    public void sendMessage(final String text) {
        progressDialog.show();
        String url = getResources().getString(R.string.base_url) + "Message";
        // The body is {"text", "conversationId"}. A failing put is only logged, and the request is
        // still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("text", text);
            jsonObject.put("conversationId", conversationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loginManager.showProgress(true);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply body is not read. The shown entry is built locally from the sent text,
                // the stored user id as sender and today's converted date, with no image URI.
                ContactInfo contact = new ContactInfo();
                String user = CartStore.getUser(Activity_question.this);
                contact.setPhone(user);
                contact.setTitle(text);
                contact.setSendDate(loginManager.currentPersianDate());
                // An empty list means no adapter exists yet, since showMessages never ran, so
                // notifyItemInserted would have nothing to act on. This branch builds the adapter
                // with the same reversed layout and shows the list that the empty load hid.
                if (messages.size() == 0) {
                    messages.add(contact);
                    chatAdapter = new ChatAdapter(Activity_question.this, messages,"0");
                    LinearLayoutManager layoutManager = new LinearLayoutManager(Activity_question.this, RecyclerView.VERTICAL, false);
                    layoutManager.setReverseLayout(true);
                    layoutManager.setStackFromEnd(true);
                    chatList.setLayoutManager(layoutManager);
                    chatList.setAdapter(chatAdapter);
                    // Keeps no spare views of type 0 in the recycle pool, so each bind of that
                    // type inflates a fresh row.
                    chatList.getRecycledViewPool().setMaxRecycledViews(0, 0);
                    chatList.setVisibility(View.VISIBLE);
                    messageInput.setText("");
                    loginManager.showProgress(false);
                    Toast.makeText(Activity_question.this, "پیام با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                    // Focus moves from the input to the list and the keyboard closes, leaving the
                    // new message visible.
                    chatList.setFocusableInTouchMode(true);
                    messageInput.clearFocus();
                    hideKeyboard(Activity_question.this);
                    chatList.requestFocus();
                } else {
                    // Inserting at 0 places the message at the bottom of the reversed list.
                    // notifyItemInserted(0) then adds just that row.
                    messages.add(0, contact);
                    loginManager.showProgress(false);
                    Toast.makeText(Activity_question.this, "پیام با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                    messageInput.clearFocus();
                    chatList.setFocusableInTouchMode(true);
                    messageInput.setText("");
                    hideKeyboard(Activity_question.this);
                    chatAdapter.notifyItemInserted(0);
                    // The scroll waits 200 ms so it runs after the insert has been laid out.
                    Handler handler=new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chatList.smoothScrollToPosition(0);
                        }
                    },200);
                }
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(Activity_question.this, "خطا در ارسال پیام", Toast.LENGTH_SHORT).show();
                loginManager.showProgress(false);
            }
        }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("apiKey", apiKey);
                return headers;
            }
        };
        // This POST uses an initial timeout of 0 ms, at most one retry and a backoff multiplier of
        // 1, replacing Volley's default policy.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        requestQueue.add(request);
    }

    /**
     * Builds a new adapter each call. With reverse layout and stack-from-end, entry 0 is drawn at
     * the bottom, and after 200 ms the list scrolls there so the bottom entry shows once laid out.
     */
    public void showMessages(List<ContactInfo> list) {
        chatAdapter = new ChatAdapter(this, list,"0");
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        chatList.setLayoutManager(layoutManager);
        chatList.setAdapter(chatAdapter);
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatList.smoothScrollToPosition(0);
            }
        },200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        progressDialog = new LoadingDialog(this);
        conversationImage = findViewById(R.id.iv_ConverSationImageActivity);
        titleText = (TextView) findViewById(R.id.tv_title_converActivity);
        dateText = (TextView) findViewById(R.id.tv_date_converActivity);
        rateBar = (RatingBar) findViewById(R.id.message_rate);
        noMessageText = findViewById(R.id.tv_noMessage);
        rateLayout = (LinearLayout) findViewById(R.id.linear_rate);
        rateLayout.setVisibility(View.GONE);
        chatList = findViewById(R.id.rv_chat_conversation);
        sendButton = findViewById(R.id.iv_sendMessage);
        messageInput = findViewById(R.id.et_Message_question);
        scrollView = findViewById(R.id.scroll_chat);
        sendLayout = findViewById(R.id.linear_send_message_qusetion);
        backButton = findViewById(R.id.imgbtn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        headerTitleText = findViewById(R.id.txt_date);
        headerTitleText.setText("از من بپرس");
        // loginManager, apiKey and requestQueue must exist before loadConversation, which queues
        // on requestQueue and calls loginManager in its callbacks. Only sendMessage sends the
        // apiKey header.
        loginManager = new LoginManager(this);
        apiKey = CartStore.getToken(this);
        requestQueue = Volley.newRequestQueue(this);
        Intent intent = getIntent();
        String arg = intent.getStringExtra("converId");
        conversationId = arg;
        loadConversation(arg);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = messageInput.getText().toString();
                // Only an exactly empty text is ignored; text of spaces alone is still sent.
                if (!message.equals(""))
                    sendMessage(message);
            }
        });
    }
}
