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

import com.example.peyman.parsian.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's conversations in pages of 10. The first page builds the adapter, and each later
 * page is appended to the same conversations list.
 */
public class ConversationListFragment extends Fragment {

    String apiKey;
    a1.o_2 requestQueue;
    Context context;
    RecyclerView recyclerView;
    List<SupportTicket> conversations=new ArrayList<>();
    ConversationAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Paging gate. It is cleared when a page request is sent and set again only after a non-empty
     * page is appended. An empty page or a failed request leaves it false, so scrolling requests
     * no more pages.
     */
    boolean canLoadMore=true;

    public void loadConversations() {

        // The first request always uses skip 0. The page size 10 here must match the threshold of
        // 10 in the scroll listener.
        String url = K().getString(R.string.base_url) + "Conversation/myConversations/" + 0 + "/" + 10;

        b1.j_2 jsonObjectRequest = new b1.j_2(url, null, new a1.p_2.b_2<JSONObject>() {
            @Override
            public void a(JSONObject response) {


                JSONArray array = null;
                try {
                    array = response.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showConversations(array);

            }
        }, new a1.p_2.a_2() {
            @Override
            public void a(a1.u_2 error) {

                Toast.makeText(context, "خطا در دریافت گفتگو ها ", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> m() {
                Map<String, String> map = new HashMap<>();
                map.put("apiKey", apiKey);
                return map;
            }
        };

        requestQueue.a(jsonObjectRequest);
    }

    public void loadConversationPage(int skip) {

        String url = K().getString(R.string.base_url) + "Conversation/myConversations/" + skip + "/" + 10;

        b1.j_2 jsonObjectRequest = new b1.j_2(url, null, new a1.p_2.b_2<JSONObject>() {
            @Override
            public void a(JSONObject response) {


                JSONArray array = null;
                try {
                    array = response.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                appendConversations(array);

            }
        }, new a1.p_2.a_2() {
            @Override
            public void a(a1.u_2 error) {

                Toast.makeText(context, "خطا در دریافت گفتگو ها ", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> m() {
                Map<String, String> map = new HashMap<>();
                map.put("apiKey", apiKey);
                return map;
            }
        };

        requestQueue.a(jsonObjectRequest);
    }

    /**
     * An empty array only shows a toast, and no adapter is set. Otherwise each entry is parsed on
     * its own, so one malformed entry is skipped while the rest are still shown.
     */
    public void showConversations(JSONArray array) {
        if (array.length() == 0) {
            Toast.makeText(context, "\u0651لیست گفتگوهای شما خالی است", Toast.LENGTH_SHORT).show();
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


            adapter = new ConversationAdapter(context, conversations);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

        }
    }

    /**
     * Adds to the list and adapter created by showConversations. An empty page changes nothing and
     * keeps canLoadMore false.
     */
    public void appendConversations(JSONArray array) {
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

            adapter.i();
            canLoadMore = true;
        }
    }

    @Override
    public View p0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_show_conversation, container, false);

        recyclerView = rootView.findViewById(R.id.rv_conversations_show);

        recyclerView.m(new RecyclerView.OnScrollListener() {
            int lastVisible;

            @Override
            public void b(RecyclerView recyclerView, int dx, int dy) {
                lastVisible = layoutManager.Y();
                // A page is requested only when scrolling down with canLoadMore set, and only when
                // the first value is at least 10 and equals the second plus one. That first value
                // becomes the skip, so 10 requests .../10/10.
                if (lastVisible >= 10)
                    if (dy > 0) { // scrolled down , loadMore
                        int firstVisible = layoutManager.a2();
                        if (canLoadMore && lastVisible == (firstVisible + 1)) {
                            // Cleared before sending, so further scroll events cannot queue a
                            // duplicate request for the same page.
                            canLoadMore = false;
                            loadConversationPage(lastVisible);
                        }
                    }
            }
        });

        return rootView;
    }


    @Override
    public void K0(View view, Bundle savedInstanceState) {
        // showConversations needs recyclerView, which p0 assigns.
        super.K0(view, savedInstanceState); loadConversations();
    }

    @Override
    public void l0(Bundle savedInstanceState) {
        super.l0(savedInstanceState);
        context = j();
        requestQueue = b1.o_2.a(context);
       apiKey = CartStore.getToken(context);
        // Created once here and reused by both the scroll listener and showConversations.
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

    }
}
