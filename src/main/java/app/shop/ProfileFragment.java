/*
 * Shows the signed-in user's profile header above a tab area that holds one of three child
 * fragments. onCreateView finds the views, reads the user id and token from CartStore, makes the
 * request queue and puts the favorites fragment in the tab area. onResume then calls loadProfile
 * on every resume; loadProfile sends an authenticated request and fills the name, description and
 * picture. Since onCreateView runs before onResume, the dialog, queue and token that loadProfile
 * needs are always set by then. Each tab click colors its own label as selected and swaps the
 * child fragment.
 */
package app.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.peyman.parsian.Activity_profile;
import com.example.peyman.parsian.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment  {

    Context context;
    TextView nameText , descriptionText , messageTab, orderTab,bookmarkTab ;
    Button profileButton;
    CircleImageView userImage;
    RequestQueue requestQueue;
    /**
     * Set only after every profile field has parsed, so a broken reply leaves the previous profile
     * in place.
     */
    UserAccount profile;
    String userId,apiKey;

    LoadingDialog loadingDialog;

    LoginManager loginManager;

    @Override
    public void onResume(){
        super.onResume();

        loadProfile();

    }

    public void loadProfile(){
        // The dialog is shown before the request, and the success, parse-failure and error paths
        // each dismiss it.
        loadingDialog.show();

        String url = getResources().getString(R.string.base_url) + 
                "User/GetMyProfile";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Filled in a local object first and copied to the field only once all five reads
                // succeed.
                UserAccount profile = new UserAccount();
                try {
                    profile.setPhoneNumber(response.getString("phoneNumber"));
                    // Backslashes in picUrl become forward slashes, and the path is put after the
                    // fixed host.
                    String image = ("https://backend.petstore.example/") + response.getString("picUrl").replace("\\","/");
                    profile.setPicUrl(image);
                    profile.setFirstName(response.getString("firstName"));
                    profile.setLastName(response.getString("lastName"));
                    profile.setDescription(response.getString("description"));

                    ProfileFragment.this.profile = profile;

                    // The literal text "null" is checked as well as empty strings, because
                    // org.json's getString turns a JSON null into that text. If either name part
                    // is missing, a fixed prompt is shown instead of the name.
                    if(profile.getFirstName().isEmpty() || profile.getLastName().isEmpty() || profile.getFirstName().equals("null") || profile.getLastName().equals("null"))
                        nameText.setText("کاربر گرامی اطلاعات خود را تکمیل کنید");
                    else
                        nameText.setText(ProfileFragment.this.profile.getFirstName() + " " + ProfileFragment.this.profile.getLastName());

                    // A missing description shows as a single space rather than the text "null".
                    if(ProfileFragment.this.profile.getDescription().equals("null") || ProfileFragment.this.profile.getDescription().isEmpty())
                        descriptionText.setText(" ");
                    else
                        descriptionText.setText(ProfileFragment.this.profile.getDescription());

                    // Picasso loads the picture only when the URL is neither "null" nor empty, and
                    // shows the placeholder while it loads.
                    if(!profile.getPicUrl().equals("null") && !profile.getPicUrl().equals("")){
                        Picasso.get().load(profile.getPicUrl())
                                .placeholder(R.drawable.profile_placeholder)
                                .into(userImage);
                    }
                    loadingDialog.dismiss();

                } catch (JSONException e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a request failure the dialog is closed and the screen keeps its old values.
                loadingDialog.dismiss();
            }
        }){

            // sends the api key with the request
            @Override
            public  Map<String,String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                params.put("apiKey", apiKey);
                return params;
            }
        };

        requestQueue.add(jsonObjectRequest);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        context = getActivity();
        loadingDialog= new LoadingDialog(getActivity());

        // Made on each onCreateView; loadProfile adds to whichever queue this field holds.
        requestQueue = Volley.newRequestQueue(context);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        loginManager = new LoginManager(context);

        nameText = rootView.findViewById(R.id.tv_userNameProfileFragment);
        descriptionText = rootView.findViewById(R.id.tv_userDescriptionProfileFragment);
        profileButton = rootView.findViewById(R.id.btn_prof);

        messageTab = rootView.findViewById(R.id.tv_messeage);
        orderTab = rootView.findViewById(R.id.tv_order);

        bookmarkTab = rootView.findViewById(R.id.tv_mybookmark);

        userImage = rootView.findViewById(R.id.imguser);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // apiKey must be read here because loadProfile's header getter uses it on the first
        // onResume.
        userId = CartStore.getUser(context);
        apiKey = CartStore.getToken(context);


        // The favorites fragment is the starting tab, and the colors below mark the bookmark tab
        // as selected to match. Like the tab clicks, it is added to the back stack.
        Fragment favoritesFragment = new FavoritesFragment();
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_show_fragments_profile, favoritesFragment, "findOrderFragment")
                .addToBackStack(null)
                .commit();

        // The selected tab uses colorPrimary and the other two use the dark gray; each click
        // listener below repeats this three-color pattern for its own tab.
        bookmarkTab.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        orderTab.setTextColor(context.getResources().getColor(R.color.colorDarGraykText));
        messageTab.setTextColor(context.getResources().getColor(R.color.colorDarGraykText));

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {

            VectorDrawableCompat.create(context.getResources(), R.drawable.ic_bookmark_selected,   context.getTheme());

        }

        // Selects the message tab and puts the conversation list in the tab area.
        messageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bookmarkTab.setTextColor(context.getResources().getColor(R.color.colorDarGraykText));
                orderTab.setTextColor(context.getResources().getColor(R.color.colorDarGraykText));
                messageTab.setTextColor(context.getResources().getColor(R.color.colorPrimary));

                Fragment conversationsFragment = new ConversationListFragment();
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_show_fragments_profile, conversationsFragment, "findThisFragment")
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Selects the order tab and shows the purchase list under the tag "findOrderFragment".
        orderTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                bookmarkTab.setTextColor(context.getResources().getColor(R.color.colorDarGraykText));
                orderTab.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                messageTab.setTextColor(context.getResources().getColor(R.color.colorDarGraykText));


                Fragment ordersFragment = new PurchaseListFragment();
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_show_fragments_profile, ordersFragment, "findOrderFragment")
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Selects the bookmark tab and puts a new favorites fragment in the tab area.
        bookmarkTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bookmarkTab.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                orderTab.setTextColor(context.getResources().getColor(R.color.colorDarGraykText));
                messageTab.setTextColor(context.getResources().getColor(R.color.colorDarGraykText));

                Fragment favoritesFragment = new FavoritesFragment();
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_show_fragments_profile, favoritesFragment, "findOrderFragment")
                        .addToBackStack(null)
                        .commit();
            }
        });


        // Opens the profile screen; when the user returns, onResume runs loadProfile again.
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, Activity_profile.class);
                startActivity(intent);
            }
        });


        return rootView;

    }

}
