/*
 * Keeps the cart as a static in-memory list of CountLabel entries matched by label, and mirrors it
 * as Gson JSON under one key in a private SharedPreferences file. loadCart fills the static list
 * from storage. addToCart, updateQuantity and removeFromCart edit that list and then rewrite the
 * stored JSON, so loadCart must run first or an edit overwrites the saved cart with a list that
 * started empty. The same file also holds a token, a logged-in flag, a user id, a name and an
 * image, each read back with an empty-string or false default.
 */
package app.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CartStore {
    /**
     * Shared state for every cart method. loadCart and clearCart replace it with a new list, and
     * the other cart methods edit it in place.
     */
    public static List<CountLabel> cartItems = new ArrayList<>();

    //Saving and load cart

    public static void saveCart( List<CountLabel> clist, Context context) {
        Gson gson = new Gson();
        String jsonCarts = gson.toJson(clist);

        SharedPreferences sharedPreferences = context.getSharedPreferences("zista", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cart", jsonCarts);
        editor.commit();
    }

    /**
     * When nothing is stored it returns a new empty list and leaves cartItems as it was. Otherwise
     * the parsed list is both returned and made the new cartItems.
     */
    public static List<CountLabel> loadCart( Context context) {

        Gson gson = new Gson();
        List<CountLabel> CartList = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("zista", Context.MODE_PRIVATE);
        String json = sharedPreferences.getString("cart", "");
        if (json == "" || json.equals("")) {
            return new ArrayList<>();
        }
        // The TypeToken keeps the element type, so Gson builds CountLabel objects.
        CartList = gson.fromJson(json, new TypeToken<List<CountLabel>>() {
        }.getType());
        cartItems = CartList;
        return CartList;
    }


    /**
     * Merges by label. With 2 already in the cart and 3 added, the entry becomes 5 at the same
     * index. With no match, newItem itself is appended and saved.
     */
    public static void addToCart(CountLabel newItem, Context context) {
        boolean noExists = true;

        for (int i = 0; i < cartItems.size(); i++) {
            CountLabel item = cartItems.get(i);
            if (item.getLabel().equals(newItem.getLabel())) {
                int finalCount;
                int addNum = newItem.getCount();
                int oldCount = item.getCount();
                finalCount = oldCount + addNum;
                String lbl = item.getLabel();
                // The replacement goes in at the removed entry's index, which keeps the cart's
                // order.
                int idx = cartItems.indexOf(item);
                cartItems.remove(item);
                CountLabel newI = new CountLabel();
                newI.setCount(finalCount);
                newI.setLabel(lbl);
                cartItems.add(idx, newI);
                // The stored key is removed and then the whole current list is written again.
                CartStore.clearSavedCart(context);
               CartStore.saveCart( cartItems,context);
                Toast.makeText(context, finalCount + " عدد از این محصول در سبد خرید وجود دارد ", Toast.LENGTH_LONG).show();
                noExists = false;

            }
        }

        if (noExists) {
            Toast.makeText(context, newItem.getCount() + " عدد از این محصول به سبد خرید اضافه شد  ", Toast.LENGTH_LONG).show();
            cartItems.add(newItem);
            CartStore.saveCart( cartItems,context);

        }
    }


    /**
     * Sets the count of the entry whose label matches. qty must be an integer string, or
     * Integer.valueOf throws NumberFormatException. With no match, the list and storage stay as
     * they are.
     */
    public static void updateQuantity(String lbl, String qty, Context context) {

        for (int i = 0; i < cartItems.size(); i++) {
            CountLabel item = cartItems.get(i);
            if (item.getLabel().equals(lbl)) {
                String lb = item.getLabel();
                // The new CountLabel takes the old entry's index, so the cart order does not
                // change.
                int idx = cartItems.indexOf(item);
                int count = Integer.valueOf(qty);
                cartItems.remove(item);
                CountLabel newI = new CountLabel();
                newI.setCount(count);
                newI.setLabel(lb);
                cartItems.add(idx, newI);
                CartStore.clearSavedCart(context);
                CartStore.saveCart( cartItems,context);

            }
        }

    }

    /**
     * Drops the entry with this label from cartItems and writes the shortened list back.
     */
    public static void removeFromCart(String label, Context context) {

        for (int i = 0; i < cartItems.size(); i++) {
            CountLabel item = cartItems.get(i);
            if (item.getLabel().equals(label)) {
                int idx = cartItems.indexOf(item);
                cartItems.remove(item);

                CartStore.clearSavedCart(context);
                CartStore.saveCart( cartItems,context);

            }
        }

    }

    /**
     * Removes the stored cart and replaces cartItems with a new empty list.
     */
    public static void clearCart(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences( "zista", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("cart").commit();
        cartItems = new ArrayList<>();

        for (int i = 0; i < cartItems.size(); i++) {

            cartItems.remove(i);
        }
    }

    /**
     * Removes only the stored cart, leaving cartItems and the session keys as they are.
     */
    public static void clearSavedCart(Context context) {

        SharedPreferences sharedPreferences =context. getSharedPreferences("zista", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("cart").commit();

    }

    //login and sign up
    public static void setToken(String token, Context context) {
        // Session values are written with apply, which returns at once and writes in the
        // background, unlike commit in saveCart.
        SharedPreferences sharedPreferences = context.getSharedPreferences("zista", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("uTOKEN", token);
        editor.apply();
    }

    /**
     * Returns an empty string when no token has been stored. The fragments send this value as the
     * apiKey header.
     */
    public static String getToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("zista", Context.MODE_PRIVATE);
        return sharedPreferences.getString("uTOKEN", "");
    }

    /**
     * Removes only the token key from the file.
     */
    public static void clearToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("zista", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("uTOKEN").apply();
    }


    /**
     * Stores the login flag that isLoggedIn reads back.
     */
    public static void setLoggedIn(boolean loggedIn,Context context) {

        SharedPreferences sharedPreferences = context. getSharedPreferences("zista", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("getOnline", loggedIn);
        editor.apply();
    }

    /**
     * Returns false when the flag has never been set or has been cleared.
     */
    public static boolean isLoggedIn(Context context) {

        SharedPreferences sharedPreferences = context. getSharedPreferences("zista", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("getOnline", false);

    }

    /**
     * Removes the login flag, so isLoggedIn falls back to false.
     */
    public static void clearLoggedIn( Context context) {

        SharedPreferences sharedPreferences =context. getSharedPreferences( "zista", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("getOnline").apply();
    }

    //login and sign up

    public static void setUser( String userId, Context context) {

        // Stores the user id, which getUser returns and clearUser removes.
        SharedPreferences sharedPreferences =context. getSharedPreferences( "zista", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("getuser", userId);
        editor.apply();
    }

    /**
     * Returns an empty string when no user id is stored.
     */
    public static String getUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences( "zista", Context.MODE_PRIVATE);
        return sharedPreferences.getString("getuser", "");
    }
/**
 * Removes only the user id key.
 */
public static void clearUser(Context context) {

        SharedPreferences sharedPreferences =context. getSharedPreferences("zista", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("getuser").apply();
    }

    //getName and Image
    public static void setUserName(String userName, Context context) {

        // Stores the display name under its own key.
        SharedPreferences sharedPreferences =context. getSharedPreferences( "zista", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userName", userName);
        editor.apply();
    }

    /**
     * Returns an empty string when no name is stored.
     */
    public static String getUserName(Context context) {

        SharedPreferences sharedPreferences =context. getSharedPreferences("zista", Context.MODE_PRIVATE);
        return sharedPreferences.getString("userName", "");
    }

    /**
     * Stores the image string as given, without checking it.
     */
    public static void setUserImage(String userImage, Context context) {

        SharedPreferences sharedPreferences =context. getSharedPreferences("zista", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userImage", userImage);
        editor.apply();
    }

    /**
     * Returns an empty string when no image is stored.
     */
    public static String getUserImage(Context context){
        SharedPreferences sharedPreferences= context. getSharedPreferences("zista", Context.MODE_PRIVATE);
        return sharedPreferences.getString("userImage", "");

    }
}
