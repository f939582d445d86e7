/*
 * Hosts the main screen. A bottom navigation bar swaps fragments into R.id.frame, a drawer opening
 * from the right lists contact, about and logout entries, and the toolbar header changes per tab.
 * Each tab choice builds a new fragment, pushes it onto the back stack through showFragment and
 * calls that tab's header method; onResume reapplies the header for the selected tab. The shop
 * header reads the order count to fill the cart badge. A back press unwinds the whole back stack
 * to the post tab, and logout clears stored data through CartStore before returning to login.
 */
package com.example.peyman.parsian;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.shop.CartStore;
import app.shop.HomeFragment;
import app.shop.LoginManager;
import app.shop.OrderCounter;
import app.shop.ProfileFragment;
import app.shop.ShopFragment;

public class MainActivity extends AppCompatActivity {
    DrawerLayout drawerLayout;
    ListView slideMenuList;
    ImageView navMenuIcon;
    /**
     * The drawer shows these labels and its click handler switches on the same strings, so a label
     * changed here must also change in the matching case.
     */
    String[] slideMenuItems = new String[]{
            "تماس با ما",
            "درباره ما",
            "خروج از حساب"
    };
    Fragment currentFragment;
    TextView titleText;
    ImageView logoImage;
    Menu optionsMenu;
    BottomNavigationView bottomNavigation;
    LoginManager sessionManager;
    ImageView cartIcon;
    RelativeLayout cartContainer;
    TextView cartCountText;

