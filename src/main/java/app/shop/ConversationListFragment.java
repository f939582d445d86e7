/*
 * Fetches the user's conversations from the backend through Volley, ten per request, sending the
 * stored token in an apiKey header, and lists them in a vertical RecyclerView. onCreate prepares
 * the context, queue, token and layout manager. onViewCreated requests the first page, whose reply
 * builds the adapter. Scrolling down to the last row requests the next page, using the current
 * item count as the offset, and appends it to the same list. canLoadMore stops overlapping page
 * requests and is set again only after a non-empty page has been appended.
 */
package app.shop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.peyman.parsian.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListFragment extends Fragment {

    /**
     * Read once in onCreate, so a token stored later is only picked up when a new fragment is
     * created.
     */
    String apiKey;
    RequestQueue requestQueue;
    Context context;
    RecyclerView recyclerView;
    /**
     * Grows across pages. Neither showConversations nor appendConversations clears it.
     */
    List<SupportTicket> conversations=new ArrayList<>();
    ConversationAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Cleared before a page request is sent and set again only by appendConversations after a
     * non-empty page. An empty page or a failed request leaves it false.
     */
    boolean canLoadMore=true;

    public void loadConversations() {

        // The first page always asks for offset 0 and 10 items.
        String url = getResources().getString(R.string.base_url) + "Conversation/myConversations/" + 0 + "/" + 10;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                // A reply without a data array is only logged, so nothing is shown and no toast
                // appears.
                JSONArray array = null;
                try {
                    array = response.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (array != null)
                    showConversations(array);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network or server error only shows a toast, and the list stays as it was.
                Toast.makeText(context, "خطا در دریافت گفتگو ها ", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("apiKey", apiKey);
                return map;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * skip is the number of rows already listed. After the first page it is 10, which asks for the
     * next 10 conversations.
     */
    public void loadConversationPage(int skip) {

        String url = getResources().getString(R.string.base_url) + "Conversation/myConversations/" + skip + "/" + 10;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                JSONArray array = null;
                try {
                    array = response.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (array != null)
                    appendConversations(array);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(context, "خطا در دریافت گفتگو ها ", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("apiKey", apiKey);
                return map;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    public void showConversations(JSONArray array) {
        // An empty first page shows a toast and never creates the adapter. Paging cannot start
        // then, because the scroll listener needs at least ten rows.
        if (array.length() == 0) {
            Toast.makeText(context, "\u0651لیست گفتگوهای شما خالی است", Toast.LENGTH_SHORT).show();
        } else {

            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    SupportTicket conversation = new SupportTicket();
                    // Each field must be present, or getString throws. The catch skips only that
                    // element, and because add comes last, no half-filled conversation is listed.
                    conversation.setConversationId( jsonObject.getString("conversationId"));
                    // Backslashes in the returned picture path become forward slashes before a
                    // fixed base is put in front.
                    conversation.setPicUrl("https://backend.shop.example/" + jsonObject.getString("picUrl").replace("\\", "/"));
                    conversation.setTitle(jsonObject.getString("title"));
                    conversation.setStartDate(jsonObject.getString("startDate"));
                    conversations.add(conversation);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // The adapter and layout manager are attached only once the first page has data.
            adapter = new ConversationAdapter(context, conversations);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

        }
    }

    public void appendConversations(JSONArray array) {
        // An empty page changes nothing and leaves canLoadMore false, so no more pages are
        // requested.
        if (array.length() == 0) {

        } else {

            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    SupportTicket conversation = new SupportTicket();
                    conversation.setConversationId( jsonObject.getString("conversationId"));
                    conversation.setPicUrl("https://backend.shop.example/" + jsonObject.getString("picUrl").replace("\\", "/"));
                    conversation.setTitle(jsonObject.getString("title"));
                    conversation.setStartDate(jsonObject.getString("startDate"));
                    conversations.add(conversation);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Redraws every row, including the ones just appended.
            adapter.notifyDataSetChanged();
            canLoadMore = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_show_conversation, container, false);

        recyclerView = rootView.findViewById(R.id.rv_conversations_show);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Holds the layout manager's item count from the most recent scroll event.
            int itemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging needs at least one full page of 10 rows, a downward scroll, and the last
                // row in view. With 10 rows and the last visible position at 9, it calls
                // loadConversationPage(10).
                itemCount = layoutManager.getItemCount();
                if (itemCount >= 10)
                    if (dy > 0) { // scrolled down , loadMore
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (canLoadMore && itemCount == (lastVisible + 1)) {
                            // The flag is cleared before the request, so further scroll events
                            // that come before the reply send no duplicate.
                            canLoadMore = false;
                            loadConversationPage(itemCount);
                        }
                    }
            }
        });

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // showConversations needs recyclerView, which onCreateView assigns.
        super.onViewCreated(view, savedInstanceState); loadConversations();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is used as the context for toasts, the queue, the preferences read and
        // the adapter.
        context = getActivity();
        // Each fragment instance gets its own request queue.
        requestQueue = Volley.newRequestQueue(context);
       apiKey = CartStore.getToken(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

    }
}
