package app.shop;

import android.content.Context;

import java.util.List;

/**
 * Counts cart entries. The result is the size of the loaded list, not a sum of anything inside its
 * items.
 */
public class OrderCounter {

    /**
     *
     * @param context the context of Activity or Application
     * @return the number of order items in the CartStore
     */
    public static int countOrders(Context context){
        int orderCount=0;

        List<CountLabel> orderItems = CartStore.loadCart(context);
/**
 * the integer of total orders is obtained by the size of CartStore list
 */
        orderCount = orderItems.size();

        return orderCount;
    }
}