    /**
     * replace drops the fragment currently in the frame, and addToBackStack lets a back press
     * restore it. commit is asynchronous, so the swap happens on a later main-thread pass.
     */
    private void showFragment(Fragment newFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void selectPostTab() {
        bottomNavigation.setSelectedItemId(R.id.item_post);
    }

    /**
     * Post-tab header: the logo is shown, the title is removed from the layout, and the cart is
     * hidden but still takes its space.
     */
    public void showLogoHeader() {
        cartContainer.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
    }

    public void showProfileHeader() {
        cartContainer.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText("حساب کاربری");
    }

    /**
     * Gives the same visible result as showLogoHeader.
     */
    public void showQuestHeader() {
        cartContainer.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
    }

    public void showShopHeader() {
        titleText.setVisibility(View.GONE);
        logoImage.setVisibility(View.VISIBLE);
        cartIcon.setVisibility(View.VISIBLE);
        cartContainer.setVisibility(View.VISIBLE);

        // The count is read once. The cart click below uses it until the header is shown again,
        // which onResume does while the shop tab is selected. Example: a count of 2 shows the
        // badge "2" and a click opens Activity_Cart; a count of 0 hides the badge and a click
        // shows a toast.
        final int count;
        count = OrderCounter.countOrders(this);
        if (count > 0) {
            cartCountText.setText(String.valueOf(count));
            cartCountText.setVisibility(View.VISIBLE);
        } else {
            cartCountText.setVisibility(View.INVISIBLE);
        }

        // Each call replaces the previous listener, so only the latest captured count matters.
        cartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (count > 0) {
                    Intent i = new Intent(MainActivity.this, Activity_Cart.class);
                    startActivity(i);
                } else {
                    Toast.makeText(MainActivity.this, "سبد خرید شما خالی می باشد!", Toast.LENGTH_LONG).show();
                }


            }
        });
    }

    @Override
    public void onBackPressed() {
        // super runs first and pops one back-stack entry or finishes the activity, so the checks
        // below see the state after that.
        super.onBackPressed();


        // If no fragments remain, finishAffinity closes this activity and the ones below it in the
        // task that share its affinity.
        if (getSupportFragmentManager().getFragments().size() == 0) {
            finishAffinity();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the entry count does not drop during the loop; the loop
        // queues one pop per entry, which empties the stack.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }

        // Selecting the item from code runs the navigation listener the same way a tap does, which
        // shows a fresh HomeFragment with the logo header.
        selectPostTab();
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_slidemenu);

        sessionManager = new LoginManager(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        optionsMenu = findViewById(R.menu.bottombar_item);
        bottomNavigation = findViewById(R.id.btnnav);
        drawerLayout = findViewById(R.id.drawer_slidemenu);
        slideMenuList = findViewById(R.id.slidemenu);
        titleText = findViewById(R.id.tv_title_main_action_bar);
        logoImage = findViewById(R.id.iv_logo_main_action_bar);
        navMenuIcon = findViewById(R.id.toolbar_navMenu);
        bottomNavigation = findViewById(R.id.btnnav);

        cartIcon = findViewById(R.id.btn_mycart);
        cartCountText = findViewById(R.id.tv_cart_count);
        cartContainer = findViewById(R.id.component_cart);
        // The cart icon and badge start hidden; showShopHeader reveals them.
        cartIcon.setVisibility(View.INVISIBLE);
        cartCountText.setVisibility(View.INVISIBLE);

        // The showShop extra opens the shop tab. That selection happens before the navigation
        // listener is attached below, so it builds no fragment: ShopFragment is shown by the code
        // that follows, and onResume applies the shop header.
        boolean showShop = getIntent().getBooleanExtra("showShop", false);
        Fragment firstFragment;
        if (showShop) {
            bottomNavigation.setSelectedItemId(R.id.item_shop);
            firstFragment = new ShopFragment();
        } else {
            firstFragment = new HomeFragment();
        }
        currentFragment = firstFragment;
        // A recreated activity keeps the fragment and back stack that its FragmentManager restored.
        if (savedInstanceState == null)
            showFragment(firstFragment);

        ArrayAdapter<String> adapterSlideMenuList = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1, slideMenuItems);
        slideMenuList.setAdapter(adapterSlideMenuList);

        navMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer slides in from the right edge.
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
        slideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (slideMenuItems[i]) {
                    case "تماس با ما":
                        Intent intent = new Intent(MainActivity.this, Activity_contactUs.class);
                        startActivity(intent);
                        break;
                    case "درباره ما":
                        Intent intent1 = new Intent(MainActivity.this, Activity_aboutUs.class);
                        startActivity(intent1);
                        break;
                    case "خروج از حساب":


                        // Logout calls the four CartStore clear methods before opening login.
                        // finish then removes this screen, so back does not return to it.
                        CartStore.clearCart(MainActivity.this);
                        CartStore.clearUser(MainActivity.this);
                        CartStore.clearLoggedIn(MainActivity.this);
                        CartStore.clearToken(MainActivity.this);
                        Intent loginIntent = new Intent(MainActivity.this, Activity_Login.class);
                        startActivity(loginIntent);
                        finish();
                        break;
                }
            }
        });

        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Each branch builds a new fragment instead of reusing one, so no fragment
                // instance carries over between tab switches. Unknown ids return false, and the
                // item is then not shown as selected.
                switch (menuItem.getItemId()) {
                    case R.id.item_post:

                        currentFragment = new HomeFragment(); // post
                        showLogoHeader();
                        break;
                    case R.id.item_profile:
                        currentFragment = new ProfileFragment(); // account
                        showProfileHeader();
                        break;
                    case R.id.item_quess:
                        currentFragment = new AskQuestionFragment(); // ask question
                        showQuestHeader();
                        break;
                    case R.id.item_shop:
                        currentFragment = new ShopFragment();
                        showShopHeader();
                        break;
                    default:
                        return false;
                }
                // Every handled tab selection adds another back-stack entry.
                showFragment(currentFragment);
                return true;
            }


        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the header for the selected tab, which also refreshes the cart badge count
        // when the shop tab is showing on return from another activity.
        if (bottomNavigation.getSelectedItemId() == R.id.item_shop) {
            showShopHeader();
        } else if (bottomNavigation.getSelectedItemId() == R.id.item_post) {
            showLogoHeader();
        }

        if (bottomNavigation.getSelectedItemId() == R.id.item_profile) {
            showProfileHeader();
        }

        if (bottomNavigation.getSelectedItemId() == R.id.item_quess) {
            showQuestHeader();
        }
    }
}
